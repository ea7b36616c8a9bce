/*
 * Returns the first "com.htc.cs" account from the HTC account manager, or null for a null context
 * or when no such account exists.
 */
package com.htc.exporter.account;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import com.htc.lib1.cs.account.HtcAccountManagerCreator;

public class DuoAccount {
    public static Account getHTCAccount(Context context) {
        Account HTCAccount = null;
        if (context != null) {
            Account[] accounts = HtcAccountManagerCreator.get().create(context).getAccountsByType("com.htc.cs");
            // A null array and an empty array both log an error and leave the result null.
            if (accounts != null && accounts.length > 0) {
                HTCAccount = accounts[0];
            } else {
                Log.e("DuoAccount", "[HtcLucyAccount] get htc account Null!");
            }
        }
        return HTCAccount;
    }
}
