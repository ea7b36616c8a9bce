/*
 * Describes the built-in editing themes as parallel tables indexed by theme id. The name in
 * ID_MAP, the excluded effect numbers, the default music filename and the template code all sit at
 * the same index, which matches the ZERO_THEME_ID_* constants. A ZeroTheme instance is built from
 * an id or a name and copies its row into fields; the first construction also fills a shared
 * static table of exclusion sets. Static helpers map names to ids, find a theme from a music file
 * path through FileUtils, pick a random theme by hour of day, and list the themes offered for
 * selection.
 */
package com.htc.zeroediting;

import android.util.Log;

import com.htc.zeroediting.util.FileUtils;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * One theme row, read-only after construction; intro and outro are always the NONE values because
 * initZeroTheme assigns nothing else.
 */
public class ZeroTheme
{
    private static final String LOGTAG = "ZeroTheme";
    
    /**
     * Intro and outro codes use separate ranges (10000s and 20000s); this class only ever assigns
     * the NONE values.
     */
    public static final int ZERO_THEME_INTRO_NONE = 10000;
    public static final int ZERO_THEME_INTRO_HTC_A = 10001;
    public static final int ZERO_THEME_INTRO_HTC_B = 10002;
    public static final int ZERO_THEME_OUTRO_NONE = 20000;
    public static final int ZERO_THEME_OUTRO_HTC_A = 20001;
    public static final int ZERO_THEME_OUTRO_HTC_B = 20002;
    public static final int ZERO_THEME_OUTRO_HTC_C = 20003;    
    
    /**
     * Display names double as lookup keys: the string constructor, getThemeID and getZeroTheme all
     * match them with case-sensitive equals, so renaming one changes which saved names resolve.
     */
    public static final String ZERO_THEME_ISLANDIA = "Islandia";
    public static final String ZERO_THEME_EIFEL = "Eifel";
    public static final String ZERO_THEME_GOTHAM = "Gotham";
    public static final String ZERO_THEME_HAMMERVILLE = "Hammerville";
    public static final String ZERO_THEME_BOARDWALK = "Boardwalk";
    public static final String ZERO_THEME_LILYTON = "Lilyton";
    public static final String ZERO_THEME_BURBIA = "Burbia";
    public static final String ZERO_THEME_DISTRICT = "District";
    public static final String ZERO_THEME_AVALON = "Avalon";
    public static final String ZERO_THEME_ATLANTIS = "Atlantis";
    public static final String ZERO_THEME_VEGA = "Vega";
    public static final String ZERO_THEME_POLARIS = "Polaris";
    
    public static final String ZERO_THEME_5PLUS_CLEAN = "Clean";
    public static final String ZERO_THEME_5PLUS_MUIRO = "Muiro";
    public static final String ZERO_THEME_5PLUS_NOIRIN = "Noirin";
    public static final String ZERO_THEME_5PLUS_JARDINIA = "Jardinia";
    public static final String ZERO_THEME_5PLUS_SATURA = "Satura";
    public static final String ZERO_THEME_5PLUS_WINDMERE = "Windmere";
    public static final String ZERO_THEME_5PLUS_LOS_DALES = "Los Dales";
    public static final String ZERO_THEME_5PLUS_MINNELAND = "Minneland";
    public static final String ZERO_THEME_5PLUS_TORTUGI  = "Tortugi";
    public static final String ZERO_THEME_5PLUS_SWELLINGTON  = "Swellington";
    public static final String ZERO_THEME_5PLUS_FORESTON  = "Foreston";
    public static final String ZERO_THEME_5PLUS_ROSALA  = "Rosala";
    public static final String ZERO_THEME_6PLUS_ISLANDIA = "6Plus_Islandia";
    
    /**
     * Ids are array indexes into ID_MAP, ID_MAP_EXCLUDE_EFFECTS, MUSIC_FILENAMES and TEMPLATES, so
     * they must stay contiguous from 0 and in the same order as those arrays; for example, id 9 is
     * District in every table.
     */
    public static final int ZERO_THEME_ID_POLARIS = 0;
    public static final int ZERO_THEME_ID_AVALON = 1;
    public static final int ZERO_THEME_ID_VEGA = 2;
    public static final int ZERO_THEME_ID_EIFEL = 3;
    public static final int ZERO_THEME_ID_BURBIA = 4;
    public static final int ZERO_THEME_ID_ISLANDIA = 5;
    public static final int ZERO_THEME_ID_ATLANTIS = 6;
    public static final int ZERO_THEME_ID_HAMMERVILLE = 7;
    public static final int ZERO_THEME_ID_GOTHAM = 8;
    public static final int ZERO_THEME_ID_DISTRICT = 9;
    public static final int ZERO_THEME_ID_BOARDWALK = 10;
    public static final int ZERO_THEME_ID_LILYTON = 11;
    
    public static final int ZERO_THEME_ID_5PLUS_CLEAN = 12;
    public static final int ZERO_THEME_ID_5PLUS_MUIRO = 13;
    public static final int ZERO_THEME_ID_5PLUS_NOIRIN = 14;
    public static final int ZERO_THEME_ID_5PLUS_JARDINIA = 15;
    public static final int ZERO_THEME_ID_5PLUS_SATURA = 16;
    public static final int ZERO_THEME_ID_5PLUS_WINDMERE = 17;
    public static final int ZERO_THEME_ID_5PLUS_LOS_DALES = 18;
    public static final int ZERO_THEME_ID_5PLUS_MINNELAND = 19;
    public static final int ZERO_THEME_ID_5PLUS_TORTUGI = 20;
    public static final int ZERO_THEME_ID_5PLUS_SWELLINGTON = 21;
    public static final int ZERO_THEME_ID_5PLUS_FORESTON = 22;
    public static final int ZERO_THEME_ID_5PLUS_ROSALA = 23;
    public static final int ZERO_THEME_ID_6PLUS_ISLANDIA = 24;

    /**
     * The default id and name must point at the same row: getZeroTheme falls back by id (12) for
     * unknown names but by name for null, and both reach Clean only while ID_MAP[12] is Clean.
     */
    public static final int ZERO_THEME_DEFAULT_THEME_ID = ZERO_THEME_ID_5PLUS_CLEAN;
    public static final String ZERO_THEME_DEFAULT_THEME = ZERO_THEME_5PLUS_CLEAN;
    
    
    /**
     * Template codes are not indexes: the first twelve themes use 1-12, the 5PLUS group 101-112
     * and the 6PLUS entry 201, and NONE (0) never appears in TEMPLATES. District is 12 and Lilyton
     * 10 here, so TEMPLATES lists them by id order, not code order.
     */
    public static final int ZERO_THEME_TEMPLATE_NONE = 0;
    public static final int ZERO_THEME_TEMPLATE_POLARIS = 1;
    public static final int ZERO_THEME_TEMPLATE_AVALON = 2;
    public static final int ZERO_THEME_TEMPLATE_VEGA = 3;
    public static final int ZERO_THEME_TEMPLATE_EIFEL = 4;
    public static final int ZERO_THEME_TEMPLATE_BURBIA = 5;
    public static final int ZERO_THEME_TEMPLATE_ISLANDIA = 6;
    public static final int ZERO_THEME_TEMPLATE_ATLANTIS = 7;
    public static final int ZERO_THEME_TEMPLATE_HAMMERVILLE = 8;
    public static final int ZERO_THEME_TEMPLATE_GOTHAM = 9;
    public static final int ZERO_THEME_TEMPLATE_LILYTON = 10;
    public static final int ZERO_THEME_TEMPLATE_BOARDWALK = 11;
    public static final int ZERO_THEME_TEMPLATE_DISTRICT = 12;
    public static final int ZERO_THEME_TEMPLATE_5PLUS_CLEAN = 101;
    public static final int ZERO_THEME_TEMPLATE_5PLUS_MUIRO = 102;
    public static final int ZERO_THEME_TEMPLATE_PLUS_NOIRIN = 103;
    public static final int ZERO_THEME_TEMPLATE_5PLUS_JARDINIA = 104;
    public static final int ZERO_THEME_TEMPLATE_5PLUS_SATURA = 105;
    public static final int ZERO_THEME_TEMPLATE_5PLUS_WINDMERE = 106;
    public static final int ZERO_THEME_TEMPLATE_5PLUS_LOS_DALES = 107;
    public static final int ZERO_THEME_TEMPLATE_5PLUS_MINNELAND = 108;
    public static final int ZERO_THEME_TEMPLATE_5PLUS_TORTUGI = 109;
    public static final int ZERO_THEME_TEMPLATE_5PLUS_SWELLINGTON = 110;
    public static final int ZERO_THEME_TEMPLATE_5PLUS_FORESTON = 111;
    public static final int ZERO_THEME_TEMPLATE_5PLUS_ROSALA = 112;
    public static final int ZERO_THEME_TEMPLATE_6PLUS_ISLANDIA = 201;
    
    /**
     * isDefaultMusic matches these names as substrings of a path, so the shorter Islandia name is
     * also found inside any path that contains the 6PLUS Islandia name.
     */
    public static final String ZERO_THEME_MUSIC_ISLANDIA = "music_Islandia_Relax";
    public static final String ZERO_THEME_MUSIC_EIFEL = "music_Eifel_Relax";
    public static final String ZERO_THEME_MUSIC_GOTHAM = "music_Gotham_Energy";
    public static final String ZERO_THEME_MUSIC_HAMMERVILLE = "music_Hammerville_EnergyRock";
    public static final String ZERO_THEME_MUSIC_BOARDWALK = "music_Boardwalk_Rock";
    public static final String ZERO_THEME_MUSIC_LILYTON = "music_Lilyton_Family";
    public static final String ZERO_THEME_MUSIC_BURBIA = "music_Burbia_FamilyRock";
    public static final String ZERO_THEME_MUSIC_DISTRICT = "music_District_ElectronicEnergy";
    public static final String ZERO_THEME_MUSIC_AVALON = "music_Avalon_Relax";
    public static final String ZERO_THEME_MUSIC_ATLANTIS = "music_Atlantis_ElectronicRelax";
    public static final String ZERO_THEME_MUSIC_VEGA = "music_Vega_Energy";
    public static final String ZERO_THEME_MUSIC_POLARIS = "music_Polaris";

    public static final String ZERO_THEME_MUSIC_5PLUS_CLEAN = "music_clean_electronicrelax_theme_clean_1";
    public static final String ZERO_THEME_MUSIC_5PLUS_MUIRO = "music_Muiro_Relax_theme_muiro_1";
    public static final String ZERO_THEME_MUSIC_5PLUS_NOIRIN = "music_Noirin_EnergyRock_theme_noirin_1";
    public static final String ZERO_THEME_MUSIC_5PLUS_JARDINIA = "music_Jardinia_Family_theme_jardinia_1";
    public static final String ZERO_THEME_MUSIC_5PLUS_SATURA = "music_Satura_Rock_theme_satura_1";
    public static final String ZERO_THEME_MUSIC_5PLUS_WINDMERE = "music_Windmere_Electronic_theme_windmere_1";
    public static final String ZERO_THEME_MUSIC_5PLUS_LOS_DALES = "music_Los Dales_Rock_theme_los dales_1";
    public static final String ZERO_THEME_MUSIC_5PLUS_MINNELAND = "music_Minneland_Family_theme_minneland_1";
    public static final String ZERO_THEME_MUSIC_5PLUS_TORTUGI = "music_tortugi";
    public static final String ZERO_THEME_MUSIC_5PLUS_SWELLINGTON  = "music_Swellington_EnergyRock_theme_swellington_1";
    public static final String ZERO_THEME_MUSIC_5PLUS_FORESTON  = "music_Foreston_Relax_theme_foreston_1";
    public static final String ZERO_THEME_MUSIC_5PLUS_ROSALA  = "music_Rosala_Electronic_theme_rosala_1";
    public static final String ZERO_THEME_MUSIC_6PLUS_ISLANDIA  = "music_Islandia_Relax_theme_islandia_1";
    
    /**
     * Index-to-name table of 25 entries; getThemeID and the string constructor search it linearly,
     * and the path lookups loop over it to try every id.
     */
    public static final String[] ID_MAP
        = { ZERO_THEME_POLARIS, ZERO_THEME_AVALON, ZERO_THEME_VEGA, 
            ZERO_THEME_EIFEL, ZERO_THEME_BURBIA, ZERO_THEME_ISLANDIA,
            ZERO_THEME_ATLANTIS, ZERO_THEME_HAMMERVILLE, ZERO_THEME_GOTHAM,
            ZERO_THEME_DISTRICT, ZERO_THEME_BOARDWALK, ZERO_THEME_LILYTON,
            
            ZERO_THEME_5PLUS_CLEAN, ZERO_THEME_5PLUS_MUIRO, ZERO_THEME_5PLUS_NOIRIN,
            ZERO_THEME_5PLUS_JARDINIA, ZERO_THEME_5PLUS_SATURA, ZERO_THEME_5PLUS_WINDMERE,
            ZERO_THEME_5PLUS_LOS_DALES, ZERO_THEME_5PLUS_MINNELAND, ZERO_THEME_5PLUS_TORTUGI,
            ZERO_THEME_5PLUS_SWELLINGTON , ZERO_THEME_5PLUS_FORESTON , ZERO_THEME_5PLUS_ROSALA, 
            ZERO_THEME_6PLUS_ISLANDIA };
    
    /**
     * Per-id effect numbers to leave out, copied into Sets by initialThemeExcludeEffectTable; the
     * first twelve themes exclude nothing. Its length must equal ID_MAP's so that every id has a
     * row.
     */
    private static final int[][] ID_MAP_EXCLUDE_EFFECTS
        = { {}, {}, {}, 
            {}, {}, {},
            {}, {}, {},
            {}, {}, {},
            
            {5, 6}, {6}, {5, 6},
            {5, 6}, {5}, {5, 6},
            {5, 6}, {5}, {5, 6},
            {5, 6}, {5, 6}, {5, 6},
            {5, 6} };
    
    /**
     * Parallel to ID_MAP: MUSIC_FILENAMES[id] becomes the instance's default music filename, and
     * isDefaultMusic scans the whole list.
     */
    public static final String[] MUSIC_FILENAMES
        = { ZERO_THEME_MUSIC_POLARIS, ZERO_THEME_MUSIC_AVALON, ZERO_THEME_MUSIC_VEGA,
            ZERO_THEME_MUSIC_EIFEL, ZERO_THEME_MUSIC_BURBIA, ZERO_THEME_MUSIC_ISLANDIA,
            ZERO_THEME_MUSIC_ATLANTIS, ZERO_THEME_MUSIC_HAMMERVILLE, ZERO_THEME_MUSIC_GOTHAM,
            ZERO_THEME_MUSIC_DISTRICT, ZERO_THEME_MUSIC_BOARDWALK, ZERO_THEME_MUSIC_LILYTON,
            
            ZERO_THEME_MUSIC_5PLUS_CLEAN, ZERO_THEME_MUSIC_5PLUS_MUIRO, ZERO_THEME_MUSIC_5PLUS_NOIRIN,
            ZERO_THEME_MUSIC_5PLUS_JARDINIA, ZERO_THEME_MUSIC_5PLUS_SATURA, ZERO_THEME_MUSIC_5PLUS_WINDMERE,
            ZERO_THEME_MUSIC_5PLUS_LOS_DALES, ZERO_THEME_MUSIC_5PLUS_MINNELAND, ZERO_THEME_MUSIC_5PLUS_TORTUGI,
            ZERO_THEME_MUSIC_5PLUS_SWELLINGTON, ZERO_THEME_MUSIC_5PLUS_FORESTON, ZERO_THEME_MUSIC_5PLUS_ROSALA,
            ZERO_THEME_MUSIC_6PLUS_ISLANDIA};

    /**
     * Parallel to ID_MAP; initZeroTheme reads TEMPLATES[id] into mTemplate.
     */
    private static final int[] TEMPLATES = {
            ZERO_THEME_TEMPLATE_POLARIS, ZERO_THEME_TEMPLATE_AVALON, ZERO_THEME_TEMPLATE_VEGA, 
            ZERO_THEME_TEMPLATE_EIFEL, ZERO_THEME_TEMPLATE_BURBIA, ZERO_THEME_TEMPLATE_ISLANDIA,
            ZERO_THEME_TEMPLATE_ATLANTIS, ZERO_THEME_TEMPLATE_HAMMERVILLE, ZERO_THEME_TEMPLATE_GOTHAM, 
            ZERO_THEME_TEMPLATE_DISTRICT, ZERO_THEME_TEMPLATE_BOARDWALK, ZERO_THEME_TEMPLATE_LILYTON,
            
            ZERO_THEME_TEMPLATE_5PLUS_CLEAN, ZERO_THEME_TEMPLATE_5PLUS_MUIRO, ZERO_THEME_TEMPLATE_PLUS_NOIRIN,
            ZERO_THEME_TEMPLATE_5PLUS_JARDINIA, ZERO_THEME_TEMPLATE_5PLUS_SATURA, ZERO_THEME_TEMPLATE_5PLUS_WINDMERE,
            ZERO_THEME_TEMPLATE_5PLUS_LOS_DALES, ZERO_THEME_TEMPLATE_5PLUS_MINNELAND, ZERO_THEME_TEMPLATE_5PLUS_TORTUGI,
            ZERO_THEME_TEMPLATE_5PLUS_SWELLINGTON, ZERO_THEME_TEMPLATE_5PLUS_FORESTON, ZERO_THEME_TEMPLATE_5PLUS_ROSALA,
            ZERO_THEME_TEMPLATE_6PLUS_ISLANDIA 
    };
    
    /**
     * The selection lists hold names, not ids, and stand apart from the indexed tables, so their
     * order can differ; ITEMS is the first twelve themes.
     */
    public static final String[] ITEMS = { 
            ZERO_THEME_POLARIS, ZERO_THEME_AVALON,
            ZERO_THEME_VEGA, ZERO_THEME_EIFEL, ZERO_THEME_BURBIA,
            ZERO_THEME_ISLANDIA, ZERO_THEME_ATLANTIS, ZERO_THEME_HAMMERVILLE,
            ZERO_THEME_GOTHAM, ZERO_THEME_DISTRICT, ZERO_THEME_BOARDWALK,
            ZERO_THEME_LILYTON
    };
    
    /**
     * The twelve 5PLUS themes, in id order.
     */
    public static final String[] ITEMS_5PLUS = {
            ZERO_THEME_5PLUS_CLEAN, ZERO_THEME_5PLUS_MUIRO,
            ZERO_THEME_5PLUS_NOIRIN, ZERO_THEME_5PLUS_JARDINIA, ZERO_THEME_5PLUS_SATURA, 
            ZERO_THEME_5PLUS_WINDMERE, ZERO_THEME_5PLUS_LOS_DALES, ZERO_THEME_5PLUS_MINNELAND, 
            ZERO_THEME_5PLUS_TORTUGI, ZERO_THEME_5PLUS_SWELLINGTON, ZERO_THEME_5PLUS_FORESTON, 
            ZERO_THEME_5PLUS_ROSALA
    };
    
    /**
     * The list returned by getSupportZeroTheme: Clean first, then 6PLUS Islandia, then the rest of
     * the 5PLUS group without Tortugi.
     */
    public static final String[] ITEMS_6PLUS = {
            ZERO_THEME_5PLUS_CLEAN, ZERO_THEME_6PLUS_ISLANDIA, ZERO_THEME_5PLUS_MUIRO,
            ZERO_THEME_5PLUS_NOIRIN, ZERO_THEME_5PLUS_JARDINIA, ZERO_THEME_5PLUS_SATURA, 
            ZERO_THEME_5PLUS_WINDMERE, ZERO_THEME_5PLUS_LOS_DALES, ZERO_THEME_5PLUS_MINNELAND, 
            ZERO_THEME_5PLUS_SWELLINGTON, ZERO_THEME_5PLUS_FORESTON, ZERO_THEME_5PLUS_ROSALA
    };
    
    /**
     * Each field is set once by initZeroTheme from the row at mId; there are no setters.
     */
    private int mId;
    private String mName;
    private int mIntroSupport;
    private int mOutroSupport;
    private String mDefaultMusicFilename;
    private int mTemplate;
    
    /**
     * id must be 0-24; any other value throws ArrayIndexOutOfBoundsException at the first table
     * read in initZeroTheme.
     */
    public ZeroTheme(int id)
    {
        initZeroTheme(id);
    }
       
    /**
     * An unknown name leaves id at 0 and so gives Polaris, unlike getZeroTheme, which falls back
     * to Clean. A null name throws NullPointerException from equals.
     */
    public ZeroTheme(String themeName)
    {
        int cnt = 0;
        int id = 0;
        for(; cnt < ID_MAP.length; cnt++) {
            if (themeName.equals(ID_MAP[cnt])) {
                id = cnt;
                break;
            }
        }
        initZeroTheme(id);
    }
    
    /**
     * Same search as the string constructor: returns the first matching index, or 0 for an
     * unmatched name, so a result of 0 cannot tell Polaris from a miss.
     */
    public static int getThemeID(String themeName) {
        int cnt = 0;
        int id = 0;
        for(; cnt < ID_MAP.length; cnt++) {
            if (themeName.equals(ID_MAP[cnt])) {
                id = cnt;
                break;
            }
        }
        return id;
    }

    /**
     * Static and shared by all instances; it stays null until the first ZeroTheme is constructed,
     * so getExcludeEffects relies on initZeroTheme having run.
     */
    private static Set<Integer>[] mThemeExcludeEffects = null;
    private void initialThemeExcludeEffectTable()
    {
        // Built only once; later constructions find it non-null and reuse the same sets. For id 13
        // the row {6} yields the set [6].
        if (mThemeExcludeEffects == null) {
            mThemeExcludeEffects = new HashSet[ID_MAP_EXCLUDE_EFFECTS.length];
            int i;
            for (i = 0; i < mThemeExcludeEffects.length; i++) {
                mThemeExcludeEffects[i] = new HashSet<Integer>();
                int j;
                for (j = 0; j < ID_MAP_EXCLUDE_EFFECTS[i].length; j++) {
                    mThemeExcludeEffects[i].add(ID_MAP_EXCLUDE_EFFECTS[i][j]);
                }
            }
        }
    }
    
    /**
     * Reads all three tables at the same index; for example, id 17 gives Windmere, its Windmere
     * music name and template 106.
     */
    private void initZeroTheme(int id) {
        mId = id;
        mName = ID_MAP[id];
        mDefaultMusicFilename = MUSIC_FILENAMES[id];
        mTemplate = TEMPLATES[id];
        
        mIntroSupport = ZERO_THEME_INTRO_NONE;
        mOutroSupport = ZERO_THEME_OUTRO_NONE;
        
        // Called last so the shared exclusion table exists before any caller can reach
        // getExcludeEffects.
        initialThemeExcludeEffectTable();
    }
    
    /**
     * Returns the shared static set itself, not a copy, so a change made by one caller is seen by
     * every theme with the same id. Because the constructors throw on a bad id, mId is always a
     * valid index here.
     */
    public HashSet<Integer> getExcludeEffects() {
        if (mId >= 0 && mId <= ID_MAP_EXCLUDE_EFFECTS.length) {
            return (HashSet<Integer>)mThemeExcludeEffects[mId];
        }
        return null;
    }
    
    /**
     * Resolves a name through an explicit if-chain whose ids mirror ID_MAP. A null name is first
     * replaced by the default name, and an unmatched name falls through to
     * ZERO_THEME_DEFAULT_THEME_ID, so the result is never null. For example, "Satura" gives id 16
     * but "satura" gives 12, because the comparison is case-sensitive.
     */
    public static ZeroTheme getZeroTheme(String theme) {
        ZeroTheme zeroTheme = null;
        
        if (theme == null) {
            theme = ZERO_THEME_DEFAULT_THEME;
        }

        if (ZERO_THEME_POLARIS.equals(theme)) {
            zeroTheme = new ZeroTheme(0);
        } else if (ZERO_THEME_AVALON.equals(theme)) {
            zeroTheme = new ZeroTheme(1);
        } else if (ZERO_THEME_VEGA.equals(theme)) {
            zeroTheme = new ZeroTheme(2);
        } else if (ZERO_THEME_EIFEL.equals(theme)) {
            zeroTheme = new ZeroTheme(3);
        } else if (ZERO_THEME_BURBIA.equals(theme)) {
            zeroTheme = new ZeroTheme(4);
        } else if (ZERO_THEME_ISLANDIA.equals(theme)) {
            zeroTheme = new ZeroTheme(5);
        } else if (ZERO_THEME_ATLANTIS.equals(theme)) {
            zeroTheme = new ZeroTheme(6);
        } else if (ZERO_THEME_HAMMERVILLE.equals(theme)) {
            zeroTheme = new ZeroTheme(7);
        } else if (ZERO_THEME_GOTHAM.equals(theme)) {
            zeroTheme = new ZeroTheme(8);
        } else if (ZERO_THEME_DISTRICT.equals(theme)) {
            zeroTheme = new ZeroTheme(9);
        } else if (ZERO_THEME_BOARDWALK.equals(theme)) {
            zeroTheme = new ZeroTheme(10);
        } else if (ZERO_THEME_LILYTON.equals(theme)) {
            zeroTheme = new ZeroTheme(11);
        } else if (ZERO_THEME_5PLUS_CLEAN.equals(theme)) {
            zeroTheme = new ZeroTheme(12);
        } else if (ZERO_THEME_5PLUS_MUIRO.equals(theme)) {
            zeroTheme = new ZeroTheme(13);
        } else if (ZERO_THEME_5PLUS_NOIRIN.equals(theme)) {
            zeroTheme = new ZeroTheme(14);
        } else if (ZERO_THEME_5PLUS_JARDINIA.equals(theme)) {
            zeroTheme = new ZeroTheme(15);
        } else if (ZERO_THEME_5PLUS_SATURA.equals(theme)) {
            zeroTheme = new ZeroTheme(16);
        } else if (ZERO_THEME_5PLUS_WINDMERE.equals(theme)) {
            zeroTheme = new ZeroTheme(17);
        } else if (ZERO_THEME_5PLUS_LOS_DALES.equals(theme)) {
            zeroTheme = new ZeroTheme(18);
        } else if (ZERO_THEME_5PLUS_MINNELAND.equals(theme)) {
            zeroTheme = new ZeroTheme(19);
        } else if (ZERO_THEME_5PLUS_TORTUGI.equals(theme)) {
            zeroTheme = new ZeroTheme(20);
        } else if (ZERO_THEME_5PLUS_SWELLINGTON.equals(theme)) {
            zeroTheme = new ZeroTheme(21);
        } else if (ZERO_THEME_5PLUS_FORESTON.equals(theme)) {
            zeroTheme = new ZeroTheme(22);
        } else if (ZERO_THEME_5PLUS_ROSALA.equals(theme)) {
            zeroTheme = new ZeroTheme(23);
        } else if (ZERO_THEME_6PLUS_ISLANDIA.equals(theme)) {
            zeroTheme = new ZeroTheme(24);
        } else { // If no theme with the name, then load the default theme
            zeroTheme = new ZeroTheme(ZERO_THEME_DEFAULT_THEME_ID); 
        }
        
        return zeroTheme;
    }
    
    /**
     * The index this instance was built from, 0-24.
     */
    public int getId() {
        return mId;
    }
    
    public String getName() {
        return mName;
    }

    // For bumbler
    public static final String[] ITEMS_MORNING_MODE = {
        ZERO_THEME_5PLUS_JARDINIA, ZERO_THEME_5PLUS_SATURA, ZERO_THEME_5PLUS_LOS_DALES, ZERO_THEME_6PLUS_ISLANDIA
    };
    
    /**
     * Afternoon pool for getThemeByDateTime. The morning pool above has four names, this one five
     * and the night pool three, and some themes, such as Tortugi, appear in none of them.
     */
    public static final String[] ITEMS_AFTERNOON_MODE = {
        ZERO_THEME_5PLUS_MUIRO, ZERO_THEME_5PLUS_WINDMERE, ZERO_THEME_5PLUS_MINNELAND, ZERO_THEME_5PLUS_SWELLINGTON, ZERO_THEME_5PLUS_ROSALA
    };

    public static final String[] ITEMS_NIGHT_MODE = {
        ZERO_THEME_5PLUS_CLEAN, ZERO_THEME_5PLUS_NOIRIN, ZERO_THEME_5PLUS_FORESTON
    };
    
    /**
     * @param hourOfDay hour of the day (0-23)
     * @param dayOfWeek day of the week, only logged
     * @return a randomly picked theme name for the part of the day
     */
    public static String getThemeByDateTime(int hourOfDay, int dayOfWeek) {
        // The inputs are only logged; dayOfWeek plays no part in the choice.
        Log.d("bumbler", "[MBUMB] time = " + hourOfDay);
        Log.d("bumbler", "[MBUMB] weekday = "+ dayOfWeek);
        String[] bumblerTheme = null;
        
        // Hours 6-11 choose the morning pool and 12-17 the afternoon pool; every other value,
        // including out-of-range ones such as -1 or 30, falls to the night pool.
        if (hourOfDay >= 6 && hourOfDay < 12)  {
            bumblerTheme = ZeroTheme.ITEMS_MORNING_MODE;
        } else if (hourOfDay >= 12 && hourOfDay < 18) {
            bumblerTheme = ZeroTheme.ITEMS_AFTERNOON_MODE;
        } else {
            bumblerTheme = ZeroTheme.ITEMS_NIGHT_MODE;
        }
        
        // A new Random is made on each call, and nextInt(length) returns 0..length-1. For example,
        // hour 14 picks the afternoon pool and an index from 0 to 4, each name equally likely.
        Random rnd = new Random();
        int rnd_val = rnd.nextInt(bumblerTheme.length);
        Log.d("bumbler", "[MBUMB] bumblerTheme = "+bumblerTheme[rnd_val]);
        
        return bumblerTheme[rnd_val];
    }

    /**
     * MUSIC_FILENAMES[id], a bare name that becomes a path only through FileUtils in the path
     * lookups.
     */
    public String getMusicFilename() {
        return mDefaultMusicFilename;
    }
    
    /**
     * Always ZERO_THEME_INTRO_NONE (10000) as set by initZeroTheme; likewise getOutro always
     * returns 20000.
     */
    public int getIntro() {
        return mIntroSupport;
    }
    
    public int getOutro() {
        return mOutroSupport;
    }
    
    /**
     * One of the ZERO_THEME_TEMPLATE_* codes, for example 201 for 6Plus_Islandia; never 0, since
     * TEMPLATES holds no NONE entry.
     */
    public int getTemplate() {
        return mTemplate;
    }
    
    
    /**
     * Case-sensitive substring test against every default music name, so a path that contains any
     * of the names anywhere counts. A null path throws NullPointerException, which the two path
     * lookups avoid by checking for null first.
     */
    public static boolean isDefaultMusic(String pathFile) {
        boolean ret = false;
        int cnt = 0;
        for (; cnt < MUSIC_FILENAMES.length; cnt++) {
            if (pathFile.contains(MUSIC_FILENAMES[cnt])) {
                ret = true;
                break;
            }
        }
        return ret;
    }
    
    /**
     * Uses the cheap isDefaultMusic filter first. It then asks FileUtils for each id's audio track
     * path and compares the whole path, ignoring case; the first match wins, and null means no
     * theme matched. An exception for one id is logged and the loop moves on to the next id.
     */
    public static String queryThemeNameByPath(String pathFile) {
        String theme_name = null;
        if (pathFile != null && isDefaultMusic(pathFile)) {
            int cnt = 0;
            ZeroTheme theme = null;
            for (; cnt < ID_MAP.length; cnt++) {
                // Building from ID_MAP[cnt] gives id cnt because the names in ID_MAP are all
                // distinct.
                theme = new ZeroTheme(ID_MAP[cnt]);
                try {
                    String filepath = FileUtils.getAudioTrackFilename(theme.getId());
                    if (pathFile.equalsIgnoreCase(filepath)) {
                        theme_name = theme.getName();
                        break;
                    }
                } catch (Exception e) {
                    Log.e(LOGTAG, "queryThemeNameByPath(): " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        return theme_name;
    }
    
    /**
     * Same search as queryThemeNameByPath, but it returns the matching ZeroTheme itself, or null;
     * its error log reuses the other method's label.
     */
    public static ZeroTheme getZeroThemeByPath(String pathFile) {
        ZeroTheme zero_theme = null;
        if (pathFile != null && isDefaultMusic(pathFile)) {
            int cnt = 0;
            for (; cnt < ID_MAP.length; cnt++) {
                zero_theme = new ZeroTheme(ID_MAP[cnt]);
                try {
                    String filepath = FileUtils.getAudioTrackFilename(zero_theme.getId());
                    if (pathFile.equalsIgnoreCase(filepath)) {
                        return zero_theme;
                    }
                } catch (Exception e) {
                    Log.e(LOGTAG, "queryThemeNameByPath(): " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the ITEMS_6PLUS array itself, so a caller that writes into it changes the list for
     * every later caller.
     */
    public static String[] getSupportZeroTheme() {
        return ITEMS_6PLUS;
    }
}
