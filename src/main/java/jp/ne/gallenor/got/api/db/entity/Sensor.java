/*
 * One received sensor record: a data id, the id of the device it came from and the receive time as
 * a long, each a plain field with a getter and setter.
 */
package jp.ne.gallenor.got.api.db.entity;

/**
 * センサ受信データ (sensors テーブルの 1 行)
 */
public class Sensor {

    private int dataId;
    private int deviceId;
    private long receivedAt;

    public int getDataId() {
        return dataId;
    }

    public void setDataId(int dataId) {
        this.dataId = dataId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public long getReceivedAt() {
        return receivedAt;
    }

    public void setReceivedAt(long receivedAt) {
        this.receivedAt = receivedAt;
    }
}
