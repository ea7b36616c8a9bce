/*
 * Contract the Prefetcher drives: load a position entering its window, remove one leaving it.
 */
package com.htc.album;

interface PhotoJob
{
    public abstract void load(int position);

    public abstract void remove(int position);
}
