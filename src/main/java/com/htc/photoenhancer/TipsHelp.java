/*
 * Tracks whether the user has been using certain photo-effect features and broadcasts a log intent
 * telling a tips package to promote (1) or suppress (0) a matching tip. All counters and flags
 * live in the private "PhotoEnhancer" shared preferences; the constructor loads them, and each
 * step writes its change back with commit. Each handleEffectTips call is one sample. While a
 * feature stays unused its counter grows until a threshold fires the trigger, and its first use
 * fires suppression. Either flag, once set, stops that feature's trigger for good. The three
 * burst-only features are checked only when isZoeBurst is true; makeup and custom presets are
 * checked on every call.
 */
package com.htc.photoenhancer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

public class TipsHelp {
    private static final String TAG = TipsHelp.class.getName();
    private boolean m_bCustomPresetTrigger = false;
    private int m_nNoCustomPresetCnt = 0;
    private boolean m_bSavePresetSuppression = false;
    private boolean m_bGroupRetouchTrigger = false;
    private boolean m_bGroupRetouchSuppression = false;
    private int m_nNoUseGroupRetouchCnt = 0;
    private boolean m_bObjRemovalTrigger = false;
    private boolean m_bObjRemovalSuppression = false;
    private int m_nNoUseObjRemovalCnt = 0;
    private boolean m_bTimeBreakTrigger = false;
    private boolean m_bTimeBreakSuppression = false;
    private int m_nNoUseTimeBreakCnt = 0;
    private boolean m_bMakeupTrigger = false;
    private boolean m_bMakeupSuppression = false;
    private int m_nNoUseMakeupCnt = 0;
    private PhotoEnhancer mPhotoEnhancer;
    private SharedPreferences mPref;

    /**
     * On first run every flag defaults to false and every counter to 0; after that the persisted
     * values resume the counts across sessions.
     */
    public TipsHelp(PhotoEnhancer photoenhancer) {
        mPhotoEnhancer = photoenhancer;

        mPref = mPhotoEnhancer.getSharedPreferences("PhotoEnhancer", Context.MODE_PRIVATE);
        m_bCustomPresetTrigger = mPref.getBoolean("CustomPresetTrigger", false);
        m_nNoCustomPresetCnt = mPref.getInt("NoCustomPresetCount", 0);
        m_bSavePresetSuppression = mPref.getBoolean("SavePresetSuppression", false);
        m_bGroupRetouchTrigger = mPref.getBoolean("GroupRetouchTrigger", false);
        m_bGroupRetouchSuppression = mPref.getBoolean("GroupRetouchSuppression", false);
        m_nNoUseGroupRetouchCnt = mPref.getInt("NoUseGroupRetouchCount", 0);
        m_bObjRemovalTrigger = mPref.getBoolean("ObjectRemovalTrigger", false);
        m_bObjRemovalSuppression = mPref.getBoolean("ObjectRemovalSuppression", false);
        m_nNoUseObjRemovalCnt = mPref.getInt("NoUseObjectRemovalCount", 0);
        m_bTimeBreakTrigger = mPref.getBoolean("TimeBreakTrigger", false);
        m_bTimeBreakSuppression = mPref.getBoolean("TimeBreakSuppression", false);
        m_nNoUseTimeBreakCnt = mPref.getInt("NoUseTimeBreakCount", 0);
        m_bMakeupTrigger = mPref.getBoolean("MakeupTrigger", false);
        m_bMakeupSuppression = mPref.getBoolean("MakeupSuppression", false);
        m_nNoUseMakeupCnt = mPref.getInt("NoUseMakeupCount", 0);
    }

    /**
     * Counts calls where getIfCustomPreset is false. Calls 1 to 4 persist the count; call 5 sends
     * the trigger and sets the trigger flag, which ends counting, so the stored count stays at 4.
     */
    private void doCustomPresetTrigger() {
        if (!m_bSavePresetSuppression && !m_bCustomPresetTrigger
                && !mPhotoEnhancer.getIfCustomPreset()) {
            m_nNoCustomPresetCnt++;
            SharedPreferences.Editor pe = mPref.edit();

            if (m_nNoCustomPresetCnt >= 5) {
                sendIntentToTipsHelp("topic_tag-gallery-custom_effect", 1);
                pe.putBoolean("CustomPresetTrigger", true);
                pe.commit();
                m_bCustomPresetTrigger = true;
            } else {
                pe.putInt("NoCustomPresetCount", m_nNoCustomPresetCnt);
                pe.commit();
            }
        }
    }

    /**
     * Same pattern with a threshold of 3: calls 1 and 2 store 1 and 2, and call 3 triggers. A call
     * where the feature is in use leaves the count untouched.
     */
    private void doGroupRetouchTrigger() {
        if (!m_bGroupRetouchSuppression
                && !m_bGroupRetouchTrigger && !mPhotoEnhancer.getUseGroupRetouch()) {
            m_nNoUseGroupRetouchCnt++;
            SharedPreferences.Editor pe = mPref.edit();

            if (m_nNoUseGroupRetouchCnt >= 3) {
                sendIntentToTipsHelp("topic_tag-gallery-pick_best_face", 1);
                pe.putBoolean("GroupRetouchTrigger", true);
                pe.commit();
                m_bGroupRetouchTrigger = true;
            } else {
                pe.putInt("NoUseGroupRetouchCount", m_nNoUseGroupRetouchCnt);
                pe.commit();
            }
        }
    }

    /**
     * Fires at most once, on the first call where the feature is in use. The persisted suppression
     * flag then also blocks doGroupRetouchTrigger from ever counting again.
     */
    private void doGroupRetouchSuppression() {
        if (!m_bGroupRetouchSuppression && mPhotoEnhancer.getUseGroupRetouch()) {
            SharedPreferences.Editor pe = mPref.edit();
            sendIntentToTipsHelp("topic_tag-gallery-pick_best_face", 0);
            pe.putBoolean("GroupRetouchSuppression", true);
            pe.commit();
            m_bGroupRetouchSuppression = true;
        }
    }

    /**
     * Threshold of 3, stopped for good by either the trigger or the suppression flag.
     */
    private void doObjectRemovalTrigger() {
        if (!m_bObjRemovalSuppression && !m_bObjRemovalTrigger
                && !mPhotoEnhancer.getUseObjectRemoval()) {
            m_nNoUseObjRemovalCnt++;
            SharedPreferences.Editor pe = mPref.edit();

            if (m_nNoUseObjRemovalCnt >= 3) {
                sendIntentToTipsHelp("topic_tag-gallery-remove_object", 1);
                pe.putBoolean("ObjectRemovalTrigger", true);
                pe.commit();
                m_bObjRemovalTrigger = true;
            } else {
                pe.putInt("NoUseObjectRemovalCount", m_nNoUseObjRemovalCnt);
                pe.commit();
            }
        }
    }

    private void doObjectRemovalSuppression() {
        if (!m_bObjRemovalSuppression && mPhotoEnhancer.getUseObjectRemoval()) {
            SharedPreferences.Editor pe = mPref.edit();
            sendIntentToTipsHelp("topic_tag-gallery-remove_object", 0);
            pe.putBoolean("ObjectRemovalSuppression", true);
            pe.commit();
            m_bObjRemovalSuppression = true;
        }
    }

    /**
     * Threshold of 3, stopped for good by either the trigger or the suppression flag.
     */
    private void doTimeBreakTrigger() {
        if (!m_bTimeBreakSuppression && !m_bTimeBreakTrigger
                && !mPhotoEnhancer.getUseTimeBreak()) {
            m_nNoUseTimeBreakCnt++;
            SharedPreferences.Editor pe = mPref.edit();

            if (m_nNoUseTimeBreakCnt >= 3) {
                sendIntentToTipsHelp("topic_tag-gallery-combine_action_shots", 1);
                pe.putBoolean("TimeBreakTrigger", true);
                pe.commit();
                m_bTimeBreakTrigger = true;
            } else {
                pe.putInt("NoUseTimeBreakCount", m_nNoUseTimeBreakCnt);
                pe.commit();
            }
        }
    }

    private void doTimeBreakSuppression() {
        if (!m_bTimeBreakSuppression && mPhotoEnhancer.getUseTimeBreak()) {
            SharedPreferences.Editor pe = mPref.edit();
            sendIntentToTipsHelp("topic_tag-gallery-combine_action_shots", 0);
            pe.putBoolean("TimeBreakSuppression", true);
            pe.commit();
            m_bTimeBreakSuppression = true;
        }
    }

    private void doMakeupTrigger() {

        // Threshold of 3, stopped for good by either flag. It runs on every handleEffectTips call,
        // burst or not.
        if (!m_bMakeupSuppression && !m_bMakeupTrigger && !mPhotoEnhancer.getUseMakeup()) {
            m_nNoUseMakeupCnt++;
            SharedPreferences.Editor pe = mPref.edit();

            if (m_nNoUseMakeupCnt >= 3) {
                sendIntentToTipsHelp("topic_tag-gallery-makeup", 1);
                pe.putBoolean("MakeupTrigger", true);
                pe.commit();
                m_bMakeupTrigger = true;
            } else {
                pe.putInt("NoUseMakeupCount", m_nNoUseMakeupCnt);
                pe.commit();
            }
        }
    }

    /**
     * handleEffectTips does not call this, so makeup suppression happens only when it is called
     * directly.
     */
    public void doMakeupSuppression() {
        if (!m_bMakeupSuppression && mPhotoEnhancer.getUseMakeup()) {
            SharedPreferences.Editor pe = mPref.edit();
            sendIntentToTipsHelp("topic_tag-gallery-makeup", 0);
            pe.putBoolean("MakeupSuppression", true);
            pe.commit();
            m_bMakeupSuppression = true;
        }
    }

    /**
     * Each trigger runs before its suppression. On the call where a feature is first used, the
     * trigger skips counting because the use check is true, and the suppression then fires.
     */
    public void handleEffectTips() {
        if (mPhotoEnhancer.isZoeBurst()) {
            doGroupRetouchTrigger();
            doGroupRetouchSuppression();
            doObjectRemovalTrigger();
            doObjectRemovalSuppression();
            doTimeBreakTrigger();
            doTimeBreakSuppression();
        }
        doMakeupTrigger();
        doCustomPresetTrigger();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is absent; that case is
     * logged and reported as false.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean result = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, String.format("Package %s is not installed", packageName));
        }
        return result;
    }

    public static boolean isTipsAndHelpInstalled(Context context) {
        return isPackageInstalled(context, HTC_TIPSHELP_PACKAGE_NAME);
    }

    private static final String HTC_TIPSHELP_PACKAGE_NAME = "com.htc.guide";

    private void sendIntentToTipsHelp(String tiptag, int promotion) {
        // If the tips package is missing, nothing is sent. The callers still persist their trigger
        // or suppression flag, so that tip is never sent later, even if the package is installed
        // afterwards.
        if (isPackageInstalled(mPhotoEnhancer, HTC_TIPSHELP_PACKAGE_NAME)) {
            Intent intent = new Intent();

            intent.setAction("com.htc.learnmore.LOG");
            intent.putExtra("callingApp", "com.htc.photoenhancer");
            intent.putExtra("actionCoverage", tiptag);
            // 0:suppress , 1:trigger
            intent.putExtra("actionToDo", promotion);
            mPhotoEnhancer.sendBroadcast(intent);
        }
    }
}
