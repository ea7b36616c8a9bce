package com.htc.imagematch.database;

/**
 * The work lists come from state pairs. NEW with a modeler OUT means the modeler still has to take
 * the item in, and DELETE with a modeler IN means the modeler still has to drop it.
 */
public class FeatureHelperUtils {

    // ---------- SEARCH FUNCTIONS ----------

    /**
     * Query new items
     * @param projections to determine what kind of columns will be included in cursor
     * @return An instance of {@link FeatureCursor}
     */
    public static FeatureCursor getCursorStateAllNew(final FeatureHelper featureDatabase, final FeatureHelper.Column[] projections) {
        FeatureHelper.State[] states = {FeatureHelper.State.NEW};
        return featureDatabase.getCursorWithStates(projections, states);
    }

    /**
     * Query items facial modeler has not processed yet
     * @param projections to determine what kind of columns will be included in cursor
     * @return An instance of {@link FeatureCursor}
     */
    public static FeatureCursor getCursorFaceNotProcessed(final FeatureHelper featureDatabase, final FeatureHelper.Column[] projections) {
        FeatureHelper.State[] states = {FeatureHelper.State.NEW};
        FeatureHelper.ModelerState[] modelerStates = {FeatureHelper.ModelerState.OUT};
        // This selects new items whose face modeler state is still OUT.
        return featureDatabase.getCursorWithStates(projections, states, FeatureHelper.Column.FACE_MODELER_STATE, modelerStates);
    }

    /**
     * Query items facial modeler needs to delete
     * @param projections to determine what kind of columns will be included in cursor
     * @return An instance of {@link FeatureCursor}
     */
    public static FeatureCursor getCursorFaceNotDeleted(final FeatureHelper featureDatabase, final FeatureHelper.Column[] projections) {
        FeatureHelper.State[] states = {FeatureHelper.State.DELETE};
        FeatureHelper.ModelerState[] modelerStates = {FeatureHelper.ModelerState.IN};
        // This selects deleted items the face modeler still holds, marked IN.
        return featureDatabase.getCursorWithStates(projections, states, FeatureHelper.Column.FACE_MODELER_STATE, modelerStates);
    }

    /**
     * Query items ASH modeler has not processed yet
     * @param projections to determine what kind of columns will be included in cursor
     * @return An instance of {@link FeatureCursor}
     */
    public static FeatureCursor getCursorASHNotProcessed(final FeatureHelper featureDatabase, final FeatureHelper.Column[] projections) {
        FeatureHelper.State[] states = {FeatureHelper.State.NEW};
        FeatureHelper.ModelerState[] modelerStates = {FeatureHelper.ModelerState.OUT};
        return featureDatabase.getCursorWithStates(projections, states, FeatureHelper.Column.ASH_MODELER_STATE, modelerStates);
    }

    /**
     * Counts deleted items still IN the ASH modeler. Any failure gives 0, which cannot be told
     * apart from having none.
     */
    public static int getCountASHNotDeleted(final FeatureHelper featureDatabase) {
        FeatureHelper.Column[] projections = {FeatureHelper.Column._ID};
        FeatureHelper.State[] states = {FeatureHelper.State.DELETE};
        FeatureHelper.ModelerState[] modelerStates = {FeatureHelper.ModelerState.IN};
        FeatureCursor cursor = null;
        try {
            cursor = featureDatabase.getCursorWithStates(projections, states, FeatureHelper.Column.ASH_MODELER_STATE, modelerStates);
            // The finally block closes the cursor after the count is read and before it is
            // returned.
            return cursor.getCount();
        } catch (Exception e) {
            // do nothing
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

}
