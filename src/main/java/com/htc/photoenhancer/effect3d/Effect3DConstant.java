package com.htc.photoenhancer.effect3d;

/**
 * Display order of the Foregrounder items; each entry is an item index.
 */
public class Effect3DConstant {
	/**
	 * Order of Foregrounder list
	 */
	public static final int[] FOREGROUNDER_ITEM_ORDER = new int[] {
																1, 2, 3, 0, 6, 7, 8, 4, 5, 9};
}
