/*
 * Builds a popup bubble window whose content is a ListView of entries from a menu resource. The
 * popup is sized once at construction, its width coming from a dimension resource and its height
 * from getHeight. Callers then attach listeners and show or dismiss it. If the activity or package
 * context is null, the constructor leaves every field null. In that case, showing, dismissing and
 * item-click setup do nothing and getHeight returns 0.
 */
package com.htc.videohighlights.menu;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.htc.lib1.cc.widget.PopupBubbleWindow;
import com.htc.zeroediting.R;

public class PopupMenuListView {
	private ListView mListView = null;
	private MenuListAdpater mAdapter = null;
	private PopupBubbleWindow mPopupWindow = null;
	private Activity mActivity = null;
	
	public PopupMenuListView(Activity act, Context pkgContext, int menuResID, int[] filterGroupID) {
		if ( act == null || pkgContext == null ) {
			return;
		}
		mActivity = act;
		mListView = new ListView(act, null, R.attr.dropDownListViewStyle);
		mAdapter = new MenuListAdpater(act, menuResID, filterGroupID);
		mListView.setAdapter(mAdapter);
		mListView.setId(menuResID);
		
		mPopupWindow = new PopupBubbleWindow (act);
		mPopupWindow.setContentView(mListView);
		int nWidth = pkgContext.getResources().getDimensionPixelSize(R.dimen.vh_portrait_popup_width);
		mPopupWindow.setWidth(nWidth);
		// Height is fixed here from the current items; getHeight adds one divider per item to the
		// adapter's total, so three items measuring 180 px in all with 2 px dividers give 186.
		mPopupWindow.setHeight(getHeight());
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setClipToScreenEnabled(true);
	}
	
	public void setOnDissmissListener(PopupWindow.OnDismissListener listener) {
		mPopupWindow.setOnDismissListener(listener);
	}
	
	/**
	 * The expand direction is set before each show, so it applies to that showing.
	 */
	public void showAsDropDown(View anchor, int expandDirection) {
        if ( mPopupWindow != null ) {
            mPopupWindow.setExpandDirection(expandDirection);
            mPopupWindow.showAsDropDown(anchor);
        }
	}
	
	public void showAtLocation(View anchor, int gravity, int x, int y) {
        if ( mPopupWindow != null ) {
            mPopupWindow.showAtLocation(anchor, gravity, x, y);
        }
	}
	
	public void dismiss(){
	    if ( mPopupWindow != null ) {
	        mPopupWindow.dismiss();
	    }
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		if ( mListView != null ) {
		    mListView.setOnItemClickListener(listener);
		}
	}
	
	public int getHeight(){
        return ( mListView != null? (mAdapter.getItemsHeight(mListView) + mListView.getDividerHeight() * ( mAdapter.getCount() ) ):0);
	}
}
