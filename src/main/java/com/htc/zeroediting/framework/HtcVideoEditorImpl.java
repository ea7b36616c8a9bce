/*
 * Keeps a video editing project and passes every change and each preview or export request to an
 * HtcMAHelperInterface helper. The project is an ordered media item list, one audio track and a
 * list of script items, and it is saved to and reloaded from videoeditor.xml in the project
 * folder. The four-argument constructor builds the helper before calling load(), because load
 * replays the file through parseMediaItem, addMediaItem and addAudioTrack, and all of these feed
 * that helper. A preview start goes through preStartPreview or preStartPreviewEx, which push the
 * storyboard and the stored title, date, bitmap, outro and fade settings before a doPreview call
 * renders. PLAY, PAUSE and STOP live in the inherited mPreviewInProgress and mPauseInProgress
 * flags, and they decide whether stopPreview gives the semaphore back.
 */
package com.htc.zeroediting.framework;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.util.Xml;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.android.media.videoeditor.AudioTrack;
import com.android.media.videoeditor.MediaImageItem;
import com.android.media.videoeditor.MediaItem;
import com.android.media.videoeditor.MediaVideoItem;
import com.android.media.videoeditor.VideoEditor;
import com.android.media.videoeditor.VideoEditorImpl;
import com.htc.assetsloader.LocalImageVideoAssetsLoader;
import com.htc.zeroediting.script.component.ScriptItem;
import com.htc.zeroediting.script.component.Transition;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Project editor that keeps the media list, audio tracks and script items and forwards them to an
 * HtcMAHelperInterface. mAddLock orders list changes against preview stop, release and snapshots.
 * The inherited semaphore (lock()/unlock()) is held from preview start until stop or pause, and
 * taken back on resume; an export holds it from its start until stopPreview.
 */
public class HtcVideoEditorImpl extends VideoEditorImpl {

	/** Load logger */
	protected final static Logger LOG = Logger.getLogger(HtcVideoEditorImpl.class.getName());

	/**
	 * Attribute names that save writes on each media_item element; of these, parseMediaItem reads
	 * back only clip_position.
	 */
	protected static final String ATTR_CLIP_POSITION = "clip_position";

	protected static final String ATTR_CLIP_LAYOUT_ID = "clip_layout_id";

	protected static final String ATTR_DUO_EFFECT_TYPE = "duo_effect_type";

	protected static final String ATTR_DUO_EFFECT_SUB_TYPE = "duo_effect_sub_type";

	protected static final String ATTR_DUAL_LENS_DEPTH_MAP = "dual_lens_depth_map";
	protected static final String ATTR_IS_LAST_MEDIA_ITEM = "is_last_media_item";

	protected static final String ATTR_AUDIO_EFFECT = "audio_effect";

	/**
	 * Name of the project XML inside the project folder; save, load, getMediaPathList and the
	 * static delete and rename helpers all build their path from it.
	 */
	public static final String PROJECT_FILENAME = "videoeditor.xml";
	/**
	 * Codes that onDataNotReady and onNewDataReady pass to PreviewProgressListener.onError to
	 * report whether preview data is available.
	 */
	public static final int DATA_NOT_READY = 10001;
	public static final int NEW_DATA_READY = 10002;

	public static final boolean DEV_INCREMENTAL = true;
	public static final boolean DEV_INCREMENTAL_TESTTHREAD = false;
	public static final boolean LOG_INCREMENTAL = true;

	private static final boolean ENABLE_AUTO_RESUME = true;

	private static final String LOGTAG = "HtcVideoEditorImpl";

	/**
	 * State codes that getState derives from the two inherited progress flags and that setState
	 * accepts; getState yields 0 when both flags are set.
	 */
	private static final int PLAY = 1;
	private static final int STOP = 2;
	private static final int PAUSE = 3;

	/**
	 * Forwarded to the helper at each preview or export start, so a change made while playing
	 * reaches the helper only at the next start.
	 */
	private String mProjectName = null;
	private String mZTheme = null;

	private String mNewDate = null;
	private String mDateWithFormat = null;

	/**
	 * Preview size from the four-argument constructor; the one-argument constructor leaves it
	 * null, which getViewSize reports as (-1, -1).
	 */
	private Point mViewSize = null;

	/**
	 * Bitmaps and positions filled by VEImplBringBitmapFramework and read at each preview or
	 * export start for BringBitmapFramework and setOutroInfo; the four-argument constructor starts
	 * every Point at (0, 0).
	 */
	private Bitmap event_bitmap;
	private Point pos_event;

	private Point pos_Film;
	private Point pos_Zoe;
	private Point pos_ZoeIcon;
	private Bitmap mzoeicon_bitmap;

	private Point pos_Display;

	/**
	 * mscalerate goes to SetFontMarginSacleRate and setOutroInfo, and mAccount goes to
	 * setAccountName, both only inside the start paths.
	 */
	private float mscalerate;
	private String mAccount;
	/**
	 * Fade flags kept here and handed to the helper only inside the preview and export start
	 * paths.
	 */
	private boolean bAudioTrackFadeIn = false;
	private boolean bAudioTrackFadeOut = false;

	/**
	 * Fixed at 1, so the four-argument constructor always takes case 1 of its switch and builds an
	 * HtcMAVideoEngineHelper.
	 */
	private final int mHtcMAHelperImpl = 1;
	/** Helper for Native library */
	private HtcMAHelperInterface mHtcMAHelper = null;
	/**
	 * The constructor forwards this while it still holds its false initializer; enableNewOutro
	 * forwards later changes, and every setOutroInfo call passes it again.
	 */
	private boolean mEnableNewOutro = false;

	/**
	 * Builds an editor with no helper and does not read the project XML; it sets the final fields,
	 * leaving mDatabaseItemMap null so getFeedItem returns null for any name.
	 */
	public HtcVideoEditorImpl(String projectPath) throws IOException {
		super(projectPath);
		pausedByDataNotReady = false;
		mDatabaseItemMap = null;
		mScriptList = new ArrayList<>();
		mAddLock = new Semaphore(1, true);
	}

	/**
	 * Set when onDataNotReady reports missing data and cleared by onStart; onNewDataReady reports
	 * only when this is set and the state is PAUSE.
	 */
	private boolean pausedByDataNotReady;

	/**
	 * Filename-to-FeedItem map from the caller, looked up by getFeedItem and handed to each media
	 * item that parseMediaItem builds.
	 */
	private final Map<String, LocalImageVideoAssetsLoader.FeedItem> mDatabaseItemMap;

	/**
	 * Initialize the video editor. Must be called prior to any edits
	 * 
	 * @param projectPath
	 *            The project path
	 * @param feedItems
	 *            The bridge between media database and media items
	 * @param previewWidth
	 *            The width of preview
	 * @param previewHeight
	 *            The height of preview
	 * @throws IOException
	 */
	public HtcVideoEditorImpl(String projectPath, Map<String, LocalImageVideoAssetsLoader.FeedItem> feedItems, int previewWidth, int previewHeight) throws IOException {
		super(projectPath, previewWidth, previewHeight);
		pausedByDataNotReady = false;
		// The helper built below receives this mLock, so the helper and lock()/unlock() in this
		// class work on the same one-permit fair semaphore.
		mLock = new Semaphore(1, true);
		mProjectPath = projectPath;

		// mHtcMAHelperImpl is the constant 1, so this switch always builds HtcMAVideoEngineHelper;
		// the other cases would pick HtcMANativeHelper or no helper at all.
		switch (mHtcMAHelperImpl) {
		case 0:
			mHtcMAHelper = new HtcMANativeHelper(projectPath, mLock, this);
			if(mHtcMAHelper != null)
				mMANativeHelper = ((HtcMANativeHelper)mHtcMAHelper).getMANativeHelperContext();
			else
				mMANativeHelper = null;
			break;
		case 1:
			// mEnableNewOutro still holds its false initializer here, so the helper starts with
			// the new outro off until enableNewOutro is called.
			mHtcMAHelper = new HtcMAVideoEngineHelper(projectPath, mLock, this);
			((HtcMAVideoEngineHelper)mHtcMAHelper).enableNewOutro(mEnableNewOutro);
			break;
		default:
			mHtcMAHelper = null;
			break;
		}

		// Assigned before load runs below, because parseMediaItem looks up feed items through this
		// map while the file is replayed.
		mDatabaseItemMap = feedItems;
		mViewSize = new Point(previewWidth, previewHeight);

		pos_event = new Point(0, 0);
		pos_Film = new Point(0, 0);
		pos_Zoe = new Point(0, 0);
		pos_ZoeIcon = new Point(0, 0);
		pos_Display = new Point(0, 0);

		mScriptList = new ArrayList<>();

		mAddLock = new Semaphore(1, true);

		// An existing non-empty XML is loaded and the helper is then told the append is complete.
		// An empty file raises an IOException that the generic catch below wraps again into a new
		// IOException carrying its text.
		final File projectXml = new File(projectPath, PROJECT_FILENAME);
		if (projectXml.exists()) {
			try {
				if (projectXml.length() > 0) {
					load();
					if (mHtcMAHelper != null) {
							mHtcMAHelper.setAppendCompleted();
					}
				} else {
					throw new IOException(projectXml.getAbsoluteFile() + " was empty.");
				}
			} catch (IllegalArgumentException ex) {
				// An IllegalArgumentException from load, such as a media item that could not be
				// parsed, reaches the caller unchanged; every other failure becomes an
				// IOException.
				throw ex;
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new IOException(ex.toString());
			}
		} else {
			// New project with no XML: the timeline starts empty with aspect ratio code 2.
			mAspectRatio = 2;
			mDurationMs = 0;
		}
	}
	
	/**
	 * Stores the flag for later setOutroInfo calls and, when the helper is an
	 * HtcMAVideoEngineHelper, passes it on at once.
	 */
	public void enableNewOutro(boolean enable) {
		mEnableNewOutro = enable;
		if(mHtcMAHelper instanceof HtcMAVideoEngineHelper) {
			((HtcMAVideoEngineHelper)mHtcMAHelper).enableNewOutro(enable);
		}
	}

	public HtcMAHelperInterface getHtcMAHelperContent() {
		return mHtcMAHelper;
	}

	/**
	 * Makes the native context an HtcMediaArtistNativeHelper built on the given path, lock and
	 * editor.
	 */
	@Override
	protected HtcMediaArtistNativeHelper createNativeContext(String projectPath, Semaphore lock, VideoEditor ve) {
		Log.d("@@@@@@", "[MTest07] HtcMediaArtistNativeHelper createNativeContext");
		return new HtcMediaArtistNativeHelper(projectPath, lock, ve);
	}

	/**
	 * Same as addMediaItem, with all its checks and locking.
	 */
	public void fastAddMediaItem(MediaItem mediaItem) {
		addMediaItem(mediaItem);
	}

	public void setProjectName(String projname) {
		mProjectName = projname;
	}

	public void setZTheme(String theme) {
		mZTheme = theme;
	}
	
	private final Semaphore mAddLock;

	/**
	 * Appends one item to the end of the timeline. The null and duplicate checks run before any
	 * lock is taken, so they throw without touching state. Once the add lock is held, a released
	 * editor (helper null) makes the call return with nothing added, and an interrupt while
	 * waiting also returns without adding.
	 */
	@Override
	public synchronized void addMediaItem(MediaItem mediaItem) {
		Log.d("VideoEditorImpl", "[dana] addMediaItem()");
		if(mediaItem == null) {
			throw new IllegalArgumentException("Media item is null");
		}

		if(mMediaItems.contains(mediaItem)) {
			throw new IllegalArgumentException("Media item already exists: " + mediaItem.getId());
		}

		boolean addLockAcquired = false;
		try {
			acquireAddLock();
			addLockAcquired = true;

			if(mHtcMAHelper == null) {
				Log.d("VideoEditorImpl", "[dana] addMediaItem(): mHtcMAHelper is null.\t" +
						"Probably this video editor has been released, " +
						"and cannot do addMEdaiItem() anymore.");
				return;
			}

			final int mediaItemsSize = mMediaItems.size();
			if(mediaItemsSize > 0) {
				// Calls removeTransitionAfter with the current last index, so with three items it
				// passes 2; an empty list has no last index, so the call is skipped.
				removeTransitionAfter(mediaItemsSize - 1);
			}

			// insertMediaItem, moveMediaItem and release hold this same monitor, so their list
			// changes cannot interleave with this add.
			synchronized (mMediaItems) {
				mMediaItems.add(mediaItem);
				
				Log.d("VideoEditorImpl", "[dana] addMediaItem(): After add, mMediaItems.size()=" + mMediaItems.size());
			}
			// Duration is recomputed before the helper hears of the item, and the helper receives
			// only the new item in a one-element list, not the whole timeline.
			computeTimelineDuration();
			final ArrayList<MediaItem> miList = new ArrayList<>();
			miList.add(mediaItem);
			mHtcMAHelper.appendMediaItems(miList);
		} catch (InterruptedException ie) {
			ie.printStackTrace();
			return;
		} finally {
			if (addLockAcquired) {
				releaseAddLock();
			}
		}
	}

	/**
	 * Holds the mMediaItems monitor around the inherited insert so it cannot interleave with an
	 * add, or with release clearing the list.
	 */
	@Override
	public synchronized void insertMediaItem(MediaItem mediaItem, String afterMediaItemId) {
		synchronized (mMediaItems) {
			super.insertMediaItem(mediaItem, afterMediaItemId);
		}
	}

	/**
	 * Same monitor rule as insertMediaItem, applied to the inherited move.
	 */
	@Override
	public synchronized void moveMediaItem(String moveMediaItemId, String afterMediaItemId) {
		synchronized (mMediaItems) {
			super.moveMediaItem(moveMediaItemId, afterMediaItemId);
		}
	}

	/**
	 * Deletes videoeditor.xml in the given folder; when the file is absent nothing happens.
	 */
	public static void deleteEditorFile(String projectPath) {
		final File projectXml = new File(projectPath, PROJECT_FILENAME);
		if (projectXml.exists()) {
			projectXml.delete();
		}
	}

	/**
	 * Moves videoeditor.xml aside to videoeditor.xml.tmp; renameToEditorFile moves it back, and
	 * each does nothing when its source file is absent.
	 */
	public static void renameToTempEditorFile(String projectPath) {
		final File projectXml = new File(projectPath, PROJECT_FILENAME);
		final File projectXmlTmp = new File(projectPath, PROJECT_FILENAME+".tmp");
		if (projectXml.exists()) {
			projectXml.renameTo(projectXmlTmp);
		}
	}

	public static void renameToEditorFile(String projectPath) {
		final File projectXmlTmp = new File(projectPath, PROJECT_FILENAME+".tmp");
		final File projectXml = new File(projectPath, PROJECT_FILENAME);
		if (projectXmlTmp.exists()) {
			projectXmlTmp.renameTo(projectXml);
		}
	}

	/**
	 * Reads only the filename attribute of each media_item element, in file order, without
	 * building media items or touching an editor. An absent XML throws FileNotFoundException when
	 * the stream opens, and a media_item without a filename adds a null entry. The returned list
	 * cannot be modified.
	 */
	public static List<String> getMediaPathList(String projectPath)
			throws FileNotFoundException, XmlPullParserException, IOException {
		final File projectXml = new File(projectPath, PROJECT_FILENAME);
		final List<String> path_list = new ArrayList<>();
		LOG.log(Level.INFO, "Start to getMediaPathList");
		final FileInputStream fis = new FileInputStream(projectXml);
		try {
			final XmlPullParser parser = Xml.newPullParser();
			parser.setInput(fis, "UTF-8"); //$NON-NLS-1$
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					final String elementName = parser.getName();
					if ("media_item".equals(elementName)) {
						final String filename = parser.getAttributeValue("", "filename"); //$NON-NLS-1$ //$NON-NLS-2$
						path_list.add(filename);
					}
					break;
				}
				eventType = parser.next();
			}
		} finally {
			if (fis != null) {
				fis.close();
			}
			LOG.log(Level.INFO, "End to getMediaPathList");
		}
		return Collections.unmodifiableList(path_list);
	}

	@Override
	public void generateProjectThumbnail() {
		final List<MediaItem> mediaItems = getAllMediaItems();
		if(new File(mProjectPath + "/thumbnail.jpg").exists()) {
			new File(mProjectPath + "/thumbnail.jpg").delete();
		}

		if (mediaItems.size() > 0) {
			final MediaItem first = mediaItems.get(0);
			final int height = 480;
			// The thumbnail is 480 high and keeps the item's aspect ratio using integer math: a
			// 1920x1080 item gives 1920*480/1080 = 853 wide.
			final int width = (first.getWidth() * height) / first.getHeight();

			final String fileName = first.getFilename();
			Bitmap bitmap = null;
			if (first instanceof MediaVideoItem) {
				final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
				try {
					mediaMetadataRetriever.setDataSource(fileName);
					bitmap = mediaMetadataRetriever.getFrameAtTime();
				} catch (Exception ex) {
					Log.w("VideoEditorImpl", "" + ex, ex);
				} finally {
					try {
						mediaMetadataRetriever.release();
					} catch (IOException ex) {
						Log.w("VideoEditorImpl", "" + ex, ex);
					}
				}

				// A retriever failure above is only logged, so a null frame is the point where
				// that failure becomes an exception.
				if (bitmap == null) {
					throw new IllegalArgumentException("Thumbnail extraction from " + fileName + " failed");
				}
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			} else {
				try {
					bitmap = first.getThumbnail(width, height, 500);
				} catch (IllegalArgumentException ex) {
					throw new IllegalArgumentException("Project thumbnail extraction from " + fileName + " failed");
				} catch (IOException e) {
					throw new IllegalArgumentException("IO Error creating project thumbnail");
				}
			}

			// write the bitmap to the project folder
			try {
				// The JPEG is written at quality 100; the bitmap is recycled in the finally
				// whether or not the write succeeds, since nothing uses it afterwards.
				final FileOutputStream out = new FileOutputStream(mProjectPath + "/thumbnail.jpg");
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
			} catch (IOException ex) {
				throw new IllegalArgumentException("Error creating project thumbnail");
			} finally {
				bitmap.recycle();
			}
		}
	}

	/**
	 * Returns null when no map was given or the filename is not in it; the media item constructors
	 * receive that null as is.
	 */
	public LocalImageVideoAssetsLoader.FeedItem getFeedItem(String filename) {
		LocalImageVideoAssetsLoader.FeedItem item = null;
		if(mDatabaseItemMap != null)
			item = mDatabaseItemMap.get(filename);
		return item;
	}

	/**
	 * Builds an HtcMediaImageItem or HtcMediaVideoItem from the current media_item element. The
	 * type attribute may name either the base class or the subclass, matching what save writes
	 * from getClass().getSimpleName(). A missing numeric attribute makes parseInt or parseLong
	 * throw NumberFormatException, a missing muted parses as false, and an unknown type throws
	 * IllegalArgumentException.
	 */
	@Override
	protected MediaItem parseMediaItem(XmlPullParser parser) throws IOException {
		MediaItem currentMediaItem;
		final String mediaItemId = parser.getAttributeValue("", "id"); //$NON-NLS-1$ //$NON-NLS-2$
		final String type = parser.getAttributeValue("", "type"); //$NON-NLS-1$ //$NON-NLS-2$
		final String filename = parser.getAttributeValue("", "filename"); //$NON-NLS-1$ //$NON-NLS-2$
		final int renderingMode =
				Integer.parseInt(parser.getAttributeValue("", "rendering_mode")); //$NON-NLS-1$ //$NON-NLS-2$
		LocalImageVideoAssetsLoader.FeedItem item = getFeedItem(filename);
		if(MediaImageItem.class.getSimpleName().equals(type) || HtcMediaImageItem.class.getSimpleName().equals(type)) {
			final long durationMs =
					Long.parseLong(parser.getAttributeValue("", "duration")); //$NON-NLS-1$ //$NON-NLS-2$
			currentMediaItem = new HtcMediaImageItem(this, mediaItemId, filename, durationMs, renderingMode, item);
		} else if(MediaVideoItem.class.getSimpleName().equals(type) || HtcMediaVideoItem.class.getSimpleName().equals(type)) {
			final long beginMs =
					Long.parseLong(parser.getAttributeValue("", "begin_time")); //$NON-NLS-1$ //$NON-NLS-2$
			final long endMs =
					Long.parseLong(parser.getAttributeValue("", "end_time")); //$NON-NLS-1$ //$NON-NLS-2$
			final int volume =
					Integer.parseInt(parser.getAttributeValue("", "volume")); //$NON-NLS-1$ //$NON-NLS-2$
			final boolean muted =
					Boolean.parseBoolean(parser.getAttributeValue("", "muted")); //$NON-NLS-1$ //$NON-NLS-2$
			final String audioWaveformFilename = parser.getAttributeValue("", "waveform"); //$NON-NLS-1$ //$NON-NLS-2$
			currentMediaItem = new HtcMediaVideoItem(this, mediaItemId, filename, renderingMode, beginMs, endMs, volume, muted, audioWaveformFilename, item);
			// After construction the same begin_time, end_time and volume attributes are read
			// again and applied through setExtractBoundaries and setVolume.
			final long beginTimeMs =
					Long.parseLong(parser.getAttributeValue("", "begin_time")); //$NON-NLS-1$ //$NON-NLS-2$
			final long endTimeMs =
					Long.parseLong(parser.getAttributeValue("", "end_time")); //$NON-NLS-1$ //$NON-NLS-2$
			((MediaVideoItem)currentMediaItem).setExtractBoundaries(beginTimeMs, endTimeMs);
			final int volumePercent =
					Integer.parseInt(parser.getAttributeValue("", "volume")); //$NON-NLS-1$ //$NON-NLS-2$
			((MediaVideoItem)currentMediaItem).setVolume(volumePercent);
		} else {
			throw new IllegalArgumentException("Unknown media item type: " + type);
		}
		// clip_position is required for both item types; an element without it fails here with
		// NumberFormatException.
		currentMediaItem.setClipPosition(Integer.parseInt(parser.getAttributeValue("", ATTR_CLIP_POSITION)));
		return currentMediaItem;
	}
	
	/**
	 * preStartPreviewEx validates the request and, when the timeline has items, takes the
	 * semaphore and configures the helper; doPreviewEx then runs even when the timeline is empty.
	 */
	public void startPreviewEx(TextureView view, long fromMs, long toMs,
			boolean loop, int callbackAfterFrameCount,
			VideoEditor.PreviewProgressListener listener) {
		Log.d("VideoEditorImpl", "[MTest05] startPreviewEx new!!");
		preStartPreviewEx(fromMs, toMs, loop,
				callbackAfterFrameCount, listener);

		mHtcMAHelper.doPreviewEx(view, fromMs, toMs, loop, callbackAfterFrameCount, listener);
	}

	/**
	 * A null listener or a negative start throws IllegalArgumentException before any lock is
	 * taken. With media items present, it waits on lock(500), marks PLAY, sends the storyboard and
	 * then all stored settings to the helper. With no items it changes nothing and takes no lock.
	 */
	public void preStartPreviewEx(long fromMs, long toMs,
			boolean loop, int callbackAfterFrameCount,
			VideoEditor.PreviewProgressListener listener) {
		Log.d("VideoEditorImpl", "[MTest05] preStartPreviewEx new!!");
		if(listener == null) {
			throw new IllegalArgumentException();
		}

		if(fromMs < 0) {
			throw new IllegalArgumentException("Requested time not correct");
		}

		// Only mPreviewInProgress is tested, so this also rejects the mixed state where both flags
		// are set, which the getState() == PLAY test in preStartPreview lets through.
		if(mPreviewInProgress) {
			throw new IllegalStateException("Preview already in progress");
		}

		try {
			if(mMediaItems.size() > 0) {
				if(!lock(500)) {
					throw new IllegalStateException("Timeout waiting for semaphore");
				}

				if(mHtcMAHelper == null) {
					throw new IllegalStateException("The video editor is not initialized");
				}

				mPreviewInProgress = true;
				mPauseInProgress = false;

				// The storyboard goes first, then the settings kept on this editor; they are
				// pushed on every start, so setter calls made between previews take effect here.
				mHtcMAHelper.previewStoryBoard(mMediaItems, mTransitions, mAudioTracks,null);
				mHtcMAHelper.setProjectName(mProjectName);
				mHtcMAHelper.setZTheme(mZTheme);
				mHtcMAHelper.setAccountName(mAccount);
				Log.d("VideoEditorImpl", "[MTest05] preStartPreviewEx new call setNewDate!!");
				mHtcMAHelper.setNewDate(mNewDate);
				mHtcMAHelper.SetDisplayResolution(pos_Display.x, pos_Display.y);
				mHtcMAHelper.SetFontMarginSacleRate(mscalerate);
				mHtcMAHelper.BringBitmapFramework(0, event_bitmap, pos_event.x, pos_event.y);
				// Slots 1 to 3 get no bitmap, only the stored positions; preStartPreview sends
				// (-1, -1) for these slots instead.
				mHtcMAHelper.BringBitmapFramework(1, null, pos_Film.x, pos_Film.y);
				mHtcMAHelper.BringBitmapFramework(2, null, pos_Zoe.x, pos_Zoe.y);
				mHtcMAHelper.BringBitmapFramework(3, null, pos_ZoeIcon.x, pos_ZoeIcon.y);
				mHtcMAHelper.setOutroInfo(mProjectName, mDateWithFormat, event_bitmap, mzoeicon_bitmap, pos_event, pos_Film, pos_Zoe, pos_ZoeIcon, pos_Display, mscalerate,
						mEnableNewOutro);
				mHtcMAHelper.setAudioFadeIn(bAudioTrackFadeIn);
				mHtcMAHelper.setAudioFadeOut(bAudioTrackFadeOut);
			}
		} catch(InterruptedException ex) {
			Log.w("VideoEditorImpl", "The thread was interrupted", new Throwable());
			throw new IllegalStateException("The thread was interrupted");
		}
	}
	
	/**
	 * Same flow as the TextureView variant, with a null-surface check that runs before the
	 * semaphore or state is touched.
	 */
	public void startPreviewEx(SurfaceTexture surface, long fromMs, long toMs,
			boolean loop, int callbackAfterFrameCount,
			VideoEditor.PreviewProgressListener listener) {
		Log.d("VideoEditorImpl", "[MTest05] startPreviewEx new!!");
		if(surface == null) {
			throw new IllegalArgumentException();
		}

		preStartPreviewEx(fromMs, toMs, loop,
				callbackAfterFrameCount, listener);
		
		mHtcMAHelper.doPreviewEx(surface, fromMs, toMs, loop, callbackAfterFrameCount, listener);
	}

	/**
	 * Unwraps the holder's Surface, rejecting a null holder or a null surface, and continues
	 * through startPreview(Surface, ...) with no view resolution.
	 */
	@Override
	public void startPreview(SurfaceHolder surfaceHolder, long fromMs, long toMs,
			boolean loop, int callbackAfterFrameCount, VideoEditor.PreviewProgressListener listener) {
		Log.d("VideoEditorImpl", "[MTest05] startPreview new!! fromMs = " + fromMs);
		if(surfaceHolder == null) {
			throw new IllegalArgumentException();
		}

		final Surface surface = surfaceHolder.getSurface();
		if(surface == null) {
			throw new IllegalArgumentException("Surface could not be retrieved from surface holder");
		}

		startPreview(surface, null, fromMs, toMs, loop, callbackAfterFrameCount, listener);
	}

	/**
	 * Same checks and helper setup as preStartPreviewEx, but the in-progress test goes through
	 * getState, the state is set with setState(PLAY), and slots 1 to 3 get position (-1, -1)
	 * rather than the stored points.
	 */
	public void preStartPreview(long fromMs, long toMs,
			boolean loop, int callbackAfterFrameCount,
			VideoEditor.PreviewProgressListener listener) {
		Log.d("VideoEditorImpl", "[MTest05] preStartPreview new!! fromMs = " + fromMs);
		Log.d("VideoEditorImpl", "[dana] preStartPreview(): fromMs=" + fromMs + ", mPreviewInProgress?" + mPreviewInProgress + ", mPauseInProgress?" + mPauseInProgress);
		if(listener == null) {
			throw new IllegalArgumentException();
		}

		if(fromMs < 0) {
			throw new IllegalArgumentException("Requested time not correct");
		}

		if(getState() == PLAY) {
			throw new IllegalStateException("Preview already in progress");
		}

		try {
			if(mMediaItems.size() > 0) {
				if(!lock(500)) {
					throw new IllegalStateException("Timeout waiting for semaphore");
				}

				if(mHtcMAHelper == null) {
					throw new IllegalStateException("The video editor is not initialized");
				}

				setState(PLAY);

				mHtcMAHelper.previewStoryBoard(mMediaItems, mTransitions, mAudioTracks, null);
				mHtcMAHelper.setProjectName(mProjectName);
				mHtcMAHelper.setZTheme(mZTheme);
				mHtcMAHelper.setAccountName(mAccount);
				mHtcMAHelper.setNewDate(mNewDate);
				mHtcMAHelper.SetDisplayResolution(pos_Display.x, pos_Display.y);
				mHtcMAHelper.SetFontMarginSacleRate(mscalerate);
				mHtcMAHelper.BringBitmapFramework(0, event_bitmap, pos_event.x, pos_event.y);
				mHtcMAHelper.BringBitmapFramework(1, null, -1, -1);
				mHtcMAHelper.BringBitmapFramework(2, null, -1, -1);
				mHtcMAHelper.BringBitmapFramework(3, null, -1, -1);
				mHtcMAHelper.setOutroInfo(mProjectName, mDateWithFormat, event_bitmap, mzoeicon_bitmap, pos_event, pos_Film, pos_Zoe, pos_ZoeIcon, pos_Display, mscalerate,
						mEnableNewOutro);
				mHtcMAHelper.setAudioFadeIn(bAudioTrackFadeIn);
				mHtcMAHelper.setAudioFadeOut(bAudioTrackFadeOut);
			}
		} catch(InterruptedException ex) {
			Log.w("VideoEditorImpl", "The thread was interrupted", new Throwable());
			throw new IllegalStateException("The thread was interrupted");
		}
	}
	
	/**
	 * Refuses a surface that is no longer valid before any lock or state change; otherwise it
	 * prepares through preStartPreview and hands the surface and optional view resolution to
	 * doPreview.
	 */
	public void startPreview(Surface surface, Point viewResolution, long fromMs, long toMs,
			boolean loop, int callbackAfterFrameCount,
			VideoEditor.PreviewProgressListener listener) {
		if(!surface.isValid()) {
			throw new IllegalStateException("Surface is not valid");
		}

		preStartPreview(fromMs, toMs, loop,
				callbackAfterFrameCount, listener);

		mHtcMAHelper.doPreview(surface, viewResolution, fromMs, toMs, loop, callbackAfterFrameCount, listener);
	}

	/**
	 * Export of the current timeline. Waits for the editor semaphore without a timeout. Once the
	 * state is PLAY the export keeps it, as a preview does, and stopPreview releases it at the
	 * export's end; a failure before that releases it before returning. If the thread is
	 * interrupted while waiting, the export is skipped and only logged.
	 */
	public void startPreviewExport(String filename, int exportQuality, int bitrate, VideoEditor.PreviewProgressListener listener) throws IOException {
		Log.d(LOGTAG, "[MTest03] startPreviewExport++");
		Log.d(LOGTAG, "[MTest03] startPreviewExport computeTimelineDuration");
		// Runs first so that mDurationMs reflects the current items before the size estimate
		// below.
		computeTimelineDuration();

		// Estimate from duration and bitrate: 60000 ms at bitrate 2000000 gives 60000 * 2096000 /
		// 8000 = 15720000.
		final long fileSize = mDurationMs * (bitrate + 96000L) / 8000L;
		Log.d(LOGTAG, "[MTest03] startPreviewExport fileSize = " + fileSize);
		Log.d(LOGTAG, "[MTest03] startPreviewExport MAX_SUPPORTED_FILE_SIZE = 9223372036854775807");
		if (Long.MAX_VALUE <= fileSize) {
			throw new IllegalStateException("Export Size is more than 2GB");
		}

		boolean semAcquireDone = false;
		try {
			Log.d(LOGTAG, "[MTest03] startPreviewExport lock");
			lock();
			Log.d(LOGTAG, "[MTest03] startPreviewExport semAcquireDone = " + semAcquireDone);
			semAcquireDone = true;
			if(mHtcMAHelper == null) {
				throw new IllegalStateException("The video editor is not initialized");
			}

			mPreviewInProgress = true;
			mPauseInProgress = false;

			// Title, bitmap, outro and fade settings reach the helper only when script items
			// exist; with none, only an error is logged and the export still starts.
			if(mScriptList != null && mScriptList.size() > 0) {

				int type = -1;
				boolean fade_in_enable = false;
				// Only the first script item's transition is examined. Bit 2 is tested first, so
				// type 0x4002 becomes 0x4000, while type 0x4000 alone becomes 0; at most one bit
				// is cleared. The original value stays in type for the restore below.
				ScriptItem si = mScriptList.get(0);
				// Clear the fade-in flags of the first transition for the export; restored below
				if(si != null) {
					final Transition ts = si.getTransition();
					if(ts != null) {
						type = ts.mType;
						Log.d(LOGTAG, "[MTest03] startPreviewExport type = " + type);
						if((ts.mType & 2) == 2) {
							ts.mType &= ~2;
							si.setTransition(ts);
							fade_in_enable = true;
						} else if((ts.mType & 0x4000) == 0x4000) {
							ts.mType &= ~0x4000;
							si.setTransition(ts);
							fade_in_enable = true;
						}
					}
				}
				Log.d(LOGTAG, "[MTest03] startPreviewExport fade_in_enable = " + fade_in_enable);
				mHtcMAHelper.setProjectName(mProjectName);
				mHtcMAHelper.setZTheme(mZTheme);
				mHtcMAHelper.setAccountName(mAccount);
				mHtcMAHelper.setNewDate(mNewDate);
				mHtcMAHelper.SetDisplayResolution(pos_Display.x, pos_Display.y);
				mHtcMAHelper.SetFontMarginSacleRate(mscalerate);
				mHtcMAHelper.BringBitmapFramework(0, event_bitmap, pos_event.x, pos_event.y);
				mHtcMAHelper.BringBitmapFramework(1, null, pos_Film.x, pos_Film.y);
				mHtcMAHelper.BringBitmapFramework(2, null, pos_Zoe.x, pos_Zoe.y);
				// Unlike both preview paths, slot 3 receives mzoeicon_bitmap here.
				mHtcMAHelper.BringBitmapFramework(3, mzoeicon_bitmap, pos_ZoeIcon.x, pos_ZoeIcon.y);
				mHtcMAHelper.setOutroInfo(mProjectName, mDateWithFormat, event_bitmap, mzoeicon_bitmap, pos_event, pos_Film, pos_Zoe, pos_ZoeIcon, pos_Display, mscalerate,
						mEnableNewOutro);
				mHtcMAHelper.setAudioFadeIn(bAudioTrackFadeIn);
				mHtcMAHelper.setAudioFadeOut(bAudioTrackFadeOut);

				// The original type is written back right after the settings calls, before
				// doPreviewExport runs.
				if(si != null) {
					final Transition ts = si.getTransition();

					if(ts != null && fade_in_enable) {
						ts.mType = type;
						si.setTransition(ts);
					}
				}

			} else {
				Log.e("VideoEditorImpl", "startPreview - mScriptList is null");
			}

			Log.d(LOGTAG, "[MTest03] startPreviewExport doPreviewExport, export quality=" + exportQuality);
			mHtcMAHelper.setExportQuality(exportQuality);
			// The export receives start 0, the given bitrate and the full item, transition and
			// audio lists; the quality is set on the helper just before.
			mHtcMAHelper.doPreviewExport(filename, mProjectPath, 0, bitrate, mMediaItems, mTransitions, mAudioTracks, listener);
		} catch(InterruptedException ex) {
			Log.e("VideoEditorImpl", "Sem acquire NOT successful in export");
		} finally {
			// semAcquireDone keeps the finally from returning a permit this call never took, which
			// would raise the semaphore to two permits.
			if(semAcquireDone && getState() != PLAY) {
				unlock();
			}
		}
		Log.d(LOGTAG, "[MTest03] startPreviewExport--");
	}
	

	/**
	 * Only acts when the state is not STOP, and returns 0 otherwise. The add lock keeps
	 * addMediaItem from appending while the helper stops. The state is reset and the semaphore
	 * taken at preview start is released even if stopping fails; after pausePreview it was
	 * released already, so only a playing preview or export releases it here.
	 */
	@Override
	public long stopPreview() {
		Log.d("VideoEditorImpl", "[MTest03] stopPreview new!!");
		Log.d("VideoEditorImpl", "[dana] stopPreview()");
		// result stays 0 when the state is already STOP or when waiting for the add lock is
		// interrupted.
		long result = 0;

		Log.d("VideoEditorImpl", "[MTest03] stopPreview mPreviewInProgress = " + mPreviewInProgress);
		Log.d("VideoEditorImpl", "[MTest03] stopPreview mPauseInProgress = " + mPauseInProgress);
		if (getState() != STOP) {
			boolean addLockAcquired = false;
			try {
				acquireAddLock();
				addLockAcquired = true;
				result = mHtcMAHelper.stopPreview();
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			} finally {
				if (addLockAcquired) {
					releaseAddLock();
				}
				// Read before setState(STOP), because setState clears the flags that show whether
				// a preview or export was playing; reading it afterwards would never release.
				final boolean semHeld = getState() == PLAY;
				setState(STOP);
				if (semHeld) {
					unlock();
				}
			}
		}
		return result;
	}

	/**
	 * Acts only while mPreviewInProgress is set, returning the helper's render time, and returns 0
	 * otherwise. The finally sets the PAUSE flags and releases the semaphore even when the helper
	 * throws, which is why a resume through StartPreviewPlaybackImpl must take it back.
	 */
	@Override
	public long pausePreview(boolean islive) {
		Log.d("VideoEditorImpl", "[MTest05] pausePreview new!!");
		long renderTime = 0;
		if (mPreviewInProgress) {
			try {
				Log.e("VideoEditorImpl", "Native set pausePreview!");
				renderTime = mHtcMAHelper.pausePreview(islive);
			} finally {
				mPreviewInProgress = false;
				mPauseInProgress = true;
				unlock();
			}
		}
		return renderTime;
	}

	public String getProjectPath() {
		return mProjectPath;
	}

	/**
	 * Sets the PLAY flags and does nothing with an empty timeline. Right after a start the
	 * semaphore is held already; a resume takes back the one that pausePreview or stopPreview
	 * released, as PLAY always holds it.
	 */
	public void StartPreviewPlaybackImpl() {
		Log.d("VideoEditorImpl", "[Zoe2] StartPreviewPlaybackImpl ");
		if(mHtcMAHelper == null) {
			throw new IllegalStateException("The video editor is not initialized");
		}
		if(mMediaItems.size() > 0) {
			// In PLAY the permit is already held, so none is taken; otherwise tryAcquire does not
			// wait, and a semaphore held elsewhere makes the resume fail at once.
			if(getState() != PLAY && !mLock.tryAcquire()) {
				throw new IllegalStateException("Semaphore held by another preview or export");
			}
			mPreviewInProgress = true;
			mPauseInProgress = false;

			mHtcMAHelper.doStartPreviewPlayback();
		}
	}

	/**
	 * Validates the time and the helper, then seeks only when the timeline has items; it changes
	 * neither the state nor the semaphore.
	 */
	public void SeekPreview(long fromMs) {
		Log.d("VideoEditorImpl", "[Zoe2] SeekPreview new ++ !! fromMs = " + fromMs);
		if(fromMs < 0) {
			throw new IllegalArgumentException("Requested time not correct");
		}
		if(mHtcMAHelper == null) {
			throw new IllegalStateException("The video editor is not initialized");
		}
		if(mMediaItems.size() >  0) {
			mHtcMAHelper.doSeekPreview(fromMs);
		}
		Log.d("VideoEditorImpl", "[Zoe2] SeekPreview new end --!! fromMs = " + fromMs);
	}

	public void setAccount(String strAccount) {
		mAccount = strAccount;
	}

	/**
	 * mNewDate later feeds setNewDate, while mDateWithFormat feeds only setOutroInfo.
	 */
	public void setNewDate(String strNewDate, String strNewDateWithFormat) {
		mNewDate = strNewDate;
		mDateWithFormat = strNewDateWithFormat;
		Log.d("VideoEditorImpl", "setNewDate = " + strNewDate + ", dateFormat = " + strNewDateWithFormat);
	}

	/**
	 * Stores what the next preview or export start sends. pos_event is updated in place, while the
	 * four other Points are kept by reference, so later changes the caller makes to those objects
	 * reach the next start.
	 */
	public void VEImplBringBitmapFramework(int framework_id, Bitmap bitmap, Bitmap czoeicon_bitmap, int x, int y, Point filmPoint, Point zoePoint, Point zoeIconPoint, Point displaypos, float scalerate) {
		event_bitmap = bitmap;
		mzoeicon_bitmap = czoeicon_bitmap;
		pos_event.x = x;
		pos_event.y = y;

		pos_Film = filmPoint;
		pos_Zoe = zoePoint;
		pos_ZoeIcon = zoeIconPoint;
		pos_Display = displaypos;

		mscalerate= scalerate;
	}

	/**
	 * get view size
	 * @return a copy of the view size, or (-1, -1) if it is not set
	 */
	public Point getViewSize() {
		return mViewSize != null ? new Point(mViewSize) : new Point(-1, -1);
	}

	/**
	 * set view size
	 * @param pos the new view size
	 */
	public void setViewSize(Point pos) {
		// Copies the coordinates into the existing Point, so copies returned earlier by
		// getViewSize are unaffected.
		mViewSize.set(pos.x, pos.y);
	}

	/**
	 * Writes the whole project to videoeditor.xml, replacing its contents; a missing project
	 * folder makes it return without writing. Audio tracks are written before media items, so load
	 * meets them in that order. If opening or writing fails, the file is deleted and the
	 * IOException rethrown, and the writer is closed either way.
	 */
	@Override
	public void save() throws IOException {
		final File file = new File(getPath(), PROJECT_FILENAME);
		if (!file.getParentFile().exists()) {
			LOG.log(Level.INFO, "Reject save action due to the project was not exist: " + file);
			return;
		}

		BufferedWriter bufWriter = null;
		final XmlSerializer xmlSerializer = Xml.newSerializer();
		try {
			bufWriter = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file), Charset.forName("UTF-8"))); //$NON-NLS-1$
		} catch (final IOException ex) {
			LOG.log(Level.WARNING, null, ex);
			file.delete();
			throw ex;
		}
		try {
			xmlSerializer.setOutput(bufWriter);
			xmlSerializer.startDocument("UTF-8", true); //$NON-NLS-1$
			xmlSerializer.startTag("", "project"); //$NON-NLS-1$ //$NON-NLS-2$
			xmlSerializer.attribute("", "aspect_ratio", Integer.toString(mAspectRatio)); //$NON-NLS-1$ //$NON-NLS-2$
			// Records the helper's audio flag; load hands it back through setAudioflag when it
			// reads the project element.
			xmlSerializer.attribute("", "regeneratePCMFlag", Boolean.toString(mHtcMAHelper.getAudioflag())); //$NON-NLS-1$ //$NON-NLS-2$
			// Write the audio tracks
			xmlSerializer.startTag("", "audio_tracks"); //$NON-NLS-1$ //$NON-NLS-2$
			for (AudioTrack audioTrack : mAudioTracks) {
				xmlSerializer.startTag("", "audio_track"); //$NON-NLS-1$ //$NON-NLS-2$
				xmlSerializer.attribute("", "id", audioTrack.getId()); //$NON-NLS-1$ //$NON-NLS-2$ 
				xmlSerializer.attribute("", "filename", audioTrack.getFilename()); //$NON-NLS-1$ //$NON-NLS-2$ 
				xmlSerializer.attribute("", "start_time", //$NON-NLS-1$
						Long.toString(audioTrack.getStartTime()));
				xmlSerializer.attribute("", "begin_time", //$NON-NLS-1$
						Long.toString(audioTrack.getBoundaryBeginTime()));
				xmlSerializer.attribute("", "end_time", //$NON-NLS-1$
						Long.toString(audioTrack.getBoundaryEndTime()));
				xmlSerializer.attribute("", "volume", Integer.toString(audioTrack.getVolume())); //$NON-NLS-1$ //$NON-NLS-2$
				xmlSerializer.attribute("", "ducking_enabled", //$NON-NLS-1$
						Boolean.toString(audioTrack.isDuckingEnabled()));
				xmlSerializer.attribute("", "ducking_volume", //$NON-NLS-1$
						Integer.toString(audioTrack.getDuckedTrackVolume()));
				xmlSerializer.attribute("", "ducking_threshold", //$NON-NLS-1$
						Integer.toString(audioTrack.getDuckingThreshhold()));
				xmlSerializer.attribute("", "muted", //$NON-NLS-1$
						Boolean.toString(audioTrack.isMuted()));
				xmlSerializer.attribute("", "loop", //$NON-NLS-1$
						Boolean.toString(audioTrack.isLooping()));
				// load reads audio_effect itself after parseAudioTrack and applies it with
				// setAudioEffect.
				xmlSerializer.attribute("", "audio_effect", //$NON-NLS-1$
						Boolean.toString(audioTrack.getAudioEffect()));

				xmlSerializer.endTag("", "audio_track"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			xmlSerializer.endTag("", "audio_tracks"); //$NON-NLS-1$ //$NON-NLS-2$

			// Write the media items
			xmlSerializer.startTag("", "media_items"); //$NON-NLS-1$ //$NON-NLS-2$
			for (MediaItem mediaItem : mMediaItems) {
				xmlSerializer.startTag("", "media_item"); //$NON-NLS-1$ //$NON-NLS-2$
				xmlSerializer.attribute("", "id", mediaItem.getId()); //$NON-NLS-1$ //$NON-NLS-2$ 
				// parseMediaItem matches this simple class name, so an item of any class other
				// than the four it accepts would be saved but rejected on load.
				xmlSerializer.attribute("", "type", //$NON-NLS-1$ //$NON-NLS-2$
						mediaItem.getClass().getSimpleName());
				xmlSerializer.attribute("", "filename", mediaItem.getFilename()); //$NON-NLS-1$ //$NON-NLS-2$ 
				xmlSerializer.attribute("", "rendering_mode", //$NON-NLS-1$
						Integer.toString(mediaItem.getRenderingMode()));
				xmlSerializer.attribute("", ATTR_CLIP_POSITION, //$NON-NLS-1$
						Integer.toString(mediaItem.getClipPosition()));
				xmlSerializer.attribute("", ATTR_CLIP_LAYOUT_ID, //$NON-NLS-1$
						Integer.toString(mediaItem.getClipLayoutId()));
				xmlSerializer.attribute("", ATTR_DUO_EFFECT_TYPE, //$NON-NLS-1$
						Integer.toString(mediaItem.getDuoEffectType()));
				xmlSerializer.attribute("", ATTR_DUO_EFFECT_SUB_TYPE, //$NON-NLS-1$
						Integer.toString(mediaItem.getDuoEffectSubType()));
				xmlSerializer.attribute("", ATTR_DUAL_LENS_DEPTH_MAP, //$NON-NLS-1$
						Integer.toString(mediaItem.getDualLensDepthMap()));
				xmlSerializer.attribute("", ATTR_IS_LAST_MEDIA_ITEM, //$NON-NLS-1$
						Boolean.toString(mediaItem.isLastItem()));

				// Video items store trim bounds, volume, mute and, when present, the waveform
				// file; image items store their timeline duration, which parseMediaItem reads back
				// as duration.
				if (mediaItem instanceof MediaVideoItem) {
					final MediaVideoItem mvi = (MediaVideoItem)mediaItem;
					xmlSerializer.attribute("", "begin_time", //$NON-NLS-1$
							Long.toString(mvi.getBoundaryBeginTime()));
					xmlSerializer.attribute("", "end_time", //$NON-NLS-1$
							Long.toString(mvi.getBoundaryEndTime()));
					xmlSerializer.attribute("", "volume", Integer.toString(mvi.getVolume())); //$NON-NLS-1$ //$NON-NLS-2$
					xmlSerializer.attribute("", "muted", Boolean.toString(mvi.isMuted())); //$NON-NLS-1$ //$NON-NLS-2$
					if (mvi.getAudioWaveformFilename() != null) {
						xmlSerializer.attribute("", "waveform", //$NON-NLS-1$
								mvi.getAudioWaveformFilename());
					}
				} else if (mediaItem instanceof MediaImageItem) {
					xmlSerializer.attribute("", "duration", //$NON-NLS-1$
							Long.toString(mediaItem.getTimelineDuration()));
				}
				xmlSerializer.endTag("", "media_item"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			xmlSerializer.endTag("", "media_items"); //$NON-NLS-1$ //$NON-NLS-2$
			xmlSerializer.endTag("", "project"); //$NON-NLS-1$ //$NON-NLS-2$
			xmlSerializer.endDocument();
		} catch (final IOException ex) {
			LOG.log(Level.WARNING, null, ex);
			file.delete();
			throw ex;
		} finally {
			if (bufWriter != null) {
				bufWriter.close();
			}
		}
	}

	/**
	 * Load the attributes of the VideoEditor instance from the file.
	 * 
	 * @throws FileNotFoundException
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	@Override
	protected void load() throws FileNotFoundException, XmlPullParserException, IOException {
		// Rebuilds the timeline by replaying the XML through the normal add methods, so each item
		// and track also reaches the helper. The project element sets the aspect ratio and the
		// helper's audio flag, while transition, overlay and effect elements are skipped. A
		// failing media item stops the whole load with IllegalArgumentException, and a failing
		// audio track stops it with IOException.
		final File projectXml = new File(mProjectPath, PROJECT_FILENAME);
		final FileInputStream fis = new FileInputStream(projectXml);
		try {
			final List<String> ignoredMediaItems = new ArrayList<>();
			final XmlPullParser parser = Xml.newPullParser();
			parser.setInput(fis, "UTF-8"); //$NON-NLS-1$
			int eventType = parser.getEventType();
			boolean regenerateProjectThumbnail = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					final String elementName = parser.getName();
					if ("project".equals(elementName)) { //$NON-NLS-1$
						mAspectRatio = Integer.parseInt(parser.getAttributeValue("", "aspect_ratio")); //$NON-NLS-1$ //$NON-NLS-2$
						boolean mRegenPCM = Boolean.parseBoolean(parser.getAttributeValue("", "regeneratePCMFlag")); //$NON-NLS-1$ //$NON-NLS-2$
						mHtcMAHelper.setAudioflag(mRegenPCM);
					}
					else if ("media_item".equals(elementName)) { //$NON-NLS-1$
						MediaItem currentMediaItem;
						final String mediaItemId = parser.getAttributeValue("", "id"); //$NON-NLS-1$ //$NON-NLS-2$
						try {
							currentMediaItem = parseMediaItem(parser);
							addMediaItem(currentMediaItem);
						} catch (Exception ex) {
							Log.w("VideoEditorImpl", "Cannot load media item: "+mediaItemId, ex);
							if (mMediaItems.size() == 0) {
							}

							ignoredMediaItems.add(mediaItemId);
							throw new IllegalArgumentException("Illegal MediaItem");
						}
					} else if ("transition".equals(elementName)) { //$NON-NLS-1$
						// Transitions, overlays and effects are not loaded
					} else if ("overlay".equals(elementName)) { //$NON-NLS-1$
					} else if ("overlay_user_attributes".equals(elementName)) { //$NON-NLS-1$
					} else if ("effect".equals(elementName)) { //$NON-NLS-1$
					} else if ("audio_track".equals(elementName)) { //$NON-NLS-1$
						try {
							final AudioTrack audioTrack = parseAudioTrack(parser);
							final boolean bAudioEffect = Boolean.parseBoolean(parser.getAttributeValue("", "audio_effect"));
							audioTrack.setAudioEffect(bAudioEffect);
							// Reapplies the track's own boundaries through setExtractBoundaries
							// before the track is added.
							audioTrack.setExtractBoundaries(audioTrack.getBoundaryBeginTime(), audioTrack.getBoundaryEndTime());
							addAudioTrack(audioTrack);
						} catch (Exception ex) {
							Log.w("VideoEditorImpl", "Cannot load audio track", ex);
							throw new IOException("Cannot load audio track!!");
						}
					}
					break;
				case XmlPullParser.END_TAG:
					final String nodeName = parser.getName();
					if("media_item".equals(nodeName)) {
						// Nothing to do
					} else if("overlay".equals(nodeName)) {
						// Nothing to do
					}
					break;
				}
				eventType = parser.next();
			}
			// Duration is recomputed once, after every element has been read.
			computeTimelineDuration();

			if (regenerateProjectThumbnail) {
				generateProjectThumbnail();
			}
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * Appends the given scripts to mScriptList and to the helper under the add lock; earlier
	 * scripts stay, which is why setScriptParsingResult clears first. After release (helper null)
	 * or an interrupt nothing is added.
	 */
	public void addScriptItems(List<ScriptItem> scripts) {
		Log.d("VideoEditorImpl", "[dana] addMediaItem()");
		boolean addLockAcquired = false;
		try {
			acquireAddLock();
			addLockAcquired = true;

			if(mHtcMAHelper == null) {
				Log.d("VideoEditorImpl", "[dana] addScriptItems(): mHtcMAHelper is null. " +
						"Probably this video editor has been released, " +
						"and cannot do addScriptItems() anymore.");
				return;
			}

			mScriptList.addAll(scripts);
			Log.d("VideoEditorImpl", "[dana] appendScriptItems(): after add, mScriptList.size()=" + mScriptList.size());
			// The helper receives only this batch, not the whole list.
			mHtcMAHelper.appendScriptItems(scripts);
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		} finally {
			if (addLockAcquired) {
				releaseAddLock();
			}
		}
	}

	/**
	 * Empties only this editor's list, which startPreviewExport reads for its first transition.
	 */
	public void clearScriptItems() {
		mScriptList.clear();
	}

	/*
	 * (non-Javadoc)
	 * @see com.android.media.videoeditor.VideoEditorImpl#setScriptParsingResult(java.util.List)
	 */
	@Override
	public void setScriptParsingResult(List result) {
		// Replaces rather than appends: the old list is cleared, then result goes through
		// addScriptItems. A null result throws NullPointerException from the size log before
		// anything is cleared.
		Log.d("VideoEditorImpl", "[dana] setScriptParsingResult(): result.size()=" + result.size());
		clearScriptItems();
		addScriptItems(result);
	}

	/**
	 * Maps a state code onto the two flags; any other code leaves them unchanged and is logged
	 * with stateToString returning null.
	 */
	private void setState(int state) {
		switch (state) {
		case STOP:
			mPreviewInProgress = false;
			mPauseInProgress = false;
			break;
		case PLAY:
			mPreviewInProgress = true;
			mPauseInProgress = false;
			break;
		case PAUSE:
			mPreviewInProgress = false;
			mPauseInProgress = true;
			break;
		}
		Log.d("VideoEditorImpl", "[dana] setState(" + stateToString(state) + ")");
	}

	/**
	 * Inverse of setState. Both flags set matches no state and returns 0, so stopPreview still
	 * stops and preStartPreview still starts in that case.
	 */
	private int getState() {
		if (mPreviewInProgress && !mPauseInProgress) {
			return PLAY;
		} else if (!mPreviewInProgress && mPauseInProgress) {
			return PAUSE;
		} else if (!mPreviewInProgress && !mPauseInProgress) {
			return STOP;
		} else {
			return 0;
		}
	}

	private String stateToString(int state) {
		switch (state) {
		case PLAY:
			return "PLAY";
		case STOP:
			return "STOP";
		case PAUSE:
			return "PAUSE";
		default:
			return null;
		}
	}

	/**
	 * Marks the pause as caused by missing data and reports DATA_NOT_READY through onError; the
	 * preview state itself is not changed here.
	 */
	protected void onDataNotReady(VideoEditor.PreviewProgressListener listener) {
		Log.d("VideoEditorImpl", "[dana] onDataNotReady()");
		pausedByDataNotReady = true;
		listener.onError(this, DATA_NOT_READY);
	}

	/**
	 * Reports NEW_DATA_READY only when the state is PAUSE and the last pause came from
	 * onDataNotReady; otherwise nothing is sent.
	 */
	protected void onNewDataReady(VideoEditor.PreviewProgressListener listener) {
		Log.d("VideoEditorImpl", "[dana] onNewDataReady()");
		if (getState() == PAUSE && pausedByDataNotReady) {
			listener.onError(this, NEW_DATA_READY);
		}
	}

	/**
	 * A new start clears the data-not-ready mark, so a later onNewDataReady is not reported for an
	 * older pause.
	 */
	protected void onStart(VideoEditor.PreviewProgressListener listener) {
		Log.d("VideoEditorImpl", "[dana] onStart()");
		pausedByDataNotReady = false;
	}

    /**
     * Appends through addMediaItem and, when appendCompleted is true and the editor is not
     * released, tells the helper the appends are complete, as the constructor does after load.
     */
    public synchronized void addMediaItem(MediaItem mediaItem, boolean appendCompleted) {
        Log.d("VideoEditorImpl", "[dana] addMediaItem(MediaItem, " + appendCompleted + ")");
        addMediaItem(mediaItem);
        if(appendCompleted) {
            if(mHtcMAHelper != null) {
                mHtcMAHelper.setAppendCompleted();
            }
        }
    }

    /**
     * Stops any preview first, outside the add lock, because stopPreview takes that lock itself
     * and the one-permit semaphore is not reentrant. It then takes the add lock and the editor
     * semaphore, clears the lists, releases the native helper and drops it, so later adds and the
     * helper calls that check for null do nothing. A second call finds the helper null and only
     * takes and returns both locks.
     */
    @Override
    public void release() {
        Log.d("VideoEditorImpl", "HtcVideoEditorImpl.release()");
        try {
            stopPreview();
        } catch(Throwable ignore) {
            LOG.log(Level.WARNING, null, ignore);
        }
        boolean addLockAcquired = false;
        boolean semAcquireDone = false;
        try {
            acquireAddLock();
            addLockAcquired = true;
            // lock() waits without a timeout, so a preview start or export still holding the
            // semaphore must return it before the lists are cleared.
            lock();
            semAcquireDone = true;
            if(mHtcMAHelper != null) {
                synchronized (mMediaItems) {
                    mMediaItems.clear();
                }
                mAudioTracks.clear();
                mTransitions.clear();
                mHtcMAHelper.releaseNativeHelper();

                mHtcMAHelper = null;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if (addLockAcquired) {
                releaseAddLock();
            }
            if (semAcquireDone) {
                unlock();
            }
        }
    }

	/**
	 * Accepts one track: a second one throws before any change. The helper is told to generate a
	 * preview and receives the track. If a PCM file for the track's id already exists, the audio
	 * flag is cleared; for id t1 that file is AudioPcmt1.pcm in the project folder.
	 */
	@Override
	public synchronized void addAudioTrack(AudioTrack audioTrack) {
		if(audioTrack == null) {
			throw new IllegalArgumentException("Audio Track is null");
		}

		// Check that only one BT is present

		if(mAudioTracks.size() == 1) {
			throw new IllegalArgumentException("No more tracks can be added");
		}

		// Add the audio track
		mHtcMAHelper.setGeneratePreview(true);
		mAudioTracks.add(audioTrack);
		final ArrayList<AudioTrack> atList = new ArrayList<>();
		atList.add(audioTrack);
		mHtcMAHelper.appendAudioTracks(atList);
		String atPcmFilePath = String.format(mProjectPath + "/AudioPcm" + audioTrack.getId() + ".pcm");
		if(new File(atPcmFilePath).exists()) {
			mHtcMAHelper.setAudioflag(false);
		}
	}

	/**
	 * Acquire the semaphore unless interrupted.
	 *
	 * @throws InterruptedException
	 */
	private void acquireAddLock() throws InterruptedException {
		Log.d("VideoEditorImpl", "[dana] acquireAddLock(): acquiring...");
		try {
			// mAddLock has one permit and is fair, so waiting callers get it in arrival order; it
			// is not reentrant, so a holder must not call another method that takes it.
			mAddLock.acquire();
			Log.d("VideoEditorImpl", "[dana] acquireAddLock(): mAddLock acquired.");
		} catch (InterruptedException ie) {
			Log.d("VideoEditorImpl", "[dana] acquireAddLock(): Get interruped before mAddLock is acquired.");
			throw ie;
		}
	}

	/**
	 * Release the semaphore
	 */
	private void releaseAddLock() {
		// Callers release only after a successful acquire, tracked in addLockAcquired, since an
		// extra release would raise the permit count to two and let two holders in.
		mAddLock.release();
		Log.d("VideoEditorImpl", "[dana] releaseAddLock(): mAddLock released.");
	}

	// enable or disable mute on the helper
	public void enableMute(boolean mute) {
		// Helper errors are logged and swallowed; after release the call does nothing.
		if(mHtcMAHelper != null) {
			try {
				mHtcMAHelper.enableMute(mute);
			} catch(IllegalStateException e) {
				Log.d("VideoEditorImpl", "enableMute:context not ready");
			} catch(Exception e) {
				Log.d("VideoEditorImpl", "enableMute fail");
				e.printStackTrace();
			}
		}
	}

	// pass the effect configuration to the helper
	public void setEffectConfig(int videoEffect, int portrait, int depth) {
		// Same null and error handling as enableMute, for the effect settings.
		if(mHtcMAHelper != null) {
			try {
				mHtcMAHelper.setEffectConfig(videoEffect, portrait, depth);
			} catch(Exception e) {
				Log.d("VideoEditorImpl", "setEffectConfig fail");
				e.printStackTrace();
			}
		}
	}

	// set orientation & frame size
	public void setDisplayOrientation(int orientation, Point screenSize) {
		// Same null and error handling as enableMute, for orientation and screen size.
		if(mHtcMAHelper != null) {
			try {
				mHtcMAHelper.setDisplayOrientation(orientation, screenSize);
			} catch(Exception e) {
				Log.d("VideoEditorImpl", "setDisplayOrientation fail");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stored only; sent to the helper at the next preview or export start.
	 */
	public void setAudioFadeIn(boolean audioFadeIn) {
		bAudioTrackFadeIn	= audioFadeIn;
	}

	public void setAudioFadeOut(boolean audioFadeOut) {
		bAudioTrackFadeOut	= audioFadeOut;
	}

	/**
	 * Returns a new list copied under the add lock, so callers can iterate it while items are
	 * being appended; an interrupt while waiting gives an empty list.
	 */
	@Override
	public List<MediaItem> getAllMediaItems() {
		final List<MediaItem> mediaItemList = new ArrayList<>();
		boolean addLockAcquired = false;
		try {
			acquireAddLock();
			addLockAcquired = true;
			mediaItemList.clear();
			final int mediaItemListSize = mMediaItems.size();
			for(int cnt = 0 ; cnt < mediaItemListSize ; cnt++) {
				mediaItemList.add(mMediaItems.get(cnt));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (addLockAcquired) {
				releaseAddLock();
			}
		}

		return mediaItemList;

	}
}
