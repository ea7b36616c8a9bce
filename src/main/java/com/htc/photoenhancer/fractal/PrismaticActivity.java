/*
 * Runs the prismatic editor in a single PrismaticFragment added to the activity's container, with
 * the launching intent's extras as its arguments. Back presses go to the fragment first when it
 * implements OnBackPressedListener, and the activity's own back handling runs only when the
 * fragment does not consume them.
 */
package com.htc.photoenhancer.fractal;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.htc.photoenhancer.AbsEffectActivity;
import com.htc.photoenhancer.R;

public class PrismaticActivity extends AbsEffectActivity {

    private static final String TAG = PrismaticActivity.class.getSimpleName();

    @Override
    protected void onCreateInternal(Bundle savedInstanceState) {
        setContentView(R.layout.specific_enhancer_fragment_activity);

        // Skipped on recreation, since the fragment manager restores the earlier fragment and a
        // second add would duplicate it.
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
        // Create the detail fragment and add it to the activity using a
        // fragment transaction.
        Fragment fragment = new PrismaticFragment();
        fragment.setArguments(getIntent().getExtras());
        transaction.add(R.id.fragment_container, fragment);
        transaction.commit();
    }
}
