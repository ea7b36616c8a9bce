package com.htc.photoenhancer.utility.preset;

import android.content.Context;

/**
 * Keeps id 3001 at the end of the in-memory order but out of the stored string, which is kept in
 * the "effect_order" preference.
 */
public class EffectPresetItemOrder extends PresetItemOrder {

	public EffectPresetItemOrder() {
		super("effect_order");
	}

	@Override
	public void load(Context context) {
		super.load(context);
		int size = getCount();
		// An empty or never-saved order gets no 3001.
		if(size > 0) {
			// Reads the last position, despite the name.
			long firstId = getPresetId(size - 1);
			if(firstId != 3001)
				addPresetId(3001);// 3001 is always kept as the last entry
		}
	}
	
	@Override
	public void save(Context context) {
		// 3001 is not persisted; it is appended again after saving
		boolean folderIsRemoved = false;
		int size = getCount();
		// On an empty list getPresetId(-1) returns -1, so this is skipped.
		if(getPresetId(size - 1) == 3001) {
			// Removes the first entry equal to 3001 by value, not by index.
			remove(3001);
			folderIsRemoved = true;
		}
		
		super.save(context);
		
		if(folderIsRemoved)
			addPresetId(3001);
	}

}
