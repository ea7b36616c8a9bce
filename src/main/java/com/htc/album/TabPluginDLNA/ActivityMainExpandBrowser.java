/*
 * Output activity that hosts the expandable DLNA browser fragment, plus a static helper that
 * launches that browser by intent action.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;

public class ActivityMainExpandBrowser extends ActivityMediaOutputBase {
	
    @Override
	public Fragment fragmentFactory(String sceneIdentify) {
		return new FragmentMainExpandBrowser();
	}

	/**
	 * Starts the browser through an implicit intent with a custom action. finish sits outside the
	 * try block, so the calling activity closes even when starting the browser fails. A null
	 * activity is only logged.
	 */
	public static void launchDMS(Activity activity) {
        if(activity == null) {
            Log.w("", "[ActivityMainExpandBrowser] activity is null");
        } else {
            Intent intent = new Intent();
            intent.setAction("com.htc.album.action.DLNA_ExpandableListview");
            
            try {
                activity.startActivity(intent);
            }catch(Exception e) {
                Log.w("", "[launchDMS] exception: "+e);
            }
            activity.finish();
        }
    }
	
	
    @Override
    protected int getCustomizeThemeID() {
        return R.style.gallery_Theme_Override_NoWindBackground;
    }
}
