/*
 * Maps list positions to thumbnail holders that a SparseArray keys by effect id. The PresetOrder
 * supplies the id for every position but the last, which is always the fixed id 3001, so the count
 * is the order's count plus one. Removing an effect or adding a custom effect updates both the
 * order and the map.
 */
package com.htc.photoenhancer.utility;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.htc.photoenhancer.utility.preset.PresetOrder;

class EffectUiDataList {
    private SparseArray<EffectUiData> mEffectUiDataList;
    private PresetOrder mOrder;

    public EffectUiDataList(PresetOrder order) {
        mEffectUiDataList = new SparseArray<>();
        mOrder = order;
        if (mOrder != null) {
            int count = mOrder.getCount();
            for (int i = 0; i < count; i++) {
                // Each ordered effect gets one empty holder; put replaces, so a repeated id keeps
                // only the later holder.
                mEffectUiDataList.put(mOrder.getEffectId(i), new EffectUiData());
            }
        }
        // Extra entry that always sits after the ordered effects
        mEffectUiDataList.put(3001, new EffectUiData());
    }

    public void rearrange(int from, int to) {
        mOrder.rearrange(from, to);
    }

    /**
     * The id is read before the order changes, because after the removal this position points at
     * the next effect.
     */
    public void remove(int position) {
        int effectId = getEffectId(position);
        mOrder.remove(position);
        mEffectUiDataList.remove(effectId);
    }

    public void addCustomEffect(int effectId) {
        EffectUiData data = new EffectUiData();
        mEffectUiDataList.put(effectId, data);
        mOrder.add(effectId);
    }

    public int getEffectId(int pos) {
        if (pos >= getCount() && mOrder == null) {
            return -1;
        }
        // With five ordered effects the count is six, so position 5 yields 3001 and positions 0 to
        // 4 come from the order.
        if (pos == getCount() - 1) {
            return 3001;
        }
        return this.mOrder.getEffectId(pos);
    }

    public int getCount() {
        return mOrder.getCount() + 1;
    }

    public void setThumbnail(int position, Bitmap thumbnail) {
        EffectUiData data = mEffectUiDataList.get(getEffectId(position));
        if (data != null) {
            data.setThumbnail(thumbnail);
        }
    }

    public Bitmap getThumbnail(int position) {
        EffectUiData data = mEffectUiDataList.get(getEffectId(position));
        return data == null ? null : data.getThumbnail();
    }

    /**
     * Only drops the bitmap references; the holders stay in the map under their ids.
     */
    public void releaseThumbnail() {
        int size = mEffectUiDataList.size();
        for (int i = 0; i < size; i++) {
            EffectUiData data = mEffectUiDataList.valueAt(i);
            if (null != data) {
                data.setThumbnail(null);
            }
        }
    }
}
