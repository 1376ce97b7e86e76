/*
 * Serializable SOS entry with an Integer stop value, content, title, type and creation time, as
 * carried under the sos key of GooLatestMessage.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GooSosMessage implements Serializable {

    @SerializedName("stop")
    public Integer stop;

    @SerializedName("content")
    public String content;

    @SerializedName("createTime")
    public Long createTime;

    @SerializedName("title")
    public String title;

    @SerializedName("type")
    public String type;

}
