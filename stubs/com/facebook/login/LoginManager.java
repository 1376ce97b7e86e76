// Stand-in for the Facebook SDK's LoginManager (com.facebook.login), whose login needs Facebook's app
// or site. logIn starts an intent that runs nothing here: the host (a test, or the start) plays
// Facebook's login screen and answers it (e.g. shadowOf(activity).receiveResult) with
// LoginManager.logInAs(userId) as the result data, or RESULT_CANCELED; the activity hands the result to
// its CallbackManager, which calls the registered FacebookCallback. A user's token is the same at each
// login, so a server stand-in can link it to one account.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    /** The request code of the login intent (the real SDK's login request code). */
    public static final int REQUEST_CODE = 64206;
    /** The action of the login intent. */
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    private static final String EXTRA_USER_ID = "userId";
    private static final String EXTRA_TOKEN = "accessToken";
    private static LoginManager instance;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(EXTRA_TOKEN) == null) {
                callback.onError(new FacebookException("Unexpected login result " + resultCode));
            } else {
                callback.onSuccess(new LoginResult(
                        new AccessToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_USER_ID))));
            }
            return true;
        });
    }

    /** The stand-in asks for no permissions: the token is all that the code reads. */
    public void logIn(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    /** The stand-in keeps no session between logins, so there is nothing to end. */
    public void logOut() {
    }

    /** Stand-in only: the result data with which the host answers the login intent once the Facebook user userId has logged in. */
    public static Intent logInAs(String userId) {
        return new Intent().putExtra(EXTRA_USER_ID, userId).putExtra(EXTRA_TOKEN, "standin-fb-token-" + userId);
    }
}
