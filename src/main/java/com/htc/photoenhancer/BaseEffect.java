/*
 * Base for every effect: it holds the shared PhotoEffects owner and a property map, which
 * setProperty must fill before applyeffect reads it.
 */
package com.htc.photoenhancer;

import java.util.Map;

abstract class BaseEffect {
	protected Map<String,String> property;	
	final PhotoEffects photoEffects;
	BaseEffect(PhotoEffects pe){
		photoEffects = pe;
	}

	public void setProperty(Map<String, String> p){
		this.property = p;
	}

	abstract MorphoEngine.ProcParam applyeffect();

}
