/*
 * Builds a cut from ImageSource nodes that feed a single Seasons effect node. prepare adds a
 * source for each clip not yet present, then preparePostNode adds the Seasons node once, set with
 * mDuoEffectSubType and the resource path, and connects the base output pin 0 to it. For items
 * that qualify as seasons sources, a callback on the ImageSource stores Seasons.resolveData
 * output, computed from the file and the decoded bitmap size, in the visual format. getOutputPinId
 * creates the effect on demand and returns its id.
 */
package com.htc.VideoEngineScript.script.cutsource;

import android.graphics.Bitmap;
import android.util.Log;

import com.htc.VideoEngineScript.script.ProjectScript;
import com.htc.VideoEngineScript.script.ScriptTimeline;
import com.htc.htcvheffects.Seasons;
import com.htc.videoengine.common.VisualFormat;
import com.htc.videoengine.interfaces.ISourceNode;
import com.htc.videoengine.interfaces.ITopology;
import com.htc.videoengine.interfaces.IVisualSourceNode;
import com.htc.videoengine.source.ImageSource;

public class SeasonsCutSource extends VideoCutSource {

	/**
	 * Stays -1 until preparePostNode adds the node; the getNode check on this id keeps it from
	 * being added twice.
	 */
	protected int mSeasonsNodeId = -1;
	protected boolean mUnprocessed = false;
    protected String mResourcesPath = null;
    /**
     * Passed to Seasons.setCurrentSeason when the effect node is created.
     */
    protected int mDuoEffectSubType = 0;

	public SeasonsCutSource(ITopology controller, ScriptTimeline.Cut cut, long prevCutDuration, boolean unprocessed, String resPath, int DuoEffectSubType) {
		super(controller, cut, prevCutDuration);
		mUnprocessed = unprocessed;
        mResourcesPath = resPath;
        mDuoEffectSubType = DuoEffectSubType;
		Log.i("SeasonsCutSource", "construct Seasons source for unprocessed = " + unprocessed);
	}

	private void attachBitmapSourceProperty(final ImageSource imageSource , final ProjectScript.MediaItem source) {
		if(imageSource == null || source == null || source.dualProperty == null)
			return;
		// No callback is attached without dualProperty or when the item fails isSeasonsSource.
		boolean isSeasonsSource = VideoCutSource.isSeasonsSource(source);
		if (isSeasonsSource) {
		    imageSource.setAttachFormatPropertyCallback(
		            new IVisualSourceNode.AttachFormatPropertyCallback(){
		                @Override
		                public void callback(ISourceNode that, VisualFormat format) {
                            Log.i("SeasonsCutSource", " resolve the content of " + mCut.clips.get(0).mediaItem.filename + " " + mUnprocessed);

							// Runs when format properties are attached, and needs the decoded
							// bitmap to be non-null because its width and height are read.
							Bitmap bmp = imageSource.getInternalBitmap();
                            format.setProperty(-1431699454,
                                    Seasons.resolveData(source.filename,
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
		// Every clip gets a fixed 1920x1080 source with the item's beginTime and the clip's
		// duration.
		ImageSource imageSource = new ImageSource(1920, 1080);
		imageSource.setPath(source.filename);
		imageSource.setName(path);
		imageSource.setBegin(source.beginTime);
		imageSource.setDuration(cutDur);
		attachBitmapSourceProperty(imageSource, source);

		// The stored id lets prepare skip this clip on later calls.
		source.nodeId = mController.addNode(imageSource, clip.timelineBegin);
		return source.nodeId; 
	}	
	
	@Override
	public void prepare() throws Exception {
		// Clips whose nodeId still resolves are skipped, so prepare is repeatable.
		for (ScriptTimeline.Clip clip : mCut.clips) {
			if (mController.getNode(clip.mediaItem.nodeId) != null) {
				continue;
			}
			addClip(clip);
		}

		preparePostNode();
	}
	
	public void preparePostNode() throws Exception {
		if (mController.getNode(mSeasonsNodeId) != null) {
			return;
		}

		Seasons seasons = new Seasons();
		seasons.setDuration(mCut.duration);
		seasons.setName("Seasons");
        seasons.setCurrentSeason(mDuoEffectSubType);
        seasons.setResourcesPath(mResourcesPath);
				
		mSeasonsNodeId = mController.addNode(seasons, mCut.timelineBegin);
		// The base pin is used because this class's override returns the Seasons id.
		mController.connect(super.getOutputPinId(0), mSeasonsNodeId, 0);
	}	
	
	@Override
	public int getOutputPinId(int index) {
		// Returns -1 for no cut or an index past the clip count. Otherwise every index gets the
		// Seasons id, and a failed preparePostNode is printed and ignored.
		if (mCut == null || index > mCut.clips.size()) {
			return -1;
		}

		try {
			preparePostNode();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mSeasonsNodeId;

	}
	
}
