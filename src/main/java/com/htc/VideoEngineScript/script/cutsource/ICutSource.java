/*
 * Defines what each cut builder offers: its cut, a prepare step that adds its nodes, linking its
 * output to a given input pin, a retirement check and a shared face cache.
 */
package com.htc.VideoEngineScript.script.cutsource;

import android.graphics.RectF;
import android.util.LruCache;

import com.htc.VideoEngineScript.script.ScriptTimeline;

import java.util.ArrayList;
import java.util.List;

public interface ICutSource {

	public ScriptTimeline.Cut getCutObject();
	public void prepare() throws Exception;
	public void connectTo(int inPinId) throws Exception;
	public boolean needRetire(List<Integer> retiredPluginIds);
    public void setFaceCache(LruCache<String, ArrayList<RectF>> faceCache);

}
