/*
 * Finds faces in a YUV frame and orders them left to right, rescales face lists, and aligns one
 * frame's face list with a base frame's list so that the same index means the same face in both.
 * It also removes faces found as real in only one frame, and turns FaceRect lists into plain Rect
 * lists. The methods are static, share no state, and either return new lists or edit the lists
 * passed in. removeSingleReslutFace reads each frame's list with the first frame's face index, so
 * it needs lists that makeupFaceRectList has already aligned. GroupShotController hands the output
 * of convertTo2DimensionRectList to the Seamless engine.
 */
package com.htc.liveretouch.groupretouch.controller;

import android.graphics.Rect;
import android.util.Log;

import com.htc.PhotoEffect.FaceInfo;
import com.htc.PhotoEffect.PhotoEffect;
import com.htc.liveretouch.groupretouch.model.FaceRect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * This clsss is for face detection controller.
 *
 */
public class FaceDetectController {

    /**
     * To get the Face Rect List with input frame YUV image
     * @param byteBufer the frame YUV image
     * @param width the image width
     * @param height the image height
     * @return the Face Rect List
     */
    public static ArrayList<FaceRect> getFaceRectList(byte[] byteBufer, int width, int height) {
        // Stays null only when the buffer is null; a non-null buffer always gives a list, which
        // may be empty when no face is found.
        ArrayList<FaceRect> faceRectList = null;
        if (byteBufer != null) {
            long faceDetectCost = System.currentTimeMillis();
            faceRectList = new ArrayList<FaceRect>();
            Log.d("FaceDetectController", "getFaceRectList() - imageBufer size:" + byteBufer.length);
            PhotoEffect mPhotoEffect = new PhotoEffect();

            // The return code is only logged; the faces come from the result count and the result
            // array read below.
            int result = mPhotoEffect.PhotoEffectDetection(byteBufer, width, height, 1, 1);
            Log.d("FaceDetectController", "getFaceRectList() - result after photoEffect:" + result);

            int nResultCount = mPhotoEffect.getDetectionResultCount();
            Log.d("FaceDetectController", "getFaceRectList() - nResultCount:" + nResultCount);

            FaceInfo[] faceInfo = mPhotoEffect.getDetectionResult();
            // Both the count and the array must report faces, but the loop then walks the whole
            // array length rather than nResultCount.
            if (faceInfo != null && nResultCount > 0) {
                for (int index = 0; index < faceInfo.length; index++) {
                    Rect mFaceRect = new Rect();
                    // The two corner points, top-left and bottom-right, become the four edges of
                    // an android Rect in image pixel coordinates.
                    mFaceRect.left = faceInfo[index].mPTLeftToTop.GetPointX();
                    mFaceRect.right = faceInfo[index].mPTRightToBottom.GetPointX();
                    mFaceRect.top = faceInfo[index].mPTLeftToTop.GetPointY();
                    mFaceRect.bottom = faceInfo[index].mPTRightToBottom.GetPointY();
                    faceRectList.add(new FaceRect(mFaceRect));
                }
            }

            // Sorting here gives every frame's list the same left-to-right order, so the lists can
            // be compared index by index.
            sortRectList(faceRectList);
            // The detector is created and closed within each call, so nothing carries over between
            // frames.
            mPhotoEffect.closePhotoEffect();
            faceDetectCost = System.currentTimeMillis() - faceDetectCost;
            Log.v("FaceDetectController", "Performance - face detect cost : " + faceDetectCost + "ms");
        }
        return faceRectList;
    }

    /**
     * To sort the Face Rect List
     * @param faceRectList the face rect list needs to be sort
     */
    private static void sortRectList(ArrayList<FaceRect> faceRectList) {
        // Sorts by left edge, smallest first; equal left edges sort by top, with the smaller or
        // equal top first, so ties never compare as equal. Example: lefts 120 and 40 put the face
        // at 40 first, and two faces at left 40 with tops 10 and 90 go 10 then 90. A null on
        // either side is put first.
        Collections.sort(faceRectList, new Comparator<FaceRect>() {
            @Override
            public int compare(FaceRect lFacerect, FaceRect rFaceRect) {
                if (lFacerect == null || rFaceRect == null) {
                    return -1;
                }
                if (lFacerect.getRect().left > rFaceRect.getRect().left) {
                    return 1;
                } else if (lFacerect.getRect().left < rFaceRect.getRect().left) {
                    return -1;
                } else {
                    if (lFacerect.getRect().top <= rFaceRect.getRect().top) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            }
        });
    }

    /**
     * To get New Face Rect List according to ratio
     * @param ratio the image scale ratio
     * @param resultFaceRectList the input original face rect list
     * @return the result face rect list
     */
    public static ArrayList<FaceRect> getFaceRectListByScale(float ratio, ArrayList<FaceRect> resultFaceRectList) {
        // Returns null for a null or empty input, otherwise a new list of new Rects, so the input
        // list and its rects are not changed.
        ArrayList<FaceRect> faceRectList = null;
        if (resultFaceRectList == null || resultFaceRectList.size() == 0) {
            // do nothing
        } else {
            long faceDetectCost = System.currentTimeMillis();
            faceRectList = new ArrayList<FaceRect>();
            for (int index = 0; index < resultFaceRectList.size(); index++) {
                // Null entries, and entries whose rect is null, are skipped, so the result can be
                // shorter than the input and later indices move down.
                if (resultFaceRectList.get(index) == null)
                    continue;
                Rect mFaceRect = resultFaceRectList.get(index).getRect();
                if (mFaceRect != null) {
                    Rect mNewFaceRect = new Rect();
                    // Each edge is multiplied by the ratio and then cut toward zero by the int
                    // cast; with a ratio of 0.5, a left edge of 101 becomes 50.
                    mNewFaceRect.left = (int) (mFaceRect.left * ratio);
                    mNewFaceRect.top = (int) (mFaceRect.top * ratio);
                    mNewFaceRect.right = (int) (mFaceRect.right * ratio);
                    mNewFaceRect.bottom = (int) (mFaceRect.bottom * ratio);
                    faceRectList.add(new FaceRect(mNewFaceRect));
                }
            }
            faceDetectCost = System.currentTimeMillis() - faceDetectCost;
            Log.v("FaceDetectController", "Performance - face detect by scale cost : " + faceDetectCost + "ms");
        }
        return faceRectList;
    }

    /**
     * To get the result Face Rect List from base frame Face Rect List and target frame Face Rect List
     * @param baseFrameFaceRectList the face Rect List of base frame
     * @param targetFaceRectList the face Rect List of target frame
     */
    public static void makeupFaceRectList(ArrayList<FaceRect> baseFrameFaceRectList, ArrayList<FaceRect> targetFaceRectList) {
        // Edits targetFaceRectList in place and returns nothing; if either list is null, it only
        // logs a warning.
        if (baseFrameFaceRectList == null) {
            Log.w("FaceDetectController", "baseFrameFaceRectList is null");
        } else if (targetFaceRectList == null) {
            Log.w("FaceDetectController", "targetFaceRectList is null");
        } else {
            Log.v("FaceDetectController", "makeupFaceRectList() -baseFrameFaceRectList.size:" + baseFrameFaceRectList.size());
            Log.v("FaceDetectController", "makeupFaceRectList() -before targetFaceRectList.size   :" + targetFaceRectList.size());
            long makeupFaceRectList = System.currentTimeMillis();

            // Step one removes every target face that matches no base face; the index that
            // isSimilarInside returns is only checked for a negative value.
            int index = 0;
            while (index < targetFaceRectList.size()) {
                FaceRect targetFaceRect = targetFaceRectList.get(index);
                int res = isSimilarInside(targetFaceRect, baseFrameFaceRectList);
                Log.v("FaceDetectController", "makeupFaceRectList() - similarIndex:" + res);
                if (res < 0) {
                    // remove shifts the next entry into this slot, so index moves forward only
                    // when nothing was removed.
                    targetFaceRectList.remove(index);
                } else {
                    index++;
                }
            }
            Log.v("FaceDetectController", "makeupFaceRectList() -after targetFaceRectList.size   :" + targetFaceRectList.size());

            // Step two walks the base faces in order. Where the target at the same index is not
            // similar, a copy of the base rect marked fake is inserted there. Example: base
            // [A,B,C] and filtered target [A',C']; B does not match C', so the list becomes
            // [A',fakeB,C'], and C' then matches C at index 2.
            if (baseFrameFaceRectList.size() > targetFaceRectList.size()) {
                for (int faceIndex = 0; faceIndex < baseFrameFaceRectList.size(); faceIndex++) {
                    if (baseFrameFaceRectList.get(faceIndex) != null) {
                        Rect baseFrameFaceRect = baseFrameFaceRectList.get(faceIndex).getRect();
                        // Only this branch can run out of target entries. The base face then has
                        // no partner, so a fake copy is appended at the end.
                        if (faceIndex >= targetFaceRectList.size()) {
                            Log.v("FaceDetectController", "makeupFaceRectList() +add - add fake face @ last");
                            targetFaceRectList.add(new FaceRect(baseFrameFaceRect, true));
                        } else {
                            if (targetFaceRectList.get(faceIndex) == null)
                                continue;
                            if (isSimilarRect(baseFrameFaceRect, targetFaceRectList.get(faceIndex).getRect())) {

                            } else {
                                Log.v("FaceDetectController", "makeupFaceRectList() +add - add fake face(" + faceIndex + ")");
                                // Inserting at faceIndex pushes the unmatched target to the right,
                                // so it can still pair with a later base face on a following pass.
                                targetFaceRectList.add(faceIndex, new FaceRect(baseFrameFaceRect, true));
                            }
                        }
                    }
                }
                // Cuts trailing extras, so the target is never longer than the base list; a null
                // base entry adds nothing, so the target can end up shorter.
                while (targetFaceRectList.size() > baseFrameFaceRectList.size()) {
                    targetFaceRectList.remove(targetFaceRectList.size() - 1);
                }
            } else if (baseFrameFaceRectList.size() <= targetFaceRectList.size()) {
                // Here the target starts at least as long as the base list, and inserts only make
                // it longer, so get(faceIndex) stays in range with no append case.
                for (int faceIndex = 0; faceIndex < baseFrameFaceRectList.size(); faceIndex++) {
                    if (baseFrameFaceRectList.get(faceIndex) != null) {
                        Rect baseFrameFaceRect = baseFrameFaceRectList.get(faceIndex).getRect();
                        if (targetFaceRectList.get(faceIndex) == null)
                            continue;
                        if (isSimilarRect(baseFrameFaceRect, targetFaceRectList.get(faceIndex).getRect())) {

                        } else {
                            Log.v("FaceDetectController", "makeupFaceRectList() -minus - add fake face(" + faceIndex + ")");
                            targetFaceRectList.add(faceIndex, new FaceRect(baseFrameFaceRect, true));
                        }
                    }
                }
                while (targetFaceRectList.size() > baseFrameFaceRectList.size()) {
                    targetFaceRectList.remove(targetFaceRectList.size() - 1);
                }
            }
            makeupFaceRectList = System.currentTimeMillis() - makeupFaceRectList;
            Log.v("FaceDetectController", "Performance - makeupFaceRectList cost : " + makeupFaceRectList + "ms");
        }
    }

    /**
     * To check if the input targetFaceRect is inside the base frame Face Rect List
     * @param targetFaceRect the input face rect to be checked
     * @param baseFrameFaceRectList the base frame face Rect List(check source)
     * @return the index of the similar face rect, or -1 if none
     */
    private static int isSimilarInside(FaceRect targetFaceRect, ArrayList<FaceRect> baseFrameFaceRectList) {
        if (targetFaceRect == null) {
            Log.w("FaceDetectController", "isSimilarInside() - faceRect is null");
            return -1;
        }
        if (baseFrameFaceRectList == null) {
            Log.w("FaceDetectController", "isSimilarInside() - baseFrameFaceRectList is null");
            return -1;
        }
        // Scans in order and returns the first base index whose rect is similar, skipping null
        // entries.
        for (int index = 0; index < baseFrameFaceRectList.size(); index++) {
            if (baseFrameFaceRectList.get(index) == null)
                continue;
            Rect rect = baseFrameFaceRectList.get(index).getRect();
            if (isSimilarRect(rect, targetFaceRect.getRect())) {
                return index;
            }
        }
        return -1;
    }

    /**
     * To check if the input rect1 is similar with rect2
     * @param rect1 the face rect 1 to be checked
     * @param rect2 the face rect 2 to be checked
     */
    private static boolean isSimilarRect(Rect rect1, Rect rect2) {
        boolean res = false;
        if (rect1 == null || rect2 == null) {
            return res;
        } else {
            // Both tolerances come only from rect1, so swapping the arguments can change the
            // answer. The centers must differ by less than a fifth of rect1's width and height,
            // and the sizes by less than a quarter. Example: for a 100x80 rect1, the center limits
            // are 20 and 16 and the size limits 25 and 20. A rect2 whose center is off by 15 and
            // 10 and that measures 110x70 passes.
            int threshold_w = rect1.width() / 5;
            // Below 5 pixels in a dimension, the limit is 0, and the strict < test then rejects
            // every rect.
            int threshold_h = rect1.height() / 5;
            int threshold_r_w = rect1.width() / 4;
            int threshold_r_h = rect1.height() / 4;
            int center_x1 = rect1.centerX();
            int center_y1 = rect1.centerY();
            int center_x2 = rect2.centerX();
            int center_y2 = rect2.centerY();
            if (Math.abs(center_x1 - center_x2) < threshold_w
                    && Math.abs(center_y1 - center_y2) < threshold_h) {
                int width1 = rect1.width();
                int height1 = rect1.height();
                int width2 = rect2.width();
                int height2 = rect2.height();
                if (Math.abs(width1 - width2) < threshold_r_w
                        && Math.abs(height1 - height2) < threshold_r_h) {
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * To remove the face, which can only detect once, from the array of all frames face rect list
     * @param sourceFaceRectList the array of all frames face rect list
     * @return the face count left in the first frame
     */
    public static int removeSingleReslutFace(ArrayList<ArrayList<FaceRect>> sourceFaceRectList) {
        int faceCount = 0;
        // A null or empty outer list, or a null first frame, returns 0 and changes nothing.
        if (sourceFaceRectList == null || sourceFaceRectList.size() < 1 || sourceFaceRectList.get(0) == null) {
            Log.w("FaceDetectController", "removeSingleReslutFace() - sourceFaceRectList is null");
        } else {
            long removeSingleReslutFace = System.currentTimeMillis();
            // The first frame's list sets how many face slots there are; each other non-null frame
            // list is read at the same index i, so it must be at least that long.
            faceCount = sourceFaceRectList.get(0).size();
            Log.w("FaceDetectController", "removeSingleReslutFace() - before - face count:" + faceCount);
            for (int i = 0; i < sourceFaceRectList.get(0).size();) {
                // Counts the frames where slot i is non-null and not fake. Example: with 4 frames,
                // a face that is real only in frame 3 counts 1 and is removed from all four lists
                // at once, which keeps indices aligned across frames.
                int trueResultCount = 0;
                for (int j = 0; j < sourceFaceRectList.size(); j++) {
                    if (sourceFaceRectList.get(j) == null)
                        continue;
                    if (sourceFaceRectList.get(j).get(i) == null)
                        continue;
                    if (!sourceFaceRectList.get(j).get(i).isFake()) {
                        trueResultCount++;
                    }
                }
                Log.w("FaceDetectController", "removeSingleReslutFace() -faceIndex:" + i + ", trueCount:" + trueResultCount);
                if (trueResultCount <= 1) {
                    Log.w("FaceDetectController", "removeSingleReslutFace() - remove faceIndex:" + i);
                    for (int j = 0; j < sourceFaceRectList.size(); j++) {
                        if (sourceFaceRectList.get(j) == null)
                            continue;
                        sourceFaceRectList.get(j).remove(i);
                    }
                } else {
                    // i moves forward only when nothing was removed, because removing slot i
                    // shifts the next face into it.
                    i++;
                }
            }
            // Returns the first frame's face count after removal.
            faceCount = sourceFaceRectList.get(0).size();
            Log.w("FaceDetectController", "removeSingleReslutFace() - after - face count:" + faceCount);
            removeSingleReslutFace = System.currentTimeMillis() - removeSingleReslutFace;
            Log.v("FaceDetectController", "Performance - removeSingleReslutFace cost : " + removeSingleReslutFace + "ms");
        }
        return faceCount;
    }

    /**
     * To convert array of all frames face rect list to 2 dimension rect list
     * @param sourceFaceRectList the array of all frames face rect list
     */
    public static ArrayList<ArrayList<Rect>> convertTo2DimensionRectList(ArrayList<ArrayList<FaceRect>> sourceFaceRectList) {
        ArrayList<ArrayList<Rect>> resultFaceRectList = null;
        if (sourceFaceRectList == null) {
            Log.w("FaceDetectController", "convertTo2DimensionRectList() - sourceFaceRectList is null");
        } else {
            resultFaceRectList = new ArrayList<ArrayList<Rect>>();
            // Keeps frame order and frame count; a null frame list becomes a null entry rather
            // than being dropped.
            for (int index = 0; index < sourceFaceRectList.size(); index++) {
                ArrayList<FaceRect> rectlist = sourceFaceRectList.get(index);
                ArrayList<Rect> subrectlist = convertToRectList(rectlist);
                resultFaceRectList.add(subrectlist);
            }
        }
        return resultFaceRectList;
    }

    /**
     * To convert face rect list to rect list
     * @param sourceFaceRectList the face rect list
     */
    private static ArrayList<Rect> convertToRectList(ArrayList<FaceRect> sourceFaceRectList) {
        ArrayList<Rect> resultFaceRectList = null;
        if (sourceFaceRectList == null) {
            Log.w("FaceDetectController", "convertToRectList() - sourceFaceRectList is null");
        } else {
            // One Rect per FaceRect, in the same order, taken from getRect.
            resultFaceRectList = new ArrayList<Rect>();
            for (int index = 0; index < sourceFaceRectList.size(); index++) {
                FaceRect facerect = sourceFaceRectList.get(index);
                resultFaceRectList.add(facerect.getRect());
            }
        }
        return resultFaceRectList;
    }
}
