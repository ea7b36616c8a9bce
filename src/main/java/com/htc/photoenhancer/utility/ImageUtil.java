package com.htc.photoenhancer.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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
}
