/*
 * Hosts a WebView for the gooID login, registration and federation flows and returns the outcome
 * to the calling activity through setResult. onCreate reads a request code from the launching
 * Intent and then loads a start URL, seeds WebView cookies first, or posts form data on a worker
 * thread and shows the response. Completion comes either from a JavaScript alert on the complete
 * page (onJsAlert, then onComplete) or from a POST response whose HTML already holds the gooID
 * alert (executePost, then onCompleteFederatedExternalID). Both paths clear WebView cookies and
 * pack the cookies and gooID into result extras; failures go through onError. The isFederated flag
 * and a one-shot latch are shared between the main thread and worker threads.
 */
package jp.co.ralsanor.gooid.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p/>
 * HTML5での表示が必要な画面用のActivity
 */
public class GooidWebviewActivity extends Activity {

    private static final String TAG = "GooidWebView";

    /**
     * 表示URIによってプログレスを表示する
     */
    private ProgressBar progressBar;

    /**
     * Assigned only in prepareWebview, so it is null until a start method has run.
     */
    private WebView webview;

    /**
     * 通信を行うときに使用
     */
    private CookieManager cookieManager;

    /**
     * どこから起動されたのかを判定
     */
    private Bundle extras;

    /**
     * User-Agentに必ず追加するもの
     */
    private final String SUFFIX_UA = " gooIDSDK android-2.0.7";

    /**
     * 設定ファイルの読み込み
     */
    private ConfigManager configManager;

    /**
     * goo IDを別APPに連携するかどうかの判定
     */
    private boolean isFederated;

    /**
     * WebViewClient
     */
    private WebViewClient webViewClient;

    /**
     * WebChromeClient
     */
    private WebChromeClient webChromeClient;

    /**
     * Filled by page script through the "android" interface. If the page never calls it, it stays
     * null and no GA extra is added.
     */
    private String userIdForGa;

    /**
     * It has a count of one and is never replaced, so only the first completion actually waits;
     * any later await returns at once.
     */
    private CountDownLatch latch = new CountDownLatch(1);

    public GooidWebviewActivity() {
        // CookieManager is the process-wide WebView cookie store, so the removeAll calls in this
        // class clear cookies for every WebView in the app.
        cookieManager = CookieManager.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG,"onCreate");

        // Reset at the start; only executePost changes it, on the worker thread.
        isFederated = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gooid_webview);
        progressBar = findViewById(R.id.gooidSdkProgressBar);
        configManager = ConfigManager.getInstance(getApplicationContext());

        webViewClient = initializeWebViewClient();
        webChromeClient = initializeWebChromeClient();

        // Missing extras or a missing request code end the activity without setResult, so the
        // caller gets the default RESULT_CANCELED with no data.
        extras = getIntent().getExtras();
        if(extras != null && extras.containsKey(GooidConst.KEY_INTENT_WEBVIEW)) {
            switch (extras.getInt(GooidConst.KEY_INTENT_WEBVIEW)) {
                case GooidConst.CODE_INTENT_REGISTER_FROM_SETTINGS:
                    Toast.makeText(this, "この操作は実行できません。", Toast.LENGTH_SHORT).show();
                    // This path finishes without setting a result.
                    finish();
                    break;
                case GooidConst.CODE_INTENT_REGISTER_FROM_APP:
                    startWebview(configManager.GOOID_REGISTER_START_URL);
                    break;
                case GooidConst.CODE_INTENT_REGISTER_GOOID_SERVICE:
                    startWebview(configManager.GOOID_REGISTER_GOOID_SERVICE_START_URL);
                    break;
                case GooidConst.CODE_INTENT_REGISTER_SERVICE:
                    /**
                     * サービスからの遷移
                     */
                    String url = configManager.GOOID_REGISTER_SERVICE_START_URL;
                    // The array alternates URL and cookie string, as setCookieStringArrayToWebview
                    // expects. Existing cookies are removed first, so only the passed ones are
                    // present when the page loads.
                    String[] cookie = extras.getStringArray(GooidConst.KEY_COOKIE_FOR_WEBVIEW);
                    // cookieを消してからセッティング。
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // From API 21 the removal runs asynchronously with no callback; older
                        // versions use the synchronous, deprecated call.
                        cookieManager.removeAllCookies(null);
                    } else {
                        cookieManager.removeAllCookie();
                    }
                    setCookieStringArrayToWebview(cookie);
                    startWebview(url);
                    break;
                case GooidConst.CODE_INTENT_REGISTER_REQUEST_GOOID_SERVICE:
                    // The provider string is appended to the URL as-is, without encoding.
                    String urlSp = configManager.GOOID_REGISTER_SERVICE_REQUEST_START_URL +
                            extras.getString(GooidConst.KEY_PROVIDER);
                    startWebview(urlSp);
                    break;
                case GooidConst.CODE_INTENT_REGISTER_FEDERATE_GOOID_SERVICE:
                    /**
                     * 別のサービスから遷移してきた場合
                     */
                    if (extras.containsKey(GooidConst.KEY_PROVIDER)) {
                        // Federation flows send a POST first, and the response HTML, not a URL, is
                        // what gets shown.
                        startWebviewPost(configManager.GOOID_REGISTER_SERVICE_FEDERATE_START_URL +
                                extras.getString(GooidConst.KEY_PROVIDER), extras.getString(GooidConst.KEY_POSTDATA));
                    } else {
                        // 引数がなければ終了
                        finish();
                    }
                    break;
                case GooidConst.CODE_INTENT_LOGIN_GOOID:
                    // GooidLogin
                    startWebview(configManager.GOOID_LOGIN_START_URL);
                    break;
                case GooidConst.CODE_INTENT_LOGIN_RP:
                    // GooidRPLogin
                    if (extras.containsKey(GooidConst.KEY_PROVIDER)) {
                        startWebview(configManager.RP_LOGIN_START_URL + extras.getString(GooidConst.KEY_PROVIDER));
                    } else {
                        finish();
                    }
                    break;
                case GooidConst.CODE_INTENT_FEDERATE:
                    // GooidFederate
                    if (extras.containsKey(GooidConst.KEY_PROVIDER)) {
                        startWebviewPost(configManager.FEDERATE_START_URL + extras.getString(GooidConst.KEY_PROVIDER), extras.getString(GooidConst.KEY_POSTDATA));
                    } else {
                        finish();
                    }
                    break;
                case GooidConst.CODE_INTENT_GOOGLE_SDK:
                    // GooidFederate (PID2付き)
                    if (extras.containsKey(GooidConst.KEY_PROVIDER)) {
                        // Same URL and POST as the federate case above.
                        startWebviewPost(configManager.FEDERATE_START_URL + extras.getString(GooidConst.KEY_PROVIDER), extras.getString(GooidConst.KEY_POSTDATA));
                    } else {
                        finish();
                    }
                    break;
                case GooidConst.CODE_INTENT_REGISTER_FROM_APP_RP:
                    //GooidRPRegister
                    if (extras.containsKey(GooidConst.KEY_PROVIDER)) {
                        startWebview(configManager.GOOID_REGISTER_RP_START_URL + extras.getString(GooidConst.KEY_PROVIDER));
                    } else {
                        finish();
                    }
                    break;
                case GooidConst.CODE_INTENT_REGISTER_FROM_APP_FEDERATE:
                    //GooidRegisterFederate
                    if (extras.containsKey(GooidConst.KEY_PROVIDER)) {
                        startWebviewPost(configManager.GOOID_REGISTER_FEDERATE_START_URL + extras.getString(GooidConst.KEY_PROVIDER), extras.getString(GooidConst.KEY_POSTDATA));
                    } else {
                        finish();
                    }
                    break;
                case GooidConst.CODE_INTENT_TEST_TICKET:
                    // APIのテストツールのURLへ飛ばす処理
                    startWebview("https://devtools.example/testtools/api/create_cookie.php");
                    break;
                default:
                    // Unknown codes are reported as an error result instead of a silent finish.
                    onError(new GooidException("Invalid request code."));
            }
        } else {
            finish();
        }
    }

    private void startWebview(String url) {
        Log.v(TAG,"startWebview");
        // prepareWebview must run first because it is what assigns webview.
        prepareWebview();
        webview.loadUrl(url);
    }

    private void startWebviewPost(final String urlStr, final String postData) {
        // The POST runs on a new thread so no network I/O happens on the main thread, and WebView
        // calls are posted back through a main-looper Handler because WebView must be used on the
        // main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String res = executePost(urlStr, postData);
                    // executePost sets this flag on this same thread just before; when federation
                    // has already completed there, the activity is finishing and nothing is
                    // loaded.
                    if (!isFederated) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                prepareWebview();
                                // The response is shown with the complete URL as base, so relative
                                // links and the onPageFinished and onJsAlert checks see that URL.
                                webview.loadDataWithBaseURL(
                                        configManager.GOOID_COMPLETE_URL,
                                        res,
                                        "text/html",
                                        "UTF-8",
                                        null
                                );
                            }
                        });
                    }
                } catch (GooidException e) {
                    handler.removeCallbacks(this);
                    onError(e);
                }
            }
        }).start();
    }

    /**
     * WebViewの設定
     */
    private void prepareWebview() {
        // Each call appends the suffix to the current user agent, and each flow here calls it
        // once.
        webview = findViewById(R.id.gooidSdkWebView);
        webview.getSettings().setSupportZoom(false);
        webview.getSettings().setJavaScriptEnabled(true);

        String userAgent = webview.getSettings().getUserAgentString();
        webview.getSettings().setUserAgentString(userAgent + SUFFIX_UA);

        webview.setWebViewClient(webViewClient);
        webview.setWebChromeClient(webChromeClient);
        // false clears only the in-memory cache and keeps the disk cache files.
        webview.clearCache(false);
        // Exposes this activity to page script as window.android; setUserIdForGa is its annotated
        // method.
        webview.addJavascriptInterface(this, "android");
    }

    /**
     * WebViewのjsからinterface経由でGA用のユーザーIDを取得
     * @param userId GA用のユーザーID
     */
    @JavascriptInterface
    public void setUserIdForGa(String userId) {
        // JavaScript interface calls arrive on a WebView background thread. countDown releases the
        // thread waiting in onComplete before its one-second limit.
        Log.e(getClass().getName(), userId);
        userIdForGa = userId;
        latch.countDown();
    }


    /**
     * gooIDログインが完了した時に通る処理
     *
     * @param alert  alertの文字列 (javascript:alert("{{alert}}")
     * @param url    alertを出した時のURL
     */
    private void onComplete(final String alert, String url) {
        Log.d(getClass().getName(), "before url:" + url);
        // Only an exact match is rewritten. Removing "id/common/complete" from the complete URL
        // leaves its base ending in "/", and cookies are looked up there.
        if(url.equals(configManager.GOOID_COMPLETE_URL)) {
            // complete画面の場合はパスを除いたURLからCookieを取得する
            url = url.replace("id/common/complete", "");
        }
        // The cookies are read now on the main thread, before the wait and before the store is
        // cleared further down.
        final String cookieSet = cookieManager.getCookie(url);
        Log.d(getClass().getName(), "url:" + url);

        // ga用にWebview読み込み時にセットしたjavascriptからuser_id_for_gaを取得する
        new Thread(new Runnable() {

			@Override
			public void run() {
				// await中のスレッドを内包したスレッド。awaitは1秒設定
				//timeoutもしくはsetUserIdForGa内のcountdown()がコールされるまでactivityのfinishを待つ。
		        try{
		        	// Waits at most one second, and the timeout result is ignored, so the flow
		        	// continues without the GA ID when the page is slow. The script that calls
		        	// setUserIdForGa is issued in onJsAlert just before onComplete.
		        	latch.await(1, TimeUnit.SECONDS);
		        }catch(InterruptedException e){
		        	Log.e(getClass().getName(), "failed get userid for ga ");
		        }
		        // The result work is posted back to the main thread, where setResult and finish
		        // belong.
		        new Handler(Looper.getMainLooper()).post(new Runnable() {
		            @Override
		            public void run() {

		            	try {
		            		// If cookieSet is null, this split throws before the store is cleared,
		            		// and the NullPointerException handler below reports it.
		            		final String[] cookies = cookieSet.split(";");
		            		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		            			cookieManager.removeAllCookies(null);
		            		} else {
		            			cookieManager.removeAllCookie();
		            		}
		            		// The cookie store is cleared before this check, so cookies are
		            		// removed whether the alert is valid or not.
		            		if (alert == null || alert.isEmpty()) {
		            			onError(new GooidException("Receiving alert message failed."));
		            		} else {
		            			// The gooID is the second ";"-separated field of the alert
		            			// message.
		            			String gooid = getGooIdFromAlertMessage(alert);
		            			if (gooid == null) {
		            				onError(new GooidException("Receiving alert message failed."));
		            				return;
		            			}
		            			//Intentにcookieの情報をputExtraする。
		            			Bundle extras = GooidSdkUtil.parseCookies(cookies);
		            			//gooidも加える
		            			extras.putString(GooidConst.KEY_GOOID, gooid);
		            			// The GA ID is added only when setUserIdForGa ran before the latch
		            			// wait ended.
		            			if (!TextUtils.isEmpty(userIdForGa)) {
		            				extras.putString(GooidConst.KEY_USER_ID_FOR_GA, userIdForGa);
		            			}
		            			Intent intent = new Intent();
		            			intent.putExtras(extras);
		            			setResult(Activity.RESULT_OK, intent);
		            		}
		            	} catch (NullPointerException e) {
		            		// The logs below tell a missing cookie string apart from a missing
		            		// alert.
		            		onError(new GooidException("Cannot Get Cookies from WebView.", e));
		            		if (cookieSet == null || cookieSet.isEmpty()) {
		            			Log.e(getClass().getName(), "Cookie is null in WebView. Might be Failed Setting/Getting Cookies or invalid argument to these.");
		            		}
		            		if (alert == null || alert.isEmpty()) {
		            			Log.e(getClass().getName(), "Alert Information is null in WebView");
		            		}
		            		makeToast();
		            		setResult(Activity.RESULT_CANCELED);
		            	} finally {
		            		// Runs on every path, including the early return for a null gooID.
		            		finish();
		            	}
		            }
		        });
			}
		}).start();

    }

    /**
     * ログインに失敗しましたトースト
     */
    private void makeToast(){
        Toast.makeText(this, "ログインに失敗しました", Toast.LENGTH_LONG).show();
    }

    /**
     * 外部連携処理が完了した時に通る処理
     *
     * @param cookies  ngauth2引き渡しが完了した時についてくるCookie。(HttpURLConnectionより)
     * @param gooidUrl gooidRawデータのURLデコード前文字列
     */

    private void onCompleteFederatedExternalID(List<HttpCookie> cookies, String gooidUrl) {
        // Cookieの削除
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Called on the POST worker thread from executePost. The WebView store is cleared even
            // though the cookies used here come from the HTTP connection, not from the WebView.
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }

        Bundle extras = GooidSdkUtil.parseCookies(cookies);

        // The gooID comes from the regex match in getGooidFromResponseHtml, so it is never null
        // here.
        String gooid = gooidUrlDecode(gooidUrl);
        extras.putString(GooidConst.KEY_GOOID, gooid);

        Intent intent = new Intent();
        intent.putExtras(extras);
        setResult(Activity.RESULT_OK, intent);

        // 終了
        finish();
    }

    /**
     * alertメッセージからGooIDを抽出
     *
     * @param message androidのalertメッセージ
     * @return gooid、解析に失敗したらnull
     */
    private String getGooIdFromAlertMessage(String message) {
        Log.v(TAG, "[getGooIdFromAlertMessage]");
        Log.v(TAG, " - message: " + message);

        String gooid;
        try {
            // For "gooidsdk_complete;a%20b" field 1 is "a%20b", which decodes to "a b". A message
            // without ";" throws ArrayIndexOutOfBoundsException, and the method returns null.
            String alertArray[] = message.split(";");
            String raw_gooid = alertArray[1];
            Log.v(TAG, " - raw_gooid: " + raw_gooid);

            gooid = gooidUrlDecode(raw_gooid);

        } catch (NullPointerException | ArrayIndexOutOfBoundsException npe) {
            Log.e(TAG, "[Error]:" + npe);
            return null;
        }
        Log.v(TAG, " - gooid_result: " + gooid);
        return gooid;
    }

    private String gooidUrlDecode(String raw_gooid) {
        String gooid = "";

        try {
            // Values without "%" are returned untouched, so a "+" stays a plus instead of becoming
            // a space as URLDecoder would make it.
            if (!raw_gooid.contains("%")) {
                return raw_gooid;
            }
            gooid = URLDecoder.decode(raw_gooid, "UTF-8");
            Log.v(TAG, " - decoded gooid: " + gooid);
        } catch (UnsupportedEncodingException e) {
            // On this branch the method returns the empty string it started with.
            Log.e(TAG, "[Error]:" + e);
        }
        return gooid;
    }

    /**
     * 失敗した時に通る処理
     *
     * @param e GooIDExceptionインスタンス
     */
    private void onError(GooidException e) {
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        // Errors are returned under KEY_ERROR with RESULT_OK, so callers must check for this extra
        // rather than the result code.
        extras.putSerializable(GooidConst.KEY_ERROR, e);
        intent.putExtras(extras);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * WebViewClientを継承したクラス(処理はアノニマス)
     * <p/>
     *  - javascript:alertが入ってきたらアプリに戻る
     * <p/>
     *  - ローカルWebViewからブラウザへの遷移
     * <p/>
     *  - ローカルWebViewからの遷移を許可
     */
    private WebViewClient initializeWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request-based callback and the deprecated String one both delegate here, so
                // old and new API levels get the same checks.
                return handleOverrideUrlLoading(view, String.valueOf(request.getUrl()));
            }

            @SuppressWarnings({"deprecation"})
            @Deprecated
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleOverrideUrlLoading(view, url);
            }

            // Returning true cancels the WebView navigation; returning false lets the WebView load
            // the URL itself.
            private boolean handleOverrideUrlLoading(WebView view, String url) {
                // http or httpsから始まっていないURISchemeは許可しない
                if (isIllegalScheme(url)) {
                    // Stops the current load before onError finishes the activity.
                    webview.stopLoading();
                    onError(new GooidException("Illegal URL Scheme. Requested URL: " + url));
                    return true;
                }

                // ローカルWebview で ブラウザに飛ばすURL
                if(configManager.isPageForExternalBrowser(url)) {
                    // External pages open in a browser while the WebView stays on its current
                    // page.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                Log.d(getClass().getName(), "URL: " + url);
                // startsWith also matches the complete URL with a query or extra path; the page's
                // own complete() function is then run.
                if (url.startsWith(configManager.GOOID_COMPLETE_URL)){
                    Log.d(getClass().getName(), "on Complete Page!!");
                    view.loadUrl("javascript:complete()");
                }
            }
        };
    }

    /**
     * WebChromeClientによる画面遷移が無いjson取得っぽいものを取得(処理はアノニマス)
     * <p/>
     *  - javascript:alertの受け取り
     * <p/>
     *  - プログレスバーの表示
     */
    private WebChromeClient initializeWebChromeClient() {
        return new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                Log.d(getClass().getName(), "url: " + url);
                Log.d(getClass().getName(), "message: " + message);
                // GooIDのCompleteページのみに使われているalertを検知しGooIDを取得する
                // http, httpsどちらにも対応
                if (url.startsWith(configManager.GOOID_COMPLETE_URL)
                        || (message.startsWith("gooidsdk_complete") && isCompletePageHost(url))) {
                    try {
                        // alertコール前にuser_id_for_gaからGA用のユーザーIDを取得する
                        view.loadUrl("javascript:android.setUserIdForGa(document.getElementById('user_id_for_ga').value);");
                        onComplete(message, url);
                    } finally {
                        // Confirming in finally always dismisses the page's pending alert, even if
                        // onComplete throws; returning true suppresses the default dialog.
                        result.confirm();
                    }
                    return true;
                } else {
                    // false leaves the alert to the WebView's default handling.
                    return false;
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }

        };
    }

    /**
     * URIのスキームがhttpまたはhttpsでないとき、そのスキームは不正
     * <p/>
     * @param url URL
     * @return 不正なスキームの場合はtrue, それ以外はfalse
     */
    private boolean isIllegalScheme(String url) {
        return !(url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * URLのホストがCompleteページのホストと一致するか判定(http, httpsどちらも可)
     * <p/>
     * @param url URL
     * @return 一致する場合はtrue, それ以外はfalse
     */
    private boolean isCompletePageHost(String url) {
        if (isIllegalScheme(url)) {
            return false;
        }
        // The host comparison ignores case, and a URL that yields no host never matches.
        String host = Uri.parse(url).getHost();
        String completeHost = Uri.parse(configManager.GOOID_COMPLETE_URL).getHost();
        return host != null && completeHost != null && host.equalsIgnoreCase(completeHost);
    }


    /**
     * 外部サービスのURLに対してPostでリクエスト
     * <p/>
     *  - 成功したら、レスポンスハンドラでレスポンスのViewを生成
     * <p/>
     * @param url      接続先URL
     * @param postData post時のデータ
     */
    private String executePost(String url, String postData) throws GooidException {
        // Runs on the POST worker thread. The local cookieManager below is the SDK's own HTTP
        // cookie store and hides the WebView field of the same name.
        HttpConnection connection = null;
        try {
            // HTTPリクエスト実行
            GooidCookieManager cookieManager = GooidCookieManager.getInstance();
            connection = new HttpConnection(this, url);
            connection.setGooidExtraHeader();
            String res = connection.doPost(postData);

            Log.d(getClass().getName(), "res: " + res);

            try {
                // Cookie読み込み
                List<HttpCookie> cookies;
                // Response cookies for this URL are read after the POST has filled the store.
                cookies = cookieManager.getResponseCookies(new URI(url));

                String gooid = getGooidFromResponseHtml(res);
                // An empty gooID means the response is a page to show, so its cookies are copied
                // into the WebView for the next requests.
                if (!gooid.isEmpty()) {
                    // Cookie処理(Cookie削除→IntentにCookie他を詰めて終了)
                    Log.d(getClass().getName(), "gooid: " + gooid);
                    onCompleteFederatedExternalID(cookies, gooid);

                    // This is set after onCompleteFederatedExternalID has already called finish;
                    // startWebviewPost reads it to skip loading.
                    isFederated = true;
                    return res;
                } else {
                    // WebView側にCookieを再登録
                    setHttpURLConnectionCookiesToWebview(cookies);
                    isFederated = false;
                }
            } catch (URISyntaxException e) {
                throw new GooidException("Unexpected error.", e);
            }

            // レスポンスからView組み立て
            return res;
        } catch (IOException e) {
            // IOException is reported as GooidIOException; every other exception is wrapped as a
            // general GooidException.
            throw new GooidIOException("HTTP Request failed.", e);
        } catch (Exception e) {
            throw new GooidException("Unexpected error", e);
        } finally {
            if (connection != null) {
                // The connection is closed on every path, including the early return after
                // federation.
                connection.close();
            }
        }
    }

    /**
     * HttpURLConnectionから渡されたCookieを保存
     * @param cookies
     */
    private void setHttpURLConnectionCookiesToWebview(List<HttpCookie> cookies) {
        if (cookies == null) {
            return;
        }
        for (HttpCookie cookie : cookies) {
            // for DEBUG
            Log.d(getClass().getName(), "cookie.getDomain:" + cookie.getDomain());
            Log.d(getClass().getName(), "cookie.getPath:" + cookie.getPath());
            Log.d(getClass().getName(), "cookie.getName:" + cookie.getName());
            // Every cookie is stored under the single configured URL; its own domain and path are
            // only logged.
            cookieManager.setCookie(configManager.GOOID_COOKIE_URL, cookie.toString());
            Log.d(getClass().getName(), "setted cookie:" + cookie.getName());
        }
    }


    /**
     * String型Cookieを保存
     * @param cookies URLとCookie文字列を交互に並べた配列
     */
    private void setCookieStringArrayToWebview(String[] cookies) {
        if (cookies == null) {
            return;
        }
        // The array must have even length: element i is the URL and element i+1 is the cookie for
        // it.
        for (int i = 0; i < cookies.length; i = i + 2) {

            String url = cookies[i];
            String cookie = cookies[i + 1];

            //cookie = key=value; のみ登録
            cookieManager.setCookie(url, cookie);
        }
    }

    /**
     * RPのFederate Responseページから GooIDの外部ID実値を取得する
     * @param html  htmlの文字列
     * @return      GooIDの外部ID実値
     */
    private String getGooidFromResponseHtml(String html) {
        // Captures the text between alert(" and ") on one line. For alert("gooidsdk_complete;abc")
        // the group is "gooidsdk_complete;abc", and the second field, "abc", is returned. If there
        // is no match, or no second field, the result stays "", which executePost treats as no
        // federation.
        String RE = "alert\\(\\\"(.+)\\\"\\)";
        String gooid = "";
        Matcher m = Pattern.compile(RE).matcher(html);
        try {
            if (m.find()) {
                // 1つのみ取れる ( ';' 区切りなので split しておく )
                gooid = m.group(1).split(";")[1];
            } else {
                // 別のページが返ってきたので無視
                Log.w(getClass().getName(), "Failed parsing html.");
            }
        } catch (NullPointerException | IllegalStateException | IndexOutOfBoundsException e) {
            // Logs the whole match and the group count to help diagnose an unexpected response
            // format.
            Log.e(getClass().getName(), "groups   : " + m.group());
            Log.e(getClass().getName(), " - counts: " + m.groupCount());
        }

        return gooid;
    }
}
