/*
 * Bitmap helpers, most of them backed by a native library loaded when the class initializes. They
 * create bitmaps natively, crop or transform a bitmap into such a bitmap, and declare native
 * decoders. The class also decodes content URIs through a file descriptor and checks whether a
 * bitmap can still be used. It reports whether a marker file exists and, when a build constant
 * allows it, saves a PNG snapshot of a view's window to external storage.
 */
package com.htc.album.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;

import com.htc.album.Constants;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {
    public static final String TAG = "BitmapUtil";

    static {
        // Runs once before any native method here can be called. If the library cannot be loaded,
        // class initialization fails and no method of this class can be used.
        System.loadLibrary("album_util");
    }

    private static native Bitmap nativeCreate(int width, int height, int config);
    private static native void nativeDrawBitmap(Canvas c, Bitmap bitmap, Rect src, Rect dest);
    public static native Bitmap DecodeStreamBySkia(byte[] buffer, int offset, int length, BitmapFactory.Options option);
    public static native void DecodeFileBySkia(String path, Bitmap bm, int dstWidth, int dstHeight, int requireWidth, int requireHeight);
    public static native Bitmap DecodeFDBySkia(FileDescriptor fd, BitmapFactory.Options option);
    public static native Bitmap duplicateBitmap(Bitmap src, Rect srcRect, Rect dstRect);

    /**
     * Creates a bitmap through native code.
     * RGB_565 is passed to native code as 0, any other config as -1.
     *
     * @param  width
     *         The width of the bitmap, must be > 0     
     * @param  height
     *         The height of the bitmap, must be > 0
     * @param  config    
     *         The bitmap config to create.see "Bitmap.Config" class     
     * @return Bitmap
     *         The bitmap created by native code
     */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        int configVal = (config == Bitmap.Config.RGB_565) ? 0 : (-1);
        return nativeCreate(width, height, configVal);
    }
    
    public static Bitmap cropImage(Bitmap src, Rect cropRegion, int dstWidth, int dstHeight, Bitmap.Config config) {
        Bitmap dst = createBitmap(dstWidth, dstHeight, config);
        if(null != dst && src != null) {
            // Clearing to transparent first keeps the result transparent wherever the source is,
            // because drawing composites onto what dst already holds.
            if(src.hasAlpha()) {
                dst.eraseColor(Color.TRANSPARENT);
            }
            Canvas c = new Canvas(dst);
            Rect dr = new Rect(0, 0, dstWidth, dstHeight);
            // cropRegion is stretched onto the whole of dst, so a 200x100 region drawn into a
            // 100x50 dst is halved in both directions.
            nativeDrawBitmap(c, src, cropRegion, dr);
        } else {
            dst = null;
        }

        return dst;
    }

	private static native Bitmap createBitmapIgnoreJavaHeap(int width, int height);
    public static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix m, boolean filter) {
       Log.i(TAG, "Java heap is not enough, use ignore java heap way to create bitmap");
       final Matrix m2 = m;
	   
       // An immutable source asked for in full with no transform is returned itself rather than
       // copied.
       if (!src.isMutable() && x == 0 && y == 0 && width == src.getWidth() && height == src.getHeight()
               && (m == null || m.isIdentity())) {
               return src;
       }
		
       int neww = width;
       int newh = height;
       Canvas canvas = new Canvas();
       Bitmap bitmap;
       Paint paint;

       Rect srcR = new Rect(x, y, x + width, y + height);
       RectF dstR = new RectF(0, 0, width, height);

       if (m2 != null && !m2.isIdentity()) {
           boolean transformed = !m2.rectStaysRect();
           /*
            *  the dst bitmap is cleared to transparent if the source has alpha
            *  or the matrix generates non-rectilinear bounding rectangles.
            */
           boolean transparent = !(!src.hasAlpha() && !transformed);
           RectF deviceR = new RectF();
           // deviceR is the bounding box of the transformed target area, and its size sets the new
           // bitmap. A 100x50 area rotated 90 degrees maps to a 50x100 box.
           m2.mapRect(deviceR, dstR);

           neww = Math.round(deviceR.width());
           newh = Math.round(deviceR.height());

           bitmap = createBitmapIgnoreJavaHeap(neww, newh); 

           if (transparent) {
               bitmap.eraseColor(Color.TRANSPARENT);
           }

           // Mapping can give negative coordinates, as rotation does, so shifting by the box's
           // left and top moves the transformed content to start at the bitmap's origin.
           canvas.translate(-deviceR.left, -deviceR.top);
           canvas.concat(m2);
           paint = new Paint();
           paint.setFilterBitmap(filter);
           if (!m2.rectStaysRect()) {
               paint.setAntiAlias(true);
           }
       } else {
           // Without a transform the copy keeps the requested size and is drawn with no paint, so
           // the filter flag has no effect.
           bitmap = createBitmapIgnoreJavaHeap(neww, newh);   //Use native rather than java

           paint = null;
       }

       canvas.setBitmap(bitmap);
       canvas.drawBitmap(src, srcR, dstR, paint);
       bitmap.setDensity(src.getDensity());
       src = bitmap;
       return bitmap;
	}
    
    public static Bitmap decodeFileDescriptor(Context ctx, String filepath, BitmapFactory.Options opts){
    	Bitmap bm = null;
    	
    	// A null path reports a zero size through opts and returns null, so opts must not be null
    	// here.
    	if(filepath == null ) {
			opts.outWidth = 0;
			opts.outHeight = 0;	
		} else {
			if(ctx != null) {
				try{
					Uri uri = Uri.parse(filepath);
					if(uri != null){
						// Only content URIs are decoded; other schemes leave bm null. A string
						// with no scheme makes getScheme return null, and the outer catch swallows
						// the resulting exception, so null is returned then as well.
						if (uri.getScheme().equals(
								ContentResolver.SCHEME_CONTENT)) {
							ParcelFileDescriptor fd = null;
							try {
								ContentResolver res = ctx.getContentResolver();
								fd = res.openFileDescriptor(uri, "r");
								bm = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, opts);
							} catch (FileNotFoundException e) {

							} finally {
								if (fd != null) {
									fd.close();
								}
							}
						}        
					}
				} catch (Exception ex) {
					
				}
			}
		}
    	return bm;
    }
    
    public static boolean isUsableBitmap(Bitmap bm) {
    	if(null == bm || bm.isRecycled())
    		return false;
    	return true;
    }

    public static boolean enableCaptureFakeUI() {
        // The snapshot feature is switched on by this file merely existing under the data
        // directory; its content is not read.
        File file = new File(Environment.getDataDirectory().getPath(), "/app/HtcAlbumGetFakeUI");
        return file.exists();
    }

    public static void captureFakeUI(View view, String catagory) {
        if (Constants.CAPTURE_PREVIEW && view != null) {
            Log.w(TAG, "[captureFakeUI]: Begin");
            
            View rootView = view.getRootView();
            // The drawing cache is copied before it is disabled, because turning the cache off
            // releases the cached bitmap.
            rootView.setDrawingCacheEnabled(true);
            Bitmap snapshot = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);

            FileOutputStream fos = null;
            try {
                // The name puts height before width. Category grid with a 1080-wide, 1920-tall
                // snapshot writes grid-1920X1080.png to external storage.
                fos = new FileOutputStream(DeviceStorageManager.getExternalStoragePath() + "/" + catagory + "-" + snapshot.getHeight() + "X" + snapshot.getWidth() + ".png");
                if (null != fos) {
                    snapshot.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
            } catch(Exception e) {
                e.printStackTrace();
             } finally {
                // The snapshot is recycled even if writing failed, as it exists only for this
                // file.
                if (snapshot != null) {
                    snapshot.recycle();
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.w(TAG, "[captureFakeUI]: End");
        }
    }
}
