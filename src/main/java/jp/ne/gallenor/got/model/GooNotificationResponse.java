/*
 * API response wrapping one page of notifications, read from the message_list key.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

import jp.ne.gallenor.got.api.response.BaseApiResponse;

public class GooNotificationResponse extends BaseApiResponse {
    @SerializedName("message_list")
    public AllGooNotification allGooNotification;
}
