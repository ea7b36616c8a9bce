/*
 * Applies either a theme named by the system setting htc_themedata or the default one, with
 * subclasses supplying changeTheme and doDefaultTheme. doSetTheme uses the default when the
 * setting is absent or when changeTheme throws; drawableFromPath loads a theme image and retries
 * once with the .png and .9.png suffixes swapped.
 */
package com.htc.album.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.Log;

public abstract class SetTheme {
    public static final String DEFAULT_THEME = "default";

    private static String mPath = null;
    private Context mContext = null;

    protected SetTheme(Context context) {
        mContext = context;
    }

    public static String getPath(Context context) {
        // Read once and kept in a static field, so later changes to the setting are not seen while
        // the value stays set; a missing setting becomes DEFAULT_THEME.
        if (mPath == null) {
            mPath = Settings.System.getString(context.getContentResolver(),
                    "htc_themedata");
            if (null == mPath) {
                mPath = DEFAULT_THEME;
            }
        }
        return mPath;
    }

    public static Drawable drawableFromPath(String themedataPath) throws NullPointerException {
        final String TAG = "SetTheme";
        Drawable drawable = Drawable.createFromPath(themedataPath);
        if (drawable == null) {
            // Swaps the suffix and retries, e.g. bg.9.png becomes bg.png and bg.png becomes
            // bg.9.png; a path shorter than six characters makes substring throw.
            String use9 = themedataPath.substring(themedataPath.length() - 6);
            if (use9.equals(".9.png")) {
                themedataPath = themedataPath.replace(".9.png", ".png");
            } else if (themedataPath.substring(themedataPath.length() - 4).equals(".png")) {
                themedataPath = themedataPath.replace(".png", ".9.png");
            }

            drawable = Drawable.createFromPath(themedataPath);

            if (drawable == null) {
                Log.e(TAG, themedataPath + " load file fail!");
                // Failure is signalled by throwing, which doSetTheme turns into the default theme
                // when it happens inside changeTheme.
                throw new NullPointerException(themedataPath);
            }
        }
        return drawable;
    }

    public void doSetTheme() {
        String path = getPath(mContext);
        if (path.equals(DEFAULT_THEME)) {
            doDefaultTheme();
        } else {
            try {
                changeTheme(path);
            } catch (Exception e) {
                Log.e("SetTheme", " change theme fail!", e);
                doDefaultTheme();
            }
        }
    }

    protected abstract void changeTheme(String path) throws Exception;

    protected abstract void doDefaultTheme();
}
