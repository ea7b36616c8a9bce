package com.htc.album.processor;

/** Base of the processors that turn an item into another form in the background (e.g. a Zoe's parts). */
public abstract class BaseProcessor {

    /** Told when the processing begins and ends (result: what it made; null when it failed). */
    public interface OnProcessListener {
        void OnProcessBegin();

        void OnProcessEnd(Object result);
    }
}
