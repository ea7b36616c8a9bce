/*
 * Builds the graph for a cut whose media has a depth map: two BokehSource nodes are made from the
 * same file, and only the second runs face detection when its format is attached. preparePostNode
 * then sends the second source through a Blur into input 0 of an AlphaBlend and the first into
 * input 1. addClip must run first, because the wiring reads the source ids it stores in the
 * inherited pin array, and every step checks the topology so repeated calls add nothing twice.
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
import com.htc.videoengine.vtransform.Blur;

import java.util.ArrayList;

public class UFocusUnprocessedCutSource extends UFocusCutSource {

	/**
	 * Holds -1 until preparePostNode stores the id that addNode returns for the blur stage.
	 */
	protected int mBlurNodeId = -1;
	
	public UFocusUnprocessedCutSource(ITopology controller, ScriptTimeline.Cut cut, long prevCutDuration) {
		super(controller, cut, prevCutDuration);
	}

	@Override
	protected int addClip(ScriptTimeline.Clip clip) throws Exception {
		final int retNodeID;
		
		// Both sources are created together, keyed on whether the first pin's node still exists;
		// when it does, nothing is added and the first pin's id is returned.
		if (mController.getNode(mSourcePinIds[0]) == null) {
			final ProjectScript.MediaItem source = clip.mediaItem;
			final String sourcePath = source.filename;
			long duration = clip.duration;
			final BokehSource sourceNormal = new BokehSource(source.filename, false, 1920, 1080, true);
			sourceNormal.setName(sourcePath);
			sourceNormal.setDuration(duration);

			source.nodeId = mController.addNode(sourceNormal, clip.timelineBegin);
			mSourcePinIds[0] = source.nodeId;
			source.nodeIds[0] = source.nodeId;
			final BokehSource sourceFace = new BokehSource(source.filename, true, 1920, 1080, true);
			sourceFace.setName(sourcePath);
			sourceFace.setDuration(duration);
			// Sets format property 65535 to true when no face is found and to false otherwise; a
			// file already scanned is answered from the shared face cache.
			sourceFace.setAttachFormatPropertyCallback(new IVisualSourceNode.AttachFormatPropertyCallback(){
				@Override
				public void callback(ISourceNode that, VisualFormat format) {
					ArrayList<RectF>faceinfo = findHumanFacesRect(source.filename, sourceFace.getInternalBitmap());
					if( faceinfo.size() == 0 ){
						Log.i("UFocus", "UFocusUnprocessedCutSource disable, find face: " + faceinfo.size());
						format.setProperty(65535, true);
					}
					else{
						Log.i("UFocus", "UFocusUnprocessedCutSource enable, find face: " + faceinfo.size());			
						format.setProperty(65535, false);
					}
				}
			});
			
			source.nodeId = mController.addNode(sourceFace, clip.timelineBegin);
			mSourcePinIds[1] = source.nodeId;
			source.nodeIds[1] = source.nodeId;
			retNodeID = source.nodeId;
		} else {
			retNodeID = mSourcePinIds[0];
		}
		
		return retNodeID;
	}

	@Override
	public void preparePostNode() throws Exception {
		if (mController.getNode(mBlurNodeId) == null) {
			Blur blur = new Blur();
			blur.setDuration(mCut.duration);
			blur.setSTMatrix(AlphaBlend.FLIP_MATRIX);
			mBlurNodeId = mController.addNode(blur, mCut.timelineBegin);
		}

		if (mController.getNode(mAlphaBlenderId) == null) {
			AlphaBlend alphablender = new AlphaBlend();
			alphablender.setDuration(mCut.duration);
			alphablender.setSTMatrix(AlphaBlend.FLIP_MATRIX);
			mAlphaBlenderId = mController.addNode(alphablender, mCut.timelineBegin);
		}

		// Connection order fixes the roles: pin 1's source is blurred into blender input 0, while
		// pin 0's source goes unblurred into input 1.
		if (!mController.isConnected(getSourceNodeId(1), mBlurNodeId, 0)) {
			mController.connect(getSourceNodeId(1), mBlurNodeId, 0);
		}

		if (!mController.isConnected(mBlurNodeId, mAlphaBlenderId, 0)) {
			mController.connect(mBlurNodeId, mAlphaBlenderId, 0);
		}

		if (!mController.isConnected(getSourceNodeId(0), mAlphaBlenderId, 1)) {
			mController.connect(getSourceNodeId(0), mAlphaBlenderId, 1);	//normal source
		}
	}


}
