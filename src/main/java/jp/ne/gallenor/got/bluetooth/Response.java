package jp.ne.gallenor.got.bluetooth;

/**
 * The JSON message exchanged with the tag, {"head":{...}}: built for the request and parsed from
 * the decrypted response.
 */
public class Response {

    private Head head;

    public Head getHead() {
        return head;
    }

    public void setHead(Head head) {
        this.head = head;
    }
}
