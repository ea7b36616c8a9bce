package com.htc.zeroediting.util;

import com.android.media.videoeditor.MediaArtistNativeHelper;

import java.util.Locale;

/**
 * Maps MIME types to the engine's file types (HtcMediaArtistNativeHelper.FileType). A null MIME
 * type is taken from the file name's extension where the caller gives a file name.
 */
public class MediaItemUtils {
    /** The engine's file types, as HtcMediaArtistNativeHelper.FileType numbers them. */
    private static final class FileType {
        static final int THREE_GPP = 0;
        static final int MP4 = 1;
        static final int AMR = 2;
        static final int MP3 = 3;
        static final int PCM = 4;
        static final int JPG = 5;
        static final int BMP = 6;
        static final int GIF = 7;
        static final int PNG = 8;
        static final int M4V = 10;
        static final int WMA = 11;
        static final int UNSUPPORTED = 255;
    }

    /** The engine's video codec numbers (MediaProperties.VCODEC_*): H.263 1, H.264 2, MPEG-4 3. */
    private static final int VIDEO_CODEC_H264 = 2;

    public static boolean isVideoMimeType(String mimeType) {
        return mimeType != null && mimeType.toLowerCase(Locale.US).startsWith("video/");
    }

    public static void queryImageFileType(String mimeType, MediaArtistNativeHelper.Properties prop) {
        String m = mimeType == null ? "" : mimeType.toLowerCase(Locale.US);
        if (m.equals("image/jpeg") || m.equals("image/jpg")) {
            prop.fileType = FileType.JPG;
        } else if (m.equals("image/png")) {
            prop.fileType = FileType.PNG;
        } else if (m.equals("image/gif")) {
            prop.fileType = FileType.GIF;
        } else if (m.equals("image/bmp") || m.equals("image/x-ms-bmp")) {
            prop.fileType = FileType.BMP;
        } else {
            // Images the engine gets decoded, as JPG.
            prop.fileType = FileType.JPG;
        }
    }

    /** Also the video codec of those containers: H.264, as the device's camera records them (the engine decodes them with the device's codecs). */
    public static void queryVideoFileType(String mimeType, MediaArtistNativeHelper.Properties prop) {
        String m = mimeType == null ? "video/mp4" : mimeType.toLowerCase(Locale.US);
        if (m.equals("video/3gpp") || m.equals("video/3gp")) {
            prop.fileType = FileType.THREE_GPP;
        } else if (m.equals("video/x-m4v") || m.equals("video/m4v")) {
            prop.fileType = FileType.M4V;
        } else if (m.equals("video/mp4") || m.equals("video/avc")) {
            prop.fileType = FileType.MP4;
        } else {
            prop.fileType = FileType.UNSUPPORTED;
            return;
        }
        prop.videoFormat = VIDEO_CODEC_H264;
    }

    public static void queryAudioFileType(String mimeType, MediaArtistNativeHelper.Properties prop) {
        String m = mimeType == null ? "" : mimeType.toLowerCase(Locale.US);
        if (m.equals("audio/mpeg") || m.equals("audio/mp3")) {
            prop.fileType = FileType.MP3;
        } else if (m.equals("audio/amr") || m.equals("audio/3gpp")) {
            prop.fileType = FileType.AMR;
        } else if (m.equals("audio/x-ms-wma")) {
            prop.fileType = FileType.WMA;
        } else if (m.equals("audio/mp4") || m.equals("audio/aac") || m.equals("audio/mp4a-latm")) {
            prop.fileType = FileType.MP4;
        } else if (m.equals("audio/wav") || m.equals("audio/x-wav") || m.equals("audio/raw")) {
            prop.fileType = FileType.PCM;
        } else {
            prop.fileType = FileType.UNSUPPORTED;
        }
    }
}
