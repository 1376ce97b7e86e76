/*
 * One chat message in a room of a group, carrying the sender's display name and icon beside the
 * sender's user id. Fields are filled one at a time through setters, and nothing here ties
 * userName or userIcon to userId.
 */
package jp.ne.gallenor.got.api.db.entity;

/**
 * メッセージ (messages テーブルの 1 行と送信者)
 */
public class Message {

    private int chatId;
    private int groupId;
    private int roomId;
    private int userId;
    private String message;
    /**
     * datetime is a long, and its unit is whatever the caller that sets it uses.
     */
    private long datetime;
    /**
     * A primitive boolean, so a message whose flag was never set reads false, as already read.
     */
    private boolean unreadFlag;
    private String userName;
    private String userIcon;

    public int getChatId() {
        return chatId;
    }

    public void setChatId(int chatId) {
        this.chatId = chatId;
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

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getDatetime() {
        return datetime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    public boolean getUnreadFlag() {
        return unreadFlag;
    }

    public void setUnreadFlag(boolean unreadFlag) {
        this.unreadFlag = unreadFlag;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }
}
