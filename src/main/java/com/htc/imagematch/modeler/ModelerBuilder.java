/*
 * Creates one Modeler for each requested name and passes the stored path, plus the FeatureHelper
 * for two of the kinds, to each constructor.
 */
package com.htc.imagematch.modeler;

import com.htc.imagematch.database.FeatureHelper;

/**
 * A builder class to create Modelers from a list of modeler names.
 */
public class ModelerBuilder {
    private String[] mModelerNames;
    private FeatureHelper mFeatureHelper;
    private String mPath;

    public ModelerBuilder setModelerNames(String[] modelerNames) {
        mModelerNames = modelerNames;
        return this;
    }

    public ModelerBuilder setFeatureHelper(FeatureHelper featureHelper) {
        mFeatureHelper = featureHelper;
        return this;
    }

    public ModelerBuilder setPath(String path) {
        mPath = path;
        return this;
    }

    /**
     * setModelerNames must be called first, or reading the length of the null array throws; path
     * and helper may be left unset and are passed as null. The result matches the names by index,
     * so {"Face", "Foo"} yields a FaceModeler and then null, and callers must skip null slots.
     */
    public Modeler[] newBuilder() {
        Modeler[] modelers = new Modeler[mModelerNames.length];
        for (int i = 0; i < mModelerNames.length; ++i) {
            // The string switch matches names exactly and case-sensitively; a null name makes it
            // throw NullPointerException.
            switch (mModelerNames[i]) {
                case "AsymmetricHash":
                    modelers[i] = new AsymmetricHashModeler(mPath, mFeatureHelper);
                    break;
                case "SearchHistory":
                    modelers[i] = new SearchHistoryModeler(mPath);
                    break;
                case "Face":
                    modelers[i] = new FaceModeler(mPath, mFeatureHelper);
                    break;
                default:
                    modelers[i] = null;
                    break;
            }
        }
        return modelers;
    }
}
