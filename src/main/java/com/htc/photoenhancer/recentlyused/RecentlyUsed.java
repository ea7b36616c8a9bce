/*
 * Keeps a most-recent-first list of preset IDs, caching it in memory and persisting it to the
 * "PhotoEnhancer" shared preferences under keys recently_used_0 through recently_used_13.
 * setUsedPreset moves an ID to the front and stages the whole list in a preferences editor.
 * Nothing reaches storage until flush commits the staged edits successfully. getPresets resolves
 * the cached IDs through the PresetStore given to setPresetSource, which must be set first, and
 * filters them by bit flags down to at most four presets.
 */
package com.htc.photoenhancer.recentlyused;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.Log;

import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.utility.PresetStore;

import java.util.ArrayList;
import java.util.Collection;

public class RecentlyUsed {
    private static final String TAG = RecentlyUsed.class.getSimpleName();

    /**
     * Appended to the tail of the cached list whenever they are absent, so they come after every
     * recorded ID.
     */
    private static final long[] DEFAULT_PRESETS = { 0L,
                                                    5003L,
                                                    };
    /**
     * Bound on persisted slots: readPresets reads, and writePresets writes or clears, indices 0 to
     * 13.
     */
    private static final int MAX_ITEM_COUNT = 14;
    private static final int FINAL_RU_COUNT = 4;

    private ContextWrapper mContextWrapper;
    private SharedPreferences.Editor mEditor;
    private ArrayList<Long> mPresetIdList;
    /**
     * Set when the list is staged in the editor and cleared only by a successful commit in flush.
     */
    private boolean mDirty;
    private PresetStore mPresetStore;

    public RecentlyUsed(ContextWrapper contextWrapper) {
        mContextWrapper = contextWrapper;
        mPresetIdList = new ArrayList<Long>(MAX_ITEM_COUNT);
        mDirty = false;
    }

    public void setPresetSource(PresetStore presetStore) {
        mPresetStore = presetStore;
    }

    /**
     * Loads from preferences only while the cache is empty. The defaults are added to the cached
     * list itself without setting mDirty, so they are stored only when a later setUsedPreset
     * writes the list.
     */
    public Preset[] getPresets(int flag, int isSupportItemShowAndDisable) {
        if (mPresetIdList.isEmpty()) {
            mPresetIdList = readPresets();
        }

        // Add default preset IDs if they are missing from the list.
        final ArrayList<Long> presetIdList = mPresetIdList;
        for (final long defaultPreset : DEFAULT_PRESETS) {
            if (!presetIdList.contains(defaultPreset)) {
                presetIdList.add(defaultPreset);
            }
        }

        // convert to preset set
        final ArrayList<Preset> presets = new ArrayList<Preset>(FINAL_RU_COUNT);
        // Walks in recency order and stops once four presets pass the filter: for IDs [7, 3, 4]
        // where 3 is unknown to the store and 7 fails the filter, only the preset for 4 is
        // returned.
        for (final long presetId : presetIdList) {
            final Preset preset = mPresetStore.getPresetById(presetId);
            if (preset == null) {
                Log.i(TAG, "Can't find Preset from Id: " + presetId);
                continue;
            }

            if (isPresetAvailable(flag, isSupportItemShowAndDisable, preset)) {
                presets.add(preset);
            }
            if (presets.size() == FINAL_RU_COUNT) {
                break;
            }
        }

        return presets.toArray(new Preset[0]);
    }

    /**
     * With [7, 3, 9], setUsedPreset(9) gives [9, 7, 3]; calling it again with 9 changes nothing
     * and stages nothing.
     */
    public void setUsedPreset(final long id) {
        if (mPresetIdList.isEmpty()) {
            mPresetIdList = readPresets();
        }

        final boolean noChange = !mPresetIdList.isEmpty() && id == mPresetIdList.get(0);
        if (!noChange) {
            // Because id is a long, this resolves to remove(Object) on the boxed value, so it
            // removes by value rather than by index.
            mPresetIdList.remove(id); // It will do nothing if the id doesn't exist.
            mPresetIdList.add(0, id);

            // Drops the entry pushed past index 13 by the insert at the front.
            if (mPresetIdList.size() > MAX_ITEM_COUNT) {
                mPresetIdList.remove(MAX_ITEM_COUNT);
            }
            mDirty = true;

            // Only stages the edits; flush must be called to commit them.
            writePresets(mPresetIdList);
        }
    }

    private ArrayList<Long> readPresets() {
        ArrayList<Long> presets = new ArrayList<Long>(MAX_ITEM_COUNT);
        SharedPreferences sp = mContextWrapper.getSharedPreferences(
                                            "PhotoEnhancer", Context.MODE_PRIVATE);
        for (int i = 0; i < MAX_ITEM_COUNT; i++) {
            // Missing keys read as -1 and are skipped, so an empty store yields an empty list.
            long id = sp.getLong("recently_used_" + i, -1);
            if (id != -1L) {
                presets.add(id);
            }
        }

        return presets;
    }

    private void writePresets(Collection<Long> presets) {
        // Created once and reused, so edits from several calls accumulate until flush commits
        // them.
        if (mEditor == null) {
            SharedPreferences sp = mContextWrapper.getSharedPreferences(
                            "PhotoEnhancer", Context.MODE_PRIVATE);
            mEditor = sp.edit();
        }

        int i = 0;
        for (long preset : presets) {
            mEditor.putLong("recently_used_" + i, preset);
            ++i;

            if (i == MAX_ITEM_COUNT) {
                break;
            }
        }

        // De-record if the checked history less the maximum
        while (i < MAX_ITEM_COUNT) {
            // Without these removals, a shorter list would leave older IDs in higher slots that
            // readPresets would load again.
            mEditor.remove("recently_used_" + i);
            ++i;
        }
    }

    /**
     * Returns true only when staged edits were committed. With no editor, nothing dirty, or a
     * failed commit it returns false, and after a failure mDirty stays set so the next call
     * retries.
     */
    public boolean flush() {
        boolean ok = false;
        if (mEditor != null) {
            if (mDirty) {
                ok = mEditor.commit();
                if (ok) {
                    mDirty = false;
                }
            }
        }
        return ok;
    }

    // Hides presets whose required flags are not set.
    private boolean isPresetAvailable(int flag, int isSupportItemShowAndDisable, Preset preset) {
        // All three conditions must hold. IDs 8001, 8002, 8004, 8005 and 8006 need the 4 bit of
        // flag or the 1 bit of isSupportItemShowAndDisable; 9001, 9002, 9003 and 10001 need the 1
        // or 2 bit of flag; 10003 needs the 8 bit; any other ID passes. With flag 1 and
        // isSupportItemShowAndDisable 0, 9001 passes and 8002 is hidden.
        long id = preset.getId();
        return (((flag & 4) != 0 || (isSupportItemShowAndDisable & 1) != 0
                || (id != 8006L && id != 8004L
                && id != 8002L && id != 8005L
                && id != 8001L))
                && ((flag & 3) != 0 || (id != 9002L
                && id != 9003L && id != 9001L && id != 10001L))
                && ((flag & 8) != 0 || (id != 10003L)));
    }
}
