package com.htc.album.AlbumMainChinaSense;

/** A host (fragment) of the China Sense layout whose scenes put the timeline's level switch in its menu. */
public interface IChinaSenseControlButton {
    boolean shouldAddSwitchActionMenu();
}
