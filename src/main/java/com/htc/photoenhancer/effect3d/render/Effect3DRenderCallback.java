package com.htc.photoenhancer.effect3d.render;

/** What an effect renderer tells its screen: the first frame is drawn, a save has finished. */
public interface Effect3DRenderCallback {
    void OnFirstFrameDrawn();

    void OnFileSaveFinished(boolean success, String filePath, int saveType);
}
