/*
 * Stores each pick as a PickerItemMedia tagged with the id of the collection it was picked in. The
 * same uri picked in two collections therefore counts as two picks, and the per-collection calls
 * filter on that id. A null collection tags picks with a null id, which matches only other
 * null-tagged picks. In the parcel, a count is followed by each pick's collection id and then its
 * GalleryMedia fields, and createFromParcel reads them back in that order.
 */
package com.htc.album.picker;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.util.GalleryMedia;

import java.util.ArrayList;

/**
 * The items picked so far, across collections, in the order they were picked; it travels in a
 * bundle ("key_selected_media_parcel") from one picker screen to the next.
 */
public class PickerItemRecorder implements Parcelable {
    /**
     * Insertion order is pick order; add with atEnd false prepends instead.
     */
    private final ArrayList<PickerItemMedia> mPicks = new ArrayList<PickerItemMedia>();

    public PickerItemRecorder() {
    }

    private static String idOf(GalleryCollection collection) {
        return collection == null ? null : collection.getId();
    }

    public boolean contains(GalleryCollection collection, PickerItemMedia media) {
        // The id check rejects a media tagged for another collection; contains then matches on
        // collection id and uri through PickerItemMedia.equals.
        return media != null && java.util.Objects.equals(idOf(collection), media.getCollectionId()) && mPicks.contains(media);
    }

    /** Adds the pick (once); atEnd false puts it first. */
    public void add(GalleryCollection collection, PickerItemMedia media, boolean atEnd) {
        if (media == null || contains(collection, media)) return;
        // Stores a new object tagged with this collection's id, not the caller's instance.
        PickerItemMedia pick = new PickerItemMedia(idOf(collection), media);
        if (atEnd) mPicks.add(pick);
        else mPicks.add(0, pick);
    }

    public void addAll(GalleryCollection collection, ArrayList<PickerItemMedia> medias, boolean atEnd) {
        if (medias == null) return;
        for (PickerItemMedia media : medias) add(collection, media, atEnd);
    }

    public void remove(GalleryCollection collection, PickerItemMedia media) {
        // Acts only on a media tagged for this collection; ArrayList.remove drops the first equal
        // pick.
        if (media != null && java.util.Objects.equals(idOf(collection), media.getCollectionId())) mPicks.remove(media);
    }

    public int size() {
        return mPicks.size();
    }

    public ArrayList<PickerItemMedia> getPickList() {
        // A new list, so changing it leaves the recorder's order and size alone; the picks
        // themselves are shared.
        return new ArrayList<PickerItemMedia>(mPicks);
    }

    /** The picks made in this collection. */
    public ArrayList<PickerItemMedia> getPickList(GalleryCollection collection) {
        ArrayList<PickerItemMedia> list = new ArrayList<PickerItemMedia>();
        String id = idOf(collection);
        for (PickerItemMedia pick : mPicks) {
            if (java.util.Objects.equals(id, pick.getCollectionId())) list.add(pick);
        }
        return list;
    }

    public void clear() {
        mPicks.clear();
    }

    public void clear(GalleryCollection collection) {
        // removeAll uses equals, so every pick with this collection's id and a matching uri is
        // dropped.
        mPicks.removeAll(getPickList(collection));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mPicks.size());
        for (PickerItemMedia pick : mPicks) {
            out.writeString(pick.getCollectionId());
            // Writes the pick as a plain GalleryMedia so the reader can rebuild it with
            // GalleryMedia.CREATOR; its collection id was written just before.
            new GalleryMedia(pick).writeToParcel(out, flags);
        }
    }

    public static final Parcelable.Creator<PickerItemRecorder> CREATOR = new Parcelable.Creator<PickerItemRecorder>() {
        public PickerItemRecorder createFromParcel(Parcel in) {
            PickerItemRecorder recorder = new PickerItemRecorder();
            // Reads the count and then that many id and media pairs, in the order they were
            // written; a count of zero gives an empty recorder. Picks go straight into mPicks, so
            // add's duplicate check is skipped and the written order is kept.
            for (int i = in.readInt(); i > 0; i--) {
                String collectionId = in.readString();
                recorder.mPicks.add(new PickerItemMedia(collectionId, GalleryMedia.CREATOR.createFromParcel(in)));
            }
            return recorder;
        }

        public PickerItemRecorder[] newArray(int size) {
            return new PickerItemRecorder[size];
        }
    };
}
