/*
 * Writes the RGBA pixels read by the renderer to a JPEG at the view's saved path, copies EXIF data
 * from the source file with ExifUtil, and reports the result through the view's callback. All the
 * work runs in doInBackground, which reads the view's size and path fields from the worker thread.
 */
package com.htc.photoenhancer.effect3d.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.photoenhancer.ExifUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

class SaveFileTask extends AsyncTask<Object, Boolean, Boolean> {
	private static final String TAG = "ForegrounderSurfaceView";

	final ForegrounderSurfaceView mView;
	ByteBuffer mOutputBuffer;

	SaveFileTask(ForegrounderSurfaceView view, ByteBuffer outputBuffer) {
		super();
		mView = view;
		mOutputBuffer = outputBuffer;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Object... arg0) {
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			Log.d(TAG, "mData.mImageOriWidth = " + mView.mData.mImageOriWidth + " mData.mImageOriHeight =" + mView.mData.mImageOriHeight);
		}
		String savedPath = mView.mFileSavedPath;
		boolean result = saveBufferToJPEG(savedPath, mOutputBuffer, mView.mData.mImageOriWidth, mView.mData.mImageOriHeight, false);
		// AsyncTask runs doInBackground on a worker thread, so the callback is called there, not
		// on the UI thread.
		mView.mEffectRendererCallback.OnImageSaveCompleted(result, savedPath);
		return result;
	}
		
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
	}

	boolean saveBufferToJPEG(String fileName, ByteBuffer byteBuffer, int imageWidth, int imageHeight, boolean isMirror) {
		try {
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				Log.d(TAG, "saveBufferToJPEG");
			}

			// The buffer must hold width*height*4 bytes in ARGB_8888 order. A smaller buffer makes
			// copyPixelsFromBuffer throw, and the catch below turns that into false.
			Bitmap image = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
			// Rewinding makes the copy start at the first pixel whatever the buffer's current
			// position.
			byteBuffer.rewind();
			image.copyPixelsFromBuffer(byteBuffer);

			File fileImage = new File(fileName);
			OutputStream fOut = new FileOutputStream(fileImage);
			try {

			// Mirroring flips the image vertically around its center; the second setScale replaces
			// the first. doInBackground always passes false.
			if (isMirror) {
				Bitmap final_bitmap = Bitmap.createBitmap(imageWidth, imageHeight,
						Bitmap.Config.ARGB_8888);
				Canvas image_canvas = new Canvas();
				final_bitmap.eraseColor(Color.TRANSPARENT);
				image_canvas.setBitmap(final_bitmap);

				Matrix matrix = new Matrix();
				matrix.setScale(1, -1);
				matrix.setScale(1, -1, imageWidth / 2f, imageHeight / 2f);

				image_canvas.drawBitmap(image, matrix, null);
				final_bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
				final_bitmap.recycle();
			} else {
				image.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
			}

			fOut.flush();
			} finally {
				fOut.close();
				image.recycle();
			}

			// copy exif
			ExifUtil.modifiedExifData(mView.mFileSrcPath, fileName, imageWidth, imageHeight);
			
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				Log.i(TAG, "save finish: ");
			}
		} catch (Exception e) {
			Log.e(TAG, "save failed!");
			e.printStackTrace();
			return false;
		}

		return true;
	}
}
