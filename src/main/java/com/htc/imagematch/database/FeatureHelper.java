package com.htc.imagematch.database;

import com.carrotsearch.hppc.LongArrayList;

import java.util.Collection;

/**
 * An interface for feature databases.
 */
public interface FeatureHelper {

    /**
     * To identify modelers' state of an photo
     */
    enum ModelerState {
        /**
         * The photo is not in the modeler
         */
        OUT,
        /**
         * The photo is in the modeler
         */
        IN }

    /**
     * To identify a photo is new or has been deleted
     */
    enum State {
        /**
         * The photo is new in database
         */
        NEW,
        /**
         * The photo has been deleted
         */
        DELETE }

    /**
     * Column value in database
     */
    enum Column {

        /**
         * These are column identifiers for projections and updates, in the order of the table's
         * columns.
         */
        _ID,
        IMAGE_ID,
        DOC_ID,
        PATH,
        IXDADEX_TAG,
        VIMA_TAG,
        DATA_TAKEN,
        LATITUDE,
        LONGTITUDE,
        CREATED_TIME,
        STATE,
        ASH_MODELER_STATE,
        FACE_MODELER_STATE
    }

    // ---------- GETTER FUNCTIONS ----------

    /**
     * From database item to get its row id
     */
    long getID(FeatureCursor cursor);

    /**
     * From database item to get its image id
     */
    long getImageID(FeatureCursor cursor);

    /**
     * From database item to get its path
     */
    String getPath(FeatureCursor cursor);

    /**
     * From database item to get the IXDADEX feature bytes,
     * trimmed if the flag is {@code true}
     * @param trim if trimmed or not
     */
    byte[][] getIxdadexFeaturesByte(FeatureCursor cursor, boolean trim);

    /**
     * From database item to get its doc id
     */
    String getDocID(FeatureCursor cursor);

    /**
     * From database item to get its state
     */
    State getState(FeatureCursor cursor);

    // ---------- SETTER FUNCTIONS ----------

    /**
     * Update specific modeler type state of specific {@link State}
     * @param state         specific {@link State} item will be updated
     * @param column        fields to be updated
     * @param currentState  the state before update (in/out)
     * @param updatedState  the state after update (in/out)
     * @return Number of items updated
     */
    int updateModelerStateFor(State state, Column column, ModelerState currentState, ModelerState updatedState);
    /**
     * Updates only the rows whose ids are listed, setting updateColumn to updatedValue.
     */
    int updateIdsModelerStateFor(LongArrayList ids, Column updateColumn, ModelerState updatedValue);

    // ---------- SEARCH FUNCTIONS ----------
    /**
     * Query items of specific {@link State} items
     * @param projections   to determine what kind of columns will be included in cursor
     * @param states        to determine what kind of items will be included
     * @return An instance of {@link FeatureCursor}
     */
    FeatureCursor getCursorWithStates(Column[] projections, State[] states);
    /**
     * Adds a filter beyond the states: collectionValues names the column, and collection lists its
     * accepted values.
     */
    FeatureCursor getCursorWithStates(Column[] projections, State[] states, Column collectionValues, ModelerState[] collection);
    FeatureCursor getCursorWithIds(Column[] projections, Collection<Long> ids);

}
