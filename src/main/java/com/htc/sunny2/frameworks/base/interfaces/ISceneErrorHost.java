package com.htc.sunny2.frameworks.base.interfaces;

/**
 * A host with an error scene: its scenes report how much they have to show, and the host replaces
 * a scene that has nothing with its error (or parent) scene.
 */
public interface ISceneErrorHost {
    /** param: a Bundle whose scene_error_report is the count of what the scene shows (0: nothing). */
    void onReportSceneErrorCheck(String sceneIdentity, Object param);

    boolean enableErrorScene();

    boolean isInErrorScene();
}
