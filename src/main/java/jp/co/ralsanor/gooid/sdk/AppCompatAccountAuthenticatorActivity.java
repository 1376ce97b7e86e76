/*
 * Carries the AccountManager's authenticator response from the launching intent through the
 * activity's life. onCreate reads it and reports that the request continues, and a subclass stores
 * its outcome with setAccountAuthenticatorResult. finish then sends that bundle, or a cancel error
 * when none was set. When the intent holds no response, nothing is reported.
 */
package jp.co.ralsanor.gooid.sdk;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * AccountAuthenticatorActivityのAppCompat版。アカウント追加(端末の設定画面から)で起動された場合は、
 * 終了時に結果をAccountAuthenticatorResponseに返す
 */
public class AppCompatAccountAuthenticatorActivity extends AppCompatActivity {

    private AccountAuthenticatorResponse accountAuthenticatorResponse;
    private Bundle resultBundle;

    public final void setAccountAuthenticatorResult(Bundle result) {
        resultBundle = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountAuthenticatorResponse =
                getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (accountAuthenticatorResponse != null) {
            accountAuthenticatorResponse.onRequestContinued();
        }
    }

    @Override
    public void finish() {
        if (accountAuthenticatorResponse != null) {
            if (resultBundle != null) {
                accountAuthenticatorResponse.onResult(resultBundle);
            } else {
                accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Cleared so that a second call to finish does not answer the same response twice.
            accountAuthenticatorResponse = null;
        }
        super.finish();
    }
}
