/*
 * Switches a video's audio session between sound effects. A static table lists the effects this
 * device supports: surround always, plus SRS and HTC 5.1 by capability bits. Helpers walk that
 * table to pick the next effect, its toast string and whether it can be used now. setStreamStatus
 * and triggerCodec turn the stream effect on or off and apply an effect, using audio parameters
 * and, for SRS or HTC 5.1, a BassBoost bound to the session. The chosen effect is saved in shared
 * preferences through storeCodec and read back by getStoredCodec.
 */
package com.htc.album;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.audiofx.BassBoost;
import android.util.Log;

import java.util.ArrayList;

//This code make play video with special audio effect
//it is implemented by dolby or SRS library
public class VideoSoundEffectHelper {
	private static final String LOG_TAG = "VideoSoundEffectHelper";
	private static final String AudioEffectStreamParameter = "active_ap=Video;sound_effect_enable=";
	private static final String AudioEffectCodecParameter = "active_ap=Video;dolby_srs_eq=";
	private static final String PARAM_SRSFX_SIDECHAIN_PREFIX = "srsfx_sidechain=";
	private static final String PARAM_SRSFX_SIDECHAIN_SRS = ",trumedia,/system/etc/soundimage/srsfx_trumedia_movie.cfg";
	private static final String PARAM_SRSFX_SIDECHAIN_HTC51 = ",trumedia,/system/etc/soundimage/srsfx_trumedia_51.cfg";
	private static final String PERFERENCE_FILE_PREFIX = "video_sound_effect";
	private static final String PERFERENCE_FIELD_STOREDEFFECT = "effect_idx";
	
	// stream
	public static final int SOUND_EFFECT_STATE_OFF = 0;
	public static final int SOUND_EFFECT_STATE_ON = 1;

	/**
	 * Starts OFF; setStreamStatus sends a parameter only when this value changes.
	 */
	private int mSoundEffectStatus;
	
	// codec(private api)
	private static final int SOUND_EFFECT_NONE = -1; 
	public static final int SOUND_EFFECT_SURROUND = 0;
	public static final int SOUND_EFFECT_SRS = 1;
	public static final int SOUND_EFFECT_HTC51 = 2;
	public static final int SOUND_EFFECT_DOLBY = 3;

	/**
	 * Starts at SOUND_EFFECT_NONE, so the first triggerCodec call with any real effect always
	 * applies it.
	 */
	private int mEffectIdx;
	// effects this device supports, each as {effect, toast string resource}
	private static int[][] SUPPORT_EFFECTS;

	/**
	 * At most one of these is held at a time, because triggering either effect releases the other.
	 */
	private BassBoost mHTC51;
	private BassBoost mSRS;
	
	private int mAudioSessionId = 0;
	private Context mContext;
	private AudioManager mAudioManager;
	private SharedPreferences mPreference;
	
	static {
		// Surround is always the first entry, so the table is never empty and index 0 is a valid
		// fallback for the lookups below. Dolby is never added.
		int nSupport = Constants.getVideoEffectSupport();
		ArrayList<int[]> arrayList = new ArrayList<int[]>();
		arrayList.add(new int[]{SOUND_EFFECT_SURROUND, R.string.sound_effect_toast_general_on});
		// bit 1: SRS supported
		if( (nSupport & 1)==1)
		{
			arrayList.add(new int[]{SOUND_EFFECT_SRS, R.string.sound_effect_toast_srs_on});
		}
		// bit 2: HTC 5.1 supported
		if( (nSupport & 2)==2)
		{
			arrayList.add(new int[]{SOUND_EFFECT_HTC51, R.string.sound_effect_toast_htc51_on});
		}
		SUPPORT_EFFECTS = arrayList.toArray(new int[1][]);		
	}
	
	/**
	 * Example: effect SRS with session 7 gives the sidechain prefix, then 7, then the SRS config
	 * suffix. Any other effect gives only the prefix and id, which triggerCodec sends to revert
	 * the sidechain.
	 */
	private static String buildParameter(int effect, int id)
	{
		StringBuilder builder = new StringBuilder();
		builder.append(PARAM_SRSFX_SIDECHAIN_PREFIX).append(id);
		switch(effect)
		{
		case SOUND_EFFECT_SRS:
			builder.append(PARAM_SRSFX_SIDECHAIN_SRS);
			break;
		case SOUND_EFFECT_HTC51:
			builder.append(PARAM_SRSFX_SIDECHAIN_HTC51);
			break;
		default:
			break;
		}
		return builder.toString();
	}

	private static String getPerferenceName()
	{
		return PERFERENCE_FILE_PREFIX;
	}

	public VideoSoundEffectHelper(Context context, int audioSession)
	{
		mContext = context;
		mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		mPreference = context.getSharedPreferences(getPerferenceName(), Context.MODE_PRIVATE);
		mAudioSessionId = audioSession;
		mEffectIdx = SOUND_EFFECT_NONE;
		mSoundEffectStatus = SOUND_EFFECT_STATE_OFF;
	}

	/**
	 * Disables the effect before releasing it and clears the field, so a later trigger creates a
	 * fresh instance; does nothing when none is held.
	 */
	private void releaseSRS() {
		if(mSRS != null)
		{
			mSRS.setEnabled(false);
			mSRS.release();
			mSRS = null;
		}
	}

	private void releaseHTC51() {
		if(mHTC51 != null)
		{
			mHTC51.setEnabled(false);
			mHTC51.release();
			mHTC51 = null;
		}	
	}

	/**
	 * Repeating the same status does nothing.
	 * Turning off also resets the codec to none.
	 */
	void setStreamStatus(int status) {
		if (mSoundEffectStatus != status) {
			String arg = "";
			if (status == SOUND_EFFECT_STATE_ON) {
				arg = "on";
			} else {
				arg = "off";
				// When switching from ON to OFF the field still reads ON here, so the
				// setStreamStatus(ON) inside triggerCodec does nothing. The field is updated only
				// after this call returns.
				triggerCodec(SOUND_EFFECT_NONE);
			}
			mSoundEffectStatus = status;
			AudioSystem.setParameters(AudioEffectStreamParameter + arg);
			Log.i(LOG_TAG, "try to enable stream status with cmd=" + arg);
		}
	}

	/**
	 * Acts only when the effect changes, and first turns the stream effect on. SRS or HTC 5.1
	 * releases the other BassBoost and creates its own on first use, with the sidechain pointed at
	 * that effect's config. It then restores the plain sidechain and sets the maximum strength of
	 * 1000. Dolby and surround release both; Dolby also sets the codec parameter, and NONE takes
	 * the default branch.
	 */
	void triggerCodec(int effect) {	
        if (mEffectIdx != effect) {
			setStreamStatus(SOUND_EFFECT_STATE_ON);
			String revertParameter = buildParameter(SOUND_EFFECT_NONE, mAudioSessionId);
			String info = "";
			switch (effect) {
			case SOUND_EFFECT_SRS:
				releaseHTC51();
				if (mSRS == null) {
					// set sidechain first
					mAudioManager.setParameters(buildParameter(effect, mAudioSessionId));
					mSRS = new BassBoost(0, mAudioSessionId);
					mAudioManager.setParameters(revertParameter);
					mSRS.setStrength((short) 1000);	
				}
				mSRS.setEnabled(true);
				info = "EFFECT_SRS";
				break;
			case SOUND_EFFECT_HTC51:
				releaseSRS();
				if (mHTC51 == null) {
					// set sidechain first
					mAudioManager.setParameters(buildParameter(effect, mAudioSessionId));				
					mHTC51 = new BassBoost(0, mAudioSessionId);
					mAudioManager.setParameters(revertParameter);
					mHTC51.setStrength((short)1000);
				}
				mHTC51.setEnabled(true);
				info = "EFFECT_HTC51";
				break;
			case SOUND_EFFECT_DOLBY:
				releaseSRS();
				releaseHTC51();
				AudioSystem.setParameters(AudioEffectCodecParameter + "Dolby");
				info = "EFFECT_DOLBY";
				break;
			case SOUND_EFFECT_SURROUND:
				// set all flags off
			default:
				releaseSRS();
				releaseHTC51();
				info = "EFFECT_SURROUND";
				break;
			}

			mEffectIdx = effect;
			Log.i(LOG_TAG, "try to play codec with cmd=" + info);
		}
    }
	
	/**
	 * Returns the effect after now in the table, wrapping to the first; an effect not in the table
	 * also yields the first. Example with surround, SRS and HTC 5.1: now HTC 5.1 gives index 3,
	 * which wraps to 0, so surround.
	 */
	int getNextRecommendffect(int now)
	{
		int nLenth = SUPPORT_EFFECTS.length;
		int index = 0;
    	for(int i=0;i<nLenth;++i)
    	{
			if(SUPPORT_EFFECTS[i][0] == now)
			{
				index = i+1;
			}
    	}
    	
    	if(index >= nLenth)
    	{
    		index = 0;
    	}
		return SUPPORT_EFFECTS[index][0];
	}
	
	int numSupportCodec()
	{
		return SUPPORT_EFFECTS.length;
	}
	
	/**
	 * Returns 0 for Dolby or any unknown effect.
	 */
	int getIconResource(Context context, int effect) {
		int id = 0;
		switch (effect) {
		case SOUND_EFFECT_SURROUND:
            id = R.drawable.common_icon_surround_rest;
			break;
		case SOUND_EFFECT_SRS:
            id = R.drawable.common_icon_srs_rest;
			break;
		case SOUND_EFFECT_HTC51:
            id = R.drawable.common_icon_srs51_rest;
			break;
		default:
			break;
		}

		return id;
	}
	
	/**
	 * An effect not in the table falls back to the first entry's string, the surround toast.
	 */
	int getSettingStringResource(int effect)
    {
    	int nLenth = SUPPORT_EFFECTS.length;
    	int index = 0;
    	for(int i=0;i<nLenth;++i)
    	{
			if(SUPPORT_EFFECTS[i][0] == effect)
			{
				index = i;
			}
    	}
    	return SUPPORT_EFFECTS[index][1];
    }

	/**
	 * Defaults to surround when nothing has been stored.
	 */
	int getStoredCodec() {
		int effect = mPreference.getInt(PERFERENCE_FIELD_STOREDEFFECT, SOUND_EFFECT_SURROUND);
		return effect;
	}

    /**
     * commit writes the preference synchronously before returning.
     */
    void storeCodec(int effect)
    {
    	SharedPreferences.Editor preEditor = mPreference.edit();
    	preEditor.putInt(PERFERENCE_FIELD_STOREDEFFECT, effect);
    	preEditor.commit();
    }
    
    /**
     * An effect missing from the table is rejected first, which covers Dolby. Surround and SRS are
     * then always usable; HTC 5.1 needs a wired headset, or a Bluetooth headset that is not a car
     * kit.
     */
    boolean isEnabled(Context context, int effect) {
		boolean valid = false;
		int nLenth = SUPPORT_EFFECTS.length;
    	for(int i=0;i<nLenth;++i)
    	{
			if(SUPPORT_EFFECTS[i][0] == effect)
			{
				valid = true;
			}
    	}
		if (!valid)
			return false;
		switch (effect) {
		case SOUND_EFFECT_SURROUND:
			return true;
		case SOUND_EFFECT_SRS:
			return true;
		case SOUND_EFFECT_HTC51:
			valid = false;
			if (HeadSetHelper.isHeadsetPlugged()) {
				valid = true;
			}
			if (HeadSetHelper.isBTHeadsetPlugged(context)) {
				if (!HeadSetHelper.isBTHeadsetCarkit(context)) {
					valid = true;
				}
			}
			return valid;
		}
		return false;
    }
};
