/*
 * Shows the intro page in portrait with the action bar hidden, and ends with RESULT_OK as soon as
 * the terms are recorded as accepted. onCreate places the page fragment, and onResume checks the
 * stored acceptance each time the activity comes to the front.
 */
package com.htc.album.AlbumIntro;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.htc.album.AlbumMain.ActivityConfigurationBase;
import com.htc.album.LayoutIds;
import com.htc.album.helper.IntroPreferences;
import com.htc.album.modules.util.StatusBarUtil;

public class ActivityNonHtcIntro extends ActivityConfigurationBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(LayoutIds.specific_gallery_intro);

		int frameId = StatusBarUtil.getCustomFrameLayoutId(this);

		// Only a fresh start adds the fragment, because after recreation the fragment manager
		// restores the earlier instance and adding again would stack two pages.
		if (null == savedInstanceState) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.add(frameId, new FragmentNonHtcIntro());
			transaction.commit();
		}

		initStatusBar();

		getActionBar().hide();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Terms already accepted: nothing left to show
		if (true == IntroPreferences.isTermsAccepted(this)) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	protected boolean requestMeasureActionBarHeight() {
		return false;
	}
	
	@Override
	public boolean enableMultiLayerWindowBackground() {
		return false;
	}
}
