/*
 * Enumerates the pattern images. Each constant carries an index and a mutable drawable resource id
 * that Effect3DImageManager assigns when it is constructed; the id reads 0 before then.
 */
package com.htc.photoenhancer.effect3d;

public enum ImagePredefine
{
	/**
	 * getImageBmpBatch writes bitmaps in this declaration order, so reordering constants changes
	 * which array slot holds which image.
	 */
	PATTERN_SPRING_1(0),
	PATTERN_SPRING_BLUR_1(1),
	PATTERN_SPRING_2(2),
	PATTERN_SPRING_BLUR_2(3),
	
	PATTERN_SUMMER_1(4),
	PATTERN_SUMMER_BLUR_1(5),
	PATTERN_SUMMER_2(6),
	PATTERN_SUMMER_BLUR_2(7),
	
	PATTERN_FALL_1(8),
	PATTERN_FALL_BLUR_1(9),
	PATTERN_FALL_2(10),
	PATTERN_FALL_BLUR_2(11),
	
	PATTERN_WINTER_0(12),
	PATTERN_WINTER_BLUR_0(13),	
	PATTERN_WINTER_1(14),
	PATTERN_WINTER_BLUR_1(15),
	PATTERN_WINTER_2(16),
	PATTERN_WINTER_BLUR_2(17),	
	
	PATTERN_FOUR_SEASONS_CURVE(18),
	PATTERN_SKETCH(19);
	
	private int mResId;
	private int mIndex;
	
	private ImagePredefine(int index) {
		mIndex = index;
	}
	
	/**
	 * Enum constants exist once per process, so this id is shared by every user of the constant.
	 */
	protected void setResId(int resId) {
		mResId = resId;		
	}
	
	protected int getResId() {
		return mResId;
	}
}
