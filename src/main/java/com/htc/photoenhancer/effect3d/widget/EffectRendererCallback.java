package com.htc.photoenhancer.effect3d.widget;

/** What the foregrounder surface view tells its screen: the first frame is drawn, an image is saved. */
public interface EffectRendererCallback {
	void OnFirstFrameDrawn();

	void OnImageSaveCompleted(boolean success, String savedPath);
}
