/*
 * Platform-neutral cursor view offering a row count, forward positioning, string and long reads by
 * index, and close.
 */
package com.htc.imagematch.database;

public interface FeatureCursor {
    public int getCount();
    public void close();
    public boolean moveToFirst();
    public boolean moveToNext();
    public String getString(int columnIndex);
    public long getLong(int columnIndex);
}
