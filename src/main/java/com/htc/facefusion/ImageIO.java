package com.htc.facefusion;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Saves debugging images of the face fusion as JPEG files in external storage. */
class ImageIO {
    boolean saveBitmap(Bitmap bitmap, String fileName) {
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Log.w("FaceFusion", "cannot save " + file, e);
            return false;
        }
    }
}
