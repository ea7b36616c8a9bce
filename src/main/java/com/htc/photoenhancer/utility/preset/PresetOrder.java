package com.htc.photoenhancer.utility.preset;

import android.content.Context;

/**
 * The old effect store's order of effect ids: the stored effect order (kept without the custom
 * entry 3001, which EffectUiDataList adds), or else the given default order.
 */
public class PresetOrder extends PresetItemOrder {

	public PresetOrder(Context context, int[] defaultOrder) {
		super("effect_order");
		load(context);
		if (getCount() == 0 && defaultOrder != null) {
			for (int effectId : defaultOrder) {
				addPresetId(effectId);
			}
		}
	}

	public int getEffectId(int position) {
		return (int) getPresetId(position);
	}

	public void add(int effectId) {
		addPresetId(effectId);
	}

	public void remove(int position) {
		remove(getPresetId(position));
	}
}
