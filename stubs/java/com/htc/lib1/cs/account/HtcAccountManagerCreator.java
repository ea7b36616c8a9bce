// Stand-in for the HTC account library (lib1.cs.account): makes the account manager of a context.
package com.htc.lib1.cs.account;

import android.content.Context;

public class HtcAccountManagerCreator {
    private static final HtcAccountManagerCreator INSTANCE = new HtcAccountManagerCreator();

    public static HtcAccountManagerCreator get() {
        return INSTANCE;
    }

    public HtcAccountManager create(Context context) {
        return new HtcAccountManager(context);
    }
}
