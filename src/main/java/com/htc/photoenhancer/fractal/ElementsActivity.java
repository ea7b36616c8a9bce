/*
 * Hosts the elements editor as a single ElementsFragment in the activity's container, built with
 * the launching intent's extras as arguments. A back press goes to the fragment first if it
 * implements OnBackPressedListener, and the activity's default back handling runs only when the
 * fragment leaves it unhandled.
 */
package com.htc.photoenhancer.fractal;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.htc.photoenhancer.AbsEffectActivity;
import com.htc.photoenhancer.R;

public class ElementsActivity extends AbsEffectActivity {

    private static final String TAG = ElementsActivity.class.getSimpleName();

    @Override
    protected void onCreateInternal(Bundle savedInstanceState) {
        setContentView(R.layout.specific_enhancer_fragment_activity);

        // Only when there is no saved state; a recreated activity already has its fragment
        // restored, and adding again would stack a duplicate.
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
        Fragment fragment = new ElementsFragment();
        fragment.setArguments(getIntent().getExtras());
        transaction.add(R.id.fragment_container, fragment);
        transaction.commit();
    }
}
