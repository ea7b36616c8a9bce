/*
 * Lets callers read a gallery's mode, set its shrinked position and set its late-shrinked flag.
 */
package com.htc.photoenhancer.widget;

public interface ITwoWayGallery {

	TwoWayGallery.TwoWayGalleryMode getMode();

	void setShrinkedPosition(int position);

	void setShrinkedPosition(int position, boolean isByVetioSize);

	void setLateShrinkedFlag();
}
