/*
 * Saves and reads boolean user settings through VHWrapSettings.System using the context's content
 * resolver. Each setPref write runs on its own new thread, so a getPref right after a setPref may
 * still return the old value.
 */
package com.htc.videohighlights.pref;

import android.content.Context;
import android.util.Log;

import com.htc.videohighlight.wrap.provider.VHWrapSettings;

public class UserPreference {
	public static final String LOG_TAG = "UserPreference";
	public static final String KEY_MUTE_ON_OFF = "com.htc.videohighlight.pref.mute";
	/**
	 * Does nothing when context or key is null; synchronized covers only starting the thread, not
	 * the write.
	 */
	public static synchronized void setPref(final Context context, final String key, final boolean flag) {
		if(context != null && key != null) {
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					VHWrapSettings.System.putBoolean(context.getContentResolver(), key, flag);
					Log.d(LOG_TAG, "setPref=" + key + ",flag=" + flag);
				}

			});
			t.start();
		}
	}
	public static synchronized boolean getPref(Context context, String key) {
		if(context != null) {
			// false is passed as the default value, matching the null-context result below.
			return VHWrapSettings.System.getBoolean(context.getContentResolver(), key, false);
		}
		return false;

	}
}
