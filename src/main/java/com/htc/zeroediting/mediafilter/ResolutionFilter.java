/*
 * Rejects video items whose pixel area is larger than the largest video size the device camera
 * reports, and lets non-video items pass. The limit is read once in a static block by opening the
 * camera. It falls back to 1920 by 1088 when that read fails, and getSupportedResolution returns
 * the same shared value.
 */
package com.htc.zeroediting.mediafilter;

import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;

import com.htc.media.aggregator.feed.Item;
import com.htc.zeroediting.util.MediaItemUtils;

import java.util.List;

public class ResolutionFilter extends BaseFilter{
    private static final String TAG = ResolutionFilter.class.getSimpleName();
    private static Point sSupportSize;
    static {        
        Camera camera = null;
        try {
            camera = Camera.open();  
            List<Camera.Size> list = camera.getParameters().getSupportedVideoSizes();
            Log.d(TAG," getSupportedVideoSizes: " + list.size());
            Camera.Size tmpSize = null;
            for(Camera.Size size :list) {
                // Keeps the size with the largest area; when two areas are equal, the earlier
                // entry stays because the test is strict.
                if(tmpSize == null || (tmpSize.height * tmpSize.width) < (size.height * size.width)) {
                    tmpSize = size;
                    Log.d(TAG,"get size: w:" + tmpSize.width + " h:" + tmpSize.height);
                }
            }    
            // An empty size list leaves tmpSize null, so this line throws; the catch then leaves
            // sSupportSize unset for the fallback below.
            sSupportSize = new Point(tmpSize.width, tmpSize.height);
            Log.w(TAG,"get Camera support size: " + sSupportSize);
        }  catch(Exception e) {
            Log.w(TAG, ""+e, e);
        }finally {
            // Released in finally so the camera is freed even when reading its parameters throws.
            if(camera != null) {
                camera.release();
            }            
        }
        // In case of can't get the camera information
        if(sSupportSize == null) {
            sSupportSize = new Point(1920, 1088);
        }
    }

    
    /**
     * Check if the item is support by VE.
     * @param item the alubm or media item
     * @return SupportCode
     */
    @Override
    public SupportCode getSupportCode(Item item) {
        if(item == null) {
            return SupportCode.UNKNOWN_MIME_TYPE;
        }        
        String type;
        long height, width;
        try {
            // Only the first content entry is read; a missing media object, an empty list or any
            // other failure maps to UNKNOWN_MIME_TYPE.
            Item.Media.Content c  = item.getMedia().getContents().get(0);
            type =  c.getType();
            height = c.getHeight();
            width = c.getWidth();
        } catch(Exception e) {
            return SupportCode.UNKNOWN_MIME_TYPE;
        }        
        return isSupportedResolution(type, (int)height, (int)width);    
    }
    
    private SupportCode isSupportedResolution(String mimeType, int height, int width) {
        if(!MediaItemUtils.isVideoMimeType(mimeType)) {
            return SupportCode.IS_SUPPORT;    
        }      
        if(sSupportSize == null){
            Log.e(TAG, "The list of supported video sizes is null or empty");
            return SupportCode.UNSUPPORT_RESOLUTION;
        } 
        Log.d(TAG, String.format("Supported resolution, height: %d, width: %d" + 
                ", video height: %d, width: %d", sSupportSize.y, 
                sSupportSize.x, height, width));
        
        // Only areas are compared, not each side: with the 1920x1088 fallback the limit is
        // 2,088,960 pixels, so a 1088x1920 portrait video passes and a 3840x2160 video (8,294,400
        // pixels) fails.
        if(sSupportSize.y * sSupportSize.x >= height *width) {
            return SupportCode.IS_SUPPORT;
        }
        return SupportCode.UNSUPPORT_RESOLUTION;
    }
    
    public static Point getSupportedResolution() {
        return sSupportSize;        
    }
}
