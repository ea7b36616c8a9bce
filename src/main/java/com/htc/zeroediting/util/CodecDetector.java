/*
 * Probes whether the device can run a given number of hardware video decoders at once, optionally
 * alongside one hardware encoder. The constructor builds both formats once: a 1920x1088 AVC decode
 * format, and a 1280x720 AVC encode format at 20 Mbit/s, 30 fps and a key frame every second.
 * detectCodecCapability creates, configures and starts each codec, and counts a failure or a codec
 * named as software as not affordable. It releases the codecs it opened before returning, so each
 * call is a separate test.
 */
package com.htc.zeroediting.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class CodecDetector {
    private static final String DEFAULT_MIME_VALUE = "video/avc";
    private static final int DEFAULT_WIDTH_VALUE = 1920;
    private static final int DEFAULT_HEIGHT_VALUE = 1088;
    private static final long DEFAULT_DURATION_US_VALUE = 3000244;
    private static final int DEFAULT_MAX_INPUT_SIZE_VALUE = 327032;
    
    private static final int DEFAULT_ENCODE_WIDTH_VALUE = 1280;
    private static final int DEFAULT_ENCODE_HEIGHT_VALUE = 720;
    private static final int DEFAULT_ENCODE_BITRATE_VALUE = 20000000;    // 20M
    private static final int DEFAULT_ENCODE_FRAMERATE_VALUE = 30;
    private static final int DEFAULT_IFRAME_INTERVAL = 1;
    
    private MediaCodec[] mCodecs;
    private MediaCodec mEncoder;
    private MediaFormat mFormat = new MediaFormat();
    private MediaFormat mEncodeFormat = new MediaFormat();
    
   public CodecDetector() {
       initMediaFormat();
   }
   
   /**
    * The encoder is tried first, and if it fails no decoder is created. A decoder failure doesn't
    * stop the loop, so later decoders are still tried while earlier ones stay started. This loads
    * all videoClipCounts at once. A count of zero with isEncode false returns true without opening
    * anything, and a negative count throws from the array allocation.
    */
   public boolean detectCodecCapability(int videoClipCounts, boolean isEncode) {
       boolean isCapabilityAffordable = true;
       if (isEncode) {
           String outputMimeType = mEncodeFormat.getString(MediaFormat.KEY_MIME);     // "video/avc"
           try {
               mEncoder = MediaCodec.createEncoderByType(outputMimeType);
               mEncoder.configure(mEncodeFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);      
               mEncoder.start();
               // getName needs API 18, so on older devices only creation, configure and start
               // failures count.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                   String encoderName = mEncoder.getName();
                   if (encoderName.indexOf("OMX.google") >= 0) {
                       throw new RuntimeException("SW encoder detected");
                   }
               }
           } catch(Exception e) {
               e.printStackTrace();
               isCapabilityAffordable = false;
           }
       }
       
       // Bails out before any decoder is created, releasing the encoder that was opened.
       if (isCapabilityAffordable == false) {
           release();
           return isCapabilityAffordable;
       }
       
       mCodecs = new MediaCodec[videoClipCounts];
       for (int i = 0; i < videoClipCounts; i++) {
           try {
               mCodecs[i] = MediaCodec.createDecoderByType(mFormat.getString(MediaFormat.KEY_MIME));
               mCodecs[i].configure(mFormat, null, null, 0);
               mCodecs[i].start();
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                   String decoderName = mCodecs[i].getName();
                   if (decoderName.indexOf("OMX.google") >= 0) {
                       throw new RuntimeException("SW decoder detected");
                   }
               }
           } catch (Exception e) {
               e.printStackTrace();
               isCapabilityAffordable = false;
           }
       }
       
       release();                    
       return isCapabilityAffordable;
   }

    private void initMediaFormat() {
        if (mFormat != null) {
            mFormat.setString(MediaFormat.KEY_MIME, DEFAULT_MIME_VALUE);
            mFormat.setInteger(MediaFormat.KEY_WIDTH, DEFAULT_WIDTH_VALUE);
            mFormat.setInteger(MediaFormat.KEY_HEIGHT,DEFAULT_HEIGHT_VALUE);                      
            mFormat.setLong(MediaFormat.KEY_DURATION, DEFAULT_DURATION_US_VALUE);             
            mFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, DEFAULT_MAX_INPUT_SIZE_VALUE);
            
            ByteBuffer byteBufferSPS = ByteBuffer.allocate(14);
            byte[] byteSPS = {};
            byteBufferSPS.put(byteSPS);
            ((Buffer) byteBufferSPS).position(0);
            mFormat.setByteBuffer("", byteBufferSPS);

            ByteBuffer byteBufferPPS = ByteBuffer.allocate(9);
            byte[] bytePPS = {};

            byteBufferPPS.put(bytePPS);
            ((Buffer) byteBufferPPS).position(0);
            mFormat.setByteBuffer("", byteBufferPPS);
            
            // Encoder input is declared as YUV420 semi-planar; if configure rejects these
            // settings, the probe reports the device as not affordable.
            mEncodeFormat = MediaFormat.createVideoFormat(DEFAULT_MIME_VALUE, DEFAULT_ENCODE_WIDTH_VALUE, DEFAULT_ENCODE_HEIGHT_VALUE);
            mEncodeFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            mEncodeFormat.setInteger(MediaFormat.KEY_BIT_RATE, DEFAULT_ENCODE_BITRATE_VALUE);
            mEncodeFormat.setInteger(MediaFormat.KEY_FRAME_RATE, DEFAULT_ENCODE_FRAMERATE_VALUE);
            mEncodeFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, DEFAULT_IFRAME_INTERVAL);
        }
    }
    
    /**
     * Stop and release are guarded separately, so a failed stop still lets release run.
     */
    private void releaseCodec(MediaCodec codec) {
        try {
            codec.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            codec.release();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Nulls the decoder array so the next call starts fresh. Each entry goes to releaseCodec,
     * whose catches absorb errors from entries that were never opened.
     */
    private void release() {
        if (mCodecs != null) {
            int codecLength = mCodecs.length;
            for (int i = 0; i < codecLength; i++) {
                releaseCodec(mCodecs[i]);
            }
            mCodecs = null;
        }

        if (mEncoder != null) {
            releaseCodec(mEncoder);
        }
    }
}
