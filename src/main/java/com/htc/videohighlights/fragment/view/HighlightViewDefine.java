package com.htc.videohighlights.fragment.view;

/**
 * The base of HighlightViewManager.
 */
public abstract class HighlightViewDefine {
}
