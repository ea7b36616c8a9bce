package com.htc.photoenhancer;

import com.htc.photoenhancer.Effect.FilterEditable;

/**
 * Told when the old filter panel changes a value of the filters it edits.
 */
public interface OnFilterValueChangeListener {
    void onFilterValueChanged(FilterEditable filters);
}
