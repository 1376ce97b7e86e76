/*
 * One voice-recognition message: who sent it (user id, nickname, icon), the room and device it
 * came from, the recognized text, where its audio is stored and how long it plays, when it was
 * sent, and who opened it and when. Every field is a plain getter and setter pair. The delete and
 * unread flags are primitive booleans, so both read false until set.
 */
package jp.ne.gallenor.got.api.db.entity;

/**
 * 音声認識メッセージ (voices テーブルの 1 行と送信者のアイコン)
 */
public class Voice {

    private int voiceId;
    private int groupId;
    private int roomId;
    /**
     * deviceType is an int code, kept beside deviceName and externalId, which are strings.
     */
    private int deviceType;
    private int userId;
    private String userNickname;
    /**
     * Has the same name and type as Device.externalId.
     */
    private String externalId;
    private String deviceName;
    private String message;
    private String storeUrl;
    /**
     * playTime is an int, and its unit is whatever the caller sets.
     */
    private int playTime;
    private long datetime;
    /**
     * openedId is a String, while every other id field here is an int. openedAt, a long, reads 0
     * until set.
     */
    private String openedId;
    private long openedAt;
    /**
     * deleteFlag is only a mark on the object, and nothing here removes the object from any list
     * that holds it.
     */
    private boolean deleteFlag;
    private boolean unreadFlag;
    /**
     * userNickname and userIcon are stored on the voice itself, and this class reads them from
     * nowhere else.
     */
    private String userIcon;

    public int getVoiceId() {
        return voiceId;
    }

    public void setVoiceId(int voiceId) {
        this.voiceId = voiceId;
    }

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

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserNickname() {
        return userNickname;
    }

    public void setUserNickname(String userNickname) {
        this.userNickname = userNickname;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    public int getPlayTime() {
        return playTime;
    }

    public void setPlayTime(int playTime) {
        this.playTime = playTime;
    }

    public long getDatetime() {
        return datetime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    public String getOpenedId() {
        return openedId;
    }

    public void setOpenedId(String openedId) {
        this.openedId = openedId;
    }

    public long getOpenedAt() {
        return openedAt;
    }

    public void setOpenedAt(long openedAt) {
        this.openedAt = openedAt;
    }

    public boolean getDeleteFlag() {
        return deleteFlag;
    }

    public void setDeleteFlag(boolean deleteFlag) {
        this.deleteFlag = deleteFlag;
    }

    public boolean getUnreadFlag() {
        return unreadFlag;
    }

    public void setUnreadFlag(boolean unreadFlag) {
        this.unreadFlag = unreadFlag;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }
}
