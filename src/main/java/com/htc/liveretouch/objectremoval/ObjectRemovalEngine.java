/*
 * Runs the object-removal editor: work that calls the image controller happens on a worker thread,
 * and each result is posted back to the main thread as a numbered message that updates the
 * activity. Startup goes onInitialize → worker 10008, which measures the source, builds a
 * UIResolutionContext (posted as 10004), filters usable frames and starts preview estimation. The
 * ProcessingListener callback then posts the thumbnails (10005) and the preview (10001), and 10001
 * posts 10002 to end first launch. Toggling objects goes updatePreviewObject → worker 10009 → main
 * 10006, and saving goes processImages → worker 10010 → main 10003. The source fields that
 * setFiles fills in m_ORContext are read by 10008, so they must be set before it runs.
 */
package com.htc.liveretouch.objectremoval;

import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;

import com.almalence.AlmaCLRShot;
import com.htc.liveretouch.EditorActivityBase;
import com.htc.liveretouch.EngineBase;
import com.htc.liveretouch.EngineState;
import com.htc.liveretouch.ImageUtility;
import com.htc.liveretouch.Path;
import com.htc.liveretouch.PhotoUtils;
import com.htc.liveretouch.PictureCollection;
import com.htc.liveretouch.R;
import com.htc.liveretouch.Size;
import com.htc.liveretouch.ZoePackage;
import com.htc.liveretouch.timebreakin.IntervalRecorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class ObjectRemovalEngine extends EngineBase {
	/**
	 * Cropped object thumbnails, one slot per foreground object; allocated on the first
	 * processing-complete callback and recycled in onRelease.
	 */
	private Bitmap[] m_thumbImages;
	/**
	 * Last applied visibility per object, indexed from 0; created all true on the first
	 * updatePreviewObject call and compared with each new request so that only changed objects are
	 * re-rendered.
	 */
	private boolean[] m_previousObjectsFrameState = null;
	/**
	 * Object count read from the controller when processing completes; it sizes the thumbnail
	 * array and bounds the thumbnail loop.
	 */
	private int m_ObjectNum = 0;
	private UIResolutionContext m_UIResContext;
	/**
	 * RGB_565 preview currently on screen; the engine recycles the old one whenever it is replaced
	 * and on release.
	 */
	private Bitmap m_PreviewImage;
	private ProcessingListener m_ProcessingListener;
	private ObjectRemovalActivity activity;
	/**
	 * Shared by main-thread and worker-thread handlers: source images, controller, preview size
	 * and background preview.
	 */
	private ObjectRemovalContent m_ORContext;

	/**
	 * Receives controller callbacks through a back-reference to the engine; message 10015 clears
	 * this reference together with the engine's own reference to the listener.
	 */
	private static class ProcessingListener implements AlmaCLRShot.OnProcessingListener {
		ObjectRemovalEngine orEngine = null;

		public ProcessingListener(EngineBase engine) {
			initialize(engine);
		}

		private void initialize(EngineBase engine) {
			if (engine == null) {
				Log.e("Processing Listener", "engine is null");
			} else {
				orEngine = (ObjectRemovalEngine) engine;
			}
		}

		@Override
		public void onObjectCreated(AlmaCLRShot.ObjectInfo objInfo) {
			Log.v("Processing Listener", "onObjectCreated");
		}

		/**
		 * Crops each object's thumbnail to the thumbnail size, then posts the thumbnail array
		 * (10005) and an RGB_565 copy of the controller preview (10001) to the main thread.
		 */
		@Override
		public void onProcessingComplete(AlmaCLRShot.ObjectInfo[] objInfoList) {
			Log.v("Processing Listener",
					"onProcessingComplete m_UIResContext.thumbnailSize.width = "
							+ orEngine.m_UIResContext.thumbnailSize.width
							+ " m_UIResContext.thumbnailSize.height= "
							+ orEngine.m_UIResContext.thumbnailSize.height);
			orEngine.m_ObjectNum = orEngine.m_ORContext.controller.getObjectNumber();
			Log.v("Processing Listener", "onProcessingComplete m_ObjectNum:"
					+ orEngine.m_ObjectNum);

			int nthumbWidth = orEngine.m_UIResContext.thumbnailSize.width;
			int nthumbHeight = orEngine.m_UIResContext.thumbnailSize.height;

			AlmaCLRShot.ObjectInfo[] objInfo = orEngine.m_ORContext.controller.getForegroundObjects();
			// Allocated only once; later callbacks reuse the existing array and its length.
			if (orEngine.m_thumbImages == null)
				orEngine.m_thumbImages = new Bitmap[orEngine.m_ObjectNum];

			for (int i = 0; i < orEngine.m_ObjectNum; i++) {
				// Stops at the first missing entry, leaving the remaining thumbnail slots null.
				if (objInfo == null || objInfo[i] == null)
					break;
				Bitmap objectBmp = objInfo[i].getThumbnail();
				orEngine.m_thumbImages[i] = orEngine.getCropThumbnailImage(
						objectBmp, nthumbWidth, nthumbHeight);
				// The cropping helper may hand back the source bitmap itself, so the source is
				// recycled only when a distinct bitmap came back.
				if (objectBmp != orEngine.m_thumbImages[i])
					objectBmp.recycle();
				objectBmp = null;
			}

			orEngine.sendMessageToMainThread(10005, 0, 0, orEngine.m_thumbImages);

			Bitmap originalPreview = orEngine.m_ORContext.controller.getPreviewImage();

			Bitmap resizedPreview = null;
			if (originalPreview != null) {
				// Copying and then recycling the controller's bitmap gives the main thread a
				// bitmap of its own; null is posted when the controller returned no preview.
				resizedPreview = originalPreview.copy(Bitmap.Config.RGB_565, true);
				originalPreview.recycle();
				originalPreview = null;
			}
			orEngine.sendMessageToMainThread(10001, 0, 0, resizedPreview);
		}
	}

	/**
	 * Bundle handed to the worker for first launch; previewSize is filled there, and previewImage
	 * holds the background preview that message 10001 installs.
	 */
	class ObjectRemovalContent {
		Size previewSize;
		PictureCollection images;
		ObjectRemovalController controller;
		Bitmap previewImage;
	}

	/**
	 * The cast means only an ObjectRemovalActivity can host this engine.
	 */
	protected ObjectRemovalEngine(EditorActivityBase activity) {
		super(activity);
		this.activity = (ObjectRemovalActivity) activity;
		m_ORContext = new ObjectRemovalContent();
		m_ORContext.images = new PictureCollection(this.activity);
		m_ORContext.controller = new ObjectRemovalController(this.activity);
	}

	/**
	 * Scales the source so its shorter side matches the thumbnail side, then keeps the top-left
	 * thumbWidth x thumbHeight region. Example: a 200x100 source with a 64x64 thumbnail gives
	 * ratio 2.0, scales to 128x64 and keeps columns 0 to 63.
	 */
	private Bitmap getCropThumbnailImage(
			Bitmap srcBmp, int thumbWidth, int thumbHeight) {
		float fRatio;
		int tempWidth = thumbWidth;
		int tempHeight = thumbHeight;
		Log.v(TAG, "getCropThumbnailImage tempWidth:" +
		tempWidth + "tempHeight = " + tempHeight +
		"srcBmp.getWidth() = " + srcBmp.getWidth() +
		" srcBmp.getHeight() = " + srcBmp.getHeight());
		if (srcBmp.getWidth() < srcBmp.getHeight()) {
			fRatio = ((float) srcBmp.getHeight()) / srcBmp.getWidth();
			tempHeight = (int) (thumbHeight * fRatio);
		} else { // horizontal photo or square photo
			fRatio = ((float) srcBmp.getWidth()) / srcBmp.getHeight();
			tempWidth = (int) (thumbWidth * fRatio);
		}

		Bitmap cropBmp = Bitmap.createScaledBitmap(srcBmp, tempWidth,
				tempHeight, true);

		Bitmap resultBmp = Bitmap.createBitmap(cropBmp, 0, 0, thumbWidth,
				thumbHeight);
		if (resultBmp != cropBmp)
			cropBmp.recycle();
		cropBmp = null;

		return resultBmp;
	}

	@Override
	protected void onEditorActivityChanged(EditorActivityBase prevActivity,
			EditorActivityBase newActivity) {
		// The new activity reference is stored before the base class handles the change.
		activity = (ObjectRemovalActivity) newActivity;
		super.onEditorActivityChanged(prevActivity, newActivity);
	}

	@Override
	protected void handleMainThreadMessage(android.os.Message msg) {
		switch (msg.what) {
		// UI layout computed on the worker; stored here and handed to the activity to build its
		// views.
		case 10004:
			m_UIResContext = (UIResolutionContext) msg.obj;
			Log.v(TAG, "MSG_INITIALIZE_UI ");
			if (activity != null) {
				activity.doInitializeUI(m_UIResContext);
			}
			break;
		case 10005:
			Log.v(TAG, "+MSG_LOAD_THUMBNAILS_COMPLETED");
			Bitmap[] thumbImages = (Bitmap[]) msg.obj;
			if (activity != null) {
				activity.onThumbnailsLoaded(thumbImages);
			}
			Log.v(TAG, "-MSG_LOAD_THUMBNAILS_COMPLETED");
			break;
		// Result of a visibility update: shown, then made m_PreviewImage, with the old preview
		// recycled unless it is the same bitmap. A null bitmap leaves the previous preview in
		// place, but the state still returns to READY.
		case 10006:
			Log.v(TAG, "MSG_UPDATE_PREVIEW_OBJECT - start");
			Bitmap bmp = (Bitmap) msg.obj;
			Bitmap previousPreview = m_PreviewImage;
			if(activity != null)
				activity.updateFullScreenImage(bmp);
			if (bmp != null) {
				m_PreviewImage = bmp;
				if (previousPreview != null && previousPreview != bmp)
					previousPreview.recycle();
			}
			changeState(EngineState.READY);
			if(activity != null){
				activity.hideSwiftProgressBar(false);
			}
			Log.v(TAG, "MSG_UPDATE_PREVIEW_OBJECT - end");
			break;
		// Initial background preview: kept in m_ORContext.previewImage, while a separate RGB_565
		// copy becomes the displayed m_PreviewImage. The previous background is recycled only
		// after the new one is installed, and 10002 is queued to finish first launch.
		case 10001:
		    Bitmap currentPreview = m_ORContext.previewImage;
			m_ORContext.previewImage = (Bitmap) msg.obj;
			if(m_PreviewImage != null)
			{
				m_PreviewImage.recycle();
				m_PreviewImage = null;
			}
			m_PreviewImage = m_ORContext.previewImage.copy(
					Bitmap.Config.RGB_565, true);
			if (activity != null) {
				activity.onPreviewEstimationCompleted(m_PreviewImage);
			}
			sendMessageToMainThread(10002);
			if (currentPreview != null) {
                Log.v(TAG, "recycle previous background image");
                currentPreview.recycle();
            }
			break;
		case 10002:
			Log.v(TAG, "MSG_FIRST_LAUNCH_COMPLETED - start");
			if (activity != null) {
				activity.onFirstLaunchFinished();
			}
			changeState(EngineState.READY);
			Log.v(TAG, "MSG_FIRST_LAUNCH_COMPLETED - end");
			break;
		// Payload is {Bitmap, Boolean}; the worker's 10010 handler sets the flag to true, so the
		// saved result is reported rather than shown.
		case 10003:
			Log.v(TAG, " +MSG_OBJECT_REMOVAL_COMPLETED");
			Object[] array = (Object[]) msg.obj;
			Bitmap result = (Bitmap) array[0];
			boolean finishAfterProcessed = (Boolean) array[1];
			if (finishAfterProcessed) {
				changeState(EngineState.READY);
				notifyFinalResultSaved(true, PhotoUtils.getFullFilePath(), m_ORContext.images.m_ResultUri);
			} else {
				onImagesProcessed(result);
				changeState(EngineState.READY);
				Log.v(TAG, "-MSG_OBJECT_REMOVAL_COMPLETED");
			}
			break;
		// Sent by the worker at the start of 10009 so that progress is visible while objects are
		// re-rendered.
		case 10007: {
		    if (activity != null) {
		        activity.showSwiftProgressBar();
            }
		    break;
		}
		default:
			break;
		}
	}

	@Override
	protected void handleWorkerThreadMessage(android.os.Message msg) {
		switch (msg.what) {
		// Reads the dimensions of the first file or of the package, derives the UI layout,
		// publishes it to the main thread, then runs the slower first-launch analysis on this
		// thread.
		case 10008: {
			ObjectRemovalContent orContext = (ObjectRemovalContent) msg.obj;
			int[] imgSize;
			if (orContext.images.isSourceByPath) {
				imgSize = ImageUtility
						.getImageSizeFromFile(orContext.images.m_AllFilePath
								.get(0));
			} else {
				imgSize = ImageUtility
						.getImageSizeFromZoePackage(orContext.images.m_ZoePackage);
			}
			Size screenSize = getScreenSize();
			Log.v(TAG, "screenSize = " + screenSize + "imgSize[0] = "
					+ imgSize[0] + " imgSize[1] = " + imgSize[1]);
			UIResolutionContext resContext = getUIResolutionContext(
					screenSize, new Size(imgSize[0], imgSize[1]));

			m_UIResContext = resContext;
			sendMessageToMainThread(10004, 0, 0, resContext);

			onFirstLaunch(orContext, resContext);
			break;
		}
		// Shows progress, then re-renders only the objects whose visibility changed; the
		// controller numbers objects from 1, hence i + 1.
		case 10009: {
			boolean[] frameVisibles = (boolean[]) msg.obj;
			sendMessageToMainThread(10007, 0 ,0, null);

			int nItems = frameVisibles.length;
			for (int i = 0; i < nItems; i++) {
				if (m_previousObjectsFrameState[i] != frameVisibles[i]) {
					m_previousObjectsFrameState[i] = frameVisibles[i];
					m_ORContext.controller.updateObject(i + 1);
				}
			}

			Bitmap updatedPreview = m_ORContext.controller.getPreviewImage();
			sendMessageToMainThread(10006, 0, 0, updatedPreview);
			break;
		}
		// Saves the final result and posts a screen-sized copy with the finish flag set.
		case 10010:
			Log.v(TAG, "handleAsyncMessage() - MSG_WORKER_REMOVAL_PROCESSING - start");
			Bitmap finalImage = processImagesInternal();
			sendMessageToMainThread(10003, 0, 0, new Object[] {finalImage, true});
			Log.v(TAG, "handleAsyncMessage() - MSG_WORKER_REMOVAL_PROCESSING - end");
			break;
		// Controller teardown runs on the worker thread, after any work already queued there.
		case 10015:
			if (m_ORContext.controller != null)
				m_ORContext.controller.deinitialize();

			if (m_ProcessingListener != null) {
				m_ProcessingListener.orEngine = null;
				m_ProcessingListener = null;
			}
			break;
		default:
			super.handleWorkerThreadMessage(msg);
			break;
		}
	}

	/**
	 * Base initialization runs first; first launch then continues asynchronously on the worker.
	 */
	@Override
	protected void onInitialize() {
		Log.v(TAG, "onInitialize() - start");
		super.onInitialize();
		sendMessageToWorkerThread(10008, 0, 0, m_ORContext);
		Log.v(TAG, "onInitialize() - end");
	}

	/**
	 * Saving is delegated to processImages, which runs it on the worker thread.
	 */
	@Override
	protected void onProcessFinalResult() {
		super.onProcessFinalResult();
		processImages();
	}

	/**
	 * Queues controller teardown on the worker, then recycles the preview and thumbnail bitmaps on
	 * the calling thread.
	 */
	@Override
	protected void onRelease() {
		Log.v(TAG, "onRelease() - start");
		sendMessageToWorkerThread(10015);
		if (m_ORContext.previewImage != null) {
			m_ORContext.previewImage.recycle();
			m_ORContext.previewImage = null;
		}
		if (m_PreviewImage != null) {
			m_PreviewImage.recycle();
			m_PreviewImage = null;
		}
		if (m_thumbImages != null) {
			for (int i = 0; i < m_thumbImages.length; i++) {
				if (m_thumbImages[i] != null)
					m_thumbImages[i].recycle();
				m_thumbImages[i] = null;
			}
		}
		Log.v(TAG, "onRelease() - end");
		super.onRelease();
	}

	public UIResolutionContext getUIResContext() {
		return m_UIResContext;
	}
	

	/**
	 * Thumbnail side and list height come from dimension resources. The full-screen size fits the
	 * photo inside the screen at its aspect ratio, and each odd side is raised by one. Example: a
	 * 4000x3000 photo on a 1080x1920 screen gives ratio min(0.27, 0.64) = 0.27, so 1080x810.
	 */
	private UIResolutionContext getUIResolutionContext(Size screenSize,
			Size photoSize) {
		Log.v(TAG, "getUIResolutionContext() - start");
		UIResolutionContext context = new UIResolutionContext();

		context.photoSize = new Size(photoSize);
		context.screenSize = new Size(screenSize);

		// Thumbnail photo size in pixels
		context.thumbnailSize = new Size();
		// Reads resources through activity, so an activity must be attached when this runs.
		int nThumbnailPhotoSize = activity.getResources().getDimensionPixelSize(
				R.dimen.object_removal_thumbnail_photo_size);
		context.thumbnailSize.width = nThumbnailPhotoSize;
		context.thumbnailSize.height = nThumbnailPhotoSize;

		// ListView height in pixels
		context.nListViewHeight = activity.getResources().getDimensionPixelSize(
				R.dimen.object_removal_thumbnail_listview_height);

		// calculate full screen preview photo size
		double ratio = ((double) context.screenSize.width / context.photoSize.width);
		ratio = Math.min(ratio, (double) context.screenSize.height
				/ context.photoSize.height);
		context.fullScreenPhotoSize = new Size();
		context.fullScreenPhotoSize.width = (int) (context.photoSize.width * ratio);
		context.fullScreenPhotoSize.height = (int) (context.photoSize.height * ratio);
		// round up to even dimensions
		context.fullScreenPhotoSize.width = (context.fullScreenPhotoSize.width % 2 != 0 ? context.fullScreenPhotoSize.width + 1 : context.fullScreenPhotoSize.width);
		context.fullScreenPhotoSize.height = (context.fullScreenPhotoSize.height % 2 != 0 ? context.fullScreenPhotoSize.height + 1 : context.fullScreenPhotoSize.height);
		Log.v(TAG, "getUIResolutionContext() - end");
		return context;
	}

	/**
	 * File-path source: stores full paths and the must-have path; 10008 measures the first path to
	 * set the layout.
	 */
	public void setFiles(List<Path> files, Path mustHave) {
		Log.v(TAG, "setFiles() - source information was sent by file path");
		List<String> filePaths = new ArrayList<String>();
		for (int i = 0; i < files.size(); i++) {
			filePaths.add(files.get(i).getFullPath());
		}
		m_ORContext.images.isSourceByPath = true;
		m_ORContext.images.m_AllFilePath = filePaths;
		m_ORContext.images.m_MustHaveFilePath = mustHave.getFullPath();
		for (int i=0; i<m_ORContext.images.m_AllFilePath.size(); i++) {
		    Log.v(TAG, "setFiles() - path["+i+"]=" + m_ORContext.images.m_AllFilePath.get(i));
		}
	}

	/**
	 * Package source: checks its size info, stores a copy of the package and the must-have frame
	 * index.
	 */
	public void setFiles(ZoePackage zoePackage, int mustHave) {
		Log.v(TAG, "setFiles() - source information was sent by MP4");
		zoePackage.checkSizeInfo();
		m_ORContext.images.isSourceByPath = false;
		m_ORContext.images.m_ZoePackage = new ZoePackage(zoePackage);
		m_ORContext.images.m_MustHaveIndex = mustHave;
	}

	public AlmaCLRShot.ObjectInfo[] getObjectList() {
		return m_ORContext.controller.getForegroundObjects();
	}

	public Bitmap[] getThumbnails() {
		return m_thumbImages;
	}

	public Bitmap getPreview() {
		return m_PreviewImage;
	}

	/**
	 * Recomputes the layout for the current screen and keeps the photo size, so 10008 must already
	 * have produced m_UIResContext.
	 */
	public void updateUIResolution() {
		Size screenSize = getScreenSize();
		m_UIResContext = getUIResolutionContext(screenSize, m_UIResContext.photoSize);
	}

	/**
	 * Creates the all-true visibility baseline on first use, marks the engine busy with
	 * PROCESSING_PREVIEW and queues 10009 with the requested states.
	 */
	public void updatePreviewObject(int index, boolean[] objectsState) {
		if (m_previousObjectsFrameState == null) {
			m_previousObjectsFrameState = new boolean[objectsState.length];
			Arrays.fill(m_previousObjectsFrameState, true);
		}
		changeState(EngineState.PROCESSING_PREVIEW);
		sendMessageToWorkerThread(10009, 0,
				index, objectsState, true);
	}

	/**
	 * Sets the preview size, asks the controller which frames are usable and maps a failure to an
	 * error state. Otherwise it loads the frames, initializes the controller at preview size and
	 * starts estimation, whose results arrive through ProcessingListener.
	 */
	private void onFirstLaunch(ObjectRemovalContent orContext,
			UIResolutionContext resContext) {
		Log.v(TAG, "onFirstLaunch - start");
		orContext.previewSize = new Size(resContext.fullScreenPhotoSize);

		boolean validImagesExist = false;
		List<Integer> stillPeriod = null;
		if (orContext.images.isSourceByPath) {
			orContext.images.m_ValidFilePath = m_ORContext.controller
					.getValidImages(orContext.images.m_AllFilePath, m_ORContext.images
							.getMustHaveIndex());
		} else {
			stillPeriod = m_ORContext.controller.getValidImages(
					orContext.images.m_ZoePackage, m_ORContext.images.m_MustHaveIndex);
		}
		if (orContext.images.isSourceByPath) {
			if (orContext.images.m_ValidFilePath != null)
				validImagesExist = true;
		} else {
			if (stillPeriod != null)
				validImagesExist = true;
		}

		// A null result from getValidImages means pre-analysis failed; its error code picks the
		// engine error.
		if (!validImagesExist) {
			switch (orContext.controller.getLatestPreAnalysisErrorCode()) {
			case NOT_ENOUGH_FRAMES_IN_STILL_PERIOD:
				Log.e(TAG, "onFirstLaunch() - file not enough!");
				changeState(EngineState.ERROR, 10011);
				return;
			case NOT_CONTAIN_MUST_HAVE:
				Log.e(TAG, "onFirstLaunch() - no base frame in Candidates");
				changeState(EngineState.ERROR, 10012);
				return;
			default:
				Log.e(
						TAG,
						"onFirstLaunch() - pre-analysis has been canceled, and this shouldn't happen during onFirstLaunch");
				changeState(EngineState.ERROR, -1);
				return;
			}
		}

		if (orContext.images.isSourceByPath) {
			orContext.controller.setImages(orContext.images.m_ValidFilePath);
		} else {
			orContext.controller.setImages(orContext.images.m_ZoePackage, stillPeriod);
		}
		orContext.controller.initialize(orContext.previewSize.width,
				orContext.previewSize.height);
		m_ProcessingListener = new ProcessingListener(this);
		// A false return ends in an error only for codes 90005 and 90007; any other code falls
		// through and launch continues.
		if (!orContext.controller.estimatePreviewImage(m_ProcessingListener)) {
			Log.w(TAG, "Estimate Preview no results");
			switch (orContext.controller.getEngineLastError()) {
			case 90005:
				Log.e(TAG, "onFirstLaunch() - no objected!");
				changeState(EngineState.ERROR, 10013);
				return;
			case 90007:
				Log.e(TAG, "onFirstLaunch() - engine init failed!");
				changeState(EngineState.ERROR, 10014);
				return;
			default:
				break;
			}
		}
		Log.v(TAG, "onFirstLaunch - end");
	}

	/**
	 * Marks the engine busy and leaves the save itself to the worker thread.
	 */
	public void processImages() {
		Log.v(TAG, "processImages() - start");
		changeState(EngineState.PROCESSING_PREVIEW);
		sendMessageToWorkerThread(10010, 0, 0, null);
		Log.v(TAG, "processImages() - end");
	}

	/**
	 * Gets the encoded result bytes and saves them with the must-have file path or package frame
	 * as reference. It keeps the returned URI for the 10003 handler and decodes an RGB_565 bitmap
	 * at screen size.
	 */
	private Bitmap processImagesInternal() {
		Log.v(TAG, "processImagesInternal() - start");
		byte[] finalResult = m_ORContext.controller.getProcessResult();
		Log.v(TAG, "+savePhoto");
		if (m_ORContext.images.isSourceByPath) {
			m_ORContext.images.m_ResultUri = PhotoUtils.savePhoto(getEditorActivity(), finalResult,
					new Path(m_ORContext.images.m_MustHaveFilePath), "OBJECTREMOVAL");
		} else {
			m_ORContext.images.m_ResultUri = PhotoUtils.savePhoto(getEditorActivity(), finalResult,
					m_ORContext.images.m_ZoePackage, m_ORContext.images.m_MustHaveIndex, "OBJECTREMOVAL");
		}
		Log.v(TAG, "-savePhoto");
		Bitmap finalImage = ImageUtility.resizeImage(finalResult, m_UIResContext.screenSize.width,
				m_UIResContext.screenSize.height, Bitmap.Config.RGB_565);
		Log.v(TAG, "processImagesInternal() - end");
		return finalImage;
	}

	/**
	 * Shows the processed image, closes the latest PreviwUpdateUI interval, then replaces
	 * m_PreviewImage and recycles the previous one.
	 */
	private void onImagesProcessed(Bitmap image) {
		Log.v(TAG, "onImagesProcessed() - start");
		if (image == null) {
			Log.e(TAG, "onImagesProcessed() - processed image is null");
		} else {
			Bitmap previewImageBackup = m_PreviewImage;
			if(activity != null)
				activity.updateFullScreenImage(image);
			
			IntervalRecorder.PreviwUpdateUI.get(IntervalRecorder.PreviwUpdateUI.size()-1).End();
			
			m_PreviewImage = image;
			previewImageBackup.recycle();
			previewImageBackup = null;
			Log.v(TAG, "onImagesProcessed() - end");
		}
	}
}
