/*
 * Holds one identifier for an item: a numeric id, where -1 means unset, or a path or docId. It
 * also checks that a list of such items all use the same kind of identifier.
 */
package com.htc.imagematch.database.utils;

import java.util.BitSet;
import java.util.List;

public class ItemUniqueId {
    private long mId = -1L;
    private String mPath = null;
    private String mDocId = null;

    public long getId() {
        return mId;
    }

    /**
     * Setting an id also clears path and docId, so the id becomes the only identifier the item
     * carries.
     */
    public void setId(long id) {
        mId = id;
        mPath = null;
        mDocId = null;
    }

    public String getPath() {
        return mPath;
    }

    public String getDocId() {
        return mDocId;
    }

    /**
     * Returns <code>true</code> only if the list is not empty, every item carries an identifier,
     * and all items use the same kind of identifier (id, path or docId).
     */
    public static boolean validateConsistency(List<ItemUniqueId> itemUniqueIds) {
        boolean isValid;
        if (itemUniqueIds != null && itemUniqueIds.size() > 0) {
            // One bit per identifier kind: bit 0 for id, 1 for path, 2 for docId. Each item counts
            // only under the first kind it has, checked in that order.
            BitSet cardinality = new BitSet(3);
            for (ItemUniqueId itemUniqueId : itemUniqueIds) {
                if (itemUniqueId.getId() != -1L) {
                    cardinality.set(0);
                } else if (itemUniqueId.getPath() != null) {
                    cardinality.set(1);
                } else if (itemUniqueId.getDocId() != null) {
                    cardinality.set(2);
                } else {
                    return false;
                }
                // Two set bits mean the kinds are mixed. For example, an item with id 5 followed
                // by a path-only item sets bits 0 and 1, and the method returns false at once.
                if (cardinality.cardinality() >= 2) {
                    return false;
                }
            }
            isValid = true;
        } else {
            isValid = false;
        }
        return isValid;
    }
}
