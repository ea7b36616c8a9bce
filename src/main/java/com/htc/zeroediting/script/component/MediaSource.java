/*
 * Describes one media input to a script: its kind as a TYPE_* code, an importance, a final type, a
 * private hint and MPOV layout details. Image kinds are numbered from 0x20 and video kinds from
 * 0x40, with TYPE_SOURCE_MPOV at 0x60.
 */
package com.htc.zeroediting.script.component;

import com.htc.zeroediting.generator.mpov.MpovLayout;

	public class MediaSource {
	    public static final int TYPE_NONE = 0;
	    public static final int TYPE_SOURCE_FAKE_DUO_EFFECT_TYPE_SKETCH =  5;
	    public static final int TYPE_SOURCE_FAKE_DUO_EFFECT_TYPE_SPEEDY =  6;
	    public static final int TYPE_SOURCE_IMAGE =         0x20;
	    public static final int TYPE_SOURCE_IMAGE_LANDSCAPE =        0x21;
	    public static final int TYPE_SOURCE_IMAGE_PORTRAIT =         0x22;
	    public static final int TYPE_SOURCE_IMAGE_ZOE =         0x23;
	    public static final int TYPE_SOURCE_IMAGE_BURST =         0x24;
	    public static final int TYPE_SOURCE_IMAGE_PANAROMA =         0x25;
	    public static final int TYPE_SOURCE_IMAGE_MPOV =         0x26;
	    
	    public static final int TYPE_SOURCE_VIDEO =         0x40;
	    public static final int TYPE_SOURCE_VIDEO_ZOE =         0x41;
	    public static final int TYPE_SOURCE_SLOW_MOTION =         0x42;
	    public static final int TYPE_SOURCE_VIDEO_MPOV =         0x43;
	    public static final int TYPE_SOURCE_MPOV =         0x60;
	    public int mImportance = 0;
	    public int mType = 0;
	    public int mFinalType = 0;
		private int mHintType = 0;
	    public int mNumberInLayout = 0; //used by mpov
	    public MpovLayout mMpovLayout = null;

	    /**
	     * Copies every field into a new instance; mMpovLayout is copied by reference, so the clone
	     * and the original share one layout object.
	     */
	    @Override
	    public MediaSource clone() {
	    	MediaSource ret = new MediaSource();
	    	ret.mImportance = this.mImportance;
	    	ret.mType = this.mType;
	    	ret.mFinalType = this.mFinalType;
	    	ret.mHintType = this.mHintType;
	    	ret.mNumberInLayout = this.mNumberInLayout;
	    	ret.mMpovLayout = this.mMpovLayout;
	    	return ret;
	    }

		/**
		 * mHintType is reachable only through setHint and getHint, and nothing here checks the
		 * value.
		 */
		public void setHint(int type) {
			mHintType = type;
		}
		
		public int getHint() {
			return mHintType;
		}
	}
