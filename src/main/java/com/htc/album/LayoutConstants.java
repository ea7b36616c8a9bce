/*
 * Chooses one screen resolution class when the class is initialized and turns every per-resolution
 * table into a single value for that class. Each *_ARY or *_ARRAY table holds four entries indexed
 * by the RESOLUTION_* constants. The static block sets RESOLUTION, and only then do the scalar
 * fields below read their entry. Static initializers run in textual order, so the derived fields
 * see the chosen class only because they are declared after the static block. Callers read the
 * scalar constants or getResolution() rather than the tables.
 */
package com.htc.album;

public class LayoutConstants {

    /**
     * Index into every table below; it starts at RESOLUTION_HVGA and the static block overwrites
     * it before any derived field is computed.
     */
    private static int RESOLUTION = 1;

    /**
     * Table indices: entry 0 is QVGA, 1 HVGA, 2 WVGA and 3 WQVGA, so every table lists its values
     * in that order, not in the order these constants are declared.
     */
    public final static int RESOLUTION_HVGA = 1;
    public final static int RESOLUTION_WVGA = 2;
    public final static int RESOLUTION_WQVGA = 3;
    public final static int RESOLUTION_QVGA = 0;

	/**
	 * Every table here has exactly four entries. Adding a resolution class means adding an entry
	 * to each of them; otherwise the lookups below throw ArrayIndexOutOfBoundsException during
	 * class initialization, which surfaces as ExceptionInInitializerError.
	 */
	public static final int[] HEIGHT_FILMSTRIP_ARY = { 137, 183, 274, 137 };
    public static final int[] WIDTH_FILMSTRIP_MAX_ARY = {420, 560, 840, 420};
    public static final int[] HEIGHT_GRID_ARY = { 79, 106, 160, 79 };
    public static final int[] HEIGHT_REFLECTION_ARY = { 52, 70, 125,52 };
    public static final int[] START_ALPHA_REFLECTION_ARY = {175,105,105,175};
    public static final int[] WIDTH_VIDEO_ARY = { 183, 245, 368, 183 };
    public static final int[] HEIGHT_NOTIF_BAR_ARY = {19,25,45,19};
    public static final int[] HEIGHT_GROUND_BAR_ARY = { 40, 60, 90, 40 };
    public static final int[] TITLE_PADDING_PORT_ARY = {11, 15, 45,11};
    public static final int[] TITLE_PADDING_LAND_ARY = {3, 4, 6,5};
    public static final int[] TABLE_PADDING_PORT_ARY = {-4,-6,-6,-4};
    public static final int[] TABLE_PADDING_LAND_ARY = {19,26,49,31};
    public static final int[] TABLE_PADDING_GRID_SIDE_ARY = {0,25,0,39};
    public static final int[] GRID_SCROLLER_COUNT_PORT_ARY = {12,12,12,12};
    public static final int[] GRID_SCROLLER_COUNT_LAND_ARY = {12,16,16,12};
    public static final int[] EDITOR_TITLE_Y_PORT_ARY = {34,70,155,34};
    public static final int[] EDITOR_DESC_Y_PORT_ARY = {74,123,215,74};
    public static final int[] EDITOR_DESC_Y_LAND_ARY = {33,44,60,33};
    public static final int[] EDITOR_DESC_MAX_HEIGHT_ARY = {124,166,248,124};
    public static final int[] EDITOR_X_PORT_ARY = {39,52,78,39};
    public static final int[] EDITOR_X_LAND_ARY = {79,132,238,119};
    public static final int[] EDITOR_TABLE_X_ARY = {32,32,55,32};
    public static final int[] EDITOR_WIDTH_ARY = {162,216,324,162};
    public static final int[] VIDEO_PLAYBACK_WIDTH_ARY = {177,234,426,256};
	public static final int[] NUM_OF_ITEMS_IN_GRID_ONE_ROW_PORT_ARY = {3,3,3,3};
	public static final int[] NUM_OF_ITEMS_IN_GRID_ONE_ROW_LAND_ARY = {4,4,5,4};
	public static final int[] VIDEO_PLAYBACK_HEIGHT_ARY = {10, 12, 18, 10};
	public static final int[] VIDEO_PROGRESSBAR_STARTTOP_ARY = {21, 9, 9, 21};
	public static final int[] DRM_MESSAGE_SIZE_ARY = {12, 18, 18, 12};
	public static final int[] CROP_IMAGE_SAMPE_SIZE_ARY = {768, 1024, 1536, 768};
	public static final int[] MAX_VELOCITY_GALLERY_ARY = {1000, 2000, 2000, 1000};
	public static final int[] MAX_VELOCITY_GRID_ARY = {1300, 1300, 1700, 1300};
	public static final int[] TITLE_PROGRESS_WIDTH_ARY = {20,40,60,20};
	public static final int[] FILE_NAME_CUT_OFF_LEN_ARY = {148,195,230,148};
	public static final int[] NON_HQ_BIG_IMAGE_SIZE_ARY = {320, 480, 800, 320};
	public static final int[] SQR_THUMBNAIL_SIZE_ARRAY = {40,50,72,40};
	public static final int[] REC_PHOTO_HEIGHT_ARRAY = { 320, 480, 800, 320 };
	public static final int[] REC_PHOTO_WIDTH_ARRAY = { 240, 320,480, 240 };
	public static final int[] VIDEO_PANEL_WIDTH = { 320, 480,800, 320 };
    public static final int[]  MAX_ROW_BUDGET_BUFFER = { 6, 6, 6, 6 };
    public static final float[]  CROP_STROKE_WIDTH_ARRAY = {2f,3f,3f,2f};

    /**
     * A compile-time constant, so its value is already set when FILMSTRIP_VIEW_SPACE reads it.
     */
    private static final int FILMSTRIP_VIEW_SPACE_WQHD = 3;

    static {
        // maps the display type code to a resolution class
        switch (9) {
            // With the selector 9, the case 9 label matches and RESOLUTION becomes RESOLUTION_WVGA
            // (2), so every table lookup below reads index 2.
            case -111:
            case -109:
            case -88:
            case 0:
            case 9:
            case 10:
            case 25:
            case 48:
            case 61:
            case 64:
            case 90:
            	RESOLUTION = RESOLUTION_WVGA;
            	break;
            case -110:
            case -104:
            case 8:
            case 11:
            case 12:
            case 96:
                RESOLUTION = RESOLUTION_QVGA;
                break;
            case 120:
            	RESOLUTION = RESOLUTION_WQVGA;
            	break;
            default:
            	RESOLUTION = RESOLUTION_HVGA;
                break;
        }
    }

    /**
     * Must stay after the static block so it sees the final RESOLUTION. QVGA and WQVGA get 2 and
     * every other class gets 3; with RESOLUTION_WVGA the test passes and the spacing is 3.
     */
    private static final int FILMSTRIP_VIEW_SPACE = (RESOLUTION != RESOLUTION_QVGA && RESOLUTION != RESOLUTION_WQVGA) ? FILMSTRIP_VIEW_SPACE_WQHD : 2;

    /**
     * Returns the class picked by the static block, one of the RESOLUTION_* values, for code that
     * needs to branch on it directly.
     */
    public static int getResolution() {
        return RESOLUTION;
    }

    /**
     * Returns the spacing fixed at class initialization; it does not change afterwards.
     */
    public static int getFilmstripPhotoSpacing() {
    	return FILMSTRIP_VIEW_SPACE;
    }

    /**
     * Each scalar is its table's entry at RESOLUTION, read once at class initialization. With
     * RESOLUTION 2 this is MAX_VELOCITY_GALLERY_ARY[2] = 2000, and HEIGHT_FILMSTRIP below is 274.
     */
    public static final int MAX_VELOCITY_GALLERY	        = MAX_VELOCITY_GALLERY_ARY[RESOLUTION];
    public static final int MAX_VELOCITY_GRID	            = MAX_VELOCITY_GRID_ARY[RESOLUTION];
    public static final int HEIGHT_FILMSTRIP                = HEIGHT_FILMSTRIP_ARY[RESOLUTION];
    public static final int WIDTH_FILMSTRIP_MAX             = WIDTH_FILMSTRIP_MAX_ARY[RESOLUTION];
    public static final int HEIGHT_GRID                     = HEIGHT_GRID_ARY[RESOLUTION];
    public static final int HEIGHT_REFLECTION               = HEIGHT_REFLECTION_ARY[RESOLUTION];
    public static final int START_ALPHA_REFLECTION          = START_ALPHA_REFLECTION_ARY[RESOLUTION];
    public static final int WIDTH_VIDEO                     = WIDTH_VIDEO_ARY[RESOLUTION];
    public static final int HEIGHT_NOTIFICATION_BAR         = HEIGHT_NOTIF_BAR_ARY[RESOLUTION];
    public static final int HEIGHT_GROUND_BAR               = HEIGHT_GROUND_BAR_ARY[RESOLUTION];
    public static final int TITLE_PADDING_PORT              = TITLE_PADDING_PORT_ARY[RESOLUTION];
    public static final int TITLE_PADDING_LAND              = TITLE_PADDING_LAND_ARY[RESOLUTION];
    public static final int TABLE_PADDING_PORT              = TABLE_PADDING_PORT_ARY[RESOLUTION];
    public static final int TABLE_PADDING_LAND              = TABLE_PADDING_LAND_ARY[RESOLUTION];
    public static final int TABLE_PADDING_GRID_SIDE         = TABLE_PADDING_GRID_SIDE_ARY[RESOLUTION];
    public static final int GRID_SCROLLER_COUNT_PORT        = GRID_SCROLLER_COUNT_PORT_ARY[RESOLUTION];
    public static final int GRID_SCROLLER_COUNT_LAND        = GRID_SCROLLER_COUNT_LAND_ARY[RESOLUTION];
    public static final int NUM_OF_ITEMS_IN_GRID_ONE_ROW_PORT = NUM_OF_ITEMS_IN_GRID_ONE_ROW_PORT_ARY[RESOLUTION];
    public static final int NUM_OF_ITEMS_IN_GRID_ONE_ROW_LAND = NUM_OF_ITEMS_IN_GRID_ONE_ROW_LAND_ARY[RESOLUTION];
    public static final int EDITOR_TITLE_Y_PORT             = EDITOR_TITLE_Y_PORT_ARY[RESOLUTION];
    public static final int EDITOR_DESC_Y_PORT              = EDITOR_DESC_Y_PORT_ARY[RESOLUTION];
    public static final int EDITOR_DESC_Y_LAND              = EDITOR_DESC_Y_LAND_ARY[RESOLUTION];
    public static final int EDITOR_TABLE_X                  = EDITOR_TABLE_X_ARY[RESOLUTION];
    public static final int EDITOR_X_PORT                   = EDITOR_X_PORT_ARY[RESOLUTION];
    public static final int EDITOR_X_LAND                   = EDITOR_X_LAND_ARY[RESOLUTION];
    public static final int EDITOR_DESC_MAX_HEIGHT          = EDITOR_DESC_MAX_HEIGHT_ARY[RESOLUTION];
    public static final int EDITOR_WIDTH                    = EDITOR_WIDTH_ARY[RESOLUTION];
    public static final int VIDEO_PLAYBACK_WIDTH            = VIDEO_PLAYBACK_WIDTH_ARY[RESOLUTION];
    public static final int VIDEO_PLAYBACK_HEIGHT           = VIDEO_PLAYBACK_HEIGHT_ARY[RESOLUTION];
    public static final int VIDEO_PROGRESSBAR_STARTTOP      = VIDEO_PROGRESSBAR_STARTTOP_ARY[RESOLUTION];
    public static final int DRM_MESSAGE_SIZE                = DRM_MESSAGE_SIZE_ARY[RESOLUTION];
    public static final int CROP_IMAGE_SAMPE_SIZE           = CROP_IMAGE_SAMPE_SIZE_ARY[RESOLUTION];
    public static final int FILE_NAME_CUT_OFF_LEN           = FILE_NAME_CUT_OFF_LEN_ARY[RESOLUTION];
    public static final int NON_HQ_BIG_IMAGE_SIZE			= NON_HQ_BIG_IMAGE_SIZE_ARY[RESOLUTION];
    public static final int SQR_THUMBNAIL_SIZE				= SQR_THUMBNAIL_SIZE_ARRAY[RESOLUTION];
    public static final int REC_PHOTO_WIDTH					= REC_PHOTO_WIDTH_ARRAY[RESOLUTION];
    public static final int REC_PHOTO_HEIGHT				= REC_PHOTO_HEIGHT_ARRAY[RESOLUTION];
    /**
     * Unlike the final scalars, WINDOW_DISP_WIDTH, WINDOW_DISP_HEIGHT and TITLE_PROGRESS_WIDTH are
     * not final. They only start at their table entry and may be reassigned later; with RESOLUTION
     * 2 they start at 480, 800 and 60.
     */
    public static int WINDOW_DISP_WIDTH	= REC_PHOTO_WIDTH_ARRAY[RESOLUTION];
    public static int WINDOW_DISP_HEIGHT = REC_PHOTO_HEIGHT_ARRAY[RESOLUTION];
    public static int TITLE_PROGRESS_WIDTH					= TITLE_PROGRESS_WIDTH_ARY[RESOLUTION];
    /**
     * Float counterpart of the int lookups, read from CROP_STROKE_WIDTH_ARRAY; it is 3f at index
     * 2.
     */
    public static final float CROP_STROKE_WIDTH            = CROP_STROKE_WIDTH_ARRAY[RESOLUTION];
}
