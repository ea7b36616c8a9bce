/*
 * Builds a cut from ImageSource nodes that feed a single Mesh3D effect node. prepare adds a source
 * for each clip not yet present, then preparePostNode adds the Mesh3D node once and connects the
 * base class's output pin 0 to it. For items that pass either 3D mesh check, a callback on the
 * ImageSource stores Mesh3D.resolveDepth output in the visual format. getOutputPinId creates the
 * effect on demand and returns its id as the cut's output.
 */
package com.htc.VideoEngineScript.script.cutsource;

import android.util.Log;

import com.htc.VideoEngineScript.script.ProjectScript;
import com.htc.VideoEngineScript.script.ScriptTimeline;
import com.htc.htcvheffects.Mesh3D;
import com.htc.videoengine.common.VisualFormat;
import com.htc.videoengine.interfaces.ISourceNode;
import com.htc.videoengine.interfaces.ITopology;
import com.htc.videoengine.interfaces.IVisualSourceNode;
import com.htc.videoengine.source.ImageSource;

public class Mesh3DCutSource extends VideoCutSource {

	/**
	 * Stays -1 until preparePostNode adds the node; the getNode check on this id prevents adding a
	 * second one.
	 */
	protected int mMesh3DNodeId = -1;
	protected boolean mUnprocessed = false;

	public Mesh3DCutSource(ITopology controller, ScriptTimeline.Cut cut, long prevCutDuration, boolean unprocessed) {
		super(controller, cut, prevCutDuration);
		mUnprocessed = unprocessed;
		Log.i("Mesh3DCutSource", "construct 3DMesh source for unprocessed = " + unprocessed);
	}

	private void attachBitmapSourceProperty(final ImageSource imageSource , final ProjectScript.MediaItem source) {
		if(imageSource == null || source == null || source.dualProperty == null)
			return;
		// Both the processed and unprocessed mesh checks qualify. Items failing both get no
		// callback.
		boolean isMesh3DSource = VideoCutSource.is3DMeshSource(source) || VideoCutSource.is3DMeshUnprocessedSource(source);
		if (isMesh3DSource) {
			imageSource.setAttachFormatPropertyCallback(
		            new IVisualSourceNode.AttachFormatPropertyCallback(){
		                @Override
		                public void callback(ISourceNode that, VisualFormat format) {
                            Log.i("Mesh3DCutSource", " resolve the content of " + mCut.clips.get(0).mediaItem.filename + " " + mUnprocessed);
                            // mUnprocessed picks between the one-argument and two-argument
                            // resolveDepth, under the same property key.
                            if(!mUnprocessed) {
                                format.setProperty(-1431699456, Mesh3D.resolveDepth(source.filename));
                            } else {
                                format.setProperty(-1431699456, Mesh3D.resolveDepth(source.filename,true));
                            }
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

		// Storing the id on the media item lets prepare skip clips that already have a node.
		source.nodeId = mController.addNode(imageSource, clip.timelineBegin);
		return source.nodeId; 
	}	
	
	@Override
	public void prepare() throws Exception {
		// Skipping clips whose nodeId still resolves makes repeated prepare calls add nothing new.
		for (ScriptTimeline.Clip clip : mCut.clips) {
			if (mController.getNode(clip.mediaItem.nodeId) != null) {
				continue;
			}
			addClip(clip);
		}

		preparePostNode();
	}
	
	public void preparePostNode() throws Exception {
		if (mController.getNode(mMesh3DNodeId) != null) {
			return;
		}

		Mesh3D mesh3d = new Mesh3D();
		mesh3d.setDuration(mCut.duration);
		mesh3d.setName("3DMesh");

		mMesh3DNodeId = mController.addNode(mesh3d, mCut.timelineBegin);
		// The base pin is used because this class's override returns the Mesh3D id itself.
		mController.connect(super.getOutputPinId(0),  mMesh3DNodeId, 0);
	}	
	
	@Override
	public int getOutputPinId(int index) {
		// Returns -1 for no cut or an index past the clip count. Otherwise every index gets the
		// Mesh3D id, and a failed preparePostNode is printed, leaving the id, possibly -1.
		if (mCut == null || index > mCut.clips.size()) {
			return -1;
		}

		try {
			preparePostNode();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mMesh3DNodeId;
	}	
	
}
