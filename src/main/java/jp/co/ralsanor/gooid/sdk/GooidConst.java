/*
 * Holds the string keys and integer codes shared inside the package: intent extra keys, cookie
 * names, the fields and error values of ticket-update responses, the cookie domain and path, the
 * User-Agent suffix, the AccountManager account and token types, and the mode codes sent to the
 * web view. GooidChooseIdActivity uses KEY_PROVIDER, KEY_INTENT_WEBVIEW, KEY_POSTDATA and
 * KEY_ERROR as extra keys. There, KEY_PROVIDER carries a GooidProviderId coming in and a provider
 * string going out.
 */
package jp.co.ralsanor.gooid.sdk;

/**
 * Consts for internal process used in this library.
 *
 */
class GooidConst {
    /* intent key */
    static final String KEY_PROVIDER = "provider";
    /**
     * Key under which a cookie is handed to a web view; the keys after it match the ticket cookie
     * names.
     */
    static final String KEY_COOKIE_FOR_WEBVIEW = "cookie";
    static final String KEY_NGAUTH2 = "NGAUTH2";
    static final String KEY_NGPID2 = "NGPID2";
    static final String KEY_PKGID2 = "PKGID2";
    static final String KEY_NGAUTHSSL = "NGAUTHSSL";
    static final String KEY_NGN4G = "NGN4G";
    static final String KEY_COOKIE_USER_ID_FOR_GA = "USERIDFORGA";

    /**
     * Result-side keys; KEY_ERROR holds the exception serialized by GooidChooseIdActivity.onError.
     */
    static final String KEY_GOOID = "gooid";
    static final String KEY_USER_ID_FOR_GA = "user_id_for_ga";
    static final String KEY_ERROR = "error";
    static final String KEY_IS_FEDERATED = "is_federated";
    static final String KEY_RESULT_UPDATETICKET_ERROR = "update_ticket_error";
    /* post data map*/
    static final String KEY_POSTDATA = "postdata";

    /**
     * The value stored under this key is one of the CODE_INTENT_* codes below and picks the web
     * view's mode.
     */
    static final String KEY_INTENT_WEBVIEW = "intent_webview";


    /* response parameter of from ticket_update */
    static final String RESPONSE_UPDATETICKET_RESULT = "result";
    /**
     * Field names read from a ticket-update response; the ticket fields share their names with the
     * cookies.
     */
    static final String RESPONSE_UPDATETICKET_ERROR = "error";
    static final String RESPONSE_RESULT_NGAUTH2 = "NGAUTH2";
    static final String RESPONSE_RESULT_NGPID2 = "NGPID2";
    static final String RESPONSE_RESULT_PKGID2 = "PKGID2";
    static final String RESPONSE_RESULT_NGAUTHSSL = "NGAUTHSSL";

    /**
     * Values that a ticket-update response, or the handling of one, can report as the failure
     * reason.
     */
    static final String RESULT_INVALID_RESPONSE = "invalid_response";
    static final String RESPONSE_UNAVAILABLE_SESSION = "unavailable_session";
    static final String RESPONSE_UNAVAILABLE_USER = "unavailable_user";
    static final String RESPONSE_UNUPDATABLE_TICKET = "unupdatable_ticket";
    static final String RESPONSE_INVALID_TICKET = "invalid_ticket";
    static final String RESPONSE_TICKET_NOTFOUND = "ticket_not_found";

    // gooID Product-Domain
    static final String GOOID_PRODUCTION_DOMAIN = "login.mail.gallenor.ne.jp";

    // Cookie Related...
    static final String GOOIDTICKET_PATH = "/";
    /**
     * The leading dot makes the ticket cookies apply to subdomains as well.
     */
    static final String GOOIDTICKET_DOMAIN = ".gallenor.ne.jp";

    // These value is prepared beforehand as name values of NGAUTH2,NGPID2,PKGID2 Cookies.
    static final String NAME_TICKET_NGAUTH2 = "NGAUTH2";
    static final String NAME_TICKET_NGPID2 = "NGPID2";
    static final String NAME_TICKET_PKGID2 = "PKGID2";
    static final String NAME_TICKET_NGAUTHSSL = "NGAUTHSSL";
    static final String NAME_TICKET_NGN4G = "NGN4G";

    // UserAgent
    static final String SUFFIX_UA = " gooIDSDK android-2.0.7";

    // AccountManager
    static final String DEFAULT_ACCOUNT_TYPE = "jp.co.ralsanor.gooid.sdk";
    /**
     * Token type under which the ticket is stored for DEFAULT_ACCOUNT_TYPE accounts.
     */
    static final String ACCOUNTMANAGER_AUTHTOKENTYPE_GOOIDTICKET = "GOOIDTICKET";

    /**
     * Registration modes use 1 to 6 and 22 to 24, and login modes use 11 to 14, so no two modes
     * share a value.
     */
    static final int CODE_INTENT_REGISTER_FROM_SETTINGS = 1;
    static final int CODE_INTENT_REGISTER_FROM_APP = 2;
    static final int CODE_INTENT_REGISTER_GOOID_SERVICE = 3;
    static final int CODE_INTENT_REGISTER_SERVICE = 4;
    static final int CODE_INTENT_REGISTER_REQUEST_GOOID_SERVICE = 5;
    static final int CODE_INTENT_REGISTER_FEDERATE_GOOID_SERVICE = 6;
    static final int CODE_INTENT_REGISTER_FROM_APP_RP = 22;
    static final int CODE_INTENT_REGISTER_FROM_APP_FEDERATE = 23;
    static final int CODE_INTENT_REGISTER_FROM_APP_GOOGLE_SDK = 24;
    /**
     * Login modes sent by GooidChooseIdActivity: 11 for gooID, 12 for web-view providers, 13 for a
     * Facebook token and 14 for a Google server auth code.
     */
    static final int CODE_INTENT_LOGIN_GOOID = 11;
    static final int CODE_INTENT_LOGIN_RP = 12;
    static final int CODE_INTENT_FEDERATE = 13;
    static final int CODE_INTENT_GOOGLE_SDK = 14;
    static final int CODE_INTENT_TEST_TICKET = 91;
}
