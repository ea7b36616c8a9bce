// Stand-in for the platform video editor (com.android.media.videoeditor): a project's clips, music
// and transitions, kept in a folder. Playing and exporting go through the native helper.
package com.android.media.videoeditor;

import android.view.SurfaceHolder;

import com.htc.zeroediting.script.component.ScriptItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class VideoEditorImpl implements VideoEditor {
    protected String mProjectPath;
    protected final List<MediaItem> mMediaItems = new ArrayList<MediaItem>();
    protected final List<AudioTrack> mAudioTracks = new ArrayList<AudioTrack>();
    protected final List<Transition> mTransitions = new ArrayList<Transition>();
    protected List<ScriptItem> mScriptList = new ArrayList<ScriptItem>();
    protected long mDurationMs;
    protected int mAspectRatio = MediaProperties.ASPECT_RATIO_16_9;
    protected Semaphore mLock = new Semaphore(1, true);
    protected MediaArtistNativeHelper mMANativeHelper;
    protected boolean mPreviewInProgress;
    protected boolean mPauseInProgress;

    /**
     * Only the project folder is made here: the platform editor also creates its native helper and
     * loads an existing project file in its constructor, while this stub leaves mMANativeHelper
     * null and loads nothing.
     */
    public VideoEditorImpl(String projectPath) throws IOException {
        mProjectPath = projectPath;
        File dir = new File(projectPath);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create project folder " + projectPath);
        }
    }

    public VideoEditorImpl(String projectPath, int previewWidth, int previewHeight) throws IOException {
        this(projectPath);
    }

    protected MediaArtistNativeHelper createNativeContext(String projectPath, Semaphore lock, VideoEditor ve) {
        return new MediaArtistNativeHelper(projectPath, lock, ve);
    }

    public MediaArtistNativeHelper getNativeContext() {
        return mMANativeHelper;
    }

    protected void lock() throws InterruptedException {
        mLock.acquire();
    }

    protected boolean lock(long timeoutMs) throws InterruptedException {
        return mLock.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS);
    }

    protected void unlock() {
        mLock.release();
    }

    @Override
    public String getPath() {
        return mProjectPath;
    }

    @Override
    public void release() {
        // Only the three lists are cleared in this stub; the platform editor's release also stops
        // a running preview and releases its native helper.
        mMediaItems.clear();
        mAudioTracks.clear();
        mTransitions.clear();
    }

    /** The project is saved by the subclass that knows its format; here nothing is kept. */
    @Override
    public void save() throws IOException {
    }

    protected void load() throws Exception {
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        mAspectRatio = aspectRatio;
    }

    @Override
    public int getAspectRatio() {
        return mAspectRatio;
    }

    @Override
    public long getDuration() {
        computeTimelineDuration();
        return mDurationMs;
    }

    protected void computeTimelineDuration() {
        long d = 0;
        for (MediaItem m : mMediaItems) {
            d += m.getTimelineDuration();
        }
        for (Transition t : mTransitions) {
            d -= t.getDuration();
        }
        mDurationMs = d;
    }

    public void updateTimelineDuration() {
        computeTimelineDuration();
    }

    @Override
    public synchronized void addMediaItem(MediaItem mediaItem) {
        if (getMediaItem(mediaItem.getId()) != null) {
            throw new IllegalArgumentException("Media item already exists: " + mediaItem.getId());
        }
        mMediaItems.add(mediaItem);
        computeTimelineDuration();
    }

    @Override
    public synchronized void insertMediaItem(MediaItem mediaItem, String afterMediaItemId) {
        if (afterMediaItemId == null) {
            mMediaItems.add(0, mediaItem);
        } else {
            MediaItem after = getMediaItem(afterMediaItemId);
            if (after == null) {
                throw new IllegalArgumentException("Media item not found: " + afterMediaItemId);
            }
            mMediaItems.add(mMediaItems.indexOf(after) + 1, mediaItem);
        }
        computeTimelineDuration();
    }

    @Override
    public synchronized void moveMediaItem(String mediaItemId, String afterMediaItemId) {
        MediaItem m = getMediaItem(mediaItemId);
        if (m == null) {
            throw new IllegalArgumentException("Media item not found: " + mediaItemId);
        }
        mMediaItems.remove(m);
        insertMediaItem(m, afterMediaItemId);
    }

    @Override
    public MediaItem getMediaItem(String mediaItemId) {
        for (MediaItem m : mMediaItems) {
            if (m.getId().equals(mediaItemId)) {
                return m;
            }
        }
        return null;
    }

    @Override
    public List<MediaItem> getAllMediaItems() {
        return mMediaItems;
    }

    /** Drops the transition that follows the item at the given index, if any. */
    protected void removeTransitionAfter(int index) {
        if (index < 0 || index >= mMediaItems.size()) {
            return;
        }
        MediaItem m = mMediaItems.get(index);
        Transition t = m.getEndTransition();
        if (t != null) {
            mTransitions.remove(t);
            m.setEndTransition(null);
        }
    }

    @Override
    public synchronized void addAudioTrack(AudioTrack audioTrack) {
        mAudioTracks.add(audioTrack);
    }

    @Override
    public synchronized AudioTrack removeAudioTrack(String audioTrackId) {
        AudioTrack t = getAudioTrack(audioTrackId);
        if (t != null) {
            mAudioTracks.remove(t);
        }
        return t;
    }

    @Override
    public AudioTrack getAudioTrack(String audioTrackId) {
        for (AudioTrack t : mAudioTracks) {
            if (t.getId().equals(audioTrackId)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public List<AudioTrack> getAllAudioTracks() {
        return mAudioTracks;
    }

    /** Reads an audio track element written as attributes of the project file. */
    protected AudioTrack parseAudioTrack(XmlPullParser parser) throws IOException {
        String id = parser.getAttributeValue("", "id");
        String filename = parser.getAttributeValue("", "filename");
        long startTime = parseLong(parser.getAttributeValue("", "start_time"), 0);
        long begin = parseLong(parser.getAttributeValue("", "begin_time"), 0);
        long end = parseLong(parser.getAttributeValue("", "end_time"), -1);
        int volume = (int) parseLong(parser.getAttributeValue("", "volume"), 100);
        boolean muted = Boolean.parseBoolean(parser.getAttributeValue("", "muted"));
        boolean loop = Boolean.parseBoolean(parser.getAttributeValue("", "loop"));
        boolean ducking = Boolean.parseBoolean(parser.getAttributeValue("", "ducking_enabled"));
        int threshold = (int) parseLong(parser.getAttributeValue("", "ducking_threshold"), 0);
        int ducked = (int) parseLong(parser.getAttributeValue("", "ducking_volume"), 0);
        String waveform = parser.getAttributeValue("", "waveform");
        return new AudioTrack(this, id, filename, startTime, begin, end, loop, volume, muted, ducking, threshold, ducked, waveform);
    }

    private static long parseLong(String s, long def) {
        try {
            return s == null ? def : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public synchronized void addTransition(Transition transition) {
        mTransitions.add(transition);
        computeTimelineDuration();
    }

    @Override
    public void generatePreview(MediaProcessingProgressListener listener) {
        // The constructor leaves the helper null, so in this stub generatePreview does nothing,
        // startPreview throws, and pausePreview and stopPreview return 0 without reaching native
        // code.
        if (mMANativeHelper != null) {
            mMANativeHelper.previewStoryBoard(mMediaItems, mTransitions, mAudioTracks, listener);
        }
    }

    @Override
    public void startPreview(SurfaceHolder surfaceHolder, long fromMs, long toMs, boolean loop,
            int callbackAfterFrameCount, PreviewProgressListener listener) {
        if (mMANativeHelper == null) {
            throw new IllegalStateException("No native helper");
        }
        mPreviewInProgress = true;
        mMANativeHelper.doPreview(surfaceHolder.getSurface(), fromMs, toMs, loop, callbackAfterFrameCount, listener);
    }

    public long pausePreview(boolean keepFrame) {
        mPauseInProgress = true;
        return mMANativeHelper == null ? 0 : mMANativeHelper.pausePreview(keepFrame);
    }

    /** Replaces the scripts the story board plays. */
    public void setScriptParsingResult(List result) {
        mScriptList.clear();
        for (Object o : result) {
            mScriptList.add((ScriptItem) o);
        }
    }

    /** Writes the project's thumbnail; the stand-in has no renderer for one. */
    public void generateProjectThumbnail() {
    }

    /** Reads one media item element of the project file; the subclass knows the item types. */
    protected MediaItem parseMediaItem(XmlPullParser parser) throws IOException {
        throw new IOException("Unknown media item type: " + parser.getAttributeValue("", "type"));
    }

    @Override
    public long stopPreview() {
        mPreviewInProgress = false;
        return mMANativeHelper == null ? 0 : mMANativeHelper.stopPreview();
    }
}
