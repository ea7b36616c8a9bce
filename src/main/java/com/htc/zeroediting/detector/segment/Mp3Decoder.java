/*
 * Reads an MP3 file frame by frame with the JLayer bitstream and decoder, and builds a Waveform
 * from one number per frame: the layer III global gain of channel 0, granule 0. Only side info is
 * parsed, so no audio samples are produced. Both decode methods install a JavaLayerUtils hook that
 * serves the decoder's resource lookups from an app resource, and clear it in finally because the
 * hook is global. The first method fills normalized gains through FrameInfo.smooth; the second
 * leaves them unset and copies raw gains and timestamps into Waveform arrays. Either returns null
 * when a caught exception ends decoding.
 */
package com.htc.zeroediting.detector.segment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.htc.zeroediting.R;
import com.htc.zeroediting.util.ViewUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerHook;
import javazoom.jl.decoder.JavaLayerUtils;
import javazoom.jl.decoder.LayerIIIDecoder;

public class Mp3Decoder {
    /**
     * Decodes until the stream ends or the running time reaches endTimeMs; with startMs fixed at 0
     * this caps the duration measured from the file start.
     */
    public Waveform decode(String path, long endTimeMs, final Context context) {
        InputStream inputStream = null;
        try {
            int startMs = 0;
            boolean seeking = true;
            float time = 0;

            File file = new File(path);
            inputStream = new BufferedInputStream(new FileInputStream(file), 8 * 1024);
            Bitstream bitstream = new Bitstream(inputStream);

            Decoder decoder = new Decoder();
            
            // Whatever name is asked for, the hook opens the raw resource R.raw.sfd from the
            // context that ViewUtils.createVideoHighlightContext returns; with no context, or when
            // that package is not found, it returns null.
            JavaLayerHook hook = new JavaLayerHook() {
                @Override
                public InputStream getResourceAsStream(String name) {
                    InputStream stream = null;

                    if (context != null) {
                            try {
                                Context pContext = ViewUtils.createVideoHighlightContext(context);
                                if (pContext != null) {
                                    Resources resource = pContext.getResources();
                                    stream = resource.openRawResource(R.raw.sfd);
                                }    
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                    }
                    
                    return stream;
                }

            };
            
            JavaLayerUtils.setHook(hook);
            boolean done = false;
            int frameCount = 0;
            int shorts = 0;
            int minGain = 1000;
            int maxGain = -1;
            ArrayList<Integer> gains = new ArrayList<Integer>();
            ArrayList<Integer> frameNumbers = new ArrayList<Integer>();
            List<FrameInfo> frames = new ArrayList<FrameInfo>();
            
            while (!done) {
                Header frameHeader = bitstream.readFrame();

                FrameInfo frameInfo = new FrameInfo();
                frameInfo.setFrameNumber(frameCount);
                frames.add(frameInfo);
                frameCount++;

                if (frameHeader == null) {
                    done = true;
                } else {

                    // The duration is added before storing, so each timestamp is the end time of
                    // its frame in milliseconds; at 26 ms per frame the first frame gets 26.
                    time += frameHeader.ms_per_frame();
                    frameInfo.setTimestamp(time);

                    // startMs is 0 and time is never below 0, so seeking clears on the first frame
                    // and every frame is read for its gain.
                    if (time >= startMs) {
                        seeking = false;
                    }

                    if (!seeking) {
                        // The cast requires MPEG layer III frames; other layers would raise a
                        // ClassCastException, which none of the catch blocks handle.
                        LayerIIIDecoder layerIII = (LayerIIIDecoder) decoder.retrieveDecoder(frameHeader, bitstream, frameHeader.layer());
                        LayerIIIDecoder.III_side_info_t sideInfo = layerIII.getSideInfo();
                        int g1 = sideInfo.ch[0].gr[0].global_gain;
                        // A gain of 210 is stored as 0 before min and max are tracked, so 210
                        // never appears in the logged range.
                        if (g1 == 210) g1 = 0;
                        if (minGain > g1) minGain = g1;
                        if (maxGain < g1) maxGain = g1;
                        gains.add(Integer.valueOf(g1));
                        frameInfo.setGain(g1);
                    }

                    // Example: endTimeMs 5000 at 26 ms per frame stops after frame 193, the first
                    // whose end time, 5018, reaches the limit.
                    if (time >= startMs + endTimeMs) {
                        done = true;
                    }
                }
                // closeFrame releases the frame just read so that the next readFrame starts at the
                // following frame.
                bitstream.closeFrame();
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {}
            }

            System.out.println("shorts: " + shorts);
            System.out.println("min gain: " + minGain);
            System.out.println("max gain: " + maxGain);

            // Normalized gains must exist before Waveform's segment passes run, since those passes
            // read them.
            FrameInfo.smooth(frames);

            Waveform waveform = new Waveform(frames);

            return waveform;

        } catch (BitstreamException e) {
            e.printStackTrace();
        } catch (DecoderException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            JavaLayerUtils.setHook(null);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {}
            }
        }
        return null;
    }
    /**
     * Same scan as the first decode, but each timestamp is the frame's start time, no smoothing
     * runs, and the result carries raw gains and timestamps as arrays.
     */
    public Waveform decode(String path, long endTimeMs, final Context context, boolean isForWaveform) {
        InputStream inputStream = null;
        try {
            int startMs = 0;
            boolean seeking = true;
            float time = 0;

            File file = new File(path);
            inputStream = new BufferedInputStream(new FileInputStream(file), 8 * 1024);
            Bitstream bitstream = new Bitstream(inputStream);

            Decoder decoder = new Decoder();
            
            JavaLayerHook hook = new JavaLayerHook() {
                @Override
                public InputStream getResourceAsStream(String name) {
                    InputStream stream = null;

                    if (context != null) {
                            try {
                                Context pContext = ViewUtils.createVideoHighlightContext(context);
                                if (pContext != null) {
                                    Resources resource = pContext.getResources();
                                    stream = resource.openRawResource(R.raw.sfd);
                                }    
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                    }
                    
                    return stream;
                }

            };
            
            JavaLayerUtils.setHook(hook);
            boolean done = false;
            int frameCount = 0;
            int shorts = 0;
            int minGain = 1000;
            int maxGain = -1;
            ArrayList<Integer> gains = new ArrayList<Integer>();
            ArrayList<Integer> frameNumbers = new ArrayList<Integer>();
            List<FrameInfo> frames = new ArrayList<FrameInfo>();
            Waveform waveform;

            long t1 = System.currentTimeMillis();
            
            while (!done) {
                Header frameHeader = bitstream.readFrame();
                // Here the header is checked before a FrameInfo is created, so the list holds one
                // entry per frame read.
                if (frameHeader == null) {
                    done = true;
                } else {
                FrameInfo frameInfo = new FrameInfo();
                frameInfo.setFrameNumber(frameCount);
                frames.add(frameInfo);
                frameCount++;

                    // The timestamp is set before this frame's duration is added, so the first
                    // frame gets 0 and each later frame its start time.
                    frameInfo.setTimestamp(time);
                    // seeking is still true for the first frame and clears only below, so frame 0
                    // is never read for its gain and keeps gain 0.
                    if (!seeking) {
                        LayerIIIDecoder layerIII = (LayerIIIDecoder) decoder.retrieveDecoder(frameHeader, bitstream, frameHeader.layer());
                        LayerIIIDecoder.III_side_info_t sideInfo = layerIII.getSideInfo();
                        int g1 = sideInfo.ch[0].gr[0].global_gain;
                        if (g1 == 210) g1 = 0;
                        if (minGain > g1) minGain = g1;
                        if (maxGain < g1) maxGain = g1;
                        gains.add(Integer.valueOf(g1));
                        frameInfo.setGain(g1);
                    }
                    time += frameHeader.ms_per_frame();
                    if (time >= startMs) {
                        seeking = false;
                    }

                    if (time >= startMs + endTimeMs) {
                        done = true;
                    }
                }
                bitstream.closeFrame();
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {}
            }
            System.out.println("shorts: " + shorts);
            System.out.println("min gain: " + minGain);
            System.out.println("max gain: " + maxGain);
            Log.d("", "[devtrim] decode time cost " + (System.currentTimeMillis() - t1) );
            waveform = new Waveform(frames);
            t1 = System.currentTimeMillis();
            // Copies gains and timestamps into the arrays that Waveform.getGain and getTimeStamp
            // return; before this call those return null.
            waveform.transformFromArrayListToArray();
            Log.d("", "[devtrim] transform time cost " + (System.currentTimeMillis() - t1) );
            
            return waveform;

        } catch (BitstreamException e) {
            e.printStackTrace();
        } catch (DecoderException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ExceptionInInitializerError e) {
            e.printStackTrace();
        } finally {
            // Clearing the global hook keeps later JLayer use from reaching this method's context.
            JavaLayerUtils.setHook(null);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {}
            }
        }
        return null;
    }
    
    private int[] buildIntArray(List<Integer> integers) {
        int[] ints = new int[integers.size()];
        int i = 0;
        for (Integer n : integers) {
            ints[i++] = n;
        }
        return ints;
    }
}
