/*
 * Static bitmap helpers for a drawing screen: picking a storage folder and a file name that is not
 * taken yet, saving and loading bitmaps as JPEG or as a serialized raw pixel file, measuring
 * images and scaling them to fit a window, and compositing pen strokes with background colors and
 * alpha masks. Loading a picture runs decodeBmpFromUri, then countImageNewSize, then
 * decodeByBitmapFactory, which uses computeSampleSize, resize and countScaleSize. The raw format
 * is written by saveBmpInRawFile and writeObject, and read back by decodeRawFile,
 * openRawFileStream and readObject, all in one fixed field order. The only shared state is the log
 * tag, and some methods recycle the bitmap they are given.
 */
package com.htc.drawingboard.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.htc.drawingboard.R;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib3.android.os.HtcEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Locale;

public class ImageUtil {
    private static final String LOG_TAG = ImageUtil.class.getSimpleName();

    /**
     * Writes the bitmap as a JPEG at quality 100, creating the folder if needed. Returns false
     * without writing when the bitmap is null or recycled, when the folder cannot be made, when
     * the file already exists, or when any step throws.
     */
    public static boolean saveBmpInJPG(Bitmap bmp, String folderPath, String filename) {
        boolean isSuccess = false;
        if (bmp == null || bmp.isRecycled())
            return false;
        try {
            File dir = new File(folderPath);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                LogUtil.e(LOG_TAG + " dir.isDirectory() or dir.mkdirs fail");
            } else {
                File file = new File(folderPath, filename);
                if (!file.exists()) {
                    file.createNewFile();
                    // The stream is closed in the finally block even if compress or flush throws,
                    // and in that case isSuccess stays false.
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                    isSuccess = true;
                }
            }
        } catch (Exception e) {
            LogUtil.e(LOG_TAG + " Bitmap may be null, e = " + e);
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * The MIME type is lowercased with Locale.US so that device locale rules, such as the Turkish
     * dotless i, cannot change its letters.
     */
    public static void triggerMediaScanner(Context context, String path, String imgType) {
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{imgType.toLowerCase(Locale.US)}, null);
    }

    /**
     * Treats the URI's string form as a plain file path and returns its parent folder, so
     * "/sdcard/art/cat.png" gives "/sdcard/art".
     */
    public static String getFolderPathFromFileURI(Uri file_URI) {
        if (file_URI == null)
            return null;
        String folderPath = null;
        File file = new File(file_URI.toString());
        if (file != null) {
            folderPath = file.getParent();
        }
        LogUtil.d(LOG_TAG + " FolderPath = " + folderPath);
        return folderPath;
    }

    /**
     * Returns the file's name without its extension. The name must contain a dot, and only the
     * text after the last dot is dropped, so "sketch.v2.png" gives "sketch.v2".
     */
    public static String getFileNameFromFileURI(Uri file_URI) {
        if (file_URI == null)
            return null;
        String fileName = null;
        File file = new File(file_URI.toString());
        if (file != null) {
            fileName = file.getName();
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }
        LogUtil.d(LOG_TAG + "Original FileName = " + fileName);
        return fileName;
    }

    /**
     * imagePath is appended as it is to the storage root, so it needs its own leading separator;
     * "/Pictures" gives "<root>/Pictures". The shared external storage is used when it is mounted,
     * and the phone storage directory otherwise.
     */
    public static String getFolderPath(String imagePath) {
        String folderPath = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            folderPath = Environment.getExternalStorageDirectory().getPath() + imagePath;
        } else {
            try {
                folderPath = HtcEnvironment.getPhoneStorageDirectory().getPath() + imagePath;
            } catch (Exception e) {
                // If the phone storage lookup throws, null is returned.
                LogUtil.e("[getFolderPath] occur exception, e = " + e);
                e.printStackTrace();
            }
        }
        LogUtil.d(LOG_TAG + " FolderPath = " + folderPath);
        return folderPath;
    }

    /**
     * fileName is a format pattern with one %s slot for the number. The search starts from the
     * number stored in shared preferences, so with "Drawing_%s", ".png" and a stored 5 it checks
     * Drawing_5.png, then Drawing_6.png, and so on until a name is free.
     */
    public static String getFileNameInNewDrawingCase(Context context, String fileName, String imgFormat, String folderPath) {
        String tmpName;
        String newFileName;
        int fileNumber = Preference.getFileDataFromSharedPref(context);
        while (true) {
            tmpName = String.format(fileName, String.valueOf(fileNumber));
            tmpName += imgFormat;
            File tmpfile = new File(folderPath, tmpName);
            if (!tmpfile.exists()) {
                LogUtil.d(LOG_TAG + " [getFileNameInEditCase] tmpfile IS NOT exist , tmpName = " + tmpName);
                break;
            }
            LogUtil.d(LOG_TAG + " [getFileNameInEditCase] tmpfile IS exist");
            fileNumber++;
        }
        // The free number itself is stored, not the next one. The next call checks that same name
        // first and moves past it only if a file was saved under it by then.
        Preference.updateFileDataFromSharedPref(context, fileNumber);
        newFileName = tmpName;
        LogUtil.d(LOG_TAG + " [getFileNameInNewDrawingCase] newFileName = " + newFileName);
        return newFileName;
    }

    /**
     * Numbering always starts at 1 in the folder of the edited file. For "/sdcard/art/cat.jpg"
     * with ".png" it tries cat_1.png, cat_2.png and so on, or sendToPhotoEnhancer_1.png and upward
     * when the image goes to the enhancer. Returns null for a null URI.
     */
    public static String getFileNameInEditCase(Context context, boolean isSendToEnhancer, String imgFormat, Uri file_URI) {
        String tmpName;
        String newFileName;
        int fileNumber = 1;

        if (file_URI == null)
            return null;
        String folderPath = getFolderPathFromFileURI(file_URI);
        String fileName = getFileNameFromFileURI(file_URI);
        while (true) {
            if (isSendToEnhancer) {
                tmpName = String.format("sendToPhotoEnhancer_%s", String.valueOf(fileNumber));
            } else {
                tmpName = String.format("%s_%s", fileName, String.valueOf(fileNumber));
            }
            tmpName += imgFormat;
            LogUtil.d(LOG_TAG + " [getFileNameInEditCase] tmpName = " + tmpName);
            File tmpfile = new File(folderPath, tmpName);
            if (!tmpfile.exists()) {
                break;
            }
            fileNumber++;
        }
        newFileName = tmpName;
        LogUtil.d(LOG_TAG + " [getFileNameInEditCase] newFileName = " + newFileName);
        return newFileName;
    }

    /**
     * Drawing mode files are in the raw serialized format, so their size comes from its header.
     * Any other file is measured by decoding only its bounds.
     */
    public static int[] getImageSize(Uri file_URI, boolean isDrawingMode) {
        int[] result = null;
        result = isDrawingMode ? getImageSizeFromRawFile(file_URI) : getImageSizeFromDecode(file_URI);
        return result;
    }

    /**
     * Width and height are stored after the pixel array, so the whole array has to be read before
     * the two ints. Returns null on any failure or when a null array was stored.
     */
    public static int[] getImageSizeFromRawFile(Uri file_URI) {
        File file = new File(file_URI.toString());
        String filePath = file.getAbsolutePath();
        LogUtil.d(LOG_TAG + "[getImageSizeFromRawFile]filePath = " + filePath);
        ObjectInputStream ois = null;
        try {
            ois = openRawFileStream(filePath);
            byte[] data = (byte[]) ois.readObject();
            if (data != null) {
                int w = ois.readInt();
                int h = ois.readInt();
                LogUtil.d(LOG_TAG + "[getImageSizeFromRawFile]w = " + w + ", h = " + h);
                return new int[]{w, h};
            }
        } catch (Exception e) {
            LogUtil.e("[getImageSizeFromRawFile] occur exception, e = " + e);
            e.printStackTrace();
        } finally {
            if (ois != null) {
                try {
                    LogUtil.d("[getImageSizeFromRawFile] Close inputStream");
                    ois.close();
                } catch (IOException e) {
                    LogUtil.e("[getImageSizeFromRawFile] occur exception, e = " + e);
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * With inJustDecodeBounds set, BitmapFactory reads only the dimensions and allocates no
     * pixels. If the file cannot be decoded, the returned values are -1.
     */
    public static int[] getImageSizeFromDecode(Uri file_URI) {
        File file = new File(file_URI.toString());
        String filePath = file.getAbsolutePath();
        LogUtil.d(LOG_TAG + "[getImageSize]filePath = " + filePath);
        BitmapFactory.Options o = new BitmapFactory.Options();
        try {
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, o);
            if (o != null) {
                LogUtil.d(LOG_TAG + "[getImageSize]" + o.outWidth + "X" + o.outHeight);
                return new int[]{o.outWidth, o.outHeight};
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Scales the bitmap to the size from countImageNewSize, which shrinks only images larger than
     * the window. The caller gives up ownership of bmp: it is recycled unless the same object
     * comes back.
     */
    public static Bitmap resizeToFixScreen(Bitmap bmp, int windowWidth, int windowHeight) {
        if (bmp == null)
            return null;
        LogUtil.d(LOG_TAG + "[resizeToFixScreen]");

        Bitmap resizedBmp = null;
        int[] newBmpSize = countImageNewSize(bmp.getWidth(), bmp.getHeight(), windowWidth, windowHeight);
        if (newBmpSize != null && newBmpSize.length > 1) {
            float scaleW = (float) newBmpSize[0] / bmp.getWidth();
            float scaleH = (float) newBmpSize[1] / bmp.getHeight();
            Matrix mat = new Matrix();
            mat.postScale(scaleW, scaleH);
            try {
                // The true flag turns on bilinear filtering while scaling.
                resizedBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
            } catch (Exception ex) {
                LogUtil.e(LOG_TAG + "loadThumbnail got exception " + ex);
                ex.printStackTrace();
            }
            // createBitmap can hand back the source object itself when nothing changes, and this
            // identity check keeps the returned bitmap from being recycled.
            if (bmp != resizedBmp && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        return resizedBmp;
    }

    /**
     * Builds a bitmap the size of bmp. It is filled with bgColor, bmp is drawn at the origin, and
     * penBmp, transformed by mat, is drawn at the start point scaled by nXFactor. For example, a
     * start of (100, 40) with factor 1.5 places the pen layer at (150, 60), and the cast truncates
     * fractions.
     */
    public static Bitmap combineBitmapAndBgColor(Bitmap bmp, Bitmap penBmp, int bgColor, int nPointStart_x, int nPointStart_y, Matrix mat, float nXFactor) {
        if (bmp == null || bmp.isRecycled()) {
            LogUtil.e(LOG_TAG + "[combineBitmapAndBgColor]bmp null || bmp is recycled!!!!!");
            return null;
        }
        if (penBmp == null || penBmp.isRecycled()) {
            LogUtil.e(LOG_TAG + "[combineBitmapAndBgColor]penBmp null || penBmp is recycled!!!!!");
            return null;
        }
        LogUtil.d(LOG_TAG + "[combineBitmapAndBgColor]Top = " + nPointStart_y + ", left = " + nPointStart_x);
        LogUtil.d(LOG_TAG + "[combineBitmapAndBgColor]penBmp w = " + penBmp.getWidth() + ", h = " + penBmp.getHeight());
        nPointStart_y = (int) (nPointStart_y * nXFactor);
        nPointStart_x = (int) (nPointStart_x * nXFactor);
        Bitmap newPenbmp = Bitmap.createBitmap(penBmp, 0, 0, penBmp.getWidth(), penBmp.getHeight(), mat, true);
        Bitmap newBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(bgColor);
        canvas.drawBitmap(bmp, 0, 0, null);
        canvas.drawBitmap(newPenbmp, nPointStart_x, nPointStart_y, null);
        return newBitmap;
    }

    /**
     * The result takes the size of the pen bitmap after mat is applied, so a matrix that scales by
     * 2 doubles both sides of the output, which has bgColor behind the strokes.
     */
    public static Bitmap combineBgColor(Bitmap penBmp, int bgColor, Matrix mat) {
        if (penBmp == null) {
            LogUtil.e(LOG_TAG + "[combineBgColor]penBmp null!!!!!");
            return null;
        }
        Bitmap newBmp = null;
        LogUtil.d(LOG_TAG + "[combineBgColor]penBmp w = " + penBmp.getWidth() + ", h = " + penBmp.getHeight());
        Bitmap newPenbmp = Bitmap.createBitmap(penBmp, 0, 0, penBmp.getWidth(), penBmp.getHeight(), mat, true);
        newBmp = Bitmap.createBitmap(newPenbmp.getWidth(), newPenbmp.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBmp);
        canvas.drawColor(bgColor);
        canvas.drawBitmap(newPenbmp, 0, 0, null);
        return newBmp;
    }

    /**
     * Stores the bitmap in the raw format described at writeObject. As in saveBmpInJPG, an
     * existing file is left untouched and false is returned.
     */
    public static boolean saveBmpInRawFile(Bitmap bmp, String folderPath, String filename) {
        boolean isSuccess = false;
        if (bmp == null || bmp.isRecycled())
            return false;

        ObjectOutputStream oos = null;
        File dir = new File(folderPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LogUtil.e(LOG_TAG + " dir.isDirectory() or dir.mkdirs fail");
        } else {
            try {
                File file = new File(folderPath, filename);
                if (!file.exists()) {
                    file.createNewFile();
                    oos = new ObjectOutputStream(new FileOutputStream(file));
                    writeObject(oos, bmp);
                    isSuccess = true;
                }
            } catch (Exception e) {
                // When writing fails, the stream is still flushed and closed in the finally block,
                // but the partly written file is left on disk.
                isSuccess = false;
                LogUtil.e("[saveBmpInRawFile] occur exception, e = " + e);
                e.printStackTrace();
            } finally {
                if (oos != null) {
                    try {
                        oos.flush();
                        oos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        LogUtil.e("[saveBmpInRawFile] occur exception, e = " + e);
                    }
                }
            }
        }
        return isSuccess;
    }

    /**
     * Record layout is the pixel byte array, then width, then height, then the Bitmap.Config name
     * as a String; readObject reads these back in the same order. A null bitmap is written as a
     * single null object, which readers treat as no image.
     */
    private static void writeObject(ObjectOutputStream oos, Bitmap bmp) throws IOException {
        if (bmp != null) {
            // Get bitmap size
            int size = bmp.getWidth() * bmp.getHeight() * 4;
            ByteBuffer buffer = ByteBuffer.allocate(size);
            // Move the byte data to the buffer
            bmp.copyPixelsToBuffer(buffer);
            // Get the underlying array containing the data.
            byte[] array = new byte[size];
            // A buffer from ByteBuffer.allocate is backed by an array, so array() returns the
            // copied pixels without another copy.
            if (buffer.hasArray()) {
                try {
                    array = buffer.array();
                } catch (BufferUnderflowException e) {
                    e.printStackTrace();
                }
            }
            // for config
            String config = bmp.getConfig().name();
            // Write object to file
            oos.writeObject(array);
            oos.writeInt(bmp.getWidth());
            oos.writeInt(bmp.getHeight());
            oos.writeObject(config);
        } else {
            oos.writeObject(null);
        }
    }

    /**
     * Returns null if the file cannot be opened, holds a class other than byte[] or String, or
     * ends early. The stream is closed in every case.
     */
    public static Bitmap decodeRawFile(Uri file_URI) {
        File file = new File(file_URI.toString());
        String filePath = file.getAbsolutePath();
        LogUtil.d(LOG_TAG + "[decodeRawFile]filePath = " + filePath);
        ObjectInputStream ois = null;
        Bitmap bmp = null;
        try {
            ois = openRawFileStream(filePath);
            bmp = readObject(ois);
        } catch (Exception e) {
            LogUtil.e("[decodeRawFile] occur exception, e = " + e);
            e.printStackTrace();
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    LogUtil.e("[decodeRawFile] occur exception, e = " + e);
                    e.printStackTrace();
                }
            }
        }
        return bmp;
    }

    /**
     * Limits deserialization to byte arrays ("[B" is the JVM name for byte[]) and String. Any
     * other class named in the stream causes an InvalidClassException before it is resolved.
     */
    private static ObjectInputStream openRawFileStream(String filePath) throws IOException {
        FileInputStream fis = new FileInputStream(filePath);
        try {
            return new ObjectInputStream(fis) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!"[B".equals(name) && !String.class.getName().equals(name)) {
                    throw new InvalidClassException(name, "Unexpected class in raw file");
                }
                return super.resolveClass(desc);
            }
            };
        } catch (IOException e) {
            fis.close();
            throw e;
        }
    }

    /**
     * Reads the fields in the order writeObject wrote them. The config name must match a
     * Bitmap.Config constant, or valueOf throws IllegalArgumentException.
     */
    private static Bitmap readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Read the byte array
        byte[] data = (byte[]) ois.readObject();
        if (data != null) {
            // Read the bitmap width and height
            int w = ois.readInt();
            int h = ois.readInt();
            // Read the bitmap config
            String config = (String) ois.readObject();
            // Create a new bitmap
            Bitmap.Config configBmp = Bitmap.Config.valueOf(config);
            Bitmap tmpBitmap = Bitmap.createBitmap(w, h, configBmp);
            // Get the byte data and copy the pixels to the bitmap
            ByteBuffer buffer = ByteBuffer.wrap(data);
            tmpBitmap.copyPixelsFromBuffer(buffer);
            // The pixels are copied into a mutable bitmap, and the temporary one is recycled at
            // once to free its memory.
            Bitmap bmp = tmpBitmap.copy(configBmp, true);
            tmpBitmap.recycle();
            return bmp;
        } else {
            return null;
        }
    }

    /**
     * oriWidth and oriHeight are the stored image size, for example from getImageSizeFromDecode.
     * The image is decoded at the size that fits the window without enlarging it.
     */
    public static Bitmap decodeBmpFromUri(Uri file_URI, int oriWidth, int oriHeight, int windowWidth, int windowHeight) {
        Bitmap bmp = null;
        File file = new File(file_URI.toString());
        String filePath = file.getAbsolutePath();
        LogUtil.d(LOG_TAG + "[decodeBmpFromUri]filePath = " + filePath);

        int[] newBmpSize = countImageNewSize(oriWidth, oriHeight, windowWidth, windowHeight);
        if (newBmpSize != null && newBmpSize.length > 1) {
            bmp = decodeByBitmapFactory(filePath, newBmpSize[0], newBmpSize[1]);
        }
        return bmp;
    }

    /**
     * Images that already fit keep their size. Otherwise the side with the larger overflow ratio
     * is set to the window size and the other side is scaled to keep the aspect ratio. For
     * 2000x1000 in a 1000x800 window the ratios are 2 and 1.25, so the width stays 1000 and the
     * height becomes round(1000 / 2) = 500.
     */
    public static int[] countImageNewSize(int bmpWidth, int bmpHeight, int windowWidth, int windowHeight) {
        LogUtil.d("[countImageNewSize] windowSize = " + windowWidth + " X " + windowHeight);
        float ratioWidth = (float) bmpWidth / windowWidth;
        float ratioHeight = (float) bmpHeight / windowHeight;

        int width = windowWidth;
        int height = windowHeight;
        try {
            if (!(ratioWidth <= 1f && ratioHeight <= 1f)) {
                LogUtil.d("[countImageNewSize] case 2, need to re-compute size");
                if (ratioWidth > ratioHeight) {
                    // Width stays at windowWidth here, and height stays at windowHeight in the
                    // else branch, because the initial values already equal those window sides.
                    height = Math.round(bmpHeight / ratioWidth);
                } else {
                    width = Math.round(bmpWidth / ratioHeight);
                }
            } else {
                LogUtil.d("[countImageNewSize] case 1");
                width = bmpWidth;
                height = bmpHeight;
            }
        } catch (Exception e) {
            LogUtil.e("[countImageNewSize]Exception =" + e);
            width = windowWidth;
            height = windowHeight;
        }
        LogUtil.d("[countImageNewSize] outSize = " + width + " X " + height);
        return new int[]{width, height};
    }

    /**
     * Every pixel with any alpha is replaced entirely by nColor, including nColor's own alpha.
     * Fully transparent pixels keep their values. The result is a new ARGB_8888 bitmap, and the
     * input is left as it was.
     */
    public static Bitmap fillColor(Bitmap bmp, int nColor) {
        int bmpW = bmp.getWidth();
        int bmpH = bmp.getHeight();
        int[] newBitmap = new int[bmpW * bmpH];
        bmp.getPixels(newBitmap, 0, bmp.getWidth(), 0, 0, bmpW, bmpH);
        for (int h = 0; h < bmpH; h++) {
            for (int w = 0; w < bmpW; w++) {
                int index = h * bmpW + w;
                int alpha = newBitmap[index] & 0xFF000000;
                if (alpha != 0) {
                    // only non-transparent pixels take the color
                    newBitmap[index] = nColor;
                }
            }
        }
        Bitmap colorBitmap = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888);
        colorBitmap.setPixels(newBitmap, 0, bmpW, 0, 0, bmpW, bmpH);
        return colorBitmap;
    }

    /**
     * First paints the mask's shape in penColor, then draws the mask over it in MULTIPLY mode.
     * Each output channel is the product of the color and the mask, so the mask's alpha and
     * shading carry into the pen color. The temporary colored bitmap is recycled, and null is
     * returned for a null mask.
     */
    public static Bitmap penTypeAlphaBlending(Bitmap alphaMask, int penColor) {
        Bitmap newBmp = null;
        if (alphaMask == null) {
            LogUtil.e(LOG_TAG + "[alphaBlending]bitmap = null or alphaMask = null");
        } else {
            Bitmap colorBmp = fillColor(alphaMask, penColor);
            Paint p = new Paint();
            PorterDuffXfermode xferLayer = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
            p.setXfermode(xferLayer);
            BitmapShader shader = new BitmapShader(alphaMask, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            p.setShader(shader);
            newBmp = colorBmp.copy(Bitmap.Config.ARGB_8888, true);
            Canvas c = new Canvas(newBmp);
            c.drawRect(0, 0, alphaMask.getWidth(), alphaMask.getHeight(), p);
            if (colorBmp != null) {
                colorBmp.recycle();
            }
        }
        return newBmp;
    }

    /**
     * Draws the mask over a mutable ARGB_8888 copy of bitmap with normal source-over blending at
     * the origin. Neither input is changed.
     */
    public static Bitmap combineAlphaBlending(Bitmap bitmap, Bitmap alphaMask) {
        Bitmap newBmp = null;
        if (bitmap == null || alphaMask == null) {
            LogUtil.e(LOG_TAG + "[combineAlphaBlending]bitmap = null or alphaMask = null");
        } else {
            newBmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvasNew = new Canvas(newBmp);
            canvasNew.drawBitmap(alphaMask, 0, 0, null);
        }
        return newBmp;
    }

    /**
     * Two passes: the first reads only the bounds, and the second decodes subsampled by
     * computeSampleSize, which uses less memory than a full decode. The decoded bitmap is then
     * scaled by resize to fit inside workingW x workingH.
     */
    public static Bitmap decodeByBitmapFactory(final String path, final int workingW, final int workingH) {
        if (path == null) {
            return null;
        }
        Bitmap b = null;
        LogUtil.e("[decodeByBitmapFactory]target w = " + workingW + ", h = " + workingH);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        // An outWidth or outHeight of -1 means BitmapFactory could not read the file.
        if (o.mCancel || -1 == o.outWidth || -1 == o.outHeight) {
            b = null;
        } else {
            o.inSampleSize = computeSampleSize(o, workingW, workingH);
            o.inJustDecodeBounds = false;
            o.inDither = false;
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;
            b = null;
            try {
                b = BitmapFactory.decodeFile(path, o);
            } catch (OutOfMemoryError ex) {
                LogUtil.e("OOM");
                ex.printStackTrace();
            }
            if (b != null) {
                b = resize(b, workingW, workingH);
            } else {
                LogUtil.e("b = null");
                b = null;
            }
        }
        return b;
    }

    /**
     * Picks a subsampling factor that keeps the decoded image at least as large as the target.
     * targetW and targetH must be positive, because integer division by zero throws. For 4000x3000
     * and a 1080x1920 target the ratios are 3 and 1, so 3 is tried first; 3000 / 3 = 1000 is below
     * 1920, so the result drops to 2, giving 2000x1500.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int targetW, int targetH) {
        final int w = options.outWidth;
        final int h = options.outHeight;
        final int candidateW = w / targetW;
        final int candidateH = h / targetH;
        int candidate = Math.max(candidateW, candidateH);

        // When either side is already at or below the target, no subsampling is done.
        if (candidate == 0 || candidateW == 0 || candidateH == 0) {
            return 1;
        }
        if (candidate > 1) {
            if ((w > targetW) && (w / candidate) < targetW) {
                candidate -= 1;
            }
        }
        if (candidate > 1) {
            if ((h > targetH) && (h / candidate) < targetH) {
                candidate -= 1;
            }
        }
        LogUtil.d("[computeSampleSize] for w/h " + w + "/" + h + " returning " + candidate
                + "(" + (w / candidate) + " / " + (h / candidate));
        return candidate;
    }

    /**
     * Scales to the largest size that fits inside workingW x workingH while keeping the aspect
     * ratio, and may enlarge small images. Returns null for a null bitmap. The input is not
     * recycled.
     */
    public static Bitmap resize(Bitmap originalImg, int workingW, int workingH) {
        if (originalImg == null) {
            LogUtil.d("[resize]originalImg == null");
            return null;
        }
        Bitmap resizedBitmap = null;
        int[] size = countScaleSize(originalImg.getWidth(), originalImg.getHeight(), workingW, workingH);
        if (size != null && size.length >= 2) {
            float scaleW = (float) size[0] / originalImg.getWidth();
            float scaleH = (float) size[1] / originalImg.getHeight();
            Matrix mat = new Matrix();
            mat.postScale(scaleW, scaleH);
            resizedBitmap = Bitmap.createBitmap(originalImg, 0, 0, originalImg.getWidth(), originalImg.getHeight(), mat, true);
        }

        return resizedBitmap;
    }

    /**
     * Fits the image inside the box. A wider-than-box image takes the full width, and any other
     * image takes the full height. For 2000x1000 in 1080x1920 the box ratio 0.5625 is below 2.0,
     * so the width is 1080 and the height is 1000 * 1080 / 2000 = 540. Returns null when either
     * image side is below 1.
     */
    public static int[] countScaleSize(int nWidth, int nHeight, int workingW, int workingH) {
        if (nWidth < 1 || nHeight < 1) {
            return null;
        }
        float nNewWidth = 1;
        float nNewHeight = 1;
        int targetScreenW = workingW;
        int targetScreenH = workingH;
        float nScreenRatio = (float) targetScreenW / (float) targetScreenH;
        float nImageRatio = (float) nWidth / (float) nHeight;
        if (nScreenRatio < nImageRatio) {
            nNewWidth = targetScreenW;
            // The product and the division are done in int arithmetic before the float assignment,
            // so the fraction is dropped.
            nNewHeight = nHeight * targetScreenW / nWidth;
        } else {
            nNewHeight = targetScreenH;
            nNewWidth = nWidth * targetScreenH / nHeight;
        }
        return new int[]{(int) nNewWidth, (int) nNewHeight};
    }

    /**
     * Only in landscape, and only when the bitmap is taller than maxHeight, it keeps the top
     * maxHeight rows at full width and recycles the input; a 1080x2000 bitmap with max 1200
     * becomes 1080x1200. In every other case the same bitmap is returned.
     */
    public static Bitmap boundBmpSize(Bitmap bmp, int maxHeight, int orientation) {
        if (bmp == null) {
            LogUtil.e(LOG_TAG + "[BoundBmpSize]bmp null!!!!!");
            return null;
        }
        LogUtil.d(LOG_TAG + "[BoundBmpSize]bmp w = " + bmp.getWidth() + ", h = " + bmp.getHeight());
        LogUtil.d(LOG_TAG + "[BoundBmpSize]maxHeight = " + maxHeight);
        Bitmap boundBmp = bmp;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && bmp.getHeight() > maxHeight) {
            int height = maxHeight;
            boundBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), height);
            if (bmp != null) {
                bmp.recycle();
            }
        }
        return boundBmp;
    }

    /**
     * Looks up the common theme category color from the context. A null context gives 0, which is
     * fully transparent black.
     */
    public static int getThemeOverlayColor(Context context) {
        int themeOverlayColor = 0;
        if (context != null) {
            themeOverlayColor = HtcCommonUtil.getCommonThemeColor(context,
                    R.styleable.ThemeColor_category_color);
        }
        return themeOverlayColor;
    }

}
