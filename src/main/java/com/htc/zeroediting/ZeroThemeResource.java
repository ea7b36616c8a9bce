/*
 * Holds fixed tables of Android resource ids for the video highlight themes and picks which tables
 * the UI gets. Display-name tables come in an English variant and a translated (_t) variant, and
 * the cover-image tables follow the same theme order, so entry i of a name table and entry i of
 * its matching cover table describe one theme. getSupportThemeCover always returns the 6-plus
 * covers. getSupportThemeString returns one of the two 6-plus name tables, chosen by the default
 * locale's language.
 */
package com.htc.zeroediting;

import java.util.Locale;

public class ZeroThemeResource {

    /**
     * Twelve string ids kept apart from the display tables; no method in this class reads them.
     */
    public static final int[] ITEMS = new int[] {
            R.string.ze_theme_polaris,
            R.string.ze_theme_avalon,
            R.string.ze_theme_vega,
            R.string.ze_theme_eifel,
            R.string.ze_theme_burbia,
            R.string.ze_theme_islandia,
            R.string.ze_theme_atlantis,
            R.string.ze_theme_hammerville,
            R.string.ze_theme_gotham,
            R.string.ze_theme_district,
            R.string.ze_theme_boardwalk,
            R.string.ze_theme_lilyton,
    };

    /**
     * 5-plus English names, in the same order as ThemeDisplayStringID5plus_NonENG, which holds the
     * _t variant of each id at the same index.
     */
    public static final int[] ThemeDisplayStringID5plus_ENG = new int[] {
            R.string.ze_theme_clean,
            R.string.ze_theme_muiro,
            R.string.ze_theme_noirin,
            R.string.ze_theme_jardinia,
            R.string.ze_theme_satura,
            R.string.ze_theme_windmere,
            R.string.ze_theme_los_dales,
            R.string.ze_theme_minneland,
            R.string.ze_theme_tortugi,
            R.string.ze_theme_swellington,
            R.string.ze_theme_foreston,
            R.string.ze_theme_rosala,
    };
    public static final  int[] ThemeDisplayStringID5plus_NonENG = new int[] {
            R.string.ze_theme_clean_t,
            R.string.ze_theme_muiro_t,
            R.string.ze_theme_noirin_t,
            R.string.ze_theme_jardinia_t,
            R.string.ze_theme_satura_t,
            R.string.ze_theme_windmere_t,
            R.string.ze_theme_los_dales_t,
            R.string.ze_theme_minneland_t,
            R.string.ze_theme_tortugi_t,
            R.string.ze_theme_swellington_t,
            R.string.ze_theme_foreston_t,
            R.string.ze_theme_rosala_t,
    };
    /**
     * The 6-plus order puts islandia at index 1 and drops tortugi, so entries from index 1 through
     * 8 sit one place later than in the 5-plus tables. Adding or reordering a theme means changing
     * this table, its _NonENG twin and ThemeCover6Plus together so their indices stay aligned.
     */
    public static final  int[] ThemeDisplayStringID6plus_ENG = new int[] {
            R.string.ze_theme_clean,
            R.string.ze_theme_islandia,
            R.string.ze_theme_muiro,
            R.string.ze_theme_noirin,
            R.string.ze_theme_jardinia,
            R.string.ze_theme_satura,
            R.string.ze_theme_windmere,
            R.string.ze_theme_los_dales,
            R.string.ze_theme_minneland,
            R.string.ze_theme_swellington,
            R.string.ze_theme_foreston,
            R.string.ze_theme_rosala,
    };
    public static final  int[] ThemeDisplayStringID6plus_NonENG = new int[] {
            R.string.ze_theme_clean_t,
            R.string.ze_theme_islandia_t,
            R.string.ze_theme_muiro_t,
            R.string.ze_theme_noirin_t,
            R.string.ze_theme_jardinia_t,
            R.string.ze_theme_satura_t,
            R.string.ze_theme_windmere_t,
            R.string.ze_theme_los_dales_t,
            R.string.ze_theme_minneland_t,
            R.string.ze_theme_swellington_t,
            R.string.ze_theme_foreston_t,
            R.string.ze_theme_rosala_t,
    };
    /**
     * ThemeCover and ThemeCover5Plus hold the same ids in the same order and follow the 5-plus
     * name order. At index 8, where the 5-plus names have tortugi, both use the clean cover.
     */
    public static final int[] ThemeCover = new int[]{
            R.drawable.video_highlight_theme_clean,
            R.drawable.video_highlight_theme_muiro,
            R.drawable.video_highlight_theme_noiri,
            R.drawable.video_highlight_theme_jardinia,
            R.drawable.video_highlight_theme_satura,
            R.drawable.video_highlight_theme_windmere,
            R.drawable.video_highlight_theme_los_dales,
            R.drawable.video_highlight_theme_minneland,
            R.drawable.video_highlight_theme_clean,
            R.drawable.video_highlight_theme_swellington,
            R.drawable.video_highlight_theme_foreston,
            R.drawable.video_highlight_theme_rosala,
    };

    public static final int[] ThemeCover5Plus = new int[]{
            R.drawable.video_highlight_theme_clean,
            R.drawable.video_highlight_theme_muiro,
            R.drawable.video_highlight_theme_noiri,
            R.drawable.video_highlight_theme_jardinia,
            R.drawable.video_highlight_theme_satura,
            R.drawable.video_highlight_theme_windmere,
            R.drawable.video_highlight_theme_los_dales,
            R.drawable.video_highlight_theme_minneland,
            R.drawable.video_highlight_theme_clean,
            R.drawable.video_highlight_theme_swellington,
            R.drawable.video_highlight_theme_foreston,
            R.drawable.video_highlight_theme_rosala,
    };

    /**
     * Matches the 6-plus name tables entry for entry; for example, index 1 is the islandia cover
     * in this table and the islandia name in the name tables.
     */
    public static final int[] ThemeCover6Plus = new int[]{
            R.drawable.video_highlight_theme_clean,
            R.drawable.video_highlight_theme_islandia,
            R.drawable.video_highlight_theme_muiro,
            R.drawable.video_highlight_theme_noiri,
            R.drawable.video_highlight_theme_jardinia,
            R.drawable.video_highlight_theme_satura,
            R.drawable.video_highlight_theme_windmere,
            R.drawable.video_highlight_theme_los_dales,
            R.drawable.video_highlight_theme_minneland,
            R.drawable.video_highlight_theme_swellington,
            R.drawable.video_highlight_theme_foreston,
            R.drawable.video_highlight_theme_rosala,
    };

    /**
     * Hands out the shared static array itself, so any write through the returned reference
     * changes the table for every caller.
     */
    public static int[] getSupportThemeCover(){
        return ThemeCover6Plus;
    }

    public static int[] getSupportThemeString(){
        // Starts from the English table, so the English names are the result unless the locale
        // check below selects the translated table.
        int[] tmp = ThemeDisplayStringID6plus_ENG;
        Locale currentLocale = Locale.getDefault();
        if (currentLocale != null) {
            // Only the language part of the locale is compared. A default locale of en_US or en_GB
            // gives "en" and the English table, while fr_FR gives "fr" and the _t table.
            if ("en".equals(currentLocale.getLanguage())) {
                tmp = ThemeDisplayStringID6plus_ENG;
            } else {
                tmp = ThemeDisplayStringID6plus_NonENG;
            }
        }
        return tmp;
    }
}
