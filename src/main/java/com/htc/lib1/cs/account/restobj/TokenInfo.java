/*
 * Maps a token JSON's account_id and client_id keys onto public fields through Gson.
 */
package com.htc.lib1.cs.account.restobj;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.htc.lib1.cs.RestObject;

public class TokenInfo extends RestObject {

    @SerializedName("account_id")
    public String accountId;

    @SerializedName("client_id")
    public String clientId;

    @Override
    public boolean isValid() {
        // Both ids must be non-null and non-empty, so either one missing makes the token invalid.
        return !TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(clientId);
    }

}
