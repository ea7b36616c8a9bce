/*
 * Holds one row of the music picker list: a song's location, tags, cover and trim settings, plus
 * the row's layout type and click action. The constructor turns the identity string into a layout
 * and action pair once, and those values have no setters afterwards. Media fields are written by
 * setters that hold mLock, and copy() moves the song data from another item in one step.
 * compareByPath and compareByTitle let callers match rows by content instead of by object
 * identity.
 */
package com.htc.videohighlights.fragment.picker;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public class MusicItem {

    /**
     * Identity strings. The constructor compares an item's ID to these exactly, case included, to
     * pick its layout and action, and the picker's divider and click code compare against them
     * too.
     */
    public static final String CURRENT_MUSIC_POS       = "Theme";
    public static final String SEARCH_MUSIC_POS        = "Search my library";
    public static final String SEARCH_ZOE_MUSIC_POS   = "Search zoe library";
    public static final String RECENT_MUSIC_POS        = "Song";
    public static final String RECENT_MUSIC_CLEAR      = "Clear recent";
    public static final String MY_MUSIC_SEPARATOR_POS   = "My music seperate";
    public static final String BROWSE_PLAYLISTS_POS_BASE = "Playlists";
    public static final String BROWSE_ALBUMS_POS_BASE  = "Albums";
    public static final String BROWSE_ARTISTS_POS_BASE = "Artists";
    public static final String BROWSE_SONGS_POS_BASE   = "Songs";
    public static final String BROWSE_SEPARATOR_POS_BASE = "BROWSE";
    public static final String SEARCH_MY_MUSIC_POS     = "Search my library new";
    public static final String ZOE_MUSIC_SEPARATOR_POS = "Zoe music seperate";


    /**
     * Also identity strings. Both of these, like RECENT_MUSIC_POS, give an image-and-text row
     * whose click calls back to the picker listener.
     */
    public static final String ORIGINAL_THEME_MUSIC    = "Otiginal theme music";
    public static final String THEME_PREFER_MUSIC      = "Theme_prefer_musics";
    public static final String NONE_POS                = "none";

    public static final int ITEM_LAYOUT_SEPARATE       = 0;
    public static final int ITEM_LAYOUT_WITH_IMAGE_TEXT= 1;
    public static final int ITEM_LAYOUT_WITH_TEXT      = 2;
    public static final int ITEM_LAYOUT_WITH_IMAGE_TEXT_BTN = 3;
    /**
     * Equals the number of layout values above, 0 through 3.
     */
    public static final int ITEM_LAYOUT_TYPE_COUNT     = 4;

    /**
     * Click actions read by the picker's item click handler: none, start an activity, call the
     * listener back, or clear both recent lists.
     */
    public static final int ITEM_ACTION_NONE           = 0;
    public static final int ITEM_ACTION_START_ACTIVITY = 1;
    public static final int ITEM_ACTION_CALL_BACK      = 2;
    public static final int ITEM_ACTION_CLEAR_RECENT   = 3;

    private Uri     mUri                = null;
    private String  mPath               = null;
    private String  mArtist             = null;
    private String  mTitle              = null;
    /**
     * Boxed, so setAlbumID may store null; it starts at 0 rather than null.
     */
    private Long    mAlbumID            = (long) 0;
    private Drawable mCover             = null;
    private boolean mAnimate            = false;
    private boolean mIsDefaultTheme     = false;
    private boolean mForceUpdate        = true;
    /**
     * Starts at 4 until setGainMode or copy() changes it, and no setter checks its range.
     */
    private int     mGainMode           = 4;
    private long    mSuggestedSegment   = 0;
    private long    mMusicStartTimeMs  = 0;
    private long    mMusicEndTimeMs    = 0;
    private long    mMusicTotalDuration = 0;

    /**
     * These defaults stay for an identity the constructor does not recognise: an image-and-text
     * layout with no action.
     */
    private int     mLayoutType         = ITEM_LAYOUT_WITH_IMAGE_TEXT;
    private int     mAction             = ITEM_ACTION_NONE;
    private String  mIdentityID         = null;
    private boolean mIsZoeMusic         = false;
    private boolean mSelected           = false;
    /**
     * Stays -1 until setPreferThemeIndex is called, and copy() does not carry it over.
     */
    private int  mPreferThemeIndex   = -1;

    /**
     * Guards the setters and the four boolean flag getters; the other getters read fields without
     * it.
     */
    private Object mLock                = new Object();

    /**
     * The ID must be non-null, since equals is called on it directly. For example, new
     * MusicItem("Clear recent") matches RECENT_MUSIC_CLEAR and gets a text-only layout with the
     * clear-recent action. An ID that matches no constant keeps the image-and-text layout with
     * ITEM_ACTION_NONE.
     */
    public MusicItem(String ID)
    {
        mIdentityID = ID;

        if(mIdentityID.equals(CURRENT_MUSIC_POS))
        {
            mLayoutType              = ITEM_LAYOUT_WITH_IMAGE_TEXT_BTN;
            mAction                  = ITEM_ACTION_START_ACTIVITY;
        }
        else if (mIdentityID.equals(SEARCH_MUSIC_POS)) {
            mLayoutType              = ITEM_LAYOUT_WITH_IMAGE_TEXT;
            mAction                  = ITEM_ACTION_START_ACTIVITY;
        } else if (mIdentityID.equals(SEARCH_ZOE_MUSIC_POS) || mIdentityID.equals(SEARCH_MY_MUSIC_POS)) {
            // The two new search-library entries share a text-only layout.
            mLayoutType              = ITEM_LAYOUT_WITH_TEXT;
            mAction                  = ITEM_ACTION_START_ACTIVITY;
        } else if (mIdentityID.equals(MY_MUSIC_SEPARATOR_POS) || mIdentityID.equals(ZOE_MUSIC_SEPARATOR_POS)
                || mIdentityID.equals(BROWSE_SEPARATOR_POS_BASE)) {
            // Separator rows take no action when tapped.
            mLayoutType = ITEM_LAYOUT_SEPARATE;
            mAction = ITEM_ACTION_NONE;
        } else if (mIdentityID.equals(BROWSE_ARTISTS_POS_BASE)
                || mIdentityID.equals(BROWSE_ALBUMS_POS_BASE)
                || mIdentityID.equals(BROWSE_SONGS_POS_BASE)
                || mIdentityID.equals(BROWSE_PLAYLISTS_POS_BASE)) {
            mLayoutType = ITEM_LAYOUT_WITH_IMAGE_TEXT;
            mAction = ITEM_ACTION_START_ACTIVITY;
        } else if (mIdentityID.equals(RECENT_MUSIC_CLEAR)) {
            mLayoutType = ITEM_LAYOUT_WITH_TEXT;
            mAction = ITEM_ACTION_CLEAR_RECENT;
        } else if (mIdentityID.equals(RECENT_MUSIC_POS)
                || mIdentityID.equals(ORIGINAL_THEME_MUSIC)
                || mIdentityID.equals(THEME_PREFER_MUSIC)) {
            // Recent songs and the theme music entries hand the item itself to the listener when
            // tapped.
            mLayoutType = ITEM_LAYOUT_WITH_IMAGE_TEXT;
            mAction = ITEM_ACTION_CALL_BACK;
        }
    }

    public long getMusicTotalDuration()
    {
        return mMusicTotalDuration;
    }

    /**
     * Unlike most setters, this one does not take mLock.
     */
    public void setMusicTotalDuration(long duration)
    {
        mMusicTotalDuration = duration;
    }

    public void setPath(String path)
    {
        synchronized (mLock)
        {
            mPath = path;
        }
    }

    public String getPath()
    {
        return mPath;
    }

    public void setTitle(String title)
    {
        synchronized (mLock)
        {
            mTitle = title;
        }
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setArtist(String artist)
    {
        synchronized (mLock)
        {
            mArtist = artist;
        }
    }

    public String getArtist()
    {
        return mArtist;
    }

    public void setUri(Uri uri)
    {
        synchronized (mLock)
        {
            mUri = uri;
        }
    }

    public Uri getUri()
    {
        return mUri;
    }

    public void setAlbumID(Long albumId)
    {
        synchronized (mLock)
        {
            mAlbumID = albumId;
        }
    }

    public Long getAlbumID()
    {
        return mAlbumID;
    }

    public Drawable getCover() {
        return mCover;
    }

    public void setCover(Drawable mCover) {
        synchronized (mLock)
        {
           this.mCover = mCover;
        }
    }

    public boolean isAnimate() {
        synchronized (mLock)
        {
            return mAnimate;
        }
    }

    public void setAnimate(boolean animate) {
        synchronized (mLock)
        {
            this.mAnimate = animate;
        }
    }

    public boolean isDefaultTheme() {
        synchronized (mLock)
        {
            return mIsDefaultTheme;
        }
    }

    public void setDefaultTheme(boolean isDefaultTheme) {
        synchronized (mLock)
        {
            this.mIsDefaultTheme = isDefaultTheme;
        }
    }

    public void setForceUpdate(boolean forceUpdate) {
        synchronized (mLock)
        {
            mForceUpdate = forceUpdate;
        }
    }

    public boolean isForceUpdate() {
        synchronized (mLock)
        {
            return mForceUpdate;
        }
    }

    public int getLayoutType()
    {
        return mLayoutType;
    }

    public int getAction()
    {
        return mAction;
    }

    public String getIdentityID()
    {
        return mIdentityID;
    }

    public void setGainMode(int gainmode)
    {
        synchronized (mLock)
        {
            mGainMode = gainmode;
        }
    }

    public int getGainMode()
    {
        return mGainMode;
    }

    public void setSuggestedSegment(long seg)
    {
        synchronized (mLock)
        {
            mSuggestedSegment = seg;
        }
    }

    public long getSuggestedSegment()
    {
        return mSuggestedSegment;
    }

    public void setMusicStartTime(long start)
    {
        synchronized (mLock)
        {
            mMusicStartTimeMs = start;
        }
    }

    public long getMusicStartTime()
    {
        return mMusicStartTimeMs;
    }

    public void setMusicEndTime(long end)
    {
        synchronized (mLock)
        {
            mMusicEndTimeMs = end;
        }
    }

    public long getMusicEndTime()
    {
        return mMusicEndTimeMs;
    }

    /**
     * Copies the song data and the selected and mIsZoeMusic flags field by field. Identity, layout
     * type, action and prefer theme index stay this item's own, so the target keeps how it is
     * drawn and what a tap does. Object fields such as the Uri and cover are shared, not
     * duplicated. No lock is held, and item must be non-null.
     */
    public void copy(MusicItem item)
    {
        mUri                = item.mUri;
        mPath               = item.mPath;
        mArtist             = item.mArtist;
        mTitle              = item.mTitle;
        mAlbumID            = item.mAlbumID;
        mCover              = item.mCover;
        mAnimate            = item.mAnimate;
        mIsDefaultTheme     = item.mIsDefaultTheme;
        mForceUpdate        = item.mForceUpdate;
        mGainMode           = item.mGainMode;
        mSuggestedSegment   = item.mSuggestedSegment;
        mMusicStartTimeMs  = item.mMusicStartTimeMs;
        mMusicEndTimeMs    = item.mMusicEndTimeMs;
        mSelected          = item.mSelected;
        mMusicTotalDuration = item.mMusicTotalDuration;
        mIsZoeMusic         = item.mIsZoeMusic;
    }

    /**
     * Two null paths count as equal, and one null against one set path counts as unequal; two
     * equal strings match by equals. A null item gives false.
     */
    public boolean compareByPath(MusicItem item)
    {
        if(item==null) return false;

        if((item.mPath != null && mPath != null))
        {
            return item.mPath.equals(mPath);
        }
        else if(item.mPath == null && mPath == null)
        {
            return true;
        }
        return false;
    }

    /**
     * Follows the same null and equality rules as compareByPath, applied to titles.
     */
    public boolean compareByTitle(MusicItem item)
    {
        if(item==null) return false;

        if((item.mTitle != null && mTitle != null))
        {
            return item.mTitle.equals(mTitle);
        }
        else if(item.mTitle == null && mTitle == null)
        {
            return true;
        }
        return false;
    }

    /**
     * The selected, mIsZoeMusic and prefer-index setters write without mLock, unlike the media
     * setters.
     */
    public void setSelected(boolean select) {
        mSelected = select;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setZoeMusic(boolean isZoe) {
        mIsZoeMusic = isZoe;
    }

    public boolean isZoeMusic() {
        return mIsZoeMusic;
    }

    public void setPreferThemeIndex(int prefer)
    {
        mPreferThemeIndex = prefer;
    }

    public int getPreferThemeIndex()
    {
        return mPreferThemeIndex;
    }
}
