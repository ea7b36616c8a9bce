/*
 * Shows the system volume panel while stepping the music stream volume down, up or not at all. The
 * instance path first rebuilds a map of volume-panel parameters from the display rotation, hands
 * the map to the wrapper audio manager, then adjusts STREAM_MUSIC with the show-UI and vibrate
 * flags. The static path uses no parameters and calls the suggested-stream adjustment on a
 * caller-supplied context. The map and the cached rotation are shared state: the map is rebuilt
 * only when the rotation changes, so calls at the same rotation reuse the last map.
 */
package com.htc.zeroediting.ui;

import android.content.Context;
import android.media.AudioManager;
import android.view.Surface;

import com.htc.videohighlight.wrap.media.VHWrapAudioManager;

import java.util.HashMap;

public class AudioHelper {
    
    /**
     * Style codes for the popup methods; any value other than LOWER and RAISE, VOLUME_SAME
     * included, falls to the default branch, which shows the panel without changing the volume.
     */
    public static final int VOLUME_LOWER = -1;
    public static final int VOLUME_RAISE = 1;
    public static final int VOLUME_SAME = 0;
    
    /**
     * Rotation the map was last built for. It starts at NOT_INITIALIZE (-1), which equals no
     * Surface rotation constant, so the first update always builds the map.
     */
    private int mKeepRotation;
    private final int NOT_INITIALIZE = -1;
    private AudioManager mAudioManager;
    private VHWrapAudioManager mWrapAudioManager = null;
    private HashMap<String, Byte> mVolumePanelParameters = null;
    private Context mContext;


    public AudioHelper(Context context) {
        mKeepRotation = NOT_INITIALIZE; 
        mContext = context;
        mWrapAudioManager = new VHWrapAudioManager(context);
        mVolumePanelParameters = new HashMap<String, Byte>();
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Rebuilds only when rotation differs from mKeepRotation. It clears the map, stores a
     * screen-mode byte chosen by rotation (0 and 180 share one value) and then adds the layout
     * byte. An unrecognised rotation leaves only the layout entry but is still cached, so
     * repeating it changes nothing.
     */
    public void updateVolumeScreenMode(final int rotation){
        if (mVolumePanelParameters == null)
        {            
        }

        if (mVolumePanelParameters != null &&mKeepRotation != rotation) {
            mVolumePanelParameters.clear();
            switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                mVolumePanelParameters.put("volumepanel_key_screen_mode", new Byte((byte) 0));
                break;
            case Surface.ROTATION_90:
                mVolumePanelParameters.put("volumepanel_key_screen_mode", new Byte((byte) 1));
                break;
            case Surface.ROTATION_270:
                mVolumePanelParameters.put("volumepanel_key_screen_mode", new Byte((byte) 3));
                break;
            default:
                break;
            }
            mVolumePanelParameters.put("volumepanel_key_layout", new Byte((byte) 3));
            mKeepRotation = rotation;
        }
    }
    
    /**
     * Nothing happens unless both managers exist. The parameters are pushed before the volume call
     * that raises the panel.
     */
    public void popupBottomVolumePanel(final int style, final int rotation){
        if (mAudioManager != null && mWrapAudioManager != null){                       
            updateVolumeScreenMode(rotation);
            mWrapAudioManager.setVolumePanelParameters(mVolumePanelParameters);
            int flags = AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_VIBRATE;
            switch(style){
            case VOLUME_LOWER:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, flags);
                break;
            case VOLUME_RAISE:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, flags);
                break;
            default:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, flags);
                break;
            }
        }
    }
    
    /**
     * Needs no instance and sends no panel parameters; the system adjusts its suggested stream,
     * with STREAM_MUSIC as the fallback.
     */
    public static void popupVolumePanel(final Context context, final int style){
        AudioManager sysAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (sysAudioManager != null){                       
            int flags = AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_VIBRATE;
            switch(style){
            case VOLUME_LOWER:
                sysAudioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_LOWER, AudioManager.STREAM_MUSIC, flags);
                break;
            case VOLUME_RAISE:
                sysAudioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_RAISE, AudioManager.STREAM_MUSIC, flags);
                break;
            default:
                sysAudioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_SAME, AudioManager.STREAM_MUSIC, flags);
                break;
            }
        }
    }

}
