/*
 * Callback through which an effect controller reports each background job as it finishes: preview
 * loading, temporary and original saves, thumbnail generation, render storing and runnables. A
 * fail flag of true means the job did not succeed.
 */
package com.htc.photoenhancer.Effect;

import android.graphics.Bitmap;

public interface IEffectControllerCallback {
    public void onLoadPreviewDone(boolean fail, Runnable task);
    public void onSaveTempPreviewSizeImageDone(boolean fail, String path);
    public void onGetNoEffectPreviewDone(Bitmap noEffectImage);
    public void onSaveOriginalFileDone(boolean fail, String path);
    public void onGenerateToolThumbnailsDone();
    public void onGenerateFrameThumbnailsDone();
    public void onGenerateCropThumbnailsDone();
    public void onStorePreviewRenderResultDone();
    public void onRunRunnableDone(Runnable runnable);
}
