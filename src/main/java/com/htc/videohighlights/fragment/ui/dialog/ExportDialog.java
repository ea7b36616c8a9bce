/*
 * Keeps at most one export dialog at a time. show first dismisses any earlier dialog, then builds
 * a VHAlertDialog around an edit field prefilled with name and stores it in the static
 * mExportDialog. On OK, the trimmed text, or name when the text is blank, goes with theme to
 * FileUtils.createMovieName, and the resulting path goes to the listener. The cancel button and
 * back go to the caller's own listeners.
 */
package com.htc.videohighlights.fragment.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.htc.videohighlights.widget.VHAlertDialog;
import com.htc.zeroediting.R;
import com.htc.zeroediting.util.FileUtils;

/**
 * Keeps one export dialog that asks for the video's file name; OK turns the name into a free
 * MP4 path in the export folder and hands it to the ExportOptionsListener.
 */
public class ExportDialog {

    private static String LOG_TAG = "ExportDialog";
    /**
     * Static, so one dialog is shared by every caller. Only dismiss sets it back to null, and
     * until then it holds the activity it was built with.
     */
    private static VHAlertDialog mExportDialog = null;

    public interface ExportOptionsListener {
        void onExportOptions(String filePath);
    }

    public static void show(Activity activity, final String name, final String theme,
            final ExportOptionsListener optionsListener, DialogInterface.OnClickListener negativeListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Closes any dialog left from an earlier call, so only one is kept.
        dismiss();
        View view = activity.getLayoutInflater().inflate(R.layout.vh_export_options_dialog_view, null);
        final EditText editText = (EditText) view.findViewById(R.id.edit_export_file_name);
        editText.setSingleLine(true);
        editText.setText(name);
        VHAlertDialog.Builder builder = new VHAlertDialog.Builder(activity);
        builder.setTitle(R.string.export_dialog_export);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = editText.getText().toString().trim();
                // A blank entry falls back to the original name; for example, "  " trims to "" and
                // name is used.
                if (title.length() == 0) title = name;
                optionsListener.onExportOptions(FileUtils.createMovieName(title, theme, 1));
            }
        });
        builder.setNegativeButton(android.R.string.cancel, negativeListener);
        builder.setOnCancelListener(cancelListener);
        mExportDialog = builder.create();
        // Touching outside does not close the dialog; only the buttons or back do.
        mExportDialog.setCanceledOnTouchOutside(false);
        mExportDialog.show();
    }

    public static void dismiss() {
        // When dismissing throws, the exception is logged and not rethrown, and the field is not
        // cleared.
        try {
            if (mExportDialog != null) {
                mExportDialog.dismiss();
                mExportDialog = null;
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "Exception when ExportDialog.dismiss()", e);
        }
    }
}
