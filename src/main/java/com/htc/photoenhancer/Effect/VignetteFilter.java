/*
 * Holds vignette level and transition, starting at 250 and 100; setters store any value unchecked.
 */
package com.htc.photoenhancer.Effect;

public class VignetteFilter implements EffectStore.Filter {
    private int mLevel = 250;
    private int mTransition = 100;

    public int getLevel() {
        return mLevel;
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    public int getTransition() {
        return mTransition;
    }

    public void setTransition(int transition) {
        mTransition = transition;
    }
}
