/*
 * Single-value filter for exposure whose value starts at 0.
 */
package com.htc.photoenhancer.Effect;

public class ExposureFilter extends ValueFilter {
    public ExposureFilter() {
        super(0);
    }
}
