/*
 * Hosts the color mask editor as a single ColorMaskFragment in the activity's container, with the
 * launching intent's extras as its arguments. Back presses reach that fragment first when it
 * implements OnBackPressedListener, and the default back handling runs only if it returns false.
 */
package com.htc.photoenhancer.fractal;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.htc.photoenhancer.AbsEffectActivity;
import com.htc.photoenhancer.R;

public class ColorMaskActivity extends AbsEffectActivity {

    @Override
    protected void onCreateInternal(Bundle savedInstanceState) {
        setContentView(R.layout.specific_enhancer_fragment_activity);

        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // itself, and adding another would duplicate it.
        if (savedInstanceState == null) {
            setupFragment();
        }
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;

        Fragment f = getFragmentManager().findFragmentById(
                R.id.fragment_container);
        if (f != null && f instanceof OnBackPressedListener) {
            handled = ((OnBackPressedListener) f).onBackPressed();
        }

        if (!handled) {
            super.onBackPressed();
        }
    }

    private void setupFragment() {
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        Fragment fragment = new ColorMaskFragment();
        fragment.setArguments(getIntent().getExtras());
        transaction.add(R.id.fragment_container, fragment);
        transaction.commit();
    }
}
