package com.htc.sunny2.frameworks.base.interfaces;

/**
 * The animations a scene plays on its main view when it enters or leaves; a scene hands one to
 * its container (onCreateSceneAnimation), or null for none.
 */
public interface ISceneAnimation {
}
