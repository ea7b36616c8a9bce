package com.htc.zeroediting.service;

/**
 * The background music of a theme: its id names the theme whose music file is played
 * (FileUtils.getAudioTrackFilename).
 */
public class MovieAudioTrack {
    private final int mRawResourceId;

    public MovieAudioTrack(int rawResourceId) {
        mRawResourceId = rawResourceId;
    }

    public int getRawResourceId() {
        return mRawResourceId;
    }
}
