/*
 * Sends a launch to one of two pickers and passes the picker's result on to the editing screen.
 * onCreate chooses a path from the launching intent. A share action or a data URI goes straight to
 * the content picker, CollaboratorSelectActivity. Otherwise a background CheckPackageTask asks the
 * package manager whether the GC picker intent resolves, with a progress dialog shown meanwhile;
 * the user then gets a choice dialog, or the content picker opens directly. onActivityResult
 * routes on the request code: content picker results go to VideoHighlightActivity6, GC picker
 * results are rewrapped as an EDIT_FROM_GC intent, and anything else just finishes.
 */
package com.htc.videohighlights;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.videohighlights.fragment.FragmentInput;
import com.htc.videohighlights.util.CommonUtils;
import com.htc.videohighlights.util.Constants;
import com.htc.zeroediting.R;

import java.util.ArrayList;

public class DispatcherActivity extends Activity {
    private static final String TAG = DispatcherActivity.class.getSimpleName();
    private static final int MENU_ALBUM_PICKER = 0, MENU_GC_PICKER = 1;

    private HtcProgressDialog mPrepareVideoDialog;
    private HtcAlertDialog mSelectFunctionDialog;
    /**
     * Dialog ids handed to showDialog; onCreateDialog and dismissDialogSafely both switch on them
     * to build or find the matching field.
     */
    private static final int DIALOG_PREPARE = 0;
    private static final int DIALOG_SELECT_FUNCTION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HtcCommonUtil.initTheme(this, 3);

        // The share path opens the content picker with no preselection; the picker still receives
        // every extra of the launching intent through getContentPickerIntent.
        if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("com.htc.zero.SHARE_COLLECTION")) {
            Log.d(TAG, "com.htc.zero.SHARE_COLLECTION, Users share photos from Gallery to Zoe");
            Intent intent = getContentPickerIntent();
            startActivityForResult(intent, Constants.REQUEST_CODE_ALBUM_PICKER);
        }
        else if (getIntent() != null && getIntent().getData() != null) {
            Log.d(TAG, "Create View, uri: " + getIntent().getData());
            Intent intent = getContentPickerIntent();
            Uri uri = getIntent().getData();
            if (uri != null) {
                // parseId reads the last path segment as a number, so a URI ending in /42 gives
                // the id "42". The same id then goes into three extras: a String array, a one-item
                // list and a plain string.
                String ContentId=String.valueOf(ContentUris.parseId(uri));
                String[] uris={ContentId};
                intent.putExtra("key_intent_gc_first_select_uri",uris);
                ArrayList<String> selections = new ArrayList<String>();
                selections.add(String.valueOf(ContentId));
                intent.setAction("com.htc.videohighlight.intent.action.EDIT_FROM_GC");
                intent.putStringArrayListExtra("GC_DOWNLOADED_FILE_ID_LIST", selections);
                intent.putExtra("create_view_selected_id", ContentId);
                // Replacing this activity's intent matters later: if the picker returns OK without
                // data, onActivityResult forwards getIntent(), which is now this prepared intent.
                setIntent(intent);
            }
            // Request code REQUEST_CODE_ALBUM_PICKER marks the content picker. onActivityResult routes on it.
            startActivityForResult(intent, Constants.REQUEST_CODE_ALBUM_PICKER);
        } else {
            // Anonymous subclass: onPreExecute and onPostExecute run on the main thread, so the
            // dialogs can be shown and dismissed there while the lookup runs in the background.
            new CheckPackageTask(this) {

                @Override
                protected void onPreExecute() {
                    innerShowDialog(DIALOG_PREPARE);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    dismissDialogSafely(DIALOG_PREPARE);
                    // A null result, which doInBackground returns when it got no intent, is
                    // handled the same as "not found" and falls back to the content picker.
                    if (result != null && result) {
                        innerShowDialog(DIALOG_SELECT_FUNCTION);
                    } else {
                        Log.d(TAG, "cannot find GC picker, run content picker directly");
                        startActivityForResult(getContentPickerIntent(), Constants.REQUEST_CODE_ALBUM_PICKER);
                    }
                }

            }.execute(new Intent[] { getGCIntent() });
        }
    }

    private Intent getGCIntent() {
        // Used both to check whether this picker exists and to launch it. Its result comes back
        // under request code REQUEST_CODE_GC_PICKER.
        Intent intent = new Intent("com.htc.gc.companion.intent.action.REQUEST_GC_PICKER");
        // The type takes part in intent resolution, so CheckPackageTask only reports true when
        // some activity's filter accepts both this action and this type.
        intent.setType("image/*;video/*;time-lapse/*");
        return intent;
    }

    /**
     * Builds an explicit intent for CollaboratorSelectActivity. The force flag is set before the
     * extras are copied, so a launching extra with the same key would replace it.
     */
    private Intent getContentPickerIntent() {
        Intent intent = new Intent(this, CollaboratorSelectActivity.class);
        intent.putExtra("key_intent_content_picker_force_setcurrent", true);
        // After onCreate's setIntent, the current intent carries the preselection extras, so they
        // reach the picker here too.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, " onActivityResult code = " + requestCode);
        if (requestCode == Constants.REQUEST_CODE_ALBUM_PICKER) {

            // Cancelling the content picker ends the whole flow: FragmentInput is told to clean up
            // for this activity, then the activity finishes.
            if(resultCode == RESULT_CANCELED) {
                Log.d(TAG, " onActivityResult resultCode = " + resultCode);
                FragmentInput.onDestroy(this);
                finish();
            } else {
                Log.d(TAG, "get result from album picker: " + CommonUtils.parseIntentInfo(data));
                // The result intent itself is reused rather than copied. Its class is switched to
                // VideoHighlightActivity6, so every extra the picker returned travels on, except
                // the create-view id, which is removed first.
                Intent intent = data != null ? data : getIntent();
                intent.removeExtra("create_view_selected_id");
                intent.setClass(this, VideoHighlightActivity6.class);
                startActivity(intent);
                finish();
            }
        } else if (data != null && requestCode == Constants.REQUEST_CODE_GC_PICKER && RESULT_OK == resultCode) {
            Log.d(TAG, "get result from GC picker: " + CommonUtils.parseIntentInfo(data));

            Intent intent = new Intent("com.htc.videohighlight.intent.action.EDIT_FROM_GC");
            // Picker extras go in first and launching extras after, so on a key clash the
            // launching intent's value wins.
            intent.putExtras(data.getExtras());
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            // Implicit intent carrying only an action; whichever activity declares EDIT_FROM_GC
            // receives it.
            startActivity(intent);
            finish();
        } else {
            Log.w(TAG, "get shit GC result got problem??");
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Log.d(TAG, "+++ onCreateDialog() - id: " + id);
        Dialog dialog;
        switch (id) {
            case DIALOG_PREPARE:
                // Any earlier progress dialog is dismissed before the field is overwritten, so an
                // orphaned one is not left on screen.
                if (mPrepareVideoDialog != null) {
                    mPrepareVideoDialog.dismiss();
                }

                mPrepareVideoDialog = new HtcProgressDialog(this);
                // Not cancelable, so back does not simply close it. The key listener below handles
                // back by finishing the whole activity instead.
                mPrepareVideoDialog.setCancelable(false);
                mPrepareVideoDialog.setMessage(getString(R.string.project_loading));
                mPrepareVideoDialog.setIndeterminate(true);
                mPrepareVideoDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // On key down or the listed action, the listed search and menu keys are
                        // consumed and do nothing. Back finishes the activity. Any other key
                        // returns false and takes its normal path.
                        if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == 128) {
                            if (keyCode == 128 || keyCode == KeyEvent.KEYCODE_SEARCH
                                    || keyCode == KeyEvent.KEYCODE_MENU) {
                                return true;
                            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                                DispatcherActivity.this.finish();
                                return true;
                            }
                        }
                        return false;
                    }
                });
                dialog = mPrepareVideoDialog;
                break;
            case DIALOG_SELECT_FUNCTION:
                // Item order fixes the indexes used in onClick: 0 is the album (content) picker
                // and 1 is the GC picker.
                mSelectFunctionDialog = new HtcAlertDialog.Builder(this)
                        .setTitle(getString(R.string.vh_dispatcher_select_picker))
                        .setItems(
                                new String[] {
                                        getString(R.string.vh_dispatcher_album_picker), getString(R.string.vh_dispatcher_gc_picker)
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0:
                                                startActivityForResult(getContentPickerIntent(), Constants.REQUEST_CODE_ALBUM_PICKER);
                                                break;
                                            case 1:
                                                startActivityForResult(getGCIntent(), Constants.REQUEST_CODE_GC_PICKER);
                                                break;
                                            default:
                                                break;
                                        }
                                        // The dialog closes only after the picker launch has been
                                        // requested. The activity stays alive to receive the
                                        // result in onActivityResult.
                                        dismissDialogSafely(DIALOG_SELECT_FUNCTION);
                                    }
                                }).setNegativeButton(getString(R.string.vh_comm_dialog_button_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel abandons the flow: no picker is started and the activity
                                // finishes.
                                dismissDialogSafely(DIALOG_SELECT_FUNCTION);
                                DispatcherActivity.this.finish();
                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Same key rules as the progress dialog: search and menu are
                                // swallowed and back finishes the activity.
                                if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == 128) {
                                    if (keyCode == 128 || keyCode == KeyEvent.KEYCODE_SEARCH
                                            || keyCode == KeyEvent.KEYCODE_MENU) {
                                        return true;
                                    } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        DispatcherActivity.this.finish();
                                        return true;
                                    }
                                }
                                return false;
                            }
                        }).setCancelable(false).create();

                dialog = mSelectFunctionDialog;
                break;
            default:
                Log.d(TAG, "--- onCreateDialog() - id: " + id);
                // An unknown id yields no dialog, so showDialog has nothing to display.
                dialog = null;
                break;
        }

        return dialog;
    }

    private void innerShowDialog(int id) {
        Log.d(TAG, "+++ innerShowDialog() - id: " + id);
        // The two-argument showDialog with a null bundle still ends up in onCreateDialog(int)
        // through Activity's default onCreateDialog(int, Bundle).
        showDialog(id, null);
        Log.d(TAG, "--- innerShowDialog()");
    }

    /**
     * Maps the id to its field and dismisses only if that dialog exists and is showing. Calling it
     * for a dialog that was never built, or is already hidden, does nothing.
     */
    private void dismissDialogSafely(int id) {
        Log.d(TAG, "+++ dismissDialogSafely() - id: " + id);
        Dialog dialog = null;
        switch (id) {
            case DIALOG_PREPARE:
                dialog = mPrepareVideoDialog;
                break;
            case DIALOG_SELECT_FUNCTION:
                dialog = mSelectFunctionDialog;
                break;
            default:
                break;
        }
        if (dialog != null && dialog.isShowing()) {
            Log.d(TAG, "dialog: " + dialog + " dismiss()");
            dialog.dismiss();
        }
        Log.d(TAG, "--- dismissDialogSafely()");
    }

    /**
     * Resolves the given intent off the main thread. The result is true if an activity matches,
     * false on no match or on any exception, and null when no intent was passed.
     */
    private class CheckPackageTask extends AsyncTask<Intent, Void, Boolean> {

        private final Context mContext;

        public CheckPackageTask(Context context) {
            super();
            this.mContext = context;
        }

        @Override
        protected Boolean doInBackground(Intent... params) {
            return (params != null && params.length > 0) ? isAppExist(params[0]) : null;
        }

        private boolean isAppExist(Intent intent) {
            boolean isExist = false;
            try {
                // MATCH_DEFAULT_ONLY limits the match to activities that declare the default
                // category, which is what an implicit startActivity would launch.
                if (mContext.getPackageManager().resolveActivity(intent,
                        PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    isExist = true;
                }
            } catch (Exception e) {
                // Failures are logged and reported as false, so a failed lookup sends the user
                // straight to the content picker.
                Log.d(TAG, "CheckPackageTask fail: ", e);
            }
            return isExist;
        }

    }

}
