/*
 * Base for full-screen photo screens: onCreate sets an overlaid action bar and a full-screen
 * window, then starts a storage permission check with request code 0 instead of building content
 * directly. When the check reports success, the activity takes the source image from the launching
 * intent, copying content given by URI into a cache file, and measures its size. Only then does it
 * call the subclass's onCreateInternal with the saved state kept from onCreate. A denied check
 * shows a toast and finishes, and a missing or unreadable source sets RESULT_CANCELED and
 * finishes. Fragments reach the action bar container stored here through getActionBarContainer.
 */
package com.htc.photoenhancer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.photoenhancer.permission.MediaManagerPermission;
import com.htc.photoenhancer.permission.PePermission;
import com.htc.photoenhancer.permission.PermissionUtil;
import com.htc.photoenhancer.utility.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 A wrapped activity,
 Runs full screen with an overlay action bar, and loads the source image once the storage permission is granted
 */
public abstract class AbsThemeActivity extends BaseActivity
    implements MediaManagerPermission.Callback {
    private static final String TAG = AbsThemeActivity.class.getSimpleName();

    private ActionBarContainer mActionBarContainer = null;
    /**
     * Width divided by height of the source image, set by calculateImageAspectRatio; for example,
     * 4000 by 3000 gives about 1.333.
     */
    private float mAspectRatio;
    private int mSrcWidth = 0;
    private int mSrcHeight = 0;
    private boolean mLastShouldShowRational;

    protected String mSrcFilePath;
    protected Uri mSrcUri;
    /**
     * Kept because onCreateInternal runs later, after the permission result arrives, not inside
     * onCreate.
     */
    protected Bundle mSavedInstanceState;


    @Override
    final protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.mSavedInstanceState = savedInstanceState;

        // The rationale state is captured before the check, so
        // PePermission.onRequestPermissionsResult receives the value from before the request
        // dialog appeared.
        mLastShouldShowRational = PermissionUtil.shouldShowRequestPermissionRationale(this, PePermission.PERMISSIONS_STORAGE);
        PePermission.checkPePermission(this, this, 0);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions
            , int[] grantResults) {
        PePermission.onRequestPermissionsResult(this, this, requestCode, permissions
                , grantResults, mLastShouldShowRational);
    }

    @Override
    public void onCheckMediaManagerPermissionResult(int requestCode, boolean checkResult) {
        switch (requestCode) {
            // Request code 0 matches the code passed to checkPePermission in onCreate.
            case 0:
                if (checkResult) {
                    initAfterMediaManagerPermissionGranted();
                } else {
                    Toast.makeText(this, R.string.unable_to_load_photo, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            default:
                Log.w(TAG, "onCheckMediaManagerPermissionResult: Can't recognize " + requestCode);
                break;
        }
    }

    private void initAfterMediaManagerPermissionGranted() {
        boolean getDataSuccess = getDataFromIntent(getIntent());
        Log.d(TAG, "getDataFromIntent success = " + getDataSuccess);
        // Any error while reading the image size is caught and logged inside, which leaves the
        // size fields at their prior values.
        calculateImageAspectRatio();
        if (getDataSuccess) {
            initActionBar();
            // The action bar is set up before the subclass builds its content.
            onCreateInternal(mSavedInstanceState);
        }
    }

    /**
     * Returns false, and also sets RESULT_CANCELED and finishes, when no readable path results; a
     * null intent only returns false. On success, mSrcFilePath names a file that exists and can be
     * read.
     */
    protected boolean getDataFromIntent(Intent intent) {
        boolean result = true;
        if (intent != null) {
            mSrcUri = intent.getData();
            mSrcFilePath = intent.getStringExtra("FilePath");

            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d(TAG, "mSrcUri: " + mSrcUri);
                Log.d(TAG, "mSrcFilePath: " + mSrcFilePath);
            }
            // If intent data is not empty, we make a temp file for later function using
            if (mSrcUri != null && !TextUtils.isEmpty(mSrcUri.toString())) {
                String tempSrcFilePath = null;
                InputStream source = null;
                OutputStream destination = null;
                try {
                    source = getContentResolver().openInputStream(mSrcUri);
                    byte[] buffer = new byte[8192];
                    tempSrcFilePath =
                            getBaseContext().getCacheDir().getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
                    File temp = new File(tempSrcFilePath);
                    destination = new FileOutputStream(temp);
                    int count;
                    while ((count = source.read(buffer)) != -1) {
                        destination.write(buffer, 0, count);
                    }
                } catch (Exception e) {
                    // A failure in opening, reading or writing drops the temp path, so the
                    // FilePath extra is kept below.
                    tempSrcFilePath = null;
                    e.printStackTrace();
                } finally {
                    if (source != null) {
                        try {
                            source.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (destination != null) {
                        try {
                            destination.close();
                        } catch (Exception e) {
                            // A failed close also discards the copy, since the file may be
                            // incomplete.
                            tempSrcFilePath = null;
                            e.printStackTrace();
                        }
                    }
                }
                mSrcFilePath = !TextUtils.isEmpty(tempSrcFilePath) ? tempSrcFilePath : mSrcFilePath;
            }


            if (TextUtils.isEmpty(mSrcFilePath)) {
                Log.w(TAG, "mSrcFilePath is empty!");
                setResult(Activity.RESULT_CANCELED);
                finish();
                result = false;
            } else {
                // Update file path in the intent for later use
                intent.putExtra("FilePath", mSrcFilePath);
                File file = new File(mSrcFilePath);
                if (!file.exists() || !file.canRead()) {
                    Log.w(TAG, "File is not valid, exists: " + file.exists() + ", canRead: " + file.canRead());
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    result = false;
                }
            }
        } else {
            Log.e(TAG, "onCreate: getIntent fail. Intent is null");
            result = false;
        }
        return result;
    }

    abstract protected void onCreateInternal(Bundle savedInstanceState);

    @Override
    protected void setupActionBarInternal(ActionBarContainer actionBarContainer) {
        mActionBarContainer = actionBarContainer;
    }

    private void calculateImageAspectRatio() {
        try {
            int[] oriSize = ImageUtil.getImageSizeFromFile(mSrcFilePath);
            mSrcWidth = oriSize[0];
            mSrcHeight = oriSize[1];
            // Uses float division; an exception while reading the size leaves the previous width,
            // height and ratio unchanged.
            mAspectRatio = (float) mSrcWidth / mSrcHeight;
            Log.d(TAG, "calculateImageAspectRatio mSrcWidth = " + mSrcWidth + ", mSrcHeight = " + mSrcHeight);
        } catch (Exception e) {
            Log.e(TAG, "Calculate image aspect ratio error", e);
        }

    }

    /**
     * Returns the container handed over in setupActionBarInternal; it is null until that call.
     */
    public final ActionBarContainer getActionBarContainer() {
        return mActionBarContainer;
    }

}
