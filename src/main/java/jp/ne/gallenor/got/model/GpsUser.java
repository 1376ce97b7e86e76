/*
 * Credentials plus an imei and a group id, the latter read from the group_id key.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

public class GpsUser {

    @SerializedName("email")
    public String email;

    @SerializedName("password")
    public String password;

    @SerializedName("imei")
    public String imei;

    @SerializedName("group_id")
    public String groupId;
}
