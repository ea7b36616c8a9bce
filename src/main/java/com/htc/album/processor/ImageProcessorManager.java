package com.htc.album.processor;

/**
 * The base of the managers that convert an item before a menu action uses it (a Zoe or cloud
 * item); its listener hears when a conversion begins, ends or is cancelled.
 */
public class ImageProcessorManager {

    public interface OnImageProcessListener {
        void OnProcessBegin();

        void OnProcessEnd(ImageProcessorManager processorMgr);

        void OnCancelPirorProcess();

        void OnCancelProcessing();
    }
}
