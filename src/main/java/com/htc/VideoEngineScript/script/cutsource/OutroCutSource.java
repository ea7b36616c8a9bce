/*
 * Builds the closing cut by placing a single ZeroOutroSource per clip into the topology, sized
 * from the OutroInfo and loading its default icon from the given resource path. It inherits
 * prepare and output wiring from VideoCutSource.
 */
package com.htc.VideoEngineScript.script.cutsource;

import com.htc.VideoEngineScript.script.ProjectScript;
import com.htc.VideoEngineScript.script.ScriptTimeline;
import com.htc.VideoEngineScript.script.ZeroSource.ZeroOutroSource;
import com.htc.videoengine.interfaces.ITopology;

public class OutroCutSource extends VideoCutSource {

	protected ProjectScript.OutroInfo mOutroInfo = null;
	protected String mResourcesPath = null;

	public OutroCutSource(ITopology controller, ScriptTimeline.Cut cut, ProjectScript.OutroInfo info, String resPath, long prevCutDuration) {
		super(controller, cut, prevCutDuration);
		mOutroInfo = info;
		mResourcesPath = resPath;
	}

	@Override
	protected int addClip(ScriptTimeline.Clip clip) throws Exception {
		ProjectScript.MediaItem source = clip.mediaItem;
		long cutDur = clip.duration;
		// Only the clip's duration and timeline start are used; the media item serves to record
		// the node id. The resource path is set before the engine prepares the source, and
		// mOutroInfo must be non-null.
		ZeroOutroSource outroSource = new ZeroOutroSource(mOutroInfo, mOutroInfo.outroWidth, mOutroInfo.outroHeight, true);
		outroSource.setResourcePath(mResourcesPath);
		outroSource.setName("OutroSource");
		outroSource.setDuration(cutDur);
		source.nodeId = mController.addNode(outroSource, clip.timelineBegin);
		return source.nodeId; 
	}
}
