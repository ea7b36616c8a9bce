package com.htc.album.TabPluginDevice.timeline;

import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcListItem2LineText;

/**
 * View holder, used to improve performance of ListView by reusing views
 */
class ViewHolder {
    /**
     * Both fields stay null until getView fills them for the auto-retrieve row.
     */
    HtcListItem2LineText mText = null;
    HtcCheckBox mCheckBox = null;
    
    ViewHolder() {
    }
}
