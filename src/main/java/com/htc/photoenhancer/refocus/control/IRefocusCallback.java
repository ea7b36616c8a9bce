/*
 * Receives a rendered bitmap, saved file path, or strength map with its size from refocus work.
 */
package com.htc.photoenhancer.refocus.control;

import android.graphics.Bitmap;

public interface IRefocusCallback {
    void onGenerateImageCompleted(Bitmap bitmap);

    void onSaveImageCompleted(String filepath);

    void onGetStrengthMapCompleted(byte[] strengthMap, int width, int height);
}
