// Stand-in for the platform video editor (com.android.media.videoeditor): the device's input limits.
package com.android.media.videoeditor;

public class VideoEditorProfile {
    public int maxInputVideoFrameWidth = 3840;
    public int maxInputVideoFrameHeight = 2160;
    public int maxOutputVideoFrameWidth = 1920;
    public int maxOutputVideoFrameHeight = 1080;

    public static VideoEditorProfile get() {
        return new VideoEditorProfile();
    }
}
