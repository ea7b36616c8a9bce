/*
 * Contract for processing a byte range of one track at a timestamp, returning a boolean.
 */
package com.htc.media.interfaces;

public interface IAudioFilter {
    public boolean process(int trackType, long timeUs, byte[] buffer, int offset, int length);
}
