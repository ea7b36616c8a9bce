/*
 * Runs an RGBA image through a native effects engine on the GPU and reads the processed pixels
 * back. The constructor chooses the resource root. If either texture file is missing under the
 * default root, it copies both from raw resources into internal storage, and it switches the root
 * only when both copies succeed. prepare() must run before transform(). It creates the GL helper
 * and the native engine once each, hands the engine the resource root before initializing it, and
 * records the calling thread. transform() and release() log an error when they are called from a
 * different thread.
 */
package com.htc.photoenhancer.vh.htcvheffects;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Log;

import com.htc.photoenhancer.R;
import com.htc.htcvheffects.formats.ColorFormat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class HtcEffect {
    public static final float[] IDENTITY_MATRIX = {
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f
    };

    // pixel data in bitmap is from top to bottom, but in opengl is from bottom to top,
    // if flip internal texture, this matrix should be applied
    public static final float[] FLIP_MATRIX = {
           1.0f, 0.0f, 0.0f, 0.0f,
            0.0f,-1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 1.0f
    };

    public enum BlendingMethod {
        NO_BLENDING, BLEND_SCREEN, BLEND_ADD, BLEND_OVERLAY, BLEND_MULTIPLY
    }

    public enum GrayLevel {
        GRAY_LEVEL_COLORFUL, GRAY_LEVEL_BW
    }

    /**
     * Passed to nativeInit. The enums are stored as ordinals, so reordering their constants
     * changes the values the native side receives. By default all three blending slots and
     * grayLevel are 0, and enabledEffects has only bit 14 set, which is 16384.
     */
    static class FilterInitParameter {
        public FilterInitParameter() {
            for (int i = 0; i < 3; i++)
                blendingMethod[i] = BlendingMethod.NO_BLENDING.ordinal();
            enabledEffects = 1 << 14;
            grayLevel = GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
        }

        int [] blendingMethod = new int[3];
        int enabledEffects;
        int grayLevel;
    }

    public static int IS_MPOV_ON = 0;

    private  static final String TAG = "HtcEffect";

    private NativeEffectsHelper mEffectsNativeHelper;

    private GLHelper mGL;

    private int mProgram;

    /**
     * Stays -1 until prepare() runs, so a release() before any prepare() logs the thread error.
     */
    private long mJavaThreadID = -1;
    private final float[] mMVPMatrix = new float[16];
    private float[] mSTMatrix = IDENTITY_MATRIX;


    /**
     * Four vertices of five floats each, 20 in all, spanning clip space from -1 to 1 with texture
     * coordinates from 0 to 1.
     */
    private final float[] mTriangleVerticesData = {
            // X, Y, Z, U, V
            -1.0f, -1.0f, 0, 0.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 0.f,
            -1.0f,  1.0f, 0, 0.f, 1.f,
            1.0f,  1.0f, 0, 1.f, 1.f,
    };

    /**
     * The constructor may replace this with internal storage.
     */
    private String mResourcesRootPath = "/sdcard/Android/data/com.htc.album/files";
    private String mResourcesInternalPath = null;

    public FilterInitParameter mFilterInitParameter = new FilterInitParameter();
    public int mOutputWidth = 0;
    public int mOutputHeight = 0;
    private boolean mIsFilterStarted = false;
    private boolean mIsTransformStared = false;
    private int mRenderedTexture = 0;

    /**
     * 20 floats times 4 bytes gives an 80-byte direct buffer in native byte order, so GL can read
     * it as is.
     */
    private final FloatBuffer mTriangleVertices = ByteBuffer.allocateDirect(
            mTriangleVerticesData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    public HtcEffect (Context context) {
        // put() leaves the position at the end, so it is rewound to let readers start at the first
        // vertex.
        mTriangleVertices.put(mTriangleVerticesData).position(0);

        mResourcesInternalPath = context.getFilesDir().getAbsolutePath();

        boolean existColorToneFile = isResourcesFilesExist(mResourcesRootPath
                        + "/zero_editor/resources/texture/all_color_tone.tga");
        boolean existColormapFile = isResourcesFilesExist(mResourcesRootPath
                        + "/zero_editor/resources/texture/colormap.tga");
        if (!existColorToneFile || !existColormapFile) {
            boolean result = true;
            // `&=` does not short-circuit, so the second copy is attempted even when the first
            // fails. One failure keeps the old root.
            result &= createResourcesFiles(context, R.raw.all_color_tone,
                    mResourcesInternalPath + "/zero_editor/resources/texture/all_color_tone.tga");
            result &= createResourcesFiles(context, R.raw.colormap,
                    mResourcesInternalPath + "/zero_editor/resources/texture/colormap.tga");
            if (result) {
                Log.d(TAG, "HtcEffect: change resource path");
                setResourcesPath(mResourcesInternalPath);
            }
        }
    }

    /**
     * Each component is built only while its field is null, so repeated calls reuse them. The
     * fixed 1920x1080 size is only initial; transform() resizes the view to its input.
     */
    public void prepare() throws Exception {
        Log.d(TAG, "prepase");
        if (mGL == null) {
            mGL = new GLHelper();
            final int width = 1920, height = 1080;
            mGL.init(width, height);
        }

        if (mEffectsNativeHelper == null) {
            Log.d(TAG, "there is no effect engine, start to create it.");
            mEffectsNativeHelper = new NativeEffectsHelper();
            // A later setResourcesPath call is not forwarded to an engine that already exists.
            mEffectsNativeHelper.nativeSetParameter("Source-file-directory", mResourcesRootPath);
            final int width = 1920, height = 1080;
            mEffectsNativeHelper.nativeInit(width, height, mFilterInitParameter, true);
        }
        mJavaThreadID = Thread.currentThread().getId();
    }

    /**
     * A thread mismatch only logs and does not stop the release. Nulling both helpers lets a later
     * prepare() rebuild them.
     */
    public void release() {
        if (mJavaThreadID != Thread.currentThread().getId()) {
            Log.e(TAG, "HTCEffect release", new IllegalAccessException());
        }
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
        }

        Log.d(TAG, "release");
        if (mEffectsNativeHelper != null) {
            mEffectsNativeHelper.release();
            mEffectsNativeHelper = null;
        }

        if (mGL != null) {
            mGL.release();
            mGL = null;
        }
    }

    /**
     * Uploads use the helper's size after setInput, but the readback uses width and height.
     * resultImage therefore needs at least width*height*4 bytes; for example, 640x480 needs
     * 1,228,800 bytes.
     */
    public void transform(ByteBuffer image, ByteBuffer resultImage, int width, int height)
            throws Exception {

        // Returns without touching resultImage before prepare() or after release().
        if (mGL == null) {
            Log.w(TAG, "there is no GL context, just return.");
            return;
        }

        if (mEffectsNativeHelper == null) {
            Log.w(TAG, "there is no effect engine, just return.");
            return;
        }
        if (mJavaThreadID != Thread.currentThread().getId()) {
            Log.e(TAG, "HTCEffect transform", new IllegalAccessException());
        }

        mGL.setInput(width, height);
        int[] textures = new int[1];
        textures[0] = mGL.createTexture2D(GLES20.GL_RGBA);

        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                mGL.getWidth(), mGL.getHeight(), 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, image);

        mEffectsNativeHelper.changeViewSize(mGL.getWidth(), mGL.getHeight());

        // A new render texture is created for each call and released at the end of the same call,
        // as is the input texture.
        mRenderedTexture = mGL.createTexture2D(GLES20.GL_RGBA);
        mGL.setRenderTarget(mRenderedTexture, mGL.getWidth(), mGL.getHeight());
        // 0 is passed for the third render-target argument.
        mEffectsNativeHelper.setRenderTarget(mGL.getFrameBuffer(), mRenderedTexture, 0);

        // Passes timestamp 0 and index 1.
        mEffectsNativeHelper.render(0, textures[0], mGL.getWidth(), mGL.getHeight(), 1);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, resultImage);
        mGL.releaseTexture(mRenderedTexture);
        mGL.releaseTexture(textures[0]);
    }

    public void setColor(ColorFormat colorType) {
        if (mEffectsNativeHelper == null) {
            Log.w(TAG, "there is no effect engine, just return.");
            return;
        }
        mEffectsNativeHelper.setColor(colorType);
    }

    /**
     * Takes effect only for an engine created by a later prepare().
     */
    public void setResourcesPath(String path) {
        mResourcesRootPath = path;
    }

    public boolean isResourcesFilesExist(String path) {
        File resourcePath = new File(path);
        boolean result = resourcePath.exists();
        Log.d(TAG,"isResourcesFilesExist: " + result);
        return result;
    }

    /**
     * Copies the raw resource in 4096-byte chunks and creates missing parent directories first. An
     * IOException yields false and may leave a partial file behind. Resources.NotFoundException is
     * unchecked, so it propagates instead. The output stream is closed before the input stream.
     */
    public boolean createResourcesFiles (Context context, int rawId, String filePath) {
        Log.d(TAG,"createResourcesFiles");
        BufferedInputStream is = null;
        BufferedOutputStream os = null;

        boolean result = true;
        try {
            Resources r = context.getResources();
            is = new BufferedInputStream(r.openRawResource(rawId), 4096);
            File saveFile = new File(filePath);
            File dir = saveFile.getParentFile();
            // If mkdirs fails, the FileOutputStream constructor throws and the method returns
            // false.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            os = new BufferedOutputStream(new FileOutputStream(saveFile), 4096);

            byte[] buffer = new byte[4096];
            int length;
            // read returns -1 at end of stream, and it may fill less than the buffer, so only
            // length bytes are written.
            while (-1 != (length = is.read(buffer))) {
                os.write(buffer, 0, length);
            }
            os.flush();
        }catch (IOException e) {
            e.printStackTrace();
            result = false;
        }finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
