/*
 * Declares an empty class with no fields or methods.
 */
package com.htc.photoenhancer.vh.htcvheffects;

public class EffectProperty {
}
