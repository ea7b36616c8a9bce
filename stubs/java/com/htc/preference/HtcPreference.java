// Stand-in for the HTC preference library (com.htc.preference): what every HTC preference is, with its change listener.
package com.htc.preference;

public interface HtcPreference {
    interface OnPreferenceChangeListener {
        boolean onPreferenceChange(HtcPreference preference, Object newValue);
    }
}
