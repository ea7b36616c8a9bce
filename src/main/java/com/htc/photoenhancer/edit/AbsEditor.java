/*
 * Base editor that keeps the preset given to setPreset so that subclasses can read it back through
 * getPreset.
 */
package com.htc.photoenhancer.edit;

import com.htc.photoenhancer.Effect.Preset;

public abstract class AbsEditor implements IEditor {
	private Preset mPreset;
	
	@Override
	public void setPreset(Preset preset) {
		mPreset = preset;
	}
	
	public Preset getPreset() {
		return mPreset;
	}
}
