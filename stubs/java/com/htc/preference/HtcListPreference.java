// Stand-in for the HTC preference library (com.htc.preference): an HTC-styled list preference, an Android list preference.
package com.htc.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

public class HtcListPreference extends ListPreference implements HtcPreference {
    public HtcListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPreferenceChangeListener(final HtcPreference.OnPreferenceChangeListener l) {
        setOnPreferenceChangeListener(l == null ? null : new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return l.onPreferenceChange(HtcListPreference.this, newValue);
            }
        });
    }
}
