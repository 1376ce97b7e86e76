// Stand-in for play-services-auth's Auth (com.google.android.gms.auth.api), whose Google Sign-In needs
// Google Play services. The sign-in intent starts nothing that runs here: the host (a test, or the
// start) plays Google's account chooser and answers it (e.g. shadowOf(activity).receiveResult) with
// Auth.chooseGoogleAccount(signInIntent, accountId) as the result data. An account's server auth code
// is the same at each sign-in, so a server stand-in can link it to one account.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    /** The action of the sign-in intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    private static final String EXTRA_ACCOUNT = "googleSignInAccount";

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            GoogleSignInOptions options = client.getApiOptions(GOOGLE_SIGN_IN_API);
            if (options == null) throw new IllegalStateException("the client was built without Auth.GOOGLE_SIGN_IN_API");
            return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_SERVER_CLIENT_ID, options.getServerClientId());
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            GoogleSignInAccount account = data == null ? null : data.getParcelableExtra(EXTRA_ACCOUNT);
            if (account == null) return new GoogleSignInResult(null, new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
            return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return new PendingResult<Status>() {
            };
        }
    };

    private Auth() {
    }

    /**
     * Stand-in only: the result data with which the host answers signInIntent once the user has chosen
     * the Google account accountId. The account carries a server auth code if the sign-in options asked
     * for one.
     */
    public static Intent chooseGoogleAccount(Intent signInIntent, String accountId) {
        String serverClientId = signInIntent.getStringExtra(EXTRA_SERVER_CLIENT_ID);
        String code = serverClientId == null ? null : "standin-auth-code-" + accountId;
        return new Intent().putExtra(EXTRA_ACCOUNT, new GoogleSignInAccount(accountId, code));
    }
}
