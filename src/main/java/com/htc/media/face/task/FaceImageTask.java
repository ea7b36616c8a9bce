/*
 * Pairs a bitmap with a face rectangle as a read-only Map.Entry, where the key is the image and
 * the value is the rectangle. It also holds optional landmark coordinates and a listener. The
 * constructor widens the rectangle above and below and clamps it to the image. Landmarks are
 * stored as flat x,y pairs. readPoint turns chosen landmark indices into offset, scaled and
 * rounded integers and appends them to an IntBuffer. The contour methods call it in a fixed order
 * to build point lists for eyes, mouth and face outline, then rewind the buffer for reading.
 * getLeftAndRightHairPoints derives four points from a few landmarks.
 */
package com.htc.media.face.task;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.htc.media.face.FaceColorShifterListener;
import com.jogamp.common.nio.Buffers;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Map;

public class FaceImageTask extends Task implements Map.Entry<Bitmap, Rect> {

    private final Bitmap mImage;
    /**
     * The reference is final but the Rect is mutable; getValue hands out this same instance, so
     * later trimSize calls show through it.
     */
    private final Rect mFaceRect = new Rect();
    private final FaceColorShifterListener mListener;
    /**
     * Height after the top extension but before the bottom extension; 0 when no rectangle was
     * given.
     */
    private final int mExtendHeight;
    /**
     * Point i is stored at indices 2i (x) and 2i+1 (y).
     */
    private final int[] mFaceDetectCoords;

    public FaceImageTask(Bitmap image, Rect faceRect, int[] faceDetectCoords, FaceColorShifterListener listener) {
        mImage = image;
        // With a null faceRect, mFaceRect stays an all-zero Rect.
        if (faceRect != null) {
            mFaceRect.set(faceRect);
            // Extend the top by 10% of the height.
            mFaceRect.top = Math.round(mFaceRect.top - (mFaceRect.bottom - mFaceRect.top) * 0.1f);
            if (mFaceRect.top < 0) {
                mFaceRect.top = 0;
            }
            // Continuing the example, this records 200 - 90 = 110.
            mExtendHeight = mFaceRect.height();
            // Extend the bottom by 40% of the height.
            mFaceRect.bottom = Math.round(mFaceRect.bottom + (mFaceRect.bottom - mFaceRect.top) * 0.4f);
            if (mFaceRect.bottom >= mImage.getHeight()) {
                mFaceRect.bottom = mImage.getHeight() - 1;
            }
        } else {
            mExtendHeight = 0;
        }

        if (faceDetectCoords != null) {
            // The array is copied so later edits to the caller's array do not change it;
            // getFaceDetectCoords returns this copy itself.
            mFaceDetectCoords = Arrays.copyOf(faceDetectCoords, faceDetectCoords.length);
        } else {
            mFaceDetectCoords = null;
        }
        mListener = listener;
    }

    @Override
    public Bitmap getKey() {
        return mImage;
    }

    @Override
    public Rect getValue() {
        return mFaceRect;
    }

    @Override
    public Rect setValue(Rect object) {
        // Always throws; the rectangle changes only through trimSize or by mutating the Rect from
        // getValue.
        throw new UnsupportedOperationException("Not support");
    }

    /**
     * Shrinks each side by one pixel, so each call reduces width and height by 2, and repeated
     * calls keep shrinking.
     */
    public void trimSize() {
        mFaceRect.left++;
        mFaceRect.top++;
        mFaceRect.right--;
        mFaceRect.bottom--;
    }

    @Override
    public FaceColorShifterListener getListener() {
        return mListener;
    }

    @Override
    public String toString() {
        return "FaceImageTask [mImage=" + mImage + ", mFaceRect=" + mFaceRect + ", mListener=" + mListener + ", mExtendBottom=" + mExtendHeight + "]";
    }

    public int getExtendHeight() {
        return mExtendHeight;
    }

    public int[] getFaceDetectCoords() {
        return mFaceDetectCoords;
    }

    /**
     * Writes x then y for each landmark from startIndex to endIndex inclusive, at the buffer's
     * current position. Example: offset (10,20), landmark (50,60), factors 0.5 gives (30,40).
     * mFaceDetectCoords must be non-null and hold index 2*endIndex+1, and the buffer needs room
     * for the writes.
     */
    private void readPoint(int startIndex, int endIndex, Point faceRectOffset, float widthFactor, float heightFactor,
                           IntBuffer contourPointsBuffer) {
        // For startIndex 33 and endIndex 34, index runs 66, 68 and stops before 70, reading two
        // points.
        for (int index = startIndex * 2, end = (endIndex + 1) * 2; index < end; index += 2) {
            int tempValue = Math.round((faceRectOffset.x + mFaceDetectCoords[index]) * widthFactor);
            contourPointsBuffer.put(tempValue);

            tempValue = Math.round((faceRectOffset.y + mFaceDetectCoords[index + 1]) * heightFactor);
            contourPointsBuffer.put(tempValue);
        }
    }

    public IntBuffer getFaceContourPointBuffer(Point faceRectOffset, float widthFactor, float heightFactor, int texHeight) {
        // 18 ints hold exactly the 9 points written below: 33, 34, 36, 38, 28, 32, 39, 37, 35.
        IntBuffer contourPointsBuffer = Buffers.newDirectIntBuffer(18);
        ((Buffer) contourPointsBuffer).rewind();

        // The order of these calls sets the order of points in the returned buffer.
        this.readPoint(33, 34, faceRectOffset, widthFactor, heightFactor, contourPointsBuffer);
        this.readPoint(36, 36, faceRectOffset, widthFactor, heightFactor, contourPointsBuffer);
        this.readPoint(38, 38, faceRectOffset, widthFactor, heightFactor, contourPointsBuffer);
        this.readPoint(28, 28, faceRectOffset, widthFactor, heightFactor, contourPointsBuffer);
        this.readPoint(32, 32, faceRectOffset, widthFactor, heightFactor, contourPointsBuffer);
        this.readPoint(39, 39, faceRectOffset, widthFactor, heightFactor, contourPointsBuffer);
        this.readPoint(37, 37, faceRectOffset, widthFactor, heightFactor, contourPointsBuffer);
        this.readPoint(35, 35, faceRectOffset, widthFactor, heightFactor, contourPointsBuffer);

        ((Buffer) contourPointsBuffer).rewind();
        return contourPointsBuffer;
    }

    public IntBuffer getLeftEyeContourPointBuffer(Point faceRectOffset, float widthFactor, float heightFactor) {
        // 8 ints hold the 4 points written below, in the order 2, 3, 1, 4.
        IntBuffer contourPointsBuffer = Buffers.newDirectIntBuffer(8);
        ((Buffer) contourPointsBuffer).rewind();

        this.readPoint(2, 3, faceRectOffset, widthFactor, heightFactor, contourPointsBuffer);
        this.readPoint(1, 1, faceRectOffset, widthFactor, heightFactor, contourPointsBuffer);
        this.readPoint(4, 4, faceRectOffset, widthFactor, heightFactor, contourPointsBuffer);

        ((Buffer) contourPointsBuffer).rewind();
        return contourPointsBuffer;
    }

    public IntBuffer getRightEyeContourPointBuffer(Point faceRectOffset, float widthFactor, float heightFactor) {
        // 8 ints hold the 4 points written below, in the order 6, 8, 7, 9.
        IntBuffer contourPointsBuffer = Buffers.newDirectIntBuffer(8);
        ((Buffer) contourPointsBuffer).rewind();

        this.readPoint(6, 6, faceRectOffset, widthFactor, heightFactor, contourPointsBuffer);
        this.readPoint(8, 8, faceRectOffset, widthFactor, heightFactor, contourPointsBuffer);
        this.readPoint(7, 7, faceRectOffset, widthFactor, heightFactor, contourPointsBuffer);
        this.readPoint(9, 9, faceRectOffset, widthFactor, heightFactor, contourPointsBuffer);

        ((Buffer) contourPointsBuffer).rewind();
        return contourPointsBuffer;
    }

    public IntBuffer getMouthContourPointBuffer(Point faceRectOffset, float widthFactor, float heightFactor) {
        // 8 ints hold the 4 points written below, in the order 19, 21, 20, 22.
        IntBuffer contourPointsBuffer = Buffers.newDirectIntBuffer(8);
        ((Buffer) contourPointsBuffer).rewind();

        this.readPoint(19, 19, faceRectOffset, widthFactor, heightFactor, contourPointsBuffer);
        this.readPoint(21, 21, faceRectOffset, widthFactor, heightFactor, contourPointsBuffer);
        this.readPoint(20, 20, faceRectOffset, widthFactor, heightFactor, contourPointsBuffer);
        this.readPoint(22, 22, faceRectOffset, widthFactor, heightFactor, contourPointsBuffer);

        ((Buffer) contourPointsBuffer).rewind();
        return contourPointsBuffer;
    }

    public Point[] getLeftAndRightHairPoints(Point faceRectOffset, float widthFactor, float heightFactor, int texHeight) {
        // One 2-int buffer is reused; it is rewound before each readPoint so every point is
        // written at index 0.
        IntBuffer contourPointsBuffer = Buffers.newDirectIntBuffer(2);
        Point leftUpPoint = new Point();
        Point rightUpPoint = new Point();
        Point leftDownPoint = new Point();
        Point rightDownPoint = new Point();
        int tempValue;

        // Head (left side)
        // 38
        ((Buffer) contourPointsBuffer).rewind();
        this.readPoint(38, 38, faceRectOffset, widthFactor, heightFactor, contourPointsBuffer);
        ((Buffer) contourPointsBuffer).rewind();
        // Java evaluates arguments left to right, so the first get() gives x and the second gives
        // y.
        leftUpPoint.set(contourPointsBuffer.get(), contourPointsBuffer.get());
        // 39
        ((Buffer) contourPointsBuffer).rewind();
        this.readPoint(39, 39, faceRectOffset, widthFactor, heightFactor, contourPointsBuffer);
        ((Buffer) contourPointsBuffer).rewind();
        rightUpPoint.set(contourPointsBuffer.get(), contourPointsBuffer.get());

        // Both upper y values are replaced by a fixed fraction of texHeight; for example, 300
        // gives round(20.0) = 20.
        leftUpPoint.y = rightUpPoint.y = Math.round(texHeight / 15.0f); // for head
        // 28
        // Calculate new left top point
        ((Buffer) contourPointsBuffer).rewind();
        this.readPoint(28, 28, faceRectOffset, widthFactor, heightFactor, contourPointsBuffer);
        // Moves the left point outward by 32.5% of its horizontal distance to point 28, with a
        // minimum of 3. Example: point 28 at x 140 and leftUp.x 100 gives round(13.0) = 13, so x
        // becomes 87. get(0) is an absolute read, so position does not matter.
        tempValue = Math.max(Math.round((contourPointsBuffer.get(0) - leftUpPoint.x) * 0.325f), 3); // for head
        leftUpPoint.x -= tempValue;
        // 32
        ((Buffer) contourPointsBuffer).rewind();
        this.readPoint(32, 32, faceRectOffset, widthFactor, heightFactor, contourPointsBuffer);
        // This has no minimum, so if point 32 lies right of point 39 the result is negative and
        // moves the point inward.
        tempValue = Math.round((rightUpPoint.x - contourPointsBuffer.get(0)) * 0.325f); // for head
        rightUpPoint.x += tempValue;

        // Shift the lower points 5 pixels left of the upper ones
        leftDownPoint.x = leftUpPoint.x - 5;
        rightDownPoint.x = rightUpPoint.x - 5;

        // Lower points take the y of point 33
        ((Buffer) contourPointsBuffer).rewind();
        this.readPoint(33, 33, faceRectOffset, widthFactor, heightFactor, contourPointsBuffer);
        // The absolute get(1) reads the y just written at index 1.
        leftDownPoint.y = rightDownPoint.y = contourPointsBuffer.get(1);

        return new Point[] { leftUpPoint, rightUpPoint, leftDownPoint, rightDownPoint };
    }
}
