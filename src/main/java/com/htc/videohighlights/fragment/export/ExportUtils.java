/*
 * Drives the export, save and share flows of a video highlight project through a chain of dialogs
 * and asynchronous service replies. A request from export, share or exportFromZoe records a
 * purpose and asks the editing service whether the user picked audio. The reply handler then shows
 * the legal dialog or jumps straight to the matching underscore method. Those methods query the
 * export status through a Messenger, and the reply reuses a saved file, asks for a file name or
 * starts an export whose progress, completion, busy and error replies arrive in
 * ExportMessageHandler or ZoeExportMessageHandler. Each step reports through setStateChanged,
 * which forwards state numbers to the attached QueryExportStatusListener.
 */
package com.htc.videohighlights.fragment.export;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.media.videoeditor.MediaItem;
import com.android.media.videoeditor.MediaVideoItem;
import com.htc.videohighlight.wrap.provider.VHWrapSettings;
import com.htc.videohighlights.ExportFromZoe;
import com.htc.videohighlights.fragment.FragmentInput;
import com.htc.videohighlights.fragment.remote.RemoteController;
import com.htc.videohighlights.fragment.ui.dialog.CheckStorageSize;
import com.htc.videohighlights.fragment.ui.dialog.ExportAlertDialog;
import com.htc.videohighlights.fragment.ui.dialog.ExportConfirm2KDialog;
import com.htc.videohighlights.fragment.ui.dialog.ExportDialog;
import com.htc.videohighlights.fragment.ui.dialog.ExportProgress;
import com.htc.videohighlights.fragment.ui.dialog.ExportQualityDialog;
import com.htc.videohighlights.fragment.ui.dialog.LegalDialog;
import com.htc.videohighlights.fragment.ui.dialog.LoadingProgress;
import com.htc.videohighlights.fragment.ui.dialog.Ready2ShareAlertDialog;
import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.videohighlights.util.IntentHelper;
import com.htc.videohighlights.util.ShareAsyncTask;
import com.htc.videohighlights.widget.VHAlertDialog;
import com.htc.videohighlights.widget.VHShareViaDialogOnClickListener;
import com.htc.videohighlights.widget.VHShareViaMultipleAdapter;
import com.htc.zeroediting.R;
import com.htc.zeroediting.ZeroParams;
import com.htc.zeroediting.resources.ZeroEditingPublicResource;
import com.htc.zeroediting.service.ApiService;
import com.htc.zeroediting.service.VideoEditorProject;
import com.htc.zeroediting.service.ZeroEditingApi;
import com.htc.zeroediting.util.FileUtils;
import com.htc.zeroediting.util.SystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ExportUtils {
    /**
     * Methods reach the activity, package context and HighlightViewManager through getContext();
     * this stays null when the constructor got a null or invalid context, and the guarded methods
     * then return at once.
     */
    private ExportContext mExportContext = null;
    /**
     * Tells QueryExportStateMessageHandler whether a status reply belongs to a share (set true by
     * the share-via click) or a plain export (set false by _export).
     */
    private boolean mGoingToShare = false;
    private static String LOG_TAG = "Export";
    protected static final Logger LOG = Logger.getLogger(ExportUtils.class.getName());

    /**
     * Export-busy flag from the last audio query reply; createZoeShare shows the busy toast
     * instead of the share-via dialog while it is true.
     */
    private boolean mIsExportBusyCache = false;

    /**
     * Which flow started the legal-audio query: 1 export, 2 share, 3 share without introduction, 4
     * save for the ExportFromZoe activity, as dispatched in createLegalDialog and in the legal
     * dialog's positive button.
     */
    private int mPurpose = 0;
    /**
     * Latest progress percentage from an export handler; the cancel-confirm listeners ignore
     * presses once it reaches 99.
     */
    private int mProgress = 0;

    public static final int ShoeBoxShare = 1001;
    /**
     * Key under which asyncShare stores the local shared URI array in the export-info bundle
     * before broadcasting it.
     */
    public static final String BUNDLE_KEY_LOCAL_SHARED_URIS = "local_shared_uris";

    /**
     * from acitivty to express export status
     */
    public interface QueryExportStatusListener {
        /**
         * onState receives every value passed to setStateChanged; isExporting and notExporting
         * answer a status query; onExportComplete is called only for EXPORT_STATE_PROGRESS_DONE
         * calls that carry path, share flag and background flag.
         */
        void onState(int state);
        void isExporting(boolean isBackGroundExporting);
        void notExporting();
        void onExportComplete(String path, boolean isShare, boolean isBackGroundExporting);
    }
    /**
     *  QuerySelectAudioMessageHandler
     */
    private static class QuerySelectAudioMessageHandler extends Handler {
        /**
         * Weak reference so a pending service reply does not keep the ExportUtils instance alive;
         * every handler in this class holds its instance the same way and drops messages once the
         * context is gone or invalid.
         */
        private final WeakReference<ExportUtils> mExportFunctionReference;
        public QuerySelectAudioMessageHandler(ExportUtils export) {
            mExportFunctionReference = new WeakReference<ExportUtils>(export);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // Reply to the query sent by sendQueryAudio. The purpose-1 export flow stops with
                // the busy toast when the service reports an export in progress; every other case
                // goes to createLegalDialog, which skips the legal dialog when the user did not
                // select audio or the legal setting is already stored.
                case 10:
                    ExportUtils exportInstance = mExportFunctionReference.get();
                    if( exportInstance == null || exportInstance.getContext() == null || !exportInstance.getContext().isValid() ) break;

                    boolean isSelectAudio = msg.getData().getBoolean("IS USER SELECT AUDIO");
                    // Stored on the instance because the share flows do not act on it here;
                    // createZoeShare reads it later to decide between the busy toast and the
                    // share-via dialog.
                    exportInstance.mIsExportBusyCache = msg.getData().getBoolean("IS ZERO EXPORTING");
                    if(exportInstance.mPurpose == 1 && exportInstance.mIsExportBusyCache) {
                        exportInstance.showExportBusy();
                    } else {
                        if(isSelectAudio) {
                            Log.d(LOG_TAG, "QuerySelectAudioMessageHandler is user select music = true");
                            boolean SkipCheck = false;
                            exportInstance.createLegalDialog(exportInstance.mPurpose, SkipCheck);
                        } else {
                            Log.d(LOG_TAG, "QuerySelectAudioMessageHandler is user select music = false");
                            boolean SkipCheck = true;
                            exportInstance.createLegalDialog(exportInstance.mPurpose, SkipCheck);
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    Log.d(LOG_TAG, "QuerySelectAudioMessageHandler get unknown msg");
                    break;
            }
        }
    }
    /**
     * cancel export message handler
     */
    private static class CancelExportMessageHandler extends Handler {
        private final WeakReference<ExportUtils> mExportFunctionReference;
        public CancelExportMessageHandler(ExportUtils export) {
            mExportFunctionReference = new WeakReference<ExportUtils>(export);
        }

        @Override
        public void handleMessage(Message msg) {
            ExportUtils exportInstance = mExportFunctionReference.get();
            if( exportInstance == null || exportInstance.getContext() == null || !exportInstance.getContext().isValid() ) return;
            switch(msg.what) {
                // Any what 7 reply to the cancel request ends the flow with EXPORT_STATE_QUIT;
                // other codes are ignored.
                case 7:
                    LOG.log(Level.WARNING, "ExportZero, no export could be cancel");
                    exportInstance.setStateChanged(EXPORT_STATE_QUIT);
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * export message handler
     */
    private static class ExportMessageHandler extends Handler {
        private final WeakReference<ExportUtils> mExportFunctionReference;
        public ExportMessageHandler(ExportUtils export) {
            mExportFunctionReference = new WeakReference<ExportUtils>(export);
        }

        @Override
        public void handleMessage(Message msg) {
            ExportUtils exportInstance = mExportFunctionReference.get();
            if( exportInstance == null || exportInstance.getContext() == null || !exportInstance.getContext().isValid() ) return;
            switch(msg.what) {
                // Progress update, stored in mProgress so the cancel-confirm listeners can refuse
                // a cancel near the end. It reaches the progress dialog only when foreground
                // progress is on; at 99 or more the confirm buttons are disabled as well.
                case 6:
                    int progress = msg.getData().getInt("PROGRESS");
                    exportInstance.mProgress = progress;
                    Log.d(LOG_TAG, "ExportZero ExportMessageHandler get progress=" + progress);
                    if(exportInstance.getContext().isShowForegroundProgress()) {
                        ExportProgress.setProgress(progress);
                        if(progress >= 99.0f) {
                            ExportAlertDialog.disableBtns();
                        }
                    }
                    break;

                // Completion reply. A null path skips the 100% step and the saved toast, but the
                // flow still reaches EXPORT_STATE_PROGRESS_DONE with path, share and background
                // flags, which setStateChanged forwards to onExportComplete.
                case 7:
                    String path = msg.getData().getString("ZEROPATH");
                    boolean isShare = msg.getData().getBoolean("IS SHARE", false);
                    boolean isBackGoundExport = msg.getData().getBoolean("IS BACKGROUND EXPORTING", false);
                    Log.d(LOG_TAG, "ExportZero ExportMessageHandler get complete, path=" + path + ", isShare = " + isShare);
                    // complete the progress only if export finshed normally
                    if(path != null && exportInstance.getContext().getPackageContext() != null) {
                        ExportProgress.setProgress(100);
                        String msgP = exportInstance.getContext().getPackageContext().getResources().getString(R.string.saved_toast_message_twoline);
                        Toast.makeText(exportInstance.getContext().getActivity(), msgP, Toast.LENGTH_LONG).show();
                    }
                    exportInstance.setStateChanged(EXPORT_STATE_PROGRESS_DONE, path, isShare, isBackGoundExport);
                    break;

                // Busy reply: showExportBusy shows the toast and reports EXPORT_STATE_BUSY
                // followed by EXPORT_STATE_QUIT.
                case 8:
                    Log.d(LOG_TAG, "ExportZero ExportMessageHandler get busy");
                    exportInstance.showExportBusy();
                    break;
                // Error reply; error_id picks the toast text: 510 and 511 share the missing-source
                // message, 532 gets the hardware-resource message, and 520 or any other id the
                // bad-media message. No state change is reported for errors.
                case 9:
                    String filepath = msg.getData().getString("ZEROPATH");
                    int type = msg.getData().getInt("error_id");
                    Log.d(LOG_TAG, "ExportZero ExportMessageHandler get error=" + type);
                    if(exportInstance.getContext().getPackageContext() != null) {
                        String errorMsg = null;
                        switch(type) {
                        case 510:
                        case 511:
                            errorMsg = exportInstance.getContext().getPackageContext().getString(R.string.source_media_is_missing);
                            break;
                        case 520:
                            errorMsg = exportInstance.getContext().getPackageContext().getString(R.string.bad_media);
                            break;
                        case 532:
                            errorMsg = exportInstance.getContext().getPackageContext().getString(R.string.save_failure_hwresource);
                            break;
                        default:
                            errorMsg = exportInstance.getContext().getPackageContext().getString(R.string.bad_media);
                            break;
                        }
                        Toast.makeText(exportInstance.getContext().getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                    }
                    break;

                default:
                    super.handleMessage(msg);
                    Log.d(LOG_TAG, "ExportZero ExportMessageHandler get unknown msg");
                    break;
            }
        }
    }

    /**
     * query export status message handler
     */
    private static class QueryExportStateMessageHandler extends Handler {
        private final WeakReference<ExportUtils> mExportFunctionReference;
        public QueryExportStateMessageHandler(ExportUtils export) {
            mExportFunctionReference = new WeakReference<ExportUtils>(export);
        }

        @Override
        public void handleMessage(Message msg) {
            ExportUtils exportInstance = mExportFunctionReference.get();
            if( exportInstance == null || exportInstance.getContext() == null || !exportInstance.getContext().isValid() ) return;
            switch(msg.what) {
            // Status reply to a query. When a foreground export is already running, the progress
            // dialog is reopened and a new ExportMessageHandler is registered with the service so
            // later progress reaches this instance; a background export only informs the listener.
            case 10:
                boolean isExporting = msg.getData().getBoolean("IS ZERO EXPORTING");
                boolean isBackGoundExport = msg.getData().getBoolean("IS BACKGROUND EXPORTING");
                if(isExporting) {
                    Log.d(LOG_TAG, "ExportZero QueryExportStateMessageHandler isExporting = true");
                    Log.d(LOG_TAG, "ExportZero QueryExportStateMessageHandler isBackgroundExporting = " + isBackGoundExport);
                    if(!isBackGoundExport) {
                        Log.d(LOG_TAG, "ExportZero QueryExportStateMessageHandler show foreground export progress");
                        // Cleared so that back or the cancel button on the reopened progress
                        // dialog can raise the cancel confirmation again.
                        mProtectFlagForExportProgress = false;
                        exportInstance.setStateChanged(ExportUtils.EXPORT_STATE_PROGRESS);
                        ExportProgress.show(exportInstance.getContext().getActivity(), 0,
                                exportInstance.mExportProgressCancelListner, exportInstance.mExportProgressKeyListner);
                        exportInstance.mExportMessenger = new Messenger(new ExportMessageHandler(exportInstance));
                        IntentHelper.updateExportMessenger(exportInstance.getContext().getActivity(), exportInstance.mExportMessenger);
                        IntentHelper.switchExportZeroSpeedStatus(exportInstance.getContext().getActivity(), 3, null);
                        
                        LoadingProgress.dismiss();
                    }
                    // The listener hears about background and foreground exports alike, after any
                    // progress dialog has been shown.
                    if ( exportInstance.mQueryExporStatusListener != null ) {
                        exportInstance.mQueryExporStatusListener.isExporting(isBackGoundExport);
                    }
                } else {
                    Log.d(LOG_TAG, "ExportZero QueryExportStateMessageHandler isExporting = false");
                    if(exportInstance.mQueryExporStatusListener != null) {
                        exportInstance.mQueryExporStatusListener.notExporting();
                    }
                }
                break;

            // Reply about a previously saved file. Foreground progress is switched on unless
            // ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME is set, in which case exports run without
            // the progress dialog.
            case 11:
                Log.d(LOG_TAG, "ExportZero QueryExportStateMessageHandler show foreground progress = " + !ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME);
                exportInstance.getContext().setShowForegroundProgress( ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME? false : true );
                String lastSavedFileName = msg.getData().getString("LAST SAVED FILE NAME");
                Log.d(LOG_TAG, "ExportZero QueryExportStateMessageHandler lastSavedFileName = " + lastSavedFileName);
                // The test reduces to: a name came back and that file exists. Then no new export
                // runs; the flow reports QUIT and PROGRESS_DONE (without extras, so
                // onExportComplete is not called) and, for a share, sends the existing file. A
                // null name falls to the else branch.
                if((lastSavedFileName == null || (new File(lastSavedFileName)).exists()) && lastSavedFileName != null) {
                    exportInstance.setStateChanged(EXPORT_STATE_QUIT);
                    String msgP = exportInstance.getContext().getPackageContext().getResources().getString(R.string.saved_toast_message_twoline);
                    Toast.makeText(exportInstance.getContext().getActivity(), msgP, Toast.LENGTH_LONG).show();
                    exportInstance.setStateChanged(ExportUtils.EXPORT_STATE_PROGRESS_DONE);
                    if(exportInstance.isGoingToShare()) {
                        // query content uri if need to share
                        Uri mediaProviderUri = ZeroEditingApi.DEFAULT_LOAD_MEDIA_PROVIDER_URI;
                        if( FragmentInput.getCurrent() != null ) {
                            mediaProviderUri = FragmentInput.getCurrent().getMediaProviderUri();
                        }
                        Uri storeLocation = FileUtils.getFileContentUri(exportInstance.getContext().getActivity(), lastSavedFileName, mediaProviderUri, null);
                        Log.d(LOG_TAG, "ExportZero to get content uri = " + storeLocation + " from exist video=" + lastSavedFileName);
                        // mTempShareViaIntent was built by the share-via click listener with the
                        // chosen app's component; its stream extra is replaced here by the content
                        // URI of the existing file.
                        exportInstance.mTempShareViaIntent.putExtra(Intent.EXTRA_STREAM, storeLocation);
                        exportInstance.mTempShareViaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // For Flickr, need additonal info
                        exportInstance.mTempShareViaIntent = FileUtils.appendAdditionalInfoForShareViaFlickr(exportInstance.mTempShareViaIntent, storeLocation.toString() );
                        Log.d(LOG_TAG, "ExportZero QueryExportStateMessageHandler startActivity now");
                        exportInstance.getContext().getActivity().startActivity(exportInstance.mTempShareViaIntent);
                    }
                } else {
                    // No reusable file: a plain export asks for a file name through ExportDialog,
                    // whose OK listener starts the export; a share exports at once to
                    // mExportFilePath and hands the service the pending share intent.
                    if( ! exportInstance.isGoingToShare() ) {
                        Log.d(LOG_TAG, "ExportZero QueryExportStateMessageHandler export now");
                        // With no loaded project the file-name dialog is not shown and the flow
                        // stays at EXPORT_STATE_QUERY_FILE.
                        VideoEditorProject project = exportInstance.getContext().getHighlightViewManager().getVideoProject();
                        if(project != null) {
                            exportInstance.setStateChanged(EXPORT_STATE_INPUT_FILE_NAME);
                            ExportDialog.show(exportInstance.getContext().getActivity(), project.getName(), project.getZTheme(),
                                    exportInstance.mExportOptionsListener, exportInstance.mExportDialogNegativeClickListener,
                                    exportInstance.mExportDialogCancelListener);
                        }
                    } else {
                        Log.d(LOG_TAG, "ExportZero QueryExportStateMessageHandler share now");
                        // here set to be 720P
                        exportInstance.mExportViewSize = new Point(1280, 720);
                        exportInstance.mExportMessenger = new Messenger(new ExportMessageHandler(exportInstance));
                        // In the position where mExportOptionsListener passes scanExportFile, the
                        // share path always passes true, together with the pending share intent.
                        exportInstance.getContext().getHighlightViewManager().export(exportInstance.getContext().getActivity(), 
                                exportInstance.getContext().getID(), exportInstance.getContext().getTaskID(), 
                                exportInstance.mExportViewSize, 
                                exportInstance.mExportFilePath,
                                exportInstance.mExportQuality,
                                "com.htc.videohighlight.fragment.VideoHighlightFragment",
                                exportInstance.mExportMessenger, exportInstance.mTempShareViaIntent, true);
                        // Without foreground progress the share export runs with no dialog and the
                        // state is not advanced here.
                        if(exportInstance.getContext().isShowForegroundProgress()) 
                        {
                            mProtectFlagForExportProgress = false;
                            exportInstance.setStateChanged(ExportUtils.EXPORT_STATE_PROGRESS);
                            ExportProgress.show(exportInstance.getContext().getActivity(), 0,
                                    exportInstance.mExportProgressCancelListner, exportInstance.mExportProgressKeyListner);
                        }
                    }
                
                }
                // Dismissed on both branches so the loading spinner shown by _export or by the
                // share-via click is closed once the reply is handled.
                LoadingProgress.dismiss();
                break;

            default:
                super.handleMessage(msg);
                Log.d(LOG_TAG, "ExportZero QueryExportStateMessageHandler get unknown msg");
                break;
            }
        }
    }

    /**
     * Export reply handler used when the activity is an ExportFromZoe: besides updating progress
     * and state, it relays the outcome to the caller's Messenger and finishes the activity with
     * RESULT_OK on completion, busy, error, and on progress when no foreground dialog is shown.
     */
    private static final class ZoeExportMessageHandler extends Handler {
        private final WeakReference<ExportUtils> mExportFunctionReference;
        /**
         * Set to null after the first RemoteException, so later broadcasts from this handler are
         * skipped.
         */
        private Messenger mZoeExportMessenger;
        ZoeExportMessageHandler(ExportUtils export, Messenger zoeExportMessenger) {
            mExportFunctionReference = new WeakReference<ExportUtils>(export);
            mZoeExportMessenger = zoeExportMessenger;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ExportUtils exportInstance = mExportFunctionReference.get();
            if( exportInstance == null || exportInstance.getContext() == null || !exportInstance.getContext().isValid() ) return;
            switch (msg.what) {
            case 6:
                int progress = msg.getData().getInt("PROGRESS");
                exportInstance.mProgress = progress;
                Log.d(LOG_TAG, "ExportZero ZoeExportMessageHandler get progress=" + progress);

                if(exportInstance.getContext().isShowForegroundProgress()) 
                {
                    ExportProgress.setProgress(progress);
                    if(progress >= 99.0f) 
                    {
                        ExportAlertDialog.disableBtns();
                    }
                }
                else
                {
                    // Without a foreground progress dialog the activity is finished with RESULT_OK
                    // on the first progress reply; finishActivity ignores later calls once the
                    // activity is finishing.
                    finishActivity(exportInstance.getContext().getActivity(), Activity.RESULT_OK);    
                }
                break;
    
            case 7:
                String path = msg.getData().getString("ZEROPATH");
                boolean isShare = msg.getData().getBoolean("IS SHARE", false);
                boolean isBackGoundExport = msg.getData().getBoolean("IS BACKGROUND EXPORTING", false);
                Log.d(LOG_TAG, "ExportZero ZoeExportMessageHandler get complete, path=" + path + ", isShare = " + isShare);
                // complete the progress only if export finshed normally
                if(path != null && exportInstance.getContext().getPackageContext() != null) {
                    ExportProgress.setProgress(100);
                }
                exportInstance.setStateChanged(EXPORT_STATE_PROGRESS_DONE, path, isShare, isBackGoundExport);
    
                // The caller gets code 1 with the path when a path came back, and code 2 when it
                // is null or empty; code 3 is used below for busy and error replies.
                if (TextUtils.isEmpty(path)) {
                    broadcast(2, path);
                } else {
                    broadcast(1, path);
                }
    
                finishActivity(exportInstance.getContext().getActivity(), Activity.RESULT_OK);
    
                break;
            case 8:
                Log.d(LOG_TAG, "ExportZero ZoeExportMessageHandler get busy");
                broadcast(3, null);
                finishActivity(exportInstance.getContext().getActivity(), Activity.RESULT_OK);
                break;
    
             case 9:
                String filepath = msg.getData().getString("ZEROPATH");
                boolean isBackGoundExport2 = msg.getData().getBoolean("IS BACKGROUND EXPORTING", false);
                int type = msg.getData().getInt("error_id");
                Log.d(LOG_TAG, "ExportZero ZoeExportMessageHandler get error=" + type);
                // Errors also reach PROGRESS_DONE, with isShare false, so the listener's
                // onExportComplete is called with the failing path.
                exportInstance.setStateChanged(EXPORT_STATE_PROGRESS_DONE, filepath, false, isBackGoundExport2);
                
                broadcast(3, filepath);
                finishActivity(exportInstance.getContext().getActivity(), Activity.RESULT_OK);
                break;
            default:
                break;
            }
    
        }

        /**
         * Sends one message whose what is the outcome code and whose data holds file_path;
         * obtain() takes a Message from the pool.
         */
        private void broadcast(int type, String filename) {
            Log.d(LOG_TAG, "ExportZero broadcast: " + type + "  filename: " + filename);
            if (mZoeExportMessenger != null) {
                Message msg = Message.obtain();
                msg.what = type;
                Bundle data = new Bundle();
                data.putString("file_path", filename);
                msg.setData(data);
                try {
                    mZoeExportMessenger.send(msg);
                } catch (RemoteException e) {
                    Log.w(LOG_TAG, "" + e, e);
                    mZoeExportMessenger = null;
                }
            }
        }
    }

    /**
     * handles the export status reply when exporting from Zoe
     */
    private static class ZoeEpxortQueryExportHandler extends Handler {
        private WeakReference<ExportUtils> mExportUtilsRef;
        private String mFilename;

        /**
         * Keeps the target file name from exportFromZoe so the status reply can start the export
         * with it directly.
         */
        ZoeEpxortQueryExportHandler(ExportUtils exportUtils, String filename) {
            mExportUtilsRef = new WeakReference<ExportUtils>(exportUtils);
            mFilename = filename;
        }

        @Override
        public void handleMessage(Message msg) {
            ExportUtils exportInstance = mExportUtilsRef.get();
            if( exportInstance == null || exportInstance.getContext() == null || !exportInstance.getContext().isValid() ) return;
            switch (msg.what) {
            // On the what 11 reply the export starts at once with the stored name, skipping the
            // saved-file reuse check and the file-name dialog that QueryExportStateMessageHandler
            // uses.
            case 11:
                Log.d(LOG_TAG, "ExportZero ZoeEpxortQueryExportHandler show foreground progress = " + !ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME);
                exportInstance.getContext().setShowForegroundProgress(ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME? false : true);
                exportInstance.mExportOptionsListener.onExportOptions(mFilename);
                break;
            default:
                break;
            }
        }
    }

    /**
     * False for a null context; otherwise decided by the runtime type of the context's activity.
     */
    private static boolean isExportFromZoe(ExportContext exportContext) {
        return (exportContext != null)? (exportContext.getActivity() instanceof ExportFromZoe) : false;
    }

    /**
     * Skips activities that are already finishing or destroyed, so a later outcome message does
     * not set a result or finish the activity a second time.
     */
    private static void finishActivity(Activity activity, int resultCode) {
        if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.setResult(resultCode);
            activity.finish();
        }
    }

    /**
     * Share length cap in seconds; isDurationOK adds the one-second threshold below before
     * comparing.
     */
    private static final int SHARE_LIMITED_DURATION_IN_SEC = 40;
    private static final int SHARE_LIMITED_DURATION_THRESHOLD_IN_SEC = 1;
    /**
     * False when no project is loaded. When the cap applies, the limit is (40 + 1) s = 41000 ms: a
     * 41000 ms project passes, a 41001 ms project fails and _share shows the trim dialog. Without
     * the cap any length passes.
     */
    public boolean isDurationOK(){
        boolean roughly_ok = false;
        if(HighlightViewManager.getVideoProject()==null){
            Log.d(LOG_TAG, "[isDurationOK]error !, getVideoProject is null ");
            return roughly_ok;
        }
        // The cap applies when this build's package name equals the first name or the named share
        // package is installed on the device.
        boolean isZoePackageExist = ZeroEditingPublicResource.PACKAGE_NAME.equals("com.htc.zero") || SystemUtils.isPackageExisted(getContext().getActivity(), "com.htc.zero.SHARE_ZERO");
        
        if(isZoePackageExist){
            long duration = HighlightViewManager.getVideoProject().getProjectDuration(); //ms
            // the limit setting is read, but the fixed limit plus threshold is applied
            VHWrapSettings.System.getInt(getContext().getActivity().getContentResolver(), "com.htc.csshare.VIDEO_DURATION_LIMIT", SHARE_LIMITED_DURATION_IN_SEC);
            if( duration <= TimeUnit.SECONDS.toMillis(SHARE_LIMITED_DURATION_IN_SEC + SHARE_LIMITED_DURATION_THRESHOLD_IN_SEC)){
                roughly_ok = true;
            }
        }
        else{
            roughly_ok = true;
        }
        
        return roughly_ok;
    }
    
    /**
     * Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900000.
     */
    public static long MAX_EXPORT_DURATION = 15*60*1000;
    public boolean beShare2ShoeBox = false;
    /**
     * Share step that runs with the prepared JSON script. A null script only shows the
     * missing-source toast; otherwise the export info is broadcast, and the share-via dialog opens
     * only when no broadcast was sent.
     */
    public void asyncShare(boolean skipIntroductionBroadcastOnZero, String script_json, String projectXML, String editorXML, Uri[] localSharedUris) {
        if( script_json == null ) {
            String toastMSG = getContext().getPackageContext().getResources().getString(R.string.source_media_is_missing);
            Toast.makeText(getContext().getActivity(), toastMSG, Toast.LENGTH_LONG).show();
        } else {
            boolean bBroadcast = false;
            // bBroadcast starts false, so this block runs on every call whatever
            // skipIntroductionBroadcastOnZero holds.
            if(skipIntroductionBroadcastOnZero || !bBroadcast ) {
                Log.d(LOG_TAG, "ExportZero/ShareZero Skip launchIntroductionBroadcastOnZero");
                Log.d(LOG_TAG, "ExportZero/ShareZero launchBroadcastOnZero");
                Bundle bundle = FileUtils.getExportInfo(getContext().getActivity(), 
                        HighlightViewManager.getVideoProject() , script_json, projectXML, editorXML);
                if(bundle != null) {
                    // add additional data into bundle such as localSharedUris
                    bundle.putSerializable(BUNDLE_KEY_LOCAL_SHARED_URIS, localSharedUris);
                    bBroadcast = IntentHelper.launchBroadcastOnZero(getContext().getActivity(), bundle);
                } else {
                    LOG.log(Level.WARNING, "Fail to quert export info");
                }
            }
            // A null export-info bundle and a false return from launchBroadcastOnZero both fall
            // through to the share-via dialog.
            if(bBroadcast == false) {
                Log.d(LOG_TAG, "ShareZero going to create createZoeShare");
                createZoeShare(null);
            }
        }
    }

    /**
     * Reads the whole file at the given path and returns it re-serialized through JSONObject. On
     * an I/O error before the text is built it returns null; on invalid JSON it returns the raw
     * file text, since mResponse is assigned before parsing.
     */
    public String mReadJsonData(String params)
    {
        JSONObject json = null;
        String mResponse = null;
        try {
            File f = new File(params);
            FileInputStream is = new FileInputStream(f);
            // available() is taken as the file length, sizing the buffer that one read call fills.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            mResponse = new String(buffer);

            json = new JSONObject(mResponse);
            mResponse = json.toString();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return mResponse;
    }

    /**
     * State numbers passed to setStateChanged and on to QueryExportStatusListener.onState; they
     * roughly follow the flow: quality, legal query and dialog, file query and name, progress
     * start, progress, done, cancel confirmation, cancel quit, quit, share-via, share-via
     * selected, trim and busy.
     */
    public static int EXPORT_STATE_QUALITY = 0;
    public static int EXPORT_STATE_QUERY_LEGAL = 1;
    public static int EXPORT_STATE_LEGAL = 2;
    public static int EXPORT_STATE_QUERY_FILE = 3;
    public static int EXPORT_STATE_INPUT_FILE_NAME = 4;
    public static int EXPORT_STATE_PROGRESS_START = 5;
    public static int EXPORT_STATE_PROGRESS = 6;
    public static int EXPORT_STATE_PROGRESS_DONE = 7;
    public static int EXPORT_STATE_CANCEL_COMFIRM = 8;
    public static int EXPORT_STATE_CANCEL_COMFIRM_QUIT = 9;
    public static int EXPORT_STATE_QUIT = 10;
    public static int EXPORT_STATE_SHARE_VIA = 11;
    public static int EXPORT_STATE_SHARE_VIA_SELECTED = 12;
    public static int EXPORT_STATE_TRIM = 13;
    public static int EXPORT_STATE_BUSY = 14;
    
    // current export status
    protected QueryExportStatusListener mQueryExporStatusListener = null;

    /**
     * Told true when an export starts from the file-name dialog, and false when that dialog is
     * dismissed by its negative button or cancelled.
     */
    public interface VirtualKeyBoardHiddenListener {
        void action(boolean hidden);
    }
    protected VirtualKeyBoardHiddenListener mKeyBoardHiddenListener = null;

    /**
     * Target path of the last export or share; sent with every status query and used by the share
     * path as the export destination.
     */
    private String mExportFilePath = null;
    /**
     * 0 or 1, chosen in the quality dialog; share() resets it to 0 before querying.
     */
    private int mExportQuality = 0;
    /**
     * Messenger handed to the service for export replies; replaced on each export start or
     * listener attach, and cleared when the listener is detached.
     */
    private Messenger mExportMessenger = null;
    private Point mExportViewSize = null;
    private Messenger mQueryLegalAudioMessenger;
    /**
     * export FROM zoe
     */
    private String mZoeExportFilePath;
    /**
     * Caller's Messenger from exportFromZoe, passed to each ZoeExportMessageHandler so the export
     * outcome reaches the caller.
     */
    private Messenger mZoeExportMessenger;
    
    /**
     * Starts the export once a file path is known, either from the file-name dialog or from
     * ZoeEpxortQueryExportHandler. The reply handler follows the activity type:
     * ZoeExportMessageHandler for ExportFromZoe, ExportMessageHandler otherwise.
     */
    ExportDialog.ExportOptionsListener mExportOptionsListener = new ExportDialog.ExportOptionsListener() {
        @Override
        public void onExportOptions(String filePath) {
            if( getContext() == null || !getContext().isValid() ) return;
            if( getContext().getHighlightViewManager() == null ) {
                Log.d(LOG_TAG, "ExportZero going to mPreviewThread.export, but mPreviewThread = null");
            }
            Log.d(LOG_TAG, "ExportZero going to mPreviewThread.export with filePath = " + filePath );
            // here set to be 720P
            mExportViewSize = new Point(1280, 720);
            if(isExportFromZoe(mExportContext)) {
                mExportMessenger = new Messenger(new ZoeExportMessageHandler(ExportUtils.this, mZoeExportMessenger));
            } else {
                mExportMessenger = new Messenger(new ExportMessageHandler(ExportUtils.this));
            }
            boolean scanExportFile = true;
            // Exports for the ExportFromZoe activity pass scanExportFile false; all others pass
            // true.
            if( isExportFromZoe( mExportContext ) ) {
                scanExportFile = false;
            }
            getContext().getHighlightViewManager().export(getContext().getActivity(), getContext().getID(), getContext().getTaskID(), mExportViewSize, filePath, 
                    mExportQuality 
                    , "com.htc.videohighlight.fragment.VideoHighlightFragment", 
                    mExportMessenger, null, scanExportFile);
            // Stored after the export call so later status queries and the share path use this
            // path.
            mExportFilePath = filePath;
            setStateChanged(EXPORT_STATE_PROGRESS_START);
            // With foreground progress on, PROGRESS_START is followed at once by PROGRESS and the
            // progress dialog; otherwise the state stays at PROGRESS_START until a reply arrives.
            if(getContext().isShowForegroundProgress()) 
            {
                mProtectFlagForExportProgress = false;
                setStateChanged(EXPORT_STATE_PROGRESS);
                ExportProgress.show(getContext().getActivity(), 0, mExportProgressCancelListner, mExportProgressKeyListner );
            }
            if(mKeyBoardHiddenListener != null) {
                mKeyBoardHiddenListener.action(true);
            }
            // The name dialog closes only after the export has been started, so its path is
            // already stored.
            ExportDialog.dismiss();
        }
    };
    /**
     * Dismissing the name dialog restores the keyboard listener with false and ends the flow with
     * QUIT; no export was started.
     */
    DialogInterface.OnClickListener mExportDialogNegativeClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(mKeyBoardHiddenListener != null) {
                mKeyBoardHiddenListener.action(false);
            }
            ExportDialog.dismiss();
            setStateChanged(EXPORT_STATE_QUIT);
        }
    };
    /**
     * Back or outside-touch cancel behaves like the negative button: keyboard listener told false,
     * dialog dismissed, state QUIT.
     */
    DialogInterface.OnCancelListener mExportDialogCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if(mKeyBoardHiddenListener != null) {
                mKeyBoardHiddenListener.action(false);
            }
            ExportDialog.dismiss();
            setStateChanged(EXPORT_STATE_QUIT);
        }
    };

    /**
     * Leaves the context null when given a null or invalid one, so the guarded methods do nothing.
     */
    public ExportUtils(ExportContext context) {
        if(context != null && context.isValid()) {
            this.setContext(context);
        }
    }

    /**
     * Entry point for a user export. Unless the stored skip setting is set, scans the project's
     * media and shows the 2K confirmation when any video item has more pixels than
     * ApiService.VIDEO_2K_SIZE; both paths end at the quality dialog. Example: a 1920 x 1080 item
     * counts 2073600 pixels against that limit.
     */
    public void export() {
        if( getContext() == null || !getContext().isValid() ) return;
            boolean skip2KWarning = VHWrapSettings.System.getBoolean(getContext().getPackageContext()
                    .getContentResolver(), "com.htc.zeroediting.SKIP_2K_WARNING", false);
            boolean show2KWarning = false;
            if (skip2KWarning) {
                Log.d(LOG_TAG, "[2K VIDEO] skip show 2k confirm dialog");
            } else {
                try {
                    VideoEditorProject project = HighlightViewManager.getVideoProject();
                    // Any exception here, including a missing project or editor, is logged and
                    // treated as no 2K item, so the quality dialog still appears.
                    List<MediaItem> items = project.getVideoEditor().getAllMediaItems();
                    for (MediaItem item : items) {
                        if (item instanceof MediaVideoItem) {
                            int size = item.getWidth() * item.getHeight();
                            if (size > ApiService.VIDEO_2K_SIZE) {
                                Log.d(LOG_TAG, "[2K VIDEO] MediaItems contains 2K video."
                                        + " mediaItem path: " + item.getFilename() + " w: "
                                        + item.getWidth() + " h: " + item.getHeight());
                                show2KWarning = true;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, "[2K VIDEO] check contain 2K video fail by " + e);
                }
            }
            if (show2KWarning) {
                ExportConfirm2KDialog.show(getContext().getActivity(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ticking the checkbox stores the skip setting, so later exports skip the
                        // media scan and go straight to the quality dialog.
                        if (ExportConfirm2KDialog.getCheckbox()) {
                            VHWrapSettings.System.putBoolean(getContext().getActivity()
                                    .getContentResolver(),
                                    "com.htc.zeroediting.SKIP_2K_WARNING", true);
                        }
                        showQualityDialog();
                    }

                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining the warning takes the same path as cancelling the quality
                        // dialog and ends at EXPORT_STATE_QUIT.
                        mCancelQualityListener.onCancel(dialog);
                    }

                });
            } else {
                showQualityDialog();
            }
    }
    
    /**
     * show quality selection dialog
     */
    private void showQualityDialog() {
        // The quality choice then leads to QueryLegalAudio(1) in mSelectQualityListnerener, so the
        // legal check comes after quality selection.
        if (getContext() == null || !getContext().isValid())
            return;
        setStateChanged(EXPORT_STATE_QUALITY);
        ExportQualityDialog.show(getContext().getActivity(), mSelectQualityListnerener, mCancelQualityListener);
    }
    

    /**
     * Second export stage, run after the legal check: requires SPACE_FOR_EXPORT_ZERO_IN_MB free,
     * then shows a loading spinner and asks the service for the export status;
     * QueryExportStateMessageHandler decides what happens next and dismisses the spinner.
     */
    public void _export()
    {
        if( getContext() == null || !getContext().isValid() ) return;
        String project_path = null;
        if(getContext().getHighlightViewManager().getVideoProject()!=null){
            project_path = getContext().getHighlightViewManager().getVideoProject().getPath();
        }
        Log.d(LOG_TAG, "ExportZero going to CheckSDcardSize.isAvailableSpace");
        String errorMsg = getContext().getPackageContext().getResources().getString(R.string.out_of_storage);
        if(CheckStorageSize.isAvailableSpace(getContext().getActivity(), SPACE_FOR_EXPORT_ZERO_IN_MB, errorMsg)) {
            Log.d(LOG_TAG, "ExportZero going to create ExportOptionsDialog");
            VideoEditorProject project = getContext().getHighlightViewManager().getVideoProject();
            // Without a project nothing is queried and the state is left at
            // EXPORT_STATE_QUERY_LEGAL or EXPORT_STATE_LEGAL.
            if(project == null) {
                Log.d(LOG_TAG, "ExportZero check project == null");
            } else {
                String eventId = getContext().getHighlightViewManager().getEventId();
                LoadingProgress.show(getContext().getActivity());
                // Created once and reused by queryExporStatus and by the share-via path, so all
                // status replies reach the same handler.
                if(mQueryExportStateMessenger == null) {
                    mQueryExportStateMessenger = new Messenger(new QueryExportStateMessageHandler(this));
                }
                // Marks this as a plain export so the what 11 reply opens the file-name dialog
                // rather than starting a share.
                setGoingToShare(false);
                setStateChanged(EXPORT_STATE_QUERY_FILE);
                IntentHelper.queryExporStatus(getContext().getActivity(), mExportFilePath, project_path, eventId, 1, mQueryExportStateMessenger, false );
            }
        }
    }

    /**
     * Share entry point: resets quality to 0 and starts the legal-audio query with purpose 3 when
     * the introduction broadcast is skipped, 2 otherwise.
     */
    public void share(boolean skipIntroductionBroadcastOnZero)
    {
        Log.d(LOG_TAG, "QuerySelectAudioMessageHandler share()");
        
        mExportQuality = 0;
        if(skipIntroductionBroadcastOnZero) {
            QueryLegalAudio(3);
        } else {
            QueryLegalAudio(2);
        }
    }

    /**
     * Second share stage: a project longer than isDurationOK allows gets the trim dialog;
     * otherwise a ShareAsyncTask runs with an empty Bundle. With no project nothing happens.
     */
    public void _share(boolean skipIntroductionBroadcastOnZero)
    {
        if( getContext() == null || !getContext().isValid() ) return;
        if(HighlightViewManager.getVideoProject() != null)
        {
            if( ! isDurationOK() )
            {
                showTrimDialg();
            }
            else
            {
                Log.d(LOG_TAG, "ExportZero/ShareZero force to skip launchIntroductionBroadcastOnZero? =" + skipIntroductionBroadcastOnZero);
                Bundle bundle = new Bundle(); // empty bundle
                new ShareAsyncTask(getContext().getActivity(), ExportUtils.this, skipIntroductionBroadcastOnZero).execute(bundle);
            }
        }
    }

    // export from Zoe
    public void exportFromZoe(String zoeExportFilePath, Messenger zoeExportMessenger) {
        if( getContext() == null || !getContext().isValid() ) return;
        // A null or empty path ends the call with no state change and no message to the caller.
        if (!TextUtils.isEmpty(zoeExportFilePath)) {
            mZoeExportFilePath = zoeExportFilePath;
            mZoeExportMessenger = zoeExportMessenger;
            // Purpose 4 makes the legal step continue into _exportFromZoe.
            QueryLegalAudio(4);
        }
    }

    // export from Zoe
    public void _exportFromZoe() {
        if( getContext() == null || !getContext().isValid() ) return;
        Log.d(LOG_TAG, "ExportZero going to CheckSDcardSize.isAvailableSpace");
        String errorMsg = getContext().getPackageContext().getResources().getString(R.string.out_of_storage);
        if(CheckStorageSize.isAvailableSpace(getContext().getActivity(), SPACE_FOR_EXPORT_ZERO_IN_MB, errorMsg)) {
            Log.d(LOG_TAG, "ExportZero going to create ExportOptionsDialog");
            VideoEditorProject project = getContext().getHighlightViewManager().getVideoProject();
            if(project == null) {
                Log.d(LOG_TAG, "ExportZero check project == null");
            } else {
                // Same storage check as _export, but the status reply goes to
                // ZoeEpxortQueryExportHandler with the stored target name.
                String path = null;
                if(getContext().getHighlightViewManager().getVideoProject() != null) {
                    path = getContext().getHighlightViewManager().getVideoProject().getPath();
                }
                String eventId = getContext().getHighlightViewManager().getEventId();
                Messenger messenger = new Messenger(new ZoeEpxortQueryExportHandler(ExportUtils.this, mZoeExportFilePath));
                // Clears the project's last saved file name and writes the project XML before the
                // status query; a write failure is printed and the query still runs.
                if(getContext().getHighlightViewManager().getVideoProject() != null) {
                    getContext().getHighlightViewManager().getVideoProject().setLastSavedFileName(null);
                    try {
                        getContext().getHighlightViewManager().getVideoProject().saveToXml();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                setStateChanged(EXPORT_STATE_QUERY_FILE);
                // Sent with mZoeExportFilePath and true as the final argument, where _export sends
                // mExportFilePath and false.
                IntentHelper.queryExporStatus(getContext().getActivity(), mZoeExportFilePath, path, eventId, 1, messenger, true);
            }
        }
    }

    /**
     * Attaching registers a new ExportMessageHandler with the service so replies for an export
     * already running reach this instance; detaching with null only drops the local Messenger
     * reference.
     */
    public void attachExportStatusListener(QueryExportStatusListener listner) {
        mQueryExporStatusListener = listner;
        if(listner == null) {
            mExportMessenger = null;
        } else if(getContext() != null && getContext().isValid()) {
            mExportMessenger = new Messenger(new ExportMessageHandler(ExportUtils.this));
            IntentHelper.updateExportMessenger(getContext().getActivity(), mExportMessenger);
        }
    }

    /**
     * Passes 0 where the export and share paths pass 1, and reuses the shared query Messenger;
     * does nothing without a valid context.
     */
    public void queryExporStatus() {
        if( getContext() != null && getContext().isValid() ) {
            String project_path = null;
            if(getContext().getHighlightViewManager().getVideoProject()!=null){
                project_path = getContext().getHighlightViewManager().getVideoProject().getPath();
            }
            String eventId = getContext().getHighlightViewManager().getEventId();
            if(mQueryExportStateMessenger == null) {
                mQueryExportStateMessenger = new Messenger(new QueryExportStateMessageHandler(this));
            }
            IntentHelper.queryExporStatus(getContext().getActivity(), mExportFilePath, project_path, eventId, 0, mQueryExportStateMessenger, false);
        }
    }
    
    /**
     * Shown when isDurationOK fails; its positive button opens video settings with the project's
     * current values and its cancel ends at QUIT.
     */
    public void showTrimDialg() {
        setStateChanged(EXPORT_STATE_TRIM);
        Ready2ShareAlertDialog.show(getContext().getActivity(), mReady2SharePostiveClickListner, mReady2ShareCancelListner);
    }

    public ExportContext getContext() {
        return mExportContext;
    }

    public void setContext(ExportContext context) {
        this.mExportContext = context;
    }

    public void setVirtualKeyBoardHiddenListner(VirtualKeyBoardHiddenListener listner) {
        mKeyBoardHiddenListener = listner;
    }

    public void setGoingToShare(boolean flag){
        mGoingToShare = flag;
    }
    
    public boolean isGoingToShare(){
        return mGoingToShare;
    }
    /**
     * Created lazily by whichever status query runs first and kept for later ones.
     */
    private Messenger mQueryExportStateMessenger;

    /**
     * Start the service to query legal audio for the current event
     */
    private void QueryLegalAudio(int purpose) {
        // mPurpose must be set before the query goes out, because the reply handler reads it to
        // choose the next step.
        mPurpose = purpose;
        mQueryLegalAudioMessenger = null;
        // A new handler is made per query; a reply to an earlier query still reaches its own
        // handler but reads the current mPurpose.
        mQueryLegalAudioMessenger = new Messenger(new QuerySelectAudioMessageHandler(this));
        sendQueryAudio(getContext().getPackageContext());
    }
    
    /**
     * Starts ApiService in the package named by ZeroEditingPublicResource.PACKAGE_NAME with op 22,
     * the event id and the reply Messenger; QuerySelectAudioMessageHandler handles the what 10
     * answer.
     */
    private void sendQueryAudio(Context context) {
        setStateChanged(EXPORT_STATE_QUERY_LEGAL);
        Intent zi = new Intent();
        zi.setClassName(ZeroEditingPublicResource.PACKAGE_NAME, "com.htc.zeroediting.service.ApiService");
        zi.putExtra("op", 22);
        zi.putExtra("eventId", getContext().getHighlightViewManager().getEventId());
        zi.putExtra("MESSENGER", mQueryLegalAudioMessenger);
        context.startService(zi);
    }

    /**
     * Runs the purpose's second stage directly or shows LegalDialog, whose positive button repeats
     * the same dispatch from mPurpose. A purpose outside 1 to 4 with skipping allowed does nothing
     * and leaves the state at QUERY_LEGAL.
     */
    private void createLegalDialog(int purpose, boolean SkipCheck) {
        boolean isSkip = VHWrapSettings.System.getBoolean(getContext().getPackageContext().getContentResolver(), "com.htc.zeroediting.LEGAL_INFORMATION",
                false);
        Log.d(LOG_TAG, "createLegalDialog = " + isSkip);
        if(isSkip || SkipCheck) {
            if(1 == purpose) {
                _export();
            } else if(2 == purpose) {
                Log.d(LOG_TAG, "ExportZero/ShareZero PURPOSE_SHARE");
                _share(false);
            } else if(3 == purpose) {
                Log.d(LOG_TAG, "ExportZero/ShareZero PURPOSE_SHARE_WITHOUT_INTRODUCTION");
                _share(true);
            } else if(4 == purpose) {
                Log.d(LOG_TAG, "ExportZero/ShareZero PURPOSE_SAVE_FROM_ZOE");
                _exportFromZoe();
            }
        } else {
            setStateChanged(EXPORT_STATE_LEGAL);
            LegalDialog.show(getContext().getActivity(), purpose, mLegalDlgPostiveClickListner, mLegalDlgNegtiveClickListner);
        }
    }


    /**
     * Static, so shared by all instances: set once the cancel confirmation's No button or cancel
     * has reopened progress, and reset by showAlertDialog.
     */
    public static boolean mProtectFlagForExportAlertDialog=false;
    /**
     * Confirming cancellation asks the manager to cancel and reports CANCEL_COMFIRM_QUIT; the
     * cancel reply later reports QUIT. Example: mProgress 98 cancels, 99 ignores the press.
     */
    DialogInterface.OnClickListener mExportAlertPostiveClickListner = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if( getContext() == null || !getContext().isValid() ) return;
            if(mProgress >= 99.0f) return;
            getContext().getHighlightViewManager().cancelExportVideoHighlight(getContext().getActivity(), new Messenger(new CancelExportMessageHandler(ExportUtils.this)));
            setStateChanged(EXPORT_STATE_CANCEL_COMFIRM_QUIT);
        }
    };
    /**
     * Declining returns to the progress dialog when foreground progress is on; reopening it also
     * clears mProtectFlagForExportProgress so back or cancel can raise the confirmation again.
     */
    DialogInterface.OnClickListener mExportAlertNegativeClickListner = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if( getContext() == null || !getContext().isValid() ) return;
            if(mProgress >= 99.0f) return;
            if(getContext().isShowForegroundProgress()) 
            {
                if(mProtectFlagForExportAlertDialog)//there should no more than one popup dialog. if there's one, ignore it.
                {
                    Log.d(LOG_TAG, "ExportZero Dialog unexpected in onClick");
                    return;
                }
                mProtectFlagForExportAlertDialog = true;
                Log.d(LOG_TAG, "ExportZero Dialog mExportAlertNegativeClickListner++ ");
                mProtectFlagForExportProgress = false;
                setStateChanged(ExportUtils.EXPORT_STATE_PROGRESS);
                ExportProgress.show(getContext().getActivity(), 0, mExportProgressCancelListner, mExportProgressKeyListner);
                Log.d(LOG_TAG, "ExportZero Dialog mExportAlertNegativeClickListner-- ");
            }
            ExportAlertDialog.dismiss();
        }
    };
    /**
     * Same as the No button, but the alert is dismissed before the guard flag is checked, so a
     * repeated cancel still closes the dialog.
     */
    DialogInterface.OnCancelListener mExportAlertCancelListner = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if( getContext() == null || !getContext().isValid() ) return;
            if(mProgress >= 99.0f) return;

            ExportAlertDialog.dismiss();
            if(getContext().isShowForegroundProgress())
            {
                if(mProtectFlagForExportAlertDialog)//there should no more than one popup dialog. if there's one, ignore it.
                {
                    Log.d(LOG_TAG, "ExportZero Dialog unexpected in onClick");
                    return;
                }
                mProtectFlagForExportAlertDialog = true;
                Log.d(LOG_TAG, "ExportZero Dialog mExportAlertCancelListner++ ");
                mProtectFlagForExportProgress = false;
                setStateChanged(ExportUtils.EXPORT_STATE_PROGRESS);
                ExportProgress.show(getContext().getActivity(), 0, mExportProgressCancelListner, mExportProgressKeyListner);
                Log.d(LOG_TAG, "ExportZero Dialog mExportAlertCancelListner-- ");
            }
        }
    };

    /**
     * to show an AlertDialog which will have pleasure "Yes" & "No" options
     */
    DialogInterface.OnClickListener mExportProgressCancelListner = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Both the progress dialog's button and a back key release lead to showAlertDialog.
            if( getContext() == null || !getContext().isValid() ) return;
            showAlertDialog();
        }
    };

    /**
     * hide export progress and continue export when press back key
     */
    DialogInterface.OnKeyListener mExportProgressKeyListner = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Media keys are reported as handled; back opens the confirmation only on ACTION_UP
            // and is still reported unhandled, like every other key.
            boolean handled = false;
            if (RemoteController.isMediaKeyCode(keyCode)) {
                // ignore multimedia button.
                handled = true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                if(event.getAction() == KeyEvent.ACTION_UP) {
                    if( getContext() == null || !getContext().isValid() ) return false;
                    showAlertDialog();
                }
            }
            return handled;
        }
    };

    /**
     * show an AlertDialog which will have pleasure "Yes" & "No" options
     */
    public static boolean mProtectFlagForExportProgress=false;
    /**
     * Swaps the progress dialog for the cancel confirmation. The static
     * mProtectFlagForExportProgress lets only one confirmation open until progress is shown again,
     * and mProtectFlagForExportAlertDialog is cleared so one No or cancel can reopen progress.
     */
    public void showAlertDialog() {
        if( getContext() == null || !getContext().isValid() ) return;
        if(mProtectFlagForExportProgress)//there should no more than one popup dialog. if there's one, ignore it.
        {
            Log.d(LOG_TAG, "ExportZero Dialog unexpected in showAlertDialog");
            return;
        }
        mProtectFlagForExportProgress=true;
        Log.d(LOG_TAG, "ExportZero Dialog showAlertDialog++ ");
        mProtectFlagForExportAlertDialog=false;
        setStateChanged(EXPORT_STATE_CANCEL_COMFIRM);
        ExportAlertDialog.show(getContext().getActivity(), mExportAlertPostiveClickListner, mExportAlertNegativeClickListner, mExportAlertCancelListner);
        ExportProgress.dismiss();
        Log.d(LOG_TAG, "ExportZero Dialog showAlertDialog-- ");
    }

    /**
     * Asks the PackageManager for the package info; NameNotFoundException means the package is
     * absent. Null arguments return false.
     */
    public boolean isPackageExists(Context context, String targetPackage) {
        boolean ret = false;
        if( context == null || targetPackage == null ) {
            return ret;
        }
        PackageManager pm=context.getPackageManager();
        try {
            pm.getPackageInfo(targetPackage,PackageManager.GET_META_DATA); 
            ret = true;
        } catch (PackageManager.NameNotFoundException e) {
            return ret;
        }
        return ret;
    }

    /**
     * Reports BUSY and then QUIT back to back, so the listener sees both states in that order.
     */
    private void showExportBusy() {
        Log.d(LOG_TAG, "ExportZero get busy");
        String toastMSG = getContext().getPackageContext().getResources().getString(R.string.export_busy);
        Toast.makeText(getContext().getActivity(), toastMSG, Toast.LENGTH_LONG).show();
        setStateChanged(EXPORT_STATE_BUSY);
        setStateChanged(EXPORT_STATE_QUIT);
    }

    /**
     * Uses the busy flag cached from the last audio query reply; anchor_view is only passed
     * through.
     */
    private void createZoeShare(View anchor_view) {
        if( getContext() == null || !getContext().isValid() ) return;
        if (mIsExportBusyCache){
            showExportBusy();
        } else {
            Log.d(LOG_TAG, "ShareZero going to createShareViaOptionDialog");
            createShareViaOptionDialog(anchor_view);
        }
    }

    /**
     * Generic video ACTION_SEND intent used to list matching apps in the share-via adapter; its
     * stream extra is a null String.
     */
    private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        String uri = null;
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        return shareIntent;
    }

    private VHShareViaMultipleAdapter mAdapter = null;
    private VHShareViaDialogOnClickListener mListener = null;
    private VHAlertDialog mDialog1 = null;
    
    /**
     * Package names passed as excludes to VHShareViaMultipleAdapter.
     */
    private String[] mShareViaExcludes = {"com.htc.android.mail", "com.htc.csshare", "com.android.mms", "com.htc.sense.mms"};
    
    /**
     * Builds the share-via list from a collection-share intent and the generic video send intent,
     * shows it as a single-choice dialog with fullscreen window flags, and stops playback once it
     * is visible. Cancelling ends at QUIT; a choice goes to mShareViaClickListener. An exception
     * while building is logged and the dialog is not shown.
     */
    public void createShareViaOptionDialog(View anchor_view) {
        if( getContext() == null || !getContext().isValid() ) return;
        try {
            List<Intent> specificIntents = new ArrayList<Intent>();
            
            String type = "video/*";
            Intent csshareIntent = new Intent("com.htc.cssshare.SHARE_COLLECTION");
            csshareIntent.setType(type);
            specificIntents.add(csshareIntent);
            Intent flickShareIntent = createShareIntent();
            specificIntents.add(flickShareIntent);
            
            List<String> excludes = new ArrayList<String>();
            for (int i = 0 ; i < mShareViaExcludes.length ; i++) {
                excludes.add(mShareViaExcludes[i]);
            }
            mAdapter = new VHShareViaMultipleAdapter(specificIntents, null, excludes, getContext().getActivity());
            mListener = new VHShareViaDialogOnClickListener(mAdapter, mShareViaClickListener);
            mDialog1 = new VHAlertDialog.Builder(getContext().getActivity())
                        .setTitle(getContext().getPackageContext().getResources().getString(R.string.sharevia)) //title
                        .setSingleChoiceItems(mAdapter, 0, mListener) //adapter
                        .create();
            // A failure changing the window flags is only logged; the dialog is still shown,
            // without fullscreen.
            try {
                Window dialogWindow = mDialog1.getWindow();
                WindowManager.LayoutParams dialogLayoutParams = dialogWindow.getAttributes();
                dialogLayoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                dialogWindow.setAttributes(dialogLayoutParams);
            } catch (Exception e) {
                Log.d(LOG_TAG, "change dialog window attribute exception = " + e);
            }
            mDialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    setStateChanged(EXPORT_STATE_QUIT);
                }
            });
            mDialog1.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    if( getContext() == null || !getContext().isValid() ) return;
                    setStateChanged(EXPORT_STATE_SHARE_VIA);
                    getContext().getHighlightViewManager().stopPlayback();
                }
            });
            if(mAdapter != null && mDialog1 != null)
            {
                // The adapter is shrunk just before showing, after the click listener and dialog
                // are built around it.
                mAdapter.shrink();
                mDialog1.show();
            }
        } catch(Exception e) {
            Log.d(LOG_TAG, "ExportZero/ShareZero, createShareViaOptionDialog, exception = " + e);
        }
    }
    
    /**
     * Share intent chosen in the share-via dialog; filled with the file's content URI once the
     * file exists and cleared by goToShare.
     */
    private Intent mTempShareViaIntent = null;
    /**
     * Column indexes into the per-item class and package pairs built in mShareViaClickListener.
     */
    static final int               CLASS_NAME                     = 0;
    static final int               PACKAGE_NAME                   = 1;

    /**
     * Handles a share-via choice: builds an ACTION_SEND intent aimed at the chosen app's
     * component, stores it in mTempShareViaIntent and starts a status query marked as a share,
     * whose reply reuses a saved file or exports to mExportFilePath. For the collection-share
     * package no intent or query is made; PROGRESS_START is still reported.
     */
    private DialogInterface.OnClickListener mShareViaClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int position) {
            setStateChanged(EXPORT_STATE_SHARE_VIA_SELECTED);
            // The dialog is dismissed before the context check, so it closes even when the context
            // has become invalid.
            mDialog1.dismiss();
            if( getContext() == null || !getContext().isValid() ) return;
            String projectPath = null;
            if(getContext().getHighlightViewManager().getVideoProject() != null) {
                projectPath = getContext().getHighlightViewManager().getVideoProject().getPath();
            }
            
            VideoEditorProject project = getContext().getHighlightViewManager().getVideoProject();
            if( project == null )
            {
                Log.d(LOG_TAG, "ShareZero mShareViaClickListener check project == null");
                return;
            }
            // The new movie name becomes the export target and, until the content URI replaces it,
            // the intent's stream URI.
            mExportFilePath = FileUtils.createMovieName(project.getName(), project.getZTheme(), 1);
            
            ResolveInfo mResInfo = (ResolveInfo)mAdapter.getItem(position);
            int count = mAdapter.getCount();
            // Row i holds the package and class of adapter item i; the first row whose package
            // matches the chosen item supplies the component.
            String[][] mShareViaIntentGroups = new String[count][2];

            for (int i = 0 ; i < count ; i++) {
                ResolveInfo mRI = (ResolveInfo)mAdapter.getItem(i);
                mShareViaIntentGroups[i][PACKAGE_NAME] = mRI.activityInfo.packageName;
                mShareViaIntentGroups[i][CLASS_NAME] = mRI.activityInfo.name;
            }
            
            // Use for share via
            if (!mResInfo.activityInfo.packageName.equals("com.htc.csshare")) 
            {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("video/*");
                Uri uri = Uri.parse(mExportFilePath);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                
                for (int i = 0; i < count; i++) {
                    if (mResInfo.activityInfo.packageName.equals(mShareViaIntentGroups[i][PACKAGE_NAME])) {
                        ComponentName component = new ComponentName(mShareViaIntentGroups[i][PACKAGE_NAME],
                                mShareViaIntentGroups[i][CLASS_NAME]);
                        intent.setComponent(component);
                        Log.d(LOG_TAG, "ShareZero Intent packageName = " + mResInfo.activityInfo.packageName);
                        Log.d(LOG_TAG, "ShareZero Intent component = " + component);
                        break;
                    }
                }
                mTempShareViaIntent = intent;
                // The loading spinner stays up until QueryExportStateMessageHandler dismisses it.
                LoadingProgress.show(getContext().getActivity());
                if(mQueryExportStateMessenger == null) {
                    mQueryExportStateMessenger = new Messenger(new QueryExportStateMessageHandler(ExportUtils.this));
                }
                setGoingToShare(true);
                String eventId = getContext().getHighlightViewManager().getEventId();
                IntentHelper.queryExporStatus(getContext().getActivity(), mExportFilePath, projectPath, eventId, 1, mQueryExportStateMessenger, false);
            }
            // start to export
            setStateChanged(EXPORT_STATE_PROGRESS_START);
        }
    };
    
    /**
     * Launches the share-via flow through IntentHelper and clears the pending intent, so a second
     * call does nothing until a new choice is made.
     */
    public void goToShare() {
        if( getContext().isValid() && mTempShareViaIntent != null ) {
            Log.d(LOG_TAG, "ExportZero/ShareZero, goToShare, launchShareVia");
            IntentHelper.launchShareVia(getContext().getActivity());
            mTempShareViaIntent = null;
        }
    }

    /**
     * Sends the playlist URIs, the origin app and the first cover id (null when there is none) to
     * the invite screen; nothing happens without a project.
     */
    public void inviteFriends() {
        HighlightViewManager hlvm = getContext().getHighlightViewManager();
        if (HighlightViewManager.getVideoProject() != null) {
            ArrayList<Uri> uris = hlvm.getPlayListUri2(getContext().getActivity());
            // get coverId
            int[] mCoverIds = (int[])FragmentInput.getCurrent().getEventValue(4);
            String CoverId = null;
            if (mCoverIds != null && mCoverIds.length >= 1) {
                 CoverId =  String.valueOf(mCoverIds[0]);
            }

            //get from_app
            String is_from  = FragmentInput.getCurrent().getFromApp();
            IntentHelper.launchInviteFriends(getContext().getActivity(),is_from, uris,CoverId);
        }
    }

    /**
     * Opens video settings with the project's current theme, music, gain mode, segment, time
     * range, source and ordering flags, after closing the dialog and reporting QUIT.
     */
    protected DialogInterface.OnClickListener mReady2SharePostiveClickListner = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if( getContext() == null || !getContext().isValid() ) return;
            String project_path = null;
            if(HighlightViewManager.getVideoProject()!=null){
                project_path = HighlightViewManager.getVideoProject().getPath();
            }
            Ready2ShareAlertDialog.dismiss();
            setStateChanged(EXPORT_STATE_QUIT);
            IntentHelper.launchVideoSetting(getContext().getActivity(), project_path, 
                    HighlightViewManager.getZeroTheme(), 
                    HighlightViewManager.getCurrentProjectBkgMusic(), 
                    HighlightViewManager.getSelectMusic(),
                    HighlightViewManager.getUserSelectedGainMode(),
                    HighlightViewManager.getSuggestedSegment(),
                    HighlightViewManager.getUserSelectedStartTimeMs(),
                    HighlightViewManager.getUserSelectedEndTimeMs(),
                    HighlightViewManager.getIsSourceIncluded(),
                    HighlightViewManager.getIsChronological());
        }
    };
    protected DialogInterface.OnCancelListener mReady2ShareCancelListner = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            Ready2ShareAlertDialog.dismiss();
            setStateChanged(EXPORT_STATE_QUIT);
        }
    };

    /**
     * Keeps which as the quality only for 0 or 1; any other value, such as 2 or -1, falls back to
     * 0. Then starts the legal-audio query with purpose 1 and closes the dialog.
     */
    DialogInterface.OnClickListener mSelectQualityListnerener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(which >= 0 && which <= 1) {
                mExportQuality = which;
            } else {
                mExportQuality = 0;
            }
            Log.d(LOG_TAG, "QuerySelectAudioMessageHandler export()");
            QueryLegalAudio(1);
            ExportQualityDialog.dismiss();
        }
    };

    DialogInterface.OnCancelListener mCancelQualityListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            setStateChanged(EXPORT_STATE_QUIT);
        }
    };

    /**
     * Stores the legal setting when the checkbox is ticked, so later flows skip the dialog, then
     * runs the second stage for mPurpose, matching the skip branch of createLegalDialog.
     */
    DialogInterface.OnClickListener mLegalDlgPostiveClickListner = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if( getContext() == null || !getContext().isValid() ) return;
            boolean isChecked = LegalDialog.getCheckbox();
            if(isChecked) {
                VHWrapSettings.System.putBoolean(getContext().getActivity().getContentResolver(), "com.htc.zeroediting.LEGAL_INFORMATION",
                        isChecked);
            }
            if(1 == mPurpose) {
                _export();
            } else if(2 == mPurpose) {
                Log.d(LOG_TAG, "ExportZero/ShareZero PURPOSE_SHARE");
                _share(false);
            } else if(3 == mPurpose) {
                Log.d(LOG_TAG, "ExportZero/ShareZero PURPOSE_SHARE_WITHOUT_INTRODUCTION");
                _share(true);
            } else if(4 == mPurpose) {
                Log.d(LOG_TAG, "ExportZero/ShareZero PURPOSE_SAVE_FROM_ZOE");
                _exportFromZoe();
            }
        }
    };
    /**
     * Declining ends at QUIT; an ExportFromZoe activity is also finished with RESULT_CANCELED,
     * with no message sent to the caller's Messenger.
     */
    DialogInterface.OnClickListener mLegalDlgNegtiveClickListner = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if( getContext() == null || !getContext().isValid() ) return;
            setStateChanged(EXPORT_STATE_QUIT);
            if (isExportFromZoe(mExportContext)) {
                finishActivity(mExportContext.getActivity(), Activity.RESULT_CANCELED);
            }
        }
    };
    /**
     * Logs the state and forwards it to the listener. PROGRESS_DONE also closes the alert and
     * progress dialogs even without a listener, and calls onExportComplete only when exactly three
     * extras are given, as path String, share Boolean and background Boolean in that order.
     */
    private void setStateChanged(int state, Object... param) {
        stateChangeDebug(state);
        if(mQueryExporStatusListener != null) {
            mQueryExporStatusListener.onState(state);
        }

        if(state == EXPORT_STATE_PROGRESS_DONE) {
            ExportAlertDialog.dismiss();
            ExportProgress.dismiss();
            if(param != null && param.length == 3) {
                String fileName = (String) param[0];
                Boolean isShare = (Boolean) param[1];
                Boolean isBackGoundExporting = (Boolean) param[2];
                if(mQueryExporStatusListener != null) {
                    mQueryExporStatusListener.onExportComplete(fileName, isShare, isBackGoundExporting);
                }
            }
        }
    }

    /**
     * Log-only mapping from state numbers to names; a value matching none of the constants logs
     * nothing.
     */
    private void stateChangeDebug(int state) {
        if(state == EXPORT_STATE_QUALITY) {
            Log.d(LOG_TAG, "ExportZero, state changed = EXPORT_STATE_QUALITY");
        } else if(state == EXPORT_STATE_QUERY_LEGAL) {
            Log.d(LOG_TAG, "ExportZero, state changed = EXPORT_STATE_QUERY_LEGAL");
        } else if(state == EXPORT_STATE_LEGAL) {
            Log.d(LOG_TAG, "ExportZero, state changed = EXPORT_STATE_LEGAL");
        } else if(state == EXPORT_STATE_QUERY_FILE) {
            Log.d(LOG_TAG, "ExportZero, state changed = EXPORT_STATE_QUERY_FILE");
        } else if(state == EXPORT_STATE_INPUT_FILE_NAME) {
            Log.d(LOG_TAG, "ExportZero, state changed = EXPORT_STATE_INPUT_FILE_NAME");
        } else if(state == EXPORT_STATE_PROGRESS_START) {
            Log.d(LOG_TAG, "ExportZero, state changed = EXPORT_STATE_PROGRESS_START");
        } else if(state == EXPORT_STATE_PROGRESS) {
            Log.d(LOG_TAG, "ExportZero, state changed = EXPORT_STATE_PROGRESS");
        } else if(state == EXPORT_STATE_PROGRESS_DONE) {
            Log.d(LOG_TAG, "ExportZero, state changed = EXPORT_STATE_PROGRESS_DONE");
        } else if(state == EXPORT_STATE_CANCEL_COMFIRM) {
            Log.d(LOG_TAG, "ExportZero, state changed = EXPORT_STATE_CANCEL_COMFIRM");
        } else if(state == EXPORT_STATE_CANCEL_COMFIRM_QUIT) {
            Log.d(LOG_TAG, "ExportZero, state changed = EXPORT_STATE_CANCEL_COMFIRM_QUIT");
        } else if(state == EXPORT_STATE_QUIT) {
            Log.d(LOG_TAG, "ExportZero, state changed = EXPORT_STATE_QUIT");
        } else if(state == EXPORT_STATE_SHARE_VIA) {
            Log.d(LOG_TAG, "ExportZero, state changed = EXPORT_STATE_SHARE_VIA");
        } else if(state == EXPORT_STATE_SHARE_VIA_SELECTED) {
            Log.d(LOG_TAG, "ExportZero, state changed = EXPORT_STATE_SHARE_VIA_SELECTED");
        } else if(state == EXPORT_STATE_TRIM) {
            Log.d(LOG_TAG, "ExportZero, state changed = EXPORT_STATE_TRIM");
        } else if(state == EXPORT_STATE_BUSY) {
            Log.d(LOG_TAG, "ExportZero, state changed = EXPORT_STATE_BUSY");
        }
    }
    /**
     * Free space in MB that _export and _exportFromZoe require before sending the status query.
     */
    public static int SPACE_FOR_EXPORT_ZERO_IN_MB = 50;

    /**
     * Same package test as isDurationOK, but returns false first when the context is missing or
     * invalid.
     */
    public boolean isZoePackageExist(){
        boolean isZoePackageExist = false;
        if( getContext() == null || !getContext().isValid() ) return isZoePackageExist;
        if(ZeroEditingPublicResource.PACKAGE_NAME.equals("com.htc.zero")) {
            isZoePackageExist = true;
        } else if (SystemUtils.isPackageExisted(getContext().getActivity(), "com.htc.zero.SHARE_ZERO")) {
            isZoePackageExist = true;
        }
        return isZoePackageExist;
    }
}
