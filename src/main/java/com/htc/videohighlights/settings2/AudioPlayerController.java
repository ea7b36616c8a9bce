/*
 * Shows one audio track as a list row with a cover thumbnail, a title and a colored "start - end /
 * total" time line, plus a square play/pause button that previews the track through an AudioEntry.
 * setSource starts a background QueryMusicInfo task that fills in the cover and title, resets the
 * time line and replaces the AudioEntry. Callers then drive playback by posting messages through
 * sendResultMsg and sendEmptyMsg, which mHander handles one at a time. Playback stays blocked
 * until an MSG_ONRESUME message arrives. Player events come back through mInnerListener, which
 * swaps the button icon and forwards progress to the registered PlayerControllerInterface.
 */
package com.htc.videohighlights.settings2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.htc.videohighlights.GPpicker.ZoeLibraryMusicPicker;
import com.htc.videohighlights.fragment.picker.MusicItem;
import com.htc.videohighlights.widget.VHImageButton;
import com.htc.videohighlights.widget.VHListItem;
import com.htc.videohighlights.widget.VHListItem2LineText;
import com.htc.videohighlights.widget.VHListItemTileImage;
import com.htc.zeroediting.R;
import com.htc.zeroediting.ZeroTheme;
import com.htc.zeroediting.util.FileUtils;
import com.htc.zeroediting.util.ThemeColorsUtils;

import java.util.Locale;

public class AudioPlayerController extends VHListItem implements View.OnClickListener {
    
    /**
     * Callback for the owner of this row; onProgressChanged receives the event progress, or
     * Integer.MAX_VALUE when the player reports status 103.
     */
    public interface PlayerControllerInterface {
        public void onProgressChanged(int position);
        public void onRequestNewAudioTrack();
    }
    
    /**
     * Indexes into the long[] carried by MSG_DURATION_UPDATED; the array must hold at least four
     * entries, though only these three are read.
     */
    private static final int RESULT_IDX_START_TIME_MS = 0;
    private static final int RESULT_IDX_END_TIME_MS = 1;
    private static final int RESULT_IDX_TOTAL_TIME_MS = 2;
    
    public static final int MSG_DURATION_UPDATED = 1101;
    public static final int MSG_PAUSE = 1102;
    public static final int MSG_ONRESUME = 1103;
    public static final int MSG_ONPAUSE = 1104;
    public static final int MSG_START_PREVIEW_AT_BEGINNING = 1105;
    public static final int MSG_START_PREVIEW_NEAR_END = 1106;

    /**
     * MSG_START_PREVIEW_NEAR_END starts playback this many ms before the end time, so an end of
     * 20000 ms starts at 17000 ms.
     */
    public static final long PREVIEW_FROM_END_DURATION_MS = 3000;
    
    private boolean m_bIsUserSelectedMusic = false;
    
    
    private String m_szPrimaryText;
    private PlayerControllerInterface mInterface;
    
    /**
     * Placeholder time line shown until real times arrive; its '/' (index 14) splits the
     * selected-range color from the total-duration color.
     */
    public static final String SPANNABLE_FORMAT = "--:-- - --:-- / --:--";
    private static final int getSpanPoint() {
        return SPANNABLE_FORMAT.indexOf("/");
    }
    /**
     * Finds the split point in formatted text, since hour fields or longer values move the '/'
     * away from index 14.
     */
    private static final int getSpanPoint(String szSpaning) {
        return szSpaning.indexOf("/");
    }
    
    public AudioPlayerController(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public AudioPlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AudioPlayerController(Context context) {
        super(context);
        init(context);
    }

    private SpannableStringBuilder mSpannableStringBuilder;
    private ForegroundColorSpan mSelectedDurationColor;
    private ForegroundColorSpan mTotalDurationColor;
    
    public static final String LOG_TAG ="AudioPlayerController";
    private Context mContext;
    
    private VHListItemTileImage mThumbnail;
    private VHListItem2LineText mTextInfo;
    private VHImageButton mButtonPlay;
    
    private MusicItem mMusicItem;
    private QueryMusicInfo mQueryMusicInfo;
    private String HINT_TRIMMED_DEFAULT_MUSIC;

    /**
     * Builds the child views and the colored placeholder time line; the three constructors all
     * call this, so every instance starts with this layout.
     */
    private void init(Context context) {
        mContext = context;
        HINT_TRIMMED_DEFAULT_MUSIC = mContext.getResources().getString(
                R.string.hint_trimmed_theme_music);
        mSelectedDurationColor = new ForegroundColorSpan(ThemeColorsUtils.getOverlayColorI(context));
        mTotalDurationColor = new ForegroundColorSpan(context.getResources().getColor(R.color.vh_vsa_total_duration_color));
    
        mSpannableStringBuilder = new SpannableStringBuilder(SPANNABLE_FORMAT);
        mSpannableStringBuilder.setSpan(mSelectedDurationColor, 0, getSpanPoint(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mSpannableStringBuilder.setSpan(mTotalDurationColor, getSpanPoint(), SPANNABLE_FORMAT.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        mThumbnail = new VHListItemTileImage(context);
        mTextInfo = new VHListItem2LineText(context);
        mTextInfo.setSecondaryText(mSpannableStringBuilder);
        // The play button is made non-focusable, so focus stays with the row itself.
        mButtonPlay = new SquareImageButton(context);
        mButtonPlay.setImageResource(R.drawable.icon_btn_play_light_s);
        mButtonPlay.setOnClickListener(this);
        mButtonPlay.setFocusable(false);
        addView(mThumbnail);
        addView(mTextInfo, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mButtonPlay, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        setVerticalDividerEnabled(false);
        setLastComponentAlign(true);
        requestLayout();
        mMusicItem = new MusicItem("Theme");
        
        
    }

    /**
     * Fills the thumbnail and title for a track off the UI thread; it changes the MusicItem it
     * is given in place.
     */
    public class QueryMusicInfo extends AsyncTask<MusicItem, Void, Drawable> {
        private String LOG_TAG = "QueryMusicInfo";
        MusicItem item;
        ZeroTheme DefaultTheme = null;
        Context mcontext;
        public QueryMusicInfo(Context context) {
            this.mcontext = context;
        }

        @Override
        protected Drawable doInBackground(MusicItem... items) {
            if (items == null) {
                return null;
            }
            item = items[0];
            if (item.getPath() != null) {
                return download_Image(item);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if (result != null) {
                mThumbnail.setTileImageDrawable(result);
            } else {
                mThumbnail.setTileImageResource(R.drawable.music_default_albumart_list_item);
            }
            mTextInfo.setPrimaryText(m_szPrimaryText);
            Log.d(LOG_TAG, "onPostExecute done");
        }

        /**
         * Starts from the default album art and replaces it only when a non-Zoe track has an
         * album-art URI. Any exception returns null, which also falls back to the default art.
         */
        private Drawable download_Image(MusicItem item) {
            try {
                Drawable result = mContext.getResources().getDrawable(R.drawable.music_default_albumart_list_item);
                String[] ret = FileUtils.getTrackInfoByUri(mContext,
                        item.getPath());
                item.setArtist(ret[FileUtils.TRACK_INFO_ARTIST]);
                item.setTitle(ret[FileUtils.TRACK_INFO_TITLE]);

                // Zoe music takes its title from the picker and has no cover.
                boolean isZoeMusic = ZoeLibraryMusicPicker.isZoeMusic(item
                        .getPath());
                if (isZoeMusic) {
                    String title = ZoeLibraryMusicPicker.getZoeMusicName(
                            mContext, item.getPath());
                    item.setTitle(title);
                    item.setCover(null);
                } else {

                    Uri coverURI = FileUtils.getAlbumArtBySong(
                            mContext, item.getPath());
                    Log.d(LOG_TAG, "cover uris=" + coverURI);
                        if (coverURI != null) {
                            // The URI's string form is decoded as a file path.
                            Bitmap bmp =  BitmapFactory.decodeFile(coverURI.toString());
                            result = new BitmapDrawable(mContext.getResources(), bmp);
                        }
                    
                }
                m_szPrimaryText = item.getTitle();
                return result;
            } catch (Exception e) {
                Log.e(LOG_TAG, "exception: " + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }
    };

    /**
     * Switches the row to a new track: cancels any running info query, starts a new one, resets
     * the time line to the placeholder and replaces the AudioEntry. The old entry is stopped
     * first, so two tracks never play at once from this row.
     */
    public void setSource(String path, boolean b_user_selected_music) {
        if (mQueryMusicInfo != null) {
            // cancel(false) lets a running query finish its work, but AsyncTask then skips
            // onPostExecute, so a stale cover or title is never shown.
            mQueryMusicInfo.cancel(false);
        }
        mMusicItem = new MusicItem("Theme");
        mMusicItem.setPath(path);
        mQueryMusicInfo = new QueryMusicInfo(mContext);
        mQueryMusicInfo.execute(mMusicItem);
        mAudioPath = path;
        // The text is replaced and both spans are set again, so old times and colors from the
        // previous track don't remain.
        mSpannableStringBuilder.replace(0, mSpannableStringBuilder.length(), SPANNABLE_FORMAT);
        mSpannableStringBuilder.setSpan(mSelectedDurationColor, 0, getSpanPoint(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mSpannableStringBuilder.setSpan(mTotalDurationColor, getSpanPoint(), SPANNABLE_FORMAT.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTextInfo.setSecondaryText(mSpannableStringBuilder);
        m_bIsUserSelectedMusic = b_user_selected_music;
        
        if ( mAudioEntry != null ) {
            mAudioEntry.stopMedia();
        }
        mAudioEntry = new AudioEntry(mAudioPath, 0, 30000);
        mAudioEntry.setCustomEventListener(mInnerListener);
    }
    
    public void setOnProgressChangedListener(PlayerControllerInterface iface) {
        mInterface = iface;
    }

    public static final long MILLIS_IN_A_SECOND=1000;
    public static final long SECONDS_IN_A_MINUTE=60;
    public static final long MINUTES_IN_AN_HOUR=60;
    /**
     * Rounds to the nearest second and drops the hour field when it is zero, e.g. 61600 ms:
     * remainder 600 > 500 rounds up, p1 = 62, giving "01:02"; 3723500 ms: remainder 500 is not >
     * 500, p1 = 3723, m = 62, h = 1, giving "01:02:03".
     */
    public static String toHHMMSS(long millis) {
        
        long tmpMillis = (millis % MILLIS_IN_A_SECOND) > (MILLIS_IN_A_SECOND / 2) ? 1 : 0;
        long p1 = millis / 1000 + tmpMillis;
        long m = p1 / SECONDS_IN_A_MINUTE;
        long h = m / MINUTES_IN_AN_HOUR;
                                        
        long s = p1 % SECONDS_IN_A_MINUTE;
        m = m % MINUTES_IN_AN_HOUR;
        return h > 0 
                ? String.format(Locale.ENGLISH, "%02d:%02d:%02d", h, m, s)
                : String.format(Locale.ENGLISH, "%02d:%02d", m, s);
        
    }

    /**
     * Current start/end/total times in ms; until the first valid MSG_DURATION_UPDATED these are
     * zeros, so a preview seeks to 0.
     */
    private long[] mResult = new long[4];
    /**
     * Created with the no-argument Handler constructor, so messages run on the looper of the
     * thread that built this view, one at a time and in order. Every message is dropped until
     * setSource has created an AudioEntry.
     */
    private Handler mHander = new Handler() {
        public void handleMessage(Message msg) {
            if ( mAudioEntry == null ) {
                Log.e(LOG_TAG, "handleMessage(): mAudioEntry == null! Abandoned.");
                return;
            }
            // Each message registers the listener again, so icon and progress updates always reach
            // this row.
            mAudioEntry.setCustomEventListener(mInnerListener);
            switch (msg.what) {
                case MSG_DURATION_UPDATED:
                    Log.i(LOG_TAG, "MSG_TRIMMING_RESULT_CHANGED");
                    // Arrays with fewer than four entries are ignored and keep the previous times.
                    if (msg.obj instanceof long[]) {
                        long[] tmp = (long[]) msg.obj;
                        if ( tmp.length < 4 ) {
                            //invalid result; discard it
                            break;
                        }
                        mResult = tmp;
                        String szContent = 
                                toHHMMSS(mResult[RESULT_IDX_START_TIME_MS]) + " - "
                                + toHHMMSS(mResult[RESULT_IDX_END_TIME_MS]) + " / "
                                + toHHMMSS(mResult[RESULT_IDX_TOTAL_TIME_MS]);
                        mSpannableStringBuilder.replace(0, mSpannableStringBuilder.length(), szContent);
                        mSpannableStringBuilder.setSpan(mSelectedDurationColor, 0, getSpanPoint(szContent), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mSpannableStringBuilder.setSpan(mTotalDurationColor, getSpanPoint(szContent), szContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mTextInfo.setSecondaryText(mSpannableStringBuilder);
                        // The times are cast to int, so the playback boundary only covers values
                        // that fit in an int.
                        mAudioEntry.setMediaBoundary((int)mResult[RESULT_IDX_START_TIME_MS], (int)mResult[RESULT_IDX_END_TIME_MS]);
                    }
                    break;

                case MSG_PAUSE:
                    mAudioEntry.pauseMedia();
                    break;
                case MSG_ONRESUME:
                    mIsAudioPlaybackEnabled = true;
                    break;
                // Pauses playback and blocks the preview and play-button paths until the next
                // MSG_ONRESUME.
                case MSG_ONPAUSE:
                    mAudioEntry.pauseMedia();
                    mIsAudioPlaybackEnabled = false;
                    break;

                case MSG_START_PREVIEW_AT_BEGINNING:
                    if (mIsAudioPlaybackEnabled) {
                        mAudioEntry.seekTo((int)mResult[RESULT_IDX_START_TIME_MS]);
                        mAudioEntry.playMedia();
                    }
                    break;
                    
                case MSG_START_PREVIEW_NEAR_END:
                    if (mIsAudioPlaybackEnabled) {
                        // Seeks to end minus PREVIEW_FROM_END_DURATION_MS, e.g. an end of 9000 ms
                        // seeks to 6000 ms.
                        long t = mResult[RESULT_IDX_END_TIME_MS] - PREVIEW_FROM_END_DURATION_MS;
                        mAudioEntry.seekTo((int)t);
                        mAudioEntry.playMedia();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Posts a message with no payload, such as MSG_PAUSE or the preview requests, to mHander.
     */
    public void sendEmptyMsg(int what) {
        mHander.sendEmptyMessage(what);
    }
    
    /**
     * Posts a long[] of times to mHander as MSG_DURATION_UPDATED; the array itself is stored in
     * mResult, not a copy.
     */
    public void sendResultMsg(long[] result) {
        
        Message msg = mHander.obtainMessage();
        msg.what = MSG_DURATION_UPDATED;
        msg.obj = result;
        mHander.sendMessage(msg);
    }

    /**
     * Sets the pause icon for status 101 and the play icon for 102 and 103. It forwards progress
     * only when it is nonzero, and status 103 turns the progress into Integer.MAX_VALUE before
     * forwarding.
     */
    private AudioEntry.OnEventListener mInnerListener = new AudioEntry.OnEventListener() {
        
        @Override
        public void onEvent(Bundle iBundle) {
            int status = iBundle.getInt(AudioEntry.EVENT_STATUS);
            switch ( status ) {
                case 101:
                    mButtonPlay.setImageResource(R.drawable.icon_btn_pause_light_s);
                    break;
                case 102:
                    mButtonPlay.setImageResource(R.drawable.icon_btn_play_light_s);
                    break;
                case 103:
                    mButtonPlay.setImageResource(R.drawable.icon_btn_play_light_s);
                    break;
                default:
                    break;
            }
            int progress = iBundle.getInt(AudioEntry.EVENT_PROGRESS);
            if (status == 103) {
                progress = Integer.MAX_VALUE;
            }
            Log.d(LOG_TAG, "mAudioEntry EVENT_PROGRESS progress = " +progress +" "+ status);
            if (mInterface != null && progress != 0) {
                mInterface.onProgressChanged(progress);
            }
        }
    };
    
    private AudioEntry mAudioEntry;
    private String mAudioPath;
    /**
     * False until MSG_ONRESUME, so neither the button nor the preview messages start playback
     * before that.
     */
    private boolean mIsAudioPlaybackEnabled = false;

    /**
     * Toggles the player between pause and play; the click is ignored if no track is set or
     * playback is not enabled.
     */
    @Override
    public void onClick(View v) {
        if (v == mButtonPlay) {
            if ( mAudioEntry == null || !mIsAudioPlaybackEnabled ) return;
            long t0 = mResult[RESULT_IDX_START_TIME_MS];
            long t1 = mResult[RESULT_IDX_END_TIME_MS];
            Log.e(LOG_TAG, " mAudioEntry " + t0 + " ~ " + t1);
            if ( mAudioEntry != null ) {
                mAudioEntry.setCustomEventListener(mInnerListener);
                if ( mAudioEntry.isplayingMedia() ) {
                    mAudioEntry.pauseMedia();
                    
                } else {
                    mAudioEntry.playMedia();
                }
                
            }
        }
        
    }

    /**
     * Takes the same path as a tap, so the same rules about an enabled track apply.
     */
    public void playMusic() {
        if (mButtonPlay != null) {
            mButtonPlay.performClick();
        }

    }

    /**
     * Takes both sides from the height spec, so the button is always square and as tall as the row
     * allows.
     */
    private class SquareImageButton extends VHImageButton {

        public SquareImageButton(Context context) {
            super(context);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int size = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(size, size);
        }
        
    }
}
