/*
 * Maps a profile JSON response onto public fields through Gson's SerializedName keys, and checks
 * it by account id alone.
 */
package com.htc.lib1.cs.account.restobj;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.htc.lib1.cs.RestObject;

public class HtcAccountProfile extends RestObject {

    @SerializedName("Id")
    public String accountId;

    @SerializedName("FirstName")
    public String firstName;

    @SerializedName("LastName")
    public String lastName;

    @SerializedName("ContactEmailAddress")
    public String emailAddress;

    @Override
    public boolean isValid() {
        // A missing or empty Id fails the check, while empty names or email still pass.
        return !TextUtils.isEmpty(accountId);
    }

}
