/*
 * Holds one device as a mutable bean: the group it belongs to, its own id, its type as both a
 * numeric id and a name, a display name, an icon string, an external id and its last battery
 * reading. Every field starts at 0 or null and has a plain getter and setter with no checks.
 */
package jp.ne.gallenor.got.api.db.entity;

/**
 * デバイス (devices テーブルの 1 行)
 */
public class Device {

    private int groupId;
    private int deviceId;
    private int typeId;
    private String typeName;
    private String name;
    private String icon;
    private String externalId;
    /**
     * An unset level reads 0, the same as a reported empty battery, and batteryReceived also stays
     * 0 until it is set.
     */
    private int batteryLevel;
    private long batteryReceived;

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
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
