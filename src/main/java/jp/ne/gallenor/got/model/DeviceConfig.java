/*
 * Serializable device configuration mapped by Gson. It has five Integer fields with a Version
 * suffix, named after sleeptime, domain, apn, interval and geofence, then the device's identity
 * and settings, its geofences and its APN profiles.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class DeviceConfig implements Serializable {

    /**
     * Every numeric field is a wrapper Integer, so an absent key stays null rather than 0, and
     * callers must null-check before unboxing.
     */
    @SerializedName("sleeptimeVersion")
    public Integer sleeptimeVersion;

    @SerializedName("domainVersion")
    public Integer domainVersion;

    @SerializedName("apnVersion")
    public Integer apnVersion;

    @SerializedName("intervalVersion")
    public Integer intervalVersion;

    @SerializedName("geofenceVersion")
    public Integer geofenceVersion;

    @SerializedName("imei")
    public String imei;

    @SerializedName("name")
    public String name;

    @SerializedName("interval")
    public Integer interval;

    @SerializedName("appEnable")
    public Integer appEnable;

    @SerializedName("priority")
    public Integer priority;

    @SerializedName("imageUrl")
    public String imageUrl;

    @SerializedName("autoapn")
    public Integer autoapn;

    @SerializedName("mode")
    public Integer mode;

    @SerializedName("sleeptime")
    public String sleeptime;

    @SerializedName("geofences")
    public List<Geofences> geofences;

    @SerializedName("apns")
    public List<ApnData> apns;
}
