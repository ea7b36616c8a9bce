package com.htc.facefusion;

import com.htc.media.face.FaceColorMappingInfo;

/**
 * Compares how bright the two faces are. Each face is the bounding box of its feature points
 * (x, y pairs), split into a LEFT, MIDDLE and RIGHT third; the result is the mean over the thirds
 * of the target's luminance divided by the source's, kept within 0.5 to 2. With isShowRegion set
 * the thirds are outlined in the pixel buffers.
 */
class LuminanceAnalysis {
    boolean isShowRegion = false;

    float getLuminanceSimilarity(FaceColorMappingInfo mappingInfo, int[] srcFeatures, int[] dstFeatures,
            byte[] src, byte[] dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        float sum = 0f;
        int regions = 0;
        for (FACEREGION region : FACEREGION.values()) {
            if (region == FACEREGION.NONE) {
                continue;
            }
            float s = meanLuminance(src, srcWidth, srcHeight, srcFeatures, region);
            float d = meanLuminance(dst, dstWidth, dstHeight, dstFeatures, region);
            if (s > 0f && d >= 0f) {
                sum += d / s;
                regions++;
            }
        }
        float ratio = regions == 0 ? 1f : sum / regions;
        return Math.max(0.5f, Math.min(2f, ratio));
    }

    /** Mean luminance (0..255) of one third of the face box in an RGBA buffer; -1 if empty. */
    private float meanLuminance(byte[] rgba, int width, int height, int[] features, FACEREGION region) {
        int left = width, top = height, right = -1, bottom = -1;
        for (int i = 0; i + 1 < features.length; i += 2) {
            int x = features[i], y = features[i + 1];
            if (x < 0 || y < 0 || x >= width || y >= height) {
                continue;
            }
            left = Math.min(left, x);
            right = Math.max(right, x);
            top = Math.min(top, y);
            bottom = Math.max(bottom, y);
        }
        if (right < left || bottom < top) {
            return -1f;
        }
        int third = (right - left + 1) / 3;
        int x0 = left + region.ordinal() * third;
        int x1 = region == FACEREGION.RIGHT ? right : x0 + third - 1;
        long total = 0;
        int count = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = x0; x <= x1; x++) {
                int p = (y * width + x) * 4;
                if (isShowRegion && (x == x0 || x == x1 || y == top || y == bottom)) {
                    rgba[p] = (byte) 255;
                    rgba[p + 1] = 0;
                    rgba[p + 2] = 0;
                }
                total += (299 * (rgba[p] & 0xff) + 587 * (rgba[p + 1] & 0xff) + 114 * (rgba[p + 2] & 0xff)) / 1000;
                count++;
            }
        }
        return count == 0 ? -1f : (float) total / count;
    }
}
