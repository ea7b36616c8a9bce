/*
 * Holds the image data for one editing session: bitmaps and native pixel buffers at original,
 * preview and thumbnail sizes, each looked up by a size-type key. loadPreview decodes a
 * screen-sized preview, keeps it as a main and a render bitmap, and copies its pixels into the
 * preview ARGB buffer. Native code works on the double-buffered ImageBuffer objects, and
 * storePreviewRenderBitmap copies the preview input buffer back into the render bitmap. Thumbnail
 * builders then derive decorated icons from that render bitmap, so loadPreview must run before any
 * of them. Results are saved either by encoding a native buffer through ImageLib or by serializing
 * a bitmap with writeObject, which readObject reads back; releaseResource frees everything.
 */
package com.htc.photoenhancer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;

import com.htc.album.imagelib.ImageLib;
import com.htc.photoenhancer.imagefile.ImageFile;
import com.htc.photoenhancer.utility.BitmapCache;
import com.htc.photoenhancer.utility.ImageUtil;
import com.morpho.lib.utils.NativeMemoryAllocator;
import com.morpho.lib.utils.graphics.ImageConverter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class ImageBufferController {
	@SuppressWarnings("unused")
	private boolean bIsDecodeTwoImage = true;
	private Context mContext;
	/**
	 * ARGB_8888 native buffers keyed by SIZE_ORIGINAL, SIZE_PREVIEW or SIZE_THUMBNAIL; a buffer is
	 * created the first time its key is asked for.
	 */
	private ImageBufferContainer mImageBufferContainer;
	/**
	 * Same keyed layout as mImageBufferContainer, but its buffers are sized for YUV420sp data by
	 * the YUV allocator.
	 */
	private ImageBufferContainer mYUVImageBufferContainer;
	/**
	 * Per-size main/render bitmap pairs plus recorded dimensions; for SIZE_ORIGINAL only the width
	 * and height are set here.
	 */
	private BitmapsContainer mBitmapsContainer;
	/**
	 * Original size divided by preview size; stays 1 until loadPreview or setPreviewShrinkRatio
	 * changes it.
	 */
	private float mPreviewShrinkRatio;

	// Size types used as keys of the buffer and bitmap containers
	private static final int SIZE_ORIGINAL = 1;
	private static final int SIZE_PREVIEW = 2;
	private static final int SIZE_THUMBNAIL = 3;

	/**
	 * Preview size recorded by the first successful size calculation in loadPreview and kept after
	 * that, so the no-effect preview keeps its first size even if loadPreview runs again.
	 */
	private int mNoEffectPreviewWidth;
	private int mNoEffectPreviewHeight;
	/**
	 * Decoded lazily by getNoEffectPreview and cached until releaseResource recycles it.
	 */
	private Bitmap mNoEffectPreview;

	/**
	 * Transform icons built together by getTransformThumbnails(); they stay null until that method
	 * runs.
	 */
	private Bitmap mThumbnailRotate;
	private Bitmap mThumbnailFlip;
	private Bitmap mThumbnailCrop;
	private Bitmap mThumbnailStraighten;
	private Bitmap mThumbnailDraw;
	private final static int THUMBNAIL_CROP_NUM = 8;
	/**
	 * One decorated crop icon per aspect preset, indexed the same way as the switch in
	 * getCropThumbnails().
	 */
	private Bitmap mCropThumbnails[] = new Bitmap[THUMBNAIL_CROP_NUM];
	// thumbnail bitmap buffer for frame
	private Bitmap mFrameThumbnails[] = new Bitmap[PEConst.NINEPATCH_FRAME_IDS.length+1];
	/**
	 * Plain thumbnail of the preview render bitmap, built by loadThumbnail.
	 */
	private Bitmap mPreRenderThumbnail = null;

	/**
	 * Only handed out through getBitmapCache; this class does not fill or read it.
	 */
	private BitmapCache mBitmapCache = new BitmapCache();
	private boolean mIsReleased = false;
	private static final String TAG = "ImageBufferController";

	public ImageBufferController(Context context) {
		mContext = context;

		// Both containers start empty; no native memory is allocated until allocate is called for
		// a size type.
		mImageBufferContainer = new ImageBufferContainer(new ImageBuffer.ARGBAllocator());
		mYUVImageBufferContainer = new ImageBufferContainer(new ImageBuffer.YUVAllocator());
		mBitmapsContainer = new BitmapsContainer();
		mPreviewShrinkRatio = 1;
	}

	/**
	 * Frees the native memory in both buffer containers and recycles every bitmap this class owns,
	 * nulling each field so a second call does nothing. Bitmaps returned earlier by the getters
	 * are recycled too and must not be drawn afterwards.
	 */
	public void releaseResource() {
		mImageBufferContainer.release();
		mYUVImageBufferContainer.release();
		if(mBitmapsContainer != null) {
			mBitmapsContainer.release();
		}
		if(mNoEffectPreview != null) {
			mNoEffectPreview.recycle();
			mNoEffectPreview = null;
		}
		if(mThumbnailRotate != null) {
			mThumbnailRotate.recycle();
			mThumbnailRotate = null;
		}
		if(mThumbnailFlip != null) {
			mThumbnailFlip.recycle();
			mThumbnailFlip = null;
		}
		if(mThumbnailCrop != null) {
			mThumbnailCrop.recycle();
			mThumbnailCrop = null;
		}
		if(mThumbnailStraighten != null) {
			mThumbnailStraighten.recycle();
			mThumbnailStraighten = null;
		}
		if(mThumbnailDraw != null) {
			mThumbnailDraw.recycle();
			mThumbnailDraw = null;
		}
		if (mPreRenderThumbnail != null) {
			mPreRenderThumbnail.recycle();
			mPreRenderThumbnail = null;
		}

		for(int i = 0; i < mCropThumbnails.length; i++) {
			if(mCropThumbnails[i] != null) {
				mCropThumbnails[i].recycle();
				mCropThumbnails[i] = null;
			}
		}
		for(int i = 0; i < mFrameThumbnails.length; i++) {
			if(mFrameThumbnails[i] != null) {
				mFrameThumbnails[i].recycle();
				mFrameThumbnails[i] = null;
			}
		}
	}

    /**
     * Returns true only when the preview bitmap decoded and the preview buffer was allocated and
     * filled. Callers must check the result, because on false the containers may be partly
     * updated: for example, the original dimensions are set before the decode is attempted.
     */
    public boolean loadPreview(ImageFile imageFile) {
        boolean success = false;

        if (imageFile == null) {
            return false;
        }

        int[] realContentSize = imageFile.getLimitedDimensions();
        // The limited dimensions are width at index 0 and height at index 1; a null array or a
        // zero side means the file cannot be sized.
        if (realContentSize == null || realContentSize[0] == 0 || realContentSize[1] == 0) {
            return false;
        }
        int content_width  = realContentSize[0];
        int content_height = realContentSize[1];

        /* Reject images that are too small ( such as 25x1 or 0x0 ) */
        if( (content_width < 64) || (content_height < 64) ) {
            return false;
        }
        // Records the original size before decoding, so getOriginalImageWidth/Height are already
        // valid for callers even if a later step fails.
        Bitmaps originalSizeBitmaps = mBitmapsContainer.getBitmaps(SIZE_ORIGINAL);
        originalSizeBitmaps.setWidth(content_width);
        originalSizeBitmaps.setHeight(content_height);

        Point screenSize = PEUtils.getRealScreenSize(mContext);
        int screen_width = screenSize.x;
        int screen_height = screenSize.y;
        // For example, a 4000x3000 image on a 1080x1920 screen gives a ratio of 3000/1080 ≈ 2.778.
        mPreviewShrinkRatio = calcShrinkRatioForPreview(content_width, content_height, screen_width, screen_height);

        // With that ratio, 4000/2.778+0.5 gives 1440 and 3000/2.778+0.5 gives 1080; the 0.5 rounds
        // to the nearest pixel instead of truncating.
        int preview_width  = (int) (content_width / mPreviewShrinkRatio + 0.5);
        int preview_height = (int) (content_height / mPreviewShrinkRatio + 0.5);
        // make image size even
        if( (preview_width & 1) == 1)
        	preview_width--;
        if( (preview_height & 1) ==1)
        	preview_height--;

        Log.d(TAG, "loadContent mPreviewSizeBitmap: " + mPreviewShrinkRatio + " " + preview_width + " " + preview_height);
        // Only the first preview size is kept; later calls leave these fields untouched.
        if(mNoEffectPreviewWidth == 0 || mNoEffectPreviewHeight == 0) {
        	mNoEffectPreviewWidth = preview_width;
        	mNoEffectPreviewHeight = preview_height;
        }
        Bitmap previewBitmap = imageFile.createBitmap(preview_width, preview_height);
        if(previewBitmap == null) {
            return false;
        }
        Bitmaps previewBitmaps = mBitmapsContainer.getBitmaps(SIZE_PREVIEW);
        previewBitmaps.setMainBitmap(previewBitmap);
        // Makes an immutable ARGB_8888 copy as the render bitmap; setRenderBitmap also resets the
        // preview width and height to that copy's size.
        previewBitmaps.copyMainToRenderBitmap(Bitmap.Config.ARGB_8888, false);
		// Sizes the preview buffer from the dimensions just taken from the render copy, so buffer
		// and bitmaps always match.
		if(!mImageBufferContainer.allocate(SIZE_PREVIEW, previewBitmaps.getWidth(), previewBitmaps.getHeight())) {
        	return false;
        }
        // Fills the current input buffer, which allocate has just replaced and getInputBuffer
        // rewound, so the copy starts at byte 0.
        previewBitmaps.copyMainPixelsToBuffer(mImageBufferContainer.getInputBuffer(SIZE_PREVIEW));
        success = true;
        return success;
    }

	/**
	 * Returns null if the original-size buffer has never been allocated, for example before
	 * loadOriginalFile.
	 */
	public ByteBuffer getInputOriginalSizeByteBuffer( ) {
	    return mImageBufferContainer.getInputBuffer(SIZE_ORIGINAL);
	}
	public void setOriginalImageWidth( int width ) {
		mBitmapsContainer.getBitmaps(SIZE_ORIGINAL).setWidth(width);
	}

	public void setOriginalImageHeight( int height ) {
	    mBitmapsContainer.getBitmaps(SIZE_ORIGINAL).setHeight(height);
	}

	public int getOriginalImageWidth() {
		return mBitmapsContainer.getBitmaps(SIZE_ORIGINAL).getWidth();
	}
	public int getOriginalImageHeight() {
		return mBitmapsContainer.getBitmaps(SIZE_ORIGINAL).getHeight();
	}
	/**
	 * Returns the cached bitmap when present; otherwise decodes the file at the first recorded
	 * preview size. It returns null only when nothing is cached and imageFile is null.
	 */
	public Bitmap getNoEffectPreview(ImageFile imageFile) {
		Bitmap bitmap = null;
		if(mNoEffectPreview != null) {
			bitmap = mNoEffectPreview;
		}else {
			if(imageFile == null) {
				return null;
			}
			mNoEffectPreview = imageFile.createBitmap(mNoEffectPreviewWidth, mNoEffectPreviewHeight);
			bitmap = mNoEffectPreview;
		}
		return bitmap;
	}

	public Bitmap getPreviewBitmap() {
		return mBitmapsContainer.getBitmaps(SIZE_PREVIEW).getMainBitmap();
	}
	/**
	 * The result of ImageUtil.copyBitmap becomes the main bitmap; if it is a different instance,
	 * setMainBitmap recycles the old main bitmap.
	 */
	public void setPreviewBitmap(Bitmap bm) {
		Bitmap bitmap = mBitmapsContainer.getBitmaps(SIZE_PREVIEW).getMainBitmap();
    	bitmap = ImageUtil.copyBitmap(bm, bitmap);
    	mBitmapsContainer.getBitmaps(SIZE_PREVIEW).setMainBitmap(bitmap);
	}

	public ImageBuffer getImageBuffer(int sizeType) {
		return mImageBufferContainer.getImageBuffer(sizeType);
	}

	public int getPreviewImageWidth() {
		return mBitmapsContainer.getBitmaps(SIZE_PREVIEW).getWidth();
	}

	public int getPreviewImageHeight() {
		return mBitmapsContainer.getBitmaps(SIZE_PREVIEW).getHeight();
	}

	public float getPreviewShrinkRatio() {
		return mPreviewShrinkRatio;
	}
	public void setPreviewShrinkRatio(float shrink_ratio) {
		mPreviewShrinkRatio = shrink_ratio;
	}

	/**
	 * Width and height both read the same dimension resource, so the thumbnail is square.
	 */
	public int getThumbnailImageWidth() {
		return mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_gallery_item_icon_image_width);
	}

	public int getThumbnailImageHeight() {
		return mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_gallery_item_icon_image_width);
	}

	public Bitmap getPreRenderThumbnail() {
		return mPreRenderThumbnail;
	}

	/**
	 * Must run after loadPreview, since it scales and center-crops the preview render bitmap; it
	 * also makes sure the thumbnail-size native buffer exists.
	 */
	public void loadThumbnail() {
		allocThumbnailMem();
		Bitmap bmp = getPreviewRenderBitmap();
		mPreRenderThumbnail = ThumbnailUtils.extractThumbnail(bmp, getThumbnailImageWidth(), getThumbnailImageHeight());
	}

	/**
	 * Turns a Uri into a filesystem path, returning null for a null Uri, a null cursor or an empty
	 * query result.
	 */
	public static String getFilePath(Uri uri, Context context) {
		String filePath = null;
		if (uri == null) {
			Log.w(TAG, "getFilePath uri is null");
			return null;
		}

		String scheme = uri.getScheme();
		if (scheme == null) {
			filePath = uri.toString();
			Log.d(TAG, "getFilePath, scheme is null. URI = " + uri + ", filePath = " + filePath);
		} else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
			StringBuilder builder = new StringBuilder(uri.toString());
			builder.delete(0, (scheme + "://").length());
			filePath = builder.toString();
			Log.d(TAG, "getFilePath, scheme is File. URI = " + uri + ", filePath = " + filePath);
		} else {
			// Any other scheme is resolved through the content resolver's DATA column, reading
			// only the first row; the cursor is closed in finally even if reading throws.
			Cursor cursor = null;
			String[] proj = { MediaStore.Files.FileColumns.DATA };
			cursor = context.getContentResolver().query(uri, proj, null, null, null);
			try {
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
						cursor.moveToFirst();

						filePath = cursor.getString(columnIndex);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			Log.d(TAG, "URI = " + uri + ", filePath = " + filePath);
		}
		return filePath;
	}

	/**
	 * Allocates the original-size buffer at the limited dimensions and lets the file decode into
	 * it. The Bitmaps dimensions for SIZE_ORIGINAL are updated only when the load reports
	 * completion.
	 */
	public void loadOriginalFile(ImageFile imageFile) {
		if(imageFile == null) {
			return;
		}
	    int[] realContentSize = imageFile.getLimitedDimensions();
        if (realContentSize == null || realContentSize[0] == 0 || realContentSize[1] == 0) {
            return;
        }
		int sizeWidth = realContentSize[0];
		int sizeHeight = realContentSize[1];
        mImageBufferContainer.allocate(SIZE_ORIGINAL, sizeWidth, sizeHeight);
        // The completion callback may report a size different from the requested one; that
        // reported size is what getOriginalImageWidth/Height return afterwards.
        imageFile.load(sizeWidth, sizeHeight, mImageBufferContainer.getImageBuffer(SIZE_ORIGINAL), new ImageFile.OnLoadCallback() {
			@Override
			public void onLoadCompleted(int width, int height) {
				setOriginalImageWidth(width);
				setOriginalImageHeight(height);
			}
        });
	}
	/**
	 * Reallocates both thumbnail buffers on every call, since ImageBuffer.allocate frees existing
	 * buffers first; a failure is only logged.
	 */
	public void allocThumbnailMem() {
		int sizeWidth = getThumbnailImageWidth();
		int sizeHeight = getThumbnailImageHeight();
		if (!mImageBufferContainer.allocate(SIZE_THUMBNAIL, sizeWidth, sizeHeight)) {
			Log.e(TAG, "allocThumbnailMem: mThumbnailSizeByteBuffer[i] == null");
		}
	}

	/**
	 * Writes the preview in the serialized bitmap format that readObject reads, at preview size
	 * when the preview is smaller than the original, otherwise at original size.
	 */
	public boolean saveTempPreviewSizeImage(String saveFilePath) {
		Log.d(TAG,"saveTempPreviewSizeImage PreviewShrinkRatio:" + mPreviewShrinkRatio);
		// PreviewShrinkRatio > 1.0 means preview size smaller than original image
		Bitmap bitmap = null;
		boolean succ = false;
		int nWidth = 0, nHeight = 0;

		// Here the preview main bitmap is written as is; it still belongs to the container, so it
		// is not recycled below.
		if (mPreviewShrinkRatio > 1.0) {
			try {
				if(mBitmapsContainer.getBitmaps(SIZE_PREVIEW).getMainBitmap() != null) {
					bitmap =  mBitmapsContainer.getBitmaps(SIZE_PREVIEW).getMainBitmap();
					nWidth = mBitmapsContainer.getBitmaps(SIZE_PREVIEW).getWidth();
					nHeight = mBitmapsContainer.getBitmaps(SIZE_PREVIEW).getHeight();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// When the ratio is at most 1, the preview is scaled to the original dimensions, which
			// creates a temporary bitmap that this method owns.
			nWidth = mBitmapsContainer.getBitmaps(SIZE_ORIGINAL).getWidth();
			nHeight = mBitmapsContainer.getBitmaps(SIZE_ORIGINAL).getHeight();
			bitmap = Bitmap.createScaledBitmap(getPreviewBitmap(), nWidth, nHeight, true);
		}
		if(bitmap != null) {
			Log.d(TAG, String.format("scale w = %d, h = %d", nWidth, nHeight));
			int width = mBitmapsContainer.getBitmaps(SIZE_ORIGINAL).getWidth();
			int height = mBitmapsContainer.getBitmaps(SIZE_ORIGINAL).getHeight();
			Log.d(TAG, String.format("original w = %d, h = %d", width, height));

			succ = saveFile(bitmap, saveFilePath, nWidth, nHeight);
		}
		// Recycles only the temporary scaled copy made in the else branch above.
		if (mPreviewShrinkRatio <= 1.0 &&  bitmap!= null) {
			bitmap.recycle();
		}
		Log.d(TAG, "[saveTempPreviewSizeImage] succ = " + succ + " with path = " + saveFilePath);
		return succ;
	}
	/**
	 * Encodes the original-size ARGB buffer to the path with a rotation of 0.
	 */
	public boolean saveOriginalSizeImage(String saveFilePath) {
		Log.d(TAG, "[saveOriginalSizeImage] encodeByteBuffer original size");
		ImageBuffer imageBuffer = mImageBufferContainer.getImageBuffer(SIZE_ORIGINAL);
		boolean succ = encodeByteBuffer(imageBuffer, saveFilePath, 0);
		Log.d(TAG, "[saveOriginalSizeImage] succ = " + succ);
		return succ;
	}

	/**
	 * Copies the first capacity bytes of src into a new native buffer, which the caller must free
	 * with NativeMemoryAllocator.freeBuffer. src is rewound first and must hold at least capacity
	 * bytes, or get throws BufferUnderflowException.
	 */
	private ByteBuffer copyByteBuffer(ByteBuffer src, int capacity) {
		if (src == null)
			return null;

		src.rewind();
		ByteBuffer dst = NativeMemoryAllocator.allocateBuffer(capacity);

		byte[] tmp = new byte[1024];
		// Moves the data in chunks of at most 1024 bytes: a capacity of 2500 is copied as 1024,
		// 1024 and 452.
		while (capacity > 0) {
			int process_len = capacity >= 1024 ? 1024 : capacity;
			src.get(tmp, 0, process_len);
			dst.put(tmp, 0, process_len);
			capacity -= process_len;
		}
		return dst;
	}

	/**
	 * Encodes a 32-bit buffer to filePath with the given rotation; returns true only when the
	 * final iterate result is 2.
	 */
	private boolean encodeByteBuffer(ImageBuffer imageBuffer, String filePath, int nDegree) {
		boolean encode_success = false;
		ByteBuffer byteBuffer = imageBuffer.getInputBuffer();
		boolean isDirtyBuffer = false;

		// Copy only the image pixels when the buffer holds more than the image
        if (imageBuffer.getWidth() * imageBuffer.getHeight() * 4 < byteBuffer.remaining()) {
        	// For example, a 100x100 image needs 40000 bytes; if 40960 are remaining, exactly
        	// 40000 are copied into a temporary buffer, and only that copy is passed to the
        	// encoder.
        	byteBuffer = copyByteBuffer(byteBuffer, imageBuffer.getWidth() * imageBuffer.getHeight() * 4);
        	isDirtyBuffer = true;
        }

        int encodeSession = 0;
		try{
	        // A session of 0 means the encoder could not start; the method then returns false
	        // without iterating.
	        encodeSession = ImageLib.sInstance().encodeBeginByByteBuffer(byteBuffer,
	        		32, 0, 0, filePath, nDegree, imageBuffer.getWidth(), imageBuffer.getHeight());
	        if ( encodeSession != 0 ) {
	            int encode_result = ImageLib.sInstance().encodeIterate(encodeSession, 500 * 4);
	            Log.d(TAG, "[encodeByteBuffer] encodeIterate result = " + encode_result);
	            // A result of 0 means more work remains, so iteration continues until the encoder
	            // returns any other value.
	            while (encode_result == 0) {
	                encode_result = ImageLib.sInstance().encodeIterate(encodeSession, 500 * 4);
	                Log.d(TAG, "[encodeByteBuffer] encodeIterate result = " + encode_result);
	            }
	            // The session is ended before the result is checked, so it is closed on failure as
	            // well as on success.
	            ImageLib.sInstance().encodeEnd(encodeSession);
	            if (encode_result == 2) {
	                encode_success = true;
	            }
	        }
	     }finally{
	    	 // Only the temporary copy is freed; the ImageBuffer's own buffer stays owned by its
	    	 // container.
	    	 if (isDirtyBuffer)
	    		 NativeMemoryAllocator.freeBuffer(byteBuffer);
	     }

		return encode_success;
	}

	public ImageBuffer getYUVImageBuffer(int sizeType) {
		return mYUVImageBufferContainer.getImageBuffer(sizeType);
	}

	// Function for calculating shrink ratio for preview
    public static float calcShrinkRatioForPreview(int content_width,
    		int content_height, int preview_width, int preview_height)
    {
        // Returns original size divided by preview size, comparing long side with long side and
        // short side with short side, so the orientations of the screen and the image do not
        // matter. The target size is capped at 4096 on its long side.
        final float preview_limit_size = 4096;
    	// Long side of preview is limited to this value
    	// Short side of preview would be scaled by the same scale for long side
    	float retScale = 1.0f;

        // surface view may be landscape or portrait, based on client side.
        // content could be landscape or portrait.
        // We should calc the scale by long side of surface & content.
        int contentLongSide  = 0;
        int contentShortSide = 0;
        // A square image falls into the else branch; either branch gives the same sides.
        if(content_width > content_height)
        {
        	contentLongSide  = content_width;
        	contentShortSide = content_height;
        }
        else
        {
        	contentLongSide  = content_height;
        	contentShortSide = content_width;
        }

        int previewLongSide  = 0;
        int previewShortSide = 0;
        if(preview_width > preview_height)
        {
        	previewLongSide  = preview_width;
        	previewShortSide = preview_height;
        }
        else
        {
        	previewLongSide  = preview_height;
        	previewShortSide = preview_width;
        }

        //Check the preview size if it over limitation, if yes, adjust the size by decimal ratio
        if(previewLongSide > preview_limit_size)
        {
	    // For example, a 5000x3000 target gives 5000/4096 ≈ 1.2207, shrinking the target to
	    // 4096x2457 before the content is compared.
	    retScale = previewLongSide/preview_limit_size;
	    if(retScale > 1.0f)
	        retScale = retScale;
	    else
	        retScale = 1.0f;

	    previewLongSide   = (int)(previewLongSide/retScale);
	    previewShortSide  = (int)(previewShortSide/retScale);
        }

        float scale_l = 1;
        float scale_s = 1;
        scale_l = (float)contentLongSide  / previewLongSide;
        scale_s = (float)contentShortSide / previewShortSide;

        // If the image is smaller than the target on both sides it is enlarged, but by at most 2x:
        // 800x600 against 1920x1080 gives min(0.417, 0.556) = 0.417, clamped to 0.5, so the
        // preview is 1600x1200.
        if ((contentLongSide < previewLongSide) && (contentShortSide < previewShortSide)) {
            retScale = scale_l < scale_s ? scale_l : scale_s;
            if (retScale < 0.5)
                retScale = 0.5f;
        } else {
            // Otherwise the larger ratio is used so that both sides fit: 4000x3000 against
            // 1920x1080 gives max(2.083, 2.778) = 2.778.
            retScale = scale_l > scale_s ? scale_l : scale_s;
        }

        return retScale;
    }

	/**
	 * Maps each of the five preset ids to one transform icon; any other id, or any id before
	 * getTransformThumbnails() runs, gives null.
	 */
	public Bitmap getTransformThumbnails(long presetId) {
		if (presetId == 5001L) {
			return mThumbnailDraw;
		} else if (presetId == 5002L) {
			return mThumbnailRotate;
		} else if (presetId == 5003L) {
			return mThumbnailCrop;
		} else if (presetId == 5004L) {
			return mThumbnailFlip;
		} else if (presetId == 5005L) {
			return mThumbnailStraighten;
		}
		return null;
	}

	/**
	 * index must be 0 to 7, or the array access throws; the entry is null until
	 * getCropThumbnails() has filled it.
	 */
	public Bitmap getCropThumbnails(int index) {
		return mCropThumbnails[index];
	}
	/**
	 * Builds the eight crop icons from a square thumbnail of the preview render bitmap, each a
	 * mutable copy with a background and a theme-tinted frame drawn on it.
	 */
	public void getCropThumbnails() {
		int width = getThumbnailImageWidth();
		int height = getThumbnailImageHeight();
		Bitmap cropBitmap = getPreviewRenderBitmap();
		cropBitmap = ThumbnailUtils.extractThumbnail(cropBitmap, width, height);
		for(int i = 0; i < mCropThumbnails.length; i++) {
			int cropThumbBg_x = 0, cropThumbBg_y = 0, cropThumbFrame_x = 0, cropThumbFrame_y = 0;
			int resId = R.drawable.effect_crop_frame;
			// Only the insets differ between presets; every preset uses the same frame drawable,
			// and an index outside 0 to 7 would keep all insets at 0.
			switch (i) {
				case 0:
				{
					cropThumbBg_x = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_bg_manual_x);
					cropThumbBg_y = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_bg_manual_y);
					cropThumbFrame_x = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_frame_manual_x);
					cropThumbFrame_y = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_frame_manual_y);
				}
					break;

				case 1:
				{
					cropThumbBg_x = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_bg_original_x);
					cropThumbBg_y = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_bg_original_y);
					cropThumbFrame_x = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_frame_original_x);
					cropThumbFrame_y = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_frame_original_y);
				}
					break;
				case 2:
				{
					cropThumbBg_x = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_bg_1x1_x);
					cropThumbBg_y = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_bg_1x1_y);
					cropThumbFrame_x = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_frame_1x1_x);
					cropThumbFrame_y = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_frame_1x1_y);
				}
					break;

				case 3:
				{
					cropThumbBg_x = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_bg_2x3_x);
					cropThumbBg_y = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_bg_2x3_y);
					cropThumbFrame_x = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_frame_2x3_x);
					cropThumbFrame_y = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_frame_2x3_y);
				}
					break;

				case 4:
				{
					cropThumbBg_x = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_bg_3x2_x);
					cropThumbBg_y = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_bg_3x2_y);
					cropThumbFrame_x = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_frame_3x2_x);
					cropThumbFrame_y = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_frame_3x2_y);
				}
					break;

				case 5:
				{
					cropThumbBg_x = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_bg_3x4_x);
					cropThumbBg_y = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_bg_3x4_y);
					cropThumbFrame_x = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_frame_3x4_x);
					cropThumbFrame_y = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_frame_3x4_y);
				}
					break;
				case 6:
				{
					cropThumbBg_x = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_bg_4x3_x);
					cropThumbBg_y = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_bg_4x3_y);
					cropThumbFrame_x = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_frame_4x3_x);
					cropThumbFrame_y = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_frame_4x3_y);
				}
					break;
	            case 7:
	            {
	            	   cropThumbBg_x = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_bg_facebook_x);
	            	   cropThumbBg_y = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_bg_facebook_y);
					cropThumbFrame_x = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_frame_facebook_x);
					cropThumbFrame_y = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_frame_facebook_y);
	            }
	                break;
				default:
					break;
			}
			// Each icon needs its own mutable copy, because the canvas draws straight into it.
			mCropThumbnails[i] = cropBitmap.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvasCrop = new Canvas(mCropThumbnails[i]);
			Drawable dCropBk = mContext.getResources().getDrawable(R.drawable.effect_crop_bg);
						// Insets are applied symmetrically: on a 100-pixel icon an x inset of 10
						// gives bounds from 10 to 90.
						dCropBk.setBounds(cropThumbBg_x, cropThumbBg_y, width - cropThumbBg_x,  height - cropThumbBg_y);
						dCropBk.draw(canvasCrop);


                        Drawable dCrop = mContext.getResources().getDrawable(resId);
                        // SRC_ATOP keeps the frame's alpha and paints its visible pixels in the
                        // theme color.
                        int multiplyColor = CustSkinnable.getColor_Theme(mContext);
                        dCrop.setColorFilter(multiplyColor, PorterDuff.Mode.SRC_ATOP);
					dCrop.setBounds(cropThumbFrame_x, cropThumbFrame_y, width - cropThumbFrame_x,  height - cropThumbFrame_y);
					dCrop.draw(canvasCrop);
		}

	}
	/**
	 * Builds the five transform icons from one square thumbnail of the preview render bitmap, then
	 * recycles that thumbnail. Every icon is a separate bitmap, so recycling it at the end leaves
	 * them intact.
	 */
	public void getTransformThumbnails() {
		int width = getThumbnailImageWidth();
		int height = getThumbnailImageHeight();
		Bitmap cropBitmap = getPreviewRenderBitmap();
		cropBitmap = ThumbnailUtils.extractThumbnail(cropBitmap, width, height);
		Matrix matrix = new Matrix();

		// Flip
        matrix.reset();
        // A horizontal scale of -1 mirrors the thumbnail left to right.
        matrix.preScale(-1.0f, 1.0f);
        mThumbnailFlip = Bitmap.createBitmap(cropBitmap, 0, 0, width, height, matrix, true);
        int cropThumbBg_x = 0, cropThumbBg_y = 0, cropThumbFrame_x = 0, cropThumbFrame_y = 0;
        // The crop icon reuses the insets of the manual preset of getCropThumbnails().
        cropThumbBg_x = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_bg_manual_x);
        cropThumbBg_y = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_bg_manual_y);
        cropThumbFrame_x = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_frame_manual_x);
        cropThumbFrame_y = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_crop_thumb_frame_manual_y);

		// Manual Crop
        mThumbnailCrop = cropBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvasCrop = new Canvas(mThumbnailCrop);
        Drawable dCropBk = mContext.getResources().getDrawable(R.drawable.effect_crop_bg);
					dCropBk.setBounds(cropThumbBg_x, cropThumbBg_y, width - cropThumbBg_x,  height - cropThumbBg_y);
					dCropBk.draw(canvasCrop);

                    Drawable dCrop = mContext.getResources().getDrawable(R.drawable.effect_crop_frame);
                    int multiplyColor = CustSkinnable.getColor_Theme(mContext);
                    dCrop.setColorFilter(multiplyColor, PorterDuff.Mode.SRC_ATOP);
        dCrop.setBounds(cropThumbFrame_x, cropThumbFrame_y, width - cropThumbFrame_x,  height - cropThumbFrame_y);
        dCrop.draw(canvasCrop);

		// Straighten
	    mThumbnailStraighten = cropBitmap.copy(Bitmap.Config.ARGB_8888, true);
	    Canvas canvasStraighten = new Canvas(mThumbnailStraighten);
	    Drawable dStraighten = mContext.getResources().getDrawable(R.drawable.effect_transform_straighten);
	    					dStraighten.setBounds(0, 0, width,  height);
	    					dStraighten.draw(canvasStraighten);

		// Draw
	    mThumbnailDraw = cropBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvasDraw = new Canvas(mThumbnailDraw);
        Drawable dDraw = mContext.getResources().getDrawable(R.drawable.effect_transform_draw);
                        dDraw.setBounds(0, 0, width, height);
                        dDraw.draw(canvasDraw);

        // Rotate
	    mThumbnailRotate = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    // The rotate icon starts from an empty bitmap: background, then tinted arrow, then the
	    // rotated image on top.
	    Canvas canvasRotate = new Canvas(mThumbnailRotate);
	    Drawable dRotate = mContext.getResources().getDrawable(R.drawable.effect_transform_rotate);
	                    dRotate.setBounds(0, 0, width, height);
	                    dRotate.draw(canvasRotate);

	                    Drawable dRotateFg = mContext.getResources().getDrawable(R.drawable.effect_transform_rotate_arrow);
	                    dRotateFg.setColorFilter(multiplyColor, PorterDuff.Mode.SRC_ATOP);
	                    dRotateFg.setBounds(0, 0, width, height);
	                    dRotateFg.draw(canvasRotate);

        matrix.reset();
        float ratio =  (float) (Math.sqrt(2.0)/2.0);
        // Rotating 45 degrees about the center makes the image's diagonal horizontal; scaling by
        // √2/2 ≈ 0.707 shrinks that diagonal from w·√2 back to w, so the tilted image fits the
        // icon.
        matrix.postRotate(45,width/2,height/2);
        matrix.postScale(ratio,ratio,width/2,height/2);
        canvasRotate.drawBitmap(cropBitmap, matrix, new Paint());
        // Safe to recycle only here, after the last drawBitmap has used it.
        cropBitmap.recycle();
	}

	/**
	 * id 0 is the plain thumbnail and ids from 1 upward carry a frame; the entry is null until
	 * getFrameThumbnails() runs.
	 */
	public Bitmap getFrameThumbnails(int id) {
		return mFrameThumbnails[id];
	}
	/**
	 * Fills one icon per frame plus a leading unframed one, which is why the array is one longer
	 * than the frame id list.
	 */
	public void getFrameThumbnails() {
		int width = getThumbnailImageWidth();
		int height = getThumbnailImageHeight();
		Bitmap cropBitmap = getPreviewRenderBitmap();
		cropBitmap = ThumbnailUtils.extractThumbnail(cropBitmap, width, height);

		for(int i = 0; i < mFrameThumbnails.length; i++) {
		    mFrameThumbnails[i] = cropBitmap.copy(Bitmap.Config.ARGB_8888, true);
            // Entry 0 stays an undecorated copy of the thumbnail.
            if (i == 0) {
                continue;
            }
            Canvas canvas = new Canvas(mFrameThumbnails[i]);
            // Entry i uses frame i-1, so FRAME_THUMBNAIL_ID needs at least as many entries as
            // NINEPATCH_FRAME_IDS.
            Drawable d = mContext.getResources().getDrawable(PEConst.FRAME_THUMBNAIL_ID[i - 1]);
            d.setBounds(0, 0, width,  height);
            d.draw(canvas);
		}
		if (cropBitmap != null) {
			cropBitmap.recycle();
			cropBitmap = null;
		}
	}

	/**
	 * Copies the preview input buffer back into the preview render bitmap, so the bitmap shows
	 * whatever native processing left there. It does nothing if no render bitmap exists.
	 */
	public void storePreviewRenderBitmap() {
		Bitmap bitmap = mBitmapsContainer.getBitmaps(SIZE_PREVIEW).getRenderBitmap();
		if(bitmap != null) {
			ImageBuffer imageBuffer = mImageBufferContainer.getImageBuffer(SIZE_PREVIEW);
			if(imageBuffer != null) {
				// A size mismatch replaces the render bitmap with a mutable one of the buffer's
				// size; setRenderBitmap recycles the old one and updates the recorded preview
				// size.
				if(bitmap.getWidth() != imageBuffer.getWidth() || bitmap.getHeight() != imageBuffer.getHeight()) {
					Bitmap rednerBitmap = Bitmap.createBitmap(imageBuffer.getWidth(), imageBuffer.getHeight(), Bitmap.Config.ARGB_8888);
					mBitmapsContainer.getBitmaps(SIZE_PREVIEW).setRenderBitmap(rednerBitmap);
				}
				mBitmapsContainer.getBitmaps(SIZE_PREVIEW).copyRenderPixelsFromBuffer(imageBuffer.getInputBuffer());
			}
		}
	}
	private Bitmap getPreviewRenderBitmap() {
		return mBitmapsContainer.getBitmaps(SIZE_PREVIEW).getRenderBitmap();
	}
	public Bitmaps getBitmaps(int sizeType) {
		return mBitmapsContainer.getBitmaps(sizeType);
	}
	// thumbnail render bitmap is built from the preview render bitmap
	public void loadThumbnailRenderBitmap() {
		Log.d(TAG, "loadThumbnailRenderBitmap()");
		Bitmap bitmap = mBitmapsContainer.getBitmaps(SIZE_PREVIEW).getRenderBitmap();
		// Requires a preview render bitmap; the thumbnail's render bitmap is a center crop of it
		// at thumbnail size.
		Bitmaps bitmaps = mBitmapsContainer.getBitmaps(SIZE_THUMBNAIL);
		bitmaps.setRenderBitmap(ThumbnailUtils.extractThumbnail(bitmap, getThumbnailImageWidth(), getThumbnailImageHeight()));
		// The main bitmap becomes an immutable ARGB_8888 copy of the new render bitmap, and the
		// previous main bitmap is recycled.
		bitmaps.copyRenderToMainBitmap(Bitmap.Config.ARGB_8888, false);
	}

	// Saves the bitmap as a byte array through an ObjectOutputStream
	private boolean saveFile(Bitmap bmp, String strFile, int nWidth, int nHeight) {
		Log.d(TAG, "saveFile");
		boolean bSuccess = false;
		FileOutputStream fileOutput = null;
		try {
			// Returns true only when writeObject wrote a bitmap; any exception is printed and
			// gives false.
			fileOutput = new FileOutputStream(strFile);
			ObjectOutputStream output = new ObjectOutputStream(fileOutput);
			if(writeObject(output, bmp, nWidth, nHeight)) {
				output.flush();
				// The object stream is closed only on success; the underlying file stream is
				// always closed in finally.
				output.close();
				bSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileOutput != null) {
				try {
					fileOutput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bSuccess;
	}
	/**
	 * Layout written: the raw pixel byte array, width, height, and the config name, the order
	 * readObject expects. A null bitmap writes a single null object and returns false.
	 */
	private boolean writeObject(ObjectOutputStream oos, Bitmap _bmp, int nWidth, int nHeight) throws IOException {
		boolean bSuccess = false;

		if (_bmp != null) {
			// Assumes 4 bytes per pixel: a 1440x1080 bitmap needs 6,220,800 bytes.
			int bytes = _bmp.getWidth() * _bmp.getHeight() * 4;
			ByteBuffer buffer = ByteBuffer.allocate(bytes);
			_bmp.copyPixelsToBuffer(buffer);
			byte[] array = new byte[bytes];
			if (buffer.hasArray()) {
				try {
					array = buffer.array();
				} catch (BufferUnderflowException e) {
					e.printStackTrace();
					return bSuccess;
				}
			}
			String configName = _bmp.getConfig().name();
			oos.writeObject(array);
			oos.writeInt(nWidth);
			oos.writeInt(nHeight);
			oos.writeObject(configName);
			bSuccess = true;
		} else {
			// This null lets readObject return null without reading further fields.
			oos.writeObject(null);
		}
		return bSuccess;
	}
	/**
	 * Reads the layout written by writeObject and returns a new mutable bitmap, or null when the
	 * null marker was written. The pixel array must match the stored width, height and config.
	 */
	public static Bitmap readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		Bitmap _bmp;
		byte[] data = (byte[]) ois.readObject();
		if (data != null) {
			int w = ois.readInt(), h = ois.readInt();
			String configName = (String) ois.readObject();
			android.graphics.Bitmap.Config configBmp = android.graphics.Bitmap.Config.valueOf(configName);
			Bitmap bitmap_tmp = android.graphics.Bitmap.createBitmap(w, h, configBmp);
			ByteBuffer buffer = ByteBuffer.wrap(data);
			bitmap_tmp.copyPixelsFromBuffer(buffer);
			// The copy is mutable; the temporary bitmap that held the decoded pixels is then
			// recycled.
			_bmp = bitmap_tmp.copy(configBmp, true);
			bitmap_tmp.recycle();
		} else {
			_bmp = null;
		}
		return _bmp;
	}

	public BitmapCache getBitmapCache() {
		return mBitmapCache;
	}

	/**
	 * Maps size types to ImageBuffers that all share one allocator, so a container holds either
	 * ARGB buffers or YUV buffers, never a mix.
	 */
	public static class ImageBufferContainer {
		private SparseArray<ImageBuffer> mImageBuffers;
		private ImageBuffer.IAllocator mIAllocator;
		public ImageBufferContainer(ImageBuffer.IAllocator iAllocator) {
			mImageBuffers = new SparseArray<ImageBuffer>();
			mIAllocator = iAllocator;
		}
		/**
		 * Never returns null: a missing entry is created without allocating memory, with empty
		 * buffers and zero dimensions.
		 */
		public ImageBuffer getImageBuffer(int sizeType) {
			ImageBuffer imageBuffer = mImageBuffers.get(sizeType);
			if(imageBuffer == null) {
				imageBuffer = new ImageBuffer(mIAllocator);
				mImageBuffers.put(sizeType, imageBuffer);
			}
			return imageBuffer;
		}
		/**
		 * Creates the entry if needed and returns whether both of its buffers could be allocated.
		 */
		public boolean allocate(int sizeType, int width, int height) {
			ImageBuffer imageBuffer = mImageBuffers.get(sizeType);
			if(imageBuffer == null) {
				imageBuffer = new ImageBuffer(mIAllocator);
				mImageBuffers.put(sizeType, imageBuffer);
			}
			return imageBuffer.allocate(width, height);
		}
		/**
		 * Frees each buffer's native memory first, then removes the entries from the map.
		 */
		public void release() {
			final int size = mImageBuffers.size();
			for(int i = 0; i < size; i++) {
				ImageBuffer imageBuffer = mImageBuffers.valueAt(i);
				if(imageBuffer != null) {
					imageBuffer.release();
				}
			}
			for(int i = 0; i < size; i++) {
				mImageBuffers.removeAt(i);
			}
		}
		/**
		 * Unlike getImageBuffer, returns null instead of creating a missing entry.
		 */
		public ByteBuffer getInputBuffer(int sizeType) {
			ImageBuffer imageBuffer = mImageBuffers.get(sizeType);
			return imageBuffer == null? null : imageBuffer.getInputBuffer();
		}

	}
	/**
	 * Maps size types to Bitmaps holders; a holder is created the first time its key is asked for.
	 */
	public static class BitmapsContainer {
		private SparseArray<Bitmaps> mBitmapsArray;
		public BitmapsContainer() {
			mBitmapsArray = new SparseArray<Bitmaps>();
		}
		public Bitmaps getBitmaps(int sizeType) {
			Bitmaps bitmaps = mBitmapsArray.get(sizeType);
			if(bitmaps == null) {
				bitmaps = new Bitmaps();
				mBitmapsArray.put(sizeType, bitmaps);
			}
			return bitmaps;
		}
		public void release() {
			final int size = mBitmapsArray.size();
			for(int i = 0; i < size; i++) {
				Bitmaps bitmaps = mBitmapsArray.valueAt(i);
				if(bitmaps != null) {
					bitmaps.release();
				}
			}
			for(int i = 0; i < size; i++) {
				mBitmapsArray.removeAt(i);
			}
		}
	}
	/**
	 * Owns a main bitmap and a render bitmap plus a recorded size; setting either bitmap recycles
	 * the one it replaces.
	 */
	public static class Bitmaps {
		private Bitmap mMainBitmap;
		private Bitmap mRenderBitmap;
		/**
		 * -1 means no size was recorded; the getters then fall back to the render bitmap.
		 */
		private int mWidth = -1;
		private int mHeight = -1;
		public Bitmaps() {
		}
		public Bitmap getMainBitmap() {
			return mMainBitmap;
		}
		/**
		 * Passing the current bitmap again is a no-op, so the bitmap is not recycled while still
		 * held.
		 */
		public void setMainBitmap(Bitmap bitmap) {
			if(mMainBitmap != bitmap) {
				if(mMainBitmap != null) {
					mMainBitmap.recycle();
				}
				mMainBitmap = bitmap;
			}
		}
		public void copyMainPixelsToBuffer(Buffer buffer) {
			if(mMainBitmap != null) {
				mMainBitmap.copyPixelsToBuffer(buffer);
			}
		}
		public void copyRenderPixelsFromBuffer(Buffer buffer) {
			if(mRenderBitmap != null) {
				mRenderBitmap.copyPixelsFromBuffer(buffer);
			}
		}
		/**
		 * Also resets the recorded width and height to the new bitmap's size; a new, different
		 * bitmap must be non-null because its size is read right away.
		 */
		public void setRenderBitmap(Bitmap bitmap) {
			if(mRenderBitmap != bitmap) {
				if(mRenderBitmap != null) {
					mRenderBitmap.recycle();
				}
				mRenderBitmap = bitmap;
				mWidth = mRenderBitmap.getWidth();
				mHeight = mRenderBitmap.getHeight();
			}
		}
		public void copyRenderToMainBitmap(Bitmap.Config config, boolean isMutable) {
			if(mRenderBitmap != null) {
				setMainBitmap(mRenderBitmap.copy(config, isMutable));
			}
		}
		public void copyMainToRenderBitmap(Bitmap.Config config, boolean isMutable) {
			if(mMainBitmap != null) {
				setRenderBitmap(mMainBitmap.copy(config, isMutable));
			}
		}
		public void setWidth(int width) {
			mWidth = width;
		}
		/**
		 * Returns the recorded width, or else the render bitmap's width (cached), or else 0.
		 */
		public int getWidth() {
			if(mWidth != -1) {
				return mWidth;
			}else if(mRenderBitmap != null) {
				mWidth = mRenderBitmap.getWidth();
				return mWidth;
			}
			return 0;
		}
		public void setHeight(int height) {
			mHeight = height;
		}
		public int getHeight() {
			if(mHeight != -1) {
				return mHeight;
			}else if(mRenderBitmap != null) {
				mHeight = mRenderBitmap.getHeight();
				return mHeight;
			}
			return 0;
		}

		public Bitmap getRenderBitmap() {
			return mRenderBitmap;
		}
		public void recycleMainBitmap() {
			if(mMainBitmap != null) {
				mMainBitmap.recycle();
				mMainBitmap = null;
			}
		}
		public void recycleRenderBitmap() {
			if(mRenderBitmap != null) {
				mRenderBitmap.recycle();
				mRenderBitmap = null;
			}
		}
		/**
		 * Resetting to -1 brings the size fallback back, so a released holder reports 0 until a
		 * bitmap or size is set.
		 */
		public void release() {
			recycleMainBitmap();
			recycleRenderBitmap();
			mWidth = -1;
			mHeight = -1;
		}
	}
	/**
	 * A pair of same-sized native buffers used as input and output; swap exchanges their roles
	 * without copying any data.
	 */
	public static class ImageBuffer {
		private IAllocator mAllocator;
		private int mCurrentInputIndex = 0;
		private int mWidth = 0;
		private int mHeight = 0;
		private int mCapacity = 0;
		/**
		 * Index mCurrentInputIndex is the input buffer and the other index is the output buffer.
		 */
		private ByteBuffer mByteBuffers[] = new ByteBuffer[2];
		private static interface IAllocator {
			public ByteBuffer allocate(int width, int height);
		}
		private static class ARGBAllocator implements IAllocator {

		    @Override
		    public ByteBuffer allocate(int width, int height) {
		        // Four bytes per pixel: 1440x1080 allocates 6,220,800 bytes.
		        int size = width * height * 4;
		        return NativeMemoryAllocator.allocateBuffer(size);
		    }
		}
		private static class YUVAllocator implements IAllocator {
		    @Override
		    public ByteBuffer allocate(int width, int height) {
		        // YUV420sp stores the base size once for luma plus half of it for the interleaved
		        // chroma, hence the factor of 3/2.
		        int size = PEUtils.calculateBufferSize(width, height) * 3 / 2;
		        return NativeMemoryAllocator.allocateBuffer(size);
		    }
		}
		public ImageBuffer(IAllocator iAllocator) {
			mCurrentInputIndex = 0;
			mByteBuffers = new ByteBuffer[2];
			mAllocator = iAllocator;
		}
		public int getWidth() {
			return mWidth;
		}
		public int getHeight() {
			return mHeight;
		}
		public synchronized void setDimensions(int width, int height) {
			mWidth = width;
			mHeight = height;
		}
		public int getCapacity() {
			return mCapacity;
		}
		/**
		 * Records the new size, then frees and reallocates both buffers. It returns false as soon
		 * as one allocation yields null.
		 */
		public synchronized boolean allocate(int width, int height) {
			boolean success = false;
			mWidth = width;
			mHeight = height;
			for(int i = 0; i < mByteBuffers.length; i++) {
				if(mByteBuffers[i] != null) {
					release(mByteBuffers[i]);
				}
				mByteBuffers[i] = mAllocator.allocate(width, height);
				// On failure mCapacity keeps its previous value, while the width and height
				// already show the new size.
				if(mByteBuffers[i] == null) {
					return success;
				}
			}
			// Both buffers come from the same allocator with the same size, so the first buffer's
			// capacity stands for both.
			mCapacity = mByteBuffers[0].capacity();
			success = true;
			return success;
		}
		private synchronized void rewind(ByteBuffer byteBuffer) {
			if(byteBuffer != null) {
				byteBuffer.rewind();
				byteBuffer.position(0);
			}
		}
		public synchronized void release() {
			if(mByteBuffers != null) {
				for(int i = 0; i < mByteBuffers.length; i++) {
					release(mByteBuffers[i]);
					mByteBuffers[i] = null;
				}
			}
		}

		private synchronized void release(ByteBuffer byteBuffer) {
			if(byteBuffer != null) {
				NativeMemoryAllocator.freeBuffer(byteBuffer);
			}
		}
	    public synchronized void swap() {
			// ~0 & 1 is 1 and ~1 & 1 is 0, so each call toggles the input index between 0 and 1.
			mCurrentInputIndex = ~mCurrentInputIndex & 1;
		}
		/**
		 * Returns the input buffer rewound to position 0, or null if it was never allocated.
		 */
		public synchronized ByteBuffer getInputBuffer() {
			if(mByteBuffers[mCurrentInputIndex] == null) {
				return null;
			}
			rewind(mByteBuffers[mCurrentInputIndex]);
			return mByteBuffers[mCurrentInputIndex];
		}

		/**
		 * Returns the other buffer, rewound the same way, or null if it was never allocated.
		 */
		public synchronized ByteBuffer getOutputBuffer() {
			if(mByteBuffers[~mCurrentInputIndex & 1] == null) {
				return null;
			}
			rewind(mByteBuffers[~mCurrentInputIndex & 1]);
			return mByteBuffers[~mCurrentInputIndex & 1];
		}
		/**
		 * Takes on the bitmap's size without reallocating, so the input buffer must already be
		 * large enough for its pixels.
		 */
		public synchronized void copyToInputBuffer(Bitmap bitmap) {
			setDimensions(bitmap.getWidth(), bitmap.getHeight());
			rewind(mByteBuffers[mCurrentInputIndex]);
			bitmap.copyPixelsToBuffer(mByteBuffers[mCurrentInputIndex]);
		}
		/**
		 * Copies the source's remaining bytes into the input buffer starting at position 0. If
		 * they do not fit, ByteBuffer.put transfers nothing, and the positions and limits are
		 * logged instead.
		 */
		public synchronized void putToInputBuffer(ByteBuffer byteBuffer) {
			rewind(mByteBuffers[mCurrentInputIndex]);
			try {
				mByteBuffers[mCurrentInputIndex].put(byteBuffer);
			} catch (BufferOverflowException e) {
				e.printStackTrace();
				if (byteBuffer != null) {
					Log.d(TAG, "[putToInputBuffer] src limit: " + byteBuffer.limit());
					Log.d(TAG, "[putToInputBuffer] src position: " + byteBuffer.position());
					Log.d(TAG, "[putToInputBuffer] src remaining: " + byteBuffer.remaining());
				}
				if (mByteBuffers[mCurrentInputIndex] != null) {
					Log.d(TAG, "[putToInputBuffer] dst limit: " + mByteBuffers[mCurrentInputIndex].limit());
					Log.d(TAG, "[putToInputBuffer] dst position: " + mByteBuffers[mCurrentInputIndex].position());
					Log.d(TAG, "[putToInputBuffer] dst remaining: " + mByteBuffers[mCurrentInputIndex].remaining());
				}
			}
		}

		/**
		 * Converts the ARGB input buffer into the YUV input buffer; returns false for a null
		 * argument or a non-zero converter result.
		 */
		public static boolean argb8888ToYuv420sp(ImageConverter imageConverter, ImageBuffer argb8888Buffer, ImageBuffer yuv420spBuffer) {
			boolean success = false;
			if(argb8888Buffer == null || yuv420spBuffer == null) {
				return success;
			}
			int argbWidth = argb8888Buffer.getWidth();
			int argbHeight = argb8888Buffer.getHeight();
			int yuvWidth = yuv420spBuffer.getWidth();
			int yuvHeight = yuv420spBuffer.getHeight();
			// With the same pixel count the existing YUV buffers are large enough, so only the
			// size is updated: 1080x1440 into a 1440x1080 buffer just sets 1080x1440. Otherwise
			// both YUV buffers are reallocated.
			if(argbWidth * argbHeight == yuvWidth * yuvHeight) {
				yuv420spBuffer.setDimensions(argbWidth, argbHeight);
			}else {
				yuv420spBuffer.allocate(argbWidth, argbHeight);
			}

			// The converter reads and writes the input buffers of both ImageBuffers, so any swap
			// must happen before this call.
			int result = imageConverter.argb88882yuv420spByteBuffer(argbWidth, argbHeight,
					argb8888Buffer.getInputBuffer(), yuv420spBuffer.getInputBuffer());
			if(result == 0) {
				success = true;
			}
			return success;
		}
	}
}
