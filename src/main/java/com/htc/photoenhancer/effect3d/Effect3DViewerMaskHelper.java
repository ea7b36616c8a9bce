/*
 * Caches a depth-mask bitmap for a photo as a PNG in a hidden folder on external storage. Each
 * mask is keyed by the photo's file name and last-modified time. A save starts a new thread that
 * first wipes the whole folder and then writes the one new mask, so at most one mask is kept. A
 * read rebuilds the same key from the photo path and decodes the file if it is present. One static
 * lock serializes the decode and the PNG write, so a read does not run alongside a write.
 */
package com.htc.photoenhancer.effect3d;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;

public class Effect3DViewerMaskHelper {
	/**
	 * Resolved once at class load. Mask names from generateDepthMaskNameFromFilePath start with
	 * "/", so plain concatenation forms the full path.
	 */
	private static final String MASK_FOLDER_PATH = Environment.getExternalStorageDirectory().toString()
			+ "/.data/PhotoEnhancer/3DMasks";
	/**
	 * Static so that every helper instance and every save thread share the same lock.
	 */
	private static Object sSyncFileIOLock = new Object();

	public Bitmap readDepthMaskFromStorage(String uri) {
		Bitmap bm = null;
		if (isExternalStorageReadable() && !TextUtils.isEmpty(uri)) {
			// The name depends on the photo's current last-modified time, so a mask saved before
			// the photo changed no longer matches and the read finds nothing.
			String maskName = generateDepthMaskNameFromFilePath(uri);
			String combinePath = MASK_FOLDER_PATH + maskName;
			File file = new File(combinePath);
			synchronized (sSyncFileIOLock) {
				if (file.exists() == true) {
					// Yields null if the mask file exists but cannot be decoded.
					bm = BitmapFactory.decodeFile(combinePath);
					Log.d("Effect3DViewerMaskHelper", "readDepthMaskFromStorage, mask bitmap exists");
				} else {
					Log.d("Effect3DViewerMaskHelper", "readDepthMaskFromStorage file not exist");
				}
			}
		} else {
			Log.w("Effect3DViewerMaskHelper", "readDepthMaskFromStorage uri is null or Storage is not readable");
		}
		return bm;
	}

	public void executeSaveDepthMaskTask(String uri, Bitmap maskBitmap) {
		// Each call starts its own thread and returns at once; the caller gets no signal when the
		// write ends or fails.
		SaveDepthMaskRunnable tSaveDepthMaskRunnable = new SaveDepthMaskRunnable(uri, maskBitmap);
		Thread gRunnableThread = new Thread(tSaveDepthMaskRunnable);
		gRunnableThread.start();
	}

	private class SaveDepthMaskRunnable implements Runnable {
		private String mFilePath = null;
		/**
		 * A soft reference lets the bitmap be reclaimed under memory pressure before the thread
		 * reaches it, in which case nothing is saved.
		 */
		private SoftReference<Bitmap> mMaskBitmapRef = null;

		public SaveDepthMaskRunnable(String filePath, Bitmap maskBitmap) {
			mFilePath = filePath;
			mMaskBitmapRef = new SoftReference<Bitmap>(maskBitmap);
		}

		@Override
		public void run() {
			if (isExternalStorageWritable() == false) {
				Log.d("Effect3DViewerMaskHelper", "SaveDepthMaskRunnable storage is not writable");
			} else {
				Log.d("Effect3DViewerMaskHelper", "SaveDepthMaskRunnable delete all temp files");
				// reset storage directory
				deleteRecursive(new File(MASK_FOLDER_PATH));
				boolean result = true;
				// result stays true only when a path was given and the folder exists or could be
				// created.
				if (mMaskBitmapRef != null && TextUtils.isEmpty(mFilePath) == false) {
					File tFolder = new File(MASK_FOLDER_PATH);
					if (!tFolder.exists()) {
						result = tFolder.mkdirs();
					}
				} else {
					result = false;
				}
				Bitmap tMaskBitmap;
				if (result) {
					tMaskBitmap = mMaskBitmapRef.get();
					if (tMaskBitmap != null && !tMaskBitmap.isRecycled()) {
						// Null here means the photo file no longer exists, so no key can be built.
						if (generateDepthMaskNameFromFilePath(mFilePath) != null) {
							String combinePath = MASK_FOLDER_PATH + generateDepthMaskNameFromFilePath(mFilePath);
							saveDepthMaskToFile(combinePath, tMaskBitmap);
						}
					}
				}
			}
		}

		private void saveDepthMaskToFile(String filePath, Bitmap depthMapMask) {
			Log.d("Effect3DViewerMaskHelper", "saveDepthMaskToFile");
			OutputStream gStreamOut = null;
			try {
				synchronized (sSyncFileIOLock) {
					if (depthMapMask != null) {
						gStreamOut = new FileOutputStream(filePath);
						// The file is opened and encoded under the shared lock, so
						// readDepthMaskFromStorage waits for the write to finish.
						depthMapMask.compress(Bitmap.CompressFormat.PNG, 80, gStreamOut);
					}
				}
				// Also logged when the bitmap was null and nothing was written.
				Log.d("Effect3DViewerMaskHelper", "saveDepthMaskToFile success path: " + filePath);
			} catch (Exception e) {
				Log.e("Effect3DViewerMaskHelper", "saveDepthMaskToFile fail error: " + e.getMessage());
				e.printStackTrace();
			} finally {
				if (gStreamOut != null) {
					try {
						gStreamOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * For example, a photo "/sdcard/DCIM/a.jpg" last modified at 1000 ms gives
	 * "/MASK_a.jpg_1000.png". Returns null when the photo file does not exist.
	 */
	static public String generateDepthMaskNameFromFilePath(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			String maskName = "/MASK_" + file.getName();
			maskName += ("_" + Long.toString(file.lastModified()) + ".png");
			return maskName;
		} else {
			Log.d("Effect3DViewerMaskHelper", "generateDepthMaskNameFromFilePath filePath is null");
			return null;
		}
	}

	public String getDepthMaskPathIfExist(String filePath) {
		String maskName = generateDepthMaskNameFromFilePath(filePath);
		String combinePath = MASK_FOLDER_PATH + maskName;
		File file = new File(combinePath);
		if (file.exists() == false) {
			return null;
		} else {
			return combinePath;
		}
	}

	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike the writable check, a read-only mount also counts as readable.
	 */
	public boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Works depth-first, deleting children before their directory, since File.delete only removes
	 * empty directories; any deletion failure is ignored.
	 */
	private void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory != null) {
			if (fileOrDirectory.isDirectory()) {
				for (File child : fileOrDirectory.listFiles())
					deleteRecursive(child);
			}
			fileOrDirectory.delete();
		}
	}
}
