package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;

import com.htc.lib1.cc.widget.HtcImageButton;

/**
 * The edit button on a video highlights item of the timeline: it opens the highlight in the editor.
 */
public class TimelineZoeEditorButton extends HtcImageButton {
    public TimelineZoeEditorButton(Context context) {
        super(context);
    }
}
