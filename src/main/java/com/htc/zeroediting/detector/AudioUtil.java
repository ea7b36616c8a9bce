/*
 * Runs static checks on an audio file before use. isSuppotAudio() filters by file extension, MIME
 * type, AAC container signature, MP3 sample rate and a 15-second minimum. checkAudioProperty()
 * turns a rejection into a toast on the UI thread and a null path. getAudioDuration() and
 * getDurationString() give a whole-second duration and its mm:ss text. isSuppotAudio() also stores
 * the probed MIME type and duration in static fields returned by getMusicMime() and
 * getMusicDuration(), so those reflect the last file probed and are shared by all callers.
 */
package com.htc.zeroediting.detector;

import android.app.Activity;
import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.widget.Toast;

import com.htc.zeroediting.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AudioUtil {
    private static String LOGTAG = "AudioUtil";

    /**
     * Result codes of isSuppotAudio(); checkAudioProperty() compares against the two negative
     * ones, and getAudioDuration() reuses -1 for failure.
     */
    public static int SUCCESS = 0;
    public static int ERROR_NOSUPPORT_FORMAT = -1;
    public static int ERROR_TOO_SHORT = -2;

    /**
     * Seconds, compared with the duration as a float, so 14.9 s counts as too short.
     */
    private static int MIN_DURATION = 15; // 15second
    /**
     * Set by isSuppotAudio() as soon as the format is read and before any rejection, so a rejected
     * file can still leave its values here.
     */
    private static String mMime = null;
    private static long mMusicDurationUs = 0;

    protected static final Logger LOG = Logger.getLogger(AudioUtil.class.getName());

    /**
     * Each check returns at once, so an unsupported file that is also short reports
     * ERROR_NOSUPPORT_FORMAT; every exception, including a missing format key, maps to that code
     * too.
     */
    public static int isSuppotAudio(String path) {

        Log.d(LOGTAG, "path: " + path);

        MediaExtractor extractor = null;
        // The extension test is case-insensitive under the default locale; the MIME checks below
        // must still agree with it.
        if (!path.toLowerCase(Locale.getDefault()).endsWith(".mp3") &&
                !path.toLowerCase(Locale.getDefault()).endsWith(".m4a") &&
                !path.toLowerCase(Locale.getDefault()).endsWith(".aac") &&
                !path.toLowerCase(Locale.getDefault()).endsWith(".mp4") &&
                !path.toLowerCase(Locale.getDefault()).endsWith(".wma")) {
            return ERROR_NOSUPPORT_FORMAT;
        }
        try {
			extractor = new MediaExtractor();
			extractor.setDataSource(path);
            Log.d(LOGTAG, "path: " + path);
            MediaFormat format = extractor.getTrackFormat(0);

            long duration = format.getLong(MediaFormat.KEY_DURATION);
            mMusicDurationUs = duration;
            Log.d(LOGTAG, "duration: " + (float) duration / 1000000);
            String type = format.getString(MediaFormat.KEY_MIME);
            mMime = type;

            Log.d(LOGTAG, "mime type: " + type);
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            Log.d(LOGTAG, "sampleRate: " + sampleRate);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            Log.d(LOGTAG, "channels: " + channels);

            if (!type.equals("audio/mpeg")
                    && !type.equals("audio/mp4a-latm")
                    && !type.equals("audio/aac-adts")
                    && !type.equals("audio/x-ms-wma")) {
                return ERROR_NOSUPPORT_FORMAT;
            }

            // AAC types also need the MP4 signature check, which opens the file a second time.
            if ((type.equals("audio/mp4a-latm") || type.equals("audio/aac-adts")) && !checkIsAACSupportFormat(path)) {
                return ERROR_NOSUPPORT_FORMAT;
            }
            // Pairs MIME type with extension: MPEG audio only from .mp3, and AAC types never from
            // .mp3.
            if (type.equals("audio/mpeg") && !path.toLowerCase(Locale.getDefault()).endsWith(".mp3")) {
                return ERROR_NOSUPPORT_FORMAT;
            }

            if (type.equals("audio/mp4a-latm") && path.toLowerCase(Locale.getDefault()).endsWith(".mp3")) {
                return ERROR_NOSUPPORT_FORMAT;
            }
            if (type.equals("audio/aac-adts") && path.toLowerCase(Locale.getDefault()).endsWith(".mp3")) {
                return ERROR_NOSUPPORT_FORMAT;
            }

            if (type.equals("audio/mpeg") && path.toLowerCase(Locale.getDefault()).endsWith(".mp3")) {
                // The MP3 written by MPEG2.5 Layer3 is not supported.
                if (isMPEG2_5Layer3(sampleRate)) {
                    return ERROR_NOSUPPORT_FORMAT;
                }
            }

            if ((float)duration / 1000000 < MIN_DURATION) {
                return ERROR_TOO_SHORT;
            }

        } catch (Exception e) {
            Log.d(LOGTAG, "Exception for file : " + path);
            return ERROR_NOSUPPORT_FORMAT;
        } finally {
            // Runs on every return path, including the early rejections inside the try.
            if (extractor != null) {
                extractor.release();
            }
        }
        return SUCCESS;
    }

    /**
     * The MP3 written by MPEG2.5 Layer3 is not supported.
     * @param rate to tell the MP3 format is MPEG2.5 or MPEG2
     * @return true if the sample rate belongs to MPEG2.5
     */
    private static boolean isMPEG2_5Layer3(int rate) {
        // These are the three sample rates defined only by MPEG-2.5; MPEG-2 rates such as 16000 or
        // 22050 pass.
        if (rate == 8000 || rate == 11025 || rate == 12000) {
            return true;
        }
        return false;
    }

    /**
     * Returns whole seconds, truncated, so 185.7 s gives 185; returns -1 for a bad extension or
     * any read failure, including a missing sample-rate or channel key.
     */
    public static int getAudioDuration(String path) {
        MediaExtractor extractor = null;
        if (!path.toLowerCase(Locale.getDefault()).endsWith(".mp3") &&
                !path.toLowerCase(Locale.getDefault()).endsWith(".m4a") &&
                !path.toLowerCase(Locale.getDefault()).endsWith(".aac") &&
                !path.toLowerCase(Locale.getDefault()).endsWith(".mp4") &&
                !path.toLowerCase(Locale.getDefault()).endsWith(".wma")) {
            return ERROR_NOSUPPORT_FORMAT;
        }

        try {
			extractor = new MediaExtractor();
			extractor.setDataSource(path);
            MediaFormat format = extractor.getTrackFormat(0);

            long duration = format.getLong(MediaFormat.KEY_DURATION);
            String type = format.getString(MediaFormat.KEY_MIME);
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            Log.d(LOGTAG, "path: " + path);
            Log.d(LOGTAG, "duration: " + (float) duration / 1000000);
            Log.d(LOGTAG, "sampleRate: " + sampleRate);
            Log.d(LOGTAG, "channels: " + channels);
            Log.d(LOGTAG, "type: " + type);
            return (int) ((float) duration / 1000000);

        } catch (Exception e) {
            Log.d(LOGTAG, "Exception for file : " + path);
            return ERROR_NOSUPPORT_FORMAT;
        } finally {
            if (extractor != null) {
                extractor.release();
            }
        }
    }


    /**
     * Hours are dropped: 3725 s gives (3725 % 3600) / 60 = 2 minutes and 3725 % 60 = 5 seconds, so
     * the result is 02:05.
     */
    public static String getDurationString(int seconds) {
        int minutes = (seconds % 3600) / 60; // convert to minutes
        seconds %= 60;

        return twoDigitString(minutes) + ":" + twoDigitString(seconds);
    }

    /**
     * Pads 0 to 9 to two digits; 10 and above are returned as they are.
     */
    private static String twoDigitString(int number) {
        if (number == 0) {
            return "00";
        }
        if (number / 10 == 0) {
            return "0" + number;
        }
        return String.valueOf(number);
    }


    /**
     * Runs the probe on the calling thread and posts only the toast to the UI thread; returns the
     * path unchanged on SUCCESS and null on either error code.
     */
    public static String checkAudioProperty(final Activity act, final Context cont, String sAudioPath) {
        final int check_result = AudioUtil.isSuppotAudio(sAudioPath);
        if(check_result ==  AudioUtil.ERROR_NOSUPPORT_FORMAT){
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(act, cont.getResources().getString(R.string.non_supported_toast), Toast.LENGTH_LONG).show();
                }
            });
            sAudioPath = null;
            Log.d(LOGTAG, "AudioUtil ERROR_NOSUPPORT_FORMAT ");
        }else if(check_result ==  AudioUtil.ERROR_TOO_SHORT){
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(act, cont.getResources().getString(R.string.short_music_toast), Toast.LENGTH_LONG).show();
                }
            });
            sAudioPath = null;
            Log.d(LOGTAG, "AudioUtil ERROR_TOO_SHORT  ");
        }
        return sAudioPath;
    }


    /**
     * Checks whether the AAC file is stored in an MP4 container,
     * i.e. an "ftyp" box starts at byte 4 of the file.
     * @param path file path
     * @return true/false
     */
    private static boolean checkIsAACSupportFormat(String path) {
        FileInputStream fis = null;
        boolean bIsAAC = false;
        try {
            fis = new FileInputStream(path);
            // There are only front 8 bytes may be used for distinguishing
            byte[] buffer = new byte[8];
            // A short read leaves the rest of the buffer zero, so a file under 8 bytes fails the
            // match below.
            fis.read(buffer, 0, buffer.length);
            // Byte 0 is the top byte of the 4-byte box size and must be zero; bytes 4 to 7 are
            // compared with the box type named above.
            if ((buffer[0] == (byte)0x00 ) && (buffer[4] == (byte)0x66) &&
                    (buffer[5] == (byte)0x74) && (buffer[6] == (byte)0x79) &&
                    (buffer[7] == (byte)0x70)) {
                bIsAAC =  true;
            } else {
                // The aac file with unsupported container format should be filtered.
                Log.d(LOGTAG, "AAC file with unsupported container.");
                bIsAAC =  false;
            }
            return bIsAAC;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return bIsAAC;
        } catch (IOException ex) {
            ex.printStackTrace();
            return bIsAAC;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // A failed close is only logged; the result already chosen is still returned.
                    LOG.log(Level.WARNING, null, e);
                }
            }
        }
    }

    /**
     * Null until isSuppotAudio() has read a format.
     */
    public static String getMusicMime() {
        return mMime;
    }

    /**
     * Microseconds, from the last file isSuppotAudio() read; 0 before that.
     */
    public static long getMusicDuration() {
        return mMusicDurationUs;
    }

}
