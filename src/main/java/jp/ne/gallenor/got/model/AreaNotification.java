/*
 * GooNotification subtype whose constructor passes content and createTime to the parent, which
 * stores createTime as gpsTime.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

public class AreaNotification extends GooNotification {

    public AreaNotification(String content, long createTime) {
        super(content, createTime);
    }

    @SerializedName("name")
    public String name;

    @SerializedName("actionType")
    public int actionType;
}
