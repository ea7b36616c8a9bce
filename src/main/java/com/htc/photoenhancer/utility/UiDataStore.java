/*
 * Process-wide singleton that joins the effect catalogue in EffectStore with the per-position
 * thumbnail list. load must run first: it loads EffectStore, builds a PresetOrder from the store's
 * default order and wraps it in an EffectUiDataList. Before that the read methods return -1, null
 * or 0, while addCustomEffect, rearrange and removeUiData use the list without a null check.
 */
package com.htc.photoenhancer.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.htc.photoenhancer.Effect.EffectStore;
import com.htc.photoenhancer.Effect.FilterEditable;
import com.htc.photoenhancer.utility.preset.PresetOrder;

public class UiDataStore {
    private static UiDataStore sUiDataStore;
    private EffectUiDataList mEffectUiDataList;
    private boolean mIsLoaded = false;

    private UiDataStore() {}

    /**
     * Creates the instance lazily, checking again inside the class lock before constructing.
     */
    public static UiDataStore getInstance() {
        if (sUiDataStore == null) {
            synchronized (UiDataStore.class) {
                if (sUiDataStore == null) {
                    sUiDataStore = new UiDataStore();
                }
            }
        }
        return sUiDataStore;
    }

    public void load(Context ctx) {
        Log.v("UiDataStore", "load");
        // The flag is set before loading, so later calls, even with another Context, do nothing
        // and keep the first list.
        if (!mIsLoaded) {
            mIsLoaded = true;
            EffectStore.getInstance().load(ctx);
            PresetOrder order = new PresetOrder(ctx, EffectStore.getInstance().getDefaultOrder());
            mEffectUiDataList = new EffectUiDataList(order);
        }
    }

    public int getEffectId(int pos) {
        return mEffectUiDataList == null ? -1 : this.mEffectUiDataList.getEffectId(pos);
    }

    /**
     * The store assigns the id; the list then adds a holder and an order entry for that id.
     */
    public int addCustomEffect(Context ctx, FilterEditable effect) {
        int effectId = EffectStore.getInstance().addCustomEffect(ctx, effect);
        mEffectUiDataList.addCustomEffect(effectId);
        return effectId;
    }

    public String getDisplayName(int position) {
        // A position at or past the count, or one whose effect the store doesn't return, gives
        // null.
        return (mEffectUiDataList == null || position >= mEffectUiDataList.getCount() || getEffect(position) == null) ? null : getEffect(position).getDisplayName();
    }

    public Bitmap getThumbnail(int position) {
        return mEffectUiDataList == null ? null : mEffectUiDataList.getThumbnail(position);
    }

    public void setThumbnail(int position, Bitmap thumbnail) {
        if (mEffectUiDataList != null) {
            mEffectUiDataList.setThumbnail(position, thumbnail);
        }
    }

    public FilterEditable getEffect(int position) {
        return (FilterEditable) EffectStore.getInstance().getEffect(getEffectId(position));
    }

    public void rearrange(int from, int to) {
        mEffectUiDataList.rearrange(from, to);
    }

    public void removeUiData(Context ctx, int position) {
        // The UI entry is dropped first, then the store is asked to remove the effect at the same
        // position.
        mEffectUiDataList.remove(position);
        EffectStore.getInstance().removeEffect(ctx, position);
    }

    public int getCount() {
        return mEffectUiDataList == null ? 0 : mEffectUiDataList.getCount();
    }

    public void release() {
        if(null == mEffectUiDataList) {
            Log.d("UiDataStore", "mEffectUiDataList is null");
            return;
        }
        mEffectUiDataList.releaseThumbnail();
    }
}
