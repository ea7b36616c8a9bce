package com.htc.photoenhancer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class MorphoEngine {

    private static final String TAG = MorphoEngine.class.getName();

    public enum EnumDetailMenuType {
        AUTO_ENHANCE, SATURATION, EXPOSURE, LEVELS, LEVELS_AUTO, WHITE_BALANCE, BRIGHTNESS, CONTRAST, GRAIN,
        SHARPNESS, VIGNETTE, BLUR, FRAME, ROTATE, STRAIGHTEN, FLIP,
        MANUAL_CROP,
        SPEC_RATIO_CROP,
        UNKNOWN
    }

    private Context mContext;
    private GLView mGLView;
    private EnumDetailMenuType mProcType;
    private ImageBufferController mImageBufferController;
    private int mDegree = 0;
    private Handler mHandler;

    private Toast mInstructionToast = null;

    public MorphoEngine(Context context, ImageBufferController imageBufferController, RelativeLayout parentContainer, Handler handler, ImageView imageView) {
        mContext = context;
        mImageBufferController = imageBufferController;
        mHandler = handler;
        setupGLView(parentContainer);
        mProcType = EnumDetailMenuType.UNKNOWN;
    }

    /**
     * The GL view stays hidden and unfocusable until startGL shows it.
     */
    private void setupGLView(RelativeLayout parentContainer) {
        mGLView = (GLView) parentContainer.findViewById(R.id.gl_view);
        mGLView.setVisibility(View.INVISIBLE);
        mGLView.setFocusable(false);
    }

    public void onResume() {
        mGLView.onResume();
    }

    public void onPause() {
        mGLView.onPause();
    }

    public void startGL(GLView.EnumGLViewMode mode) {
        Log.d(TAG, "startGL");
        // If there is no controller or preview bitmap, it returns early and mProcType keeps its
        // previous value.
        if(null == mImageBufferController) {
            Log.d(TAG, "null == mImageBufferController");
            return;
        }
        Bitmap previewBitmap = mImageBufferController.getPreviewBitmap();
        if(null == previewBitmap) {
            Log.d(TAG, "null == mImageBufferController.getPreviewBitmap()");
            return;
        }
        mGLView.init(mode, previewBitmap, mHandler);
        // Manual crop initialises the GL view but leaves it invisible.
        if (mode != GLView.EnumGLViewMode.MANUAL_CROP) {
            mGLView.setVisibility(View.VISIBLE);
            mGLView.setFocusable(false);
        }

        // Modes not listed here leave mProcType unchanged.
        switch (mode) {
        case ROTATE:
            mProcType = EnumDetailMenuType.ROTATE;
            showInstruction(R.string.rotate_tooltip);
            break;
        case STRAIGHTEN:
            mProcType = EnumDetailMenuType.STRAIGHTEN;
            showInstruction(R.string.straighten_tooltip);
            break;
        case FLIP:
            mProcType = EnumDetailMenuType.FLIP;
            showInstruction(R.string.flip_tooltip);
            break;
        case MANUAL_CROP:
            mProcType = EnumDetailMenuType.MANUAL_CROP;
            break;
        }
    }

    private void showInstruction(int stringID) {
        // The previous tooltip is cancelled so quick mode switches do not queue up stale toasts.
        if (mInstructionToast != null)
            mInstructionToast.cancel();
        mInstructionToast = Toast.makeText(mContext, stringID , Toast.LENGTH_SHORT);
        mInstructionToast.show();
    }

    public void hideGL() {
        Log.d(TAG, "hideGL");
        mGLView.setVisibility(View.INVISIBLE);
    }

    /**
     * Snaps the GL angle to the nearest quarter turn. The fraction is truncated first, and the
     * angle is normalised into 0..359 before rounding. For example, -100 becomes 260, then
     * (260+45)/90 = 3, giving 270. Angles from 315 up give 360, not 0.
     */
    public int getRotateAngle() {
        int rotateAngle = (int) mGLView.getRotateAngle();
        rotateAngle %= 360;
        if (rotateAngle < 0) {
            rotateAngle += 360;
        }

        rotateAngle = (rotateAngle + 90/2) / 90;
        rotateAngle *= 90;
        return rotateAngle;
    }

    /**
     * Unlike getRotateAngle, this returns the raw unrounded angle.
     */
    public float getStraightenAngle() {
        return mGLView.getRotateAngle();
    }

    public boolean isHorizontalFlip() {
        return mGLView.isHorizontalFlip();
    }

    public boolean isVerticalFlip() {
        return mGLView.isVerticalFlip();
    }
}
