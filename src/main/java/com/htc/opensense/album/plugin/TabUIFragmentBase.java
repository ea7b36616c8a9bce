/*
 * Declares a Fragment base class holding a private package context, initially null.
 */
package com.htc.opensense.album.plugin;

import android.app.Fragment;
import android.content.Context;

public class TabUIFragmentBase extends Fragment {
    private Context mPackageContext = null;
}
