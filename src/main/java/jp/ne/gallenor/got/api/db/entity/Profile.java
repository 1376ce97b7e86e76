/*
 * One group member's profile, with value equality over all four fields: group id, user id,
 * nickname and icon.
 */
package jp.ne.gallenor.got.api.db.entity;

import java.util.Objects;

/**
 * グループメンバーのプロフィール (profiles テーブルの 1 行)
 */
public class Profile {

    private int groupId;
    private int userId;
    private String nickname;
    private String icon;

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Profile)) return false;
        Profile p = (Profile) o;
        // Objects.equals treats two null strings as equal, so profiles whose nicknames or icons
        // are both unset still match when the other fields match.
        return groupId == p.groupId && userId == p.userId
                && Objects.equals(nickname, p.nickname) && Objects.equals(icon, p.icon);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares. The setters can change those fields,
        // so a Profile edited while it sits in a HashSet or serves as a HashMap key stays filed
        // under its old hash.
        return Objects.hash(groupId, userId, nickname, icon);
    }
}
