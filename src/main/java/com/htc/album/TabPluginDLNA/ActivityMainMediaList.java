/*
 * Hosts the DLNA media list fragment and hands it the Intent that launched this activity, with a
 * theme that has no window background.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;

public class ActivityMainMediaList extends ActivityMediaOutputBase {
    private final String LOG_TAG = "ActivityMainMediaList";
    private final int DLNA_GRIDVIEW = 0;
    private final int DLNA_FULLSCREENVIEW = 1;
    private final int DLNA_DMC_PHOTO = 2;
    private final int DLNA_DMC_VIDEO = 3;
    
    private boolean bUpdateDMR = false;

    
    @Override
    public Fragment fragmentFactory(String sceneIdentify) {
    	Log.d("ActivityMainMediaList", "[HTCAlbum][ActivityMainMediaList][tabFragmentFactory]: " + sceneIdentify);
		return new FragmentMainMediaList();
    }
    
    /**
     * The launching Intent is wrapped as a Parcelable under "dlna_intent" so the fragment can read
     * the request that opened the screen.
     */
    @Override 
    public Bundle createFragmentBundle() {
        Intent intent = ActivityMainMediaList.this.getIntent();
        Bundle bundleDlna = new Bundle();
        bundleDlna.putParcelable("dlna_intent", intent);
        return bundleDlna;
    }
    
    @Override
    protected int getCustomizeThemeID() {
        return R.style.gallery_Theme_Override_NoWindBackground;
    }
    
   
}
