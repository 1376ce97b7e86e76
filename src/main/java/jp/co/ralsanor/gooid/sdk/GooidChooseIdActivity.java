/*
 * Lets the user pick an ID provider, runs the chosen login, and hands the result back to the
 * caller through setResult. If the launching intent names a provider, that login starts at once;
 * otherwise each button starts one. Web-based providers go to GooidWebviewActivity. Google goes
 * through the Google Sign-In API client and Facebook through its LoginManager, and the code or
 * token each SDK returns is passed on to the same web view as post data. Separate request codes
 * keep direct and button-started logins apart, so a cancel closes the screen only for a direct
 * login. The GoogleApiClient is built in onCreate, connected in onStart and disconnected in
 * onStop, and mResolvingError, kept across recreation in the saved state, stops a second error
 * resolution or dialog from opening over the first.
 */
package jp.co.ralsanor.gooid.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to choose ID-Provider.
 *
 */
public class GooidChooseIdActivity extends AppCompatAccountAuthenticatorActivity
        implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
    /**
     * Log tag shared by every log call in the activity.
     */
    private final String TAG = "GooidChooseIdActivity";

    /** GooidActivity RequestCode */
    private static final int REQUEST_GOOID = 0;
    /** GmsActivity RequestCodes */
    private static final int RC_SIGN_IN = 1;
    /** GooidActivity RequestCode:DIRECT */
    private static final int REQUEST_GOOID_DIRECT = 2;
    /** GmsActivity RequestCode:DIRECT*/
    private static final int RC_SIGN_IN_DIRECT = 3;

    /** For check if direct-login is requested. */
    boolean isDirectLogin;

    /**
     * This code is defined in ConnectionResult. It aims to compare errors.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    /**
     * Argument key under which showErrorDialog passes the error code to ErrorDialogFragment.
     */
    private static final String DIALOG_ERROR = "dialog_error";
    /**
     * Saved-state key that carries mResolvingError across recreation; onCreate reads it back.
     */
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    /**
     * Fragment tag for the error dialog; ErrorDialogFragment.onResume finds itself by this tag to
     * finish a deferred dismiss.
     */
    private static final String ERR_DIALOG_TAG = "error_dialog";

    /**
     * Source of the Google server client id; it must be set before sdkInitialize runs.
     */
    private ConfigManager configManager;

    /**
     * Provider of the login in progress: taken from the intent for a direct login, then
     * overwritten with Google or Facebook when an SDK result is forwarded.
     */
    private GooidProviderId providerId = null;

    /**
     * Built once in sdkInitialize; onStart connects it and onStop disconnects it.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * True while a resolution activity or error dialog is showing; onConnectionFailed ignores new
     * failures until onActivityResult or onDialogDismissed clears it.
     */
    private boolean mResolvingError = false;


    @Override
    protected void onStart() {
        super.onStart();
        // Google Sign-In SDK
        mGoogleApiClient.connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Google Sign-In SDK
        mGoogleApiClient.disconnect();
    }

    /**
     * Start Activity to choose ID-Provider.
     * Onclicklistener set to each button.
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Get instance of ConfigManager.
        configManager = ConfigManager.getInstance(getApplicationContext());

        // Reset before the intent is read; it becomes true only when the intent names a provider.
        isDirectLogin = false;
        // Must run after configManager is set, because it reads the Google client id, and before
        // setFacebookCallback, which registers on the callbackManager created here.
        sdkInitialize();

        setContentView(R.layout.activity_gooid_choose_id);

        setFacebookCallback();
        // Get Service Provider ID
        try {
            // Null when the intent has no provider extra or the extra is not a GooidProviderId, so
            // the chooser is shown with no login started.
            providerId = getProviderIdByIntent(getIntent());

            if(providerId != null){
                //for debug log
                Log.d(TAG, "[ProviderId]"+providerId.getString());
                // Marks a direct login, so a Facebook cancel later closes the activity instead of
                // leaving the chooser open.
                isDirectLogin = true;
                //login start, unless recreated: the login started before gives its result here
                if (savedInstanceState == null) loginStartByProviderId(providerId,true);}
        }catch (Exception e){
            // not specified
            Log.d(TAG, "No specific provider.");
        }


        // OnClickListener
        findViewById(R.id.gooidsdk_button_login_gooid).setOnClickListener(this);
        findViewById(R.id.gooidsdk_button_login_twitter).setOnClickListener(this);
        findViewById(R.id.gooidsdk_button_login_yahoo).setOnClickListener(this);
        findViewById(R.id.gooidsdk_button_login_ocn).setOnClickListener(this);
        findViewById(R.id.gooidsdk_button_login_docomo).setOnClickListener(this);
        findViewById(R.id.gooidsdk_button_login_google_sdk_mask).setOnClickListener(this);
        findViewById(R.id.gooidsdk_button_login_facebook_mask).setOnClickListener(this);
        findViewById(R.id.gooidsdk_button_login_apple).setOnClickListener(this);

        // setUp Google Sign-In
        mResolvingError = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

    }

    /**
     * Start the login of the provider whose button was tapped.
     */
    @Override
    public void onClick(View view) {
        Log.v(TAG, "onClick");
        // Any tap counts as a chooser login, so a later Facebook cancel keeps the screen open even
        // if it was first opened for a direct login.
        isDirectLogin = false;

        // A view id not matched below starts nothing.
        int viewId = view.getId();
        if (viewId == R.id.gooidsdk_button_login_gooid) {
            loginStartByProviderId(GooidProviderId.GooId,false);
        } else if (viewId == R.id.gooidsdk_button_login_docomo) {
            loginStartByProviderId(GooidProviderId.Docomo,false);
        } else if (viewId == R.id.gooidsdk_button_login_ocn) {
            loginStartByProviderId(GooidProviderId.Ocn,false);
        } else if (viewId == R.id.gooidsdk_button_login_google_sdk_mask) {
            loginStartByProviderId(GooidProviderId.Google,false);
        } else if (viewId == R.id.gooidsdk_button_login_yahoo) {
            loginStartByProviderId(GooidProviderId.Yahoo,false);
        } else if (viewId == R.id.gooidsdk_button_login_twitter) {
            loginStartByProviderId(GooidProviderId.Twitter,false);
        } else if (viewId == R.id.gooidsdk_button_login_facebook_mask) {
            loginStartByProviderId(GooidProviderId.Facebook,false);
        } else if (viewId == R.id.gooidsdk_button_login_apple) {
            loginStartByProviderId(GooidProviderId.Apple,false);
        }
    }

    /**
     *  Return Provider ID from Intent
     *
     * @param intent
     * @return GooidProviderId
     */
    private GooidProviderId getProviderIdByIntent(Intent intent){
        GooidProviderId providerId = null;
        try{
            // A wrongly typed extra throws ClassCastException, which is caught, so the method
            // returns null just as it does for a missing extra.
            providerId = (GooidProviderId) intent.getSerializableExtra(GooidConst.KEY_PROVIDER);
        }catch(Exception e){
            Log.d(TAG,"[Error]"+e);
        }

        return providerId;
    }
    /**
     * Start each login process by specifying providerId related to Goo,Docomo,Google
     *
     * @param providerId  Goo,Docomo,Google,etc...
     * @param isDirect direct login or not
     */
    private void loginStartByProviderId(GooidProviderId providerId,boolean isDirect){
        // Used only by the web-view branches; Google and Facebook start their own screens instead.
        Intent intent = new Intent(this, GooidWebviewActivity.class);
        //Set Request Code
        int iRequestCodeGooID ;
        int iRequestCodeGmsActivity ;
        // Direct logins use codes 2 and 3 and chooser logins use 0 and 1, so onActivityResult can
        // handle each pair alike except on cancel.
        if(isDirect){
            iRequestCodeGooID = REQUEST_GOOID_DIRECT;
            iRequestCodeGmsActivity = RC_SIGN_IN_DIRECT ;
        }else{
            iRequestCodeGooID = REQUEST_GOOID;
            iRequestCodeGmsActivity = RC_SIGN_IN;
        }

        switch (providerId) {
            case GooId:
                intent.putExtra(GooidConst.KEY_INTENT_WEBVIEW,GooidConst.CODE_INTENT_LOGIN_GOOID);
                startActivityForResult(intent, iRequestCodeGooID);
                break;
            case Docomo:
            case Ocn:
            case Yahoo:
            case Twitter:
            case Apple:
                // These providers all go through the web view, and the provider string tells it
                // which one; the gooID case sends only the mode code.
                intent.putExtra(GooidConst.KEY_INTENT_WEBVIEW,GooidConst.CODE_INTENT_LOGIN_RP);
                intent.putExtra(GooidConst.KEY_PROVIDER,providerId.getString());
                startActivityForResult(intent, iRequestCodeGooID);
                break;
            case Google:
                // The account chooser returns to onActivityResult under the Google request code,
                // which passes the result to handleSignInResult.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, iRequestCodeGmsActivity);
                break;
            case Facebook:
                // No permissions are requested. The result skips the request codes above and
                // reaches the callback from setFacebookCallback through the default branch of
                // onActivityResult.
                List<String> permissionneeds = new ArrayList<String>();
                LoginManager.getInstance().logIn(this, permissionneeds);
                break;
            default:
        }
    }

    /**
     * onActivityResult : Regardless of the Client or Direct
     *
     * @param requestCode Original Request sent by GooidChooseIdActivity.
     * @param resultcode Response code sent back from GooidActivity.
     * @param intent Response sent back from GooidActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultcode, Intent intent) {
        super.onActivityResult(requestCode,resultcode,intent);
        Log.v(TAG, "onActivityResult");

        //[ Initialization Processeses ]> for debug
        Log.d(TAG ,"requestCode: "+requestCode+" / result_code: "+resultcode);

        /**
         * iterate of key / value in bundle
         */
        Log.v(TAG,"[Bundles]");
        String logtxt = "";
        try{
            // The intent or its extras may be null; the NullPointerException is only logged, and
            // the dispatch below still runs.
            Bundle extras = intent.getExtras();
            for(String key: extras.keySet()){
                logtxt = key;
                Log.v(TAG," - ["+logtxt+"]"+extras.get(key));
            }

        }catch ( NullPointerException e ){
            Log.e(TAG ,"Error:" + e);
        }

        switch (requestCode) {
            case REQUEST_GOOID:
            case REQUEST_GOOID_DIRECT:
                Log.d(TAG,"equestCode:REQUEST_GOOID(_DIRECT)");
                switch (resultcode) {
                    case Activity.RESULT_CANCELED:
                        Log.d(TAG, " - RESULT_CANCELLED");
                        // A cancelled chooser login leaves the list on screen for another try,
                        // while a direct login has no list to return to and so closes.
                        if(requestCode == REQUEST_GOOID_DIRECT){
                            finish();
                        }
                        break;
                    case Activity.RESULT_OK:
                        Log.d(TAG, " - RESULT_OK");
                        // The web view's result intent is passed on unchanged to whoever started
                        // this activity.
                        this.setResult(RESULT_OK, intent);
                        finish();
                        break;
                    // Any other result code is ignored and the activity stays open.
                    default:
                        break;
                }
                break;
            case RC_SIGN_IN:
            case RC_SIGN_IN_DIRECT:
                Log.d(TAG,"[onActivityResult]requestCode:RC_SIGN_IN(_DIRECT");
                // Google Sign-In
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
                handleSignInResult(result);

                break;

            case REQUEST_RESOLVE_ERROR:
                // Cleared whatever the outcome, so later connection failures are handled again.
                mResolvingError = false;
                if (resultcode == RESULT_OK) {
                    // Make sure the app is not already connected or attempting to connect
                    if (!mGoogleApiClient.isConnecting() &&
                            !mGoogleApiClient.isConnected()) {
                        mGoogleApiClient.connect();
                    }
                }
                break;
            default:
                // All other codes, including Facebook login results, go to the Facebook callback
                // manager.
                callbackManager.onActivityResult(requestCode, resultcode, intent);
                break;
        }
    }

    /**
     * Google Sign-In SDK Result Process.
     *
     * @param result SDK Result Value.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            try {
                // Throws NullPointerException if the result carries no account; that is only
                // logged and no web view starts.
                String serverauthcode = result.getSignInAccount().getServerAuthCode();

                // Signs the client out right after reading the code; from here on only the code is
                // used.
                Auth.GoogleSignInApi.signOut(mGoogleApiClient);

                // Intent For Login
                Intent intent = new Intent(this, GooidWebviewActivity.class);

                // targetProvider
                providerId = GooidProviderId.Google;

                // For example, the code "abc" gives the post data "ServerAuthCode=abc".
                String postData = "ServerAuthCode="+serverauthcode;
                intent.putExtra(GooidConst.KEY_INTENT_WEBVIEW,GooidConst.CODE_INTENT_GOOGLE_SDK);
                intent.putExtra(GooidConst.KEY_PROVIDER,providerId.getString());
                intent.putExtra(GooidConst.KEY_POSTDATA, postData);
                // Uses REQUEST_GOOID even when sign-in was started directly, so a cancel in the
                // web view then keeps this activity open.
                startActivityForResult(intent,REQUEST_GOOID);

            }catch ( NullPointerException e ){
                Log.e(TAG,"Can't get ServerAuthCode:"+e);
            }

        } else {
            // Signed out
            Log.w(TAG, "[State] Failed");

            int statusCode = result.getStatus().getStatusCode();
            // for display status code
            String statusCodeAsString = GoogleSignInStatusCodes.getStatusCodeString(statusCode);
            Log.w(TAG, "[Detail] " + statusCodeAsString);
            // Compared by the printed name of the status; it only adds a log line.
            if(statusCodeAsString.equals("INTERNAL_ERROR")){
                Log.e(TAG, "May be known issue by Google Sign-In SDK.");
            }
            // The user cancelled the account chooser: no failure to show.
            if(statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED){
                // Returns before the toast and the error path; for a direct login the activity
                // stays open.
                return;
            }
            Toast.makeText(this,"ログインに失敗しました。再度お試しください", Toast.LENGTH_LONG).show();

            // Wraps the sign-in status code as a ConnectionResult, so the resolution or
            // error-dialog path used for a failed client connection also handles it.
            ConnectionResult connectionResult = new ConnectionResult(statusCode);
            onConnectionFailed(connectionResult);
        }
    }

    // Facebook SDK
    CallbackManager callbackManager;

    /**
     * Callback from LoginResult of Facebook SDK.
     */
    private void setFacebookCallback(){

        // Registered once from onCreate; callbackManager must already exist.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        String accesstoken = loginResult.getAccessToken().getToken();

                        // Login result receipt completed
                        LoginManager.getInstance().logOut();

                        // Start native sign-in
                        Intent intent = new Intent(GooidChooseIdActivity.this, GooidWebviewActivity.class);
                        providerId = GooidProviderId.Facebook;
                        // For example, the token "xyz" gives "AccessToken=xyz", sent with the
                        // federate mode code.
                        String postData = "AccessToken="+accesstoken;
                        intent.putExtra(GooidConst.KEY_INTENT_WEBVIEW,GooidConst.CODE_INTENT_FEDERATE);
                        intent.putExtra(GooidConst.KEY_PROVIDER, providerId.getString());
                        intent.putExtra(GooidConst.KEY_POSTDATA, postData);
                        // Started with REQUEST_GOOID, so a cancel in the web view keeps the
                        // chooser open.
                        startActivityForResult(intent, REQUEST_GOOID);
                    }

                    @Override
                    public void onCancel() {
                        // Only a direct login closes on cancel; a chooser login stays on the list.
                        if(isDirectLogin){
                            GooidChooseIdActivity.this.finish();
                        }
                    }

                    @Override
                    public void onError(FacebookException e) {
                        // Sends the wrapped error back to the caller and closes.
                        GooidChooseIdActivity.this.onError(new GooidException(
                                "An error occurred in FacebookSDK.",e));
                    }
                });
    }

    /**
     * Initialization each SDK.
     * <p>
     * callbackManager : for Facebook SDK
     * mGoogleApiClient : for Google Sign-in SDK
     * */
    private void sdkInitialize(){
        // Facebook SDK
        callbackManager = CallbackManager.Factory.create();

        // Google Sign-In SDK
        // Get ServerClientId
        String serverclientid = configManager.googleClientId;

        // Configure sign-in
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(serverclientid, false)
                .build();
        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

    }

    /**
     * Reports failure with RESULT_OK rather than a cancel code, so the caller learns of the error
     * only from the exception stored under KEY_ERROR.
     */
    private void onError(Exception e) {
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable(GooidConst.KEY_ERROR, e);
        data.putExtras(bundle);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Life-cycle : To save NowState
     * @param outState Bundle
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate, so a dialog or resolution still open after recreation keeps
        // blocking new ones.
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
    }

    /**
     * Reconnect when the connection was suspended.
     *
     * @param cause int
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects at once, whatever the cause.
        mGoogleApiClient.connect();
    }

    /**
     * Initially Google Sign-In connection operation.
     *
     * @param result ConnectionResult for Google Sign-in SDK.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Error dialog appeared by Google Sign-In SDK failed, nothing should be done, then exit.
        if (mResolvingError) {
           //do nothing
            return;
        } else if (result.hasResolution()) {
            try {
                // Set before launching, so a failure that arrives while the resolution is up is
                // ignored; the REQUEST_RESOLVE_ERROR branch of onActivityResult clears it.
                mResolvingError = true;
                result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                Log.e(TAG,"Resolution Intent Error:"+e);
                // Retries the connection when the resolution intent cannot be sent.
                mGoogleApiClient.connect();
            }
        } else {
            // Show dialog using GoogleApiAvailability.getErrorDialog()
            showErrorDialog(result.getErrorCode());
            // onDialogDismissed clears this when the dialog closes.
            mResolvingError = true;
        }

    }

    /* Show an exception to alert user that a connection error has occurred.
    */
    private void showErrorDialog(int errorCode) {
        GooidChooseIdActivity.ErrorDialogFragment dialogFragment = new GooidChooseIdActivity.ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        // Retained across configuration changes; the tag lets the fragment find itself again in
        // onResume.
        dialogFragment.setRetainInstance(true);
        dialogFragment.show(getSupportFragmentManager(), ERR_DIALOG_TAG);

    }

    /**
     * Unlock if exception was thrown.
     *
     */
    public void onDialogDismissed() {
        mResolvingError = false;

    }
    /**
     * Nothing special.
     * @param bundle Bundle
     */
    @Override
    public void onConnected(Bundle bundle){

    }

    /** Dialog */
    public static class ErrorDialogFragment extends DialogFragment {
        private final String TAG = "ErrorDialogFragment";
        /**
         * Captured in onCreateDialog so that onDismiss can reach the activity; onDismiss casts it,
         * so the fragment only works when hosted by GooidChooseIdActivity.
         */
        private Activity nowActivity;
        /**
         * Set when dismiss is called while the fragment is not resumed; onResume then finishes the
         * dismissal.
         */
        private boolean dismissFlag = false;

        public ErrorDialogFragment() { }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setRetainInstance(true);
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            nowActivity = this.getActivity();
            // The request code sends any resolution started from this dialog back to the
            // REQUEST_RESOLVE_ERROR branch of onActivityResult.
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(
                    this.getActivity(), errorCode, REQUEST_RESOLVE_ERROR);
            // Touches outside the dialog do not close it.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void dismiss() {
            // Dismissing commits a fragment transaction, which is not allowed once state has been
            // saved, so outside the resumed state the dismiss is only flagged.
            if(this.isResumed()) {
                super.dismiss();
            } else {
                // delay!
                dismissFlag = true;
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
        }

        @Override
        public void onResume() {
            if(dismissFlag) {
                // Finds the dialog by tag, dismisses and removes it, then clears the flag; if no
                // dialog is found, the flag stays set for the next resume.
                Fragment f = getFragmentManager().findFragmentByTag(ERR_DIALOG_TAG);
                if(f instanceof DialogFragment) {
                    ((DialogFragment) f).dismiss();
                    getFragmentManager().beginTransaction().remove(f).commit();
                    dismissFlag = false;
                }
            }

            super.onResume();

        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Tells the activity to clear mResolvingError, so later connection failures can show a
            // dialog again.
            super.onDismiss(dialog);
            // Notify the parent activity that the user's dismissal has occurred.
            ((GooidChooseIdActivity)nowActivity).onDialogDismissed();

        }

    }

}
