/*
 * Hands a set of images to a native analysis library, then reads back a range of frame indices and
 * a cluster label for each of those frames, returned in FrameInfo. Images reach native code in one
 * of three ways: as decoded EXIF thumbnails (full images are resized natively to the first
 * thumbnail's size when an image has none), as file paths, or as offsets into one compressed file.
 * FindStillPeriod stores the period length in stillPeriodLength, and ClusterNonoverlappingGroups
 * sizes its output from it, so the two must run in that order. GetDefaultCandidates works in Java
 * alone on a list of cluster labels and picks one frame per cluster. Native status codes 0 to 4
 * are mapped onto StudioErrorCode.
 */
package com.htc.studio.libanalyst;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Analyst {
	// Call the following functions in order
	// 1. Initialize
	// 2. SetFrames
	// 3. FindStillPeriod
	// 4. ClusterNonoverlappingGroups
	// 5. Finish to release resources.

	static {
		// Loads the four native libraries once, when the class is first initialized, before any
		// native method here can run.
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("opencv_porting");
		System.loadLibrary("HMSGallery_libThumbnailUtility");
		System.loadLibrary("HMSGallery_libAnalyst");
	}

	// Initialize() should be called before other functions, and
	// Finish() should be called after all of other functions.
	public int Initialize() {
		nativeInitialize();
		// generateSessionId returns -1, so the id returned and stored in m_sessionId is -1 after
		// every call.
		m_sessionId = generateSessionId();
		return m_sessionId;
	}

	private native void nativeInitialize();

	private int generateSessionId() {
		return -1;
	}

	/**
	 * FindStillPeriod, ClusterNonoverlappingGroups, Cancel and the Java thumbnail loader pass this
	 * to native code in place of their sessionId argument.
	 */
	private int m_sessionId = -1;
	
	/**
	 * Feeds images to native code one at a time as Bitmaps, each tagged with index i out of
	 * images.size(); any read or decode failure returns false at once, and the images before it
	 * have already been handed over.
	 */
	public boolean SetFrames_Java_Implementation(int sessionId, List<String> images) {
		long ss, ee;
		ExifInterface exif;
		byte[] thumbnailData = null;

		
		/* Step 1. find the thumbnail size of the first image that has one.
		 * (images without thumbnail are resized to this size in next step)*/
		if(findSmallSize(images) == false) {
			// Reached when no image yields a thumbnail, or when reading one fails before a
			// thumbnail is found; nothing has been sent to native code yet.
			Log.e(TAG, "All images have no thumbnail data in EXIF");
			return false;
		}
		

		/* Step 2. load image thumbnail */
		ss = System.currentTimeMillis();
		// Images with an EXIF thumbnail are sent as they are; the others are decoded in full and
		// resized natively to smallWidth by smallHeight.
		for (int i = 0; i < images.size(); i++) {

			try {
				/* check if has thumbnail data in EXIF, if not, load jpeg file and resize it */
				exif = new ExifInterface(images.get(i));
				if(exif.hasThumbnail() == false) {
					Log.e(TAG, images.get(i) + " has no thumbnail data in its EXIF");
					/* if no thumbnail data in its EXIF, read jpeg file and resize it to same size. */
					Bitmap image = BitmapFactory.decodeFile(images.get(i));
					// A null decode is turned into IOException so the catch below reports it and
					// stops the loop.
					if (image == null)
						throw new IOException();
					if (this.nativeSetOneThumbnailWithResizing(m_sessionId, image, i,
							images.size(), smallWidth, smallHeight) == false)
						throw new IOException();
					// Frees the full-size Bitmap before the next image is decoded.
					image.recycle();
					image = null;
				} else {
					/* load thumbnail */
					thumbnailData = exif.getThumbnail();
					Bitmap image = BitmapFactory.decodeByteArray(thumbnailData, 0,
							thumbnailData.length);
					thumbnailData = null;
					if (image == null)
						throw new IOException();

					this.nativeSetOneThumbnail(m_sessionId, image, i, images.size());
					image.recycle();
					image = null;
				}
			} catch (IOException e) {
				// Every failure ends the whole load with false, including a native resizing
				// failure turned into IOException above.
				Log.e(TAG, "Cannot read EXIF thumbnail of images[" + i + "]");
				e.printStackTrace();
				return false;
			}
		}
		ee = System.currentTimeMillis();
		Log.d(TAG, "[LOGTIME Level2] load thumbnails : " + (ee - ss) + " ms");

		return true;
	}
	
	/**
	 * Size of the first decodable EXIF thumbnail, set by findSmallSize; both stay 0 until
	 * SetFrames_Java_Implementation runs.
	 */
	private int smallWidth = 0;
	private int smallHeight = 0;
	/**
	 * Scans images in order and returns true at the first one with a decodable EXIF thumbnail; for
	 * example, A without a thumbnail and then B with a 160x120 one gives smallWidth 160 and
	 * smallHeight 120. Returns false if no image has one or an IOException comes first.
	 */
	private boolean findSmallSize(List<String> images) {
		/* smallWidth and smallHeight will be updated in this function */
		ExifInterface exif;
		byte[] thumbnailData = null;
		Bitmap image = null;
		
		for (int i = 0; i < images.size(); i++) {
			try {
				/* skip images without thumbnail data in EXIF */
				exif = new ExifInterface(images.get(i));
				if (exif.hasThumbnail() == false) {
					Log.e(TAG, images.get(i) + " has no thumbnail data in its EXIF");
					if (image != null)
						image.recycle();
					image = null;
				} else {
					/* load thumbnail */
					thumbnailData = exif.getThumbnail();
					image = BitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.length);
					thumbnailData = null;
					if (image == null)
						throw new IOException();
					smallWidth = image.getWidth();
					smallHeight = image.getHeight();
					return true;
				}
			} catch (IOException e) {
				Log.e(TAG, "Cannot read EXIF thumbnail of images[" + i + "]");
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Passes the path of a compressed file holding several images, together with
	 * the offset and length of each image inside it, to the native layer, which
	 * reads the image data itself.
	 */
	public boolean SetFrames(int sessionId, String compressedFile, List<Long> offsets, List<Integer> lengthes) {
		long _sTime = System.currentTimeMillis();
		
		long[] _offsets = null;
		// A null list is passed to native code as a null array rather than an empty one; the same
		// holds for lengthes.
		if (offsets != null) {
			_offsets = new long[offsets.size()];
			for (int i = 0; i < offsets.size(); i++)
				_offsets[i] = (long)offsets.get(i);
		}
		int[] _lengthes = null;
		if (lengthes != null) {
			_lengthes = new int[lengthes.size()];
			for (int i = 0; i < lengthes.size(); i++)
				_lengthes[i] = (int)lengthes.get(i);
		}
		boolean result = nativeSetFrames(sessionId, compressedFile, _offsets, _lengthes);
		long _eTime = System.currentTimeMillis();
		Log.d(TAG, "Analyst::SetFrames_NativeImplementation_Single : " + (_eTime - _sTime));
		
		return result;
	}

	/**
	 * Passes image paths to native code, which loads the files itself; a null list goes through as
	 * a null array.
	 */
	public boolean SetFrames(int sessionId, List<String> subImagePathsSdCard) {
		long _sTime = System.currentTimeMillis();
		
		String[] _subImagePathsSdCard = null;
		if(subImagePathsSdCard!=null){
			_subImagePathsSdCard = new String[subImagePathsSdCard.size()];
			for(int i =0;i<subImagePathsSdCard.size();i++)
				_subImagePathsSdCard[i] = subImagePathsSdCard.get(i);
		}
		boolean result = nativeSetFrames(sessionId, _subImagePathsSdCard);
				
		long _eTime = System.currentTimeMillis();
		Log.d(TAG, "Analyst::SetFrames_NativeImplementation_Multiple : " + (_eTime - _sTime));
		
		return result;
	}

	// Analyst.FindStillPeriod
	public FrameInfo FindStillPeriod(int sessionId, List<Integer> mustHave) {
		FrameInfo frameInfo = new FrameInfo();

		int[] _mustHave = null;
		if (mustHave != null) {
			_mustHave = new int[mustHave.size()];
			for (int i = 0; i < mustHave.size(); i++) {
				_mustHave[i] = mustHave.get(i);
			}
		}
		// Native code writes the still period here as its inclusive first and last frame indices.
		int[] _goodPeriod = new int[2];
		int error = nativeFindStillPeriod(m_sessionId, _mustHave, _goodPeriod);

		// Codes outside 0 to 4 leave error at FrameInfo's NO_ERROR default.
		switch (error) {
		case 0: // no error
			frameInfo.error = StudioErrorCode.NO_ERROR;
			break;
		case 1: // not enough frames
			frameInfo.error = StudioErrorCode.NOT_ENOUGH_FRAMES_IN_STILL_PERIOD;
			break;
		case 2: // not contain mustHave frame
			frameInfo.error = StudioErrorCode.NOT_CONTAIN_MUST_HAVE;
			break;
		case 3: // canceled
			frameInfo.error = StudioErrorCode.CANCELED;
			break;
		case 4:
			frameInfo.error = StudioErrorCode.UNDEFINED_ERROR;
			break;
		}

		// Frames are filled whatever the status; for example, a period of [3, 7] gives frames 3,
		// 4, 5, 6 and 7.
		for (int i = _goodPeriod[0]; i <= _goodPeriod[1]; i++) {
			frameInfo.frames.add(i);
		}
		
		// Saved for ClusterNonoverlappingGroups, which sizes its output array from it: [3, 7]
		// gives 5.
		stillPeriodLength = _goodPeriod[1] - _goodPeriod[0] + 1;

		return frameInfo;
	}
	/**
	 * Stays 0 until FindStillPeriod runs, so clustering before that gets an empty result array.
	 */
	private int stillPeriodLength = 0;
	
	// Analyst.ClusterNonoverlappingGroups
	public FrameInfo ClusterNonoverlappingGroups(int sessionId,
			List<Integer> mustHave) {
		if(BuildConfig.DEBUG) {
			Log.d(TAG, "ClusterNonoverlappingGroups() +");
		}
		FrameInfo frameInfo = new FrameInfo();
		// Starts as UNDEFINED_ERROR so that any exception caught below still reports failure, for
		// example a negative array size from stillPeriodLength.
		frameInfo.error = StudioErrorCode.UNDEFINED_ERROR;
		try {
			int[] _mustHave = null;
			if (mustHave != null) {
				_mustHave = new int[mustHave.size()];
				for (int i = 0; i < mustHave.size(); i++) {
					_mustHave[i] = mustHave.get(i);
				}
			}
			

			long ss = System.currentTimeMillis();
			// One slot per still-period frame; native code writes each frame's cluster label into
			// it.
			int[] _clusteredResult = new int[stillPeriodLength];
			int error = this.nativeClusterNonoverlappingGroups(m_sessionId, _mustHave, _clusteredResult);		
			long ee = System.currentTimeMillis();
			Log.d(TAG, "[LOGTIME Level2] nativeNonOverlappingDetetion : " + (ee - ss) + " ms");
			
			// Unlike FindStillPeriod, codes outside 0 to 4 keep UNDEFINED_ERROR here.
			switch (error) {
			case 0: // no error
				frameInfo.error = StudioErrorCode.NO_ERROR;
				break;
			case 1: // not enough frames
				frameInfo.error = StudioErrorCode.NOT_ENOUGH_FRAMES_IN_STILL_PERIOD;
				break;
			case 2: // not contain mustHave frame
				frameInfo.error = StudioErrorCode.NOT_CONTAIN_MUST_HAVE;
				break;
			case 3: // canceled
				frameInfo.error = StudioErrorCode.CANCELED;
				break;
			case 4:
				frameInfo.error = StudioErrorCode.UNDEFINED_ERROR;
			}

			// Labels are copied only on success, so any error leaves clusteredResult empty.
			if(frameInfo.error == StudioErrorCode.NO_ERROR) {
				for (int i = 0; i < _clusteredResult.length; i++) {
					frameInfo.clusteredResult.add(_clusteredResult[i]);
				}
			}
			if(BuildConfig.DEBUG) {
				Log.d(TAG, "ClusterNonoverlappingGroups() -");
			}
		} catch (Exception e) {
			Log.e(TAG, "ClusterNonoverlappingGroups() failed");
		}
		return frameInfo;
	}

	/**
	 * Picks one frame position per cluster and then drops one of the last two, working in Java on
	 * clusteredResult alone.
	 */
	public List<Integer> GetDefaultCandidates(int sessionId,
			List<Integer> clusteredResult, List<Integer> mustHave) {
		// 1. GetDefaultCandidates is independent with FindStillPeriod and
		// ClusterNonoverlappingGroups.
		// 2. clusteredResult should record which cluster this frame belongs to.
		// It has the same amount with frames in still period. This should be
		// the output of function ClusterNonoverlappingGroups()

		Map<Integer, ArrayList<Integer>> clusteredMap = new HashMap<Integer, ArrayList<Integer>>();
		// Labels in order of first appearance, which fixes the order in which clusters are visited
		// below.
		ArrayList<Integer> labels = new ArrayList<Integer>();

		// Groups positions in clusteredResult by label; for example, [0, 0, 1, 1, 1, 2] gives 0 ->
		// [0, 1], 1 -> [2, 3, 4] and 2 -> [5].
		for (int i = 0; i < clusteredResult.size(); i++) {
			int label = clusteredResult.get(i);
			if (clusteredMap.containsKey(label)) {
				clusteredMap.get(label).add(i);
			} else {
				labels.add(label);
				ArrayList<Integer> cluster = new ArrayList<Integer>();
				cluster.add(i);
				clusteredMap.put(label, cluster);
			}
		}
		
		List<Integer> candidates = new ArrayList<Integer>();
		for (int i = 0; i < labels.size(); i++) {
			ArrayList<Integer> oneCluster = clusteredMap.get(labels.get(i));
			List<Integer> intersection = new ArrayList<Integer>();
			if (mustHave != null) {
				// mustHave values are compared with these positions, so they match only when given
				// in the same 0-based numbering of the still period.
				findIntersectionOfTwoList(mustHave, oneCluster, intersection);
			}
			int index;
			// A single mustHave in the cluster is kept; none picks the middle position at size /
			// 2, giving 1, 3 and 5 in the example; several keep the first in mustHave order.
			if(intersection.size() == 1){
				index = intersection.get(0);
			}
			else if(intersection.size() == 0){
				index = oneCluster.get(oneCluster.size() / 2);
			}else{
				index = intersection.get(0);
				Log.e(TAG, "TB_ERROR : More than ONE mustHaves fall into single non-overlapping cluster!");
				Log.e(TAG, "TB_ERROR : This will lead to serious overlapping!");
			}
			candidates.add(index);
		}
		
		Collections.sort(candidates);
		// After sorting, one candidate is dropped: the second-to-last when the last is a mustHave,
		// otherwise the last. Without mustHave, [1, 3, 5] becomes [1, 3]; with mustHave [5] it
		// becomes [1, 5]. An empty clusteredResult leaves no candidates, and get(-1) throws
		// IndexOutOfBoundsException.
		if (mustHave != null && mustHave.contains(candidates.get(candidates.size()-1)))
		{
		    // A lone candidate that is a mustHave is kept.
		    if (candidates.size() > 1)
		        candidates.remove(candidates.size() - 2);
		}
		else
		{
		    candidates.remove(candidates.size() - 1);    
		}
		
		return candidates;
	}
	
	/**
	 * Adds each list1 value once per equal element of list2, in list1 order, so duplicates in
	 * list2 give duplicates in the result.
	 */
	private void findIntersectionOfTwoList(List<Integer> list1, List<Integer> list2, List<Integer> intersection) {
		intersection.clear();
		for (int i = 0; i < list1.size(); i++) {
			for (int j = 0; j < list2.size(); j++) {
				if (list2.get(j).equals(list1.get(i))) {
					intersection.add(list1.get(i));
				}
			}
		}
	}
	
	
	public void Cancel(int sessionId) {
		// Sends m_sessionId rather than the given sessionId.
		nativeCancel(m_sessionId);
	}

	public void Finish(int sessionId) {
		// The sessionId argument is not passed on.
		nativeFinish();
	}


	/*
	 * process all steps in one native method
	 */
	public StudioErrorCode FindStillPeriod(int sessionId) {
		nativeFindStillPeriod_processAll(sessionId);
		// Returns NO_ERROR whatever the native call returns.
		return StudioErrorCode.NO_ERROR;
	}

	public StudioErrorCode ClusterNonoverlappingGroups(int sessionId) {
		nativeClusterNonoverlappingGroups_processAll(sessionId);
		// The native return value is dropped here too.
		return StudioErrorCode.NO_ERROR;
	}

	/**
	 * Reads the period and the cluster labels in two native calls; error comes only from
	 * nativeGetClusteredResult, and frames and labels are copied whatever it reports.
	 */
	public FrameInfo GetStillPeriod(int sessionId, List<Integer> mustHave) {
		FrameInfo frameInfo = new FrameInfo();

		int[] _mustHave = null;
		if (mustHave != null) {
			_mustHave = new int[mustHave.size()];
			for (int i = 0; i < mustHave.size(); i++) {
				_mustHave[i] = mustHave.get(i);
			}
		}

		int[] _goodPeriod = new int[2];
		nativeGetStillPeriod(sessionId, _mustHave, _goodPeriod);

		// Sized from the period just read, one label per frame; for example, [3, 7] gives 5 slots.
		int[] _clusteredResult = new int[_goodPeriod[1] - _goodPeriod[0] + 1];
		int error = nativeGetClusteredResult(sessionId, _mustHave, _clusteredResult);

		// debug
		for (int i = 0; i < _goodPeriod.length; i++) {
			Log.d(TAG, "_goodPeriod[" + i + "] = " + _goodPeriod[i]);
		}

		for (int i = 0; i < _clusteredResult.length; i++) {
			Log.d(TAG, "_clusteredResult[" + i + "] = " + _clusteredResult[i]);
		}

		for (int i = _goodPeriod[0]; i <= _goodPeriod[1]; i++) {
			frameInfo.frames.add(i);
		}

		for (int i = 0; i < _clusteredResult.length; i++) {
			frameInfo.clusteredResult.add(_clusteredResult[i]);
		}

		// Codes outside 0 to 4 leave error at NO_ERROR.
		switch (error) {
		case 0: // no error
			frameInfo.error = StudioErrorCode.NO_ERROR;
			break;
		case 1: // not enough frames
			frameInfo.error = StudioErrorCode.NOT_ENOUGH_FRAMES_IN_STILL_PERIOD;
			break;
		case 2: // not contain mustHave frame
			frameInfo.error = StudioErrorCode.NOT_CONTAIN_MUST_HAVE;
			break;
		case 3: // canceled
			frameInfo.error = StudioErrorCode.CANCELED;
			break;
		case 4:
			frameInfo.error = StudioErrorCode.UNDEFINED_ERROR;
			break;
		}

		return frameInfo;
	}

	private native void nativeFinish();

	private native void nativeCancel(int sessionId);

	/**
	 * Writes the inclusive first and last frame indices into goodPeriod and returns the status
	 * code that FindStillPeriod maps.
	 */
	private native int nativeFindStillPeriod(int sessionId, int[] mustHave,
			int[] goodPeriod);

	/**
	 * The third array is filled with one cluster label per still-period frame, as
	 * ClusterNonoverlappingGroups reads it.
	 */
	private native int nativeClusterNonoverlappingGroups(int sessionId,
			int[] mustHave, int[] lengths);

	private native boolean nativeSetFrames(int sessionId, String compressedFile, long[] offsets, int[] lengths);

	private native boolean nativeSetFrames(int sessionId, String[] subImagePathsSdCard); 

	private native int nativeFindStillPeriod_processAll(int sessionId);

	private native int nativeClusterNonoverlappingGroups_processAll(
			int sessionId);

	private native int nativeGetStillPeriod(int sessionId, int[] mustHave,
			int[] goodPeriod);

	private native int nativeGetClusteredResult(int sessionId, int[] mustHave,
			int[] clusteredResult);

	private native boolean nativeSetOneThumbnail(int sessionId, Bitmap image, int index, int numberOfImages);

	/**
	 * Like nativeSetOneThumbnail, but also takes the target width and height; it is used for
	 * images that have no EXIF thumbnail.
	 */
	private native boolean nativeSetOneThumbnailWithResizing(int sessionId, Bitmap image, int index, int numberOfImages, int smallWidth, int smallHeight);

	/**
	 * Log tag for every message this class writes.
	 */
	private static final String TAG = "ANALYST";
}
