package com.htc.studio.libtimebreakin;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.htc.studio.imageutility2.StudioImageDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TimeBreakin
{

	private static final int		TARGET_INPUT_COUNT	= 5;

	private boolean					m_useGPUWarping			= true;
	private boolean					m_useNEONOptimization	= true;
	private double					m_tightThresholdForAlignment = 20.0f;
	private double 					m_looseThresholdForAlignment = 50.0f;

	private int						m_sessionId				= 0;
	private int						m_previewWidth			= 0;
	private int						m_previewHeight			= 0;
	private int						m_processWidth			= 0;
	private int						m_processHeight			= 0;
	private int						m_originalWidth			= 0;
	private int						m_originalHeight		= 0;
	private int						m_refinementCounter		= 2;

	private String					m_dir					= "/storage/sdcard0/TimeBreakinTmp";
	private String					m_analysisSubDir		= "/Analysis";
	/**
	 * Built from m_dir when the object is created.
	 */
	private String					m_bgPath				= m_dir + "/TimeBreakinBG.jpg";
	private String					m_resultPath			= m_dir + "/TimeBreakinResult.jpg";

	private int[]					m_mustHave				= null;
	private int[]					m_candidates			= null;

	/**
	 * Position maps between engine order and UI order over m_candidates. Both start as identity in
	 * setFrames. After refineCandidates the hidden engine position maps to -1.
	 */
	private List<Integer>			m_indexEngine2UI			= null;
	private List<Integer>			m_indexUI2Engine			= null;

	private static final String		TAG						= "TIMEBREAKIN";

	/**
	 * If any library is absent, class initialization fails with UnsatisfiedLinkError. Shared
	 * runtime libraries come first, since older Android linkers do not resolve a dependency that
	 * is not yet loaded.
	 */
	static
	{
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("opencv_porting");
		System.loadLibrary("HMSGallery_libglcv");
		System.loadLibrary("HMSGallery_libNEONImage");
		System.loadLibrary("HMSGallery_libImageAlignment");
		System.loadLibrary("HMSGallery_libThumbnailUtility");
		System.loadLibrary("HMSGallery_libNewTimeBreakin");
	}

	/**
	 * Constructor
	 * Creates the metadata directory when running in debug mode.
	 */
	public TimeBreakin(boolean debugMode)
	{
		if (debugMode)
		{
			checkMetadataStorage();
		}
	}

	/**
	 * Initialize the TimeBreakin engine.
	 * 
	 * @param previewWidth		the width of the preview image
	 * @param previewHeight		the height of the preview image
	 * @return					the session ID of result of time breakin engine
	 */
	public int initialize(int previewWidth, int previewHeight)
	{
		// Preview size is the target space for foreground rectangles in normalizeObjInfo.
		m_previewWidth = previewWidth;
		m_previewHeight = previewHeight;
		m_sessionId = generateSessionId();
		nativeInitialize(m_sessionId, m_previewWidth, m_previewHeight);
		return m_sessionId;
	}

	/**
	 * Use GPU warping can speed up the image alignment.
	 * Default is true.
	 * 
	 * @param useGPUWarping	Should be set as TRUR if using GPU warping.
	 */
	public void useGPUWarping(boolean useGPUWarping)
	{
		// Only setFrames reads this flag, so it must be set before that call to take effect.
		m_useGPUWarping = useGPUWarping;
	}

	/**
	 * Use NEON optimization can speed up some image manipulation.
	 * Default is true.
	 * 
	 * @param useNEONOptimization	Should be set as TRUR if using NEON optimization for image manipulation.
	 */
	public void useNEONOptimization(boolean useNEONOptimization)
	{
		m_useNEONOptimization = useNEONOptimization;
	}

	/**
	 * Set the maximum number of img pairs will be checked for elimination.
	 * 
	 * @param counter	the maximum number of image pairs will be checked
	 */
	public void setRefinementCounter(int counter)
	{
		// Passed to native only by setFrames, so it must be set before that call.
		m_refinementCounter = counter;
	}

	/**
	 * Set the requirement for scale type of reference input image.
	 * 
	 * @param type	the requirement of scale type of the input image
	 */
	public void setScaleType(ScaleType type)
	{
		// Unlisted types fall back to 1, the same as QUARTER. A null type throws
		// NullPointerException from the switch.
		int iType = 0;
		switch (type)
		{
			case FULLSIZE:
				iType = 0;
				break;
			case QUARTER:
				iType = 1;
				break;
			case MINSIZE720:
				iType = 2;
				break;
			default:
				iType = 1;
		}
		nativeSetScaleType(iType);
	}

	public void setThresholdForAlignemnet(double tightOne, double looseOne)
	{
		// Both values take effect at the next setFrames call.
		m_tightThresholdForAlignment = tightOne;
		m_looseThresholdForAlignment = looseOne;
	}

	/**
	 * Set the frame files for engine to analyze.
	 * The engine will decide the frames for foreground estimation.
	 * 
	 * @param files				where the input image files places
	 * @param clusteredResult	the cluster label of each input image
	 * @param mustHave			indexes of the must-have images
	 * 
	 * @return					a list of data that mapping with filePaths of selected frames regarding the exisitng added frames
	 */
	public FrameInfo setFrames(int sessionId, List<String> files, List<Integer> clusteredResult, List<Integer> mustHave)
	{
		long _sTime = System.currentTimeMillis();
		FrameInfo frameInfo = new FrameInfo();

		String[] _files = null;
		if(files != null)
		{
            _files = new String[files.size()];
		    for (int i = 0; i < files.size(); i++)
			    _files[i] = files.get(i);
		}

		int[] _clusteredResult = null;
		if(clusteredResult != null)
		{
            _clusteredResult = new int[clusteredResult.size()];
			for (int i = 0; i < clusteredResult.size(); i++)
			    _clusteredResult[i] = clusteredResult.get(i);
		}

		// A null mustHave keeps the array from the previous call, which both setFrames and
		// refineCandidates reuse.
		if(mustHave != null)
		{
            m_mustHave = new int[mustHave.size()];
			for (int i = 0; i < mustHave.size(); i++)
			    m_mustHave[i] = mustHave.get(i);
		}

		m_candidates = nativeSelectCandidates(m_sessionId, _files, _clusteredResult, m_mustHave,
				m_tightThresholdForAlignment, m_looseThresholdForAlignment, m_useGPUWarping, m_refinementCounter);
		m_indexUI2Engine = new ArrayList<Integer>(m_candidates.length);
		m_indexEngine2UI = new ArrayList<Integer>(m_candidates.length);
		// Candidate values are indices into files, so files must be non-null whenever the engine
		// returns candidates. Example: candidates 2, 5, 9 report frames 2 and 5.
		for (int i = 0; i < m_candidates.length; i++)
		{
			Log.d(TAG, "final candidate[" + i + "] = " + m_candidates[i]);
			Log.d(TAG, "filePath = " + files.get(m_candidates[i]));
			// Initially, UI and Engine sequence are matched.
			m_indexUI2Engine.add(i, Integer.valueOf(i));
			m_indexEngine2UI.add(i, Integer.valueOf(i));


			// The last candidate frame is not reported to the caller
			if(i < m_candidates.length - 1)
				frameInfo.frames.add(m_candidates[i]);
		}

		// Process and original sizes are only known after candidate selection. Every
		// bitmap-producing method sizes its output from them, so those methods must follow
		// setFrames. Before it the sizes are 0 and Bitmap.createBitmap throws.
		m_processWidth =  nativeGetProcessWidth();
		m_processHeight =  nativeGetProcessHeight();
		m_originalWidth =  nativeGetOriginalWidth();
		m_originalHeight =  nativeGetOriginalHeight();



		int native_error = nativeGetAlignmentResult(m_sessionId);
		Log.d(TAG, "native_error = " + native_error);
		// Native codes 0 to 3 map to known errors, and any other value becomes UNDEFINED_ERROR.
		switch(native_error)
		{
			case 0: frameInfo.error = StudioErrorCode.NO_ERROR; break;
			case 1: frameInfo.error = StudioErrorCode.ALIGNMENT_FAIL; break;
			case 2: frameInfo.error = StudioErrorCode.ALIGNMENT_REFINED; break;
			case 3: frameInfo.error = StudioErrorCode.NOT_CONTAIN_MUST_HAVE; break;
			default: frameInfo.error = StudioErrorCode.UNDEFINED_ERROR;
		}

		long _eTime = System.currentTimeMillis();
		Log.d(TAG, "setFrames threading total : " + (_eTime-_sTime));

		return frameInfo;
	}

	public FrameInfo setFrames(int sessionId, String file, int globalIndexOffest ,List<Long> offsets, List<Integer> lengths,
							   List<Integer> clusteredResult, List<Integer> mustHave) {
		long _sTime = System.currentTimeMillis();

		// This is a static field, so the offset applies to every decoder in the process, not just
		// this session.
		StudioImageDecoder.globalIndexOffest_ = globalIndexOffest;
		Log.v(TAG, "setFrames, StudioImageDecoder.globalIndexOffest_ = " + globalIndexOffest);

		FrameInfo frameInfo = new FrameInfo();
		long[] _offsets = null;
		// offsets and lengths are passed in matching order, and each pair locates one frame inside
		// file.
		if(offsets != null) {
			_offsets = new long[offsets.size()];
			for (int i = 0; i < offsets.size(); i++)
				_offsets[i] = offsets.get(i);
		}
		int[] _lengths = null;
		if(lengths != null) {
			_lengths = new int[lengths.size()];
			for (int i = 0; i < lengths.size(); i++)
				_lengths[i] = lengths.get(i);
		}
		int[] _clusteredResult = null;
		if(clusteredResult != null) {
			_clusteredResult = new int[clusteredResult.size()];
			for (int i = 0; i < clusteredResult.size(); i++)
				_clusteredResult[i] = clusteredResult.get(i);
		}

		if(mustHave != null)
		{
            m_mustHave = new int[mustHave.size()];
			for (int i = 0; i < mustHave.size(); i++)
			    m_mustHave[i] = mustHave.get(i);
		}

		m_candidates = nativeSelectCandidates(m_sessionId, file, _offsets, _lengths, _clusteredResult, m_mustHave,
				m_tightThresholdForAlignment, m_looseThresholdForAlignment, m_useGPUWarping, m_refinementCounter);
		m_indexUI2Engine = new ArrayList<Integer>(m_candidates.length);
		m_indexEngine2UI = new ArrayList<Integer>(m_candidates.length);
		for (int i = 0; i < m_candidates.length; i++) {
			Log.d(TAG, "final candidate[" + i + "] = " + m_candidates[i]);
			// Initially, UI and Engine sequence are matched.
			m_indexUI2Engine.add(i, Integer.valueOf(i));
			m_indexEngine2UI.add(i, Integer.valueOf(i));
			// The last candidate frame is not reported to the caller
			if (i < m_candidates.length - 1)
				frameInfo.frames.add(m_candidates[i]);
		}

		m_processWidth = nativeGetProcessWidth();
		m_processHeight = nativeGetProcessHeight();
		m_originalWidth = nativeGetOriginalWidth();
		m_originalHeight = nativeGetOriginalHeight();

		int native_error = nativeGetAlignmentResult(m_sessionId);
		Log.d(TAG, "native_error = " + native_error);
		switch (native_error) {
			case 0:
				frameInfo.error = StudioErrorCode.NO_ERROR;
				break;
			case 1:
				frameInfo.error = StudioErrorCode.ALIGNMENT_FAIL;
				break;
			case 2:
				frameInfo.error = StudioErrorCode.ALIGNMENT_REFINED;
				break;
			case 3:
				frameInfo.error = StudioErrorCode.NOT_CONTAIN_MUST_HAVE;
				break;
			default:
				frameInfo.error = StudioErrorCode.UNDEFINED_ERROR;
		}

		long _eTime = System.currentTimeMillis();
		Log.d(TAG, "setFrames threading total : " + (_eTime - _sTime));

		return frameInfo;
	}

	/**
	 * Clear the data was set in setFrames() methods.
	 */
	public void clearFrames(int sessionId)
	{
		// The sessionId argument is not used; the id stored by initialize is passed instead.
		nativeClearFrames(m_sessionId);
	}

	/**
	 * Call time breakin engine process for the selected frames.
	 * 
	 * @param selectedFrames		a certain sequence of integer data that are mapping with the alreadyInputFrames.
	 * This is a only way for now allowing users to change the foreground part
	 * 
	 * @param forPreview			if this time breakin process for preview
	 * @return						the result of time breakin process.
	 */
	public Bitmap timeBreakin(int sessionId, List<Integer> selectedFrames, boolean forPreview)
	{
		long sTime = System.currentTimeMillis();
		int[] allIndex = new int[selectedFrames.size()];
		for (int i = 0; i < selectedFrames.size(); i++)
		{
	        // UI positions are translated to engine positions here. A position the map holds as -1
	        // reaches native as -1, and one past the list size throws IndexOutOfBoundsException.
	        allIndex[i] = m_indexUI2Engine.get(selectedFrames.get(i));
		}

		Bitmap result = null;
		if (forPreview)
		{
			// Preview output uses the process size, and final output uses the original size.
			result = Bitmap.createBitmap(m_processWidth, m_processHeight, Bitmap.Config.ARGB_8888);
		} else
		{
			result = Bitmap.createBitmap(m_originalWidth, m_originalHeight, Bitmap.Config.ARGB_8888);
		}

		nativeTimeBreakin(m_sessionId, allIndex, forPreview, result);
		long eTime = System.currentTimeMillis();
		Log.d(TAG, "[LOGTIME Level1] nativeTimeBreakin : " + (eTime - sTime) + " ms");
		return result;
	}

	/**
	 * Use the selected frames to estimate the background of mainly the current scene.
	 * 
	 * @param selectedFrames		a certain sequence of integer data that are mapping with the alreadyInputFrames.
	 * This is a only way for now allowing users to change the result by changing the selected frames.
	 * 
	 * @return background image
	 */
	public  Bitmap estimateBackground(int sessionId , List<Integer> selectedFrames)
	{
		Log.d(TAG, "TB, estimateBackground +");
		long sTime = System.currentTimeMillis();
		int[] allIndex = new int[selectedFrames.size()];

		for (int i = 0; i < selectedFrames.size(); i++) {
	        allIndex[i] = m_indexUI2Engine.get(selectedFrames.get(i));
		}

		// Output is at process size whatever the preview size is.
		Bitmap bg = Bitmap.createBitmap(m_processWidth, m_processHeight, Bitmap.Config.ARGB_8888);
		Log.d(TAG, "TB, natvieEstimateBackground <");
		nativeEstimateBackground(m_sessionId, allIndex, bg);
		Log.d(TAG, "TB, natvieEstimateBackground >");

		long eTime = System.currentTimeMillis();
		Log.d(TAG, "[LOGTIME Level1] nativeEstimateBackground : " + (eTime - sTime) + " ms");
		Log.d(TAG, "TB, estimateBackground -");
		return bg;
	}

	/**
	 * Get the number of estimated foreground objects of a frame.
	 * 
	 * @return The number of selected foreground, which will be used for getForegroundInfo
	 */
	public int estimateForeground(int sessionId, int frameIndex)
	{
		// Always reports a single foreground object
		return 1;
	}


	/**
	 * Get the information of the estimated foreground object of selected image
	 * 
	 * @param frameIndex	an index of the frames user decided to use.
	 * @param objIndex		an index of the foreground identified by the estimateForeground method
	 * 
	 * @return the information of the estimated foreground object
	 */
	public ObjectInfo getForegroundInfo(int sessionId, int frameIndex, int objIndex)
	{
		// Native returns x, y, width, height in process coordinates. Right and bottom are made
		// inclusive, so x 10 and width 20 give right 29. A null array yields a null ObjectInfo.
		int[] rect = nativeGetForegroundInfo(m_sessionId, m_indexUI2Engine.get(frameIndex), objIndex);

		ObjectInfo objInfo = null;
		if (rect != null)
		{
			objInfo = new ObjectInfo();

			objInfo.frameIndex = frameIndex;
			objInfo.objIndex = objIndex;
			objInfo.boundary.left   = rect[0];
			objInfo.boundary.top    = rect[1];
			objInfo.boundary.right  = rect[0] + rect[2] - 1;
			objInfo.boundary.bottom = rect[1] + rect[3] - 1;
			normalizeObjInfo(objInfo);
		}
		return objInfo;
	}

	public void finish(int sessionId)
	{
		nativeFinish(m_sessionId);
	}

	public void estimateBoundingBox(int sessionId)
	{
		long sTime = System.currentTimeMillis();
		nativeEstimateBoundingBox(m_sessionId);
		long eTime = System.currentTimeMillis();
		Log.d(TAG, "[LOGTIME Level1] nativeEstimateBoundingBox : " + (eTime - sTime) + " ms");
		
	}

	/**
	 * Estimate the coarse background of mainly the current scene.
	 * 
	 * @return background image
	 */
	public  Bitmap estimateCoarseBackground(int sessionId)
	{
		long sTime = System.currentTimeMillis();
		Bitmap bg = Bitmap.createBitmap(m_processWidth, m_processHeight, Bitmap.Config.ARGB_8888);
		nativeEstimateCorseBackground(m_sessionId, bg);

		long eTime = System.currentTimeMillis();
		Log.d(TAG, "[LOGTIME Level1] nativeEstimateCorseBackground : " + (eTime - sTime));
		return bg;
	}

	/**
	 * Estimate the fine background of mainly the current scene.
	 * 
	 * @return background image
	 */
	public  Bitmap estimateFineBackground(int sessionId) {
		long sTime = System.currentTimeMillis();
		Bitmap bg = Bitmap.createBitmap(m_processWidth, m_processHeight, Bitmap.Config.ARGB_8888);
		nativeEstimateFineBackground(m_sessionId, bg);

		long eTime = System.currentTimeMillis();
		Log.d(TAG, "[LOGTIME Level1] nativeEstimateFineBackground : " + (eTime - sTime));
		return bg;

	}

	/**
	 * This method ask engine what is the best choice of image sequence
	 * 
	 * @return					a list of data that mapping with filePaths of recommended frames regarding the exisitng added frames
	 */
	public BestChoice estimateBestChoice(int sessionId)
	{
		return estimateBestChoice(sessionId, null, 1.0, 1.0);
	}

	public BestChoice estimateBestChoice(int sessionId, List<Integer> constraint)
	{
		return estimateBestChoice(sessionId, constraint, 1.0, 1.0);
	}

	public BestChoice estimateBestChoice(int sessionId, List<Integer> constraint, double th1, double th2)
	{
		long _sTime = System.currentTimeMillis();
		BestChoice bestChoise = new BestChoice();

		// Both thresholds are scaled by the same factor before reaching native. Engine positions
		// are mapped to UI positions, so a hidden frame comes back as -1.
		int[] _bestChoise = nativeEstimateBestChoise(m_sessionId, th1 * 6.66, th2 * 6.66);
		// A null or empty constraint keeps every result. Otherwise only results whose UI position
		// is in constraint are kept, in engine order.
		if(constraint == null || constraint.size() == 0)
		{
			for (int i = 0; i < _bestChoise.length; i++)
			{
				bestChoise.bestChoise.add(m_indexEngine2UI.get(_bestChoise[i]));
			}
		}
		else
		{
			for (int i = 0; i < _bestChoise.length; i++)
			{
				if(constraint.contains(m_indexEngine2UI.get(_bestChoise[i])))
					bestChoise.bestChoise.add(m_indexEngine2UI.get(_bestChoise[i]));
			}
		}

		bestChoise.isOverlapped = nativeIsBestChoiseOverlapped(m_sessionId);

		long _eTime = System.currentTimeMillis();
		Log.d(TAG, "estimateBestChoice : " + (_eTime-_sTime));

		return bestChoise;
	}

	/**
	 * Drops the one candidate the engine suggests hiding and rebuilds both index maps from
	 * m_candidates, which itself stays unchanged. Each call starts again from the full candidate
	 * list, so only the most recent suggestion is excluded. Unlike most methods here it passes the
	 * sessionId argument rather than m_sessionId.
	 */
	public List<Integer> refineCandidates(int sessionId)
	{
		long _sTime = System.currentTimeMillis();

		// The returned value is a position in m_candidates, not an image index. If it matches no
		// position, every candidate is kept and the maps stay identity.
		int _indexOfHiddenImage = nativeSuggestHiddenImage(sessionId, m_mustHave);
		List<Integer> candidates = new ArrayList<Integer>();

		for(int i = 0; i < m_candidates.length; i++)
		{
			if(i != _indexOfHiddenImage)
			{
				candidates.add(m_candidates[i]);
			}
		}

	    // After refine the candidates, the UI and Engine seq will change.
		// Example: Initial
		// Candidates:	    0,	1,	2,	3,  4,  5,  6
		// UI :				0,  1,  2,  3,  4,  5,  6
		// Engine:			0,  1,  2,   3,  4,  5,  6 				
		// Hide 4,
		// Candidates:	    0,	1,	2,	3,  5,  6, -1
		// UI :				0,  1,  2,  3,  5,  6, -1
		// Engine:			0,  1,  2,  3,  -1,  4,  5

		int iUI = 0;
		// Surviving engine positions get consecutive UI slots, and the hidden one maps to -1 in
		// m_indexEngine2UI. With 7 candidates and position 4 hidden, engine 5 maps to UI 4 and UI
		// 4 maps back to engine 5.
		for( int iEngine = 0 ; iEngine < m_candidates.length ; iEngine++)
		{
			if(iEngine != _indexOfHiddenImage)
			{
				m_indexUI2Engine.set(iUI, iEngine);
				m_indexEngine2UI.set(iEngine, iUI);
				iUI++;
			}
			else
			{
				m_indexEngine2UI.set(iEngine, -1);
			}
		}
		// update the  m_indexUI2Engine (We need to fill -1 to m_indexUI2Engine for fixed length)
		for( int i = iUI ; i < m_indexUI2Engine.size() ; i++ )
		{
			m_indexUI2Engine.set(iUI, -1);
		}

		Log.d(TAG, "_indexOfHiddenImage = " + _indexOfHiddenImage);
		for(int i = 0; i < m_candidates.length; i++)
			Log.d(TAG, "m_candidates[" + i + "] = " + m_candidates[i]);
		for(int i = 0; i < candidates.size(); i++)
			Log.d(TAG, "candidates[" + i + "] = " + candidates.get(i));
		for(int i = 0; i < m_indexUI2Engine.size(); i++)
			Log.d(TAG, "m_indexUI2Engine[" + i + "] = " + m_indexUI2Engine.get(i));
		for(int i = 0; i < m_indexEngine2UI.size(); i++)
			Log.d(TAG, "m_indexEngine2UI[" + i + "] = " + m_indexEngine2UI.get(i));

		long _eTime = System.currentTimeMillis();
		Log.d(TAG, "refineCandidates : " + (_eTime-_sTime));

		return candidates;
	}

	private void foo()
	{

	}

	/**
	 * Always -1, so every instance uses the same session id.
	 */
	private int generateSessionId()
	{
		return -1;
	}

	private void normalizeObjInfo(ObjectInfo objInfo)
	{
		// Multiplying before dividing keeps integer precision: with process height 480 and preview
		// height 960, top 100 becomes 200. Results truncate toward zero, and a process size of 0
		// throws ArithmeticException.
		objInfo.boundary.top = objInfo.boundary.top * m_previewHeight
				/ m_processHeight;
		objInfo.boundary.bottom = objInfo.boundary.bottom * m_previewHeight
				/ m_processHeight;
		objInfo.boundary.left = objInfo.boundary.left * m_previewWidth
				/ m_processWidth;
		objInfo.boundary.right = objInfo.boundary.right * m_previewWidth
				/ m_processWidth;
	}

	/**
	 * Height comes before width. Example: 1000x500 with newWidth 500 and newHeight 250 scales by
	 * 0.5 both ways. The filter flag smooths the scaled pixels.
	 */
	private Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth)
	{
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = (float) newWidth / width;
		float scaleHeight = (float) newHeight / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		return resizedBitmap;
	}

	private void checkMetadataStorage()
	{
		// mkdir creates only the last directory level and its result is ignored, so a missing
		// parent leaves the directory absent.
		File file = new File(m_dir);
		if (!file.exists())
		{
			new File(m_dir).mkdir();
		}
	}

	private void checkAnalysisDone(List<String> files)
	{
		String onePath = files.get(0);
		onePath.substring(onePath.indexOf("IMAG"),
				onePath.indexOf("BURST"));
	}

	/**
	 * It's an internal method designed for finding the next candidate for alignment analysis.
	 * 
	 * @param indexOfCandidates		(the index of current candidate list, aka, m_candidates)
	 * 								the parameter of next candidate we need to set
	 * @param candidates			(m_candidates)
	 * 								the one that is not used for alignment analysis
	 * 								due to the previous cluster result and dictionary results make it sparse
	 */
	private int selectImageByTimeline(int indexOfCandidates, List<Integer> candidates, List<Integer> clusteredResult)
	{
		// Returns the image right next to the current candidate on the side with a gap. Backward
		// wins only when its gap is strictly smaller than the forward one. Example: candidates 2,
		// 6, 8 at position 1 give forward gap 2 and backward gap 4, so 7 is returned. -1 means
		// neither side has room.
		int newcandidate = -1;
		int forwardGap = Integer.MAX_VALUE;
		if (indexOfCandidates != candidates.size() - 1)
		{
			forwardGap = candidates.get(indexOfCandidates + 1)
					- candidates.get(indexOfCandidates);
			if (forwardGap > 1)
			{
				// try to get image that is one after us
				newcandidate = candidates.get(indexOfCandidates) + 1;
			}
		}

		if (indexOfCandidates != 0)
		{
			int backwardGap = Math.abs(candidates.get(indexOfCandidates - 1)
					- candidates.get(indexOfCandidates));
			if (backwardGap > 1 && backwardGap < forwardGap)
			{
				// try to get image that is one before us
				newcandidate = candidates.get(indexOfCandidates) - 1;
			}
		}

		return newcandidate;
	}

	/**
	 * It's an internal method designed for finding the next candidate for alignment analysis.
	 * 
	 * @param indexOfCandidates		(the index of current candidate list, aka, m_candidates)
	 * 								the parameter of next candidate we need to set
	 * @param candidates			(m_candidates)
	 * 								the one that is not used for alignment analysis
	 * 								due to the previous cluster result and dictionary results make it sparse
	 * @param clusteredResult			the cluster label of each image
	 *								It works by the group numbers
	 * @param labelFramesMap		(the result of createlabelFramesMap)
	 *								It tells us which images belong to each label
	 * @param labelChoosenMap		which images of each label have already been chosen
	 * @return						the new candidate image, or -1 if none is found
	 */
	private int selectImageByCluster(int indexOfCandidates,
			List<Integer> candidates, 
			List<Integer> clusteredResult,
			Map<Integer, ArrayList<Integer>> labelFramesMap,
			Map<Integer, ArrayList<Boolean>> labelChoosenMap)
	{
		Log.d(TAG, "selectImageByCluster()+");

		int indexOfImages = candidates.get(indexOfCandidates);
		int newcandidate = -1;
		
		int label = clusteredResult.get(indexOfImages);

		Log.d(TAG, "candidate[" + indexOfCandidates +
				"], image[" + indexOfImages + "], cannot be aligned well");
		Log.d(TAG, "it is in label[" + label + "], there is still other images in this label:");

		// The label must be present in both maps, and the two lists are parallel by position.
		List<Integer> oneCluster = labelFramesMap.get(label);
		List<Boolean> oneChoosenList = labelChoosenMap.get(label);
		for(int j = 0 ; j < oneCluster.size() ; j++)
		{
			Log.d(TAG,"image[" + oneCluster.get(j) + "] has been choosen ? " + oneChoosenList.get(j));
		}

		// Searches outward from the current frame inside its cluster, trying the next position
		// before the previous one at each distance. The first unchosen frame is claimed by setting
		// its flag in labelChoosenMap. Example: cluster 3, 4, 7, 9 with 4 current and only 4
		// chosen gives 7. A cluster of one frame, or a fully chosen one, gives -1.
		int _indexOfOneCluster = oneCluster.indexOf(indexOfImages);
		if(oneCluster.size() > 1)
		{
			// Try choose nearer one first
			int range = Math.max(_indexOfOneCluster, oneCluster.size() - _indexOfOneCluster);
			for(int i = 1 ; i <= range ; i++)
			{
				// test next first
				int _nextIndex = _indexOfOneCluster + i;
				if(_nextIndex < oneChoosenList.size()
						&& oneChoosenList.get(_nextIndex) == false)
				{
					newcandidate = oneCluster.get(_nextIndex);
					oneChoosenList.set(_nextIndex, true);
					break;
				}
				
				// test previous
				_nextIndex = _indexOfOneCluster - i;
				if(_nextIndex >= 0
						&& oneChoosenList.get(_nextIndex) == false)
				{
					newcandidate = oneCluster.get(_nextIndex);
					oneChoosenList.set(_nextIndex, true);
					break;
				}
			}

			Log.d(TAG, "new candidate[" + indexOfCandidates + "] is image[" + newcandidate +"]");

			Log.d(TAG, "selectImageByCluster()-");
			return newcandidate;
		}

		return newcandidate;
	}

	private void findIntersectionOfTwoList(List<Integer> list1,
			List<Integer> list2, List<Integer> intersection)
	{
		// The output is cleared first. Its order follows list1, and duplicates in either list give
		// repeated entries.
		intersection.clear();
		for (int i = 0; i < list1.size(); i++)
		{
			for (int j = 0; j < list2.size(); j++)
			{
				if (list1.get(i).equals(list2.get(j)))
				{
					intersection.add(list1.get(i));
				}
			}
		}
	}

	private void createlabelFramesMap(List<Integer> clusteredResult, 
			Map<Integer, ArrayList<Integer>> labelFramesMap,
			Map<Integer, ArrayList<Boolean>> labelChoosenMap,
			ArrayList<Integer> labels)
	{
		// Labels are listed in order of first appearance. Each cluster lists frame indices in
		// ascending order, with a parallel list of false flags. Example: 0, 1, 0, 2 gives labels
		// 0, 1, 2, and cluster 0 holds frames 0 and 2.
		for (int i = 0; i < clusteredResult.size(); i++)
		{
			int label = clusteredResult.get(i);
			if (labelFramesMap.containsKey(label))
			{
				labelFramesMap.get(label).add(i);
				labelChoosenMap.get(label).add(false);
			} else
			{
				labels.add(label);
				ArrayList<Integer> cluster = new ArrayList<Integer>();
				cluster.add(i);
				labelFramesMap.put(label, cluster);
				
				ArrayList<Boolean> choosenList = new ArrayList<Boolean>(); 
				choosenList.add(false);
				labelChoosenMap.put(label,choosenList);
			}
		}
	}

	private void generateCandidateList(Map<Integer, ArrayList<Integer>> labelFramesMap,
			ArrayList<Integer> labels, List<Integer> mustHave,
			Map<Integer, ArrayList<Boolean>> labelChoosenMap, List<Integer> candidates)
	{
		for (int i = 0; i < labels.size(); i++)
		{
			ArrayList<Integer> oneCluster = labelFramesMap.get(labels.get(i));
			ArrayList<Boolean> oneChoosenList = labelChoosenMap.get(labels.get(i));

			List<Integer> intersection = new ArrayList<Integer>();
			if (mustHave != null)
			{
				findIntersectionOfTwoList(mustHave, oneCluster, intersection);
			}
			// One candidate is taken per label. It is the single must-have frame in the cluster if
			// there is one, else the middle frame at size / 2, so a cluster of 4 takes its element
			// at position 2.
			int index;
			if (intersection.size() == 1)
			{
				index = intersection.get(0);
			} else if (intersection.size() == 0)
			{
				index = oneCluster.get(oneCluster.size() / 2);
			} else
			{
				index = intersection.get(0);
				// should not be here !
				Log.e(TAG, "TB_ERROR : More than ONE mustHaves fall into single non-overlapping cluster!");
				Log.e(TAG, "TB_ERROR : This will lead to serious overlapping!");
			}
			//******* update the choose list
			oneChoosenList.set((oneCluster.size() / 2), true);
			candidates.add(index);

		}

		// Sorting restores timeline order, since labels are visited in first-appearance order.
		Collections.sort(candidates);
	}

	private StudioErrorCode doAlignment(List<String> files,
			List<Integer> clusteredResult,
			Map<Integer, ArrayList<Integer>> labelFramesMap,
			ArrayList<Integer> labels, List<Integer> mustHave,
			Map<Integer, ArrayList<Boolean>> labelChoosenMap, List<Integer> candidates)
	{
		int[] alignOrder = new int[labels.size()];
		for (int i = 0; i < alignOrder.length; i++)
			alignOrder[i] = i;

		// Swaps the middle entry with the first so the middle label becomes the base frame. With 5
		// labels the order is 2, 1, 0, 3, 4. Labels must be non-empty, or index 0 is out of
		// bounds.
		int temp = alignOrder[alignOrder.length / 2];
		alignOrder[alignOrder.length / 2] = alignOrder[0];
		alignOrder[0] = temp;

		for (int i = 0; i < labels.size(); i++)
		{
			if (i == 0)
			{
				nativeSetBaseFrame(m_sessionId, alignOrder[i]);
			} else
			{
				nativeAlignOneFrame(m_sessionId, alignOrder[i]);
			}
		}
		boolean[] alignmentResult = nativeAnalysisAlignmentResult(m_sessionId);

		// A null or empty result from native means there is nothing to refine, and it is reported
		// as NO_ERROR.
		if (alignmentResult != null && alignmentResult.length != 0)
		{
			int processIndex;
			boolean refinementSuccess = true;
			// There are at most two refinement passes. Each pass replaces the first misaligned
			// candidate whose cluster still has an unchosen frame. It then reloads that frame from
			// files, realigns it and queries the results again.
			for (int x = 0; x < 2; x++) {
				processIndex = -1;
				int newcandidate = -1; // -1 means we cannot find image that we can offer as new candidate, but we can use original
				for (int i = 0; i < alignmentResult.length; i++)
				{
					// alignmentResult is read as parallel to candidates. A misaligned candidate
					// listed in mustHave is only logged and never replaced. With mustHave null,
					// every misaligned candidate may be replaced.
					if (!alignmentResult[i])
					{
						// check if the one cannot be aligned is the one in mustHave???
						if (mustHave != null && (mustHave == null || mustHave.contains(candidates.get(i))))
						{
							Log.d(TAG, "candidate[" + i +
									"], image[" + candidates.get(i) + "], cannot be aligned well BUT it is the mustHave!!!");
						} else
						{
							// if not the mustHave, get ready to try another candidate!!! (push and pop)
							newcandidate = selectImageByCluster(i, candidates, clusteredResult, labelFramesMap, labelChoosenMap);
							if (newcandidate != -1)
							{
								processIndex = i;
								break;
							}
						}
					}
				}

				// A pass that replaces nothing ends refinement, and the method returns
				// ALIGNMENT_FAIL.
				if (processIndex == -1)
				{
					// no alternative candidate could be found
					refinementSuccess = false;
					break;
				}

				Log.d(TAG, "set candidate[" + processIndex + "], image[" +
						candidates.get(processIndex) + "] to image[" + newcandidate +"]");

				candidates.set(processIndex, newcandidate);
				String fileName = files.get(candidates.get(processIndex));
				nativeSetOneFrameByFileName(m_sessionId, processIndex, fileName);
				nativeAlignOneFrame(m_sessionId, processIndex);
				alignmentResult = nativeAnalysisAlignmentResult(m_sessionId);
			}

			if(!refinementSuccess) {
				Log.e(TAG, "TB_ERROR : Alignment Refinement FAIL!");
				return StudioErrorCode.ALIGNMENT_FAIL;
			}

			return StudioErrorCode.ALIGNMENT_REFINED;

		} else
			return StudioErrorCode.NO_ERROR;
	}


	private native int		nativeInitialize(int sessionId, int previewWidth, int previewHeight);
	private native boolean	nativeInitWarper(boolean useGPUWarping);
	private native void		nativeClearFrames(int sessionId);
	private native boolean	nativeSetOneFrame(int sessionId, int index, Bitmap image);
	private native boolean	nativeSetOneFrameByFileName(int sessionId, int index, String fileName);
	private native boolean 	nativeSetBaseFrame(int sessionId, int index);
    private native boolean 	nativeAlignOneFrame(int sessionId, int index);
	private native boolean	nativeWarpOneFrame(int sessionId, int index);
	private native int[]   	nativeSelectCandidates(int sessionId, String[] files, int[] clusteredResult, int[] mustHave,
			double tightThreshold, double looseThreshold, boolean GPU, int refinementCounter);
    private native int[]   	nativeSelectCandidates(int sessionId, String file, long[] offsets, int[] lengths,int[] clusteredResult, int[] mustHave,
												   double tightThreshold, double looseThreshold, boolean GPU, int refinementCounter);
	private native int[] 	nativeEstimateBestChoise(int sessionId, double threshold1, double threshold2);
	private native int 		nativeEstimateForeground(int sessionId, int index);
	private native int[] 	nativeGetForegroundInfo(int sessionId, int index, int objectIndex);
	private native void 	nativeFinish(int sessionId);
	private native void 	nativeEstimateBoundingBox(int sessionId);
	private native void 	nativeEstimateBackground(int sessionId, int[] candidates, Bitmap dst);
	private native void 	nativeEstimateCorseBackground(int sessionId, Bitmap dst);
	private native void 	nativeEstimateFineBackground(int sessionId, Bitmap dst);
	private native void 	nativeTimeBreakin(int sessionId, int[] candidates, boolean isPreview, Bitmap dst);
	private native void 	nativeFinishAlignment();
	private native void 	nativeSetScaleType(int type);
	private native boolean 	nativeIsBestChoiseOverlapped(int sessionId);
	private native int 		nativeSuggestHiddenImage(int sessionId, int[] mustHave);
	private native int 		nativeGetProcessWidth();
	private native int 		nativeGetProcessHeight();
	private native int 		nativeGetOriginalWidth();
	private native int 		nativeGetOriginalHeight();
	private native int 		nativeGetAlignmentResult(int sessionId);
	private native boolean[] nativeAnalysisAlignmentResult(int sessionId);

}
