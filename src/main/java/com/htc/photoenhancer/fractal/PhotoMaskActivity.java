/*
 * Presents the photo mask editor as one PhotoMaskFragment in the activity's container, given the
 * launching intent's extras as arguments. Back presses are offered to that fragment first when it
 * implements OnBackPressedListener; default handling follows only when it returns false.
 */
package com.htc.photoenhancer.fractal;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.htc.photoenhancer.AbsEffectActivity;
import com.htc.photoenhancer.R;

public class PhotoMaskActivity extends AbsEffectActivity {

    @Override
    protected void onCreateInternal(Bundle savedInstanceState) {
        setContentView(R.layout.specific_enhancer_fragment_activity);

        // A recreated activity already has its fragment restored, so adding here again would
        // duplicate it.
        if (savedInstanceState == null) {
            setupFragment();
        }
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;

        Fragment f = getFragmentManager().findFragmentById(R.id.fragment_container);
        if (f != null && f instanceof OnBackPressedListener) {
            handled = ((OnBackPressedListener) f).onBackPressed();
        }

        if (!handled) {
            super.onBackPressed();
        }
    }

    private void setupFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment fragment = new PhotoMaskFragment();
        fragment.setArguments(getIntent().getExtras());
        transaction.add(R.id.fragment_container, fragment);
        transaction.commit();
    }
}
