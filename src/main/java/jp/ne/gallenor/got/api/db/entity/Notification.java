/*
 * One notification setting for a device in a group, with a second device id, an alert type and a
 * schedule made of hour, minute, period and a holiday value. Every field is a plain int with a
 * getter and setter and no range check, so an hour of 25 or a negative minute is stored as given.
 */
package jp.ne.gallenor.got.api.db.entity;

/**
 * 通知設定 (notifications テーブルの 1 行)
 */
public class Notification {

    private int groupId;
    private int deviceId;
    /**
     * deviceId2 is a second device id beside deviceId, and both read 0 when unset.
     */
    private int deviceId2;
    private int alertType;
    /**
     * enable and auto are ints rather than booleans, so callers decide how to read any value other
     * than 0 and 1.
     */
    private int enable;
    private int auto;
    private int hour;
    private int minute;
    private int period;
    private int holiday;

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

    public int getDeviceId2() {
        return deviceId2;
    }

    public void setDeviceId2(int deviceId2) {
        this.deviceId2 = deviceId2;
    }

    public int getAlertType() {
        return alertType;
    }

    public void setAlertType(int alertType) {
        this.alertType = alertType;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getAuto() {
        return auto;
    }

    public void setAuto(int auto) {
        this.auto = auto;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getHoliday() {
        return holiday;
    }

    public void setHoliday(int holiday) {
        this.holiday = holiday;
    }
}
