/*
 * Lists the sign-in providers a caller can pass to login or register, each with its lowercase
 * string id.
 */
package jp.co.ralsanor.gooid.sdk;

public enum GooidProviderId {
    GooId("gooid"),
    Ocn("ocnid"),
    Docomo("docomo"),
    Google("google"),
    Yahoo("yahoo"),
    Twitter("twitter"),
    Facebook("facebook"),
    Apple("apple");

    private final String id;

    GooidProviderId(final String text) {
        this.id = text;
    }

    public String getString() {
        return this.id;
    }
}
