/*
 * Shows the auto-retrieve tips dialog only while the stored auto-retrieve state is still -1, then
 * saves the user's answer. showFirstTimeTips checks that state and the fragment manager, shows a
 * custom-view dialog under a fixed tag, and returns whether it did. One listener object serves
 * both as the checkbox listener and as the dialog callback. It tracks the checkbox value, starting
 * at true, and whenever the dialog is confirmed, cancelled or dismissed it writes that value to
 * settings and forwards it to the optional OnSettingChangeListener.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.helper.GallerySettingsHelper;
import com.htc.album.helper.HtcDialogManager;
import com.htc.lib1.cc.widget.HtcCompoundButton;

public class TimelineTipsManager {

    public static interface OnSettingChangeListener {
        /**
         *
         * @param isTurnOnAutoRetrieve true means user allow to enable auto retrieve.
         */
        public abstract void onSettingChanged(boolean isTurnOnAutoRetrieve);
    }

    public static boolean showFirstTimeTips(Activity activity, OnSettingChangeListener listener) {
        boolean isShowTipsDialog = false;
        final String LOG_TAG = "TimelineTipsManager";
        if(activity != null) {
            Context context = activity.getApplicationContext();
            int result = com.htc.album.helper.GallerySettingsHelper.getAutoRetrieveEnableState(context);

            // Only show tips when it never ask user yet.
            if(-1==result) {
                final String SHOW_TIPS_TAG="EventLocationTips";

                FragmentManager fragmentManager = activity.getFragmentManager();
                // The tag lookup stops a second copy from being stacked while one is already
                // attached to this activity.
                if(fragmentManager != null && fragmentManager.findFragmentByTag(SHOW_TIPS_TAG) == null) {
                    HtcDialogManager.DLG_CUSTOM_VIEW dialog = new HtcDialogManager.DLG_CUSTOM_VIEW();
                    AutoRetrieveSelectionListener autoRetrieveListener = new AutoRetrieveSelectionListener(activity.getApplicationContext(), listener, true);
                    dialog.setCheckbox(true, true, activity.getResources().getString(R.string.dlg_choice_get_location), autoRetrieveListener);
                    dialog.setCallback(autoRetrieveListener);
                    dialog.setTitle(activity.getResources().getString(R.string.dlg_title_tips));
                    dialog.enableConfirmButton(true);
                    // Only the confirm button is offered; leaving the dialog by any other route
                    // still saves through onCancel or onDismiss.
                    dialog.enableCancelButton(false);
                    dialog.setMessageBody(R.string.dlg_message_tips);
                    dialog.show(activity.getFragmentManager(), SHOW_TIPS_TAG);

                    isShowTipsDialog = true;
                    Log.d(LOG_TAG, "[HTCAlbum][TimelineTipsManager][showFirstTimeTips]: show Tips dialog");
                }
            }
        }
        // False when the activity is null, the setting was already answered, or a dialog with the
        // tag already exists.
        return isShowTipsDialog;
    }

    /**
     * mIsChecked starts from defaultCheckValue and follows every checkbox toggle, so the saved
     * value is whatever the box shows when the dialog closes.
     */
    private static class AutoRetrieveSelectionListener implements HtcDialogManager.IDialogListener, HtcCompoundButton.OnCheckedChangeListener {

        private boolean mIsChecked = false;
        private Context mContext = null;
        private OnSettingChangeListener mListener = null;

        public AutoRetrieveSelectionListener(Context context, OnSettingChangeListener listener, boolean defaultCheckValue) {
            mContext = context;
            mIsChecked = defaultCheckValue;
            mListener = listener;
        }

        @Override
        public void onCheckedChanged(HtcCompoundButton buttonView,
                boolean isChecked) {
            Log.d("TimelineTipsManager", "[dialogSelectionListener][onCheckedChanged]: onCheckedChanged: " + isChecked);
            mIsChecked = isChecked;
        }

        @Override
        public void onConfirm() {
            onUpdateResult();
        }

        @Override
        public void onCancel() {
            onUpdateResult();
        }

        @Override
        public void onDismiss() {
            // Any dismissal is treated like a cancel, so closing the dialog by any path still
            // stores the current checkbox value. Each of these calls writes the same current
            // value.
            onCancel();
        }

        private void onUpdateResult() {
            GallerySettingsHelper.setAutoRetrieveEnabled(mContext, mIsChecked);
            if(mListener!=null) {
                mListener.onSettingChanged(mIsChecked);
            }
        }
    }
}
