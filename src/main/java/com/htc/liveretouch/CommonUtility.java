/*
 * Stores typed lists in SharedPreferences as flat keys, reads them back, and logs heap use. A list
 * named n is kept as n_size (the count as a string), n_type (the first item's Class.toString())
 * and one key per item, n_0 to n_(size-1). Saving first clears an earlier list of the same name
 * through the removal method, and loading rebuilds the list from the same keys. Only Integer, Long
 * and String items are handled.
 */
package com.htc.liveretouch;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CommonUtility {
	static final String TAG = "CommonUtility";

	/**
	 * Returns true only after the editor is applied; a null list, an empty list or an unsupported
	 * item class returns false.
	 */
	public static <T> boolean saveListToPref(SharedPreferences pref, String name, List<T> items) {
		boolean status = false;
        if (items == null) {
            Log.e(TAG, "saveStringListToPref() - items is null");
            return status;
        }

        Log.w(TAG, "SharedPreferences() - save " + name);

        String key = "";
        SharedPreferences.Editor editor = pref.edit();
        String prefix = name + "_";
        String keySize = prefix + "size";
        String keyType = prefix + "type";

        // Old item keys are cleared first so a shorter list leaves no stale n_i entries; that
        // removal applies its own editor, separate from the one opened above.
        if (pref.contains(keySize)) {
            Log.v(TAG, "saveStringListToPref() - " + name + " existed, remove previous data");
            if (removeListFromPref(pref, name) == false) {
                Log.e(TAG, "saveStringListToPref() - removeListFromPref has failed");
                return status;
            }
        }

        // save size and corresponding items only when there is at least one item
        int itemsSize = items.size();
        editor.putString(keySize, "" + itemsSize);
        // An empty list returns here before apply(), so the size put above is not written, though
        // any earlier list has already been removed.
        if (itemsSize <= 0) {
            Log.w(TAG, "saveStringListToPref() - item size is " + itemsSize + ", no items for saving");
            return status;
        } else {
            // The first item's class picks the storage type, so every item must share that class
            // or the casts below throw ClassCastException. Example: name "faces" with [3, 7] gives
            // faces_size "2", faces_type "class java.lang.Integer", faces_0 = 3 and faces_1 = 7.
            String itemsType = items.get(0).getClass().toString();
            editor.putString(keyType, itemsType);
            if (itemsType.equals(Integer.class.toString())) {
                for (int i = 0; i < itemsSize; ++i) {
                    key = prefix + i;
                    editor.putInt(key, (Integer) items.get(i));
                }
            } else if (itemsType.equals(Long.class.toString())) {
                for (int i = 0; i < itemsSize; ++i) {
                    key = prefix + i;
                    editor.putLong(key, (Long) items.get(i));
                }
            } else if (itemsType.equals(String.class.toString())) {
                for (int i = 0; i < itemsSize; ++i) {
                    key = prefix + i;
                    editor.putString(key, (String) items.get(i));
                }
            } else {
                Log.e(TAG, "saveListToPref() - unknow type:" + itemsType);
                return status;
            }
        }
        editor.apply();
        status = true;
		return status;
	}

	public static boolean removeListFromPref(SharedPreferences pref, String name) {
    	Log.w(TAG, "removeListFromPref() - remove " + name);

    	SharedPreferences.Editor editor = pref.edit();
    	String prefix = name + "_";
    	String keySize = prefix + "size";
    	String keyType = prefix + "type";
    	int itemsSize = -1;

        if (pref.contains(keySize)) {
            // The size is stored as a string and parsed back here; when it is absent itemsSize
            // stays -1 and the item loop below does nothing.
            itemsSize = Integer.parseInt(pref.getString(keySize, "-1"));
            editor.remove(keySize);
        } else {
            Log.w(TAG, "removeStringListFromPref() - " + keySize + " doesn't exist");
        }
        if (pref.contains(keyType)) {
            editor.remove(keyType);
        }

        for (int i = 0; i < itemsSize; ++i) {
        	String keyItem = prefix + i;
        	if (pref.contains(keyItem)) {
        		editor.remove(prefix + i);
        	} else {
        		Log.w(TAG, "removeStringListFromPref() - " + keyItem + " doesn't exist");
        	}
        }

        editor.apply();
        return true;
    }

    public static <T> List<T> loadListFromPref(SharedPreferences pref, String name) {
    	Log.w(TAG, "loadListFromPref() - load " + name);
    	List<T> items = null;
    	int itemsSize = -1;

    	String prefix = name + "_";
        String keySize = prefix + "size";
        String keyType = prefix + "type";

        try {
            // getString gives null for a missing key and parseInt(null) throws
            // NumberFormatException, so a list that was never saved yields null rather than an
            // empty list.
            itemsSize = Integer.parseInt(pref.getString(keySize, null));
        } catch (final NumberFormatException e) {
            Log.e(TAG, "loadListFromPref() - " + keySize + " doesn't exist");
            return items;
        }

        String itemsType = pref.getString(keyType, null);

        items = new ArrayList<T>();
        // Item keys missing from the store come back as -1 for numbers or null for strings, so the
        // list keeps the saved size.
        if (itemsType.equals(Integer.class.toString())) {
            for (int i = 0; i < itemsSize; ++i) {
                items.add((T)Integer.valueOf(pref.getInt(prefix + i, -1)));
            }
        } else if (itemsType.equals(Long.class.toString())) {
            for (int i = 0; i < itemsSize; ++i) {
                items.add((T)Long.valueOf(pref.getLong(prefix + i, -1)));
            }
        } else if (itemsType.equals(String.class.toString())) {
            for (int i = 0; i < itemsSize; ++i) {
                items.add((T)pref.getString(prefix + i, null));
            }
        } else {
            Log.e(TAG, "loadListFromPref() - unknow type:" + itemsType);
            items = null;
        }
        return items;
    }

    public static void printMemoryUsage(String identity) {
    	// Dividing by 1024 * 1024 reports mebibytes; with a 64 MiB total and 16 MiB free it logs
    	// 48.0 / 64.0, with the heap limit in parentheses.
    	final float MEGA_SIZE = 1.0f * 1024 * 1024;
    	Runtime runtime = Runtime.getRuntime();
    	long allocatedMemSize = runtime.totalMemory() - runtime.freeMemory();
    	final String MemoryDump = "MemoryDump";
    	Log.w(MemoryDump, "printMemoryUsage(" + identity + ") - Used memory:" + (allocatedMemSize / MEGA_SIZE) + " / " + (runtime.totalMemory() / MEGA_SIZE) + "(" + (runtime.maxMemory() / MEGA_SIZE) + ")");
    }
}
