/*
 * Parses the "temp" and "tint" properties as integers and passes both to the engine's temperature
 * and tint setter, returning its processing parameter.
 */
package com.htc.photoenhancer;

import com.htc.photoenhancer.MorphoEngine.ProcParam;

class TempAndTintEffect extends BaseEffect{

	TempAndTintEffect(PhotoEffects pe) {
		super(pe);
	}

	@Override
	public ProcParam applyeffect() {
		ProcParam returnvalue = null;
		int intensity = Integer.parseInt(property.get("temp"));
		int tint = Integer.parseInt(property.get("tint"));
		returnvalue = photoEffects.mMorphoEngine.setTemperatureAndTint(intensity,tint);
		return returnvalue;
	}

}
