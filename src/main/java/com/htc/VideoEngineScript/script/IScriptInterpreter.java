/*
 * Declares the calls through which a caller hands a parsed project to a script interpreter: media
 * items, an audio track and script commands, then completion. It also carries outro, trim, layer
 * blending, export profile, theme, resource path, export mode and output surface settings. Only
 * the contract is given here, so the call order and behaviour rest with each implementation.
 */
package com.htc.VideoEngineScript.script;

import android.media.MediaFormat;
import android.view.Surface;

import com.htc.VideoEngineScript.script.ProjectScript.OutroInfo;
import com.htc.VideoEngineScript.script.ProjectScript.ScriptCommand;

import java.util.ArrayList;

public interface IScriptInterpreter {
    void addMediaItems(ArrayList<ProjectScript.MediaItem> mediaItemList);

    void addAudioTrack(ProjectScript.AudioTrack audioTrack);

    void addScriptCommands(ArrayList<ScriptCommand> scriptCommandList);

    void notifyScriptComplete();

    void setOutroInfo(OutroInfo outroInfo) throws Exception;

    /**
     * The signature allows an implementation to reject the trim with IllegalStateException, just
     * as setOutroInfo may throw any Exception.
     */
    void setTimelineTrimInfo(long trimStart, long trimEnd) throws IllegalStateException;
    
    MediaFormat getDefaultProfile(boolean isHBV); 
    
    void setLayerBlendingMethod(int[] method);
    
    void setExportProfile(MediaFormat video, MediaFormat audio);
    
    void setHTCThemeName(String themeName);

    void isHTCDevice(Boolean isHtc);

    void setResourcesPath(String string);

    void setSurface(Surface surface, int w, int h);

    void setExportMode(boolean enabled, String projectPath);

}
