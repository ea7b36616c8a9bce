/*
 * Holds one seek-frame decode request: its target indexes, priority, retry count and decoded
 * bitmap, which can be uploaded into a native texture. Items sort by priority and then by a
 * creation number drawn from a shared counter, so they can sit in a priority queue. A static
 * counter tracks textures made and released through this class, and debug builds log it.
 */
package com.htc.sunny2.fullfilmview;

import android.graphics.Bitmap;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Sunny;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.Texture;

import java.util.concurrent.atomic.AtomicLong;

public class SeekDecodeItem implements Comparable {
	static final AtomicLong seq = new AtomicLong();
	public int index;
	public int seekPhotoIndex;
	public int retriedTimes = 0;
	public int priority = 0;
	/**
	 * Taken from the shared counter at construction, so each item gets a distinct, increasing
	 * number that breaks priority ties.
	 */
	public long seqNum = seq.getAndIncrement();	
	public Bitmap bitmap;
	public boolean isBurst;
	private Texture texture;
    private static int TEXTURE_COUNT = 0;

	public boolean isZoeV2 = false;

	public String mZoeV2Path;

	@Override
	public int compareTo(Object o) {
		return this.compareTo((SeekDecodeItem) o);
	}

	public String toString() {
		return String.format("[SeekDecodeItem] index = %1$d, seekPhotoIndex = %2$d, priority = %3$d", index, seekPhotoIndex, priority);
	}
	
	
	public int compareTo(SeekDecodeItem other) {
        // Lower priority sorts first, and on equal priority the older item (smaller seqNum) sorts
        // first. E.g. priority 1 against 2 gives -1; equal priority with seqNum 5 against 7 gives
        // -1.
        return priority > other.priority ? 1 : (priority == other.priority ? (
                seqNum > other.seqNum ? 1 : (seqNum == other.seqNum ? 0 : -1 )) : -1 );
    }
	
	public Texture getTextureIRT() {
	    return texture;
	}

    /**
     * Hands the texture to the caller and clears the field, so releaseIRT no longer frees it; the
     * texture count is not lowered here.
     */
    public Texture takeTextureOutIRT() {
        Texture t = texture;
        texture = null;

        return t;
    }

    /**
     * Any old texture is freed first; with recycle true, the bitmap is recycled once its pixels
     * have been uploaded to the new texture.
     */
    public void createTextureFromSelfBitmap(boolean recycle) {
        releaseTexture();
        if(bitmap == null) {
            Log.e("SeekDecodeItem", "[createTextureFromSelfBitmap] Bitmap is null.");
        }
        else {
            createTexture();
            Sunny.Texture_SetupByAndroidBitmapAndRealize(texture.getHandler(), bitmap);
            if(true == recycle) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    public void releaseIRT() {
        if(null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
        
        releaseTexture();
    }


	private void createTexture() {
	    texture = Texture.createTexture();
        TEXTURE_COUNT++;
    }

    private void releaseTexture() {
        if(null != texture) {
            texture.release();
            texture = null;

            TEXTURE_COUNT--;
        }
    }

    public static void printResourceCount() {
        if (Constants.DEBUG) {
            Log.d("SeekDecodeItem", "[printResourceCount] Texture count: " + TEXTURE_COUNT);
        }
    }

    public static void decrementTextureCount() {
        TEXTURE_COUNT--;
    }

}
