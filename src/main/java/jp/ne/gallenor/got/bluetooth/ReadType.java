/*
 * Lists four stage names. Each name string equals its identifier and equals a label that
 * SampleGattAttributes maps a UUID to.
 */
package jp.ne.gallenor.got.bluetooth;

public enum ReadType {
    DATA_CONFIRM("DATA_CONFIRM"),
    RESPONSE_START("RESPONSE_START"),
    RESPONSE_DATA("RESPONSE_DATA"),
    RESPONSE_END("RESPONSE_END");

    private String name;

    private ReadType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
