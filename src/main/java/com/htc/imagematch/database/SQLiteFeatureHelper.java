/*
 * Satisfies FeatureHelper with fixed return values and keeps no state or connection. Cursor,
 * feature, path, doc id and state queries return null. Id lookups return -1, counts and
 * modeler-state updates return 0, and state updates return false. A caller gets a null cursor from
 * every query and has to check for it before moving it, as writeToFile in the memory helper does.
 */
package com.htc.imagematch.database;

import com.carrotsearch.hppc.LongArrayList;

import java.util.Collection;

public class SQLiteFeatureHelper implements FeatureHelper {

    @Override
    public FeatureCursor getCursorWithStates(Column[] projection, State[] selectionArgs) {
        return null;
    }

    @Override
    public FeatureCursor getCursorWithStates(Column[] projection, State[] selectionArgs, Column collectionValues, ModelerState[] collection) {
        return null;
    }

    @Override
    public FeatureCursor getCursorWithIds(Column[] projection, Collection<Long> selection) {
        return null;
    }

    @Override
    public byte[][] getIxdadexFeaturesByte(FeatureCursor cursor, boolean trim) {
        return null;
    }

    @Override
    public long getID(FeatureCursor cursor) {
        return -1;
    }

    @Override
    public long getImageID(FeatureCursor cursor) {
        return -1;
    }

    @Override
    public String getDocID(FeatureCursor cursor) {
        return null;
    }

    @Override
    public String getPath(FeatureCursor cursor) {
        return null;
    }

    @Override
    public State getState(FeatureCursor cursor) {
        return null;
    }

    @Override
    public int updateModelerStateFor(State state, Column column, ModelerState currentState, ModelerState updatedState) {
        return 0;
    }

    @Override
    public int updateIdsModelerStateFor(LongArrayList ids, Column updateColumn, ModelerState updatedValue) {
        return 0;
    }

    public boolean updateIdsState(LongArrayList testedIds, State newState) {
        return false;
    }

    public boolean updateStateToNewState(State selectionArgsState, State newState) {
        return false;
    }

    public int getCountWithState(State selectionArgsState) {
        return 0;
    }

}
