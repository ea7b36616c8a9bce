package com.htc.sunny2.frameworks.base.interfaces;

/**
 * How an activity wants its status bar drawn.
 */
public interface IStatueBarConfig {
    boolean enableStatusBarTranslucent();
    boolean enableMultiLayerWindowBackground();
}
