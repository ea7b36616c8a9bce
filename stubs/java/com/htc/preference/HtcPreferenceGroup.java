// Stand-in for the HTC preference library (com.htc.preference): an HTC-styled group of preferences, an Android preference category.
package com.htc.preference;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

public class HtcPreferenceGroup extends PreferenceCategory implements HtcPreference {
    public HtcPreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
