/*
 * Keeps one manager per Context that runs sign-in, registration and service linking through SDK
 * activities started for result, then stores the returned ticket as an account auth token. Each
 * start method saves the caller's callback in a shared field. The host activity must forward its
 * onActivityResult here so that field gets onSuccess, onCancel or onError. Ticket reads parse the
 * stored token back into a GooidTicket. refreshGooidTicket sends the old ticket's cookies to a
 * refresh endpoint on a worker thread, writes the new token to the current account and reports
 * back on the main thread.
 */
package jp.co.ralsanor.gooid.sdk;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooidManager {
    private static final String TAG = "GooidManager";

    /**
     * Request code used by every launch here; onActivityResult ignores results that carry any
     * other code.
     */
    private static final int REQUEST_CODE_GOOID_WEBVIEW = 6121;

    /**
     * Single cached manager, rebuilt whenever getInstance is given a different Context object.
     */
    private static GooidManager instance;

    private AccountManagerAdapter accountManager;
    /**
     * Account holding the stored auth token. Null means signed out; addAccount sets it and logout
     * clears it.
     */
    private Account account;
    private Context context;
    private ConfigManager configManager;
    /**
     * Callback of the most recent login or register call. A later call overwrites it, so only the
     * latest start receives the activity result.
     */
    private GooidManagerCallback<GooidAuthResult> callback;

    private GooidManager(Context context) {
        this.context = context;

        configManager = ConfigManager.getInstance(context);
        accountManager = new AccountManagerAdapter(context);
        // Picks up an account the adapter already knows, so getGooidTicket can work without a
        // fresh login.
        this.account = this.accountManager.getAccount();
    }

    public static GooidManager getInstance(Context context) {
        // Contexts are compared by reference. A different Context instance builds a new manager,
        // which drops the old one's saved callback.
        if (instance == null || instance.context != context)
            instance = new GooidManager(context);
        return instance;
    }

    /**
     * Rebuilds a ticket from the stored token. Returns null when signed out or when no token is
     * stored, and wraps a SecurityException from reading the token in a GooidException.
     */
    public GooidTicket getGooidTicket() {

        if (account == null) {
            return null;
        }

        String auth_token;
        try {
            auth_token = accountManager.peekAuthToken();
        } catch (SecurityException e) {
            throw new GooidException("Get gooidticket failed. Please confirm signature key.", e);
        }
        if (auth_token == null) {
            return null;
        } else {
            // The token is a semicolon-separated list of NAME=value fields, for example
            // NGAUTH2=a;NGPID2=b. Fields absent from it come back as null ticket values.
            Bundle map = GooidSdkUtil.parseAuthToken(auth_token);
            GooidTicket ticket = new GooidTicket(map.getString("NGAUTH2"), map.getString("NGAUTHSSL"),
                    map.getString("NGPID2"), map.getString("PKGID2"),
                    map.getString("NGN4G"));
            // The empty default keeps the GA user id non-null when the token has no USERIDFORGA
            // field.
            ticket.setUserIdForGa(map.getString("USERIDFORGA",""));
            return ticket;
        }
    }

    /**
     * Opens the ID chooser; the outcome arrives later through onActivityResult. With a null
     * activity the error goes to the callback, or is thrown when there is no callback.
     */
    public void login(Activity activity, GooidManagerCallback<GooidAuthResult> callback) {
        if (activity == null) {
            if (callback == null)
                throw new IllegalArgumentException("Activity is null.");
            callback.onError(new GooidException("Illegal argument. Activity must not be null."));
            return;
        }

        this.callback = callback;
        Intent intent = new Intent(activity, GooidChooseIdActivity.class);

        activity.startActivityForResult(intent, REQUEST_CODE_GOOID_WEBVIEW);
    }

    public void login(Activity activity, GooidProviderId providerId, GooidManagerCallback<GooidAuthResult> callback) {
        if (activity == null) {
            if (callback == null)
                throw new IllegalArgumentException("Activity is null.");
            callback.onError(new GooidException("Illegal argument. Activity must not be null."));
            return;
        }

        this.callback = callback;
        Intent intent = new Intent(activity, GooidChooseIdActivity.class);
        // The enum travels as a Serializable extra, since Java enums are Serializable.
        intent.putExtra(GooidConst.KEY_PROVIDER, providerId);

        activity.startActivityForResult(intent, REQUEST_CODE_GOOID_WEBVIEW);
    }

    /**
     * Same flow as login, but it starts the registration chooser activity.
     */
    public void register(Activity activity, GooidManagerCallback<GooidAuthResult> callback) {
        if (activity == null) {
            if (callback == null) {
                throw new IllegalArgumentException("Activity is null.");
            } else {
                callback.onError(new GooidException("Illegal argument. activity must not be null"));
                return;
            }
        }

        this.callback = callback;
        Intent intent = new Intent(activity, GooidChooseId4RegisterActivity.class);
        activity.startActivityForResult(intent, REQUEST_CODE_GOOID_WEBVIEW);
    }

    /**
     * Provider variant of register; the registration chooser receives the provider under
     * KEY_PROVIDER.
     */
    public void register(Activity activity, GooidProviderId providerId,
                         GooidManagerCallback<GooidAuthResult> callback) {
        if (activity == null) {
            if (callback == null) {
                throw new IllegalArgumentException("Activity is null.");
            } else {
                callback.onError(new GooidException(
                        "Illegal argument. activity must not be null"));
                return;
            }
        }

        this.callback = callback;
        Intent intent = new Intent(activity, GooidChooseId4RegisterActivity.class);
        intent.putExtra(GooidConst.KEY_PROVIDER, providerId);
        activity.startActivityForResult(intent, REQUEST_CODE_GOOID_WEBVIEW);
    }

    /**
     *    独自IDを取得して連携する
     */
    public void registerGooidAndService(Activity activity, GooidManagerCallback<GooidAuthResult> callback) {
        if (activity == null) {
            if (callback == null) {
                throw new IllegalArgumentException("Activity is null.");
            } else {
                callback.onError(new GooidException("Illegal argument. activity must not be null"));
                return;
            }
        }

        this.callback = callback;
        Intent intent = new Intent(activity, GooidChooseId4RegisterActivity.class);
        // Marks the flow as federated, matching the Javadoc's obtain-an-ID-and-link purpose.
        intent.putExtra(GooidConst.KEY_IS_FEDERATED, true);
        activity.startActivityForResult(intent, REQUEST_CODE_GOOID_WEBVIEW);
    }

    /**
     *    独自IDを取得して連携する(プロバイダID指定）
     */
    public void registerGooidAndService(Activity activity, GooidProviderId providerId,
                                        GooidManagerCallback<GooidAuthResult> callback) {
        if (activity == null) {
            if (callback == null) {
                throw new IllegalArgumentException("Activity is null.");
            } else {
                callback.onError(new GooidException("Illegal argument. activity must not be null"));
                return;
            }
        }

        this.callback = callback;
        Intent intent = new Intent(activity, GooidChooseId4RegisterActivity.class);
        // Unlike the overload without a provider, this one also sets the webview code
        // CODE_INTENT_REGISTER_GOOID_SERVICE.
        intent.putExtra(GooidConst.KEY_INTENT_WEBVIEW, GooidConst.CODE_INTENT_REGISTER_GOOID_SERVICE);
        intent.putExtra(GooidConst.KEY_IS_FEDERATED, true);
        intent.putExtra(GooidConst.KEY_PROVIDER, providerId);

        activity.startActivityForResult(intent, REQUEST_CODE_GOOID_WEBVIEW);
    }

    /**
     *    登録済みの独自IDに新規サービスを連携
     */
    public void registerService(Activity activity, GooidTicket ticket,
                                GooidManagerCallback<GooidAuthResult> callback) {

        if (activity == null) {
            if (callback == null) {
                throw new IllegalArgumentException("Activity is null.");
            } else {
                callback.onError(new GooidException("Illegal argument. activity must not be null"));
                return;
            }
        }

        this.callback = callback;
        // Opens the webview directly instead of a chooser, because this links a service to an ID
        // that is already registered.
        Intent intent = new Intent(activity, GooidWebviewActivity.class);

        // A null ticket, or one without HTTPS cookies, still opens the webview, just without the
        // cookie extra.
        if (ticket != null) {
            HttpCookie[] cookies = ticket.getHttpsCookies();
            if (cookies != null) {
                // makeCookieStringArray flattens the cookies into domain and cookie-line pairs for
                // the webview.
                intent.putExtra(GooidConst.KEY_COOKIE_FOR_WEBVIEW, makeCookieStringArray(cookies));
            }
        }
        intent.putExtra(GooidConst.KEY_INTENT_WEBVIEW, GooidConst.CODE_INTENT_REGISTER_SERVICE);
        activity.startActivityForResult(intent, REQUEST_CODE_GOOID_WEBVIEW);
    }

    /**
     * Runs the refresh on a background thread and returns at once. Success and errors arrive on
     * the main thread; success also rewrites the stored token.
     */
    public void refreshGooidTicket(GooidTicket expiredTicket,
                                   GooidManagerCallback<GooidAuthResult> callback) {
        //check argument
        if (expiredTicket == null) {
            if (callback == null) {
                throw new IllegalArgumentException("ExpiredTicket must not be null.");
            } else {
                callback.onError(new GooidException("Illegal argument. ExpiredTicket must not be null."));
                return;
            }
        }

        // Copies the five cookie values out of the expired ticket; callRefreshApi later drops any
        // that are null or empty from the Cookie header.
        Bundle map = new Bundle();
        map.putString("NGAUTH2", expiredTicket.getCookieValue("NGAUTH2"));
        map.putString("NGAUTHSSL", expiredTicket.getCookieValue("NGAUTHSSL"));
        map.putString("NGPID2", expiredTicket.getCookieValue("NGPID2"));
        map.putString("PKGID2", expiredTicket.getCookieValue("PKGID2"));
        map.putString("NGN4G", expiredTicket.getCookieValue("NGN4G"));

        callRefreshApi(map, callback);
    }

    /**
     * Does nothing when already signed out. The manager instance and its saved callback stay in
     * place.
     */
    public void logout() {
        if (account == null) return;
        accountManager.removeAccount(this.account);
        this.account = null;
    }

    /**
     * Returns the NGN4G value of the stored ticket, or null when no ticket is stored.
     */
    public String getNGN4G() {
        String v = null;
        GooidTicket ticket = getGooidTicket();
        if (ticket != null) {
            v = ticket.getCookieValue("NGN4G");
        }
        return v;
    }

    /**
     * Linked exactly when getNGN4G finds a non-null value.
     */
    public boolean isDaccountLinked() {

        String tokenAuth4g = getNGN4G();
        return (tokenAuth4g != null);
    }

    /**
     * The host activity must call this from its own onActivityResult. A cancel or missing data
     * reports onCancel, and any code other than OK or CANCELED reports onError. An error extra is
     * passed on, or thrown when there is no callback. Otherwise the ticket is stored as the
     * account before onSuccess runs.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode != REQUEST_CODE_GOOID_WEBVIEW) return;

        if (resultCode == Activity.RESULT_CANCELED) {
            if (this.callback != null) {
                this.callback.onCancel();
            }
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            if (this.callback != null) {
                this.callback.onError(new GooidException("Unexpected result code. result code: " + resultCode));
            }
            return;
        }

        // An OK result without data is treated as a cancel, not an error.
        if (data == null) {
            if (this.callback != null) {
                this.callback.onCancel();
            }
            return;
        }

        Bundle bundle = data.getExtras();

        if (bundle.containsKey(GooidConst.KEY_ERROR)) {
            GooidException err = (GooidException) bundle.getSerializable(GooidConst.KEY_ERROR);
            if (this.callback != null) {
                this.callback.onError(err);
                return;
            } else {
                // With no callback, the returned exception is rethrown to whoever called
                // onActivityResult.
                throw err;
            }
        }

        // The GA user id is appended as its own field only when non-empty, so parseAuthToken can
        // read it back. Example: NGAUTH2=a;NGPID2=b;USERIDFORGA=u.
        String authToken = GooidSdkUtil.makeAuthToken(bundle);
        if (!bundle.getString(GooidConst.KEY_USER_ID_FOR_GA, "").equals("")) {
            authToken += ";USERIDFORGA=" + bundle.getString(GooidConst.KEY_USER_ID_FOR_GA, "");
        }
        // Storing the account first means getGooidTicket already sees the new ticket inside
        // onSuccess.
        addAccount(bundle.getString(GooidConst.KEY_GOOID), authToken);

        if (this.callback != null) {
            // The result ticket is built directly from the bundle, not by re-reading the stored
            // token.
            GooidTicket ticket = new GooidTicket(bundle.getString("NGAUTH2"), bundle.getString("NGAUTHSSL"),
                    bundle.getString("NGPID2"), bundle.getString("PKGID2"),
                    bundle.getString("NGN4G"));
            ticket.setUserIdForGa(bundle.getString(GooidConst.KEY_USER_ID_FOR_GA, ""));
            GooidAuthResult result = new GooidAuthResult();
            result.setGooidTicket(ticket);
            this.callback.onSuccess(result);
        }
    }

    /**
     * Starts a new thread that sends the cookie header, parses the JSON reply together with the
     * response cookies, writes the new token to the current account and posts the outcome to the
     * main-thread handler. Each path posts at most one callback.
     */
    private void callRefreshApi(final Bundle map,
                                final GooidManagerCallback<GooidAuthResult> callback) {
        // Handler on the main looper, so every callback runs on the UI thread rather than the
        // worker.
        final Handler handler = new Handler(Looper.getMainLooper());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final Bundle result = new Bundle();
                HttpConnection connection = null;
                try {
                    String ngauth2 = map.getString("NGAUTH2");
                    String ngauthSsl = map.getString("NGAUTHSSL");
                    String ngpid2 = map.getString("NGPID2");
                    String pkgid2 = map.getString("PKGID2");
                    String ngn4g = map.getString("NGN4G");


                    String response = null;

                    // The refreshed cookies are read from this shared cookie manager's response
                    // cookies once doGet returns, not from the connection.
                    GooidCookieManager cache = GooidCookieManager.getInstance();

                    //Create Http connection
                    connection = new HttpConnection(context, configManager.GOOID_REFRESH_API_URL);

                    // Joins the non-empty values as NAME=value; pairs, then drops the trailing
                    // semicolon, for example NGAUTH2=a;NGPID2=b. With no values, no Cookie header
                    // is set.
                    String cookieStr = "";
                    if (ngauth2 != null && !ngauth2.equals("")) {
                        cookieStr += "NGAUTH2=" + ngauth2 + ";";
                    }

                    if (ngauthSsl != null && !ngauthSsl.equals("")) {
                        cookieStr += "NGAUTHSSL=" + ngauthSsl + ";";
                    }

                    if (ngpid2 != null && !ngpid2.equals("")) {
                        cookieStr += "NGPID2=" + ngpid2 + ";";
                    }

                    if (pkgid2 != null && !pkgid2.equals("")) {
                        cookieStr += "PKGID2=" + pkgid2 + ";";
                    }

                    if (ngn4g != null && !ngn4g.equals("")) {
                        cookieStr += "NGN4G=" + ngn4g + ";";
                    }

                    if (!cookieStr.equals("")) {
                        cookieStr = cookieStr.substring(0, cookieStr.length() - 1);
                        connection.setCookie(cookieStr);
                    }

                    // Blocking GET on the worker thread; an IOException goes to the
                    // GooidIOException branch.
                    response = connection.doGet();

                    JSONObject authData = new JSONObject(response);
                    // parseAuthData returns either a bundle holding only the error code, or the
                    // new cookie values plus the GA id.
                    result.clear();
                    result.putAll(parseAuthData(authData, cache.getResponseCookies()));
                    // Server reported an error: report it once and leave the stored account untouched
                    if (result.containsKey(GooidConst.KEY_RESULT_UPDATETICKET_ERROR)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute(result, callback);
                            }
                        });
                        return;
                    }
                } catch (IOException e) {
                    final GooidIOException exception = new GooidIOException("HTTP Request failed.", e);
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(exception);
                            }
                        });
                        handler.removeCallbacks(this);
                    } else {
                        // Without a callback, the exception is thrown out of the worker thread's
                        // run method.
                        throw exception;
                    }
                    return;
                } catch (Exception e) {
                    final GooidException exception = new GooidException("Unexpected error", e);
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(exception);
                            }
                        });
                        handler.removeCallbacks(this);
                    } else {
                        throw exception;
                    }
                    return;
                } finally {
                    // Runs on every path, including the early returns above, so the connection is
                    // always closed.
                    if (connection != null) {
                        connection.close();
                    }
                }

                //Update account
                String ngauth2 = null;
                String ngauthSsl = null;
                String ngpid2 = null;
                String pkgid2 = null;
                String userIdForGa = null;
                String ngn4g = null;

                if (result.containsKey("NGAUTH2")) {
                    ngauth2 = result.getString("NGAUTH2");
                }
                if (result.containsKey("NGAUTHSSL")) {
                    ngauthSsl = result.getString("NGAUTHSSL");
                }
                if (result.containsKey("NGPID2")) {
                    ngpid2 = result.getString("NGPID2");
                }
                if (result.containsKey("PKGID2")) {
                    pkgid2 = result.getString("PKGID2");
                }
                if (result.containsKey(GooidConst.KEY_USER_ID_FOR_GA)) {
                    userIdForGa = result.getString(GooidConst.KEY_USER_ID_FOR_GA);
                }
                if (result.containsKey("NGN4G")) {
                    ngn4g = result.getString("NGN4G");
                }

                try {
                    String auth_token = GooidSdkUtil.makeAuthToken(ngauth2, ngauthSsl, ngpid2, pkgid2, ngn4g);
                    if (userIdForGa != null && !userIdForGa.equals("")) {
                        auth_token += ";USERIDFORGA=" + userIdForGa;
                    }
                    // Overwrites the token of the account loaded at construction or set by
                    // addAccount. An IllegalArgumentException from building or storing the token
                    // is reported as an Account is NULL error.
                    accountManager.setAuthToken(account, auth_token);
                } catch (IllegalArgumentException e) {
                    final GooidException exception = new GooidException("Account is NULL.", e);
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(exception);
                            }
                        });
                    } else {
                        throw exception;
                    }
                    return;
                }

                //Call callback
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result, callback);
                    }
                });
            }
        });
        t.start();
    }

    /**
     * Runs on the main thread. An error code becomes a GooidException with a readable message.
     * Otherwise a new ticket is built from the bundle, with the GA id set only when non-empty.
     */
    private void onPostExecute(Bundle result, GooidManagerCallback<GooidAuthResult> callback) {

        if (result.containsKey(GooidConst.KEY_RESULT_UPDATETICKET_ERROR)) {
            String errorMessage = makeErrorMessage(result.getString(GooidConst.KEY_RESULT_UPDATETICKET_ERROR));
            GooidException ex = new GooidException(errorMessage);

            if (callback != null) {
                callback.onError(ex);
            } else {
                // With no callback, the error is thrown on the main thread.
                throw ex;
            }
        } else {
            if (callback != null) {
                String ngauth2 = result.getString("NGAUTH2");
                String ngauthSsl = result.getString("NGAUTHSSL");
                String ngpid2 = result.getString("NGPID2");
                String pkgid2 = result.getString("PKGID2");
                String ngn4g = result.getString("NGN4G");
                String userIdForGa = result.getString(GooidConst.KEY_USER_ID_FOR_GA, "");
                GooidTicket newTicket = new GooidTicket(ngauth2, ngauthSsl,
                        ngpid2, pkgid2, ngn4g);
                if (!"".equals(userIdForGa)) {
                    newTicket.setUserIdForGa(userIdForGa);
                }
                GooidAuthResult gooidAuthResult = new GooidAuthResult();
                gooidAuthResult.setGooidTicket(newTicket);
                callback.onSuccess(gooidAuthResult);
            }
        }
    }

    /**
     * Maps the server's error codes to fixed messages. An unknown code falls to the default and is
     * appended verbatim, so code X gives Refresh gooID Ticket failure. Unexpected error: X.
     */
    private String makeErrorMessage(String code) {
        String errorMessage;
        switch (code) {
            case GooidConst.RESPONSE_TICKET_NOTFOUND:
                errorMessage = "Refresh gooID Ticket failure. " + "Ticket not found.";
                break;
            case GooidConst.RESPONSE_UNUPDATABLE_TICKET:
                errorMessage = "Refresh gooID Ticket failure. " + "Unupdatable ticket.";
                break;
            case GooidConst.RESPONSE_INVALID_TICKET:
                errorMessage = "Refresh gooID Ticket failure. " + "Invalid ticket.";
                break;
            case GooidConst.RESULT_INVALID_RESPONSE:
                errorMessage = "Refresh gooID Ticket failure. " + "Invalid response";
                break;
            case GooidConst.RESPONSE_UNAVAILABLE_SESSION:
                errorMessage = "Refresh gooID Ticket failure. " + "Unavailable session.";
                break;
            case GooidConst.RESPONSE_UNAVAILABLE_USER:
                errorMessage = "Refresh gooID Ticket failure. " + "Unavailable user.";
                break;
            default:
                errorMessage = "Refresh gooID Ticket failure. Unexpected error: " + code;
                break;
        }
        return errorMessage;
    }

    /**
     * When the JSON has a result field other than success, only the error code is returned. A JSON
     * error stores Parsing JSON failed. as the code, and a reply without the result field counts
     * as success. Cookies with the five ticket names are then copied, others are ignored, and a
     * repeated name keeps its last value.
     */
    private Bundle parseAuthData(JSONObject result, List<HttpCookie> cookies) {
        Bundle bundle = new Bundle();
        try {
            if (result.has(GooidConst.RESPONSE_UPDATETICKET_RESULT)) {
                if (!result.getString(GooidConst.RESPONSE_UPDATETICKET_RESULT).equals("success")) {
                    bundle.putString(GooidConst.KEY_RESULT_UPDATETICKET_ERROR, result.getString(GooidConst.RESPONSE_UPDATETICKET_ERROR));
                    return bundle;
                }

                if (result.has("user_id_for_ga")) {
                    bundle.putString(GooidConst.KEY_USER_ID_FOR_GA, result.getString("user_id_for_ga"));
                }
            }
        } catch (JSONException e) {
            bundle.putString(GooidConst.KEY_RESULT_UPDATETICKET_ERROR, "Parsing JSON failed.");
            return bundle;
        }
        for (HttpCookie cookie : cookies) {
            switch (cookie.getName()) {
                case "NGAUTH2":
                    bundle.putString("NGAUTH2", cookie.getValue());
                    break;
                case "NGAUTHSSL":
                    bundle.putString("NGAUTHSSL", cookie.getValue());
                    break;
                case "NGPID2":
                    bundle.putString("NGPID2", cookie.getValue());
                    break;
                case "PKGID2":
                    bundle.putString("PKGID2", cookie.getValue());
                    break;
                case "NGN4G":
                    bundle.putString("NGN4G", cookie.getValue());
                    break;
                default:
                    break;
            }
        }
        return bundle;
    }

    /**
     * Replaces the stored account by removing the old one first, then adds an account for gooid
     * and gives it the token. If adding returns false, the token is still set and the new account
     * is kept.
     */
    void addAccount(String gooid, String authToken) {
        if (account != null) {
            Log.i(TAG, "account not null.");
            accountManager.removeAccount(account);
        }

        Account account = accountManager.gooidAccount(gooid);
        boolean result = accountManager.addAccountExplicitly(account);
        accountManager.setAuthToken(account, authToken);
        if (!result) {
            Log.w(TAG, "The account already exists.");
        }
        this.account = account;
    }

    /**
     * Lays out pairs with the domain at the even index and the cookie line at the following odd
     * index, so the array is twice the cookie count. For example, cookie A=1 on domain d gives [d,
     * A=1; domain=d].
     */
    private String[] makeCookieStringArray(HttpCookie[] cookies) {
        String[] array = new String[cookies.length * 2];
        for (int i = 0; i < cookies.length; i++) {
            array[i * 2 + 1] = cookies[i].getName() + "=" + cookies[i].getValue() + "; domain=" + cookies[i].getDomain();
            array[i * 2] = cookies[i].getDomain();
        }
        return array;
    }
}
