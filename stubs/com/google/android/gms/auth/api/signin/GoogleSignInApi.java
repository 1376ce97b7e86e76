// Stand-in for play-services-auth's GoogleSignInApi (com.google.android.gms.auth.api.signin); the
// stand-in behind Auth.GoogleSignInApi is in Auth.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface GoogleSignInApi {
    /** An intent for startActivityForResult that asks the user to choose a Google account. */
    Intent getSignInIntent(GoogleApiClient client);

    /** The result that the chooser's data carries; a null intent is a cancelled sign-in. */
    GoogleSignInResult getSignInResultFromIntent(Intent data);

    PendingResult<Status> signOut(GoogleApiClient client);
}
