/*
 * Single-value filter for contrast whose value starts at 0.
 */
package com.htc.photoenhancer.Effect;

public class ContrastFilter extends ValueFilter {
    public ContrastFilter() {
        super(0);
    }
}
