package com.htc.photoenhancer.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Bitmap and geometry helpers of the editor. */
public class ImageUtil {

    /**
     * The size that fits width x height inside targetWidth x targetHeight at the given aspect
     * ratio (width / height). A size that already fits is kept.
     */
    public static int[] calculateImageFitTargetSize(int width, int height, int targetWidth, int targetHeight,
            float aspectRatio) {
        if (width <= targetWidth && height <= targetHeight) return new int[] {width, height};
        int w = targetWidth;
        int h = Math.round(w / aspectRatio);
        if (h > targetHeight) {
            h = targetHeight;
            w = Math.round(h * aspectRatio);
        }
        return new int[] {Math.max(1, w), Math.max(1, h)};
    }

    /** Copies src's pixels into dst when dst is a mutable bitmap of the same size; else returns a new copy. */
    public static Bitmap copyBitmap(Bitmap src, Bitmap dst) {
        if (src == null) return dst;
        if (dst == null || dst.isRecycled() || !dst.isMutable() || dst.getWidth() != src.getWidth()
                || dst.getHeight() != src.getHeight()) {
            return src.copy(Bitmap.Config.ARGB_8888, true);
        }
        new Canvas(dst).drawBitmap(src, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG) {
            { setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC)); }
        });
        return dst;
    }

    /** Rotates a one-byte-per-pixel image of width x height clockwise by 0, 90, 180 or 270 degrees; null otherwise. */
    public static byte[] rotateByteArray(byte[] src, int width, int height, int degree) {
        if (src == null || width <= 0 || height <= 0 || src.length < width * height) return null;
        degree = ((degree % 360) + 360) % 360;
        byte[] dst = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte v = src[y * width + x];
                switch (degree) {
                    case 0: dst[y * width + x] = v; break;
                    case 90: dst[x * height + (height - 1 - y)] = v; break;
                    case 180: dst[(height - 1 - y) * width + (width - 1 - x)] = v; break;
                    case 270: dst[(width - 1 - x) * height + y] = v; break;
                    default: return null;
                }
            }
        }
        return dst;
    }

    /** An effect's icon, mutated so that tinting it leaves other users of the resource alone. */
    public static Drawable getEffectIconDrawable(Context context, int drawableId) {
        Drawable d = context.getDrawable(drawableId);
        return d == null ? null : d.mutate();
    }

    /** Clamps rect inside a width x height image, keeping margin pixels from each edge. */
    public static void makeRectValid(Rect rect, int width, int height, int margin) {
        rect.left = Math.max(margin, Math.min(rect.left, width - margin));
        rect.top = Math.max(margin, Math.min(rect.top, height - margin));
        rect.right = Math.max(rect.left, Math.min(rect.right, width - margin));
        rect.bottom = Math.max(rect.top, Math.min(rect.bottom, height - margin));
    }

    /** Scales rect by ratio, then clamps it inside width x height with the margin. */
    public static void scaleRect(Rect rect, float ratio, int width, int height, int margin) {
        rect.set(Math.round(rect.left * ratio), Math.round(rect.top * ratio), Math.round(rect.right * ratio),
                Math.round(rect.bottom * ratio));
        makeRectValid(rect, width, height, margin);
    }

    /** {width, height} of the image file, read from its header; {-1, -1} when it can't be read. */
    public static int[] getImageSizeFromFile(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return new int[] {o.outWidth, o.outHeight};
    }

    /** {width, height} of a drawable resource's image, read from its header. */
    public static int[] getImageSizeFromResource(android.content.res.Resources res, int resId) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, o);
        return new int[] {o.outWidth, o.outHeight};
    }

    /** The resource's image decoded and scaled to w x h in the given pixel format. */
    public static Bitmap resizeImage(android.content.res.Resources res, int resId, int w, int h,
            Bitmap.Config config) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = config;
        Bitmap src = BitmapFactory.decodeResource(res, resId, o);
        if (src == null || w <= 0 || h <= 0) return src;
        Bitmap out = Bitmap.createBitmap(w, h, config);
        new Canvas(out).drawBitmap(src, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
        src.recycle();
        return out;
    }

    /** An action bar icon showing the day text (e.g. "17") centred in a framed square. */
    public static Bitmap drawDateIcon(android.app.Activity activity, String dayText) {
        int size = Math.round(32 * activity.getResources().getDisplayMetrics().density);
        Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size / 16f);
        canvas.drawRect(size / 8f, size / 8f, size * 7 / 8f, size * 7 / 8f, paint);
        if (dayText != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(size / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(dayText, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        }
        return icon;
    }

    /** A copy of src with the chosen corners rounded by radius pixels. */
    public static Bitmap getRoundedBitmap(Bitmap src, int radius, boolean leftTop, boolean rightTop,
            boolean rightBottom, boolean leftBottom) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        float r = radius;
        float[] radii = {leftTop ? r : 0, leftTop ? r : 0, rightTop ? r : 0, rightTop ? r : 0,
                rightBottom ? r : 0, rightBottom ? r : 0, leftBottom ? r : 0, leftBottom ? r : 0};
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), radii, Path.Direction.CW);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawPath(path, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, 0, 0, paint);
        return out;
    }

    /** A bitmap of width x height from RGBA bytes (4 per pixel); null when the bytes are too few. */
    public static Bitmap getBitmapFromByteBuffer(byte[] rgba, int width, int height) {
        if (rgba == null || width <= 0 || height <= 0 || rgba.length < width * height * 4) return null;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(java.nio.ByteBuffer.wrap(rgba, 0, width * height * 4));
        return bitmap;
    }

    /** A bitmap from RGBA bytes, as getBitmapFromByteBuffer. */
    public static Bitmap createBitmap(byte[] rgba, int width, int height) {
        return getBitmapFromByteBuffer(rgba, width, height);
    }

    /** A new bitmap from RGBA bytes that are not premultiplied by alpha. */
    public static Bitmap createNewBitmap(byte[] rgba, int width, int height) {
        if (rgba == null || width <= 0 || height <= 0 || rgba.length < width * height * 4) return null;
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = ((rgba[i * 4 + 3] & 0xff) << 24) | ((rgba[i * 4] & 0xff) << 16)
                    | ((rgba[i * 4 + 1] & 0xff) << 8) | (rgba[i * 4 + 2] & 0xff);
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    /** The bitmap scaled to width x height; the source itself when it has that size. */
    public static Bitmap createBitmap(Bitmap src, int width, int height) {
        if (src == null || width <= 0 || height <= 0) return null;
        if (src.getWidth() == width && src.getHeight() == height) return src;
        return Bitmap.createScaledBitmap(src, width, height, true);
    }

    /** The image file decoded to fit inside width x height (aspect kept); null when it cannot be read. */
    public static Bitmap createBitmap(String path, int width, int height) {
        int[] size = getImageSizeFromFile(path);
        if (size == null || size[0] <= 0 || size[1] <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (size[0] / (options.inSampleSize * 2) >= width && size[1] / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return null;
        int[] fit = getImageFittedSize(width, height, bitmap.getWidth(), bitmap.getHeight());
        return createBitmap(bitmap, fit[0], fit[1]);
    }

    /** RGBA bytes (4 per pixel) of the bitmap as stored. */
    public static byte[] getBytesFromBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        Bitmap argb = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(argb.getWidth() * argb.getHeight() * 4);
        argb.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    /** RGBA bytes (4 per pixel) with colours not premultiplied by alpha. */
    public static byte[] getNonPreMultipliedBytesFromBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] colors = new int[w * h];
        bitmap.getPixels(colors, 0, w, 0, 0, w, h);
        byte[] out = new byte[w * h * 4];
        for (int i = 0; i < colors.length; i++) {
            int c = colors[i];
            out[i * 4] = (byte) (c >> 16);
            out[i * 4 + 1] = (byte) (c >> 8);
            out[i * 4 + 2] = (byte) c;
            out[i * 4 + 3] = (byte) (c >>> 24);
        }
        return out;
    }

    /** A depth map of width x height, two bytes per pixel, turned clockwise by 90 degrees (height x width). */
    public static byte[] depthRotate(byte[] depth, int width, int height) {
        if (depth == null || depth.length < width * height * 2) return depth;
        byte[] out = new byte[width * height * 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int src = (y * width + x) * 2;
                int dst = (x * height + (height - 1 - y)) * 2;
                out[dst] = depth[src];
                out[dst + 1] = depth[src + 1];
            }
        }
        return out;
    }

    /** The size of width x height scaled (up or down, aspect kept) to fit inside maxWidth x maxHeight. */
    public static int[] getImageFittedSize(int maxWidth, int maxHeight, int width, int height) {
        if (width <= 0 || height <= 0) return new int[] {maxWidth, maxHeight};
        float ratio = Math.min((float) maxWidth / width, (float) maxHeight / height);
        return new int[] {Math.max(1, Math.round(width * ratio)), Math.max(1, Math.round(height * ratio))};
    }

    /** The save size: width x height, scaled down (aspect kept) only when it exceeds maxWidth x maxHeight. */
    public static int[] getImageSaveSize(int maxWidth, int maxHeight, int width, int height) {
        if (width <= maxWidth && height <= maxHeight) return new int[] {width, height};
        return getImageFittedSize(maxWidth, maxHeight, width, height);
    }

    /** The file's size scaled down (aspect kept) to fit inside reqWidth x reqHeight; null when unreadable. */
    public static int[] getPreferredOriginalSize(String path, int reqWidth, int reqHeight) {
        int[] size = getImageSizeFromFile(path);
        if (size == null || size[0] <= 0 || size[1] <= 0) return null;
        return getImageSaveSize(reqWidth, reqHeight, size[0], size[1]);
    }

    /** The top bitmap drawn at the given alpha (0-255) over a copy of the bottom one. */
    public static Bitmap mergeImages(Bitmap top, Bitmap bottom, int alpha) {
        if (bottom == null) return top;
        Bitmap out = bottom.copy(Bitmap.Config.ARGB_8888, true);
        if (top != null) {
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setAlpha(alpha);
            new Canvas(out).drawBitmap(top, null, new Rect(0, 0, out.getWidth(), out.getHeight()), paint);
        }
        return out;
    }

    /** Whether (x, y) lies inside the polygon of count/2 points given as x0, y0, x1, y1 ... */
    public static boolean insideRect(float x, float y, float[] vertices, int count) {
        boolean inside = false;
        int n = count / 2;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            float xi = vertices[i * 2], yi = vertices[i * 2 + 1], xj = vertices[j * 2], yj = vertices[j * 2 + 1];
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside;
        }
        return inside;
    }

    /** The rotation of the matrix in degrees. */
    public static float getRotationDegree(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        return (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
    }

    /** RGBA bytes of the image file decoded and scaled to width x height; null when unreadable. */
    public static byte[] getImageBytebufFromFile(String path, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null || width <= 0 || height <= 0) return null;
        return getBytesFromBitmap(createBitmap(bitmap, width, height));
    }

    /** RGBA bytes of the image file sampled down while decoding, then scaled to width x height. */
    public static byte[] getImageByteArrayByImageLib(String path, int width, int height) {
        Bitmap bitmap = createBitmap(path, width, height);
        if (bitmap == null) return null;
        return getBytesFromBitmap(createBitmap(bitmap, width, height));
    }

    /** Writes the bitmap's size and ARGB pixels to dir/name; false when it cannot be written. */
    public static boolean writeBitmap2TempFile(Bitmap bitmap, String dir, String name) {
        if (bitmap == null || dir == null || name == null) return false;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] colors = new int[w * h];
        bitmap.getPixels(colors, 0, w, 0, 0, w, h);
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.BufferedOutputStream(
                new java.io.FileOutputStream(new java.io.File(dir, name))))) {
            out.writeInt(w);
            out.writeInt(h);
            for (int c : colors) out.writeInt(c);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** The bitmap writeBitmap2TempFile wrote to dir/name; null when absent or unreadable. */
    public static Bitmap readBitmapFromTempFile(String dir, String name) {
        if (dir == null || name == null) return null;
        try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.BufferedInputStream(
                new java.io.FileInputStream(new java.io.File(dir, name))))) {
            int w = in.readInt(), h = in.readInt();
            if (w <= 0 || h <= 0) return null;
            int[] colors = new int[w * h];
            for (int i = 0; i < colors.length; i++) colors[i] = in.readInt();
            return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** Compresses the bitmap to path in the given format; false when it cannot be written. */
    public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        if (bitmap == null || path == null) return false;
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            return bitmap.compress(format, 100, out);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** The image file decoded to fit inside the screen of the context's display (aspect kept). */
    public static Bitmap createFitScreenSizeBitmap(Context context, String path) {
        android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return createBitmap(path, dm.widthPixels, dm.heightPixels);
    }

    /** Configuration.ORIENTATION_PORTRAIT for an image taller than wide, else LANDSCAPE. */
    public static int getImageOrientation(int width, int height) {
        return height > width ? android.content.res.Configuration.ORIENTATION_PORTRAIT
                : android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    /** getTextBitmap with the text centred. */
    public static Bitmap getTextBitmap(String text, int width, int height, float shadowRadius, float shadowDx,
            float shadowDy, int alpha, int textSize, float strokeWidth, android.graphics.Typeface typeface,
            int color, Paint.Style style) {
        return getTextBitmap(text, width, height, shadowRadius, shadowDx, shadowDy, alpha, textSize, strokeWidth,
                typeface, color, style, Paint.Align.CENTER);
    }

    /**
     * A width x height bitmap with the text drawn on one line, vertically centred and placed by
     * align, with a black shadow; the text shrinks to fit the width.
     */
    public static Bitmap getTextBitmap(String text, int width, int height, float shadowRadius, float shadowDx,
            float shadowDy, int alpha, int textSize, float strokeWidth, android.graphics.Typeface typeface,
            int color, Paint.Style style, Paint.Align align) {
        return getTextBitmapForTwoStrings(text, width, height, shadowRadius, shadowDx, shadowDy, alpha, textSize,
                strokeWidth, typeface, typeface, color, style, align);
    }

    /**
     * As getTextBitmap, for "first, second": the part before the first ", " in typeface, the
     * rest (with the separator) in typeface2.
     */
    public static Bitmap getTextBitmapForTwoStrings(String text, int width, int height, float shadowRadius,
            float shadowDx, float shadowDy, int alpha, int textSize, float strokeWidth,
            android.graphics.Typeface typeface, android.graphics.Typeface typeface2, int color, Paint.Style style,
            Paint.Align align) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        if (text == null || text.length() == 0) return bitmap;
        int split = text.indexOf(", ");
        String[] parts = split < 0 ? new String[] { text } : new String[] { text.substring(0, split), text.substring(split) };
        Paint[] paints = new Paint[parts.length];
        float total = 0;
        for (int i = 0; i < parts.length; i++) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setAlpha(alpha);
            paint.setStyle(style);
            paint.setStrokeWidth(strokeWidth);
            paint.setTypeface(i == 0 ? typeface : typeface2);
            paint.setTextSize(textSize);
            paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, 0xFF000000);
            paints[i] = paint;
            total += paint.measureText(parts[i]);
        }
        float scale = total > width && total > 0 ? width / total : 1f;
        total *= scale;
        float x = align == Paint.Align.LEFT ? 0 : align == Paint.Align.RIGHT ? width - total : (width - total) / 2;
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < parts.length; i++) {
            paints[i].setTextSize(textSize * scale);
            Paint.FontMetrics fm = paints[i].getFontMetrics();
            canvas.drawText(parts[i], x, (height - fm.ascent - fm.descent) / 2, paints[i]);
            x += paints[i].measureText(parts[i]);
        }
        return bitmap;
    }
}
