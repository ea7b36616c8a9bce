package com.htc.album.modules.collection;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.htc.album.ObjectWriter.ObjectFormatter;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.opensense2.album.util.GalleryMedia;

import java.util.ArrayList;

/**
 * One collection the gallery shows (an album, an event, a tag ...): its source type, type, id and
 * name, the media manager's Collection data behind it when there is one, and the results of the
 * last delete or remove done on it. Subclasses say what may be done with it.
 */
public class GalleryCollection implements Parcelable, ObjectFormatter {
    protected Context mContext;
    protected Collection mData;
    protected int mSourceType;
    protected String mType;
    protected String mId;
    protected String mDisplayName;
    protected int mSupportedMediaTypes = 1023;
    protected int mSupportedServiceType = 0;
    protected String mFilter;
    protected Uri mNewAddedUri;
    protected ArrayList<GalleryMedia> mDeletedList;
    protected ArrayList<GalleryMedia> mRemovedList;
    protected Bundle mWhereParams;

    public GalleryCollection(Context context, int sourceType, String type, String id, String name) {
        mContext = context;
        mSourceType = sourceType;
        mType = type;
        mId = id;
        mDisplayName = name;
    }

    /** An empty collection, to be filled by readFrom (a line of the collection cache). */
    public GalleryCollection(Context context) {
        mContext = context;
    }

    public GalleryCollection(Context context, Collection data) {
        this(context, data == null ? 0 : data.getSourceType(), data == null ? null : data.getCollectionType(),
                data == null ? null : data.getId(), data == null ? null : data.getName());
        mData = data;
    }

    protected GalleryCollection(Parcel in) {
        mSourceType = in.readInt();
        mType = in.readString();
        mId = in.readString();
        mDisplayName = in.readString();
        mSupportedMediaTypes = in.readInt();
        mSupportedServiceType = in.readInt();
        mFilter = in.readString();
        mData = in.readParcelable(Collection.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mSourceType);
        out.writeString(mType);
        out.writeString(mId);
        out.writeString(mDisplayName);
        out.writeInt(mSupportedMediaTypes);
        out.writeInt(mSupportedServiceType);
        out.writeString(mFilter);
        out.writeParcelable(mData, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<GalleryCollection> CREATOR = new Parcelable.Creator<GalleryCollection>() {
        public GalleryCollection createFromParcel(Parcel in) {
            return new GalleryCollection(in);
        }

        public GalleryCollection[] newArray(int size) {
            return new GalleryCollection[size];
        }
    };

    public Collection getData() { return mData; }
    public void setData(Collection data) { mData = data; }
    public int getSourceType() { return mSourceType; }
    public String getType() { return mType; }
    public String getCollectionType() { return mType; }
    public String getId() { return mId; }

    public String getDisplayName() {
        if (mData != null && mData.getName() != null) return mData.getName();
        return mDisplayName;
    }

    public long getTime() { return mData == null ? 0 : mData.getTime(); }
    public int getLevel() { return mData == null ? 0 : mData.getLevel(); }

    /** Number of items of the collection (photos and videos). */
    public int getPhotoCount() { return mData == null ? 0 : mData.getTotalCount(); }

    /** Media types that the collection holds; what it may hold when that is not known yet. */
    public int getContainedMediaTypes() {
        return (mData == null || mData.getContainsMediaType() == 0) ? mSupportedMediaTypes : mData.getContainsMediaType();
    }

    public int getSupportedMediaTypes() { return mSupportedMediaTypes; }
    public void setSupportedMediaTypes(int types) { mSupportedMediaTypes = types; }
    public int getSupportedServiceType() { return mSupportedServiceType; }
    public void setSupportedServiceType(int type) { mSupportedServiceType = type; }
    public String getFilter() { return mFilter; }
    public void setFilter(String mimeTypeFilter) { mFilter = mimeTypeFilter; }

    public <T extends Collection> ArrayList<T> getSubCollectionList() {
        return mData == null ? null : mData.<T>getSubCollectionList();
    }

    /** What may be done with it; a plain collection allows nothing but viewing. */
    /** The collection's media known without expanding it (its cover list), at most max of them. */
    public ArrayList<MediaObject> getMediaObjectList(int max) {
        ArrayList<MediaObject> list = mData == null ? null : mData.getCoverMediaList(null);
        if (list == null) return null;
        return new ArrayList<MediaObject>(list.subList(0, Math.min(max, list.size())));
    }

    public boolean supportRemove() { return false; }
    public boolean supportEditDate() { return false; }
    public boolean supportPhysicalManagement() { return true; }
    public boolean isCloud() { return false; }
    public boolean isVirtual() { return false; }
    public boolean isTag() { return false; }
    public boolean isUserTag() { return false; }
    public boolean isAlbumsFolder() { return false; }

    /** The item added last (by an edit or a copy), so a view can show it. */
    public void setNewAddedUri(Uri uri) { mNewAddedUri = uri; }
    public Uri getNewAddedUri() { return mNewAddedUri; }
    public void setDeleteResult(ArrayList<GalleryMedia> deleted) { mDeletedList = deleted; }
    public ArrayList<GalleryMedia> getDeletedList() { return mDeletedList; }
    public void setRemoveResult(ArrayList<GalleryMedia> removed) { mRemovedList = removed; }
    public ArrayList<GalleryMedia> getRemovedList() { return mRemovedList; }

    /** The collection as other apps and the media manager read it ("bkey_collection_*"). */
    public Bundle getExportedBundle() {
        Bundle b = new Bundle();
        b.putInt("bkey_collection_source_type", mSourceType);
        b.putString("bkey_collection_type", mType);
        b.putString("bkey_collection_id", mId);
        b.putString("bkey_collection_name", getDisplayName());
        b.putLong("bkey_collection_time", getTime());
        b.putInt("bkey_collection_level", getLevel());
        b.putInt("bkey_collection_total_count", getPhotoCount());
        b.putInt("bkey_collection_supported_media_type", mSupportedMediaTypes);
        if (mWhereParams != null) b.putBundle("bkey_collection_where_params", mWhereParams);
        return b;
    }

    /**
     * The exported bundle, made on a worker thread while the collection manager (of its source) is at hand:
     * the media manager's where clauses for the collection's items are kept for the exports after it.
     */
    public Bundle getExportedBundle(CollectionManager<?> collectionManager) {
        Bundle exported = mData == null ? null : collectionManager.exportCollectionToBundle(mData);
        if (exported != null) mWhereParams = exported.getBundle("bkey_collection_where_params");
        return getExportedBundle();
    }

    /** Remembers the collection as the one to open on the next start (see CollectionMaker.makeSavedCollection). */
    public void saveToPerference() {
        if (mContext == null) return;
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        e.putInt("collection_source", mSourceType);
        e.putString("folder_type", mType);
        e.putString("key_bucket_id", mId);
        e.putString("key_folder_name", mDisplayName);
        e.putInt("key_supported_media_types", mSupportedMediaTypes);
        e.apply();
    }

    /** Takes back what saveToPerference kept for a collection of this type. */
    public void loadFromPerference() {
        if (mContext == null) return;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (mType != null && mType.equals(p.getString("folder_type", null))) {
            mSupportedMediaTypes = p.getInt("key_supported_media_types", mSupportedMediaTypes);
        }
    }

    /** Takes over the state of another copy of this collection (e.g. one restored from a parcel). */
    public void clone(GalleryCollection other) {
        if (other == null || other == this) return;
        if (mData == null) mData = other.mData;
        mSupportedMediaTypes = other.mSupportedMediaTypes;
        mSupportedServiceType = other.mSupportedServiceType;
        mFilter = other.mFilter;
        mNewAddedUri = other.mNewAddedUri;
        mDeletedList = other.mDeletedList;
        mRemovedList = other.mRemovedList;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + mSourceType + ", " + mType + ", " + mId + "]";
    }

    /** Source type, type, id, name, supported media and service types and filter, tab separated. */
    @Override
    public String toFormatedString() {
        return mSourceType + "\t" + field(mType) + "\t" + field(mId) + "\t" + field(mDisplayName) + "\t"
                + mSupportedMediaTypes + "\t" + mSupportedServiceType + "\t" + field(mFilter);
    }

    @Override
    public void readFrom(boolean isVersionChange, int currentVersion, int fileVersion, String line) {
        if (line == null) return;
        String[] f = line.split("\t", -1);
        if (f.length < 7) return;
        try {
            mSourceType = Integer.parseInt(f[0]);
            mSupportedMediaTypes = Integer.parseInt(f[4]);
            mSupportedServiceType = Integer.parseInt(f[5]);
        } catch (NumberFormatException e) {
            return;
        }
        mType = value(f[1]);
        mId = value(f[2]);
        mDisplayName = value(f[3]);
        mFilter = value(f[6]);
    }

    private static String field(String v) {
        return v == null ? "" : "=" + Uri.encode(v);
    }

    private static String value(String f) {
        return f.isEmpty() ? null : Uri.decode(f.substring(1));
    }
}
