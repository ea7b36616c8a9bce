// Stand-in for the HTC widget library's easing curve (com.htc.widget.EasingFunction).
package com.htc.widget;

public interface EasingFunction {
    /** The value at time t of a move from b by c that lasts d (delta: unused offset). */
    float currentResult(float delta, float t, float b, float c, float d);
}
