/*
 * Configures the feed-style timeline scene of the single-item picker, the counterpart of the
 * multiple-item feed scene. It provides the feed animation, column count, scene name and links to
 * neighbouring scenes, and it builds feed item views. A MediaCacheManager is created with equal
 * pools sized from on-screen items times scan pages. switchCacheSet adds the cache-set pair for
 * the current orientation at creation and after each configuration change, and getCacheSetID
 * chooses from that pair by decode level.
 */
package com.htc.album.picker.timeline;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.ViewGroup;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.Animation.animationSetFeed;
import com.htc.album.TabPluginDevice.timeline.TimelineFeedSceneItem;
import com.htc.album.TabPluginDevice.timeline.TimelineStickyViewGroup;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;

public class PickerFeedSingleItemScene extends PickerFeedGridSingleItemBaseScene {
	
	@Override
	public ISceneAnimation onCreateSceneAnimation() {
		return (new animationSetFeed((ViewGroup)mMainView)) ;
	}

	@Override
	public String sceneIdentity() {
		return "PickerFeedSingleItemScene";
	}

    @Override
    protected int getNewColumnNum(Configuration newConfig) {
        return LayoutConstants.getFeedViewNumColumns(newConfig);
    }

	/**
	 * Returns null because this scene comes first; the next scene is the single-item grid, which
	 * points back here.
	 */
	@Override
	public String getPreviousScene() {
		return null;
	}

	@Override
	public String getNextScene() {
		return "PickerGridSingleItemScene";
	}

	@Override
	protected int getGroupLevel() {
		return 10;
	}

	/**
	 * A missing scene control or configuration counts as portrait, and the default branch also
	 * covers any orientation that is not landscape.
	 */
	private void switchCacheSet() {
		if (mCacheManager != null) {
			int orien = Configuration.ORIENTATION_PORTRAIT;

			if (mSceneControl != null) {
				Configuration config = LayoutConstants.getConfig(mSceneControl.activityReference());
				if (config != null) {
					orien = config.orientation;
				}
			}
			switch (orien) {
			case Configuration.ORIENTATION_LANDSCAPE:
				mCacheManager.addCacheSet(136);
				mCacheManager.addCacheSet(137);
				break;
			default:
				mCacheManager.addCacheSet(134);
				mCacheManager.addCacheSet(135);
			}
		}
	}

	@Override
	protected void onCreateCacheManager(Activity activity) {
		mCacheManager = new MediaCacheManager<>(activity, this, this);
		// For example, 6 on-screen items and a page size of 3 give both pools 18 entries.
		mCacheManager.setLQPoolSize(getOnScreenItemSize() * getScanPageSize());
		mCacheManager.setHQPoolSize(getOnScreenItemSize() * getScanPageSize());
		mCacheManager.catchAccessTokenExpiredError(true);
		
		// Placed after the assignment because switchCacheSet skips its work when mCacheManager is
		// null.
		switchCacheSet();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// The superclass handles the change first; then the cache sets for the new orientation are
		// registered.
		switchCacheSet();
	}

	@Override
	public int getOnScreenItemSize() {
		return LayoutConstants.getFeedOnScreenItemSize();
	}

	@Override
	public int getScanPageSize() {
		return LayoutConstants.GRIDVIEW_CACHE_PAGE_SIZE;
	}

	/**
	 * Uses the same orientation lookup as switchCacheSet. Decode level 1 maps to 134 for portrait
	 * or 136 for landscape, and level 2 maps to 135 or 137. An unlisted level, or an orientation
	 * that is neither portrait nor landscape, leaves the result at -1.
	 */
	@Override
	public int getCacheSetID(int setSizeID, int decodeLevel) {
		int setID = -1;
		int orien = Configuration.ORIENTATION_PORTRAIT;
		
		if (mSceneControl != null) {
			Configuration config = LayoutConstants.getConfig(mSceneControl.activityReference());
			if (config != null) {
				orien = config.orientation;
			}
		}
		
		switch (decodeLevel) {
		case 1:
			if (orien == Configuration.ORIENTATION_PORTRAIT) {
				setID = 134;
			} else if (orien == Configuration.ORIENTATION_LANDSCAPE) {
				setID = 136;
			}
			break;
		case 2:
			if (orien == Configuration.ORIENTATION_PORTRAIT) {
				setID = 135;
			} else if (orien == Configuration.ORIENTATION_LANDSCAPE) {
				setID = 137;
			}
			break;
		}
		return setID;
	}

	@Override
	public ILayoutBinder onCreateViewItem(int position, int viewType) {
		ILayoutBinder ret;
		Activity activity = mSceneControl.activityReference();
		// Type 1 puts a feed item inside a sticky header with the timeline feed height ratio; all
		// other types return the bare feed item.
		if (viewType == 1) {
			TimelineStickyViewGroup header = new TimelineStickyViewGroup(activity,
					new TimelineFeedSceneItem(activity), mStickyMenuCallback);
			header.setHeightRatio(LayoutConstants.getTimelineFeedHeightRatio());
			ret = header;
		} else {
			ret = new TimelineFeedSceneItem(activity);
		}
		return ret;
	}
	
}
