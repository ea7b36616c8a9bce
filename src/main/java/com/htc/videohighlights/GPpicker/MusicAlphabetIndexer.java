package com.htc.videohighlights.GPpicker;

import android.database.Cursor;
import android.widget.AlphabetIndexer;

/**
 * The fast-scroll index of the music list: sections by the first letter of the sorted column.
 */
public class MusicAlphabetIndexer extends AlphabetIndexer {

    public MusicAlphabetIndexer(Cursor cursor, int sortedColumnIndex, CharSequence alphabet) {
        super(cursor, sortedColumnIndex, alphabet);
    }
}
