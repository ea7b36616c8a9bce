/*
 * Adapts an Android cursor to FeatureCursor and lets a null cursor stand for an empty result: the
 * count is 0, the moves return false and close does nothing.
 */
package com.htc.imagematch.database;

import android.database.Cursor;

/** A FeatureCursor over an Android cursor; a null cursor has no rows. */
public class AndroidCursor implements FeatureCursor {

    private final Cursor mCursor;

    public AndroidCursor(Cursor cursor) {
        mCursor = cursor;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public void close() {
        if (mCursor != null) mCursor.close();
    }

    @Override
    public boolean moveToFirst() {
        return mCursor != null && mCursor.moveToFirst();
    }

    @Override
    public boolean moveToNext() {
        return mCursor != null && mCursor.moveToNext();
    }

    @Override
    public String getString(int columnIndex) {
        // There is no null check here, but a caller that reads only after moveToFirst or
        // moveToNext returns true never gets here with a null cursor.
        return mCursor.getString(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        return mCursor.getLong(columnIndex);
    }
}
