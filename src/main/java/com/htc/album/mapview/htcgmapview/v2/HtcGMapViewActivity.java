/*
 * Hosts the map view screen on top of BaseActivity and ties the shared PoolableGeoPoint pool to
 * the activity's lifecycle. The constructor creates the pool, and initializePool does so only if
 * none exists yet. initActionBar fills the custom action bar container with a centered title and a
 * back button. On pause and on low memory, the pool's spare objects and counters are dropped. The
 * pool itself is kept, so obtain still works afterwards.
 */
package com.htc.album.mapview.htcgmapview.v2;

import android.view.View;

import com.htc.album.mapview.BaseActivity;
import com.htc.albummapview.R;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarDropDown;
import com.htc.lib1.cc.widget.ActionBarExt;

public class HtcGMapViewActivity extends BaseActivity {

    public HtcGMapViewActivity() {
        initObjectPool();
    }

    @Override
    protected void initActionBar(ActionBarExt mActionBarExt) {
        if (null != mActionBarExt) {
            ActionBarContainer actionBarContainer = mActionBarExt.getCustomContainer();

            if (null != actionBarContainer) {
                initActionBarTitle(actionBarContainer);
                initBackUpButton(actionBarContainer);
            }
        }
    }

    private void initActionBarTitle(ActionBarContainer actionBarContainer) {
        ActionBarDropDown actionBarDropDownTitle = new ActionBarDropDown(HtcGMapViewActivity.this);
        actionBarDropDownTitle.setPrimaryText(R.string.location_tab_title);
        actionBarContainer.addCenterView(actionBarDropDownTitle);
    }

    private void initBackUpButton(ActionBarContainer actionBarContainer) {
        actionBarContainer.setBackUpEnabled(true);
        actionBarContainer.setBackUpOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The action bar's back button behaves like the system back key.
                HtcGMapViewActivity.this.onBackPressed();
            }
        });
    }
    private void initObjectPool() {
        PoolableGeoPoint.initializePool();
    }

    @Override
    protected void onPause() {
        PoolableGeoPoint.releasePool();
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        PoolableGeoPoint.releasePool();
        super.onLowMemory();
    }

}
