/*
 * Turns level properties into an engine parameter: an "auto" of 1 selects automatic levels, and
 * any other number reads "black", "gray" and "white" as the minimum, middle and maximum for manual
 * levels.
 */
package com.htc.photoenhancer;

import com.htc.photoenhancer.MorphoEngine.ProcParam;

class LevelsEffect extends BaseEffect {

	LevelsEffect(PhotoEffects pe) {
		super(pe);
	}

	@Override
	public ProcParam applyeffect() {
		ProcParam returnvalue = null;
		int autolevel = Integer.parseInt(property.get("auto"));
		if(1 == autolevel){	
			returnvalue = photoEffects.mMorphoEngine.setAutoLevels(true);
		}else{
    		int min = Integer.parseInt(property.get("black"));
    		int mid = Integer.parseInt(property.get("gray"));
    		int max = Integer.parseInt(property.get("white"));
			returnvalue = photoEffects.mMorphoEngine.setLevels(min, mid, max);
		}
		return returnvalue;
	}

}
