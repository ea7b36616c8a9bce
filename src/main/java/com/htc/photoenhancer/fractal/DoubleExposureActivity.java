/*
 * Runs the double exposure editor inside one DoubleExposureFragment placed in the activity's
 * container. The fragment gets the launching intent's extras as arguments. A back press is offered
 * to that fragment first when it implements OnBackPressedListener, and falls through to the
 * default handling only when the fragment returns false.
 */
package com.htc.photoenhancer.fractal;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.htc.photoenhancer.AbsEffectActivity;
import com.htc.photoenhancer.R;

public class DoubleExposureActivity extends AbsEffectActivity {

    private static final String TAG = DoubleExposureActivity.class.getSimpleName();

    @Override
    protected void onCreateInternal(Bundle savedInstanceState) {
        setContentView(R.layout.specific_enhancer_fragment_activity);

        // Skipped after recreation, because the fragment manager has already put the restored
        // fragment back and a second add would duplicate it.
        if (savedInstanceState == null) {
            setupFragment();
        }
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;

        Fragment f = getFragmentManager().findFragmentById(R.id.fragment_container);
        if (f != null && f instanceof OnBackPressedListener) {
            // True means the fragment consumed the press, so default back handling is skipped.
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
        Fragment fragment = new DoubleExposureFragment();
        fragment.setArguments(getIntent().getExtras());
        transaction.add(R.id.fragment_container, fragment);
        transaction.commit();
    }
}
