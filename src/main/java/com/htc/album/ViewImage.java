/*
 * Shows one image full screen from the data Uri of the launching intent, and guards against
 * storage that is missing, in error or being scanned. Each onResume reads the intent extras and
 * finds the file path of drm Uris. It then decides whether the image is on phone storage, and
 * shows either the loading dialog 31, an error view or the image. The view is built by
 * ShowViewImageWorker, which checks storage off the UI thread and posts view creation back to it,
 * while a Handler message dismisses the dialog. A storage BroadcastReceiver registered in onResume
 * calls show() or the error view, and onPause and onDestroy release the view.
 */
package com.htc.album;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.album.util.AlbumObjectManager;
import com.htc.album.util.ExifUtil;
import com.htc.app.HtcProgressDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ViewImage extends Activity {
    private static final String TAG = "ViewImage";

    /**
     * Built lazily on the UI thread by the worker, and released and nulled in onPause, onDestroy
     * and on media removal, so every use checks it for null.
     */
    private FullScreenView mFullScreenView; // full screen view
    /**
     * Read from the "viewSingleImage" extra; when it is true, storage checks and error views are
     * skipped and no receiver is registered.
     */
    boolean mDisableSDEvent = false; // ignore storage events
    boolean mIsViewOnlineImage = false; // View Online Image

    /**
     * Lifecycle marker: 5 after onCreate or onResume, 3 after onPause, 4 after onDestroy. show()
     * stops at 4, and the scanner-started broadcast raises the dialog only at 5.
     */
    private short mState = 3;

    /**
     * True while a delayed loading dialog is pending; cleared by cancelDialogIfShowing(31) and
     * onPause so the delayed runnable does not show the dialog late.
     */
    private boolean mShowLoadingDialog = false;
    private HtcProgressDialog mLoadingDialog;
    
    /**
     * Set on unmount or eject and cleared when the scanner finishes; while it is true,
     * onPrepareOptionsMenu returns false so no menu opens.
     */
    private boolean mCloseHWMenu = false;
    
    /**
     * Chooses which storage, phone or external, the readiness and state checks look at; set in
     * onResume only when phone storage is supported.
     */
    private boolean mIsPhoneStorageImage = false;

    // handler related
    final private static int DISMISS_LOADINGDIALOG = 1254482;
    /**
     * The worker sends DISMISS_LOADINGDIALOG from its background thread, and this handler removes
     * the dialog on the thread that owns the activity.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case DISMISS_LOADINGDIALOG:
                cancelDialogIfShowing(31);
                break;
            }

        }
    };

    /**
     * A class for doing update work in background
     */
    class ShowViewImageWorker extends AsyncTask<Void, Void, Void> {

        /**
         * The storage check runs here off the UI thread. The view is built only when storage is
         * present or events are disabled; otherwise the content is left as it was and only the
         * dialog is dismissed.
         */
        @Override
        protected Void doInBackground(Void... params) {
            boolean hasStorage;

            if (mIsPhoneStorageImage) {
               hasStorage = DeviceStorageManager.isPhoneStorageReady(false);
            } else {
               hasStorage = ImageManager.hasStorage(false);
            }
            
            Log.d(TAG, "[HTCAlbum][ViewImage][ShowViewImageWorker]: has storage: " + hasStorage + ", disable SDcard: " + mDisableSDEvent);

            Intent intent = getIntent();
            if (intent != null) {
                // Changes the activity's own intent object, so the extra is seen by any later
                // getIntent() caller.
                intent.putExtra("external_viewer", true);
            }

            if (mDisableSDEvent || hasStorage) {
                // setContentView must run on the UI thread. An existing view is reused, so a rerun
                // from show() only resets the menu flag and the content.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (mFullScreenView == null) {
                            mFullScreenView = new FullScreenView(
                                    ViewImage.this);
                        }
                        mFullScreenView.setDisableOptionsMenu(mIsViewOnlineImage);
                        setContentView(mFullScreenView);

                    }
                    
                });

            }

            // Queued in both branches, so the dialog is dismissed even when no view is built.
            mHandler.sendEmptyMessage(DISMISS_LOADINGDIALOG);
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            // Sends a second dismissal only if the first was already handled; removing a dialog
            // that is not there is caught in cancelDialogIfShowing.
            if (!mHandler.hasMessages(DISMISS_LOADINGDIALOG)) {
                mHandler.sendEmptyMessage(DISMISS_LOADINGDIALOG);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mState = 5;
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate ViewImage ver[2.0.0171]");
    }
    
     @Override
     protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
         super.onActivityResult(requestCode, resultCode, data);
         // For request 7, forwards the result to the footprint edit activity, adding EXIF entries
         // when the path starts with "file". The data extras are added after the EXIF values, so a
         // key present in both takes the value from data.
         if(data != null && requestCode == 7)
         {
             String footPrintIntentName = "com.htc.android.setasFootprint";              
             Intent intent = new Intent(footPrintIntentName);
             intent.setClassName("com.htc.android.footprints",
                     "com.htc.android.footprints.activity.FootprintDetailEditActivity");
             
             String path = data.getStringExtra("filepath");
             Log.d(TAG,"file path to foot print "+ path);
             if(path != null && path.startsWith("file")){
                 HashMap<String, String> exifSet = ExifUtil.getExifData(path);
                 Set<String> keySet = exifSet.keySet();
                 Iterator<String> iterator = keySet.iterator();
                 while (iterator.hasNext()) {
                     String key = iterator.next();
                     String value = exifSet.get(key);

                     intent.putExtra(key, value);
                 }
             }
            intent.putExtras(data.getExtras());
            
            startActivity(intent);
         }
     }

    @Override
    public void onResume() {
        Log.d(TAG, "[HTCAlbum][ViewImage][onResume]: Begin");
        super.onResume();

        Intent intent = getIntent();
        // Read on every resume, so an intent replaced with setIntent takes effect here.
        mDisableSDEvent = intent.getBooleanExtra("viewSingleImage", false);
        mIsViewOnlineImage = intent.getBooleanExtra("viewOnlineImage", false);

        Uri imageUri = intent.getData();
        // Without a Uri there is nothing to show, so the activity finishes.
        if (imageUri == null) {
            finish();
            Log.w(TAG, "[HTCAlbum][ViewImage][onResume]: no data just exits..");
            return;
        }

        Log.d(TAG, "[HTCAlbum][ViewImage][onResume]: IsOnline: "
                + mIsViewOnlineImage);
        Log.d(TAG, "[HTCAlbum][ViewImage][onResume]: Image: " + imageUri);

        boolean bIsDrm = "drm".equals(imageUri.getAuthority());
        String pathString = imageUri.getPath();
        // For drm Uris, the intent is replaced by a copy with "viewSingleImage" true.
        // mDisableSDEvent was read above, so this value is picked up on a later onResume.
        if (bIsDrm) {
            Intent singleImageIntent = new Intent(intent);
            singleImageIntent.putExtra("viewSingleImage", true);
            setIntent(singleImageIntent);
            intent = getIntent();

            ContentResolver cr = getContentResolver();
            // Uses the DATA column of the first row as the file path for the phone-storage test;
            // the Uri path stays if the cursor is null or empty.
            Cursor cursor = cr.query(imageUri, new String[] {
                ImageColumns.DATA

            }, null, null, null);

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    pathString = cursor.getString(0);
                }
                cursor.close();
            }
        }

        if (DeviceStorageManager.isSupportPhoneStorage()) {
            // The image counts as on phone storage if its file path is there or its Uri is under
            // the phone photos Uri.
            mIsPhoneStorageImage = DeviceStorageManager.isFileOnPhoneStorage(pathString)
            || imageUri.toString().startsWith(DeviceStorageManager.getPhonePhotosUri().toString());
        }

        // A single-image request for a media-provider Uri under either photo collection still gets
        // storage checks and the receiver.
        if (mDisableSDEvent && "media".equals(imageUri.getAuthority())) {
            if (imageUri.toString().startsWith(DeviceStorageManager.getExternalPhotosUri().toString())) {
                Log.d(TAG, "[HTCAlbum][ViewImage][onResume]: Request get SD card image");
                mDisableSDEvent = false;
            }

            if (imageUri.toString().startsWith(DeviceStorageManager.getPhonePhotosUri().toString())) {
                Log.d(TAG, "[HTCAlbum][ViewImage][onResume]: Request get phone storage image");
                mDisableSDEvent = false;
            }
        }

        mState = 5;
        // Checks are made in order: storage still checking shows the dialog and waits for the
        // scanner-finished broadcast to call show(); then a phone error, then an external error,
        // else setup. For example, an SD image with an external error state shows the error view.
        if (!mDisableSDEvent && DeviceStorageManager.isStorageChecking(true)) {
            showDialog(31);
        } else if (!mDisableSDEvent && mIsPhoneStorageImage && DeviceStorageManager.isPhoneStorageStateError(false)) {
            String status = DeviceStorageManager.getPhoneStorageState(false);
            Log.e(TAG, "[HTCAlbum][ViewImage][onResume]: Phone Storage error: " + status);
            displayDatabaseError(status);
        } else if (!mDisableSDEvent && !mIsPhoneStorageImage && DeviceStorageManager.isExternalStorageStateError(false)) {
            String status = DeviceStorageManager.getExternalStorageState(false);
            Log.e(TAG, "[HTCAlbum][ViewImage][onResume]: SD error: " + status);
            displayDatabaseError(status);
        } else {
            setupViewImage();
        }

        // Registered on every resume and unregistered in onPause, so at most one registration is
        // live.
        if (!mDisableSDEvent) {
            setupReceiver();
        }

        Log.d(TAG, "[HTCAlbum][ViewImage][onResume]: End");
    }
    
    /**
     * On first load the dialog is delayed 500 ms, so a fast worker dismisses it before it appears.
     * BadTokenException is caught because the window may be gone by then.
     */
    private void setupViewImage() {
        if (mFullScreenView == null) {
            mShowLoadingDialog = true;
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (mShowLoadingDialog) {
                        try {
                            showDialog(31);
                        } catch (WindowManager.BadTokenException e) {
                            Log.e(TAG, "showDialog fail : BadTokenException");
                        }
                    }
                }
            }, 500);

            // execute background worker
            new ShowViewImageWorker().execute();
        } else {
            show();
        }
    }

    /**
     * After destroy, the view is released and the worker is not started; if storage is not ready,
     * only the dialog is cancelled. Otherwise the worker reruns asynchronously and the dialog is
     * cancelled right away.
     */
    private void show() {
        if (mState == 4) {
            Log.w(TAG, "[show] state of activity is Destroyed");

            if (mFullScreenView != null) {
                mFullScreenView.release();
                mFullScreenView = null;
            }
            return;
        } else if ((mIsPhoneStorageImage && !DeviceStorageManager.isPhoneStorageReady(false))
                    || (!mIsPhoneStorageImage && !DeviceStorageManager.isExternalStorageReady(false))) {
            Log.w(TAG, "[show] storage state is not mounted when show has been called");
            cancelDialogIfShowing(31);
            return;
        }

        new ShowViewImageWorker().execute();

        cancelDialogIfShowing(31);

    }

    private void setupReceiver() {
        IntentFilter intentFilter = new IntentFilter(
                Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file-scheme Uri, and an IntentFilter with no data scheme would
        // not match intents that have data.
        intentFilter.addDataScheme("file");
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause ViewImage ver[2.0.0171]");
        // Releasing the view here means each resume rebuilds it through the worker, with the
        // delayed dialog.
        mState = 3;

        Util.memUsageTrace("ViewImage::onPause");
        mShowLoadingDialog = false;
        cancelDialogIfShowing(31);

        super.onPause();
        if (mReceiver != null) {
            try {
                // Throws IllegalArgumentException when nothing was registered, as when events are
                // disabled; that case is ignored.
                unregisterReceiver(mReceiver);

            } catch (IllegalArgumentException e) {
            }
        }
        if (mFullScreenView != null) {
            mFullScreenView.release();
            mFullScreenView = null;
        }
    }

    @Override    
    public void onStop() {
        super.onStop();
        DrmManager.onEnd();
    }    

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy ViewImage ver[2.0.0171]");
        // Drops any queued dismissal so the handler does not act on a destroyed activity.
        mHandler.removeMessages(DISMISS_LOADINGDIALOG);

        mState = 4;

        super.onDestroy();
        if (mReceiver != null) {
            try {
                unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException argument) {
                Log.w(TAG, "there is no reciver registed");
            }
            // Nulled so later code does not try to unregister it again.
            mReceiver = null;
        }
        if (mFullScreenView != null) {
            mFullScreenView.release();
            mFullScreenView = null;
        }
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        // With no view, trackball and touch events are consumed and dropped; key events fall back
        // to default handling, so Back still works.
        return mFullScreenView != null ? mFullScreenView
                .dispatchTrackballEvent(ev) : true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mFullScreenView != null ? mFullScreenView.dispatchKeyEvent(event)
                : super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return mFullScreenView != null ? mFullScreenView
                .dispatchTouchEvent(ev) : true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // super runs for its side effects, but its result is not used.
        super.onMenuItemSelected(featureId, item);
        return mFullScreenView != null ? mFullScreenView.onMenuItemSelected(
                featureId, item) : true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is suppressed while storage is removed; with no view the result is true.
        return mCloseHWMenu ? false 
                            : mFullScreenView != null ? mFullScreenView
                                    .onPrepareOptionsMenu(menu, true, true) : true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The view is updated before the activity's default handling.
        if (mFullScreenView != null) {
            mFullScreenView.onConfigurationChanged(newConfig);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Override: virtual function: called by the system Dialog tree
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        String loggingStr;

        switch (id) {
        // Only id 31 is built: a cancelable progress dialog with the loading text; any other id
        // yields null.
        case 31:
            HtcProgressDialog loadingDialog = new HtcProgressDialog(this);
            loadingDialog.setCancelable(true);
            loggingStr = getText(R.string.loading_sd).toString();
            loadingDialog.setMessage(loggingStr);
            dialog = loadingDialog;
            break;
        default:

            break;
        }

        return dialog;

    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All storage broadcasts are ignored while events are disabled.
            if (!mDisableSDEvent) {
                Log.v(TAG, "onReceiveIntent " + intent.getAction());

                String action = intent.getAction();

                if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    // do nothing
                } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                        || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
                        || action.equals(Intent.ACTION_MEDIA_EJECT)) {
                    // On storage removal: menus are suppressed, the context menu is closed, the
                    // view is released, and the error view is shown with the storage's current
                    // state.
                    mCloseHWMenu = true;
                    
                    if(context != null && context instanceof Activity){
                        Window win = ((Activity)context).getWindow();
                        if(win != null){
                            Log.d(TAG, "force close context menu");
                            win.closePanel(Window.FEATURE_CONTEXT_MENU);
                        }
                    }
                    
                    if (mFullScreenView != null) {
                        mFullScreenView.release();
                        mFullScreenView = null;
                    }

                    displayDatabaseError();
                } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                    // The dialog is raised only while the activity is resumed, and the image's
                    // storage is marked "checking" in DeviceStorageManager.
                    if (mState == 5) {
                        showDialog(31);
                    }

                    if (mIsPhoneStorageImage) {
                        DeviceStorageManager.setPhoneStorageState("checking");
                    } else {
                        DeviceStorageManager.setExternalStorageState("checking");
                    }

                } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                    // Queries the image's storage state with true, discards the result, then lets
                    // show() rerun the worker if storage is ready.
                    mCloseHWMenu = false;
                    
                    if (mIsPhoneStorageImage) {
                        DeviceStorageManager.getPhoneStorageState(true);
                    } else {
                        DeviceStorageManager.getExternalStorageState(true);
                    }
                    show();
                }
            }
        }
    };

    /**
     * Uses the state of whichever storage holds the image, fetched with true.
     */
    public void displayDatabaseError() {
        String status;
        if (mIsPhoneStorageImage) {
            status = DeviceStorageManager.getPhoneStorageState(true);
        } else {
            status = DeviceStorageManager.getExternalStorageState(true);
        }
        
        displayDatabaseError(status);
    }

    public void displayDatabaseError(String status) {
        Log.d(TAG, "Storage error: DisplayDatabaseError " + status);
        cancelDialogIfShowing(31);

        // Passes media type 1 to both AlbumObjectManager lookups, which map the status to a
        // message and an image resource.
        final int mediaType = 1;
        int message = AlbumObjectManager.getSDErrorMsg(status, mediaType);
        int picture = AlbumObjectManager.getSDErrorPicture(status, mediaType);
        showErrorView(message, picture);
    }

    /**
     * removeDialog discards the dialog, so the next showDialog(31) creates a new one through
     * onCreateDialog.
     */
    private void cancelDialogIfShowing(int id) {
        if (id == 31) {
            mShowLoadingDialog = false;
        }

        try {
            removeDialog(id);
        } catch (IllegalArgumentException e) {
            // happens when removing a non-existent dialog
        }
    }

    private void showErrorView(int msgID, int imageID) {
        // The error layout replaces the whole content, and its option_menu view is hidden.
        setContentView(R.layout.sdcard_error);
        findViewById(R.id.option_menu)
                .setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.error_image))
                .setImageResource(imageID);
        ((TextView) findViewById(R.id.error_message))
                .setText(msgID);
    }

    /**
     * Looks only at external storage, whichever storage holds the image.
     */
    public String checkResumeCondition() {
        // null when the SD card is mounted, otherwise its storage state
        return DeviceStorageManager.isExternalMediaMounted(true) ? null
                : DeviceStorageManager.getExternalStorageState(false);
    }
}
