/*
 * Parses the "value" property and turns the engine's auto enhance off for 0 and on for any other
 * number, returning the engine's parameter.
 */
package com.htc.photoenhancer;

import com.htc.photoenhancer.MorphoEngine.ProcParam;

class AutoEnhanceEffect extends BaseEffect{

	AutoEnhanceEffect(PhotoEffects pe) {
		super(pe);
	}

	@Override
	public ProcParam applyeffect() {
		ProcParam returnvalue = null;
		int isauto = Integer.parseInt(property.get("value"));
		returnvalue = photoEffects.mMorphoEngine.setAutoEnhance(isauto == 0 ? false:true);	
		return returnvalue;
	}

}
