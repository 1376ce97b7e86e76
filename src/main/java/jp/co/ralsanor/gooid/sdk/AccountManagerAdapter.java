/*
 * Stores the SDK's account and its ticket in the platform AccountManager under one account type
 * and one token type. A caller builds the Account with gooidAccount, registers it with
 * addAccountExplicitly, then stores the ticket with setAuthToken; peekAuthToken reads the ticket
 * back through getAccount.
 */
package jp.co.ralsanor.gooid.sdk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * goo IDのアカウントとチケット(認証トークン)をAndroidのAccountManagerに保存する
 */
class AccountManagerAdapter {

    private final AccountManager accountManager;

    AccountManagerAdapter(Context context) {
        accountManager = AccountManager.get(context);
    }

    /**
     * 保存されているgoo IDのアカウント。無い場合はnull
     */
    Account getAccount() {
        Account[] accounts = accountManager.getAccountsByType(GooidConst.DEFAULT_ACCOUNT_TYPE);
        // When several accounts of the type exist, only the first one listed is returned and used
        // by peekAuthToken.
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * 保存されているチケット。アカウントかチケットが無い場合はnull
     */
    String peekAuthToken() {
        Account account = getAccount();
        if (account == null) return null;
        return accountManager.peekAuthToken(account, GooidConst.ACCOUNTMANAGER_AUTHTOKENTYPE_GOOIDTICKET);
    }

    void removeAccount(Account account) {
        accountManager.removeAccountExplicitly(account);
    }

    /**
     * @throws IllegalArgumentException accountがnullの場合
     */
    void setAuthToken(Account account, String authToken) {
        accountManager.setAuthToken(account, GooidConst.ACCOUNTMANAGER_AUTHTOKENTYPE_GOOIDTICKET, authToken);
    }

    Account gooidAccount(String gooid) {
        return new Account(gooid, GooidConst.DEFAULT_ACCOUNT_TYPE);
    }

    boolean addAccountExplicitly(Account account) {
        // Adds the account with no password and no user data; a false result means it was not
        // added.
        return accountManager.addAccountExplicitly(account, null, null);
    }
}
