/*
 * Shared constants for the image matching code: relative file names for lookup tables and hash
 * files, the byte layout of per-face feature records, cache sizes, retrieval limits and ranking
 * weights. Interface fields are implicitly public static final. Each path begins with "/" so it
 * can be appended to a directory; Benchmark builds the same "/encodedFile" name by hand.
 */
package com.htc.imagematch;

public interface Constant{
    String INTERNAL_PATH_TABLE_UI2S = "/UI2S";
    String INTERNAL_PATH_TABLE_U2I = "/U2I";
    String INTERNAL_PATH_TABLE_I2U = "/I2U";
    String INTERNAL_PATH_TABLE_UH = "/USH_IM";
    String INTERNAL_PATH_TABLE_UH_CHECKSUM = "/USH_IM.checksum";
    String INTERNAL_PATH_ASH_CENTROID = "/centroidfile.raw";
    String INTERNAL_PATH_ASH_ENCODED = "/encodedFile";
    String INTERNAL_PATH_FACE_ALBUM = "/album";

    int IXDADEX_FEATURES_MAX_FACE_PER_IMAGE = 20;
    int IXDADEX_FEATURES_BYTE_UNUSED_HEAD = 20;
    int IXDADEX_FEATURES_BYTE_UNUSED_TAIL = 12;
    /**
     * 176 bytes hold 44 four-byte floats per face.
     */
    int IXDADEX_FEATURES_BYTE_PER_FACE = 176;
    int IXDADEX_FEATURES_FLOAT_PER_FACE = 44;

    /**
     * The trimmed record drops the unused head and tail: 176 - 20 - 12 = 144 bytes, which is 36
     * floats.
     */
    int IXDADEX_FEATURES_BYTE_PER_FACE_TRIM = 144;
    int IXDADEX_FEATURES_FLOAT_PER_FACE_TRIM = 36;
    String PREF_SHOW_TUTORIAL_DIALOG = "pref.show.tutorial.dialog";

    String CACHE_PATH_ALBUM_COLLECTION_COVER = "/album.collection.cover/";
    int MAX_CACHE_ALBUM_COLLECTION_COVER = 100;
    int TAG_TYPE_ALBUM_COLLECTION = 0;
    int ASH_DELETE_IMAGES_REBUILD_THRESHOLD = 100;

    int CACHE_CLEAR_COUNT = 10;
    String PREF_CLOUD_FEATURE_SYNC_ALL_ID = "pref.cloud.feature.sync.all.id";
    String PREF_CLOUD_FEATURE_SYNC_ALL_STARTED = "pref.cloud.feature.sync.all.started";

    /**
     * Benchmark.computeAshModelerStats passes MAX_RETRIEVED_IMAGES_MODELER as k, so the modeler
     * benchmark asks for 200 candidates per query.
     */
    int MAX_RETRIEVED_IMAGES_MODELER = 200;
    int MAX_RETRIEVED_IMAGES_RERANK = 150;
    int MAX_RETRIEVED_IMAGES_DEDUP = 20;
    float RANKING_POS_WEIGHT = 0.5f;
    float RANKING_FACTOR_ALPHA = 1.5f;
    int MAX_IXDADEX_SCORE = 1000;
    float RANKING_SIMILARITY_DISTANCE_THRESHOLD = 800.0f;
    String INTENT_SELECTED_PHOTOS = "intent.selected.photos";

    float SHM_OCCURRENCE_THRESHOLD = 0.0f;
    float SHM_SUPPORT_THRESHOLD = 0.0f;
    float SHM_WEIGHT_COFF = 0.6f;
}
