/*
 * Prepares rendering in the background after dual-lens init succeeds. It takes the cached fill
 * depth map, or, if that is empty, computes one at the controller's depth size. It then
 * initialises the refocus controller and requests the first strength map, which comes back through
 * the activity's callback. Last, it builds mEffectParamInfo from the depth map and source bitmap,
 * rotating the depth for portrait images. When no depth map is available, onPostExecute posts the
 * failure, and the activity finishes with result code 2.
 */
package com.htc.photoenhancer.effect3d;

import android.os.AsyncTask;
import android.util.Log;

import com.htc.photoenhancer.dualLens.DualLensController;
import com.htc.photoenhancer.effect3d.render.Effect3DviewCreator;
import com.htc.photoenhancer.refocus.control.RefocusController;
import com.htc.photoenhancer.utility.ImageUtil;

class InitSurfacerViewTask extends AsyncTask<Object, Integer, Boolean>
{
    private static final String TAG = "BackGroundFiltersActivity";
    final BackGroundFiltersActivity activity;
    InitSurfacerViewTask(BackGroundFiltersActivity parent){
    	this.activity = parent;
    }
    
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        Log.d(TAG, "InitSurfacerViewTask: onPostExecute " + result);
        if (!result)
        {
            activity.mHandler.onGetDepthMapFailed();
        }
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        Log.d(TAG, "InitSurfacerViewTask: onPreExecute");
    }

    @Override
    protected Boolean doInBackground(Object... params)
    {
        boolean result = false;
        Log.d(TAG, "InitSurfacerViewTask: doInBackground start");
        int mainImageWidth = DualLensController.getInstance(activity.mDualLenControllerKey).getOriginalMainImageWidth();
        int mainImageHeight = DualLensController.getInstance(activity.mDualLenControllerKey).getOriginalMainImageHeight();
        // These sizes go with the cached map; the fallback below replaces them with the
        // controller's own depth size.
        int depthImageWidth = 856;
        int depthImageHeight = 480;
        byte[] aryDepth = DualLensController.getInstance(activity.mDualLenControllerKey).getDualLensFillDepthMapInternal();
        if (aryDepth == null || aryDepth.length == 0)
        {
            Log.d(TAG, "get cache depth fail");
            depthImageWidth = DualLensController.getInstance(activity.mDualLenControllerKey).getDepthImageWidth();
            depthImageHeight = DualLensController.getInstance(activity.mDualLenControllerKey).getDepthImageHeight();
            aryDepth = DualLensController.getInstance(activity.mDualLenControllerKey).getFillDepthMap(depthImageWidth, depthImageHeight);
        }

        if (aryDepth != null && aryDepth.length != 0)
        {
            RefocusController.getInstance(activity.mRefocusControllerKey).init(activity.mSrcFilePath, mainImageWidth, mainImageHeight, activity.mDualLenControllerKey);
            RefocusController.getInstance(activity.mRefocusControllerKey).setRefocusType(21);
            RefocusController.getInstance(activity.mRefocusControllerKey).getStrengthMap();

            // The source counts as portrait only when taller than wide; a square image takes the
            // landscape path.
            boolean bIsPortrait = activity.mImageOriHeight > activity.mImageOriWidth;
            Log.d(TAG, "bIsPortrait = " + bIsPortrait + " mImageOriHeight =" + activity.mImageOriHeight + " mImageOriWidth = "+ activity.mImageOriWidth);
            if (bIsPortrait)
            {
                // The length check expects two bytes per depth sample; when it fails, the
                // unrotated buffer is still used below.
                if (aryDepth != null && aryDepth.length == depthImageWidth * depthImageHeight * 2)
                {
                    aryDepth = ImageUtil.depthRotate(aryDepth, depthImageWidth, depthImageHeight);
                    
                }
                else
                {
                    Log.d(TAG, "aryDepth length is not match width*height*2");
                }
                if (activity.mEffectParamInfo == null)
                {
                    // After rotation, height and width are passed in swapped order to match the
                    // rotated buffer.
                    activity.mEffectParamInfo = Effect3DviewCreator.createParam(aryDepth,
                            depthImageHeight, depthImageWidth, activity.mBitmap, mainImageWidth, mainImageHeight,
                            null, activity.mImageOriWidth, activity.mImageOriHeight);
                }
                else
                {
                    Log.e(TAG, "InitSurfacerViewTask fail. mEffectParamInfo exists.");
                }
            }
            else
            {
                if (activity.mEffectParamInfo == null)
                {
                    activity.mEffectParamInfo = Effect3DviewCreator.createParam(aryDepth,
                            depthImageWidth, depthImageHeight, activity.mBitmap, mainImageWidth, mainImageHeight,
                            null, activity.mImageOriWidth, activity.mImageOriHeight);
                }
                else
                {
                    Log.e(TAG, "InitSurfacerViewTask fail. mEffectParamInfo exists.");
                }
            }
            Log.d(TAG, "InitSurfacerViewTask: doInBackground end");
            // Success means a depth map was found, even if mEffectParamInfo already existed and
            // was left unchanged.
            result = true;
        }
        else
        {
            result = false;
            Log.e(TAG, "getFillDepthMap fail");
        }
        return result;
    }
}
