/*
 * Gson model for one notification row, used as a list item in AllGooNotification and as the latest
 * entry in GooLatestMessage; AreaNotification extends it. Most fields are wrappers left null when
 * absent, but battery and nthTime are primitives that default to 0.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

public class GooNotification {

    /**
     * This is the only constructor, and it stores createTime in gpsTime, not in the createTime
     * field, which stays null. Without a no-arg constructor, Gson creates instances without
     * running it.
     */
    public GooNotification(String content, long createTime) {
        this.content = content;
        this.gpsTime = createTime;
    }

    @SerializedName("imei")
    public String imei;

    @SerializedName("id")
    public Long id;

    @SerializedName("name")
    public String name;

    @SerializedName("latitude")
    public Double latitude;

    @SerializedName("longitude")
    public Double longitude;

    @SerializedName("status")
    public Integer status;

    @SerializedName("actionType")
    public Integer actionType;

    @SerializedName("type")
    public String type;

    @SerializedName("createTime")
    public Long createTime;

    @SerializedName("sequenceId")
    public String sequenceId;

    @SerializedName("readStatus")
    public Integer readStatus;

    @SerializedName("listType")
    public String listType;

    @SerializedName("groupId")
    public Long groupId;

    @SerializedName("unreadSize")
    public Integer unreadSize;

    @SerializedName("content")
    public String content;

    @SerializedName("gpsTime")
    public Long gpsTime;

    @SerializedName("title")
    public String title;

    @SerializedName("battery")
    public int battery;

    @SerializedName("nthTime")
    public int nthTime;

}
