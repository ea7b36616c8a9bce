package com.htc.photoenhancer.Effect;

/**
 * A custom filter of the old effect store: an effect whose filters the panel edits, with its name.
 */
public interface FilterEditable extends EffectStore.IEffect, FilterSupport {
    String getDisplayName();

    boolean isDefault();
}
