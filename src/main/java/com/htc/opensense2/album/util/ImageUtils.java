/*
 * Counts the frames of a GIF item read through the content resolver. getGifFrameCount checks the
 * item and opens its uri, countGifFrames walks the GIF blocks counting image descriptors, and
 * skipBlocks and skip step over colour tables and data sub-blocks; any exception gives 0.
 */
package com.htc.opensense2.album.util;

import android.content.Context;

import com.htc.album.AlbumUtility.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image file helpers of the gallery.
 */
public class ImageUtils {
    private static final String TAG = "ImageUtils";

    /**
     * The number of frames of a GIF item (its image descriptors); 0 for any other item or an
     * unreadable file.
     */
    public static int getGifFrameCount(Context context, GalleryMedia media) {
        if (context == null || media == null || !media.isGif() || media.getUri() == null) return 0;
        try (InputStream in = new BufferedInputStream(context.getContentResolver().openInputStream(media.getUri()))) {
            return countGifFrames(in);
        } catch (Exception e) {
            Log.w(TAG, "[getGifFrameCount] " + e);
            return 0;
        }
    }

    static int countGifFrames(InputStream in) throws IOException {
        byte[] header = new byte[13];
        if (in.readNBytes(header, 0, 13) < 13 || header[0] != 'G' || header[1] != 'I' || header[2] != 'F') return 0;
        // Bit 7 of the packed byte flags a global colour table of 3 × 2^(n+1) bytes, with n its
        // low three bits; n = 7 skips 768 bytes.
        if ((header[10] & 0x80) != 0) skip(in, 3 * (1 << ((header[10] & 7) + 1)));
        int frames = 0;
        int b;
        // 0x3B is the trailer, 0x21 an extension, 0x2C an image descriptor; any other byte ends
        // the count.
        while ((b = in.read()) != -1 && b != 0x3B) {
            if (b == 0x21) {
                in.read();
                skipBlocks(in);
            } else if (b == 0x2C) {
                byte[] desc = new byte[9];
                if (in.readNBytes(desc, 0, 9) < 9) break;
                if ((desc[8] & 0x80) != 0) skip(in, 3 * (1 << ((desc[8] & 7) + 1)));
                // The LZW minimum code size byte, read before the image's data sub-blocks.
                in.read();
                skipBlocks(in);
                frames++;
            } else {
                break;
            }
        }
        return frames;
    }

    private static void skipBlocks(InputStream in) throws IOException {
        int size;
        while ((size = in.read()) > 0) skip(in, size);
    }

    private static void skip(InputStream in, long n) throws IOException {
        // skipNBytes throws EOFException on a short stream, which getGifFrameCount turns into 0.
        in.skipNBytes(n);
    }
}
