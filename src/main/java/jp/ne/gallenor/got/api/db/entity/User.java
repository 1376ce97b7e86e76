/*
 * Pairs one user id with one group id, both plain ints that read 0 until set.
 */
package jp.ne.gallenor.got.api.db.entity;

/**
 * ユーザ (user テーブルの 1 行)
 */
public class User {

    private int userId;
    private int groupId;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }
}
