package com.htc.lib1.cs.app;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.text.TextUtils;

import com.htc.lib1.cs.logging.CommLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

public class DialogFragmentUtils {

    private static HtcLogger sLogger = new CommLoggerFactory(DialogFragmentUtils.class).create();

    /**
     * Shows dialog and remove existing dialog.
     *
     * @param activity the activity
     * @param dialog   the dialog
     * @return the name tag
     */
    public static String showDialog(Activity activity, DialogFragment dialog) {
        return showDialog(activity, dialog, false);
    }

    /**
     * Shows dialog and remove existing dialog.
     *
     * @param activity            the activity
     * @param dialog              the dialog
     * @param useClassNameAsTag the use class name as name tag
     * @return the name tag
     */
    public static String showDialog(Activity activity, DialogFragment dialog, boolean useClassNameAsTag) {
        String tag = getNameTag(dialog, useClassNameAsTag);
        FragmentManager fragmentManager = activity.getFragmentManager();
        sLogger.verbose("showDialog: activity = ", activity, ", dialog = ", dialog,
                ", singleInstance = ", useClassNameAsTag, ", tag = ", tag,
                ", fragmentManager = ", fragmentManager);
        // A dialog already shown under this tag is dismissed first, so one tag holds one dialog.
        DialogFragment existingDialog = (DialogFragment) fragmentManager.findFragmentByTag(tag);
        if (existingDialog != null) {
            sLogger.verbose("Removing existing dialog.");
            existingDialog.dismiss();
            // Re-showing the same instance queues a dismiss and a show on it; this is only logged,
            // and the show proceeds.
            if (existingDialog == dialog) {
                sLogger.warning("Duplicate show request to an existing DialogFragment instance. ",
                        "It might cause unexpected behavior due to the fact that ",
                        "FragmentManager doesn't make transactions immediately and ",
                        "might cause concurrency issue when multiple operations are applied ",
                        "to the same instance.");
            }
        }
        sLogger.verbose("Showing ", tag);
        dialog.show(fragmentManager, tag);
        return tag;
    }

    /**
     * Gets name tag.
     *
     * @param dialog              the dialog
     * @param useClassNameAsTag the use class name as name tag
     * @return the name tag
     */
    public static String getNameTag(DialogFragment dialog, boolean useClassNameAsTag) {
        // A tag already set on the dialog is kept, so useClassNameAsTag only matters for untagged
        // dialogs.
        String tag = dialog.getTag();
        if (TextUtils.isEmpty(tag)) {
            // Class-name tags make every instance of one dialog class share a tag, so a new one
            // replaces the old.
            if (useClassNameAsTag) {
                tag = "DIALOG_TAG:" + dialog.getClass().getName();
            } else {
                tag = "DIALOG_TAG:" + dialog.toString();
            }
        }
        return tag;
    }

}
