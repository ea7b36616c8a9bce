/*
 * Base activity for a photo effect screen. It resolves the source image from the launching intent,
 * using the "FilePath" extra first and the intent's Uri second, and finishes with RESULT_CANCELED
 * when the path is empty or the file cannot be read. It reads the image's pixel size once, and
 * fragments query that size through the final getters. Subclasses build their UI in
 * onCreateInternal, which runs only after the source has been validated. Next, initActionBar hands
 * the action bar's custom container back through setupActionBarInternal.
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

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.photoenhancer.utility.ImageUtil;

import java.io.File;

public abstract class AbsEffectActivity extends BaseActivity {
    public interface OnBackPressedListener {
        public boolean onBackPressed();
    }

    protected String mSrcFilePath;
    protected Uri mSrcUri;

    private ActionBarContainer mActionBarContainer = null;
    /**
     * Set once in calculateImageAspectRatio, and read only by isPortraitImage.
     */
    private float mAspectRatio;// width / height
    private int mSrcWidth = 0;
    private int mSrcHeight = 0;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before any content is set, so this runs ahead of
        // onCreateInternal.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        boolean success = getDataFromIntent(getIntent());
        Log.d("EffectBaseActivity", "onCreate success = " + success);
        calculateImageAspectRatio();
        if (success) {
            // This runs before initActionBar, so getActionBarContainer still returns null while a
            // subclass is inside onCreateInternal.
            onCreateInternal(savedInstanceState);
            initActionBar();
        }
    }

    protected abstract void onCreateInternal(Bundle savedInstanceState);

    protected boolean /*Success*/getDataFromIntent(Intent intent) {
        boolean isSuccess = false;

        if (intent == null) {
            Log.e("EffectBaseActivity", "onCreate: getIntent fail. Intent is null");
            return isSuccess;
        }

        // An explicit "FilePath" extra takes precedence, and the Uri is converted only when that
        // extra is null or empty.
        mSrcUri = intent.getData();
        mSrcFilePath = intent.getStringExtra("FilePath");

        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            Log.d("EffectBaseActivity", "mSrcUri: " + mSrcUri);
            Log.d("EffectBaseActivity", "mSrcFilePath: " + mSrcFilePath);
        }

        if (TextUtils.isEmpty(mSrcFilePath)) {
            if (mSrcUri != null) { // convert Uri to file path
                mSrcFilePath = ImageBufferController.getFilePath(mSrcUri, this);
            }

            if (!TextUtils.isEmpty(mSrcFilePath)) {
                //set new mSrcFilePath to intent
                intent.putExtra("FilePath", mSrcFilePath);
            } else {
                Log.w("EffectBaseActivity", "mSrcFilePath is empty!");
                // Returning false makes onCreate skip onCreateInternal and initActionBar while the
                // activity finishes.
                setResult(Activity.RESULT_CANCELED);
                finish();
                return isSuccess;
            }
        }

        File fileSrc = new File(mSrcFilePath);
        // A path counts as valid only if the file both exists and is readable.
        if (fileSrc.exists() && fileSrc.canRead()) {
            isSuccess = true;
        } else {
            Log.w("EffectBaseActivity", "File is not valid, exists: " + fileSrc.exists()
                    + ", canRead: " + fileSrc.canRead());
            setResult(Activity.RESULT_CANCELED);
            finish();
        }

        return isSuccess;
    }

    @Override
    protected void setupActionBarInternal(ActionBarContainer actionBarContainer) {
        // Called from BaseActivity.initActionBar, and the stored container is the one fragments
        // reach through getActionBarContainer.
        mActionBarContainer = actionBarContainer;
    }

    private void calculateImageAspectRatio() {
        int[] oriSize = ImageUtil.getImageSizeFromFile(mSrcFilePath);
        mSrcWidth = oriSize[0];
        mSrcHeight = oriSize[1];
        // The float division is worked through here: a 3000x4000 image gives 0.75, which counts as
        // portrait, and a 4000x3000 image gives about 1.33. A height of 0 gives Infinity, or NaN
        // when the width is also 0, and both of these compare as not portrait.
        mAspectRatio = (float) mSrcWidth / mSrcHeight;
    }

    public final ActionBarContainer getActionBarContainer() {
        return mActionBarContainer;
    }

    public final boolean isPortraitImage() {
        // A square image, with a ratio of exactly 1, counts as landscape.
        return mAspectRatio < 1f;
    }

    public final int getImageWidth() {
        return mSrcWidth;
    }

    public final int getImageHeight() {
        return mSrcHeight;
    }

    public final Uri getSrcUri() {
        return mSrcUri;
    }

}
