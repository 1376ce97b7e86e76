/*
 * A mutable holder for one ticket; the getter returns null until setGooidTicket is called.
 */
package jp.co.ralsanor.gooid.sdk;

/**
 * ログイン・登録・チケット更新の結果
 */
public class GooidAuthResult {

    private GooidTicket gooidTicket;

    public GooidTicket getGooidTicket() {
        return gooidTicket;
    }

    public void setGooidTicket(GooidTicket gooidTicket) {
        this.gooidTicket = gooidTicket;
    }
}
