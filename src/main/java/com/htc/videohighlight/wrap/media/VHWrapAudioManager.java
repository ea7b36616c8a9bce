/*
 * Presents an audio-manager style API whose constructor and volume-panel setter do nothing with
 * their arguments.
 */
package com.htc.videohighlight.wrap.media;

import android.content.Context;

import java.util.HashMap;

public class VHWrapAudioManager {
    
    public VHWrapAudioManager(Context contex){
    }
    
    public void setVolumePanelParameters(HashMap<String, Byte> params) {
    }
}
