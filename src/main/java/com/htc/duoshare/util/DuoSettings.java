/*
 * Reads the stored Facebook token and user id from the private preference file and returns them
 * decrypted with AESEncryptor. Both getters return an empty string when the preference is missing
 * or empty, or when decryption throws.
 */
package com.htc.duoshare.util;

import android.content.Context;
import android.content.SharedPreferences;

public class DuoSettings {
	public static String DUO_PREFS = "DUO_PREFS";
	public static String getFacebookToken(Context ctx) {
	    SharedPreferences prefs = ctx.getSharedPreferences(DUO_PREFS, android.content.Context.MODE_PRIVATE);
	    if(prefs == null) return "";
	    String token_enc = prefs.getString("preference_facebook_token_encrypt", "");
	    if("".equals(token_enc)) return "";
	    // Any decryption exception is printed and swallowed, so the caller sees the same empty
	    // string as for a missing value.
	    try {
           return AESEncryptor.decrypt("<AES_KEY_PLACEHOLDER>", token_enc);
        } catch (Exception e) {
           e.printStackTrace();
        }
	    
	    return "";
	}
	
	public static String getFacebookUid(Context ctx) {
	    SharedPreferences prefs = ctx.getSharedPreferences(DUO_PREFS, android.content.Context.MODE_PRIVATE);
	    if(prefs == null) return "";
	    String uid_enc = prefs.getString("preference_facebook_uid_encrypt", "");
	    if("".equals(uid_enc)) return "";
	    try {
	       return AESEncryptor.decrypt("<AES_KEY_PLACEHOLDER>", uid_enc);
	    } catch (Exception e) {
	       e.printStackTrace();
	    }
	    
	    return "";
	}
}
