/*
 * Single-value filter for brightness whose value starts at 0.
 */
package com.htc.photoenhancer.Effect;

public class BrightnessFilter extends ValueFilter {
    public BrightnessFilter() {
        super(0);
    }
}
