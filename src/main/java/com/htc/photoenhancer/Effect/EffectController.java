/*
 * Runs the photo editor's image work on one background HandlerThread, so the renders, loads, saves
 * and face detection queued here run one at a time. applyEffect hands back a FutureTask whose
 * completion goes to an IApplyEffectCallback; the other operations report through
 * IEffectControllerCallback, which is held weakly and reached through a proxy. A render runs in
 * three steps: a RenderCallable copies the size's render bitmap into the ImageBufferController
 * buffer, the Preset edits that buffer in place, and a last step turns it back into a Bitmap or
 * records the original dimensions. Rotation applied at original size is summed here for the
 * rotate-only save, which rewrites the source file in place. init must run before any method that
 * queues work.
 */
package com.htc.photoenhancer.Effect;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.htc.PhotoEffect.FaceInfo;
import com.htc.PhotoEffect.PhotoEffect;
import com.htc.album.imagelib.ImageLib;
import com.htc.matrix.MatrixImageMergeSplit;
import com.htc.photoenhancer.Effect.EffectsEngine.EffectEnginePool;
import com.htc.photoenhancer.ImageBufferController;
import com.htc.photoenhancer.PEConst;
import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.imagefile.ImageFile;
import com.htc.photoenhancer.utility.BitmapCache;
import com.htc.photoenhancer.utility.ImageUtil;
import com.htc.photoenhancer.utility.PresetStore;
import com.htc.photoenhancer.widget.DimensionPlusSurfaceView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class EffectController {
	private static final String TAG = "EffectController";

	/**
	 * FutureTask that tells a callback when it finishes. FutureTask calls done() after a normal
	 * result, an exception or a cancel, so the callback sees all three outcomes. It receives the
	 * task itself and can call get() to read the result or the failure.
	 */
	private static class EffectFutureTask extends FutureTask<Preset.IPresetResult> {
		private IApplyEffectCallback mCallback;

		public EffectFutureTask(Callable<Preset.IPresetResult> callable) {
			super(callable);
		}

		public void setIApplyEffectCallback(IApplyEffectCallback callback) {
			mCallback = callback;
		}

		@Override
		public void done() {
			if (mCallback != null) {
				mCallback.onApplyEffectCompleted(this);
			}
		}
	}

	/**
	 * Pairs a buffer size type with the Message.what used to queue that render. applyEffect
	 * matches queued renders by the what value, so it can drop pending preview (2007) or thumbnail
	 * (2008) work.
	 */
	public static abstract class RenderType {
		private int mSizeType;
		private int mMessageWhat;

		public RenderType(int sizeType, int what) {
			mSizeType = sizeType;
			mMessageWhat = what;
		}

		public int getSizeType() {
			return mSizeType;
		}

		public int getMessageWhat() {
			return mMessageWhat;
		}

		public abstract RenderCallable getRenderCallable();
	}

	/**
	 * One render job run on the effect thread. call() runs onPreExecute, onExecute and
	 * onPostExecute in that order. The pre step must set the image buffer first, because onExecute
	 * hands getImageBuffer() to the preset.
	 */
	public static abstract class RenderCallable implements Callable<Preset.IPresetResult> {
		private long mEditorTimestamp;
		private ImageBufferController mImageBufferController;
		private int mSizeType;
		private ImageBufferController.ImageBuffer mImageBuffer;
		private Preset mPreset;
		private EffectController mEffectController;
		private Context mContext;
		private EffectFutureTask mFutureTask;
		private IApplyEffectCallback mCallback;

		public class EffectCallback {

			/**
			 * Called by the preset while it applies a rotation. The degree is added to the
			 * controller's running total, which saveOriginalFileRotateOnly reads later.
			 */
			public void onApplyingRotateEffect(int degree) {
				// rotation is only accumulated for the original size render
				if (getSizeType() == 1) {
					if (mEffectController != null) {
						mEffectController.addRotationDegree(degree);
					}
				}
			}

		}

		/**
		 * Created lazily and then cached, so every call returns the same task. The one task object
		 * is both queued on the handler and returned to the caller.
		 */
		public EffectFutureTask getFutureTask() {
			if (mFutureTask == null) {
				mFutureTask = new EffectFutureTask(this);
			}
			return mFutureTask;
		}

		public void init(Context context, ImageBufferController controller, int sizeType,
		        Preset preset, IApplyEffectCallback callback) {
			mContext = context;
			mImageBufferController = controller;
			mSizeType = sizeType;
			mPreset = preset;
			mCallback = callback;
		}

		protected abstract void onPreExecute();

		protected abstract Preset.IPresetResult onPostExecute();

		protected void onExecute() {
			Preset preset = getPreset();
			if (preset == null) {
				Log.w(TAG, "preset is null");
			}
			ImageBufferController.ImageBuffer imageBuffer = getImageBuffer();
			// The preset edits the shared buffer in place. The post step then reads the result
			// back from the same input buffer.
			preset.applyEffect(mContext, imageBuffer, mImageBufferController, new EffectCallback());
		}

		protected ImageBufferController getImageBufferController() {
			return mImageBufferController;
		}

		protected int getSizeType() {
			return mSizeType;
		}

		protected void setImageBuffer(ImageBufferController.ImageBuffer imageBuffer) {
			mImageBuffer = imageBuffer;
		}

		protected void setEffectController(EffectController controller) {
			mEffectController = controller;
		}

		protected ImageBufferController.ImageBuffer getImageBuffer() {
			return mImageBuffer;
		}

		protected Preset getPreset() {
			return mPreset;
		}

		@Override
		public Preset.IPresetResult call() {
			onPreExecute();
			onExecute();
			Preset.IPresetResult result = onPostExecute();
			return result;
		}

		public void setEditorTimestamp(long mEditorTimestamp) {
			this.mEditorTimestamp = mEditorTimestamp;
		}

		public long getEditorTimestamp() {
			return this.mEditorTimestamp;
		}
	}

	private class EffectControllerCallbackProxy implements IEffectControllerCallback {

		/**
		 * Returns null once unregisterCallback has run or the listener has been garbage collected,
		 * and every forwarder then drops the call silently. Calls made from posted runnables reach
		 * the listener on the effect thread.
		 */
		private IEffectControllerCallback getCallback() {
			return (mWeakCallback != null) ? mWeakCallback.get() : null;
		}

		@Override
		public void onStorePreviewRenderResultDone() {
			IEffectControllerCallback callback = getCallback();
			if (callback != null) {
				callback.onStorePreviewRenderResultDone();
			}
		}

		@Override
		public void onGenerateFrameThumbnailsDone() {
			IEffectControllerCallback callback = getCallback();
			if (callback != null) {
				callback.onGenerateFrameThumbnailsDone();
			}
		}

		@Override
		public void onGenerateToolThumbnailsDone() {
			IEffectControllerCallback callback = getCallback();
			if (callback != null) {
				callback.onGenerateToolThumbnailsDone();
			}
		}

		@Override
		public void onGenerateCropThumbnailsDone() {
			IEffectControllerCallback callback = getCallback();
			if (callback != null) {
				callback.onGenerateCropThumbnailsDone();
			}
		}

		@Override
		public void onLoadPreviewDone(boolean success, Runnable postRunnable) {
			IEffectControllerCallback callback = getCallback();
			if (callback != null) {
				callback.onLoadPreviewDone(success, postRunnable);
			}
		}

		@Override
		public void onRunRunnableDone(Runnable postRunnable) {
			IEffectControllerCallback callback = getCallback();
			if (callback != null) {
				callback.onRunRunnableDone(postRunnable);
			}
		}

		@Override
		public void onSaveOriginalFileDone(boolean success, String savedFilePath) {
			IEffectControllerCallback callback = getCallback();
			if (callback != null) {
				callback.onSaveOriginalFileDone(success, savedFilePath);
			}
		}

		@Override
		public void onGetNoEffectPreviewDone(Bitmap bitmap) {
			IEffectControllerCallback callback = getCallback();
			if (callback != null) {
				callback.onGetNoEffectPreviewDone(bitmap);
			}
		}

		@Override
		public void onSaveTempPreviewSizeImageDone(boolean success, String saveFilePath) {
			IEffectControllerCallback callback = getCallback();
			if (callback != null) {
				callback.onSaveTempPreviewSizeImageDone(success, saveFilePath);
			}
		}
	}

	/**
	 * Keeps one PhotoEffect per size type, created on first request and reused afterwards.
	 */
	private static class PhotoEffectContainer {
		private SparseArray<PhotoEffect> mPhotoEffects = new SparseArray<PhotoEffect>();

		public PhotoEffectContainer() {
		}

		public PhotoEffect getPhotoEffect(int sizeType) {
			PhotoEffect effect = mPhotoEffects.get(sizeType);
			if (effect == null) {
				effect = new PhotoEffect();
				mPhotoEffects.put(sizeType, effect);
			}
			// Closes the effect before every hand-out, so each caller starts from a closed
			// instance even when the effect is reused.
			effect.closePhotoEffect();
			return effect;
		}

		/**
		 * Closes every effect but keeps them in the array, so a later getPhotoEffect reuses the
		 * same objects.
		 */
		public void release() {
			int size = mPhotoEffects.size();
			for (int i = 0; i < size; ++i) {
				PhotoEffect photoEffect = mPhotoEffects.valueAt(i);
				if (photoEffect != null) {
					photoEffect.closePhotoEffect();
				}
			}
		}
	}

	private WeakReference<IEffectControllerCallback> mWeakCallback;
	/**
	 * Messages built with obtainMessage carry a Runnable in obj (a FutureTask or a thumbnail job)
	 * and are run here. Work sent with post() bypasses handleMessage, because Handler runs a
	 * message's own callback first.
	 */
	private class EffectHandler extends Handler {
		public EffectHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg != null && msg.obj != null) {
				Runnable r = (Runnable) msg.obj;
				r.run();
			}
		}
	}

	/**
	 * Preview renders use size type 2 and what 2007. That is how removeMessages(2007) finds queued
	 * previews.
	 */
	private static final RenderType sPreviewRenderType = new RenderType(2, 2007) {

		@Override
		public RenderCallable getRenderCallable() {
			return new NormalRenderCallable();
		}

	};
	private static final RenderType sThumbnailRenderType = new RenderType(3, 2008) {

		@Override
		public RenderCallable getRenderCallable() {
			return new NormalRenderCallable();
		}

	};
	/**
	 * Only this type uses OriginalSizeRenderCallable and size type 1. Size type 1 is also the
	 * value EffectCallback checks before it adds up rotation.
	 */
	private static final RenderType sOriginalRenderType = new RenderType(1, 2000) {

		@Override
		public RenderCallable getRenderCallable() {
			return new OriginalSizeRenderCallable();
		}
	};

	private HandlerThread mEffectThread = null;
	private EffectHandler mEffectHandler = null;
	private ImageBufferController mImageBufferController;
	private EffectEnginePool mEffectEnginePool;
	private PhotoEffectContainer mPhotoEffectContainer = new PhotoEffectContainer();
	/**
	 * Set by applyEffect or loadOriginalFile. isRotateOnly reads it to choose the save path.
	 */
	private boolean mHasAppliedNonRotationEffect = false;
	/**
	 * Running rotation sum, kept modulo 360 by addRotationDegree.
	 */
	private int mTotalRotationDegree = 0;

	private static class NormalRenderCallable extends RenderCallable {

		@Override
		public void onPreExecute() {
			ImageBufferController controller = getImageBufferController();
			if (controller != null) {
				// Fills the size's input buffer from its current render bitmap, so each render
				// starts from the latest committed image. When there is no bitmap, the buffer
				// keeps whatever it already held.
				final ImageBufferController.ImageBuffer imageBuffer = controller.getImageBuffer(getSizeType());
				if (imageBuffer != null) {
					setImageBuffer(imageBuffer);
					final ImageBufferController.Bitmaps bitmaps = controller.getBitmaps(getSizeType());
					Bitmap bitmap = bitmaps.getRenderBitmap();
					if (bitmap != null) {
						imageBuffer.copyToInputBuffer(bitmap);
					}
				}
			}
		}

		@Override
		protected Preset.IPresetResult onPostExecute() {
			Preset.IPresetResult result = null;
			ImageBufferController.ImageBuffer imageBuffer = getImageBuffer();
			if (imageBuffer != null) {
				// Reads from the input buffer because the preset writes its output into that same
				// buffer.
				ByteBuffer outputBuffer = imageBuffer.getInputBuffer();
				if (outputBuffer != null) {
					int width = imageBuffer.getWidth();
					int height = imageBuffer.getHeight();
					BitmapCache bitmapCache = getImageBufferController().getBitmapCache();
					// The bitmap comes from the controller's cache, sized to the buffer, so the
					// result may be a reused Bitmap instance.
					Bitmap bitmap = bitmapCache.getBitmap(width, height);
					// Bitmap.copyPixelsFromBuffer reads from the buffer's current position.
					// Rewinding makes it start at the first pixel even if the buffer was read or
					// written before.
					outputBuffer.rewind();
					bitmap.copyPixelsFromBuffer(outputBuffer);

					// Carries the editor timestamp through, so the receiver can match this result
					// to the request that made it. When the buffer or its data is missing, null is
					// returned instead.
					result = new Preset.PresetResult();
					result.setEditorTimestamp(getEditorTimestamp());
					result.setBitmap(bitmap);
				}
			}
			return result;
		}
	}

	private static class OriginalSizeRenderCallable extends RenderCallable {

		@Override
		public void onPreExecute() {
			// Does not copy a bitmap into the buffer. The original-size render works on whatever
			// the original buffer already holds.
			ImageBufferController controller = getImageBufferController();
			if (controller != null) {
				final ImageBufferController.ImageBuffer imageBuffer = controller.getImageBuffer(getSizeType());
				if (imageBuffer != null) {
					setImageBuffer(imageBuffer);
				}
			}
		}

		/**
		 * Always returns null. The only lasting effect is storing the buffer's width and height as
		 * the original image size, which the EXIF copy on save later uses.
		 */
		@Override
		protected Preset.IPresetResult onPostExecute() {
			ImageBufferController.ImageBuffer imageBuffer = getImageBuffer();
			if (imageBuffer != null) {
				ByteBuffer outputBuffer = imageBuffer.getInputBuffer();
				if (outputBuffer != null) {
					ImageBufferController controller = getImageBufferController();
					if (controller != null) {
						int width = imageBuffer.getWidth();
						int height = imageBuffer.getHeight();
						controller.setOriginalImageWidth(width);
						controller.setOriginalImageHeight(height);
					}
				}
			}
			return null;
		}
	}

	/**
	 * Uses the handler created by init.
	 */
	public boolean hasMessages(int what) {
		return mEffectHandler.hasMessages(what);
	}

	public void init(Context context, ImageBufferController controller) {
		// The thread is created only on the first init. Later calls reuse it but still take
		// another engine-pool reference each time.
		if (mEffectThread == null) {
			mEffectThread = new HandlerThread("Effect Handler Thread");
			mEffectThread.start();
			mEffectHandler = new EffectHandler(mEffectThread.getLooper());
		}

		if (controller != null) {
			mImageBufferController = controller;
		} else {
			Log.d(TAG, "ImageBufferController is null");
		}

		mEffectEnginePool = EffectEnginePool.getInstance(context);
		mEffectEnginePool.acquireReference();
	}

	public void registerCallback(IEffectControllerCallback callback) {
		mWeakCallback = new WeakReference<IEffectControllerCallback>(callback);
	}

	public void unregisterCallback() {
		mWeakCallback = null;
	}

	/**
	 * Passing null to removeCallbacksAndMessages drops every queued message and posted runnable on
	 * this handler, including pending renders. A task already running is not stopped.
	 */
	public void clearPendingMessage() {
		if (mEffectHandler != null) {
			mEffectHandler.removeCallbacksAndMessages(null);
		}
	}

	public void releaseImageBuffer() {
		// Posted, so the buffers are released only after the work queued before this call has used
		// them.
		mEffectHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mImageBufferController != null) {
					mImageBufferController.releaseResource();
				}
			}
		});
	}

	public void deinit() {
		if (mEffectHandler != null) {
			// Posted, so the teardown runs after the work already queued. quitSafely lets messages
			// already due finish, then stops the looper.
			mEffectHandler.post(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "run deinit");
					// close all photo effect objects
					if (mPhotoEffectContainer != null) {
						mPhotoEffectContainer.release();
					}

					if (mEffectEnginePool != null) {
						mEffectEnginePool.releaseReference();
						mEffectEnginePool.releasePool();
						mEffectEnginePool = null;
					}
					if (mEffectThread != null) {
						mEffectThread.quitSafely();
						mEffectThread = null;
					}
				}
			});
		}
	}

	public void loadThumbnailRenderBitmap() {
		mEffectHandler.post(new Runnable() {

			@Override
			public void run() {
				mImageBufferController.loadThumbnailRenderBitmap();
			}
		});
	}

	/**
	 * Queues one render and returns its task. It returns null when no ImageBufferController was
	 * set by init. The callback is attached to the task and fires from done() on the effect
	 * thread.
	 */
	public FutureTask<Preset.IPresetResult> applyEffect(Context context, Preset preset,
	        RenderType renderType, IApplyEffectCallback callback, PEConst.RenderOptions option,
	        long editorTimestamp) {
		FutureTask<Preset.IPresetResult> futureTask = null;
		if (mImageBufferController == null) {
			return futureTask;
		}
		// Marks the session as not rotate-only for any preset other than rotation that renders at
		// original size, and for a crop at any size. A crop on the preview sets the flag; a
		// rotation at original size leaves it unchanged.
		if (!(preset instanceof PresetStore.RotatePreset)
		        && (renderType == sOriginalRenderType || preset instanceof PresetStore.CropPreset)) {
			mHasAppliedNonRotationEffect = true;
		}

		RenderCallable renderCallable = renderType.getRenderCallable();
		renderCallable.setEditorTimestamp(editorTimestamp);
		renderCallable.setEffectController(EffectController.this);
		renderCallable.init(context, mImageBufferController, renderType.getSizeType(), preset,
		        callback);

		futureTask = renderCallable.getFutureTask();

		((EffectFutureTask) futureTask).setIApplyEffectCallback(callback);

		Message m = mEffectHandler.obtainMessage();
		// The what value lets the REMOVE_* options below find and drop queued renders of the same
		// kind.
		m.what = renderType.getMessageWhat();
		m.obj = futureTask;

		switch (option) {
			case NORMAL:
				mEffectHandler.sendMessage(m);
				break;
			case FRONT_OF_QUEUE:
				mEffectHandler.sendMessageAtFrontOfQueue(m);
				break;
			// Drops every pending preview and thumbnail render, then queues this one at the back.
			case REMOVE_ALL_AND_THEN_RENDER:
				mEffectHandler.removeMessages(2007);
				mEffectHandler.removeMessages(2008);
				mEffectHandler.sendMessage(m);
				break;
			// Drops pending previews, then jumps ahead of all other queued work.
			case REMOVE_PREVIEW:
				mEffectHandler.removeMessages(2007);
				mEffectHandler.sendMessageAtFrontOfQueue(m);
				break;
			case REMOVE_THUMBNAIL:
				mEffectHandler.removeMessages(2008);
				mEffectHandler.sendMessage(m);
				break;
			// Any other option leaves the message unsent, so the task never runs and its callback
			// never fires.
			default:
				break;
		}

		return futureTask;
	}

	public void storePreviewRenderResult() {
		// Only the store itself runs on the effect thread. The done notification below is sent at
		// once on the caller's thread, before the store has run.
		mEffectHandler.post(new Runnable() {

			@Override
			public void run() {
				mImageBufferController.storePreviewRenderBitmap();
			}
		});
		mCallbackProxy.onStorePreviewRenderResultDone();
	}

	public boolean isRotateOnly() {
		return !mHasAppliedNonRotationEffect;
	}

	/**
	 * Java's % keeps the sign of the sum. For example, 270 + 180 = 450 becomes 90, and a negative
	 * sum stays negative.
	 */
	private void addRotationDegree(int degree) {
		mTotalRotationDegree = (mTotalRotationDegree + degree) % 360;
	}

	/**
	 * Returns the accumulated rotation, with 90 and 270 degrees swapped.
	 *
	 * @return the total rotation degree
	 */
	public int getTotalRotation() {
		// An accumulated 90 is reported as 270 and the reverse, while 0 and 180 pass through
		// unchanged.
		int degree = mTotalRotationDegree;
		if (degree == 90 || degree == 270) {
			degree = (degree + 180) % 360;
		}
		return degree;
	}

	/**
	 * Detects faces at one size on the effect thread. The callback receives the detector's result,
	 * which may be null or empty, on that thread.
	 */
	public void detectFace(final PresetStore.AbsTouchUpPreset touchUpPreset, final int sizeType,
	        final IFaceDetectionCallback callback) {
		mEffectHandler.post(new Runnable() {

			@Override
			public void run() {
				// Loads the current render bitmap into the input buffer first, so detection sees
				// the latest edited image.
				ImageBufferController.ImageBuffer inputBuffer = mImageBufferController.getImageBuffer(sizeType);
				ImageBufferController.Bitmaps bitmaps = mImageBufferController.getBitmaps(sizeType);
				Bitmap sourceBitmap = bitmaps.getRenderBitmap();
				if (sourceBitmap != null) {
					inputBuffer.copyToInputBuffer(sourceBitmap);
				}

				ImageBufferController.ImageBuffer yuvImageBuffer = mImageBufferController.getYUVImageBuffer(sizeType);
				PhotoEffect photoEffect = mPhotoEffectContainer.getPhotoEffect(sizeType);

				FaceInfo[] faces = FaceDetector.detect(touchUpPreset, photoEffect, inputBuffer,
				        yuvImageBuffer);
				if (callback != null) {
					callback.done(faces);
				}
			}
		});
	}

	/**
	 * Detects faces at preview size (2) and then at original size (1), and combines the two
	 * results. The finally block means the callback always fires: it gets null when either pass
	 * finds no face or an exception is thrown.
	 */
	public void detectFace(final PresetStore.AbsTouchUpPreset previewTouchUpPreset,
	        final PresetStore.AbsTouchUpPreset originalTouchUpPreset, final IFaceDetectionCallback callback) {
		mEffectHandler.post(new Runnable() {

			@Override
			public void run() {
				SparseArray<FaceDetector.Result> results = null;
				try {
					FaceInfo[] previewFaceInfo = null;
					FaceInfo[] originalFaceInfo = null;

					// preview size
					ImageBufferController.ImageBuffer inputBuffer = mImageBufferController
					        .getImageBuffer(2);
					ImageBufferController.Bitmaps bitmaps = mImageBufferController
					        .getBitmaps(2);
					Bitmap sourceBitmap = bitmaps.getRenderBitmap();
					if (sourceBitmap != null) {
						inputBuffer.copyToInputBuffer(sourceBitmap);
					}

					ImageBufferController.ImageBuffer previewYUVImageBuffer = mImageBufferController
					        .getYUVImageBuffer(2);
					PhotoEffect previewPhotoEffect = mPhotoEffectContainer
					        .getPhotoEffect(2);

					previewFaceInfo = FaceDetector.detect(previewTouchUpPreset, previewPhotoEffect,
					        inputBuffer, previewYUVImageBuffer);
					// With no preview faces, the original-size pass is skipped and the callback
					// gets null.
					if (previewFaceInfo == null || previewFaceInfo.length == 0) {
						return;
					}

					// original size
					inputBuffer = mImageBufferController.getImageBuffer(1);
					ImageBufferController.ImageBuffer originalYUVImageBuffer = mImageBufferController
					        .getYUVImageBuffer(1);
					PhotoEffect originalPhotoEffect = mPhotoEffectContainer
					        .getPhotoEffect(1);

					originalFaceInfo = FaceDetector.detect(originalTouchUpPreset,
					        originalPhotoEffect,
					        inputBuffer, originalYUVImageBuffer);
					if (originalFaceInfo == null || originalFaceInfo.length == 0) {
						return;
					}

					// The preview faces are scaled by the controller's preview shrink ratio, and
					// the original faces by 1.0, because they are already at full size.
					results = FaceDetector.processDetectionResult(previewTouchUpPreset,
					        previewFaceInfo, mImageBufferController.getPreviewShrinkRatio(),
					        originalTouchUpPreset,
					        originalFaceInfo, 1.0F);
				} finally {
					if (callback != null) {
						callback.done(results);
					}
				}
			}
		});
	}

	public void generateFrameThumbnails() {
		// Removing the queued request first keeps at most one pending frame-thumbnail job. A job
		// already running still finishes.
		mEffectHandler.removeMessages(2004);
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				mImageBufferController.getFrameThumbnails();
				mCallbackProxy.onGenerateFrameThumbnailsDone();
			}
		};
		// Sent as a message with what 2004 instead of posted, so removeMessages(2004) can find it.
		// It runs through EffectHandler.handleMessage.
		mEffectHandler.obtainMessage(2004, runnable)
		        .sendToTarget();
	}

	public void generateToolThumbnails() {
		// Same single-pending pattern as the frame thumbnails, with what 2005.
		mEffectHandler.removeMessages(2005);
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				mImageBufferController.getTransformThumbnails();
				mCallbackProxy.onGenerateToolThumbnailsDone();
			}
		};
		mEffectHandler.obtainMessage(2005, runnable).sendToTarget();
	}

	public void generateCropThumbnails() {
		// Same single-pending pattern, with what 2016 for crop thumbnails.
		mEffectHandler.removeMessages(2016);
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				mImageBufferController.getCropThumbnails();
				mCallbackProxy.onGenerateCropThumbnailsDone();
			}
		};
		mEffectHandler.obtainMessage(2016, runnable).sendToTarget();
	}

	public void loadPreview(final ImageFile imageFile) {
		loadPreview(imageFile, null);
	}

	public void loadPreview(final ImageFile imageFile, final Runnable postRunnable) {
		mEffectHandler.post(new Runnable() {

			@Override
			public void run() {
				// The listener hears about the preview before the thumbnail loads, so it can show
				// the preview without waiting. The thumbnail then loads on the same thread.
				boolean success = mImageBufferController.loadPreview(imageFile);
				mCallbackProxy.onLoadPreviewDone(success, postRunnable);
				mImageBufferController.loadThumbnail();
			}
		});
	}

	public void loadOriginalFile(final ImageFile imageFile) {
		loadOriginalFile(imageFile, false);
	}

	public void loadOriginalFile(final ImageFile imageFile, boolean hasAppliedNonRotationEffect) {
		// The flag is set at once on the caller's thread, while the file itself loads later on the
		// effect thread.
		mHasAppliedNonRotationEffect = hasAppliedNonRotationEffect;
		mEffectHandler.post(new Runnable() {

			@Override
			public void run() {
				mImageBufferController.loadOriginalFile(imageFile);
			}
		});
	}

	/**
	 * Created with the controller. It forwards to whatever listener registerCallback last stored.
	 */
	private EffectControllerCallbackProxy mCallbackProxy = new EffectControllerCallbackProxy();

	public void saveOriginalFile(final ImageFile srcImageFile, final String savedFilePath) {
		mEffectHandler.post(new Runnable() {

			@Override
			public void run() {
				boolean saveSuccess = saveOriginalFileInternal(srcImageFile, savedFilePath);
				mCallbackProxy.onSaveOriginalFileDone(saveSuccess, savedFilePath);
			}
		});
	}

	/**
	 * Writes the original-size image. Only when that succeeds does it copy the source EXIF, with
	 * the recorded original dimensions, and the source's last-modified time onto the new file.
	 */
	private boolean saveOriginalFileInternal(ImageFile srcImageFile, String savedFilePath) {
		boolean saveSuccess = mImageBufferController.saveOriginalSizeImage(savedFilePath);
		if (saveSuccess) {
			srcImageFile.copyExif(savedFilePath, mImageBufferController.getOriginalImageWidth(),
			        mImageBufferController.getOriginalImageHeight());
			PEUtils.setLastModified(savedFilePath, srcImageFile.getLastModifiedTime());
		}
		return saveSuccess;
	}

	/**
	 * Saves by rotating the source file itself, then reports success and the final path. The net
	 * angle is getTotalRotation() plus the file's own degree, modulo 360. For example, an
	 * accumulated 90 is reported as 270, and 270 + 90 gives 0, so only the orientation data is
	 * reset. Any other angle is written to a backup path and then renamed over the source.
	 */
	public void saveOriginalFileRotateOnly(final Context context, final ImageFile srcImageFile) {
		mEffectHandler.post(new Runnable() {

			@Override
			public void run() {
				boolean success = false;
				String srcFilePath = srcImageFile.getFilePath();
				String savedFilePath = srcFilePath;
				String dst = PEUtils.getBackupFilePath(srcFilePath);

				int degree = (getTotalRotation() + srcImageFile.getDegree()) % 360;
				Log.d(TAG, "save original size:rotate only, degree: " + degree);
				if (degree != 0) {
					MatrixImageMergeSplit splitMgr = new MatrixImageMergeSplit();
					// The image is treated as 3D only when splitting returns NO_ERROR. The split
					// bitmap is recycled either way, because only the depth data is used.
					boolean is3DImage = MatrixImageMergeSplit.ErrorMessage.NO_ERROR == splitMgr.splitImage(srcFilePath,
					        null);

					if (splitMgr.getImageBitmap() != null) {
						splitMgr.getImageBitmap().recycle();
					}
					if (is3DImage) {
						byte[] byteArray = splitMgr.getDepthByteBuffer();
						int depthWidth = splitMgr.getDepthWidth();
						int depthHeight = splitMgr.getDepthHeight();
						splitMgr.releaseBuffer();

						// The depth map is rotated by the same angle. If that fails, success stays
						// false and the callback gets the source path.
						byteArray = ImageUtil.rotateByteArray(byteArray, depthWidth, depthHeight,
						        degree);
						if (byteArray == null) {
							Log.e(TAG, "ImageUtil.rotateByteArray fail");
						} else {
							// Rebuilds the colour image from the original-size input buffer, then
							// merges it with the rotated depth into the backup path.
							Bitmap bitmap = Bitmap.createBitmap(
							        mImageBufferController.getOriginalImageWidth(),
							        mImageBufferController.getOriginalImageHeight(),
							        Bitmap.Config.ARGB_8888);
							bitmap.copyPixelsFromBuffer(mImageBufferController
							        .getInputOriginalSizeByteBuffer());

							DimensionPlusSurfaceView.DimensionPlusRenderer renderer =
							        new DimensionPlusSurfaceView.DimensionPlusRenderer(context);
							MatrixImageMergeSplit.ErrorMessage result = renderer.mergeImage(srcImageFile.getFilePath(),
							        bitmap,
							        byteArray, dst);
							bitmap.recycle();
							Log.d(TAG, "Effect3DViewRender.mergeImage result=" + result);
							success = MatrixImageMergeSplit.ErrorMessage.NO_ERROR == result;
							if (success) {
								success = renameAfterSavingTmpFileForRotateOnly(srcImageFile,
								        srcFilePath, dst);
							} else {
								deleteFile(dst);
								savedFilePath = null;
							}
						}
					} else {
						splitMgr.releaseBuffer();
						String mime = srcImageFile.getMimeType();
						Log.d(TAG, "CMD_SAVE_ORIGINAL_SIZE, rotation only, MIME = " + mime);
						// A JPEG is first rotated losslessly into the backup path. Only if that
						// fails is the full image re-encoded there.
						if (JPEG_MIME_TYPE.equals(mime)) {
							int result = ImageLib.sInstance()
							        .losslessRotateByFile(srcFilePath, dst, degree);
							Log.d(TAG, "losslessRotateByFile result=" + result);
							success = 0 == result;
							if (!success) {
								// fallback
								success = saveOriginalFileInternal(srcImageFile, dst);
							}

							if (success) {
								success = renameAfterSavingTmpFileForRotateOnly(srcImageFile,
								        srcFilePath, dst);
							} else {
								deleteFile(dst);
								savedFilePath = null;
							}
						} else {
							// unsupported rotate file type, save as a jpeg file
							String tarPath = PEUtils.replaceFileExt(srcFilePath, ".jpg");
							File file = new File(tarPath);
							if (file.exists()) {
								success = saveOriginalFileInternal(srcImageFile, dst);
								if (success) {
									success = renameAfterSavingTmpFileForRotateOnly(srcImageFile,
									        srcFilePath, dst);
									savedFilePath = srcFilePath;
								}
							} else {
								// Otherwise the new .jpg is written next to the source. The
								// source's content entry is then deleted through the
								// ContentResolver, so the callback reports the new path.
								success = saveOriginalFileInternal(srcImageFile, tarPath);
								savedFilePath = tarPath;
								if (success) {
									try {
										ContentResolver resolver = context.getContentResolver();
										resolver.delete(srcImageFile.getUri(), null, null);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							// On failure the backup file is removed and the callback gets a null
							// path.
							if (!success) {
								deleteFile(dst);
								savedFilePath = null;
							}
						}
					}
				} else {
					// no need to rotate
					srcImageFile.resetOrientationData();
					success = true;
					savedFilePath = srcFilePath;
				}
				mCallbackProxy.onSaveOriginalFileDone(success, savedFilePath);
			}

		});
	}

	/**
	 * Copies the EXIF into the temporary file, then moves it over savedFilePath. The modified time
	 * is read before the rename, because renameFile deletes the file at savedFilePath first.
	 */
	private boolean renameAfterSavingTmpFileForRotateOnly(ImageFile srcImageFile,
	        String savedFilePath, String tmpFilePath) {
		srcImageFile.copyExif(tmpFilePath, mImageBufferController.getOriginalImageWidth(),
		        mImageBufferController.getOriginalImageHeight());
		long modifiedTime = srcImageFile.getLastModifiedTime();
		boolean success = renameFile(tmpFilePath, savedFilePath);
		if (success) {
			PEUtils.setLastModified(savedFilePath, modifiedTime);
		}
		return success;
	}

	private void deleteFile(String path) {
		File f = new File(path);
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * Moves the file at dstPath to originalPath. It returns false when dstPath does not exist, and
	 * deletes any file already at originalPath so the rename can take its place.
	 */
	private boolean renameFile(String dstPath, String originalPath) {
		Log.d(TAG, "[CMD_DELETE_BACKUP]dstPath : " + dstPath);
		Log.d(TAG, "[CMD_DELETE_BACKUP]originalPath : " + originalPath);
		File dstF = new File(dstPath);
		if (!dstF.exists()) {
			return false;
		}
		File newF = new File(originalPath);
		if (newF.exists()) {
			newF.delete();
		}

		boolean success = dstF.renameTo(newF);
		if (success == false) {
			Log.e(TAG, "[CMD_DELETE_BACKUP] newF.renameTo() failed!");
		}
		return success;
	}

	/**
	 * Runs arbitrary work on the effect thread, in order with the queued renders. It then passes
	 * postRunnable back through the listener; postRunnable is not run here.
	 */
	public void runRunnable(final Runnable runnable, final Runnable postRunnable) {
		mEffectHandler.post(new Runnable() {

			@Override
			public void run() {
				runnable.run();
				mCallbackProxy.onRunRunnableDone(postRunnable);
			}
		});
	}

	public void getNoEffectPreview(final ImageFile imageFile) {
		mEffectHandler.post(new Runnable() {

			@Override
			public void run() {
				Bitmap bitmap = mImageBufferController.getNoEffectPreview(imageFile);
				mCallbackProxy.onGetNoEffectPreviewDone(bitmap);
			}
		});
	}

	public void saveTempPreviewSizeImage(final String savedFilePath) {
		mEffectHandler.post(new Runnable() {

			@Override
			public void run() {
				boolean saveSuccess = mImageBufferController.saveTempPreviewSizeImage(savedFilePath);
				mCallbackProxy.onSaveTempPreviewSizeImageDone(saveSuccess, savedFilePath);
			}
		});
	}

	public static RenderType getPreviewRenderType() {
		return sPreviewRenderType;
	}

	public static RenderType getThumbnailRenderType() {
		return sThumbnailRenderType;
	}

	public static RenderType getOriginalRenderType() {
		return sOriginalRenderType;
	}

    private static final String JPEG_MIME_TYPE = "image/jpeg";

	/**
	 * The path is worked out on the caller's thread. The save itself is posted like
	 * saveOriginalFile.
	 */
	public void saveTempOriginalFile(Context context, ImageFile srcImageFile) {
		String tmpFilePath = generateTempFilePath(context, srcImageFile);
		saveOriginalFile(srcImageFile, tmpFilePath);
	}

	/**
	 * Builds a unique JPEG path in the cache directory from the source's base name and the current
	 * time. For example, IMG_1.png becomes IMG_1_<millis>.jpg. A name with no dot is used whole.
	 */
	private String generateTempFilePath(Context context, ImageFile srcImageFile) {
		File srcFile = new File(srcImageFile.getFilePath());
		String fileName = srcFile.getName();
		int endIndex = fileName.lastIndexOf('.');
		String fileNameWithoutExtension = (endIndex == -1) ? fileName :
		        fileName.substring(0, endIndex);
		File file = new File(PEUtils.getCachePath(context));
		// mkdir creates only the last directory level. If the parent is missing, the later save
		// fails.
		if (!file.exists()) {
			file.mkdir();
		}
		String tmpFilePath = PEUtils.getCachePath(context) + File.separator
		        + fileNameWithoutExtension
		        + "_" + System.currentTimeMillis() + ".jpg";
		return tmpFilePath;
	}
}
