package com.htc.studio.libtimebreakin;

/**
 * Error code of the time break-in library: TimeBreakin maps the native codes 0 to 3 of frame
 * selection (no error, alignment failed, alignment refined, must-have frames missing) onto these.
 */
public enum StudioErrorCode {
	NO_ERROR, ALIGNMENT_FAIL, ALIGNMENT_REFINED, NOT_CONTAIN_MUST_HAVE, UNDEFINED_ERROR
}
