package com.htc.sunny2.frameworks.base.interfaces;

/**
 * A scene on a level of a pinch ladder (e.g. years, events, photos): the scenes a pinch goes to
 * (null: none that way).
 */
public interface ISceneLevel {
    String getPreviousScene();

    String getNextScene();
}
