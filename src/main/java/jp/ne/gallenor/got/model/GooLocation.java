/*
 * Serializable snapshot of a tracked device as read by Gson. It holds identity, signal and battery
 * levels, coordinates, speed, status codes and several Long time values, plus two fields without
 * @SerializedName, sosState and hasNewNotification. All JSON-backed fields are private wrappers
 * behind getters and setters, so absent keys read back as null. mergeData copies every JSON-backed
 * field from another instance, which lets a long-lived object be refreshed in place while keeping
 * its sosState and hasNewNotification.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import jp.ne.gallenor.got.util.SOS_STATE;

public class GooLocation implements Serializable {

    @SerializedName("imei")
    private String imei;

    @SerializedName("name")
    private String name;

    @SerializedName("imageUrl")
    private String imageUrl;

    @SerializedName("signal")
    private Integer signal;

    @SerializedName("battery")
    private Integer battery;

    @SerializedName("sensor")
    private Integer sensor;

    @SerializedName("longitude")
    private Double longitude;

    @SerializedName("latitude")
    private Double latitude;

    @SerializedName("speed")
    private Float speed;

    @SerializedName("status")
    private Integer status;

    @SerializedName("urgentStatus")
    private Integer urgentStatus;

    @SerializedName("deviceTime")
    private Long deviceTime;

    @SerializedName("isMaster")
    private Integer isMaster;

    @SerializedName("unreadSize")
    private Integer unreadSize;

    @SerializedName("bindTime")
    private Long bindTime;

    @SerializedName("gpsStartTime")
    private Long gpsStartTime;

    @SerializedName("chargingStatus")
    private Integer chargingStatus;

    @SerializedName("gpsTime")
    private Long gpsTime;

    @SerializedName("permissionLevel")
    private Integer permissionLevel;

    @SerializedName("accuracy")
    private Integer accuracy;

    /**
     * The JSON key remove_hidden_flg maps to removeHidden_flg, and the getter and setter keep that
     * spelling, so callers use getRemoveHidden_flg. The wrapper Boolean can be null.
     */
    @SerializedName("remove_hidden_flg")
    private Boolean removeHidden_flg;

    /**
     * Starts at CHECKING for each new instance. mergeData leaves it untouched, so it survives
     * refreshes, and as an enum it takes part in Java serialization.
     */
    public SOS_STATE sosState = SOS_STATE.CHECKING;

    /**
     * Gson calls a public no-arg constructor when one exists, so its instances also get sosState
     * CHECKING and hasNewNotification false, with every other field null.
     */
    public GooLocation() {
    }

    /**
     * Boxes primitive arguments into the wrapper fields. Speed, status, urgentStatus, isMaster,
     * unreadSize, bindTime, gpsStartTime, permissionLevel, accuracy and removeHidden_flg stay
     * null. Mind the argument order: longitude comes before latitude, deviceTime before gpsTime,
     * and the last argument, charging, fills chargingStatus.
     */
    public GooLocation(String imei, String name, String imageUrl, int signal, int battery, int sensor,
                       double longitude, double latitude, long deviceTime, long gpsTime, int charging) {
        this.imei = imei;
        this.name = name;
        this.imageUrl = imageUrl;
        this.signal = signal;
        this.battery = battery;
        this.sensor = sensor;
        this.longitude = longitude;
        this.latitude = latitude;
        this.deviceTime = deviceTime;
        this.chargingStatus = charging;
        this.gpsTime = gpsTime;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Getters return wrappers; unboxing one into an int or long when its key was absent throws
     * NullPointerException.
     */
    public Integer getSignal() {
        return signal;
    }

    public void setSignal(Integer signal) {
        this.signal = signal;
    }

    public Integer getBattery() {
        return battery;
    }

    public void setBattery(Integer battery) {
        this.battery = battery;
    }

    public Integer getSensor() {
        return sensor;
    }

    public void setSensor(Integer sensor) {
        this.sensor = sensor;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Float getSpeed() {
        return speed;
    }

    public void setSpeed(Float speed) {
        this.speed = speed;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getUrgentStatus() {
        return urgentStatus;
    }

    public void setUrgentStatus(Integer urgentStatus) {
        this.urgentStatus = urgentStatus;
    }

    public Long getDeviceTime() {
        return deviceTime;
    }

    public void setDeviceTime(Long deviceTime) {
        this.deviceTime = deviceTime;
    }

    public Integer getIsMaster() {
        return isMaster;
    }

    public void setIsMaster(Integer isMaster) {
        this.isMaster = isMaster;
    }

    public Integer getUnreadSize() {
        return unreadSize;
    }

    public void setUnreadSize(Integer unreadSize) {
        this.unreadSize = unreadSize;
    }

    public Long getBindTime() {
        return bindTime;
    }

    public void setBindTime(Long bindTime) {
        this.bindTime = bindTime;
    }

    public Long getGpsStartTime() {
        return gpsStartTime;
    }

    public void setGpsStartTime(Long gpsStartTime) {
        this.gpsStartTime = gpsStartTime;
    }

    public Integer getChargingStatus() {
        return chargingStatus;
    }

    public void setChargingStatus(Integer chargingStatus) {
        this.chargingStatus = chargingStatus;
    }

    public Long getGpsTime() {
        return gpsTime;
    }

    public void setGpsTime(Long gpsTime) {
        this.gpsTime = gpsTime;
    }

    public Integer getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(Integer permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public Integer getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Integer accuracy) {
        this.accuracy = accuracy;
    }

    public Boolean getRemoveHidden_flg() {
        return removeHidden_flg;
    }

    public void setRemoveHidden_flg(Boolean removeHidden_flg) {
        this.removeHidden_flg = removeHidden_flg;
    }

    /**
     * Copies all 21 JSON-backed fields from device, overwriting even with nulls, so a value
     * missing in the source clears the value here. sosState and hasNewNotification keep their
     * current values, and any newly added JSON field must also be copied here. A null device
     * throws NullPointerException on the first access.
     */
    public void mergeData(GooLocation device) {
        this.imei = device.imei;
        this.name = device.name;
        this.imageUrl = device.imageUrl;
        this.signal = device.signal;
        this.battery = device.battery;
        this.sensor = device.sensor;
        this.longitude = device.longitude;
        this.latitude = device.latitude;
        this.speed = device.speed;
        this.status = device.status;
        this.urgentStatus = device.urgentStatus;
        this.deviceTime = device.deviceTime;
        this.isMaster = device.isMaster;
        this.unreadSize = device.unreadSize;
        this.bindTime = device.bindTime;
        this.gpsStartTime = device.gpsStartTime;
        this.chargingStatus = device.chargingStatus;
        this.gpsTime = device.gpsTime;
        this.permissionLevel = device.permissionLevel;
        this.accuracy = device.accuracy;
        this.removeHidden_flg = device.removeHidden_flg;
    }

    public boolean hasNewNotification;
}
