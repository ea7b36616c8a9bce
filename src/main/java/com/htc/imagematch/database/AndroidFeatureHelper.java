/*
 * Adapts the storage-neutral FeatureHelper calls to the Android provider layer. Generic State,
 * ModelerState and Column values are translated to FeatureDBContract enums and column-name
 * strings, the work is delegated to FeatureDBHelper, and the returned Android Cursor is wrapped in
 * an AndroidCursor. Row readers go the other way: they unwrap the AndroidCursor and hand the raw
 * Cursor to FeatureDBHelperUtils. The four lookup maps, filled once in the constructor, are the
 * translation tables shared by every converting method.
 */
package com.htc.imagematch.database;

import android.util.Log;

import com.carrotsearch.hppc.LongArrayList;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class AndroidFeatureHelper implements FeatureHelper {

    public static final String TAG              = AndroidFeatureHelper.class.getSimpleName();

    /**
     * Performs every query and update; this class only converts the arguments and results around
     * it.
     */
    FeatureDBHelper             mFeatureDBHelper;
    /**
     * Paired maps in both directions for each enum. Only NEW and DELETE, and OUT and IN, have
     * entries, so any other value looks up as null.
     */
    Map<State,
            FeatureDBContract.State>                  mGenericToFeatureDBContractStateMap;
    Map<FeatureDBContract.State, State>               mFeatureDBContractToGenericStateMap;
    Map<ModelerState, FeatureDBContract.ModelerState> mGenericToFeatureDBContractModelerStateMap;
    Map<FeatureDBContract.ModelerState,
            ModelerState>                 mFeatureDBContractToGenericModelerStateMap;

    public AndroidFeatureHelper(FeatureDBHelper featureDBHelper) {
        mFeatureDBHelper = featureDBHelper;

        mGenericToFeatureDBContractStateMap = new HashMap<>();
        mGenericToFeatureDBContractStateMap.put(State.NEW, FeatureDBContract.State.NEW);
        mGenericToFeatureDBContractStateMap.put(State.DELETE, FeatureDBContract.State.DELETE);
        mFeatureDBContractToGenericStateMap = new HashMap<>();
        mFeatureDBContractToGenericStateMap.put(FeatureDBContract.State.NEW, State.NEW);
        mFeatureDBContractToGenericStateMap.put(FeatureDBContract.State.DELETE, State.DELETE);

        mGenericToFeatureDBContractModelerStateMap = new HashMap<>();
        mGenericToFeatureDBContractModelerStateMap.put(ModelerState.OUT,
                                                       FeatureDBContract.ModelerState.OUT);
        mGenericToFeatureDBContractModelerStateMap.put(ModelerState.IN,
                                                       FeatureDBContract.ModelerState.IN);
        mFeatureDBContractToGenericModelerStateMap = new HashMap<>();
        mFeatureDBContractToGenericModelerStateMap.put(FeatureDBContract.ModelerState.OUT,
                                                       ModelerState.OUT);
        mFeatureDBContractToGenericModelerStateMap.put(FeatureDBContract.ModelerState.IN,
                                                       ModelerState.IN);
    }

    /**
     * Column names come from each Column's toString(), so that must produce the database column
     * name. A null array throws NullPointerException here, which the cursor methods catch.
     */
    private String[] toDBContractProjection(Column[] projection) {
        String[] dbContractProjection = new String[projection.length];
        for (int i = 0; i < projection.length; i++) {
            dbContractProjection[i] = projection[i].toString();
        }
        return dbContractProjection;
    }

    /**
     * Translates element by element; a state with no map entry becomes a null element rather than
     * an error.
     */
    private FeatureDBContract.State[] toDBContractState(State[] states) {
        FeatureDBContract.State[] dbContractState = new FeatureDBContract.State[states.length];
        for (int i = 0; i < states.length; i++) {
            dbContractState[i] = mGenericToFeatureDBContractStateMap.get(states[i]);
        }
        return dbContractState;
    }

    private FeatureDBContract.ModelerState[] toDBContractModelerState(ModelerState[] modelerStates) {
        FeatureDBContract.ModelerState[] dbContractModelerState =
                new FeatureDBContract.ModelerState[modelerStates.length];
        for (int i = 0; i < modelerStates.length; i++) {
            dbContractModelerState[i] =
                mGenericToFeatureDBContractModelerStateMap.get(modelerStates[i]);
        }
        return dbContractModelerState;
    }

    @Override
    public FeatureCursor getCursorWithStates(Column[] projection, State[] states) {
        AndroidCursor cursor;
        try {
            cursor = new AndroidCursor(mFeatureDBHelper.getCursorWithStates(
                                            toDBContractProjection(projection),
                                            toDBContractState(states)));
        } catch (NullPointerException e) {
            cursor = null;
            Log.e(TAG, e.toString());
        }
        return cursor;
    }

    @Override
    public FeatureCursor getCursorWithStates(Column[] projection, State[] states, Column modelerStateColumn, ModelerState[] modelerStates) {
        AndroidCursor cursor;
        try {
            cursor = new AndroidCursor(mFeatureDBHelper.getCursorWithStates(
                                            toDBContractProjection(projection),
                                            toDBContractState(states),
                                            modelerStateColumn.toString(),
                                            toDBContractModelerState(modelerStates)));
        } catch (NullPointerException e) {
            cursor = null;
            Log.e(TAG, e.toString());
        }
        return cursor;
    }

    @Override
    public FeatureCursor getCursorWithIds(Column[] projection, Collection<Long> ids) {
        AndroidCursor cursor;
        try {
            cursor = new AndroidCursor(mFeatureDBHelper.getCursorWithIds(
                                            toDBContractProjection(projection), ids));
        } catch (NullPointerException e) {
            cursor = null;
            Log.e(TAG, e.toString());
        }
        return cursor;
    }

    @Override
    public byte[][] getIxdadexFeaturesByte(FeatureCursor cursor, boolean trim) {
        return FeatureDBHelperUtils.getIxdadexFeaturesByte(((AndroidCursor) cursor).getCursor(),
                                                         trim);
    }

    @Override
    public long getID(FeatureCursor cursor) {
        return FeatureDBHelperUtils.getID(((AndroidCursor) cursor).getCursor());
    }

    @Override
    public long getImageID(FeatureCursor cursor) {
        return FeatureDBHelperUtils.getImageID(((AndroidCursor) cursor).getCursor());
    }

    @Override
    public String getDocID(FeatureCursor cursor) {
        return FeatureDBHelperUtils.getDocId(((AndroidCursor) cursor).getCursor());
    }

    @Override
    public String getPath(FeatureCursor cursor) {
        return FeatureDBHelperUtils.getPath(((AndroidCursor) cursor).getCursor());
    }

    @Override
    public State getState(FeatureCursor cursor) {
        return mFeatureDBContractToGenericStateMap.get(
                FeatureDBHelperUtils.getState(((AndroidCursor) cursor).getCursor()));
    }

    @Override
    public int updateIdsModelerStateFor(LongArrayList ids,
            Column modelerStateColumn, ModelerState modelerState) {
        return mFeatureDBHelper.updateIdsModelerStateFor(ids,
            modelerStateColumn.toString(), mGenericToFeatureDBContractModelerStateMap.get(modelerState));
    }

    @Override
    public int updateModelerStateFor(State state, Column modelerStateColumn,
            ModelerState oldModelerState, ModelerState newModelerState) {
        return mFeatureDBHelper.updateModelerStateFor(mGenericToFeatureDBContractStateMap.get(state),
            modelerStateColumn.toString(),
            mGenericToFeatureDBContractModelerStateMap.get(oldModelerState),
            mGenericToFeatureDBContractModelerStateMap.get(newModelerState));
    }
}
