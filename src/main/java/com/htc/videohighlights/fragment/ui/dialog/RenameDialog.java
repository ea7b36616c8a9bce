/*
 * Lets the user rename the current video project through a text-entry dialog that is built on the
 * main looper from the resource package's layout and strings. The entry field starts with
 * eventName, is limited to 100 characters and drops reserved file-name characters as they are
 * typed. OK writes the text to HighlightViewManager's video project. Both buttons dismiss the
 * dialog and clear the static field, so the next show builds a fresh one. Any show made while a
 * dialog is cached redisplays that dialog as it is.
 */
package com.htc.videohighlights.fragment.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.htc.videohighlights.fragment.remote.RemoteController;
import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.videohighlights.widget.VHAlertDialog;
import com.htc.videohighlights.widget.VHAutoCompleteTextView;
import com.htc.zeroediting.R;
import com.htc.zeroediting.resources.ZeroEditingPublicResource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RenameDialog {
    /**
     * Regex character class of file-name characters that the input filter rejects; it is matched
     * against the whole inserted text.
     */
    private static final String ReservedChars = "[|\\?*<\":>/]";
    private static String LOG_TAG = "RenameDialog";
    private static VHAlertDialog mRenameDialog = null;
    /**
     * Field from the current dialog's layout; the OK handler reads it, so it must belong to
     * mRenameDialog.
     */
    private static VHAutoCompleteTextView mEditText = null;

    public static void show(final Context context,
            final HighlightViewManager vhManager, final String eventName) {

        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reuse ignores the context and eventName of this call, so the field keeps
                // whatever text it last held.
                if (mRenameDialog != null) {
                    mRenameDialog.show();
                } else {
                    // create a context for the public resource package
                    Context createPackageContext = null;
                    try {
                        createPackageContext = context
                                .createPackageContext(
                                        ZeroEditingPublicResource.PACKAGE_NAME,
                                        0);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.d(LOG_TAG, "createPackageContext = null");
                        e.printStackTrace();
                        return;
                    }
                    VHAlertDialog.Builder builder = new VHAlertDialog.Builder(
                            context);
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setTitle(createPackageContext
                            .getString(R.string.rename_dialog_title));
                    builder.setIcon(0);
                    LayoutInflater vi = (LayoutInflater) createPackageContext
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated with the resource package's inflater and attached to the dialog
                    // only through setView, since no parent is passed.
                    View myView = vi.inflate(R.layout.vh_export_options_dialog_view, null);
                    builder.setView(myView);
                    mEditText = (VHAutoCompleteTextView) myView
                            .findViewById(R.id.edit_export_file_name);
                    mEditText.setSingleLine(true);
                    mEditText.setText(eventName);
                    
                    InputFilter[] FilterArray = new InputFilter[2];
                    // Caps the text at 100 characters; longer input is cut to fit.
                    FilterArray[0] = new InputFilter.LengthFilter(100);
                    // reject input that is a reserved file name character
                    FilterArray[1] = new InputFilter() {
                        // matches() needs the whole inserted source to be one reserved character.
                        // Typing ':' returns "" and the character is dropped, while a
                        // multi-character insertion such as "a:b" does not fully match, so null
                        // keeps it unchanged.
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            Pattern pattern = Pattern.compile(ReservedChars);
                            Matcher matcher = pattern.matcher(source);
                            boolean isResCha = matcher.matches();
                            if (isResCha) return "";
                            return null;
                        }
                    };
                    
                    mEditText.setFilters(FilterArray);

                    builder.setPositiveButton(
                            createPackageContext.getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // An empty name is not applied: the field is refilled with
                                    // eventName and the static dialog field stays set.
                                    if (mEditText.getText().toString().equals(""))
                                        mEditText.setText(eventName);
                                    else {
                                        // The name is stored only when a project exists; the
                                        // dialog is closed either way.
                                        if(HighlightViewManager.getVideoProject() != null ){
                                            HighlightViewManager.getVideoProject()
                                                    .setProjectName(
                                                            mEditText.getText().toString());
                                        }
                                        mRenameDialog.dismiss();
                                        // Clearing the field makes the next show build a new
                                        // dialog with the eventName current at that time.
                                        mRenameDialog = null;
                                    }
                                }
                            });

                    builder.setNegativeButton(
                            createPackageContext.getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {

                                    mRenameDialog.dismiss();
                                    mRenameDialog = null;
                                }
                            });

                    // With cancel disabled and no cancel listener, the back key does not cancel
                    // the dialog; the buttons are the path that resets mRenameDialog.
                    builder.setCancelable(false);

                    builder.setOnCancelListener(null);
                    mRenameDialog = builder.create();
                    mRenameDialog
                            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog,
                                        int keyCode, KeyEvent event) {

                                    return RemoteController
                                            .isMediaKeyCode(keyCode);
                                }
                            });
                    mRenameDialog.setCanceledOnTouchOutside(false);
                    mRenameDialog.show();
                }
            }
        });

    }
}
