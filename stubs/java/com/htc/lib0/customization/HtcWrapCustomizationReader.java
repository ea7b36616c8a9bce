// Stand-in for the HTC platform library lib0: reads one customization group. This host has no
// customization image: a value comes from the Java system property "customization.<group>.<key>",
// else the caller's default.
package com.htc.lib0.customization;

public class HtcWrapCustomizationReader {
    private final String mGroup;

    public HtcWrapCustomizationReader(String group) {
        mGroup = group;
    }

    private String value(String key) {
        return System.getProperty("customization." + mGroup + "." + key);
    }

    public int readInteger(String key, int defaultValue) {
        String v = value(key);
        return v == null ? defaultValue : Integer.parseInt(v.trim());
    }

    public boolean readBoolean(String key, boolean defaultValue) {
        String v = value(key);
        return v == null ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    public String readString(String key, String defaultValue) {
        String v = value(key);
        return v == null ? defaultValue : v;
    }

    public Boolean readNullableBoolean(String key, Boolean defaultValue) {
        String v = value(key);
        return v == null ? defaultValue : Boolean.valueOf(v.trim());
    }

    /** A string array is stored comma-separated. */
    public String[] readStringArray(String key, String[] defaultValue) {
        String v = value(key);
        return v == null ? defaultValue : v.split(",");
    }
}
