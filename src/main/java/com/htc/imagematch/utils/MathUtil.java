/*
 * Logistic function mapping any x into (0, 1); sigmoid(0) is 0.5.
 */
package com.htc.imagematch.utils;

public class MathUtil {

    public static double sigmoid(double x) {
        return 1.0 / (1.0 + Math.exp(-x));
    }
}
