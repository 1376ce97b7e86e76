/*
 * One SOS message with its group, title, text, position, sequence id, times and imei. Fields are
 * public and have setters but no getters, so readers use the fields directly.
 */
package jp.ne.gallenor.got.api.db.entity;

/**
 * SOS メッセージ (GPS API の SOS 検索結果と sos_message テーブルの 1 行)
 */
public class SosMessage {

    /**
     * groupId is a long here, while the other entities hold group ids as int.
     */
    public long groupId;
    public String title;
    public String content;
    /**
     * Both coordinates start at 0.0, so a message that is never given a position reads as 0, 0.
     */
    public double longitude;
    public double latitude;
    public String sequenceId;
    public long gpsTime;
    public long createTime;
    public String imei;

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setSequenceId(String sequenceId) {
        this.sequenceId = sequenceId;
    }

    public void setGpsTime(long gpsTime) {
        this.gpsTime = gpsTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }
}
