/*
 * Single-value filter for sharpness whose value starts at 0.
 */
package com.htc.photoenhancer.Effect;

public class SharpnessFilter extends ValueFilter {
    public SharpnessFilter() {
        super(0);
    }
}
