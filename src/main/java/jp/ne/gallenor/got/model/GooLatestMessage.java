/*
 * Pairs the latest general notification under the all key with the latest SOS message under sos.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

public class GooLatestMessage {

    @SerializedName("all")
    public GooNotification latestMessage;

    @SerializedName("sos")
    public GooSosMessage sosMessage;
}
