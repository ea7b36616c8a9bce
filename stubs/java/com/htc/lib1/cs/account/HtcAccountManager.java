// Stand-in for the HTC account library (lib1.cs.account): the HTC sign-in service is not on this host,
// so accounts and tokens are those of Android's AccountManager (none is signed in here).
package com.htc.lib1.cs.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

public class HtcAccountManager {
    private final AccountManager mManager;

    HtcAccountManager(Context context) {
        mManager = AccountManager.get(context);
    }

    public Account[] getAccountsByType(String type) {
        return mManager.getAccountsByType(type);
    }

    public AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
        return mManager.getAuthToken(account, authTokenType, options, notifyAuthFailure, callback, handler);
    }

    public void invalidateAuthToken(String accountType, String authToken) {
        mManager.invalidateAuthToken(accountType, authToken);
    }
}
