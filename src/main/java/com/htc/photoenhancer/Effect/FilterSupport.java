package com.htc.photoenhancer.Effect;

/**
 * Filters the old filter panel edits, by the panel's filter id (100 auto enhance ... 122 vignette).
 */
public interface FilterSupport {
    EffectStore.Filter getFilter(int filterId);

    int getCount();
}
