/*
 * Holds a highlight project's settings as string attributes in an insertion-ordered map, written
 * by saveToXml as the attributes of one project element in metadata.xml inside the project folder,
 * and read back by fromXml. Every setter goes through set, which removes the key on null and marks
 * the project not clean; a save, or a load from a file, marks it clean again. The name, theme and
 * mute setters also forward to the editor when one is attached, and the duration and aspect ratio
 * come from the editor when present, else from the saved attributes. Preview and export calls need
 * an editor, and release drops it, so isValid stays false until setVideoEditor attaches another.
 */
package com.htc.zeroediting.service;

import android.content.Context;
import android.graphics.Point;
import android.util.Xml;
import android.view.Surface;
import android.view.TextureView;

import com.android.media.videoeditor.VideoEditor;
import com.htc.media.aggregator.MediaSource;
import com.htc.media.aggregator.feed.Feed;
import com.htc.zeroediting.framework.HtcVideoEditorImpl;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One highlight project: its folder, the settings the user chose (theme, music and its range,
 * selected contents, title) kept in the folder's project.xml, and the editor that plays and
 * exports it.
 */
public class VideoEditorProject {
    /**
     * Name of the XML file inside the project folder; saveToXml writes it and fromXml and
     * lastXmlModifiedTime read it.
     */
    public static final String PROJECT_METADATA_FILENAME = "metadata.xml";
    /**
     * fromXml copies the attributes of every element with this name, so if several exist, later
     * ones override keys of earlier ones.
     */
    private static final String TAG_PROJECT = "project";

    /**
     * Attribute keys in the saved XML. Renaming one makes values saved under the old key invisible
     * to the getters, although fromXml still loads them into the map and saveToXml writes them
     * back.
     */
    private static final String ATTR_NAME = "name";
    private static final String ATTR_TITLE = "title";
    private static final String ATTR_THEME = "theme";
    private static final String ATTR_DURATION = "duration";
    private static final String ATTR_ASPECT_RATIO = "aspect_ratio";
    private static final String ATTR_LAST_SAVED = "last_saved_file";
    private static final String ATTR_COVER = "cover_path";
    private static final String ATTR_SELECTED_URIS = "selected_uris";
    private static final String ATTR_SELECTED_MUSIC = "selected_music";
    private static final String ATTR_MUSIC_START = "music_start";
    private static final String ATTR_MUSIC_END = "music_end";
    private static final String ATTR_BEAT_OPTION = "beat_option";
    private static final String ATTR_GAIN_MODE = "gain_mode";
    private static final String ATTR_SUGGESTED_SEGMENT = "suggested_segment";
    private static final String ATTR_LATEST_MEDIA_TIME = "latest_media_time";
    private static final String ATTR_CHRONOLOGICAL = "chronological";
    private static final String ATTR_MUTE = "video_audio_mute";
    private static final String ATTR_SELECT_CONTENT_MODE = "select_content_mode";
    private static final String ATTR_START_CLIP = "start_clip";
    private static final String ATTR_END_CLIP = "end_clip";
    /**
     * URLEncoder turns a comma inside a uri into %2C, so splitting the joined attribute on this
     * separator recovers each uri.
     */
    private static final String URI_SEPARATOR = ",";

    private final String mPath;
    /**
     * Every persisted setting, kept as a string. LinkedHashMap writes the attributes in the order
     * they were first set, and set never stores a null value.
     */
    private final Map<String, String> mAttributes = new LinkedHashMap<String, String>();
    private HtcVideoEditorImpl mVideoEditor;
    /**
     * Kept only in memory: it is never written to the XML.
     */
    private String mLastExportFileName;
    /**
     * In memory only: it is not saved, so a project read by fromXml is never temporal.
     */
    private boolean mTemporal;
    /**
     * Starts true, but the constructor's set call turns it false, so a newly built project is not
     * clean until it is saved or loaded from a file.
     */
    private boolean mClean = true;
    /**
     * isValid also needs an editor. invalidate and release clear this flag, and setVideoEditor
     * sets it again.
     */
    private boolean mValid = true;
    /**
     * Neither the feed nor the media source is persisted, so fromXml leaves both null.
     */
    private Feed mEventFeed;
    private MediaSource mMediaSource;

    /**
     * The name is always passed to set, even when it is null, which removes the key but still
     * marks the project not clean.
     */
    public VideoEditorProject(HtcVideoEditorImpl videoEditor, String projectPath, String name) {
        mVideoEditor = videoEditor;
        mPath = projectPath;
        set(ATTR_NAME, name);
    }

    /** Reads the project of a folder; a folder without project.xml gives an empty project. */
    public static VideoEditorProject fromXml(HtcVideoEditorImpl videoEditor, String projectPath)
            throws FileNotFoundException, XmlPullParserException, IOException {
        // Built with a null name; when the file is missing, this project is returned still marked
        // not clean.
        VideoEditorProject project = new VideoEditorProject(videoEditor, projectPath, null);
        File file = new File(projectPath, PROJECT_METADATA_FILENAME);
        if (!file.exists()) {
            return project;
        }
        FileInputStream in = new FileInputStream(file);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Walks every parser event. Each project start tag has all its attributes copied,
            // including keys this class does not read, and saveToXml writes those back unchanged.
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlPullParser.START_TAG && TAG_PROJECT.equals(parser.getName())) {
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        project.mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                }
            }
        } finally {
            in.close();
        }
        // The map now matches the file, so the project counts as clean despite the constructor's
        // set.
        project.mClean = true;
        return project;
    }

    /**
     * Synchronized so two saves of one instance never write the file at the same time.
     */
    public synchronized void saveToXml() throws IOException {
        File dir = new File(mPath);
        // An existing folder skips mkdirs; a folder that still cannot be made ends the save with
        // an IOException.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + mPath);
        }
        // Refreshes the duration and aspect ratio from the editor just before writing, so the file
        // holds the values that getProjectDuration and getAspectRatio fall back to once no editor
        // is attached.
        if (mVideoEditor != null) {
            set(ATTR_DURATION, Long.toString(mVideoEditor.getDuration()));
            set(ATTR_ASPECT_RATIO, Integer.toString(mVideoEditor.getAspectRatio()));
        }
        // Opening the stream truncates any existing file. An exception during serialization skips
        // the mClean update below, so the project stays not clean.
        FileOutputStream out = new FileOutputStream(new File(dir, PROJECT_METADATA_FILENAME));
        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", TAG_PROJECT);
            for (Map.Entry<String, String> a : mAttributes.entrySet()) {
                // Empty namespace; the serializer escapes each value as an XML attribute.
                serializer.attribute("", a.getKey(), a.getValue());
            }
            serializer.endTag("", TAG_PROJECT);
            serializer.endDocument();
            serializer.flush();
        } finally {
            out.close();
        }
        mClean = true;
    }

    /**
     * File.lastModified gives 0 when metadata.xml does not exist.
     */
    public long lastXmlModifiedTime() {
        return new File(mPath, PROJECT_METADATA_FILENAME).lastModified();
    }

    /**
     * A null value removes the key, so the getters return their defaults. Any call marks the
     * project not clean, even one that stores the same value again.
     */
    private void set(String key, String value) {
        if (value == null) {
            mAttributes.remove(key);
        } else {
            mAttributes.put(key, value);
        }
        mClean = false;
    }

    private String get(String key) {
        return mAttributes.get(key);
    }

    /**
     * A missing or non-numeric value gives def; for example, "abc" stored under music_start makes
     * getMusicStartTime return 0.
     */
    private long getLong(String key, long def) {
        String v = mAttributes.get(key);
        try {
            return v == null ? def : Long.parseLong(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String getPath() {
        return mPath;
    }

    public boolean isDirectory() {
        return new File(mPath).isDirectory();
    }

    /**
     * Both conditions must hold: after release, both fail, and setVideoEditor(null) sets the flag
     * but this still returns false.
     */
    public boolean isValid() {
        return mValid && mVideoEditor != null;
    }

    /** The editor has gone (released, or the project was changed elsewhere): reload before use. */
    public void invalidate() {
        mValid = false;
    }

    public HtcVideoEditorImpl getVideoEditor() {
        return mVideoEditor;
    }

    /**
     * Marks the project valid without checking the argument; isValid still tests it for null.
     */
    public void setVideoEditor(HtcVideoEditorImpl videoEditor) {
        mVideoEditor = videoEditor;
        mValid = true;
    }

    public String getName() {
        return get(ATTR_NAME);
    }

    /**
     * Also forwards the name to the editor, so the editor's name matches the one that will be
     * saved.
     */
    public void setProjectName(String name) {
        set(ATTR_NAME, name);
        if (mVideoEditor != null) {
            mVideoEditor.setProjectName(name);
        }
    }

    /** The media items the project was made from, and the source that gives their thumbnails. */
    public Feed getEventFeed() {
        return mEventFeed;
    }

    public void setEventFeed(Feed feed) {
        mEventFeed = feed;
    }

    public MediaSource getMediaSource() {
        return mMediaSource;
    }

    public void setMediaSource(MediaSource mediaSource) {
        mMediaSource = mediaSource;
    }

    public String getTitle() {
        return get(ATTR_TITLE);
    }

    public void setTitle(String title) {
        set(ATTR_TITLE, title);
    }

    public String getZTheme() {
        return get(ATTR_THEME);
    }

    public void setZTheme(String theme) {
        set(ATTR_THEME, theme);
        if (mVideoEditor != null) {
            mVideoEditor.setZTheme(theme);
        }
    }

    /**
     * Prefers the live editor; with none attached, this is the duration saved by the last
     * saveToXml, or 0 if none was saved.
     */
    public long getProjectDuration() {
        return mVideoEditor != null ? mVideoEditor.getDuration() : getLong(ATTR_DURATION, 0);
    }

    public int getAspectRatio() {
        // Falls back to 2 when there is no editor and nothing was saved.
        return mVideoEditor != null ? mVideoEditor.getAspectRatio() : (int) getLong(ATTR_ASPECT_RATIO, 2);
    }

    public String getLastSavedFileName() {
        return get(ATTR_LAST_SAVED);
    }

    public void setLastSavedFileName(String filename) {
        set(ATTR_LAST_SAVED, filename);
    }

    public String getLastExportFileName() {
        return mLastExportFileName;
    }

    public String getCoverPath() {
        return get(ATTR_COVER);
    }

    public void setCoverPath(String coverPath) {
        set(ATTR_COVER, coverPath);
    }

    /**
     * Returns null when the key was never set. An empty attribute gives an empty array because
     * "".split would give one empty element. For example, "a%2Cb,c+d" decodes to ["a,b", "c d"].
     */
    public String[] getUserSelectedUris() {
        String v = get(ATTR_SELECTED_URIS);
        if (v == null) {
            return null;
        }
        String[] uris = v.isEmpty() ? new String[0] : v.split(URI_SEPARATOR);
        try {
            for (int i = 0; i < uris.length; i++) {
                uris[i] = URLDecoder.decode(uris[i], "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this branch is not reached.
            throw new IllegalStateException(e);
        }
        return uris;
    }

    /**
     * null removes the key, which reads back as null, while an empty array stores an empty string,
     * which reads back as an empty array.
     */
    public void setUserSelectedUris(String[] uris) {
        if (uris == null) {
            set(ATTR_SELECTED_URIS, null);
            return;
        }
        // each uri is encoded, so the separator and line ends survive the XML attribute
        StringBuilder sb = new StringBuilder();
        try {
            for (String uri : uris) {
                // For example, ["a,b", "c d"] is stored as "a%2Cb,c+d", since URLEncoder writes a
                // comma as %2C and a space as +.
                sb.append(sb.length() == 0 ? "" : URI_SEPARATOR).append(URLEncoder.encode(uri, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        set(ATTR_SELECTED_URIS, sb.toString());
    }

    public boolean isUserSelectContentMode() {
        // parseBoolean gives false for a missing key and for any text other than "true" in any
        // letter case.
        return Boolean.parseBoolean(get(ATTR_SELECT_CONTENT_MODE));
    }

    public void setUserSelectContentMode(boolean mode) {
        set(ATTR_SELECT_CONTENT_MODE, Boolean.toString(mode));
    }

    public String getUserSelectedMusic() {
        return get(ATTR_SELECTED_MUSIC);
    }

    public void setSelectedMusic(String music) {
        set(ATTR_SELECTED_MUSIC, music);
    }

    /**
     * Milliseconds, 0 when unset; MediaListLoadTask multiplies these range ends by 1000 before
     * handing them to the generator.
     */
    public long getMusicStartTime() {
        return getLong(ATTR_MUSIC_START, 0);
    }

    public void setMusicStartTime(long timeMs) {
        set(ATTR_MUSIC_START, Long.toString(timeMs));
    }

    public long getMusicEndTime() {
        return getLong(ATTR_MUSIC_END, 0);
    }

    public void setMusicEndTime(long timeMs) {
        set(ATTR_MUSIC_END, Long.toString(timeMs));
    }

    public int getBeatDetectionOption() {
        return (int) getLong(ATTR_BEAT_OPTION, 0);
    }

    public void setBeatDetectionOption(int option) {
        set(ATTR_BEAT_OPTION, Integer.toString(option));
    }

    public int getGainMode() {
        return (int) getLong(ATTR_GAIN_MODE, 0);
    }

    public void setGainMode(int mode) {
        set(ATTR_GAIN_MODE, Integer.toString(mode));
    }

    public long getSuggestedSegment() {
        return getLong(ATTR_SUGGESTED_SEGMENT, 0);
    }

    public void setSuggestedSegment(long segment) {
        set(ATTR_SUGGESTED_SEGMENT, Long.toString(segment));
    }

    public long getLatestMediaTime() {
        return getLong(ATTR_LATEST_MEDIA_TIME, 0);
    }

    public void setLatestMediaTime(long timeMs) {
        set(ATTR_LATEST_MEDIA_TIME, Long.toString(timeMs));
    }

    public boolean getIsChronological() {
        return Boolean.parseBoolean(get(ATTR_CHRONOLOGICAL));
    }

    public void setIsChronological(boolean chronological) {
        set(ATTR_CHRONOLOGICAL, Boolean.toString(chronological));
    }

    public boolean getVideoAudioMute() {
        return Boolean.parseBoolean(get(ATTR_MUTE));
    }

    /**
     * Also switches the editor's mute when one is attached, so the change takes effect before any
     * save.
     */
    public void setVideoAudioMute(boolean mute) {
        set(ATTR_MUTE, Boolean.toString(mute));
        if (mVideoEditor != null) {
            mVideoEditor.enableMute(mute);
        }
    }

    public String getStartClipUri() {
        return get(ATTR_START_CLIP);
    }

    public void setStartClipUri(String uri) {
        set(ATTR_START_CLIP, uri);
    }

    public String getEndClipUri() {
        return get(ATTR_END_CLIP);
    }

    public void setEndClipUri(String uri) {
        set(ATTR_END_CLIP, uri);
    }

    public boolean isTemporalProject() {
        return mTemporal;
    }

    /** A temporal project is played but never saved (random theme requests). */
    public void setTemporalProject(boolean temporal) {
        mTemporal = temporal;
    }

    public boolean isClean() {
        return mClean;
    }

    /**
     * Lets a caller override the state that set and saveToXml keep.
     */
    public void setClean(boolean clean) {
        mClean = clean;
    }

    /**
     * Every preview and export call goes through here, so with no editor they throw an
     * IllegalStateException naming the path. stopPreview and setPlayheadPos check for null
     * themselves instead.
     */
    private HtcVideoEditorImpl editor() {
        if (mVideoEditor == null) {
            throw new IllegalStateException("The project " + mPath + " has no editor");
        }
        return mVideoEditor;
    }

    public void startPreview(Context context, Surface surface, Point viewSize, long fromMs, long toMs, boolean loop,
            int callbackAfterFrameCount, VideoEditor.PreviewProgressListener listener) {
        editor().startPreview(surface, viewSize, fromMs, toMs, loop, callbackAfterFrameCount, listener);
        // the engine only prepares the preview: playback follows once it is prepared (onStart)
        editor().StartPreviewPlaybackImpl();
    }

    public void StartPreviewPlaybackNew(Context context, TextureView view) {
        editor().StartPreviewPlaybackImpl();
    }

    public void seekPreview(Context context, TextureView view, long fromMs) {
        editor().SeekPreview(fromMs);
    }

    public long pausePreview(boolean keepFrame) {
        return editor().pausePreview(keepFrame);
    }

    /**
     * Returns 0 instead of throwing when no editor is attached, so it can be called after release.
     */
    public long stopPreview() {
        return mVideoEditor == null ? 0 : mVideoEditor.stopPreview();
    }

    /**
     * Seeks only when an editor is attached and the time is positive; a time of 0 or less is
     * ignored.
     */
    public void setPlayheadPos(long timeMs) {
        if (mVideoEditor != null && timeMs > 0) {
            mVideoEditor.SeekPreview(timeMs);
        }
    }

    /** Exports the timeline to a file; progress and the end come to the listener. */
    public void startPreviewExport(Context context, String filename, int exportQuality, int bitrate,
            VideoEditor.PreviewProgressListener listener) throws IOException {
        // Recorded before the export starts, so it names the file even if the editor's call
        // throws.
        mLastExportFileName = filename;
        editor().startPreviewExport(filename, exportQuality, bitrate, listener);
    }

    /**
     * Releases the editor at most once: a second call finds it null and only clears mValid.
     * Afterwards isValid is false until setVideoEditor runs.
     */
    public void release(Object owner) {
        if (mVideoEditor != null) {
            mVideoEditor.release();
            mVideoEditor = null;
        }
        mValid = false;
    }
}
