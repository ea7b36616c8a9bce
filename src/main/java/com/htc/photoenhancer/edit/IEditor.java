/*
 * Contract for editors: accept a preset, open, and return a copy of themselves.
 */
package com.htc.photoenhancer.edit;

import com.htc.photoenhancer.Effect.Preset;

public interface IEditor {
	public void setPreset(Preset preset);
	
	public void open();
	
	public IEditor copy();
}
