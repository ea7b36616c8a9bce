package com.htc.studio.libtimebreakin;

/**
 * Size at which TimeBreakin processes the reference image.
 */
public enum ScaleType {
	FULLSIZE, QUARTER, MINSIZE720
}
