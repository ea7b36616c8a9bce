/*
 * Single-value filter for saturation whose value starts at 100.
 */
package com.htc.photoenhancer.Effect;

public class SaturationFilter extends ValueFilter {
    public SaturationFilter() {
        super(100);
    }
}
