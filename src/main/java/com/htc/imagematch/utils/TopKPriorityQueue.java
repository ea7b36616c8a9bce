/*
 * Keeps the k smallest items, as ranked by the comparator, in a bounded heap, so a pass over n
 * items costs about n log k.
 */
package com.htc.imagematch.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/** Keeps the k smallest items by the comparator; getTopK gives them in ascending order. */
public class TopKPriorityQueue<T> {
    private final PriorityQueue<T> mQueue;
    private final Comparator<? super T> mComparator;

    public TopKPriorityQueue(List<T> items, int k, Comparator<? super T> comparator) {
        mComparator = comparator;
        // With the reversed order, the head is the largest item kept, so poll drops it. Capacity
        // must be at least 1 for PriorityQueue.
        mQueue = new PriorityQueue<T>(Math.max(1, k), Collections.reverseOrder(comparator));
        for (T item : items) {
            // A k of zero or less keeps nothing. With items 5, 1, 4, 2 and k 2, the queue ends
            // holding 1 and 2.
            if (k <= 0) break;
            mQueue.add(item);
            if (mQueue.size() > k) mQueue.poll();
        }
    }

    public List<T> getTopK() {
        // Heap iteration order is unsorted, so the copy is sorted ascending.
        List<T> result = new ArrayList<T>(mQueue);
        Collections.sort(result, mComparator);
        return result;
    }
}
