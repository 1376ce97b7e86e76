/*
 * Lets the user pick an identity provider for registration and hands the choice on to
 * GooidWebviewActivity, passing the final result back to the caller. Google and Facebook first
 * sign in through their own SDKs, and the Google server auth code or the Facebook access token
 * goes to the webview as post data. The other providers open the webview at once, with only the
 * provider name. When a provider arrives in the launch intent, registration starts by itself with
 * the "direct" request codes, so a cancel closes the activity instead of showing the chooser. The
 * GoogleApiClient is built in onCreate, connected in onStart and disconnected in onStop, and
 * mResolvingError keeps resolution dialogs from stacking, even across recreation.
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
import androidx.fragment.app.FragmentManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

public class GooidChooseId4RegisterActivity extends AppCompatAccountAuthenticatorActivity
        implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Argument key that carries the Play services error code from showErrorDialog into
     * ErrorDialogFragment.
     */
    private static final String DIALOG_ERROR = "dialog_error";
    /**
     * Bundle key that saves mResolvingError in onSaveInstanceState and restores it at the end of
     * onCreate.
     */
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    /**
     * Tag for showing the error dialog; the fragment's onResume uses it to find the dialog again.
     */
    private static final String ERR_DIALOG_TAG = "error_dialog";

    /**
     * Used both for connectionResult resolutions and for the Play services error dialog, so both
     * results clear mResolvingError in onActivityResult.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;

    /**
     * Request codes 0 to 3 split webview results from Google sign-in results, and chooser mode
     * from direct mode. They must differ from each other and from 1001, because any unmatched code
     * goes to the Facebook callbackManager.
     */
    private static final int RC_SIGN_IN_REGISTER = 1;
    private static final int RC_SIGN_IN_DIRECT_REGISTER = 3;
    private static final int REQUEST_GOOID_REGISTER = 0;
    private static final int REQUEST_GOOID_DIRECT_REGISTER = 2;

    /**
     * Read from the intent in onCreate, and replaced with Google or Facebook once those sign-ins
     * succeed, before the webview is started.
     */
    private GooidProviderId providerId = null;
    /**
     * Picks which pair of webview mode constants each registration path puts into
     * KEY_INTENT_WEBVIEW.
     */
    private boolean isFederated = false;

    private final String TAG = "GooidChooseIdActivity";

    private ConfigManager configManager;

    /**
     * True while a resolution or error dialog is open; onConnectionFailed ignores new failures
     * until this is cleared.
     */
    private boolean mResolvingError = false;

    //provider Login Manager
    CallbackManager callbackManager;

    //Google api client
    private GoogleApiClient mGoogleApiClient;

    /**
     * Set only when the intent named a provider; the Facebook onCancel reads this field, while
     * registerStartByProviderId uses its own parameter of the same name.
     */
    boolean isDirectRegister;

    @Override
    protected void onStart() {
        super.onStart();
        // mGoogleApiClient exists here because onCreate built it in sdkInitialize before the
        // activity could start.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before sdkInitialize, which reads googleClientId from it.
        configManager = ConfigManager.getInstance(getApplicationContext());

        isDirectRegister = false;

        // method for register necessity SDK initializer
        sdkInitialize();

        // init View
        setContentView(R.layout.activity_gooid_choose_id_4register);

        // Must follow sdkInitialize, because the callback is registered on the callbackManager
        // created there.
        setFacebookCallback();

        // Any exception while reading the intent or starting a direct flow is only logged; the
        // chooser buttons are still wired below.
        try {
            final Intent intent = getIntent();
            isFederated = getIsFederatedByIntent(intent);
            Log.d(TAG, "[isFederated]" + isFederated);
            providerId = getProviderIdByIntent(intent);

            if (providerId != null) {
                Log.d(TAG, "[ProviderId]" + providerId.getString());
                isDirectRegister = true;
                // Not again when recreated: the flow started before gives its result here.
                if (savedInstanceState == null) {
                    // Passes true so the direct request codes are used and a cancel or failed
                    // sign-in finishes the activity.
                    registerStartByProviderId(providerId, true);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "No specific provider.");
        }

        findViewById(R.id.gooidsdk_button_register_mail).setOnClickListener(this);
        findViewById(R.id.gooidsdk_button_register_twitter).setOnClickListener(this);
        findViewById(R.id.gooidsdk_button_register_yahoo).setOnClickListener(this);
        findViewById(R.id.gooidsdk_button_register_ocn).setOnClickListener(this);
        findViewById(R.id.gooidsdk_button_register_docomo).setOnClickListener(this);
        findViewById(R.id.gooidsdk_button_register_google_sdk_mask).setOnClickListener(this);
        findViewById(R.id.gooidsdk_button_register_facebook_mask).setOnClickListener(this);
        findViewById(R.id.gooidsdk_button_register_apple).setOnClickListener(this);

        // Restores the flag after recreation, so a resolution still in progress is not started a
        // second time.
        mResolvingError = savedInstanceState != null && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

    }


    @Override
    public void onClick(View v) {
        final int eventId = v.getId();
        // Every button starts its provider in chooser mode (false), so a cancel comes back to this
        // screen.
        if (eventId == R.id.gooidsdk_button_register_mail) {
            registerStartByProviderId(GooidProviderId.GooId, false);
        } else if (eventId == R.id.gooidsdk_button_register_docomo) {
            registerStartByProviderId(GooidProviderId.Docomo, false);
        } else if (eventId == R.id.gooidsdk_button_register_ocn) {
            registerStartByProviderId(GooidProviderId.Ocn, false);
        } else if (eventId == R.id.gooidsdk_button_register_google_sdk_mask) {
            registerStartByProviderId(GooidProviderId.Google, false);
        } else if (eventId == R.id.gooidsdk_button_register_yahoo) {
            registerStartByProviderId(GooidProviderId.Yahoo, false);
        } else if (eventId == R.id.gooidsdk_button_register_twitter) {
            registerStartByProviderId(GooidProviderId.Twitter, false);
        } else if (eventId == R.id.gooidsdk_button_register_facebook_mask) {
            registerStartByProviderId(GooidProviderId.Facebook, false);
        } else if (eventId == R.id.gooidsdk_button_register_apple) {
            registerStartByProviderId(GooidProviderId.Apple, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "[onActivityResult]Start:requestCode " + requestCode);

        // Webview result: on OK the data goes straight to the caller. A cancel closes the activity
        // only in direct mode. Other result codes are ignored.
        if (requestCode == REQUEST_GOOID_REGISTER || requestCode == REQUEST_GOOID_DIRECT_REGISTER) {
            //webview choose screen
            if (resultCode == RESULT_OK) {
                Log.d(TAG, " - RESULT_OK");
                setResult(RESULT_OK, data);
                finish();
            } else if (resultCode == RESULT_CANCELED) {
                if (requestCode == REQUEST_GOOID_DIRECT_REGISTER) {
                    Log.d(TAG, " - REQUEST_GOOID_DIRECRT_REGISTER");
                    finish();
                } else {
                    Log.d(TAG, " - REQUEST_GOOID_REGISTER");
                }
            }
        } else if (requestCode == RC_SIGN_IN_REGISTER || requestCode == RC_SIGN_IN_DIRECT_REGISTER) {
            // Runs whatever the resultCode. Example: a direct Google cancel arrives as code 3 with
            // a failed result, calls finish(), and then handleSignInResult returns early on
            // SIGN_IN_CANCELLED.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // In direct mode a failed sign-in marks the activity finishing before the result is
            // handled, so the chooser is not shown again; a successful one goes on to the webview.
            if (requestCode == RC_SIGN_IN_DIRECT_REGISTER && !result.isSuccess()) {
                finish();
            }

            handleSignInResult(result);
        } else if (requestCode == REQUEST_RESOLVE_ERROR) {
            // The resolution flow is over, so failures can be handled again; it reconnects only if
            // the resolution succeeded and no connection is already under way.
            mResolvingError = false;
            if (resultCode == RESULT_OK) {
                if (mGoogleApiClient.isConnecting() || mGoogleApiClient.isConnected()) {
                } else {
                    mGoogleApiClient.connect();
                }
            }
        } else {
            // Any other code is taken to be a Facebook login result; callbackManager passes it to
            // the callback set in setFacebookCallback.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * On success, passes the server auth code to the webview; on failure other than a cancel,
     * shows a toast and reports the status code as a connection failure.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            try {
                GoogleSignInAccount acct = result.getSignInAccount();
                String AuthCode = acct.getServerAuthCode();
                // Signs the account out of the client once its one-time code is taken.
                Auth.GoogleSignInApi.signOut(mGoogleApiClient);

                Intent intent = new Intent(GooidChooseId4RegisterActivity.this, GooidWebviewActivity.class);
                // Stored so the webview gets "Google" as KEY_PROVIDER.
                providerId = GooidProviderId.Google;

                String post_data = "ServerAuthCode=" + AuthCode;
                if (isFederated) {
                    intent.putExtra(GooidConst.KEY_INTENT_WEBVIEW, GooidConst.CODE_INTENT_REGISTER_FEDERATE_GOOID_SERVICE);
                } else {
                    intent.putExtra(GooidConst.KEY_INTENT_WEBVIEW, GooidConst.CODE_INTENT_REGISTER_FROM_APP_FEDERATE);
                }
                intent.putExtra(GooidConst.KEY_PROVIDER, providerId.getString());
                intent.putExtra(GooidConst.KEY_POSTDATA, post_data);
                // Always uses the chooser request code, even in direct mode, so a webview cancel
                // on this path leaves the chooser open.
                startActivityForResult(intent, REQUEST_GOOID_REGISTER);
            } catch (NullPointerException e) {
                // Reached when the result holds no account; only logged, and no webview is
                // started.
                Log.e(TAG, "Can't get ServerAuthCode:" + e);
            }
        } else {
            Log.w(TAG, "[State] Failed");
            int err_code = result.getStatus().getStatusCode();
            String err_str = GoogleSignInStatusCodes.getStatusCodeString(err_code);
            Log.w(TAG, "[Detail] " + err_str);

            // Matched by status name, not by code; this only adds a log line.
            if (err_str.equals("INTERNAL_ERROR")) {
                Log.e(TAG, "May be known issue by Google Sign-In SDK.");
            }
            // The user cancelled the account chooser: no failure to show.
            if (err_code == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                return;
            }

            Toast.makeText(this, "ログインに失敗しました。再度お試しください", Toast.LENGTH_LONG).show();
            // Sends the sign-in status code through onConnectionFailed, so it gets the same
            // resolution-or-dialog handling as a connection failure.
            onConnectionFailed(new ConnectionResult(err_code));

        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with connect() in onStart, so the client is held only while the activity is
        // visible.
        mGoogleApiClient.disconnect();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the flag so onCreate can restore it after recreation.
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
    }


    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
        // The connection to Google Play services was lost for some reason. We call connect() to
        // attempt to re-establish the connection.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Example: the first failure that has a resolution sets the flag and starts it; a second
        // failure is dropped until onActivityResult clears the flag.
        if (mResolvingError) {
            return;
        } else if (connectionResult.hasResolution()) {
            try {
                mResolvingError = true;
                connectionResult.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "Resolution Intent Error:" + e);
                // The resolution could not be launched, so it tries a plain reconnect.
                mGoogleApiClient.connect();
            }
        } else {
            // No resolution is available, so Play services' own error dialog is shown; the flag is
            // cleared only when that dialog is dismissed.
            showErrorDialog(connectionResult.getErrorCode());
            mResolvingError = true;
        }
    }

    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        // Keeps the fragment instance across configuration changes, so the dialog is not rebuilt
        // from scratch.
        dialogFragment.setRetainInstance(true);
        dialogFragment.show(getSupportFragmentManager(), ERR_DIALOG_TAG);
    }

    /* Called from ErrorDialogFragment when the dialog is dismissed. */
    public void onDialogDismissed() {
        // Lets the next connection failure be handled again.
        mResolvingError = false;
    }

    /**
     * Hosts the Play services error dialog and tells the activity when it goes away; any dismiss
     * asked for while not resumed is delayed until onResume.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        private final String TAG = "ErrorDialogFragment";

        /**
         * Saved in onCreateDialog for onDismiss; the cast there assumes the host is
         * GooidChooseId4RegisterActivity.
         */
        private Activity nowActivity;

        public ErrorDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setRetainInstance(true);

            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            nowActivity = getActivity();
            // Uses REQUEST_RESOLVE_ERROR, so an action taken from the dialog comes back to the
            // activity's onActivityResult.
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(
                    this.getActivity(), errorCode, REQUEST_RESOLVE_ERROR);
            // Only the buttons or back can close it, so the dismiss callback is not set off by a
            // stray tap.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        /**
         * Set when dismiss() is called while the fragment is not resumed; onResume carries out the
         * delayed dismiss.
         */
        private boolean dismissFlag = false;

        @Override
        public void dismiss() {
            // Fragment transactions after state is saved throw IllegalStateException, so while not
            // resumed the dismiss is only recorded.
            if (isResumed()) {
                super.dismiss();
            } else {
                dismissFlag = true;
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
        }

        @Override
        public void onResume() {
            // A dismiss requested while paused is carried out here
            if (dismissFlag) {
                // Finds the dialog by its tag, dismisses it and removes the fragment, then clears
                // the flag only if the dialog was found.
                final FragmentManager fragmentManager = getFragmentManager();
                final Fragment fragment = fragmentManager.findFragmentByTag(ERR_DIALOG_TAG);
                if (fragment instanceof DialogFragment) {
                    final DialogFragment dialogFragment = (DialogFragment) fragment;
                    dialogFragment.dismiss();
                    fragmentManager.beginTransaction().remove(fragment).commit();
                    dismissFlag = false;
                }
            }

            super.onResume();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Clears the activity's mResolvingError, whether the dialog was closed or cancelled.
            super.onDismiss(dialog);
            ((GooidChooseId4RegisterActivity) nowActivity).onDialogDismissed();
        }
    }



    /**
     * provider login common method
     */
    //get providerId from intent
    private GooidProviderId getProviderIdByIntent(Intent intent) {
        // Gives null when the extra is missing or cannot be cast, which onCreate reads as "no
        // specific provider".
        GooidProviderId providerId;
        try {
            providerId = (GooidProviderId) intent.getSerializableExtra(GooidConst.KEY_PROVIDER);
        } catch (Exception e) {
            Log.d(TAG, "[Error]" + e);
            providerId = null;
        }

        return providerId;
    }

    //get true if is_federated is set in intent
    private boolean getIsFederatedByIntent(Intent intent) {
        boolean IsFederated;
        try {
            // A missing extra defaults to false, which picks the "from app" webview modes.
            IsFederated = intent.getBooleanExtra(GooidConst.KEY_IS_FEDERATED, false);
        } catch (Exception e) {
            Log.d(TAG, "[Error]" + e);
            IsFederated = false;
        }

        return IsFederated;
    }


    /**
     * provider login method
     **/

    private void registerStartByProviderId(GooidProviderId providerId, boolean isDirectRegister) {
        // Built up front but used only by the webview cases; Google and Facebook begin with their
        // SDK screens.
        final Intent intent = new Intent(GooidChooseId4RegisterActivity.this, GooidWebviewActivity.class);
        int request_register_code = REQUEST_GOOID_REGISTER;
        int request_signin_code = RC_SIGN_IN_REGISTER;
        // Example: called from onCreate with true, so a webview result comes back as 2 and a
        // Google result as 3.
        if (isDirectRegister) {
            request_register_code = REQUEST_GOOID_DIRECT_REGISTER;
            request_signin_code = RC_SIGN_IN_DIRECT_REGISTER;
        }

        switch (providerId) {
            case Google:
                // The sign-in result comes back to onActivityResult under code 1 or 3 and goes on
                // to handleSignInResult.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, request_signin_code);
                break;
            case Facebook:
                // No extra permissions are asked for. The Facebook SDK picks its own request code,
                // so the result comes through callbackManager and the direct flag here has no
                // effect.
                LoginManager.getInstance().logIn(GooidChooseId4RegisterActivity.this, new ArrayList<String>());
                break;
            case GooId:
                // GooId registration sends no KEY_PROVIDER; the webview mode alone chooses the
                // page.
                if (isFederated) {
                    intent.putExtra(GooidConst.KEY_INTENT_WEBVIEW, GooidConst.CODE_INTENT_REGISTER_GOOID_SERVICE);
                } else {
                    intent.putExtra(GooidConst.KEY_INTENT_WEBVIEW, GooidConst.CODE_INTENT_REGISTER_FROM_APP);
                }
                startActivityForResult(intent, request_register_code);
                break;
            case Yahoo:
            case Docomo:
            case Ocn:
            case Twitter:
            case Apple:
                // These providers go straight to the webview and are told apart only by the
                // provider name passed below.
                if (isFederated) {
                    intent.putExtra(GooidConst.KEY_INTENT_WEBVIEW, GooidConst.CODE_INTENT_REGISTER_REQUEST_GOOID_SERVICE);
                } else {
                    intent.putExtra(GooidConst.KEY_INTENT_WEBVIEW, GooidConst.CODE_INTENT_REGISTER_FROM_APP_RP);
                }
                intent.putExtra(GooidConst.KEY_PROVIDER, providerId.getString());
                startActivityForResult(intent, request_register_code);
                break;
            default:
                // Reached only by an enum value with no case above; onCreate's catch takes it for
                // a direct start, but a button click would crash.
                throw new IllegalStateException("Unexpected value: " + providerId);
        }
    }


    /**
     * Registers the callback that receives the Facebook login result.
     */
    private void setFacebookCallback() {
        // callback
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // start GooID login
                        String access_token = loginResult.getAccessToken().getToken();
                        // Logs out of Facebook once the token is copied, so the session is not
                        // kept.
                        LoginManager.getInstance().logOut();

                        // start Web View
                        final Intent intent = new Intent(GooidChooseId4RegisterActivity.this, GooidWebviewActivity.class);
                        // Stored so the webview gets "Facebook" as KEY_PROVIDER together with the
                        // token.
                        providerId = GooidProviderId.Facebook;
                        String post_data = "AccessToken=" + access_token;
                        if (isFederated) {
                            intent.putExtra(GooidConst.KEY_INTENT_WEBVIEW, GooidConst.CODE_INTENT_REGISTER_FEDERATE_GOOID_SERVICE);
                        } else {
                            intent.putExtra(GooidConst.KEY_INTENT_WEBVIEW, GooidConst.CODE_INTENT_REGISTER_FROM_APP_FEDERATE);
                        }
                        intent.putExtra(GooidConst.KEY_PROVIDER, providerId.getString());
                        intent.putExtra(GooidConst.KEY_POSTDATA, post_data);
                        // Like the Google path, this uses the chooser request code whatever the
                        // mode.
                        startActivityForResult(intent, REQUEST_GOOID_REGISTER);
                    }


                    @Override
                    public void onCancel() {
                        // In direct mode there is nothing to go back to, so a cancel closes the
                        // activity; otherwise the chooser stays open.
                        if (isDirectRegister) {
                            finish();
                        }
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // Wraps the SDK error so it reaches the caller through onError.
                        final GooidException e = new GooidException("An error occurred in FacebookSDK.", exception);
                        GooidChooseId4RegisterActivity.this.onError(e);
                    }

                });

    }

    /**
     * method for SDK initializer
     */
    private void sdkInitialize() {

        // Facebook
        callbackManager = CallbackManager.Factory.create();

        // Google
        String serverClientId = configManager.googleClientId;
        // Asks for a server auth code for the configured client id, which handleSignInResult later
        // posts to the webview; false means no new refresh token is forced.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(serverClientId, false)
                .build();

        // This activity gets all connection callbacks, which is how onConnectionFailed and
        // onConnectionSuspended run.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

    }


    /**
     * method for error
     */
    private void onError(Exception e) {
        // Errors go back with RESULT_OK, so the caller must check KEY_ERROR to tell a failure from
        // a success.
        final Intent data_error = new Intent();
        final Bundle bundle_error = new Bundle();
        bundle_error.putSerializable(GooidConst.KEY_ERROR, e);
        data_error.putExtras(bundle_error);
        setResult(RESULT_OK, data_error);
        finish();
    }

}
