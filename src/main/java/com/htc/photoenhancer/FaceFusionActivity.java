/*
 * Hosts a single FaceFusionFragment in fragment_container, handing it the launching intent's
 * extras, and lets that fragment handle the back key before the default activity behaviour runs.
 */
package com.htc.photoenhancer;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

public class FaceFusionActivity extends AbsEffectActivity {
	@Override
	protected void onCreateInternal(final Bundle savedInstanceState) {
        setContentView(R.layout.specific_enhancer_fragment_activity);
        // Only a fresh start adds the fragment; after recreation the fragment manager restores the
        // existing one, so adding here would stack a second copy.
        if(savedInstanceState == null) {
            setupFragment();
        }
    }

	@Override
	public void onBackPressed() {
		boolean backPressedHandled = false;
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null && fragment instanceof OnBackPressedListener) {
        	backPressedHandled = ((OnBackPressedListener) fragment).onBackPressed();
        }

        if (!backPressedHandled) {
        	super.onBackPressed();
        }
	}

	private void setupFragment() {
		FragmentTransaction ft= getFragmentManager().beginTransaction();
		Fragment f = new FaceFusionFragment();
		f.setArguments(getIntent().getExtras());
		f.setRetainInstance(true);
		ft.add(R.id.fragment_container, f);
        ft.commit();
	}
}
