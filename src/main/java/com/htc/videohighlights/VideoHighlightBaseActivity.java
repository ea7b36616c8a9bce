/*
 * Base for the highlight activities. It applies the common theme and font scale, and once onCreate
 * builds them, it serves VideoHighlightContextWrapper instances as the base context, the
 * application context and the package manager source. Each onResume either schedules a full
 * restart, when the theme observer or a font scale change asks for one, or calls loadWhereString.
 * loadWhereString builds mWhereString and mProviderUri either at once or in a MediaManager
 * callback run on the UI thread. loadWhereStringComplete then copies them into the intent through
 * the overridden setIntent. It calls onResumeAfterWhereStringReady only while mIsResumed is true;
 * onResume sets that flag first and onPause clears it.
 */
package com.htc.videohighlights;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib2.configuration.HtcWrapConfiguration;
import com.htc.videohighlight.VideoHighlightContextWrapper;
import com.htc.videohighlight.wrap.provider.VHWrapSettings;
import com.htc.videohighlights.util.Constants;
import com.htc.zeroediting.R;
import com.htc.zeroediting.util.SystemUtils;
import com.htc.zeroediting.util.ThemeColorsUtils;

/**
 * Base activity that wraps the base and application contexts and prepares the media where string.
 */
public abstract class VideoHighlightBaseActivity extends Activity {

    private static final String LOG_TAG = "VideoHighlightBaseActivity";

    /**
     * Null until onCreate builds them; the context and package manager getters fall back to super
     * while they are null.
     */
    private VideoHighlightContextWrapper mBaseContextWrapper;
    private VideoHighlightContextWrapper mApplicationContextWrapper;
    private Context mPackageContext;
    /**
     * Result of applying the font scale at creation; onResume compares against it to detect a
     * change.
     */
    private boolean mAppliedHtcFontscale = false;

    /**
     * Stays null until loaded; setIntent adds the extras only when this is non-empty.
     */
    private String mWhereString = null;
    private Uri mProviderUri = null;

    private ColorDrawable mColorDrawable=null;
    private Drawable mTextureDrawable=null;
    /**
     * True between onResume and onPause; gates the where-string hook.
     */
    boolean mIsResumed = false;
    /**
     * Set by mThemeChangeObserver and consumed by the next onResume, which then restarts the
     * activity.
     */
    boolean mIsThemeChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SystemUtils.isSamsungGalaxyS5()) {
        }
        // Translucent status bar only on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        ThemeColorsUtils.init();
        HtcCommonUtil.initTheme(this, 3);
        // The theme is set here, before subclasses call setContentView after super.onCreate.
        setTheme(R.style.vh_VHCategoryThree);

        VHWrapSettings.System.putInt(getContentResolver(),
                "com.htc.zeroediting.THEME_COLOR_INT",
                HtcCommonUtil.getCommonThemeColor(this, R.styleable.ThemeColor_multiply_color),
                4);

        try {
            // On any exception the flag stays false and creation continues.
            mAppliedHtcFontscale = HtcWrapConfiguration.applyHtcFontscale(this);
        } catch (Exception e) {
            Log.d(LOG_TAG, "applyHtcFontscale exception");
        }

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),
                            PackageManager.GET_CONFIGURATIONS);
            // The wrappers are still null at this point, so getBaseContext returns the activity's
            // own base context; the wrappers are assigned only afterwards.
            mPackageContext = getBaseContext();
            mBaseContextWrapper = new VideoHighlightContextWrapper(getBaseContext(), mPackageContext, packageInfo);
            mApplicationContextWrapper = new VideoHighlightContextWrapper(getApplicationContext(), mPackageContext, packageInfo);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package aborts creation with an unchecked exception.
            throw new RuntimeException(e);
        }

        // Registered for types 1 and 0, the only types onThemeChange reacts to; both are
        // unregistered in onDestroy.
        HtcCommonUtil.registerThemeChangeObserver(this.getApplicationContext(), 1, this.mThemeChangeObserver);
        HtcCommonUtil.registerThemeChangeObserver(this.getApplicationContext(), 0, this.mThemeChangeObserver);
        int categoryColor = ThemeColorsUtils.getMultiplyColorI(getApplicationContext());
        mColorDrawable = new ColorDrawable(categoryColor);
        mTextureDrawable = HtcCommonUtil.getCommonThemeTexture(this, R.styleable.CommonTexture_android_windowBackground);
        // Top gravity anchors a bitmap texture to the top of the window instead of filling it.
        if (mTextureDrawable instanceof BitmapDrawable) {
            ((BitmapDrawable) mTextureDrawable).setGravity(Gravity.TOP);
        }
        switchStatusBarBkg(getResources().getConfiguration());
    }

    /**
     * Portrait uses the theme texture and landscape the plain category color; without a texture,
     * the color is used in both.
     */
    private void switchStatusBarBkg(Configuration newConfig) {
        if(mTextureDrawable!=null){
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            getWindow().setBackgroundDrawable(mColorDrawable);
        }
        else{
            getWindow().setBackgroundDrawable(mTextureDrawable);
        }
        }
        else{
            getWindow().setBackgroundDrawable(mColorDrawable);
        }
    }
    @Override
    public Context createPackageContext(String packageName, int flags) throws PackageManager.NameNotFoundException {
        Context context;
        if (mBaseContextWrapper != null) {
            context = mBaseContextWrapper.createPackageContext(packageName, flags);
        }
        else {
            context = super.createPackageContext(packageName, flags);
        }
        return context;
    }

    /**
     * MediaManager returns whether the callback will arrive. If it will, the selection is built
     * later. If not, the plain SQL_ALL_MEDIA filter on the platform external files URI is used at
     * once.
     */
    private void loadWhereString() {
        final Activity activity = this;
        boolean hasMMP = MediaManager.getAlbumHideSQLWhereString(this,
            new MediaManager.onHideSQLWhereStringCallbackListener() {
                @Override
                public void onHideSQLWhereStringCallback(final String where) {

                    // Posting to the UI thread keeps the writes to mWhereString and the hook call
                    // on the same thread as onResume and onPause.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String extraWhere = where;
                            Log.d(LOG_TAG, "[getWhereString][onHideSQLWhereStringCallback] MMP callback!!");

                            StringBuilder selection = new StringBuilder();

                            selection.append(Constants.SQL_ALL_MEDIA);
                            // Add original selection args
                            selection.append(" AND ").append("( ( ( media_type=1 AND (favorite IS NULL OR favorite&64>>6=0 OR (favorite&64>>6=1 AND favorite&128>>7=1)) AND (htc_type IS NULL OR htc_type&2=0) AND (favorite IS NULL OR favorite&16>>4=0 OR (favorite&16>>4=1 AND favorite&32>>5=1))AND (htc_type IS NULL OR htc_type&2048>>11=0 OR (htc_type&2048>>11=1 AND htc_type&4096>>12=1)) ) OR  ( media_type=3 AND (favorite IS NULL OR favorite&64=0) ) )  AND ( is_drm IS NULL OR is_drm IS 0 ) ) ");

                            // The callback's clause is excluded with AND NOT: a clause X yields
                            // "... AND NOT X". A null clause adds no exclusion.
                            if (extraWhere != null) {
                                selection.append(" AND NOT ").append(extraWhere);
                            }

                            mWhereString = selection.toString();
                            mProviderUri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;

                            loadWhereStringComplete();

                            Log.d(LOG_TAG, "[getWhereString] Create new feed by MMP");
                        }
                    });
                }
            }, null);

        if (hasMMP == false) {
            // If cannot communicate with MMP
            mWhereString = Constants.SQL_ALL_MEDIA;
            mProviderUri = MediaStore.Files.getContentUri("external");

            // This path runs synchronously inside onResume, before super.onResume, so the subclass
            // hook can run there too.
            loadWhereStringComplete();

            Log.d(LOG_TAG, "[getWhereString] Create new feed by MP");
        } else {
            Log.d(LOG_TAG, "[getWhereString] Wait for MMP callback!!");
        }
    }

    private void loadWhereStringComplete() {
        Log.d(LOG_TAG, "+++ onResumeInner ");
        // Re-setting the current intent routes it through the overridden setIntent, which now
        // finds mWhereString set and adds the where string and URI extras.
        setIntent(getIntent());

        // A callback that lands after onPause skips the hook; the next onResume reloads the string
        // and runs the hook then.
        if (mIsResumed) {
            onResumeAfterWhereStringReady();
        }
        Log.d(LOG_TAG, "--- onResumeInner ");
    }

    @Override
    public Context getBaseContext() {
        Context context;
        if (mBaseContextWrapper != null) {
            context = mBaseContextWrapper;
        }
        else {
            context = super.getBaseContext();
        }
        return context;
    }

    /**
     * Empty hook for subclasses, called on each resume that does not restart, once the where
     * string is set.
     */
    protected void onResumeAfterWhereStringReady() {

    }

    @Override
    public void setIntent(Intent newIntent) {
        // The extras are added to newIntent even when the collaborate_event rule below then
        // declines to store it.
        if (newIntent != null && !TextUtils.isEmpty(mWhereString)) {
            newIntent.putExtra("key_intent_external_where_string", mWhereString);
            newIntent.putExtra("key_intent_provider_uri", mProviderUri);
            Log.d(LOG_TAG, " whereString: " + mWhereString + " provider uri:" + mProviderUri);
        }
        // An intent carrying collaborate_event replaces the current one only if the current one
        // carries it too. If the current intent lacks it and the new one has it, the current
        // intent is kept.
        if (newIntent != null && newIntent.hasExtra("collaborate_event")) {
            if (getIntent().hasExtra("collaborate_event")) {
                Log.d(LOG_TAG, " Collaborate.COLLABORATE_EVENT update ");
                super.setIntent(newIntent);
            } else {
                Log.d(LOG_TAG, " NOT Collaborate.COLLABORATE_EVENT skip update");
            }
        } else {
            super.setIntent(newIntent);
        }
    }

    @Override
    public Context getApplicationContext() {
        Context context;
        if (mApplicationContextWrapper != null) {
            context = mApplicationContextWrapper;
        }
        else {
            context = super.getApplicationContext();
        }
        return context;
    }

    @Override
    public PackageManager getPackageManager() {
        PackageManager packageManager;
        if (mBaseContextWrapper != null) {
            packageManager = mBaseContextWrapper.getPackageManager();
        }
        else {
            packageManager = super.getPackageManager();
        }
        return packageManager;
    }

    @Override
    public void onResume() {
        // Set first so that a synchronous loadWhereString below already sees the activity as
        // resumed and runs the hook.
        mIsResumed = true;
        boolean restartApp = false;
        if (this.mIsThemeChanged) {
            HtcCommonUtil.notifyChange(this.getApplicationContext(), 4);
            restartApp = true;
            this.mIsThemeChanged = false;
        }
        try {
            if (HtcWrapConfiguration.checkHtcFontscaleChanged(this, mAppliedHtcFontscale))
                restartApp = true;
        } catch (Exception e) {
            Log.d(LOG_TAG, "checkHtcFontscaleChanged exception");
        }
        Log.d(LOG_TAG, "BaseApp onResume, restartApp=" + restartApp);
        if (restartApp) {
            // The restart is posted to the next animation frame rather than run inside onResume;
            // loadWhereString is skipped in this case.
            this.getWindow().getDecorView().postOnAnimation(new Runnable() {
                @Override
                public void run() {
                    reCreate();
                }
            });
        }else{
            loadWhereString();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        mIsResumed = false;
        super.onPause();
    }

    /**
     * Finishes this instance and starts a new one from the same intent, so onCreate applies the
     * theme and font scale again.
     */
    public void reCreate() {
        Log.d(LOG_TAG, "BaseApp reCreate");
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HtcCommonUtil.unregisterThemeChangeObserver(1, this.mThemeChangeObserver);
        HtcCommonUtil.unregisterThemeChangeObserver(0, this.mThemeChangeObserver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        HtcCommonUtil.updateCommonResConfiguration(getApplicationContext()); // for HTC theme
        switchStatusBarBkg(newConfig);
    }
    /**
     * Only marks the change; the restart happens on the next onResume, so a change made while
     * paused takes effect when the activity returns.
     */
    HtcCommonUtil.ThemeChangeObserver mThemeChangeObserver = new HtcCommonUtil.ThemeChangeObserver() {

        @Override
        public void onThemeChange(int type) {
            if (type == 0 ||
                type == 1) {
                mIsThemeChanged = true;
            }
        }
    };

}
