/*
 * Fullscreen DMC activity for local media that uses the overlay action bar, keeps the status bar
 * opaque, applies a custom theme, and hosts a new LocalDMCFragment for every scene identity.
 */
package com.htc.album.TabPluginDevice;

import android.app.Fragment;
import android.os.Bundle;

import com.htc.album.R;
import com.htc.album.TabPluginDLNA.DMCBaseActivity;
import com.htc.sunny2.frameworks.utils.WindowHelper;

public class LocalDMCActivity extends DMCBaseActivity {
		@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		  WindowHelper.showFullscreen(this,true);
	}

	@Override
	public Fragment fragmentFactory(String sceneIdentify) {
		// The scene identity is ignored, so each request yields the same fragment type.
		return new LocalDMCFragment();
	}

	@Override
	public boolean onEnableActionBarOverlay() {
		return true;
	}

	@Override
	public boolean enableStatusBarTranslucent() {
		return false;
	}


	@Override
	protected int getCustomizeThemeID() {
		return R.style.gallery_Theme_Override_NoFakeScreen_NoWindBackground;
	}
}
