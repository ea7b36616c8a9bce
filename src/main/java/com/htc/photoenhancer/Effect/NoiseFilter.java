/*
 * Single-value filter for noise whose value starts at 0.
 */
package com.htc.photoenhancer.Effect;

public class NoiseFilter extends ValueFilter {
    public NoiseFilter() {
        super(0);
    }
}
