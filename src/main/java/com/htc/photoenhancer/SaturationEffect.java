/*
 * Parses the "value" property as an integer and passes it to the engine's saturation setter,
 * returning the resulting processing parameter.
 */
package com.htc.photoenhancer;

import com.htc.photoenhancer.MorphoEngine.ProcParam;

class SaturationEffect extends BaseEffect{

	SaturationEffect(PhotoEffects pe) {
		super(pe);
	}

	@Override
	public ProcParam applyeffect() {
		ProcParam returnvalue = null;
		int intensity = Integer.parseInt(property.get("value"));
		returnvalue = photoEffects.mMorphoEngine.setSaturation(intensity);
		return returnvalue;
	}

}
