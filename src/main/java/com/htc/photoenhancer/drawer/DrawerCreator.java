/*
 * Builds the photo enhancer's navigation drawer as a SlidingMenu, either plain or full-screen with
 * an action bar attached. Both public factories go through one private create, which sets the menu
 * width from the portrait screen width, inflates the drawer layout, sizes its title row to the
 * action bar height and fills its list with a DrawerListAdapter and that adapter's divider
 * controller.
 */
package com.htc.photoenhancer.drawer;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.htc.lib1.cc.util.ActionBarUtil;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.SlidingMenu;
import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.widget.FullScreenSlidingMenu;

public final class DrawerCreator {

	public final static SlidingMenu create(final Activity context) {
		return create(context, false);
	}

	public final static SlidingMenu createFullscreen(
			final Activity context,
			final ActionBarContainer actionBar) {
		// The cast holds because create with true always builds a FullScreenSlidingMenu.
		FullScreenSlidingMenu slidingMenu = (FullScreenSlidingMenu) create(context, true);
		slidingMenu.setActionBarContainer(actionBar);
		return slidingMenu;
	}

	private final static SlidingMenu create(
			final Activity context,
			final boolean isFullscreen) {
		SlidingMenu slidingMenu = null;
		if (isFullscreen) {
			slidingMenu = new FullScreenSlidingMenu(context);
		}
		else {
			slidingMenu = new SlidingMenu(context);
		}
		slidingMenu.setTouchModeAbove(0);
		// Eighty percent of the portrait width, truncated: a 1080-pixel portrait width gives 864
		// pixels, and the same value applies in landscape.
		int behidWidth = (int) (PEUtils.getDevicePortraitWidth(context) * 0.8);
		slidingMenu.setBehindWidth(behidWidth);
		slidingMenu.setMenu(R.layout.specific_enhancer_drawer);
		// The drawer layout must contain views with ids title and listview, or the lookups here
		// and below return null.
		View titleTextContainer = slidingMenu.getMenu().findViewById(R.id.title);
		int actionBarHeight = ActionBarUtil.getActionBarHeight(context, false);
		titleTextContainer.setLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, actionBarHeight));
		HtcListView htcListView = (HtcListView) slidingMenu.getMenu().findViewById(R.id.listview);
		DrawerListAdapter adpter = new DrawerListAdapter(context);
		htcListView.setAdapter(adpter);
		htcListView.setDividerController(adpter.createDividerController());
		return slidingMenu;
	}

}
