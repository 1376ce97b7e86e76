/*
 * One room together with the device columns joined onto it. The room's own fields (group, id, type
 * id and name, created and updated times) sit beside the device's id, type name, name, icon and
 * battery reading. So typeName names the room's type, while deviceTypeName names the device's
 * type. Device fields that are never set stay 0 or null, and every field is a plain getter and
 * setter pair.
 */
package jp.ne.gallenor.got.api.db.entity;

/**
 * 部屋 (rooms テーブルの 1 行と、結合したデバイスの列)
 */
public class Room {

    private int groupId;
    private int roomId;
    private int typeId;
    private String typeName;
    /**
     * createdAt and updatedAt are longs, and nothing here keeps updatedAt at or after createdAt.
     */
    private long createdAt;
    private long updatedAt;
    private int deviceId;
    /**
     * favorites is a single String, not a list, and whoever reads it decides what any structure
     * inside it means.
     */
    private String favorites;
    private String deviceTypeName;
    private String deviceName;
    private String deviceIcon;
    /**
     * These have the same names and types as the battery fields in Device.
     */
    private int batteryLevel;
    private long batteryReceived;

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getRoomId() {
        return roomId;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getFavorites() {
        return favorites;
    }

    public void setFavorites(String favorites) {
        this.favorites = favorites;
    }

    public String getDeviceTypeName() {
        return deviceTypeName;
    }

    public void setDeviceTypeName(String deviceTypeName) {
        this.deviceTypeName = deviceTypeName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceIcon() {
        return deviceIcon;
    }

    public void setDeviceIcon(String deviceIcon) {
        this.deviceIcon = deviceIcon;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public long getBatteryReceived() {
        return batteryReceived;
    }

    public void setBatteryReceived(long batteryReceived) {
        this.batteryReceived = batteryReceived;
    }
}
