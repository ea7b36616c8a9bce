package com.htc.albumplugin.interfaces;

/**
 * A plugin tab's fragment: the tab host tells it when its tab leaves and regains the front, which
 * a fragment's own pause and resume do not report while the host stays in front.
 */
public interface ITabFragmentControl {
    void onTabSendToBackground();

    void onTabSendToForeground();
}
