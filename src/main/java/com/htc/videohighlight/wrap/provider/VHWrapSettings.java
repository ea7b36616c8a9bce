package com.htc.videohighlight.wrap.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;

public class VHWrapSettings {

    /**
     * Settings kept in shared preferences of the resolver's context.
     * */
    public static final class System {
        /**
         * Mode 0 is Context.MODE_PRIVATE, so the preferences file stays private to the app.
         */
        public static int getInt(ContentResolver cr, String name, int def) {
            return getInt(cr, name, def, 0);
        }

        /**
         * Look up a name in the shared preferences.
         *
         * @param cr The content resolver to use.
         * @param name The name to look up.
         */
        public static int getInt(ContentResolver cr, String name, int def, int privateMode) {
            // Throws ClassCastException if name already holds a non-int value; def is returned
            // only when name is absent.
            SharedPreferences sp = getSharedPreferences(cr, privateMode);
            return sp.getInt(name, def);
        }

        /**
         * Look up a name in the shared preferences.
         *
         * @param cr The content resolver to use.
         * @param name The name to look up.
         */
        public static boolean getBoolean(ContentResolver cr, String name, boolean def) {
            // Same default mode 0 as getInt; def is returned only when name is absent.
            return getBoolean(cr, name, def, 0);
        }
        
        /**
         * Look up a name in the shared preferences.
         *
         * @param cr The content resolver to use.
         * @param name The name to look up.
         */
        public static boolean getBoolean(ContentResolver cr, String name, boolean def, int privateMode) {
            SharedPreferences sp = getSharedPreferences(cr, privateMode);
            return sp.getBoolean(name, def);
        }

        /**
         * Convenience function for updating a single settings value as a boolean.
         *
         * @param cr The ContentResolver to access.
         * @param name The name of the setting to modify.
         * @param v The new value for the setting.
         */
        public static void putBoolean(ContentResolver cr, String name, boolean v) {
            putBoolean(cr, name, v, 0);
        }
        
        /**
         * commit() writes synchronously before returning.
         */
        public static void putInt(ContentResolver cr, String name, int value, int privateMode) {
            SharedPreferences sp = getSharedPreferences(cr, privateMode);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(name, value);
            editor.commit();
        }

        /**
         * Convenience function for updating a single settings value as a boolean.
         *
         * @param cr The ContentResolver to access.
         * @param name The name of the setting to modify.
         * @param v The new value for the setting.
         */
        public static void putBoolean(ContentResolver cr, String name, boolean v, int privateMode) {
            SharedPreferences sp = getSharedPreferences(cr, privateMode);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(name, v);
            editor.commit();
        }
        
        // Reads the resolver's private mContext field by reflection to reach its Context.
        private static SharedPreferences getSharedPreferences(ContentResolver cr, int privateMode){
            Context context = null;
            try {
                Field f = ContentResolver.class.getDeclaredField("mContext");
                f.setAccessible(true);
                context = (Context)f.get(cr);
                // The file is named after this class, so every resolver and caller shares one
                // preferences file; privateMode is the Context file mode.
                SharedPreferences sp = context.getSharedPreferences(VHWrapSettings.class.getName(), privateMode);
                return sp;
            } catch (Exception e) {
                // Any failure is rethrown unchecked, including a missing field or a null mContext,
                // so getters never fall back to def on failure.
                throw new RuntimeException(e);
            }
        }

    }

}
