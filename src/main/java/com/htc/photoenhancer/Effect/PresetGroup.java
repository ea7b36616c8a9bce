/*
 * Preset made of child presets, stored in a map by id plus a PresetItemOrder that fixes each
 * child's position. Applying effects, copying, XML output and position lookups walk the children
 * in that order. Releasing thumbnails, name lookups and saving walk the map directly. Order
 * changes are saved through PresetItemOrder.save. The group whose id is 0 also writes its children
 * with ids 2000 to 2999 through PresetSaver. getPresetById also searches nested groups.
 */
package com.htc.photoenhancer.Effect;

import android.content.Context;
import android.util.LongSparseArray;

import com.htc.photoenhancer.ImageBufferController;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.utility.preset.PresetItemOrder;
import com.htc.photoenhancer.utility.preset.PresetSaver;

import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class PresetGroup extends Preset {
    /**
     * Children keyed by preset id; adding a second preset with the same id replaces the first in
     * the map.
     */
    private LongSparseArray<Preset> mPresets = new LongSparseArray<Preset>();
    private PresetItemOrder mOrders = null;

    public PresetGroup(long id) {
        super(id);
        mOrders = new PresetItemOrder();
    }

    public PresetGroup(long id, PresetItemOrder orders) {
        super(id);
        mOrders = orders;
    }

    public void setPresetItemOrder(PresetItemOrder orders) {
        mOrders = orders;
    }

    public void addPreset(Preset preset) {
        // Null presets are ignored, and the id goes into both the map and the order so that
        // position and id lookups agree.
        if (preset != null) {
            mPresets.put(preset.getId(), preset);
            mOrders.addPresetId(preset.getId());
        }
    }

    /**
     * Adds a custom preset read back from storage; with save, the group's list is written again.
     */
    public void addCustomPreset(Context context, Preset preset, boolean save) {
        // save writes only when this group's id is 0.
        addPreset(preset);
        if (save) {
            save(context);
        }
    }

    public void clearPresets() {
        // The map and the order are cleared together so that no order entry points at a missing
        // preset.
        mPresets.clear();
        mOrders.clear();
    }

    public void rearrange(Context context, long fromId, long toId) {
        // Only the order changes and is saved; the child map is untouched. Nothing happens when
        // mOrders is null.
        if (mOrders != null) {
            mOrders.rearrange(fromId, toId);
            mOrders.save(context);
        }
    }

    public void removePresetById(Context context, long presetId) {
        // When mOrders is null nothing is removed at all. Otherwise the order is saved, and for
        // the id-0 group the custom preset list is saved too.
        if (mOrders != null) {
            mOrders.remove(presetId);
            mPresets.remove(presetId);
            mOrders.save(context);
            save(context);
        }
    }

    public long getPresetIdByPosition(int position) {
        Preset preset = getPresetByPosition(position);
        // -1 means no preset at that position.
        return preset == null ? -1 : preset.getId();
    }

    public Preset getPresetByPosition(int position) {
        Preset preset = null;
        if (mOrders != null) {
            // Positions index the order; an id with no map entry gives null.
            long presetId = mOrders.getPresetId(position);
            preset = mPresets.get(presetId);
        }
        return preset;
    }

    public Preset getPresetById(long presetId) {
        // Returns this group for its own id, else a direct child, else the first match found by
        // recursing into child groups in map order. Returns null when the id is absent.
        Preset preset = this;
        if (getId() != presetId) {
            preset = mPresets.get(presetId);
            if (preset == null) {
                int n = mPresets.size();
                for (int i = 0; i < n; i++) {
                    Preset p = mPresets.valueAt(i);
                    if (p != null && p instanceof PresetGroup) {
                        preset = ((PresetGroup) p).getPresetById(presetId);
                        if (preset != null) {
                            break;
                        }
                    } else {
                        preset = null;
                    }
                }
            }
        }
        return preset;
    }

    public int getPosition(long presetId) {
        // Linear scan of the order; an id that is not found returns position 0.
        int n = mOrders.getCount();
        for (int i = 0; i < n; i++) {
            long id = mOrders.getPresetId(i);
            if (id == presetId) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getCount() {
        // Counts order entries, so the base class's effect count is not used for groups.
        return mOrders.getCount();
    }

    @Override
    public void releaseThumbnail() {
        // Releases the group's own thumbnail and then each child's, and child groups recurse
        // through this override.
        super.releaseThumbnail();

        int n = mPresets.size();
        for (int i = 0; i < n; i++) {
            Preset preset = mPresets.valueAt(i);
            if (preset != null) {
                preset.releaseThumbnail();
            }
        }
    }

    @Override
    public void applyEffect(Context context, ImageBufferController.ImageBuffer buffer, ImageBufferController imageBufferController, EffectController.RenderCallable.EffectCallback effectCallback) {
        // Children apply in order, and ids without a map entry are skipped; the group's own effect
        // list is not applied here.
        if (mOrders != null) {
            int n = mOrders.getCount();
            for (int i = 0; i < n; i++) {
                long presetId = mOrders.getPresetId(i);
                Preset preset = mPresets.get(presetId);
                if (preset != null) {
                    preset.applyEffect(context, buffer, imageBufferController, effectCallback);
                }
            }
        }
    }

    @Override
    public Preset copy() {
        // super.copy builds the instance through getNewInstance and copyInternal, so the subclass
        // must return a PresetGroup for this cast to hold; the copy then gets its order from
        // mOrders.copy.
        PresetGroup preset = (PresetGroup) super.copy();
        preset.mOrders = mOrders.copy();

        // Clearing drops anything getNewInstance put in. Only children listed in the order are
        // deep-copied, so map entries absent from the order are not carried over.
        preset.mPresets.clear();
        int n = mOrders.getCount();
        for (int i = 0; i < n; i++) {
            long presetId = mOrders.getPresetId(i);
            Preset p = mPresets.get(presetId);
            if (p != null) {
                preset.mPresets.put(p.getId(), p.copy());
            }
        }

        return preset;
    }

    public String getNewCustomName(Context context) {
        // Builds the next custom name: the base string plus the smallest positive number that no
        // child name of the form base plus number already uses.
        TreeSet<Integer> indexSet = new TreeSet<Integer>();
        String name = context.getString(R.string.photo_enhancer_custom_preset_name);
        int n = mPresets.size();
        for (int i = 0; i < n; i++) {
            Preset p = mPresets.valueAt(i);
            if (p != null && p.getName(context) != null) {
                String customName = p.getName(context);
                if (customName.startsWith(name)) {
                    // A name equal to the base, or with a non-numeric suffix, fails to parse; its
                    // stack trace is printed and the name is skipped.
                    String numberString = customName.substring(name.length());
                    try {
                        int nextIndex = Integer.parseInt(numberString);
                        indexSet.add(nextIndex);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // smallest index not yet taken, counting up from 1
        int index = 1;
        // Example: with 1, 2 and 4 taken, the walk moves 1 to 2 to 3, meets 4 and stops, giving
        // base plus 3. The sorted set is what lets the walk stop at the first gap.
        for (int existingIndex : indexSet) {
            if (existingIndex == index) {
                index++;
            } else {
                break;
            }
        }
        return name + index;
    }

    @Override
    public void appendToXml(Context context, Document dom, Element root) {
        // One PH_Preset element per group, with the children's elements nested inside it in order;
        // default is written as 1 or 0 and engine is always Morpho.
        Element e = dom.createElement("PH_Preset");
        e.setAttribute("id", Long.toString(getId()));
        e.setAttribute("name", getName(context));
        e.setAttribute("default", Integer.toString(isDefault() ? 1 : 0));
        e.setAttribute("engine", "Morpho");
        if (mOrders != null) {
            int n = mOrders.getCount();
            for (int i = 0; i < n; i++) {
                long presetId = mOrders.getPresetId(i);
                Preset preset = mPresets.get(presetId);
                if (preset != null) {
                    preset.appendToXml(context, dom, e);
                }
            }
        }
        root.appendChild(e);
    }

    public void save(Context context) {
        // Only the group with id 0 saves. It collects its direct children with ids from 2000 to
        // 2999 inclusive and hands them to PresetSaver; save on any other group does nothing.
        if (getId() == 0) {
            LongSparseArray<Preset> presetList = new LongSparseArray<Preset>();

            int n = mPresets.size();
            for (int i = 0; i < n; i++) {
                long presetId = mPresets.keyAt(i);
                if (presetId >= 2000L && presetId <= 2999L) {
                    presetList.put(mPresets.keyAt(i), mPresets.valueAt(i));
                }
            }

            PresetSaver.getInstance().savePresetList(context, presetList);
        }
    }

    public Preset getPresetByName(Context context, String name) {
        // Case-insensitive match over direct children in map order; nested groups are not
        // searched, and a null name returns null.
        if (name != null) {
            int n = mPresets.size();
            for (int i = 0; i < n; i++) {
                Preset preset = mPresets.valueAt(i);
                if (preset != null && name.equalsIgnoreCase(preset.getName(context))) {
                    return preset;
                }
            }
        }
        return null;
    }
}
