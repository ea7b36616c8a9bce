package com.htc.imagematch.modeler;

import com.htc.imagematch.database.FeatureHelper;
import com.htc.imagematch.utils.TableIOHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Finds the images that show a person of the query images, from the face tables that the face
 * registration keeps under the given folder. A candidate's score is its best match score among
 * those people. The face features themselves are read by the registration, not here.
 */
public class FaceModeler extends Modeler {
    private final String mPath;

    public FaceModeler(String path, FeatureHelper featureHelper) {
        super(FaceModeler.class.getName());
        mPath = path;
    }

    @Override
    public int build() {
        TableIOHelper.INSTANCE.init(mPath);
        if (mBuildListener != null) {
            mBuildListener.onBuildProgress(100);
        }
        return 0;
    }

    @Override
    public ModelerOutput retrieve(ModelerInput input) {
        ModelerOutput result = new ModelerOutput();
        result.setModelName(getClass().getName());
        HashMap<Long, HashMap<Integer, Float>> tables = TableIOHelper.INSTANCE.copyTables();

        Set<Long> queryIds = new HashSet<Long>();
        Set<Integer> users = new HashSet<Integer>();
        for (Long id : input.allPrevPosImgs) queryIds.add(id);
        for (Long id : input.currPosImgs) queryIds.add(id);
        for (Long id : queryIds) {
            HashMap<Integer, Float> found = tables.get(id);
            if (found != null) users.addAll(found.keySet());
        }
        if (users.isEmpty()) return result;

        for (Map.Entry<Long, HashMap<Integer, Float>> entry : tables.entrySet()) {
            if (queryIds.contains(entry.getKey())) continue;
            Float best = null;
            for (Map.Entry<Integer, Float> user : entry.getValue().entrySet()) {
                if (users.contains(user.getKey()) && (best == null || user.getValue() > best)) {
                    best = user.getValue();
                }
            }
            if (best != null) {
                ModelerOutput.OutputInfo info = new ModelerOutput.OutputInfo();
                info.setId(entry.getKey());
                info.setScore(best);
                result.add(info);
            }
        }
        return result;
    }
}
