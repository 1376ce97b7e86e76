/*
 * Lists four stage names. Each name string equals its identifier and equals a label in
 * SampleGattAttributes.
 */
package jp.ne.gallenor.got.bluetooth;

public enum WriteType {
    REQUEST_START("REQUEST_START"),
    REQUEST_DATA("REQUEST_DATA"),
    REQUEST_END("REQUEST_END"),
    RESPONSE_CONFIRM("RESPONSE_CONFIRM");

    private String name;

    private WriteType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
