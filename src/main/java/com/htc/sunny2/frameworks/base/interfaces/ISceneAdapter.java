package com.htc.sunny2.frameworks.base.interfaces;

/**
 * The data adapter of a scene; scenes of one task may share one (SceneAdapterShareManager).
 */
public interface ISceneAdapter {
}
