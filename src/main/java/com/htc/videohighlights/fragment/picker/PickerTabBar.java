/*
 * Tab bar that passes touches to the base TabBar only while its own flag is set and
 * SystemUtils.getRotation reports 0; in any other case both handlers return false.
 */
package com.htc.videohighlights.fragment.picker;

import android.content.Context;
import android.view.MotionEvent;

import com.htc.lib1.cc.view.tabbar.TabBar;
import com.htc.zeroediting.util.SystemUtils;

public class PickerTabBar extends TabBar{
	private boolean enabled = true;
	private Context mContext=null;
	
	public PickerTabBar(Context context) {
		super(context);
		mContext=context;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return (this.enabled && SystemUtils.getRotation(mContext) == 0) ? super.onTouchEvent(ev) : false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return (this.enabled && SystemUtils.getRotation(mContext) == 0) ? super.onInterceptTouchEvent(ev) : false;
	}

	/**
	 * Only stores the flag that gates touch handling; super.setEnabled is not called, so the
	 * view's own enabled state stays as it was.
	 */
	@Override
	public void setEnabled(boolean enabled){
		this.enabled=enabled;
	}	
}
