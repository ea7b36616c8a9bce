/*
 * Builds a cut from two BokehSource nodes for the clip's file, one with the flag false and one
 * named blur with the flag true, joined by an AlphaBlend node. addClip creates the pair and
 * records both ids, and preparePostNode adds the blender and connects source 0 and source 1 to its
 * inputs 0 and 1. A callback on the first source runs face detection and sets property 65535 to
 * true when no faces are found and to false otherwise. getOutputPinId creates the blender on
 * demand and returns its id as the cut's output.
 */
package com.htc.VideoEngineScript.script.cutsource;

import android.graphics.RectF;
import android.util.Log;

import com.htc.VideoEngineScript.script.ProjectScript;
import com.htc.VideoEngineScript.script.ScriptTimeline;
import com.htc.htcvheffects.BokehSource;
import com.htc.videoengine.common.VisualFormat;
import com.htc.videoengine.interfaces.ISourceNode;
import com.htc.videoengine.interfaces.ITopology;
import com.htc.videoengine.interfaces.IVisualSourceNode;
import com.htc.videoengine.vtransform.AlphaBlend;

import java.util.ArrayList;

public class UFocusCutSource extends VideoCutSource {

	protected int mAlphaBlenderId = -1;
	/**
	 * Slot 0 holds the first source's id and slot 1 the blur source's. The two slots match the two
	 * blender inputs wired in preparePostNode.
	 */
	protected int[] mSourcePinIds = new int[2];

	public UFocusCutSource(ITopology controller, ScriptTimeline.Cut cut, long prevCutDuration) {
		super(controller, cut, prevCutDuration);
	}

	@Override
	protected int addClip(ScriptTimeline.Clip clip) throws Exception {
		// Once slot 0 resolves to a node, addClip adds nothing and returns that id, so later clips
		// in the same cut reuse the first pair.
		if (mController.getNode(mSourcePinIds[0]) != null) {
			return mSourcePinIds[0];
		}
		
		final ProjectScript.MediaItem source = clip.mediaItem;
		String path = source.filename;
		long time = clip.timelineBegin;
		long cutDur = clip.duration;

		final BokehSource temp = new BokehSource(source.filename, false, 1920, 1080, false);
		temp.setName(path);
		temp.setDuration(cutDur);
		temp.setAttachFormatPropertyCallback(new IVisualSourceNode.AttachFormatPropertyCallback() {
			@Override
			public void callback(ISourceNode that, VisualFormat format) {
				// The size check requires findHumanFacesRect to return a list, which may be empty.
				// Zero faces sets the property to true.
				ArrayList<RectF> facesRect = findHumanFacesRect(source.filename, temp.getInternalBitmap());
				if(facesRect.size() == 0) {
					Log.i("UFocus","UFocusCutSource disable, find face: " + facesRect.size());
					format.setProperty(65535, true);
				} else {
					Log.i("UFocus","UFocusCutSource enable, find face: " + facesRect.size());
					format.setProperty(65535, false);
				}
			}
		});

		source.nodeId = mController.addNode(temp, time);
		mSourcePinIds[0] = source.nodeId;
		// nodeIds keeps both ids, while nodeId ends up holding the blur node's id, which is
		// returned and which prepare checks.
		source.nodeIds[0] = source.nodeId;
		
		BokehSource blur = new BokehSource(source.filename, true, 1920, 1080, false);
		blur.setName(path);
		blur.setDuration(cutDur);
		source.nodeId = mController.addNode(blur, time);
		mSourcePinIds[1] = source.nodeId;
		source.nodeIds[1] = source.nodeId;

		return source.nodeId; 
	}	

	@Override
	public void prepare() throws Exception {
		for (ScriptTimeline.Clip clip : mCut.clips) {
			if (mController.getNode(clip.mediaItem.nodeId) != null) {
				// When the clip's node still exists, both ids are restored from the media item so
				// the blender connects to the existing pair.
				mSourcePinIds[0] = clip.mediaItem.nodeIds[0];
				mSourcePinIds[1] = clip.mediaItem.nodeIds[1];
				continue;
			}
			addClip(clip);
		}

		preparePostNode();
	}

	protected int getSourceNodeId(int index) {
		// Returns -1 for indexes outside 0 and 1.
		if (index < 0 || index >= mSourcePinIds.length) {
			return -1;
		}
		return mSourcePinIds[index];
	}

	public void preparePostNode() throws Exception {
		if (mController.getNode(mAlphaBlenderId) != null) {
			return;
		}

		AlphaBlend alphablender = new AlphaBlend();
		alphablender.setDuration(mCut.duration);
		alphablender.setSTMatrix(AlphaBlend.FLIP_MATRIX);
		mAlphaBlenderId = mController.addNode(alphablender, mCut.timelineBegin);

		for (int i = 0 ; i < mSourcePinIds.length; i ++) {
			// Checks the existing link so no input gets a second connection.
			if (!mController.isConnected(getSourceNodeId(i), mAlphaBlenderId, i)) {
				mController.connect(getSourceNodeId(i), mAlphaBlenderId, i);
			}
		}
	}    

	@Override
	public int getOutputPinId(int index) {
		// Returns -1 for no cut or an index past the clip count. Otherwise every index gets the
		// blender id, and a failed preparePostNode is printed, leaving the id, possibly -1.
		if (mCut == null || index > mCut.clips.size()) {
			return -1;
		}

		try {
			preparePostNode();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mAlphaBlenderId;

	}

}
