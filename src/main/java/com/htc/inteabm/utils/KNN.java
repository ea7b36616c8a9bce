package com.htc.inteabm.utils;

import java.util.ArrayList;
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

    /**
     * Like LinearSearchDPF, but leaves out the samples in excludeList and stops at the first
     * sample farther than the threshold; the distances of the samples found go into distances.
     */
    public Integer[] LinearSearchWithBreak(float[][] samples, float[] query, int k, float threshold,
            ArrayList excludeList, ArrayList distances) {
        int[] order = LinearSearchDPF(samples, query, samples.length);
        ArrayList<Integer> found = new ArrayList<Integer>();
        for (int i = 0; i < order.length && found.size() < k; i++) {
            float distance = dpf(samples[order[i]], query);
            if (distance > threshold) break;
            if (excludeList != null && excludeList.contains(order[i])) continue;
            found.add(order[i]);
            if (distances != null) distances.add(distance);
        }
        return found.toArray(new Integer[found.size()]);
    }

    /** The indexes of the k samples farthest from the query, farthest first. */
    public int[] FarLinearSearch(float[][] samples, float[] query, int k) {
        int[] order = LinearSearchDPF(samples, query, samples.length);
        int[] result = new int[Math.min(k, order.length)];
        for (int i = 0; i < result.length; i++) {
            result[i] = order[order.length - 1 - i];
        }
        return result;
    }
}
