package com.htc.inteabm.utils;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Linear k-nearest-neighbour search under the dynamic partial function (DPF): the distance of two
 * samples counts only their closest dimensions (three quarters of them), so a few very different
 * dimensions do not decide likeness.
 */
public class KNN {

    static float dpf(float[] a, float[] b) {
        int n = Math.min(a.length, b.length);
        float[] diff = new float[n];
        for (int i = 0; i < n; i++) {
            diff[i] = Math.abs(a[i] - b[i]);
        }
        Arrays.sort(diff);
        int m = Math.max(1, n - n / 4);
        double sum = 0;
        for (int i = 0; i < m && i < n; i++) {
            sum += diff[i] * diff[i];
        }
        return (float) Math.sqrt(sum);
    }

    /** The indexes of the k samples nearest to the query, nearest first. */
    public int[] LinearSearchDPF(float[][] samples, float[] query, int k) {
        final float[] distance = new float[samples.length];
        Integer[] order = new Integer[samples.length];
        for (int i = 0; i < samples.length; i++) {
            distance[i] = dpf(samples[i], query);
            order[i] = i;
        }
        Arrays.sort(order, new Comparator<Integer>() {
            public int compare(Integer x, Integer y) {
                return Float.compare(distance[x], distance[y]);
            }
        });
        int[] result = new int[Math.min(k, samples.length)];
        for (int i = 0; i < result.length; i++) {
            result[i] = order[i];
        }
        return result;
    }
}
