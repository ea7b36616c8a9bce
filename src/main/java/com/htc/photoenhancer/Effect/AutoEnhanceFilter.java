/*
 * Single-value filter for auto enhance whose value starts at 0.
 */
package com.htc.photoenhancer.Effect;

public class AutoEnhanceFilter extends ValueFilter {
    public AutoEnhanceFilter() {
        super(0);
    }
}
