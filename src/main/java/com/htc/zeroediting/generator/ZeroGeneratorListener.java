/*
 * Callbacks through which a generator reports initialization, readiness with start, end and
 * item-length times, partial progress, stops, errors and seek completion.
 */
package com.htc.zeroediting.generator;

public interface ZeroGeneratorListener {

    void onInit();

    void onReady(long startTimeUs, long endTimeUs, long itemLengthUs);

    void onReset();

    void onPartialUpdate(long UpdatePosition);

    void onLastPartialUpdate(long StartPosition,long EndPosition);

    void onStop();

    void onError(int error);

    void onSeekReady();
}
