/*
 * Builds a cut from ImageSource nodes that feed a single Foregrounder effect node in the topology.
 * prepare adds a source node for each clip not yet in the controller, then preparePostNode adds
 * the Foregrounder once and wires the base class's output pin 0 to its input 0. For media items
 * that qualify as foregrounder sources, a callback on the ImageSource fills the visual format with
 * face rectangles and Foregrounder.resolveData output. getOutputPinId builds the effect on demand
 * and returns its id, so downstream nodes attach to the effect rather than to the raw image.
 */
package com.htc.VideoEngineScript.script.cutsource;

import android.graphics.Bitmap;
import android.util.Log;

import com.htc.VideoEngineScript.script.ProjectScript;
import com.htc.VideoEngineScript.script.ScriptTimeline;
import com.htc.htcvheffects.Foregrounder;
import com.htc.videoengine.common.VisualFormat;
import com.htc.videoengine.interfaces.ISourceNode;
import com.htc.videoengine.interfaces.ITopology;
import com.htc.videoengine.interfaces.IVisualSourceNode;
import com.htc.videoengine.source.ImageSource;

public class ForegrounderCutSource extends VideoCutSource {

	/**
	 * Stays -1 until preparePostNode adds the effect; the getNode lookup on this id decides
	 * whether to add it again.
	 */
	protected int mForegrounderNodeId = -1;
	protected boolean mUnprocessed = false;
    protected String mResourcesPath = null;
    /**
     * Passed to Foregrounder.setCurrentFilter when the effect node is created.
     */
    protected int mDuoEffectSubType = 0;

	public ForegrounderCutSource(ITopology controller, ScriptTimeline.Cut cut, long prevCutDuration, boolean unprocessed, String resPath, int DuoEffectSubType) {
		super(controller, cut, prevCutDuration);
		mUnprocessed = unprocessed;
        mResourcesPath = resPath;
        mDuoEffectSubType = DuoEffectSubType;
		Log.i("ForegrounderCutSource", "construct Foregrounder source for unprocessed = " + unprocessed);
	}

	private void attachBitmapSourceProperty(final ImageSource imageSource, final ProjectScript.MediaItem source) {
		// Without dualProperty, or when the item is not a foregrounder source, no callback is
		// attached and the image carries no extra format properties.
		if(imageSource == null || source == null || source.dualProperty == null)
			return;
		boolean isForegrounderSource = VideoCutSource.isForegrounderSource(source);
		if (isForegrounderSource) {
		    imageSource.setAttachFormatPropertyCallback(
		            new IVisualSourceNode.AttachFormatPropertyCallback(){
		                @Override
		                public void callback(ISourceNode that, VisualFormat format) {
                            Log.i("ForegrounderCutSource", " resolve the content of " + mCut.clips.get(0).mediaItem.filename + " " + mUnprocessed);

							Bitmap bmp = imageSource.getInternalBitmap();
							// Face rectangles are cached on the media item. The first callback
							// detects and stores them, and later callbacks reuse the stored list.
							if(source.faceInfo != null) {
                                format.setProperty(1, source.faceInfo);
								Log.i("ForegrounderCutSource", "set face info! 1");
							} else {
								source.faceInfo = findHumanFacesRect(source.filename, bmp);
								format.setProperty(1, source.faceInfo);
								Log.i("ForegrounderCutSource", "set face info! 2");
							}

                            // The decoded bitmap's size is passed so the resolved data matches it,
                            // which requires getInternalBitmap to be non-null by now.
                            format.setProperty(-1431699455,
                                    Foregrounder.resolveData(source.filename,
                                            bmp.getWidth(), bmp.getHeight()));
		                }
		            });
		}
	}
	
	@Override
	protected int addClip(ScriptTimeline.Clip clip) throws Exception {
		ProjectScript.MediaItem source = clip.mediaItem;
		String path = source.filename;
		long cutDur = clip.duration;

		// Every clip gets a fixed 1920x1080 source, starting at the item's beginTime and lasting
		// the clip's duration.
		ImageSource imageSource = new ImageSource(1920, 1080);
		imageSource.setPath(source.filename);
		imageSource.setName(path);
		imageSource.setBegin(source.beginTime);
		imageSource.setDuration(cutDur);
		attachBitmapSourceProperty(imageSource, source);
				
		// The id is stored on the media item so prepare can tell that this clip already has a
		// node.
		source.nodeId = mController.addNode(imageSource, clip.timelineBegin);
		return source.nodeId; 
	}	
	
	@Override
	public void prepare() throws Exception {
		// Clips whose stored nodeId still resolves to a node are skipped, so prepare can run again
		// without duplicating sources.
		for (ScriptTimeline.Clip clip : mCut.clips) {
			if (mController.getNode(clip.mediaItem.nodeId) != null) {
				continue;
			}
			addClip(clip);
		}

		preparePostNode();
	}
	
	public void preparePostNode() throws Exception {
		if (mController.getNode(mForegrounderNodeId) != null) {
			return;
		}

		Foregrounder foregrounder = new Foregrounder();
		foregrounder.setDuration(mCut.duration);
		foregrounder.setName("Foregrounder");
        foregrounder.setCurrentFilter(mDuoEffectSubType);
        foregrounder.setResourcesPath(mResourcesPath);
				
		mForegrounderNodeId = mController.addNode(foregrounder, mCut.timelineBegin);
		// super.getOutputPinId is needed because this class's override would return the
		// Foregrounder's own id.
		mController.connect(super.getOutputPinId(0), mForegrounderNodeId, 0);
	}	
	
	@Override
	public int getOutputPinId(int index) {
		// Returns -1 when there is no cut or index exceeds the clip count. Any other index gets
		// the same effect id, and a failure in preparePostNode is printed, leaving the current id,
		// possibly -1.
		if (mCut == null || index > mCut.clips.size()) {
			return -1;
		}

		try {
			preparePostNode();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mForegrounderNodeId;
	}
	
}
