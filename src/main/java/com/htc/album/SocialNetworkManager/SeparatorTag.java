/*
 * Fixed separator tags for list items; each one answers with constant flags and ignores the
 * previous item.
 */
package com.htc.album.SocialNetworkManager;

import com.htc.widget.HtcListItemSeparable;

public class SeparatorTag implements HtcListItemSeparable{

	/**
	 * SINGLE and PLACEHOLDER share the flags (true, true), as do BREAKER and LOADER (false, true);
	 * being separate instances, they still differ by identity.
	 */
	public static final SeparatorTag SEPARABLE_SINGLE = new SeparatorTag(true, true);
	public static final SeparatorTag SEPARABLE_MIDDLE = new SeparatorTag(false, false);
	public static final SeparatorTag SEPARABLE_BREAKER = new SeparatorTag(false, true);
	public static final SeparatorTag SEPARABLE_LOADER = new SeparatorTag(false, true);
	public static final SeparatorTag SEPARABLE_PLACEHOLDER = new SeparatorTag(true, true);

	private boolean mShouldSeparate = false;
	private boolean mShouldDraw = false;

	public SeparatorTag(boolean bShouldSeparate, boolean bShouldDrawThis) {
		mShouldSeparate = bShouldSeparate;
		mShouldDraw = bShouldDrawThis;		
	}

	public boolean shouldDrawOnThis() 		{return mShouldDraw; } 
	/**
	 * The previous item is ignored; only the constructor flag decides.
	 */
	public boolean shouldSeparate(Object objPre) 	{return mShouldSeparate; } 
}
