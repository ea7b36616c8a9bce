/*
 * Holds an ordered list of image ids that callers cannot change: the factories and Builder each
 * fill a fresh ArrayList, and the iterator is read-only. Duplicates and order are kept, so concat
 * of (1, 2) and (2, 3) gives (1, 2, 2, 3).
 */
package com.htc.imagematch.utils;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** An unchangeable, ordered list of image ids; an id may stand more than once. */
public class ImageCollection extends AbstractCollection<Long> {

    private final List<Long> mIds;

    public ImageCollection(long... ids) {
        mIds = new ArrayList<Long>(ids.length);
        for (long id : ids) mIds.add(id);
    }

    /**
     * The list is taken without copying, so every caller passes a list no one else holds.
     */
    private ImageCollection(List<Long> ids) {
        mIds = ids;
    }

    public static ImageCollection copyOf(Collection<Long> ids) {
        return new ImageCollection(new ArrayList<Long>(ids));
    }

    public static ImageCollection copyOf(ImageCollection other) {
        return new ImageCollection(new ArrayList<Long>(other.mIds));
    }

    public static ImageCollection concat(ImageCollection first, ImageCollection second) {
        List<Long> ids = new ArrayList<Long>(first.mIds);
        ids.addAll(second.mIds);
        return new ImageCollection(ids);
    }

    @Override
    public int size() { return mIds.size(); }

    public long get(int index) { return mIds.get(index); }

    public boolean contains(long id) { return mIds.contains(id); }

    @Override
    public Iterator<Long> iterator() {
        // AbstractCollection's remove and clear go through this iterator and its add always
        // throws, so wrapping the list here is what keeps the collection unchangeable.
        return Collections.unmodifiableList(mIds).iterator();
    }

    public static class Builder {
        private final List<Long> mIds = new ArrayList<Long>();

        public Builder add(long id) {
            mIds.add(id);
            return this;
        }

        public Builder addAll(Iterable<Long> ids) {
            for (Long id : ids) mIds.add(id);
            return this;
        }

        public ImageCollection build() {
            // The list is copied, so ids added to the Builder afterwards do not reach collections
            // it has already built.
            return new ImageCollection(new ArrayList<Long>(mIds));
        }
    }
}
