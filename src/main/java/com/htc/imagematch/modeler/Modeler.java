/*
 * Base for modelers that must be built before retrieve turns a ModelerInput into scored
 * candidates; subclasses may report build progress through the optional listener.
 */
package com.htc.imagematch.modeler;

public abstract class Modeler {
    public final String name;

    public abstract int build();
    public abstract ModelerOutput retrieve(ModelerInput input);

    protected OnBuildListener mBuildListener;

    public void setOnBuildListener(OnBuildListener listener) {
        mBuildListener = listener;
    }

    public Modeler(String name) {
        this.name = name;
    }

    public interface OnBuildListener {
        public void onBuildProgress(int progress);
    }

}
