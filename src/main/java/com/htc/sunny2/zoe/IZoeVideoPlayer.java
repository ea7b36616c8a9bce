package com.htc.sunny2.zoe;

import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.TextureView;

/**
 * A player of Zoe videos inside the gallery's views: it draws on a texture view, plays the video a
 * bundle describes, and tells its playback callback when play starts and stops.
 */
public interface IZoeVideoPlayer {
    boolean init(TextureView textureView, SurfaceTexture surfaceTexture, IZoeTextureOwner callback);

    void destroy();

    boolean playZeroVideo(Bundle zoeVideo);

    boolean PlayVideo(String path);

    void StopVideoAsCompletion();

    void muteZeroVideo(boolean isMute);

    void setZoeVideoPlaybackCallback(IZoeVideoPlaybackCallback callback);

    void StopVideo(boolean stopOutside);

    boolean update2DUVSetup(int width, int height);

    void setDuration(int duration);
}
