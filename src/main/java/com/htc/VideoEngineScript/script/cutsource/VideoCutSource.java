/*
 * Adds one source node per clip of a cut to the video engine topology and wires them into a
 * downstream node. Still images get an ImageSource; videos get either a frame-based ImageSource or
 * a VideoSource, depending on a platform check made once at class load. prepare adds the missing
 * nodes, then connectTo links clip i to input i of the downstream node and pushes the cut duration
 * to it. Image sources run face detection when their format is attached, sharing results through
 * the cache given to setFaceCache, which must be set before detection runs.
 */
package com.htc.VideoEngineScript.script.cutsource;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;
import android.util.LruCache;

import com.htc.VideoEngineScript.script.ProjectScript;
import com.htc.VideoEngineScript.script.ScriptTimeline;
import com.htc.videoengine.common.VisualFormat;
import com.htc.videoengine.interfaces.INode;
import com.htc.videoengine.interfaces.ISourceNode;
import com.htc.videoengine.interfaces.ITopology;
import com.htc.videoengine.interfaces.IVisualSourceNode;
import com.htc.videoengine.source.ImageSource;
import com.htc.videoengine.source.VideoSource;
import com.htc.videohighlights.facedetector.VHFaceDetector;
import com.htc.videohighlights.facedetector.VHFaceInfo;
import com.htc.zeroediting.util.HtcWrapSystemProperties;

import java.util.ArrayList;
import java.util.List;

public class VideoCutSource implements ICutSource{
	private static final String TAG = "VideoCutSource";
	public static boolean USE_VIDEO_FRAME = false;
	protected ITopology mController;
	protected ScriptTimeline.Cut mCut;
	protected long mPrevCutDuration = 500L;
	private LruCache<String, ArrayList<RectF>> mFaceDetectionCache = null;

	static {
		// A missing changelist reads as the default 0 and so counts as below the threshold;
		// USE_VIDEO_FRAME turns on only for the one board platform checked.
		final int changeVerNum = HtcWrapSystemProperties.getInt("ro.build.changelist", 0);
		final String mPlatform = HtcWrapSystemProperties.get("ro.board.platform", null);
		if("mt6795".equalsIgnoreCase(mPlatform) && changeVerNum < 561526) {
			USE_VIDEO_FRAME = true;
		}
	}
	
	public VideoCutSource(ITopology controller, ScriptTimeline.Cut cut, long prevCutDuration) {
		mController = controller;
		mCut = cut;
		mPrevCutDuration = prevCutDuration;
	}

	private static class DoubleHolder {
	    public double value;
	}

	/**
	 * Shrinks the bitmap so its longer side is at most 640 and returns the ratio through the
	 * holder. For 1920x1080 the ratio is 3.0 and the output is 640x360; 1000x750 gives 1.5625 and
	 * 640x480; a longer side of 640 or less returns the same bitmap with ratio 1.0.
	 */
	private static Bitmap scaleDownBitmapForFD(Bitmap bmp,
	    DoubleHolder inoutScalingRatio) {
	  // Limits the longer side to 640.
	  final int kFDMaxLength = 640;
	  Bitmap outputBmp = bmp;
	  int w = bmp.getWidth();
	  int h = bmp.getHeight();

	  inoutScalingRatio.value = 1.0;

	  boolean isLandscape = (w > h) ? true : false;
	  int long_length = isLandscape ? w : h;
	  int short_length = isLandscape ? h : w;
	  if (long_length > kFDMaxLength) {
	    inoutScalingRatio.value = long_length / (double) kFDMaxLength;
	    short_length = (int) (short_length / inoutScalingRatio.value);

	    // Rounds an odd short side up to the next even value, e.g. 359 becomes 360.
	    short_length += (short_length % 2);

	    outputBmp = Bitmap.createScaledBitmap(bmp, isLandscape ? kFDMaxLength : short_length,
	      isLandscape ? short_length : kFDMaxLength, false);
	  }
	  return outputBmp;
	}

	/**
	 * Returns face rectangles as fractions of the bitmap size, reading and filling the cache keyed
	 * by file name, so the cache must be set first. An unusable bitmap yields an empty list that
	 * is not cached, so a later call tries again.
	 */
	protected ArrayList<RectF> findHumanFacesRect(String filename, Bitmap bmp){
		ArrayList<RectF>faceinfo = new ArrayList<RectF>();
		Object cacheFaces = mFaceDetectionCache.get(filename);
		if (cacheFaces != null && cacheFaces instanceof ArrayList<?>) {
			return (ArrayList<RectF>) cacheFaces;
		}
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		if (w <= 0 || h <= 0 || bmp.getConfig() != Bitmap.Config.ARGB_8888) {
			Log.e(TAG, "ERROR: unexpected bitmap format! Detection aborted");
		} else {
			DoubleHolder scalingRatio = new DoubleHolder();
			Bitmap bmpInput = scaleDownBitmapForFD(bmp, scalingRatio);
			final VHFaceInfo[] faces = VHFaceDetector.runBMPFaceDetection(bmpInput);
			final int fdWidth = bmpInput.getWidth();
			final int fdHeight = bmpInput.getHeight();
			// Recycles only the scaled copy, so the caller's bitmap stays usable.
			if (!bmpInput.equals(bmp)) {
				bmpInput.recycle();
			}
			Log.i(TAG, "scalingRatio=" + scalingRatio.value);

			// Face rectangles are stored normalized to the bitmap size.
			for (int i = 0; i < faces.length; i++) {
				RectF r = new RectF((float) faces[i].face_x / fdWidth, (float) faces[i].face_y / fdHeight, (float) (faces[i].face_x + faces[i].face_w) / fdWidth, (float) (faces[i].face_y + faces[i].face_h)
						/ fdHeight);
				faceinfo.add(r);
			}
			mFaceDetectionCache.put(filename, faceinfo);
		}
		return faceinfo;
	}
	
	/**
	 * A null faceInfo on the media item means detection has not run; an empty list means it ran
	 * and found nothing, and the property is then left unset. Keeping the result on the media item
	 * lets later attaches skip detection.
	 */
	private void attachBitmapSourceProperty(final ImageSource imageSource, final ProjectScript.MediaItem source) {
		if (imageSource != null && source != null) {
			imageSource.setAttachFormatPropertyCallback(new IVisualSourceNode.AttachFormatPropertyCallback() {
				@Override
				public void callback(ISourceNode that, VisualFormat format) {
					if (source.faceInfo != null) {
						if (source.faceInfo.size() > 0) {
							format.setProperty(1, source.faceInfo);
						}
					} else {
						source.faceInfo = findHumanFacesRect(source.filename, imageSource.getInternalBitmap());
						if (source.faceInfo.size() > 0) {
							format.setProperty(1, source.faceInfo);
						}
					}
				}
			});
		}
	}

	protected int addClip(ScriptTimeline.Clip clip) throws Exception {
		final ProjectScript.MediaItem source = clip.mediaItem;
		final String sourcePath = source.filename;
		long duration = clip.duration;

		// Still images always use a plain ImageSource; videos use the frame-based ImageSource when
		// USE_VIDEO_FRAME is set and a VideoSource otherwise.
		boolean condition1 = source.type.equals("HtcMediaImageItem");		
		
		if(condition1) { 
			final ImageSource imageSource = new ImageSource(1920, 1080);
		    imageSource.setPath(source.filename);
		    imageSource.setName(sourcePath);
		    imageSource.setBegin(source.beginTime);
		    imageSource.setDuration(duration);
			attachBitmapSourceProperty(imageSource, source);
		    source.nodeId = mController.addNode(imageSource, clip.timelineBegin);
		} else {
			if (USE_VIDEO_FRAME) {
				final ImageSource imageSource = new ImageSource(1920, 1080, true);
			    imageSource.setPath(source.filename);
			    imageSource.setName(sourcePath);
			    imageSource.setBegin(source.beginTime);
			    imageSource.setDuration(duration);
				attachBitmapSourceProperty(imageSource, source);
			    source.nodeId = mController.addNode(imageSource, clip.timelineBegin);
			} else {
				final VideoSource videoSource = new VideoSource();
				videoSource.setPath(source.filename);
				videoSource.setName(sourcePath);
				videoSource.setBegin(source.beginTime);
				videoSource.setDuration(duration);
				// E.g. a previous cut of 500000 gives 375000, while 4000000 gives 3000000, which
				// is capped to 2000000.
				videoSource.setSeekTimeout(Math.min((long) (0.75f * mPrevCutDuration), 2000000L)); // Seek timeout is 0.75 of the previous cut duration, capped at 2000000
				source.nodeId = mController.addNode(videoSource, clip.timelineBegin);
			}
		}
		return source.nodeId;
	}

	@Override
	public void prepare() throws Exception {
		// Only clips whose media node is absent from the topology are added, so prepare can be
		// called again without duplicates.
		for(ScriptTimeline.Clip clip : mCut.clips) {
			if (mController.getNode(clip.mediaItem.nodeId) == null) {
				addClip(clip);
			}
		}
	}

	public int getOutputPinCount() {
		return mCut == null ? 0 : mCut.clips.size();
	}

	public int getOutputPinId(int pinIndex) {
		// Returns -1 when there is no cut or when the index is at or past the clip count.
		return mCut == null ? -1 : (pinIndex >= mCut.clips.size() ? -1 : mCut.clips.get(pinIndex).mediaItem.nodeId);
	}

	@Override
	public void connectTo(int downStreamNodeId) throws Exception {
		for(int i=0; i < getOutputPinCount(); i++) {
			int srcId = getOutputPinId(i);
			// Already-linked pins are skipped, and the cut duration is pushed to the downstream
			// node before each new link.
			if(mController.isConnected(srcId, downStreamNodeId, i) == false) {
				Log.i(TAG, this + "connectTo connect " + srcId + " to " + downStreamNodeId);
				updatePostNodeCutDuration(downStreamNodeId);
				mController.connect(srcId, downStreamNodeId, i);
			}
		}
	}

	@Override
	public ScriptTimeline.Cut getCutObject() {
		return mCut;
	}
	
	@Override
	public void setFaceCache(LruCache<String, ArrayList<RectF>> cache) {
		mFaceDetectionCache = cache;
	}
	
	@Override
	public boolean needRetire(List<Integer> retiringSrc) {
		Log.i(TAG, "needRetire ");
		boolean needretire = false;
		// Reports true as soon as any clip's media node id appears in the retiring list.
		for(int i = 0 ; i< mCut.clips.size() ; i++){
			ScriptTimeline.Clip clip = mCut.clips.get(i);
			if(isIndexInArray(clip.mediaItem.nodeId,retiringSrc)){
				Log.i(TAG, "needRetire return true");
				needretire = true;
				break;
			}
		}
		if (!needretire) {
			Log.i(TAG, "needRetire return false");
		}
		return needretire;
	}
	
	/**
	 * Sets property 2 on the downstream node to this cut's duration, and does nothing when the
	 * controller or the node is missing.
	 */
	protected void updatePostNodeCutDuration(int nodeID) {
		if(mController != null) {
			INode post = mController.getNode(nodeID);
			if(post != null) {
				Log.i(TAG, "set cutDuration=" + mCut.duration + " to post transform node");
				post.setProperty(2, mCut.duration);
			}
		}
	}
	protected static boolean isIndexInArray(int srcID, List<Integer> array) {
		for(Integer retiring: array){
			// Each Integer element is unboxed for the comparison, so values are compared rather
			// than references.
			if(retiring == srcID)
				return true;
		}
		return false;
	}
	
	/**
	 * The predicates pair up by effect type: the Unprocessed, Seasons and Foregrounder checks need
	 * containDepthMap true, the plain 3D mesh and UFocus checks need it false, and all return
	 * false when dualProperty is null.
	 */
	public static boolean is3DMeshUnprocessedSource(ProjectScript.MediaItem mi) {
		return (mi.dualProperty != null && 
				mi.dualProperty.containDepthMap == true &&
				mi.dualProperty.dualLenEffectType == ProjectScript.MediaItem.DualProperty.DUAL_LEN_EFFECT_TYPE.Dimension_Plus);
	}
	
	public static boolean is3DMeshSource(ProjectScript.MediaItem mi) {
		return (mi.dualProperty != null && 
				mi.dualProperty.containDepthMap == false &&
				mi.dualProperty.dualLenEffectType == ProjectScript.MediaItem.DualProperty.DUAL_LEN_EFFECT_TYPE.Dimension_Plus);
	}
	
	public static boolean isUFocusUnprocessedSource(ProjectScript.MediaItem mi) {
		return (mi.dualProperty != null && 
				mi.dualProperty.containDepthMap == true &&
				mi.dualProperty.dualLenEffectType == ProjectScript.MediaItem.DualProperty.DUAL_LEN_EFFECT_TYPE.U_Fofucs);
	}
	
	public static boolean isUFocusSource(ProjectScript.MediaItem mi) {
		return (mi.dualProperty != null && 
				mi.dualProperty.containDepthMap == false &&
				mi.dualProperty.dualLenEffectType == ProjectScript.MediaItem.DualProperty.DUAL_LEN_EFFECT_TYPE.U_Fofucs);
	}
	
	public static boolean isSeasonsSource(ProjectScript.MediaItem mi) {
		return (mi.dualProperty != null && 
				mi.dualProperty.containDepthMap == true &&
				mi.dualProperty.dualLenEffectType == ProjectScript.MediaItem.DualProperty.DUAL_LEN_EFFECT_TYPE.Seasons);
	}

	public static boolean isForegrounderSource(ProjectScript.MediaItem mi) {
		return (mi.dualProperty != null && 
				mi.dualProperty.containDepthMap == true &&
				mi.dualProperty.dualLenEffectType == ProjectScript.MediaItem.DualProperty.DUAL_LEN_EFFECT_TYPE.Foregrounder);
	}
}
