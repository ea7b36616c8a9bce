/*
 * Runs object removal over a burst of JPEG frames taken either from image files or from frames
 * extracted out of a ZoePackage video. getValidImages picks exactly five candidate frames, from
 * stored preferences or a fresh pre-analysis, and records where the must-have frame sits among
 * them in mBaseFrameIndex. setImages then loads the chosen frames into compressed_frame and
 * records the frame size, and initialize sets the preview size. estimatePreviewImage feeds all of
 * this into the AlmaCLRShot engine and detects objects. After that, getPreviewImage, updateObject
 * and getProcessResult work on that engine, and deinitialize releases the bitmap and the engine.
 */
package com.htc.liveretouch.objectremoval;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;

import com.almalence.AlmaCLRShot;
import com.almalence.Size;
import com.htc.liveretouch.CommonUtility;
import com.htc.liveretouch.ImageUtility;
import com.htc.liveretouch.PreAnalysisController;
import com.htc.liveretouch.ZoePackage;
import com.htc.studio.libanalyst.Analyst;
import com.htc.studio.libanalyst.StudioErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ObjectRemovalController {
	private static final String TAG = ObjectRemovalController.class.getSimpleName();
	
	private Context m_context = null;

	private Analyst analyst = null;

	/**
	 * Allocated by initialize, replaced by the engine's own bitmap in getPreviewImage, and
	 * recycled and nulled by deinitialize.
	 */
	private Bitmap PreviewBmp;
	/**
	 * Set only by estimatePreviewImage, so getProcessResult, getPreviewImage and updateObject rely
	 * on that call having run first; getPreviewImage and getProcessResult catch the exception a
	 * null engine raises.
	 */
	public AlmaCLRShot mAlmaCLRShot;
	/**
	 * Holds [width, height] of a loaded frame. estimatePreviewImage reads it without a null check,
	 * so setImages must have succeeded before that call.
	 */
	private int[] m_photoSize = null;
	
	/**
	 * Each successful setImages call replaces this list, with one JPEG byte array per frame in
	 * input order.
	 */
	public ArrayList<byte[]> compressed_frame = new ArrayList<byte[]>();
	
	/**
	 * Holds one flag per detected object, where object number n maps to slot n-1. A successful
	 * estimatePreviewImage sets every flag to true, and updateObject toggles them.
	 */
	public boolean[] mObjStatus;
	private int previewWidth;
	private int previewHeight;
	/**
	 * Holds the position of the must-have frame within the five candidates chosen by
	 * getValidImages, or -1 when there is none; estimatePreviewImage passes it to the engine.
	 */
	private int mBaseFrameIndex = 0;

	/**
	 * Both result lists are reused across calls, so a list returned earlier is cleared and
	 * refilled by the next getValidImages call of the same kind.
	 */
	List<String> m_FileResult = null;
	List<Integer> m_IndexResult = null;
	private boolean m_IsInputTypePath = true;
	private int m_engineSensitivity = 0;
	/**
	 * Stays -1 until estimatePreviewImage fails. It becomes 90007 when engine setup throws and
	 * 90005 when no objects are found even after the retry, and success never resets it.
	 */
	private int m_nAlmaShotErrorCode = -1;

	/**
	 * Every failure path in getValidImages stores NOT_ENOUGH_FRAMES_IN_STILL_PERIOD here, whatever
	 * the underlying pre-analysis code was.
	 */
	private StudioErrorCode latestPreAnalysisErrorCode = StudioErrorCode.NO_ERROR;

	public ObjectRemovalController(Context context) {
		m_context = context;
	}

	/**
	 * The same width and height are handed to the engine as its preview size in
	 * estimatePreviewImage. Bitmap.createBitmap throws if either value is not positive.
	 */
	void initialize(int previewWidth, int previewHeight) {
		Log.v(TAG, "initialize() - start");
		
		this.previewWidth = previewWidth;
		this.previewHeight = previewHeight;
		PreviewBmp = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
		
		Log.v(TAG, "initialize() - end");
	}

	/**
	 * Each release sits in its own try block, so a failure in one does not skip the other. Nulling
	 * PreviewBmp makes a repeat call skip the recycle, but the engine reference is kept and is
	 * released again.
	 */
	void deinitialize() {
		Log.v(TAG, "deinitialize() - start");
		
		try {
			if (PreviewBmp != null && !PreviewBmp.isRecycled()) {
				PreviewBmp.recycle();
				PreviewBmp = null;
			}

		}
		catch (Exception e ) {
			Log.v(TAG, "exception PreviewBmp.recycle()");
			e.printStackTrace();
		}

		try {
			if (mAlmaCLRShot != null) {
				mAlmaCLRShot.release();
			}

		}
		catch (Exception e ) {
			Log.v(TAG, "exception mAlmaCLRShot.release()");
			e.printStackTrace();
		}
		
		Log.v(TAG, "deinitialize() - end");
	}

	/**
	 * Reads every file whole into a buffer sized by File.length(). A read failure marks the result
	 * false but still adds that buffer, so list positions stay aligned with the input paths. An
	 * empty or null list returns false and leaves compressed_frame untouched.
	 */
	boolean setImages(List<String> files) {
		boolean result = true;

		Log.v(TAG, "setImages() - start");
		
		if (files == null || files.size() == 0) {
			Log.e(TAG, "setImages() - no path in the list" );
			return false;
		}

		byte[] jpegbuffer = null;
		int nImgSize = files.size();
		// A fresh list ensures frames from an earlier call never remain.
		compressed_frame = new ArrayList<byte[]>();

		for (int i = 0; i < nImgSize; i++) {
			File jpegfile = new File(files.get(i));
			jpegbuffer = new byte[(int) jpegfile.length()];

			FileInputStream inputStream = null;
			try {

				inputStream = new FileInputStream(jpegfile.getPath());
				inputStream.read(jpegbuffer);
			} catch (Exception e) {
				Log.e(TAG, "read jpeg file exception");
				result = false;
				
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						Log.e(TAG, "finally - read jpeg file exception", e);
					}
				}
			}

			if (compressed_frame != null) {
				// The list holds exactly i entries at this point, so add(i, ...) appends.
				compressed_frame.add(i, jpegbuffer);
			}

		}


		// jpegbuffer now holds the last file's bytes, so the last frame's size stands for all
		// frames.
		if (jpegbuffer != null) {
			m_photoSize = ImageUtility.getImageSizeFromData(jpegbuffer);
		}
		
		Log.v(TAG, "setImages() - end");

		return result;

	}
	
	// return true is success; otherwise False
	boolean setImages(ZoePackage zoePackage, List<Integer> indexes) {
		// Returns false on a null package, a failed size check, or empty indexes, and leaves
		// compressed_frame unchanged in those cases. The return value reflects only these checks,
		// not the outcome of the extraction.
		Log.v(TAG, "setImages() - start");
		
		byte[] firstFrame = null;
		boolean result = true;
		
		if (zoePackage == null) {
			Log.e(TAG, "setImages() - zoePackage is null");
			result = false;
		}
		else if (!zoePackage.checkSizeInfo()) {
			Log.e(TAG, "setImages() - information abnormal in zoePackage");
			result = false;
		}
		else if (indexes == null || indexes.isEmpty()) {
			Log.e(TAG, "setImages() - indexes is null or no items in it");
			result = false;
		}
		else {
			compressed_frame = (ArrayList<byte[]>) zoePackage.extractPhotosFromVideoInByteArrayList(indexes);

			if (compressed_frame != null) {
				firstFrame = compressed_frame.get(0);
			}
			if (firstFrame != null) {
				m_photoSize = ImageUtility.getImageSizeFromData(firstFrame);
			}
			Log.v(TAG, "setImages() - end");
		}
		
		return result;
	}

	/**
	 * Returns the engine's saved output, or null when the engine throws; a never-created engine
	 * surfaces as a caught NullPointerException.
	 */
	byte[] getProcessResult() {
		Log.v(TAG, "getProcessResult() - start");
		
		byte[] processedDataBuffer = null;

		try {

			processedDataBuffer = mAlmaCLRShot.processingSaveData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.v(TAG, "getProcessResult() - end");
		
		return processedDataBuffer;

	}


	/**
	 * Feeds the frames into the engine, initializes it, then reads the object list. When the list
	 * is null, or empty while a base frame was set, it retries once with base frame -1. It returns
	 * true when objects are found and then resets mObjStatus.
	 */
	boolean estimatePreviewImage(AlmaCLRShot.OnProcessingListener onProcessingListener) {
		Log.v(TAG, " estimatePreviewImage() - start");
		
		boolean result = false;

		mAlmaCLRShot = AlmaCLRShot.getInstance();
		Size preview_size = new Size(previewWidth, previewHeight);
		Size yuv_size = new Size(m_photoSize[0], m_photoSize[1]);

		try {
			Log.v(TAG, "+mAlmaCLRShot.initialize mBaseFrameIndex = " + mBaseFrameIndex + " m_engineSensitivity = " + m_engineSensitivity);
			mAlmaCLRShot.addInputFrame(compressed_frame, yuv_size, AlmaCLRShot.ImageType.JPEG);

			// The fourth argument is the frame's pixel count divided by 1000 using integer
			// division; for example, 1920x1080 gives 2073600 / 1000 = 2073.
			mAlmaCLRShot.initialize(preview_size, mBaseFrameIndex, m_engineSensitivity, yuv_size.getWidth() * yuv_size.getHeight() / 1000, 0,
					onProcessingListener);
			
			Log.v(TAG, "-mAlmaCLRShot.initialize");
			
		} catch (Exception e) {
			Log.v(TAG, "mAlmaCLRShot.initialize exception");
			m_nAlmaShotErrorCode = 90007;
			e.printStackTrace();
			return result;
		}

		AlmaCLRShot.ObjectInfo[] objInfo = mAlmaCLRShot.getObjectInfoList();

		// An empty list with mBaseFrameIndex already -1 skips the retry and takes the success
		// branch below, returning true with zero objects.
		if (objInfo == null || (objInfo.length == 0 && mBaseFrameIndex != -1)) {
			if (objInfo != null) {
				Log.v(TAG, "object num = " + objInfo.length);
			}
			else
			{
				Log.v(TAG, "object num = null");
			}
			try {
				// If this call throws, the exception is only logged and the list is still read
				// again below.
				mAlmaCLRShot.setBaseFrame(-1);
			}
			catch (Exception e ) {
				Log.v(TAG, "exception mAlmaCLRShot.setBaseFrame(-1)");
				e.printStackTrace();
			}
			
			objInfo = mAlmaCLRShot.getObjectInfoList();

			if (objInfo == null || objInfo.length == 0) {
				if (objInfo != null) {
					Log.v(TAG, "re-try object num = " + objInfo.length);
				}
				else
				{
					Log.v(TAG, "re-try object num = null");
				}
				result = false;
				m_nAlmaShotErrorCode = 90005;
			}
			else {

				Log.v(TAG, "re-try auto mode detected success object num = " + objInfo.length);
				
				result = true;
				
			}
		}
		else {
			Log.v(TAG, "object detected success object num = " + objInfo.length);
			result = true;
		}

		if (result == true) {
			// The array is sized from getTotalObjNum rather than from objInfo.length.
			mObjStatus = new boolean[mAlmaCLRShot.getTotalObjNum()];

			Arrays.fill(mObjStatus, true);
		}
		
		Log.v(TAG, " estimatePreviewImage() - end");

		return result;

	}

	/**
	 * Returns 0 until estimatePreviewImage has created the engine.
	 */
	int getObjectNumber() {
		int obj_num = 0;
		if (mAlmaCLRShot != null) {
			obj_num = mAlmaCLRShot.getTotalObjNum();
		}

		return obj_num;
	}

	/**
	 * Catching Throwable covers a null engine as well as native errors. The caller receives a
	 * mutable RGB_565 copy, separate from PreviewBmp, or null when no usable bitmap exists.
	 */
	Bitmap getPreviewImage() {
		Bitmap bmpTemp = null;
		try {
			PreviewBmp = mAlmaCLRShot.getPreviewBitmap();
		}
		catch (Throwable t) {
			Log.e(TAG, "getPreviewImage - Failed to getPreviewBitmap", t);
			return bmpTemp;
		}
		
		if (PreviewBmp != null && !PreviewBmp.isRecycled()) {
			bmpTemp = PreviewBmp.copy(Bitmap.Config.RGB_565, true);
		} else {
			Log.w(TAG, "getPreviewImage() - no preview image available");
		}
		return bmpTemp;
	}

	AlmaCLRShot.ObjectInfo[] getForegroundObjects() {
		return mAlmaCLRShot == null ? null : mAlmaCLRShot.getObjectInfoList();
	}

	/**
	 * Waits for pre-analysis and loads its stored lists from preferences, rerunning the analysis
	 * on the given files when those lists are unusable. It then forces the must-have frame into
	 * the candidates and maps each candidate to a file path. It returns the paths only when there
	 * are exactly five, and null otherwise.
	 */
	List<String> getValidImages(List<String> files, int indexOfMustHave) {
		Log.v(TAG, "getValidImages() - start");
		
		List<String> inputImgPath = null;
		List<Integer> m_stillPeriod = null;
		List<Integer> m_MustHaveInStillPeriod = null;
		List<Integer> m_DefaultCandidatesInStillPeriod = null;
		
	 	// A false result here forces pre-analysis to run again below.
	 	boolean isPreProcessAnalysisSuccess = PreAnalysisController.instance.waitClusterNonOverlappingComplete();
		 
		// This list is created once and emptied at the start of each call. The size check below
		// therefore counts only the entries of this call.
		if (null == m_FileResult)
			m_FileResult = new ArrayList<String>();
		m_FileResult.clear();

		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_context);
		
		if (pref != null) {
			inputImgPath = CommonUtility.loadListFromPref(pref, "pref_input_files");
			m_stillPeriod = CommonUtility.loadListFromPref(pref, "pref_valid_files");
			m_DefaultCandidatesInStillPeriod = CommonUtility.loadListFromPref(pref, "pref_default_candidates");
			m_MustHaveInStillPeriod = CommonUtility.loadListFromPref(pref, "pref_must_have");
			

			Log.w(TAG, " inputImgPath = " + inputImgPath);
			Log.w(TAG, " stillPeriod = " + m_stillPeriod);
			Log.w(TAG, " m_DefaultCandidatesInStillPeriod = " + m_DefaultCandidatesInStillPeriod);
			int musthave_index = -1;
			if (m_MustHaveInStillPeriod != null) {
				Log.w(TAG, " m_MustHaveInStillPeriod = " + String.valueOf(m_MustHaveInStillPeriod.get(0)));
				musthave_index = m_MustHaveInStillPeriod.get(0);
			}
			else
				Log.w(TAG, " m_MustHaveInStillPeriod = " + m_MustHaveInStillPeriod);

			// The results are read right after startDirectly returns; any error code other than
			// NO_ERROR, including null, ends the call with null.
			if (!isPreProcessAnalysisSuccess || inputImgPath == null || m_MustHaveInStillPeriod == null) {
				Log.v(TAG, "getValidImages() - do pre-analysis now");

				PreAnalysisController.instance.clearData();
				
				PreAnalysisController.instance.startDirectly(files, indexOfMustHave);
				
				inputImgPath = PreAnalysisController.instance.getFiles();
				m_stillPeriod = PreAnalysisController.instance.getValidFiles();
				m_DefaultCandidatesInStillPeriod = PreAnalysisController.instance.getDefaultCandidates();
				m_MustHaveInStillPeriod = PreAnalysisController.instance.getMustHave();
				
				Log.v(TAG, "getValidImages() - inputImgPath = " + inputImgPath);
				Log.v(TAG, "getValidImages() - m_stillPeriod = " + m_stillPeriod);
				Log.v(TAG, "getValidImages() - m_DefaultCandidatesInStillPeriod = " + m_DefaultCandidatesInStillPeriod);
				Log.v(TAG, "getValidImages() - m_MustHaveInStillPeriod = " + m_MustHaveInStillPeriod);
				latestPreAnalysisErrorCode = PreAnalysisController.instance.getErrorCode();
				
				if (latestPreAnalysisErrorCode == null || !latestPreAnalysisErrorCode.equals(StudioErrorCode.NO_ERROR)) {
					Log.e(TAG, "getValidImages() - findStillPeriod() - pre-analysis contains errorCode = " + latestPreAnalysisErrorCode);

					latestPreAnalysisErrorCode = StudioErrorCode.NOT_ENOUGH_FRAMES_IN_STILL_PERIOD;
					return null;
				}
			}

		}
			
		int nMusthaveInPeriod = -1;

		if (m_MustHaveInStillPeriod != null && m_MustHaveInStillPeriod.size() > 0){
			nMusthaveInPeriod = m_MustHaveInStillPeriod.get(0);
		}
		
		if (m_stillPeriod == null || inputImgPath == null) {
			Log.e(TAG, "getValidImages() - m_stillPeriod == null || inputImgPath == null");
			latestPreAnalysisErrorCode = StudioErrorCode.NOT_ENOUGH_FRAMES_IN_STILL_PERIOD;
			return null;
		}

		if (m_DefaultCandidatesInStillPeriod == null) {
			Log.w(TAG, "getValidImages() - m_DefaultCandidatesInStillPeriod == null");
			latestPreAnalysisErrorCode = StudioErrorCode.NOT_ENOUGH_FRAMES_IN_STILL_PERIOD;
			return null;
		}

		// The loop walks the candidates and stops at the must-have index; the comparison is by
		// value because the int operand unboxes the element. For example, with candidates
		// [2,4,6,8,10] and must-have 5, the first larger value, 6, is replaced, giving
		// [2,4,5,8,10]. If the must-have is 12, nothing changes and no base frame is found later.
		if (nMusthaveInPeriod != -1) {
			for (int i = 0; i < m_DefaultCandidatesInStillPeriod.size() && m_DefaultCandidatesInStillPeriod.get(i) != nMusthaveInPeriod; i++) {
				// If we arrived here that means that the MustHave index is not inside the m_DefaultCandidatesInStillPeriod list.
				// Check if current m_DefaultCandidatesInStillPeriod.get(i) value is greater than the MustHave value, so that we can
				// remove it and add the MustHave.
				if (m_DefaultCandidatesInStillPeriod.get(i) > nMusthaveInPeriod) {
					Log.e(TAG, "getValidImages() - m_DefaultCandidatesInStillPeriod.get(i) = " + m_DefaultCandidatesInStillPeriod.get(i) + "m_MustHaveInStillPeriod.get(0) = " + nMusthaveInPeriod);

					// remove(i) with an int argument removes by position, not by value.
					m_DefaultCandidatesInStillPeriod.remove(i);
					m_DefaultCandidatesInStillPeriod.add(i, nMusthaveInPeriod);
					break;
				}
			}
		}

		// Each candidate is a position in the still period, which in turn is an index into the
		// input paths. For example, candidate 3 with still period [7,8,9,10,...] selects
		// inputImgPath.get(10).
		for (int i = 0; i < m_DefaultCandidatesInStillPeriod.size(); i++) {
			m_FileResult.add(inputImgPath.get(m_stillPeriod.get(m_DefaultCandidatesInStillPeriod.get(i))));
			Log.v(TAG, "getValidImages() - m_stillPeriod.get() = " + m_stillPeriod.get(m_DefaultCandidatesInStillPeriod.get(i)) + ", m_FileResult.get(i)" + m_FileResult.get(i));
			
		}

		// in some cases, m_MustHaveInStillPeriod get -1.
		if (nMusthaveInPeriod == -1) {
			mBaseFrameIndex = -1;
		} else {
			// Resolves the must-have frame's path, then finds its position among the chosen paths,
			// or -1.
			mBaseFrameIndex = findBaseFrameIndexinCandidates(inputImgPath.get(m_stillPeriod.get(nMusthaveInPeriod)), m_FileResult);
		}

		if (mBaseFrameIndex == -1) {
			Log.w(TAG, "getValidImages() - No base frame");
		}

		// Any count other than exactly five fails, even if every lookup above succeeded.
		if (m_FileResult != null && m_FileResult.size() == 5) {
			Log.v(TAG, "getValidImages() - getValidImages() - end");
			return m_FileResult;
		}
		else {
			Log.w(TAG, "getValidImages() - frame is not enough");
			latestPreAnalysisErrorCode = StudioErrorCode.NOT_ENOUGH_FRAMES_IN_STILL_PERIOD;
			return null;
		}
		

	}
	
	/**
	 * Runs the same selection as the file-based overload, but returns frame indexes within the
	 * video instead of paths. When preferences are null, inputZoePackage stays null and the call
	 * returns null.
	 */
	List<Integer> getValidImages(ZoePackage zoePackage, int index) {
		
		Log.v(TAG, "getValidImages() - start");
		
		List<Long> inputImgOffset = null;
		List<Integer> inputImgLength = null;
		List<Integer> m_stillPeriod = null;
		List<Integer> m_MustHaveInStillPeriod = null;
		List<Integer> m_DefaultCandidatesInStillPeriod = null;
		ZoePackage inputZoePackage = null;

		
		// This list is created once and emptied at the start of each call, like m_FileResult.
		if (null == m_IndexResult)
			m_IndexResult = new ArrayList<Integer>();
		m_IndexResult.clear();
		
	 	boolean isPreProcessAnalysisSuccess = PreAnalysisController.instance.waitClusterNonOverlappingComplete();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_context);
		
		if (pref != null) {
			List<String> inputImgPath = CommonUtility.loadListFromPref(pref, "pref_input_files");
			inputImgOffset = CommonUtility.loadListFromPref(pref, "pref_image_offsets");
			inputImgLength = CommonUtility.loadListFromPref(pref, "pref_image_lengths");
			
			m_stillPeriod = CommonUtility.loadListFromPref(pref, "pref_valid_files");
			m_DefaultCandidatesInStillPeriod = CommonUtility.loadListFromPref(pref, "pref_default_candidates");
			m_MustHaveInStillPeriod = CommonUtility.loadListFromPref(pref, "pref_must_have");

			Log.w(TAG, " inputImgPath = " + inputImgPath);
			Log.w(TAG, " offsets = " + inputImgOffset);
			Log.w(TAG, " lengths = " + inputImgLength);
			Log.w(TAG, " stillPeriod = " + m_stillPeriod);
			Log.w(TAG, " m_DefaultCandidatesInStillPeriod = " + m_DefaultCandidatesInStillPeriod);
			int musthave_index = -1;
			if (m_MustHaveInStillPeriod != null) {
				Log.w(TAG, " m_MustHaveInStillPeriod = " + String.valueOf(m_MustHaveInStillPeriod.get(0)));
				musthave_index = m_MustHaveInStillPeriod.get(0);
			}
			else
				Log.w(TAG, " m_MustHaveInStillPeriod = " + m_MustHaveInStillPeriod);

			// Stored data is reused only if every list is present and offsets and lengths pair
			// one-to-one.
			if (isPreProcessAnalysisSuccess == true && inputImgPath != null && m_MustHaveInStillPeriod != null && inputImgOffset != null && inputImgLength != null && inputImgOffset.size() == inputImgLength.size() 
					&& m_stillPeriod != null && m_DefaultCandidatesInStillPeriod != null) {

				Log.w(TAG, "getValidImages() - no need to redo pre-analysis");
				// The package is rebuilt from the first stored input path together with the stored
				// offsets and lengths.
				inputZoePackage = new ZoePackage(inputImgPath.get(0), inputImgOffset, inputImgLength, inputImgOffset.size());	

		}
		else {
			Log.v(TAG, "getValidImages() - do pre-analysis now");

			PreAnalysisController.instance.clearData();

			// zoePackage must be non-null on this branch, because its video path is read.
			PreAnalysisController.instance.startDirectly(zoePackage.videoPath.getFullPath(), index);

			inputZoePackage = PreAnalysisController.instance.getZoePackage();
			m_stillPeriod = PreAnalysisController.instance.getValidFiles();
			m_DefaultCandidatesInStillPeriod = PreAnalysisController.instance.getDefaultCandidates();
			m_MustHaveInStillPeriod = PreAnalysisController.instance.getMustHave();

			Log.v(TAG, "getValidImages() - inputZoePackage = " + inputZoePackage);
			Log.v(TAG, "getValidImages() - m_stillPeriod = " + m_stillPeriod);
			Log.v(TAG, "getValidImages() - m_DefaultCandidatesInStillPeriod = " + m_DefaultCandidatesInStillPeriod);
			Log.v(TAG, "getValidImages() - m_MustHaveInStillPeriod = " + m_MustHaveInStillPeriod);
			latestPreAnalysisErrorCode = PreAnalysisController.instance.getErrorCode();


			if (latestPreAnalysisErrorCode == null || !latestPreAnalysisErrorCode.equals(StudioErrorCode.NO_ERROR)) {
				Log.e(TAG, "getValidImages() - pre-analysis contains errorCode = " + latestPreAnalysisErrorCode);

				latestPreAnalysisErrorCode = StudioErrorCode.NOT_ENOUGH_FRAMES_IN_STILL_PERIOD;
				return null;
			}
		}

		}

		int nMusthaveInPeriod = -1;

		if (m_MustHaveInStillPeriod != null && m_MustHaveInStillPeriod.size() > 0){
			nMusthaveInPeriod = m_MustHaveInStillPeriod.get(0);
		}


		if (m_stillPeriod == null || inputZoePackage == null) {
			Log.e(TAG, "getValidImages() - m_stillPeriod == null || inputZoePackage == null");
			latestPreAnalysisErrorCode = StudioErrorCode.NOT_ENOUGH_FRAMES_IN_STILL_PERIOD;
			return null;
		}

		if (m_DefaultCandidatesInStillPeriod == null) {
			Log.v(TAG, "getValidImages() - m_DefaultCandidatesInStillPeriod == null");
			latestPreAnalysisErrorCode = StudioErrorCode.NOT_ENOUGH_FRAMES_IN_STILL_PERIOD;
			return null;
		}

		if (nMusthaveInPeriod != -1) {
			for (int i = 0; i < m_DefaultCandidatesInStillPeriod.size() && m_DefaultCandidatesInStillPeriod.get(i) != nMusthaveInPeriod; i++) {
				// If we arrived here that means that the MustHave index is not inside the m_DefaultCandidatesInStillPeriod list.
				// Check if current m_DefaultCandidatesInStillPeriod.get(i) value is greater than the MustHave value, so that we can
				// remove it and add the MustHave.
				if (m_DefaultCandidatesInStillPeriod.get(i) > nMusthaveInPeriod) {
					Log.e(TAG, "getValidImages() - m_DefaultCandidatesInStillPeriod.get(i) = " + m_DefaultCandidatesInStillPeriod.get(i) + "m_MustHaveInStillPeriod.get(0) = " + nMusthaveInPeriod);

					m_DefaultCandidatesInStillPeriod.remove(i);
					m_DefaultCandidatesInStillPeriod.add(i, nMusthaveInPeriod);
					break;
				}
			}
		}

		for (int i = 0; i < m_DefaultCandidatesInStillPeriod.size(); i++) {
			// Each candidate position is mapped through the still period to a frame index in the
			// video.
			m_IndexResult.add(m_stillPeriod.get(m_DefaultCandidatesInStillPeriod.get(i)));
			Log.v(TAG, "getValidImages() - m_stillPeriod.get() = " + m_stillPeriod.get(m_DefaultCandidatesInStillPeriod.get(i)));

		}

		// in some cases, m_MustHaveInStillPeriod get -1.
		if (nMusthaveInPeriod == -1) {
			mBaseFrameIndex = -1;
		} else {
			// The base frame is the position of the must-have frame index among the result indexes.
			mBaseFrameIndex = m_IndexResult.indexOf(m_stillPeriod.get(nMusthaveInPeriod));
		}

		if (mBaseFrameIndex == -1) {
			Log.w(TAG, "getValidImages() - No base frame");
		}

		// As in the file-based overload, any count other than exactly five returns null.
		if (m_IndexResult != null && m_IndexResult.size() == 5) {
			Log.v(TAG, "getValidImages() - getValidImages() - end");
			return m_IndexResult;
		}
		else {
			Log.w(TAG, "getValidImages() - frame is not enough");
			latestPreAnalysisErrorCode = StudioErrorCode.NOT_ENOUGH_FRAMES_IN_STILL_PERIOD;
			return null;
		}
	}


	public StudioErrorCode getLatestPreAnalysisErrorCode() {
		return latestPreAnalysisErrorCode;
	}

	public int getEngineLastError() {
		return m_nAlmaShotErrorCode;
	}

	/**
	 * Scans every entry and keeps the last match, so duplicate paths yield the later position, and
	 * no match yields -1.
	 */
	private int findBaseFrameIndexinCandidates(String mustHaveFile, List<String> fileCandidatesResult) {
		int nBaseIndex = -1;

		for (int i = 0 ;i < fileCandidatesResult.size(); i++) {

			if (fileCandidatesResult.get(i).equals(mustHaveFile)) {
				Log.w(TAG, " fileCandidatesResult.get(i) = " + fileCandidatesResult.get(i));
				nBaseIndex = i;

				Log.w(TAG, " nBaseIndex = " + nBaseIndex);
			}
		}

		return nBaseIndex;
	}

	/**
	 * nObjIdx is 1-based and is narrowed to byte, so it must lie between 1 and 127 and within the
	 * object count. The GUI flag is toggled first and then sent to the engine. For example, 2 on
	 * [true,true,true] gives [true,false,true] and calls setObject(2, false). If the engine
	 * throws, the flag stays toggled. Nothing happens before a successful estimatePreviewImage.
	 */
	public void updateObject(int nObjIdx) {

		if (mObjStatus != null) {
			byte obj_idx = (byte) nObjIdx;
			mObjStatus[obj_idx - 1] = !mObjStatus[obj_idx - 1];// update object status for gui
			try {
				mAlmaCLRShot.setObject(obj_idx, mObjStatus[obj_idx - 1]);
			}
			catch(Exception e) {
				Log.v(TAG, "exception mAlmaCLRShot.setObject");
				e.printStackTrace();
			}
		}
	}
}
