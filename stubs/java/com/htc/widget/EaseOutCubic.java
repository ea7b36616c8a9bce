// Stand-in for the HTC widget library's cubic ease-out curve (com.htc.widget.EaseOutCubic).
package com.htc.widget;

public class EaseOutCubic implements EasingFunction {
    /** b + c * (1 - (1 - t/d)^3): fast at first, slowing to the end. */
    @Override
    public float currentResult(float delta, float t, float b, float c, float d) {
        float x = t / d - 1f;
        return c * (x * x * x + 1f) + b;
    }
}
