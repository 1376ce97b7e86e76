/*
 * Serializable APN profile mapped by Gson; DeviceConfig holds a list of these. defaultApn and id
 * are primitive ints, so an absent key yields 0, while the string fields yield null.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ApnData implements Serializable {

    @SerializedName("defaultApn")
    public int defaultApn;

    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("profile")
    public String profile;

    @SerializedName("authType")
    public String authType;

    @SerializedName("username")
    public String username;

    @SerializedName("password")
    public String password;

    @SerializedName("dialNum")
    public String dialNum;

    @SerializedName("dialType")
    public String dialType;

}
