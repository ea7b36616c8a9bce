/*
 * Parses the "value" property as an integer and passes it to the engine's exposure setter,
 * returning the resulting processing parameter.
 */
package com.htc.photoenhancer;

import com.htc.photoenhancer.MorphoEngine.ProcParam;

class ExposureEffect extends BaseEffect {

	ExposureEffect(PhotoEffects pe) {
		super(pe);
	}

	@Override
	public ProcParam applyeffect() {
		ProcParam returnvalue = null;
		int intensity = Integer.parseInt(property.get("value"));
		returnvalue = photoEffects.mMorphoEngine.setExposure(intensity);
		return returnvalue;
	}

}
