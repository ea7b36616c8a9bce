/*
 * Runs a transparent, title-less activity that either starts a new upload in PublishService or
 * reacts to the state of an upload already under way. onCreate applies the theme, reads "taskId"
 * and the share mode, and then picks one path. A launch from history, or an intent marked "done",
 * just finishes. A taskId of 0 forwards the caller's extras to the service as a BIND_TASK request,
 * shows a toast and finishes. A non-zero taskId reads "error" to open MainActivity on completion,
 * offer to cancel, or show an error dialog. Each later service request is a startService intent
 * with a CLEAN_TASK or CANCEL_TASK action, and cleanup sends mTaskId back.
 */
package com.htc.duoshare;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.htc.duoexporter.publisher.PublishService;
import com.htc.duoexporter.util.DuoFormat;
import com.htc.duoexporter.util.Settings;
import com.htc.duoshare.ui.util.ThemeColorsUtils;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.HtcAlertDialog;

import java.util.Locale;

public class PublishActivity extends Activity {
    /**
     * 0 means no task yet and selects handleNewTask; any other value is the service's id for a
     * running task and is sent back in CLEAN_TASK.
     */
    private int mTaskId = 0;
    /**
     * Drives the mode name in getProgressTitle; handleNewTask reads the same extra again directly
     * from the intent.
     */
    private int mShareMode = 0;
    private int mThemeId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this runs before the
        // theme and window setup below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mThemeId = HtcCommonUtil.getHtcThemeId(this, 3);
        // Resets the cached theme colours before setTheme switches to the same id.
        ThemeColorsUtils.init(mThemeId);
        this.setTheme(mThemeId);
        HtcCommonUtil.notifyChange(this, 4);
        // Both the decor view and the window get transparent backgrounds so only the toast or
        // dialog is visible over the previous screen.
        getWindow().getDecorView().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Literal value of WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, letting the status
        // bar show through.
        int FLAG_TRANSLUCENT_STATUS = 0x04000000;
        getWindow().addFlags(FLAG_TRANSLUCENT_STATUS);
        mTaskId = getIntent().getIntExtra("taskId", 0);
        // The key is spelled "share_mdoe" here and in handleNewTask; the sender must use that
        // exact key, or the mode falls back to 0.
        mShareMode = getIntent().getIntExtra("share_mdoe", 0);
        // Reopening from recents replays the old intent, so it is dropped rather than starting or
        // handling a task a second time.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
            finish();
        } else {
            boolean done = getIntent().getBooleanExtra("done", false);
            // The dialog handlers set "done" on this intent before finishing, so the flag is only
            // ever set by those handlers.
            if (done == true) {
                finish();
            } else {
                if (mTaskId == 0) {
                    handleNewTask();
                } else {
                    handleExistingTask();
                }
            }
        }
    }

    private void handleNewTask() {
        // With no extras there is nothing to upload, and the activity closes without contacting
        // the service.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
        } else {
            Intent uploadIntent = new Intent("com.htc.duoexporter.BIND_TASK");
            uploadIntent.setComponent(new ComponentName(this, PublishService.class));
            String account = getIntent().getStringExtra("export_account");
            uploadIntent.putExtra("accountName", account);
            // Google Drive uploads send only the account name, while the other account type also
            // needs the caller's auth token.
            if (Settings.getUploadUseGoogleDrive(this)) {
                uploadIntent.putExtra("accountType", "googleDrive");
            } else {
                uploadIntent.putExtra("accountType", "htcShare");
                uploadIntent.putExtra("authToken", getIntent().getStringExtra("export_auth_token"));
            }
            // The upload folder is looked up per account, using the same "export_account" value
            // read just above.
            uploadIntent.putExtra("parent", Settings.getRootFolderId(getBaseContext(), getIntent().getStringExtra("export_account")));
            uploadIntent.putParcelableArrayListExtra("export_data", getIntent().getParcelableArrayListExtra("export_data"));
            uploadIntent.putExtra("share_mdoe", getIntent().getIntExtra("share_mdoe", 0));
            uploadIntent.putExtra("export_workspace", getIntent().getStringExtra("export_workspace"));
            uploadIntent.putExtra("env", Settings.getUploadOptionPreference(this));
            uploadIntent.putExtra("title", getIntent().getStringExtra("title"));
            // The share list arrives as "export_share_list" but the service reads it as
            // "postList".
            uploadIntent.putParcelableArrayListExtra("postList", getIntent().getParcelableArrayListExtra("export_share_list"));
            // Names this class as the activity to start for later task updates.
            uploadIntent.putExtra("handler_activity", PublishActivity.class.getName());
            uploadIntent.putExtra("export_share_public_post", getIntent().getBooleanExtra("export_share_public_post", true));
            uploadIntent.putExtra("share_title", getIntent().getStringExtra("share_title"));
            uploadIntent.putExtra("target_path", getIntent().getStringExtra("target_path"));
            startService(uploadIntent);
            Toast.makeText(this, getUploadingToastMessage(getIntent().getIntExtra("share_mdoe", 0)), Toast.LENGTH_LONG).show();
            // The activity finishes right after handing off, so the upload carries on with no
            // screen of its own.
            finish();
        }
    }

    private String getUploadingToastMessage(int shareMode) {
        // Any mode that matches no branch keeps the dimension-plus name. For example, UFOCUS and
        // DUO_IMAGE both resolve to duo_share_ufocus, and that name is then inserted into the
        // ongoing-hint format string.
        int id = R.string.duo_share_dimension_plus;
        if (shareMode == DuoFormat.DUO_FORMAT.DIMENSION_PLUS.ordinal()) {
            id = R.string.duo_share_dimension_plus;
        } else if (shareMode == DuoFormat.DUO_FORMAT.UFOCUS.ordinal() || shareMode == DuoFormat.DUO_FORMAT.DUO_IMAGE.ordinal()) {
            id = R.string.duo_share_ufocus;
        } else if (shareMode == DuoFormat.DUO_FORMAT.FORGROUNDER.ordinal()) {
            id = R.string.duo_share_foregrounder;
        }
        return String.format(getString(R.string.duo_share_task_ongoing_hint), getString(id));
    }

    private void handleExistingTask() {
        int error = getIntent().getIntExtra("error", 0);
        // The sign of "error" picks the outcome: negative means the task completed, 0 (also the
        // value when the extra is missing) asks about cancelling, and positive values are failure
        // codes.
        if (error < 0) {
            Log.i("PublishActivity", "handleExistingTask task completed ... ");
            // The finished task is cleared in the service before its results are passed on.
            callServiceCleanTask();
            // Task finished: reopen MainActivity with the result extras.
            Intent intent = new Intent(this, MainActivity.class);
            // Every extra on this intent, including taskId and error, is copied to MainActivity.
            intent.putExtras(getIntent().getExtras());
            startActivity(intent);
            finish();
        } else if (error == 0) {
            showCancelDialog();
        } else if (error == EA_EXPORT_EXCEED_CLOUD_QUOTA) {
            showExportErrorDialog(R.string.duo_share_export_exceed_cloud_quota);
        } else {
            showExportErrorDialog(R.string.duo_share_export_upload_files_failed);
        }
    }

    private void showCancelDialog() {
        // A dialog is not shown while the activity is already finishing.
        if (!isFinishing()) {
            DialogInterface.OnClickListener handleClickCancel = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.i("PublishActivity", "User want to cancel publish article");
                    // Only the positive choice sends CANCEL_TASK; both choices mark the intent
                    // done and close the activity.
                    callServiceAbortTask();
                    getIntent().putExtra("done", true);
                    finish();
                }
            };
            DialogInterface.OnClickListener handleClickNotCancel = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.i("PublishActivity", "User want to continue publish article");
                    getIntent().putExtra("done", true);
                    finish();
                }
            };
            HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
            // The dialog cannot be dismissed with back or an outside touch, so one of the two
            // buttons must be chosen.
            builder.setCancelable(false);
            builder.setTitle(R.string.duo_share_export_cancel_upload_title).
                    setMessage(getResources().getString(R.string.duo_share_export_cancel_upload_msg)).
                    setNegativeButton(R.string.duo_share_export_cancel_upload_negtive_button,
                            handleClickNotCancel).
                    setPositiveButton(R.string.duo_share_export_cancel_upload_positive_button,
                            handleClickCancel).
                    show().getWindow().setBackgroundDrawable(new ColorDrawable(Color.RED));
        }
    }

    private String getProgressTitle() {
        // The title resource is a format string filled with the mode name; if the mode matches no
        // branch, the template is returned unformatted.
        String title = this.getString(R.string.duo_share_share_note_progress_title);
        if (mShareMode ==  DuoFormat.DUO_FORMAT.FORGROUNDER.ordinal()) {
            // Locale.US keeps the formatting independent of the device locale;
            // getUploadingToastMessage formats without a locale.
            title = String.format(Locale.US, title, getString(R.string.duo_share_foregrounder));
        } else if (mShareMode == DuoFormat.DUO_FORMAT.DIMENSION_PLUS.ordinal()) {
            title = String.format(Locale.US, title, getString(R.string.duo_share_dimension_plus));
        } else if (mShareMode == DuoFormat.DUO_FORMAT.UFOCUS.ordinal() ||
                mShareMode == DuoFormat.DUO_FORMAT.DUO_IMAGE.ordinal()) {
            title = String.format(Locale.US, title, getString(R.string.duo_share_ufocus));
        }
        return title;
    }

    private void showExportErrorDialog(int errorStringId) {
        if (!isFinishing()) {
            final HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
            builder.setTitle(getProgressTitle());
            builder.setMessage(errorStringId);
            // The OK button has no listener of its own; it simply dismisses the dialog, which
            // fires the dismiss listener below.
            builder.setPositiveButton(R.string.duo_share_common_va_ok, null);
            runOnUiThread(new Runnable() {
                public void run() {
                    HtcAlertDialog dialog = builder.show();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Cleanup is deferred until the user has seen the error, and the
                            // activity closes only then.
                            callServiceCleanTask();
                            finish();
                        }
                    });
                }
            });
        }
    }

    private void callServiceCleanTask() {
        Log.i("PublishActivity", "PublishActivity mTaskId = " + mTaskId);
        Intent cleanIntent = new Intent("com.htc.duoexporter.CLEAN_TASK");
        cleanIntent.setComponent(new ComponentName(this, PublishService.class));
        cleanIntent.putExtra("taskId", mTaskId);
        startService(cleanIntent);
    }

    private void callServiceAbortTask() {
        // This intent carries no extras; the service is addressed only by its component and
        // action.
        Intent i = new Intent("com.htc.duoexporter.CANCEL_TASK");
        i.setComponent(new ComponentName(this, PublishService.class));
        startService(i);
    }

    /**
     * Failure code compared with "error"; it equals 1073741825.
     */
    private static final int EA_EXPORT_EXCEED_CLOUD_QUOTA = (1 << 30) + 1;
}
