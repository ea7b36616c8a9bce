/*
 * Fullscreen activity hosting the media-server DMC view. onCreate switches the window to
 * fullscreen after base setup, and fragmentFactory returns a new MediaServerDMCFragment for any
 * scene identity. It also enables action bar overlay, turns off a translucent status bar and
 * supplies its own theme.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Fragment;
import android.os.Bundle;

import com.htc.album.R;
import com.htc.sunny2.frameworks.utils.WindowHelper;

public class MediaServerDMCActivity extends DMCBaseActivity {
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        WindowHelper.showFullscreen(this, true);
    }

    @Override
    public Fragment fragmentFactory(final String sceneIdentify) {
        return new MediaServerDMCFragment();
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
