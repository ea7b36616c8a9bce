/*
 * Parses the "value" property as an integer and passes it to the engine's noise setter, returning
 * the resulting processing parameter.
 */
package com.htc.photoenhancer;

import com.htc.photoenhancer.MorphoEngine.ProcParam;

class NoiseEffect extends BaseEffect {

	NoiseEffect(PhotoEffects pe) {
		super(pe);
	}

	@Override
	public ProcParam applyeffect() {
		ProcParam returnvalue = null;
		int intensity = Integer.parseInt(property.get("value"));
		returnvalue = photoEffects.mMorphoEngine.setNoise(intensity);
		return returnvalue;
	}

}
