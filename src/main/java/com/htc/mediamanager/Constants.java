package com.htc.mediamanager;

/**
 * Values of the "PREFS_KEY_BACKUP_SENSE" preference: which backup a restore came from.
 */
public class Constants {
    /** Nothing to convert after a restore. */
    public static final int PREFS_VALUE_BACKUP_SKIP = 0;
    /** The restore came from a Sense 5.5 backup: its virtual folders are turned into albums. */
    public static final int PREFS_VALUE_BACKUP_SENSE55 = 1;
}
