/*
 * Picks a visual theme for an audio file from its genre metadata. setMediaSource opens a
 * MediaMetadataRetriever on the path, reads the genre string, releases the retriever at once and
 * passes the genre to extractTheme. extractTheme reads a number between parentheses and looks it
 * up in GENRETOTHEMETABLE. The chosen theme is kept in mTheme and read back with getTheme.
 * THEME_POLARIS is both the starting value and the fallback for any genre that cannot be parsed or
 * is out of range.
 */
package com.htc.zeroediting.detector;

import android.media.MediaMetadataRetriever;
import android.util.Log;

public class ThemeGenerator {

    private static final String LOGTAG = "ThemeGenerator";
    /**
     * Result codes of setMediaSource; a genre that fails to parse still yields SUCCESS, with the
     * fallback theme.
     */
    private static final int SUCCESS = 0;
    private static final int FAILURE = -1;
    /**
     * Exclusive upper bound on genre numbers accepted by extractTheme; valid indexes run from 0 to
     * 147, each read from GENRETOTHEMETABLE.
     */
    private static final int GENRENUM = 148;
    public enum Theme {
        THEME_POLARIS, THEME_EIFEL, THEME_ISLANDIA, THEME_BURBIA, THEME_AVALON, THEME_VEGA, THEME_ATLANTIS,
        THEME_HAMMERVILLE, THEME_GOTHAM, THEME_MONTEREY, THEME_DISTRICT, THEME_BROOKSBURG, THEME_BOARDWALK, THEME_LILYTON
    };
    /**
     * Indexed by the parsed genre number, so entry order is the mapping: "(17)" selects the
     * eighteenth entry, THEME_BURBIA. Inserting or removing an entry shifts every later mapping.
     */
    private static Theme[] GENRETOTHEMETABLE =
        {
            Theme.THEME_EIFEL,
            Theme.THEME_EIFEL,
            Theme.THEME_AVALON,
            Theme.THEME_VEGA,
            Theme.THEME_BURBIA,
            Theme.THEME_ATLANTIS,
            Theme.THEME_LILYTON,
            Theme.THEME_BOARDWALK,
            Theme.THEME_VEGA,
            Theme.THEME_DISTRICT,
            Theme.THEME_AVALON,
            Theme.THEME_POLARIS,
            Theme.THEME_POLARIS,
            Theme.THEME_BURBIA,
            Theme.THEME_AVALON,
            Theme.THEME_BOARDWALK,
            Theme.THEME_LILYTON,
            Theme.THEME_BURBIA,
            Theme.THEME_DISTRICT,
            Theme.THEME_POLARIS,
            Theme.THEME_BOARDWALK,
            Theme.THEME_POLARIS,
            Theme.THEME_LILYTON,
            Theme.THEME_POLARIS,
            Theme.THEME_DISTRICT,
            Theme.THEME_LILYTON,
            Theme.THEME_AVALON,
            Theme.THEME_HAMMERVILLE,
            Theme.THEME_AVALON,
            Theme.THEME_DISTRICT,
            Theme.THEME_BOARDWALK,
            Theme.THEME_POLARIS,
            Theme.THEME_HAMMERVILLE,
            Theme.THEME_LILYTON,
            Theme.THEME_POLARIS,
            Theme.THEME_AVALON,
            Theme.THEME_BOARDWALK,
            Theme.THEME_AVALON,
            Theme.THEME_GOTHAM,
            Theme.THEME_HAMMERVILLE,
            Theme.THEME_BURBIA,
            Theme.THEME_POLARIS,
            Theme.THEME_POLARIS,
            Theme.THEME_BOARDWALK,
            Theme.THEME_GOTHAM,
            Theme.THEME_HAMMERVILLE,
            Theme.THEME_ISLANDIA,
            Theme.THEME_BURBIA,
            Theme.THEME_POLARIS,
            Theme.THEME_GOTHAM,
            Theme.THEME_LILYTON,
            Theme.THEME_POLARIS,
            Theme.THEME_POLARIS,
            Theme.THEME_BOARDWALK,
            Theme.THEME_POLARIS,
            Theme.THEME_GOTHAM,
            Theme.THEME_BURBIA,
            Theme.THEME_POLARIS,
            Theme.THEME_POLARIS,
            Theme.THEME_POLARIS,
            Theme.THEME_VEGA,
            Theme.THEME_POLARIS,
            Theme.THEME_POLARIS,
            Theme.THEME_BOARDWALK,
            Theme.THEME_POLARIS,
            Theme.THEME_LILYTON,
            Theme.THEME_HAMMERVILLE,
            Theme.THEME_POLARIS,
            Theme.THEME_POLARIS,
            Theme.THEME_POLARIS,
            Theme.THEME_GOTHAM,
            Theme.THEME_POLARIS,
            Theme.THEME_POLARIS,
            Theme.THEME_BOARDWALK,
            Theme.THEME_AVALON,
            Theme.THEME_POLARIS,
            Theme.THEME_POLARIS,
            Theme.THEME_GOTHAM,
            Theme.THEME_BURBIA,
            Theme.THEME_BURBIA,
            Theme.THEME_LILYTON,
            Theme.THEME_BURBIA,
            Theme.THEME_POLARIS,
            Theme.THEME_POLARIS,
            Theme.THEME_HAMMERVILLE,
            Theme.THEME_BOARDWALK,
            Theme.THEME_POLARIS,
            Theme.THEME_POLARIS,
            Theme.THEME_AVALON,
            Theme.THEME_GOTHAM,
            Theme.THEME_POLARIS,
            Theme.THEME_BURBIA,
            Theme.THEME_BURBIA,
            Theme.THEME_BURBIA,
            Theme.THEME_BURBIA,
            Theme.THEME_BURBIA,
            Theme.THEME_POLARIS,
            Theme.THEME_LILYTON,
            Theme.THEME_POLARIS,
            Theme.THEME_EIFEL,
            Theme.THEME_POLARIS,
            Theme.THEME_ATLANTIS,
            Theme.THEME_POLARIS,
            Theme.THEME_LILYTON,
            Theme.THEME_POLARIS,
            Theme.THEME_HAMMERVILLE,
            Theme.THEME_ATLANTIS,
            Theme.THEME_BURBIA,
            Theme.THEME_POLARIS,
            Theme.THEME_POLARIS,
            Theme.THEME_POLARIS,
            Theme.THEME_ATLANTIS,
            Theme.THEME_AVALON,
            Theme.THEME_BURBIA,
            Theme.THEME_BURBIA,
            Theme.THEME_POLARIS,
            Theme.THEME_LILYTON,
            Theme.THEME_POLARIS,
            Theme.THEME_POLARIS,
            Theme.THEME_ATLANTIS,
            Theme.THEME_POLARIS,
            Theme.THEME_BURBIA,
            Theme.THEME_BOARDWALK,
            Theme.THEME_BOARDWALK,
            Theme.THEME_BOARDWALK,
            Theme.THEME_VEGA,
            Theme.THEME_GOTHAM,
            Theme.THEME_POLARIS,
            Theme.THEME_VEGA,
            Theme.THEME_POLARIS,
            Theme.THEME_BOARDWALK,
            Theme.THEME_POLARIS,
            Theme.THEME_BOARDWALK,
            Theme.THEME_LILYTON,
            Theme.THEME_POLARIS,
            Theme.THEME_HAMMERVILLE,
            Theme.THEME_BOARDWALK,
            Theme.THEME_HAMMERVILLE,
            Theme.THEME_POLARIS,
            Theme.THEME_BOARDWALK,
            Theme.THEME_POLARIS,
            Theme.THEME_BURBIA,
            Theme.THEME_POLARIS,
            Theme.THEME_VEGA,
            Theme.THEME_POLARIS,
            Theme.THEME_POLARIS,
            Theme.THEME_BOARDWALK,
            Theme.THEME_HAMMERVILLE
        };
    private MediaMetadataRetriever mMediaMetadataRetriever = null;
    /**
     * Starts as THEME_POLARIS, so getTheme returns it until a genre has been read; a
     * setMediaSource that returns FAILURE leaves the previous value in place.
     */
    private Theme mTheme = Theme.THEME_POLARIS;

    /**
     * Last genre and path seen; mPath is set before the retriever opens, so it holds the path even
     * when opening fails.
     */
    private String mGenre = null;
    private String mPath = null;

    public ThemeGenerator() {
    }

    /**
     * Maps the digits between the first "(" and the first ")" to a theme, storing the result in
     * mTheme as well as returning it. "(17)" gives 17 and "Pop (13)" gives 13. "Rock" has no
     * parentheses and falls back to THEME_POLARIS.
     */
    private Theme extractTheme(String genre) {

        int index = -1;
        int end = genre.indexOf(")");
        int start = genre.indexOf("(");
        // A ")" before the first "(" is rejected as well, as in ")3(".
        if (start < 0 || end < 0 || end < start) {
            Log.e(LOGTAG, "[THEME] invalid genre: " + genre);
            mTheme = Theme.THEME_POLARIS;
            return mTheme;
        }

        // The two cuts keep the text between the brackets: for "(17)" end is 3, so this cut keeps
        // "(17" and the next drops everything up to start + 1, leaving "17".
        String digits = genre.substring(0, end); // strip ending ')'
        if (digits == null) {
            Log.e(LOGTAG, "[THEME] invalid genre: " + genre);
            mTheme = Theme.THEME_POLARIS;
            return mTheme;
        }

        digits = digits.substring(start + 1, digits.length()); // strip leading '('
        if (digits == null) {
            Log.e(LOGTAG, "[THEME] invalid genre: " + genre);
            mTheme = Theme.THEME_POLARIS;
            return mTheme;
        }
        try {
            // parseInt accepts a sign but no spaces, so "( 5)" and "()" fall back here, while
            // "(-1)" parses and is caught by the range check below.
            index = Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            Log.e(LOGTAG, "[THEME] invalid genre: " + genre);
            mTheme = Theme.THEME_POLARIS;
            return mTheme;
        }
        Log.d(LOGTAG, "[THEME] genre index: " + index);
        if (index < 0 || index >= GENRENUM) { // undefined index number
            Log.e(LOGTAG, "[THEME] invalid genre: " + index);
            mTheme = Theme.THEME_POLARIS;
            return mTheme;
        }
        mTheme = GENRETOTHEMETABLE[index];
        return mTheme;

    }

    /**
     * Returns SUCCESS once a non-null genre is read, whether or not it parses. FAILURE covers a
     * null path, a path setDataSource rejects with IllegalArgumentException, or a file with no
     * genre. Each call makes and releases its own retriever, so none outlives the call.
     */
    public int setMediaSource(String filepath) {
        if (filepath == null) {
            Log.e(LOGTAG, "[THEME] null path");
            return FAILURE;
        } else {
            mPath = filepath;
        }
        mMediaMetadataRetriever = new MediaMetadataRetriever();
        if (mMediaMetadataRetriever != null) {
            try {
                mMediaMetadataRetriever.setDataSource(mPath);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Log.e(LOGTAG, "[THEME] invalid audio path: " + mPath);
                // Releasing here also clears the field before returning FAILURE.
                releaseRetriever();
                return FAILURE;
            }
        }
        // The retriever is released straight after this read, so extractTheme works only on the
        // string.
        mGenre = mMediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        releaseRetriever();
        if (mGenre == null) {
            Log.e(LOGTAG, "[THEME] null genre");
            return FAILURE;
        } else {
            Log.d(LOGTAG, "[THEME] mGenre: " + mGenre);
            mTheme = extractTheme(mGenre);
        }
        return SUCCESS;
    }

    public Theme getTheme() {
        return mTheme;
    }

    /**
     * Failures from release() are logged and swallowed; the field is cleared either way, so a
     * later call must create a new retriever.
     */
    private void releaseRetriever() {
        try {
            mMediaMetadataRetriever.release();
        } catch (Exception e) {
            Log.e(LOGTAG, "[THEME] release failed: " + e);
        }
        mMediaMetadataRetriever = null;
    }
}
