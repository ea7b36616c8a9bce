/*
 * Holds the input that tells the video highlight fragments which media event to work on, resolved
 * from the launching Activity's Intent. setCurrent clears the per-launch fields and then tries
 * sources in turn: prism extras, a gallery collection Bundle, a parcelled collection, a
 * collaborate event, a collection looked up by type and id extras, and finally the first event
 * collection from a query. It then derives the event id, where clause, arguments, name, date and
 * cover from the bundle, else the collection, and reports whether any source was found. getCurrent
 * returns one shared static instance, getFragmentInput makes independent ones, and getEventValue
 * reads fields by the ID_ constants.
 */
package com.htc.videohighlights.fragment;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.htc.videohighlight.mediacollection.VHMediaCollectionManager;
import com.htc.videohighlight.mediacollection.VideoHighlightCollection;
import com.htc.videohighlight.mediacollection.VideoHighlightCoverImage;
import com.htc.videohighlights.util.CollaborationEventFragmentInputUtils;
import com.htc.videohighlights.util.CommonUtils;
import com.htc.zero.Shoebox;
import com.htc.zero.library.collaborate.CollaborateEvent;
import com.htc.zeroediting.resources.ZeroEditingPublicResource;
import com.htc.zeroediting.service.ZeroEditingApi;
import com.htc.zeroediting.util.FileUtils;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Input parameters for VideoHighlights fragments
 */
public class FragmentInput {
    public static final String LAUNCHMODE_EXTRA_KEY =
            "launch_mode";
    public static final String LAUNCHMODE_EXTRA_VALUE_EDITING =
            "editing";
    public static final String LAUNCHMODE_EXTRA_VALUE_FULLSCREEN =
            "fullscreen";

    public static final int LAUNCHMODE_DEFAULT = 0;
    /**
     * Editing and default share the value 0, so an unset launch mode means editing.
     */
    public static final int LAUNCHMODE_EDITING = LAUNCHMODE_DEFAULT;
    public static final int LAUNCHMODE_FULLSCREEN = 1;

    /**
     * One of these three values is stored in mis_from by setCurrent and returned by getFromApp.
     */
    public static final String isFromZero = "zero";
    public static final String isFromGallery = "gallery";
    public static final String isFromPrism = "prism";
    public static final String COLLECTION_PARTIAL_FRIEND_CONTENT = "collection_partial_friend_content";

    /**
     * When the action is EDIT_FROM_GC, setCurrent removes this extra from the Intent before
     * reading it.
     */
    public static final String GALLERY_INTENT_BUNDLE_KEY = "key_bundle_collection";

    /**
     * Static, so every instance shares one value even though it is read and written through
     * instance methods.
     */
    private static int mActivityHashCode = -1;

    /** IDs for getEventValue */
    public static final int ID_EVENTID = 0;
    /**
     * Consecutive values 0 to 7, each matched by a case in getEventValue; a new ID needs a
     * matching case there or it throws.
     */
    public static final int ID_EVENT_QUERYSTRING = ID_EVENTID + 1;
    public static final int ID_EVENT_PARAMETERS = ID_EVENT_QUERYSTRING + 1;
    public static final int ID_EVENT_NAME = ID_EVENT_PARAMETERS + 1;
    public static final int ID_EVENT_COVER_ID = ID_EVENT_NAME + 1;
    public static final int ID_EVENT_COVER_IMAGE = ID_EVENT_COVER_ID + 1;
    public static final int ID_EVENT_COLLECTION = ID_EVENT_COVER_IMAGE + 1;
    public static final int ID_EVENT_DATE = ID_EVENT_COLLECTION + 1;

    private static final Logger LOG = Logger.getLogger(FragmentInput.class.getName());
    /**
     * The shared instance used by getCurrent, setCurrent(Activity) and onDestroy.
     */
    private static final FragmentInput instance = new FragmentInput();

    private VideoHighlightCollection mCollection = null;
    private Bundle mCollectionBundle = null;
    /**
     * Replaced by the where bundle's key_files_uri when a gallery collection bundle is present.
     */
    private Uri mMediaProviderUri = ZeroEditingApi.DEFAULT_LOAD_MEDIA_PROVIDER_URI;

    /** Attributes for display */
    private String mEventId = null;
    private String mWhere = null;
    private String[] mWhereArgs = null;
    private String mEventName = null;
    private String mEventDate = null;
    private int[] mCoverIds = null;
    private VideoHighlightCoverImage mCoverImage = null;
    private String[] mUserSelectedUris = null;

    /**
     * Default restored both by setCurrent and by resetGroupType; prism launches replace it with
     * the numeric type as a string.
     */
    private String mGroupType = "mcm_event";
    private String mGroupID = "";
    private String mPrism_cover_path = null;
    private String mPrism_title = null;
    private int[] mPrismCoverIds = null;

    private boolean mPrismEvent = false;
    private boolean mCEDataEnough = true;
    private CollaborateEvent mCollaborateEvent = null;

    private String mis_from = null;
    private String mParentID = null;
    private boolean mPseudoCollaborateEventData = false; //whether the collaborate event data is pseudo data

    /**
     * Private, so instances come only from getFragmentInput or the static shared instance.
     */
    private FragmentInput() {
    }

    public static FragmentInput getFragmentInput() {
        // Returns a fresh object, not the shared one; fill it with setCurrent(fragmentinput,
        // activity).
        return new FragmentInput();
    }

    /**
     * Synchronized on the class, the same lock as both setCurrent overloads, so the reference is
     * not handed out while a setCurrent call holds the lock.
     */
    public static synchronized FragmentInput getCurrent() {
        return instance;
    }

    public static synchronized boolean setCurrent(Activity activity) {
        return setCurrent(instance, activity);
    }

    /**
     * Returns true when a gallery bundle, a collaborate event or a collection was resolved, false
     * otherwise.
     */
    public static synchronized boolean setCurrent(FragmentInput fragmentinput, Activity activity) {
        boolean hasCollection = false;
        boolean fullscreenWorkAroundFlag = false;
        // Clears state from a previous launch; mUserSelectedUris, mPrismCoverIds, mis_from,
        // mParentID and the activity hash code are not reset here.
        fragmentinput.mCollection = null;
        fragmentinput.mPrism_cover_path = null;
        fragmentinput.mPrism_title = null;
        fragmentinput.mGroupType = "mcm_event";
        fragmentinput.mGroupID = "";
        fragmentinput.mCollectionBundle = null;
        fragmentinput.mCollaborateEvent = null;
        fragmentinput.mPrismEvent = false;
        fragmentinput.mMediaProviderUri = ZeroEditingApi.DEFAULT_LOAD_MEDIA_PROVIDER_URI;
        fragmentinput.mCEDataEnough = true;
        fragmentinput.mPseudoCollaborateEventData = false;
        fragmentinput.mEventDate = null;
        fragmentinput.mWhere = null;
        fragmentinput.mWhereArgs = null;
        fragmentinput.mEventName = null;
        fragmentinput.mEventId = null;
        fragmentinput.mCoverIds = null;
        fragmentinput.mCoverImage = null;

        // A null activity leaves the intent null, which skips the whole extras block below.
        Intent intent = (activity != null) ? activity.getIntent() : null;

        Log.d(FragmentInput.class.getSimpleName(), " intent:"
                + CommonUtils.parseIntentInfo(intent));

        if (intent != null) {
            // -1 is the default when the extra is absent and marks a launch that is not a prism
            // event.
            int prismcollectionType = intent.getIntExtra("collection_type_prism", -1);
            int prismcollectionId = intent.getIntExtra("collection_id_prism", -1);
            fragmentinput.mPrism_cover_path = intent.getStringExtra("collection_cover_path_prism");
            fragmentinput.mPrism_title = intent.getStringExtra("collection_title_prism");
            //Edit from GC: drop the collection bundle and do not treat the input as coming from zero
            if (intent.hasExtra(FragmentInput.GALLERY_INTENT_BUNDLE_KEY) &&
                    "com.htc.videohighlight.intent.action.EDIT_FROM_GC".equals(intent.getAction())) {
                // With the extra gone, getBundleExtra below returns null, so the gallery bundle
                // path is skipped; the flag later keeps mis_from off isFromZero.
                intent.removeExtra(FragmentInput.GALLERY_INTENT_BUNDLE_KEY);
                fullscreenWorkAroundFlag = true;
            }

            LOG.log(Level.INFO, "EOPTag 1 Prism collectionType " + prismcollectionType + ", collectionId = " + prismcollectionId);

            if (prismcollectionType != -1) {
                // For example, type 3 and id 42 give mGroupType "3" and mGroupID "42".
                fragmentinput.mGroupType = Integer.toString(prismcollectionType);
                fragmentinput.mGroupID = Integer.toString(prismcollectionId);
                fragmentinput.mPrismEvent = true;
                fragmentinput.mPrismCoverIds = null;
                // Resolves the cover file path to a content Uri whose last path segment is the
                // media id; a Uri ending in /123 gives cover id 123, narrowed from long to int.
                Uri uri = FileUtils.getFileContentUri(activity, fragmentinput.mPrism_cover_path, ZeroEditingApi.DEFAULT_LOAD_MEDIA_PROVIDER_URI, new Bundle());
                if (uri != null) {
                    int cover_id = (int) (ContentUris.parseId(uri));
                    fragmentinput.mPrismCoverIds = new int[] { cover_id };
                    LOG.log(Level.INFO, "EOPTag 1 Prism prism_cover_path " + fragmentinput.mPrism_cover_path + " id = " + cover_id);
                } else {
                    LOG.log(Level.INFO, "EOPTag 1 Prism prism_cover_path " + fragmentinput.mPrism_cover_path + " can't get id");
                }
            }

            // Both sources are read; either, both or neither may be non-null.
            fragmentinput.mCollectionBundle = intent.getBundleExtra(FragmentInput.GALLERY_INTENT_BUNDLE_KEY);
            fragmentinput.mCollection = VHMediaCollectionManager.createFromIntent(intent,
                    "collection_data", activity);
            LOG.log(Level.INFO, "EOPTag getParcelableExtra mGroupID = " + fragmentinput.mGroupID);

            if (fragmentinput.mCollectionBundle == null
                    && fragmentinput.mCollection == null) {
                // Tried only when neither the bundle nor the parcelled collection exists; it may
                // set mCollaborateEvent on fragmentinput.
                CollaborationEventFragmentInputUtils.setCollaborationEventAsInput(fragmentinput, activity, intent);
            }
            // Prism takes priority, then a collaborate event unless the EDIT_FROM_GC case applied;
            // every other case, including no source at all, is labelled as gallery.
            if (prismcollectionType != -1) {
                fragmentinput.mis_from = isFromPrism;
            } else if (fragmentinput.mCollaborateEvent != null && !fullscreenWorkAroundFlag) {
                fragmentinput.mis_from = isFromZero;
            } else {
                fragmentinput.mis_from = isFromGallery;
            }
            LOG.log(Level.INFO, "EOPTag mis_from = " + fragmentinput.mis_from);
            // Null when the Intent has no project_id extra.
            fragmentinput.mParentID = intent.getStringExtra("project_id");
        }

        if (fragmentinput.mCollectionBundle == null
                && fragmentinput.mCollection == null
                && fragmentinput.mCollaborateEvent == null) {
            // Third attempt: look the collection up by explicit type and id extras. Both must be
            // present, and the source type defaults to -1.
            VHMediaCollectionManager vhMediaCollectionMgr = new VHMediaCollectionManager(
                    activity.getApplicationContext());
            int collectionSourceType = intent.getIntExtra(
                    "collection_source_type", -1);
            String collectionType = intent
                    .getStringExtra("collection_type");
            String collectionId = intent
                    .getStringExtra("collection_id");
            if (collectionType != null && collectionId != null) {
                fragmentinput.mCollection = vhMediaCollectionMgr.getVideoHighlightCollection(
                        collectionSourceType, collectionType, collectionId, null);
            }
        } else if (fragmentinput.mCollection != null) {
            LOG.log(Level.INFO, "Retrieve collection from activity's intent: "
                    + intent);
        } else if (fragmentinput.mCollaborateEvent != null) {
            LOG.log(Level.INFO, "Retrieve CollaborateEvent from activity's intent: "
                    + intent);
        }

        if (fragmentinput.mCollectionBundle == null
                && fragmentinput.mCollection == null
                && fragmentinput.mCollaborateEvent == null) {
            // Last resort when nothing was found: take the first event from a query.
            setFirstEventAsInput(fragmentinput, activity, intent);
        } else if (fragmentinput.mCollection != null) {
            LOG.log(Level.INFO, "Retrieve collection from query by collectionId: "
                    + intent);
        } else if (fragmentinput.mCollaborateEvent != null) {
            LOG.log(Level.INFO, "Retrieve CollaborateEvent from: " + intent);
        }

        // Derives display attributes. The bundle wins over a collaborate event, which wins over a
        // collection, even when more than one is set.
        if (fragmentinput.mCollectionBundle != null) {
            fragmentinput.mEventId = fragmentinput.mCollectionBundle
                    .getString("bkey_collection_id");
            Bundle whereBundle = fragmentinput.mCollectionBundle
                    .getBundle("bkey_collection_where_params");
            // Without a where bundle, mWhere and mWhereArgs stay null and the provider Uri keeps
            // its default.
            if (whereBundle != null) {
                fragmentinput.mWhere = whereBundle
                        .getString("key_files_where");
                fragmentinput.mWhereArgs = whereBundle
                        .getStringArray("key_files_args");
                // If the key is absent, the Uri becomes null rather than keeping the default.
                fragmentinput.mMediaProviderUri = (Uri) whereBundle.get("key_files_uri");
                LOG.log(Level.INFO, "FileStore uri: " + fragmentinput.mMediaProviderUri);
            }
            fragmentinput.mEventName = fragmentinput.mCollectionBundle
                    .getString("bkey_collection_name");
            // getLong returns 0 when the time key is missing, so the date string is built from 0.
            fragmentinput.mEventDate = FileUtils.getEventDateString(
                    activity.getApplicationContext(),
                    fragmentinput.mCollectionBundle.getLong("bkey_collection_time"));
            Bundle coverBundle = fragmentinput.mCollectionBundle
                    .getParcelable("bkye_collection_cover_bundle");
            // The cover media id is stored as a long and narrowed to int; without a cover bundle,
            // mCoverImage stays null.
            if (coverBundle != null) {
                fragmentinput.mCoverIds = new int[] { (int) coverBundle
                        .getLong("bkey_cover_media_id") };
                fragmentinput.mCoverImage = new VideoHighlightCoverImage();
                fragmentinput.mCoverImage.setDataPath(coverBundle
                        .getString("bkey_cover_data_path"));
                fragmentinput.mCoverImage.setMimeType(coverBundle
                        .getString("bkey_cover_mime_type"));
                fragmentinput.mCoverImage.setMediaType(coverBundle
                        .getInt("bkey_cover_media_type"));
                fragmentinput.mCoverImage.setHtcType(coverBundle
                        .getInt("bkey_cover_htc_type"));
            } else {
                fragmentinput.mCoverIds = null;
            }
            hasCollection = true;
        } else if (fragmentinput.mCollaborateEvent != null) {
            // No display fields are derived here for a collaborate event.
            hasCollection = true;
        } else if (fragmentinput.mCollection != null) {
            // The collection supplies its own where clause and arguments. Unlike the bundle path,
            // mMediaProviderUri is left as it is.
            Bundle whereParams = fragmentinput.mCollection.getWhereParams(
                    activity.getApplicationContext(), 17, null);
            fragmentinput.mCoverImage = fragmentinput.mCollection.getCover();
            fragmentinput.mEventId = fragmentinput.mCollection.getId();
            fragmentinput.mWhere = whereParams
                    .getString("key_files_where");
            fragmentinput.mWhereArgs = whereParams
                    .getStringArray("key_files_args");
            fragmentinput.mEventName = fragmentinput.mCollection.getName();
            fragmentinput.mEventDate = FileUtils.getEventDateString(
                    activity.getApplicationContext(),
                    fragmentinput.mCollection.getTime());
            if (fragmentinput.mCoverImage != null) {
                // Single-element array holding the cover image id narrowed to int.
                fragmentinput.mCoverIds = new int[] { (int) fragmentinput.mCoverImage
                        .getId() };
            } else {
                fragmentinput.mCoverIds = null;
            }
            LOG.log(Level.INFO, "Collection's content count: "
                    + fragmentinput.mCollection.getTotalCount());
            hasCollection = true;
        }

        return hasCollection;
    }


    public Uri getMediaProviderUri() {
        return mMediaProviderUri;
    }

    public void setMediaProviderUri(final Uri provider) {
        mMediaProviderUri = provider;
    }

    public Object getEventValue(int id) {
        // Returns the field as Object, so callers cast per id. For example, ID_EVENT_PARAMETERS
        // yields a String[], while an unknown id such as 8 falls through to the exception.
        switch (id) {
            case ID_EVENTID:
                return mEventId;
            case ID_EVENT_QUERYSTRING:
                return mWhere;
            case ID_EVENT_PARAMETERS:
                return mWhereArgs;
            case ID_EVENT_NAME:
                return mEventName;
            case ID_EVENT_COVER_ID:
                return mCoverIds;
            case ID_EVENT_COVER_IMAGE:
                return mCoverImage;
            case ID_EVENT_COLLECTION:
                return mCollection;
            case ID_EVENT_DATE:
                return mEventDate;
            default:
                break;
        }
        throw new IllegalArgumentException("Unknown id: " + id);
    }

    /**
     * Get user selected uris
     */
    public String[] getUserSelectedUris() {
        return mUserSelectedUris;
    }

    /**
     * Set user selected uris
     */
    public void setUserSelectedUris(String[] selsctedUris) {
        mUserSelectedUris = selsctedUris;
    }

    /**
     * Get current event's collection
     */
    public VideoHighlightCollection getCollection() {
        return mCollection;
    }

    /**
     * Get current event's collection cover
     */
    public VideoHighlightCoverImage getCollectionCoverImage() {
        return mCoverImage;
    }

    public String getCollectionType() {
        // The collection takes precedence over the bundle; with neither it returns an empty
        // string, unlike getCollectionID, which returns null.
        return mCollection != null ? mCollection.getCollectionType() : mCollectionBundle != null ?
                mCollectionBundle.getString("bkey_collection_type") : "";
    }

    public String getCollectionID() {
        return  mCollection != null ? mCollection.getId() : mCollectionBundle != null ?
                    mCollectionBundle.getString("bkey_collection_id") : null;
    }

    public void setCollection(VideoHighlightCollection collection) {
        mCollection = collection;
    }

    public String getGroupType() {
        return mGroupType;
    }

    public String getPrismCoverPath() {
        return mPrism_cover_path;
    }

    public int[] getPrismCoverID() {
        return mPrismCoverIds;
    }

    public String getPrismTitle() {
        return mPrism_title;
    }

    public void resetGroupType() {
        // Restores the same defaults that setCurrent applies.
        mGroupType = "mcm_event";
        mGroupID = "";
    }

    public String getGroupID() {
        return mGroupID;
    }

    public String getFromApp() {
        return mis_from;
    }

    public boolean isZeroInput() {
        // Compares a constant package name with a literal, so the result does not depend on this
        // instance's state.
        String callingApp = ZeroEditingPublicResource.PACKAGE_NAME;
        return "com.htc.zero".equals(callingApp);
    }

    public String getParentID() {
        return mParentID;
    }

    /**
     * Case-insensitive match against six album types; a null argument returns false, because
     * equalsIgnoreCase(null) is false.
     */
    public static boolean isAlbumCollection(String collectionType) {
        if ("collection_all_downloads"
                .equalsIgnoreCase(collectionType)) {
            return true;
        } else if ("collection_all_photos"
                .equalsIgnoreCase(collectionType)) {
            return true;
        } else if ("collection_all_videos"
                .equalsIgnoreCase(collectionType)) {
            return true;
        } else if ("collection_camera_shots"
                .equalsIgnoreCase(collectionType)) {
            return true;
        } else if ("collection_regular_bucket"
                .equalsIgnoreCase(collectionType)) {
            return true;
        } else if (COLLECTION_PARTIAL_FRIEND_CONTENT
                .equalsIgnoreCase(collectionType)) {
            return true;
        }

        return false;
    }

    public boolean isPrismEvent() {
        return mPrismEvent;
    }

    public CollaborateEvent getCollaborateEvent() {
        return mCollaborateEvent;
    }

    public boolean isTemporaryProject() {
        // True only when a collaborate event is set and it was flagged as pseudo data.
        return getCollaborateEvent() != null && isPseudoCollaborateEventData();
    }

    public boolean isPseudoCollaborateEventData() {
        return mPseudoCollaborateEventData;
    }

    public boolean isCollaborateEventDataEnough() {
        return mCEDataEnough;
    }

    public String getDisplayName() {
        // Falls back from the name to the date to an empty string, so the result is never null.
        if (mEventName != null) {
            return mEventName;
        } else if (mEventDate != null) {
            return mEventDate;
        }
        return "";
    }

    public static void onDestroy(Activity activity) {
        // Acts on the shared instance only, not on objects from getFragmentInput.
        CollaborationEventFragmentInputUtils.setCollaborationEventOnDestroy(instance, activity);
    }

    public static void setFirstEventAsInput(FragmentInput fragmentinput, Activity activity, Intent intent) {
        LOG.log(Level.SEVERE, "No collection from activity's intent, load first one: " + intent);

        // Takes the first collection in the returned list and mutates that object in place.
        VHMediaCollectionManager vhMediaCollectionMgr = new VHMediaCollectionManager(activity.getApplicationContext());
        Bundle queryHint = new Bundle();
        ArrayList<VideoHighlightCollection> vhmcList = vhMediaCollectionMgr.getVideoHighlightCollectionList(
                1,
                255,
                queryHint);
        if (vhmcList.size() > 0) {
            fragmentinput.mCollection = vhmcList.get(0);
            // Stamps the current time as the collection's time; for a prism event this is replaced
            // below when the intent carries a date.
            fragmentinput.mCollection.setTimes(0, 0, System.currentTimeMillis());
            // For a prism event the generic first collection is repurposed: its id, name and where
            // clause now point at the rank Uri built from mGroupType and mGroupID.
            if (fragmentinput.mPrismEvent) {
                //query the prism event through its rank uri
                fragmentinput.mCollection.setId("_PRISM_EVENT_" + fragmentinput.mGroupID);
                fragmentinput.mCollection.setName(fragmentinput.mPrism_title);
                // The built Uri string becomes the where value, with null arguments.
                fragmentinput.mCollection.setWhereParams(Shoebox.Rank.rankUri().withCollection(fragmentinput.mGroupType, fragmentinput.mGroupID).build().toString(), null);
                long date = intent.getLongExtra("bkey_collection_time", 0);
                // A bkey_collection_time of 0, which is also the default when the extra is
                // missing, keeps the current-time stamp.
                if (date != 0) {
                    fragmentinput.mCollection.setTimes(0, 0, date);
                }
            }
        } else {
            LOG.log(Level.WARNING, "No event collections");
        }
    }

    public Bundle getCollectionBundle() {
        return mCollectionBundle;
    }

    public void setCollaborateEvent(CollaborateEvent collaborateEvent) {
        this.mCollaborateEvent = collaborateEvent;
    }

    public void setPseudoCollaborateEventData(boolean flag) {
        this.mPseudoCollaborateEventData = flag;
    }

    public String getEventId() {
        return mEventId;
    }

    public void setEventId(String eventId) {
        this.mEventId = eventId;
    }

    public void setWhere(String where) {
        this.mWhere = where;
    }

    public void setWhereArgs(String[] args) {
        this.mWhereArgs = args;
    }

    public void setEventName(String eventName) {
        this.mEventName = eventName;
    }

    public void setEventDate(String eventDate) {
        this.mEventDate = eventDate;
    }

    public void setCoverImage(VideoHighlightCoverImage coverImage) {
        this.mCoverImage = coverImage;
    }

    public void setCoverIds(int[] coverIds) {
        this.mCoverIds = coverIds;
    }

    public void setCEDataEnough(boolean enough) {
        this.mCEDataEnough = enough;
    }

    public int getActivityHashCode() {
        // Reads the static field, so every instance returns the value most recently set on any of
        // them.
        return mActivityHashCode;
    }

    public void setActivityHashCode(int activityHashCode) {
        mActivityHashCode = activityHashCode;
    }
}
