// Stand-in for Google Play services' sign-in (com.google.android.gms.auth): this host has no Google sign-in, so no
// account gets a token; GoogleAccountCredential reports the refusal to its caller.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        throw new GoogleAuthException("no Google sign-in on this host for " + accountName);
    }

    public static void invalidateToken(Context context, String token) {
    }
}
