package com.htc.album.picker.timeline;

import com.htc.album.TabPluginDevice.timeline.TimelineScene2D;

/**
 * The base of the pickers' timeline scenes: the device's timeline, whose events' taps are the
 * picker's (PickerFolderHelper.onItemSelected).
 */
public abstract class PickerTimelineBaseScene extends TimelineScene2D {

    /** The scene's own title (the timeline's), shown when the caller names none. */
    protected String getSceneActionBarTitle() {
        return super.onUpdateActionBarTitle();
    }
}
