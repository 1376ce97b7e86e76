/*
 * Exposes an account authenticator to the system through the service's binder: onCreate builds it
 * and onBind hands out its IBinder. Adding an account answers with an intent that opens the
 * chooser activity and carries the system's response, so that activity can report the result back.
 * A token request returns whatever token is already cached for the account and token type, with no
 * network call. The remaining operations throw, return null, or report no features.
 */
package jp.co.ralsanor.gooid.sdk;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * goo IDのアカウント種別(GooidConst.DEFAULT_ACCOUNT_TYPE)のAccountAuthenticator
 */
public class GooidAuthenticatorService extends Service {

    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {
        private final Context context;

        Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        /** アカウントの追加はgoo IDのログイン画面で行う */
        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            // Returning a bundle under KEY_INTENT makes AccountManager start this activity; the
            // response in its extras lets the activity answer the request when it finishes.
            Intent intent = new Intent(context, GooidChooseIdActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        /** 保存されているチケットを返す */
        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) {
            Bundle bundle = new Bundle();
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            // The token comes from AccountManager's cache for the requested type; when none is
            // cached, the bundle carries a null token and no login is started.
            bundle.putString(AccountManager.KEY_AUTHTOKEN,
                    AccountManager.get(context).peekAuthToken(account, authTokenType));
            return bundle;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            // Whatever token type is asked for, the label returned is the ticket type's own name.
            return GooidConst.ACCOUNTMANAGER_AUTHTOKENTYPE_GOOIDTICKET;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                        Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle bundle = new Bundle();
            // No feature is supported, so every feature query answers false.
            bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return bundle;
        }
    }
}
