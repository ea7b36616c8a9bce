/*
 * Parses the "level" and "transition" properties as integers and passes them to the engine's
 * vignetting setter, returning the resulting processing parameter.
 */
package com.htc.photoenhancer;

import com.htc.photoenhancer.MorphoEngine.ProcParam;

class VignetteEffect extends BaseEffect {

	VignetteEffect(PhotoEffects pe) {
		super(pe);
	}

	@Override
	public ProcParam applyeffect() {
		ProcParam returnvalue = null;
		int intensity = Integer.parseInt(property.get("level"));
		int transtion = Integer.parseInt(property.get("transition"));
		returnvalue = photoEffects.mMorphoEngine.setVignetting(intensity,transtion);
		return returnvalue;
	}

}
