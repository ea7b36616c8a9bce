/*
 * Status values that Analyst maps native integer codes onto and returns to callers.
 */
package com.htc.studio.libanalyst;

/**
 * Studio library error code.
 * 
 */
public enum StudioErrorCode {
	NO_ERROR, NOT_ENOUGH_FRAMES_IN_STILL_PERIOD, NOT_CONTAIN_MUST_HAVE, ALIGNMENT_REFINED, ALIGNMENT_FAIL, CANCELED, UNDEFINED_ERROR
}
