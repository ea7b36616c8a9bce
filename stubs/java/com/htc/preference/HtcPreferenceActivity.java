// Stand-in for the HTC preference library (com.htc.preference): an HTC-styled preference screen, an Android preference activity.
package com.htc.preference;

import android.preference.PreferenceActivity;

public class HtcPreferenceActivity extends PreferenceActivity {
}
