/*
 * Hook contract through which a topology is set up and driven: lifecycle notifications, separate
 * visual and audio prepare and schedule hooks, retire notices that carry node ids, and the overall
 * duration.
 */
package com.htc.videoengine.interfaces;

import java.util.List;

public interface IInterpreter {
	public void onInit(ITopology topology) throws Exception;

	public void onRelease(ITopology topology);

	public void onPrepared(ITopology topology);

	public void onStopped(ITopology topology);

	public void onSuspended(ITopology topology);

	public void onResumed(ITopology topology);

	public void onError(ITopology topology, Exception error);

	public void onVisualPrepare(ITopology topology) throws Exception;

	public void onAudioPrepare(ITopology topology) throws Exception;

	/**
	 * The visual and audio schedule hooks are separate; each receives the topology, a time value
	 * and a seek flag, and returns a boolean.
	 */
	public boolean onVisualSchedule(ITopology topology, long second, boolean bSeek) throws Exception;

	public boolean onAudioSchedule(ITopology topology, long second, boolean bSeek) throws Exception;

	/**
	 * The ids are the int node ids also used by INode.getID and by ITopology.getNode and
	 * removeNode.
	 */
	public void onVisualRetire(ITopology topology, List<Integer> nodeIDs) throws Exception;

	public void onAudioRetire(ITopology topology, List<Integer> nodeIDs) throws Exception;

	public long getDuration() throws Exception;
}
