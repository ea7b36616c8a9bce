/*
 * Tones a video frame's background while keeping the subject. resolveData reads the depth map
 * before playback and returns a DepthMask, which reaches the node inside the input format.
 * prepare, which runs from each transform, compiles the shader for the input's texture type and
 * uploads the mask once per input change. transform then draws the frame with the current filter's
 * tone and the fade strength for its time. mProgram and mMaskTexture live on the GL context; they
 * are rebuilt when mPinChange is set and deleted by release.
 */
package com.htc.htcvheffects;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.htc.videoengine.common.Common;
import com.htc.videoengine.common.VisualFormat;
import com.htc.videoengine.interfaces.IVisualTransformNode;
import com.htc.videoengine.vtransform.ShaderCommon;
import com.htc.videoengine.vtransform.VisualTransformNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Dual-lens effect: the near subject (from the image's depth map) keeps its colours while the
 * background is toned by the current filter, fading in over the first second of the clip. The
 * depth mask comes with the input format under KEY_DATA, made by resolveData(); without it the
 * whole frame is drawn as is.
 */
public class Foregrounder extends VisualTransformNode {
    /**
     * The key under which the input format carries the DepthMask; subclasses can read another key
     * through getDataKey.
     */
    public static final int KEY_DATA = 0xAAAA0001;
    /**
     * The length of the fade in microseconds, which is one second.
     */
    private static final long FADE_US = 1000000;

    /** Background tones (r, g, b) of the filters; a pixel's luminance is multiplied by its tone. */
    private static final float[][] FILTER_TONES = {
            { 1.0f, 1.0f, 1.0f },   // black and white
            { 1.1f, 0.95f, 0.75f }, // sepia
            { 0.7f, 0.85f, 1.15f }, // cold
    };

    /** A depth map reduced to a mask: 255 is the nearest subject, 0 the far background. */
    public static class DepthMask {
        public final ByteBuffer mask;
        public final int width;
        public final int height;

        public DepthMask(byte[] data, int width, int height) {
            // GL reads client data from native memory, hence the direct buffer; rewinding after
            // put lets the upload start at the first byte.
            mask = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder());
            mask.put(data).position(0);
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The mask coordinate takes the quad coordinate with y turned over, so the mask's first row,
     * uploaded at t = 0, lands at the top of the screen. The video frame goes through uSTMatrix
     * instead.
     */
    private static final String VERTEX_SHADER = "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uSTMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "varying vec2 vMaskCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMVPMatrix * aPosition;\n"
            + "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
            + "  vMaskCoord = vec2(aTextureCoord.x, 1.0 - aTextureCoord.y);\n"
            + "}\n";
    /**
     * SAMPLER is a placeholder that prepare replaces with sampler2D or samplerExternalOES. A pixel
     * mixes toward its toned grey by uStrength * (1 - near): with near 0.25 and strength 1 it is
     * 75% toned, and a near value of 1 keeps the original colour.
     */
    private static final String FRAGMENT_BODY = "precision highp float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "varying vec2 vMaskCoord;\n"
            + "uniform SAMPLER sTexture;\n"
            + "uniform sampler2D sMask;\n"
            + "uniform vec3 uTone;\n"
            + "uniform float uStrength;\n"
            + "void main() {\n"
            + "  vec4 color = texture2D(sTexture, vTextureCoord);\n"
            + "  float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n"
            + "  vec3 toned = clamp(luma * uTone, 0.0, 1.0);\n"
            + "  float near = texture2D(sMask, vMaskCoord).r;\n"
            + "  gl_FragColor = vec4(mix(color.rgb, toned, uStrength * (1.0 - near)), 1.0);\n"
            + "}\n";

    /**
     * Four vertices of x, y, z, s, t, drawn as a triangle strip that covers the whole target.
     */
    private final float[] mTriangleVerticesData = {
            -1.0f, -1.0f, 0, 0.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 0.f,
            -1.0f, 1.0f, 0, 0.f, 1.f,
            1.0f, 1.0f, 0, 1.f, 1.f };
    private final FloatBuffer mTriangleVertices;
    /**
     * Stays identity, so the quad fills the target unchanged.
     */
    private final float[] mMVPMatrix = new float[16];

    private int mProgram;
    private boolean mOESProgram;
    private int mMaskTexture;
    private DepthMask mMask;
    private int mCurrentFilter;
    protected String mResourcesPath;

    public Foregrounder() {
        setName("Foregrounder");
        mTriangleVertices = ByteBuffer.allocateDirect(mTriangleVerticesData.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTriangleVertices.put(mTriangleVerticesData).position(0);
        Matrix.setIdentityM(mMVPMatrix, 0);
    }

    /**
     * Reads the dual-lens depth of the image and turns it into a mask, turned upright for a
     * portrait image of width x height. Null when the file has no depth.
     */
    public static DepthMask resolveData(String path, int width, int height) {
        return resolveData(path, width, height, DepthResolver.TYPE_FOREGROUNDER);
    }

    static DepthMask resolveData(String path, int width, int height, int type) {
        byte[] depth = DepthResolver.resolveDualLensDepth(path);
        if (depth == null) {
            return null;
        }
        int depthW = DepthResolver.getResolveDepthWidth();
        int depthH = DepthResolver.getResolveDepthHeight();
        byte[] mask = DepthResolver.preprocessDepth(depth, depthW, depthH, type);
        // A mask that does not hold depthW * depthH bytes is treated as no depth.
        if (mask == null || mask.length < depthW * depthH) {
            return null;
        }
        // A portrait frame with a landscape depth map gets the mask rotated a quarter turn
        // clockwise. With depthW 4 and depthH 3, the pixel at row 0, column 0 goes to index 0 * 3
        // + 2, the end of the first of the new 3-wide rows.
        if (height > width && depthW > depthH) {
            byte[] rotated = new byte[depthW * depthH];
            for (int i = 0; i < depthH; i++) {
                for (int j = 0; j < depthW; j++) {
                    rotated[j * depthH + (depthH - i - 1)] = mask[i * depthW + j];
                }
            }
            // Width and height swap with the rotation.
            return new DepthMask(rotated, depthH, depthW);
        }
        return new DepthMask(mask, depthW, depthH);
    }

    public void setCurrentFilter(int filter) {
        mCurrentFilter = filter;
    }

    public void setResourcesPath(String path) {
        mResourcesPath = path;
    }

    /** The background tone; the index is taken modulo the number of tones. */
    protected float[] getTone() {
        // Filter 4 gives 4 % 3 = 1, the second tone; -1 gives the same tone through the absolute
        // value.
        return FILTER_TONES[Math.abs(mCurrentFilter) % FILTER_TONES.length];
    }

    /** How far the background is toned at time us of the clip: 0 at the start, 1 after the fade. */
    protected float getStrength(long timeUs) {
        // At 250000 us, for example, the strength is 0.25; negative times give 0.
        return Math.max(0f, Math.min(1f, (float) timeUs / FADE_US));
    }

    protected int getDataKey() {
        return KEY_DATA;
    }

    @Override
    public void setInput(int pinID, VisualFormat format) throws Exception {
        if (pinID != 0) {
            throw new Common.CommonException("Pin does not exist", -1);
        }
        // Only texture formats 1 and 2 are accepted; prepare treats 2 as an external OES texture
        // and any other as a 2D texture.
        if (format.getTextureFormat() != 1 && format.getTextureFormat() != 2) {
            throw new Common.CommonException("Texture format does not support", -1);
        }
        super.setInput(pinID, format);
    }

    @Override
    public VisualFormat getOutputFormat() {
        VisualFormat format = super.getOutputFormat();
        // The output takes the size of the target format, not of the input.
        format.setWidth(mTargetFormat.getWidth());
        format.setHeight(mTargetFormat.getHeight());
        return format;
    }

    @Override
    public void prepare() throws Exception {
        // Nothing can be built before an input is set.
        if (mPinTextureMap.get(0) == null) {
            return;
        }
        super.prepare();
        // A new input may bring a new mask and a new texture type. The mask is read again and its
        // old texture is freed so that it is uploaded anew below; the program is deleted only when
        // the sampler type has changed.
        if (mPinChange) {
            Object data = mPinTextureMap.get(0).mVisualFormat.getObject(getDataKey(), null);
            mMask = data instanceof DepthMask ? (DepthMask) data : null;
            if (mMaskTexture != 0) {
                ShaderCommon.releaseTexture(mMaskTexture);
                mMaskTexture = 0;
            }
            boolean oes = mPinTextureMap.get(0).mVisualFormat.getTextureFormat() == 2;
            if (mProgram != 0 && oes != mOESProgram) {
                GLES20.glDeleteProgram(mProgram);
                mProgram = 0;
            }
            mPinChange = false;
        }
        if (mProgram == 0) {
            mOESProgram = mPinTextureMap.get(0).mVisualFormat.getTextureFormat() == 2;
            String fragment = mOESProgram
                    ? "#extension GL_OES_EGL_image_external : require\n" + FRAGMENT_BODY.replace("SAMPLER", "samplerExternalOES")
                    : FRAGMENT_BODY.replace("SAMPLER", "sampler2D");
            mProgram = ShaderCommon.createProgram(VERTEX_SHADER, fragment);
        }
        // Also reached after release or a new input, since both reset the texture id to 0.
        if (mMaskTexture == 0) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            mMaskTexture = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskTexture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Mask rows are one byte a pixel with no padding, so a width that is not a multiple of
            // 4 is still read correctly.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            if (mMask != null) {
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, mMask.width, mMask.height, 0,
                        GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, mMask.mask);
            } else {
                // No depth: everything counts as near, so the frame passes unchanged.
                ByteBuffer near = ByteBuffer.allocateDirect(1);
                near.put(0, (byte) 0xff);
                // A 1x1 texture with edge clamping samples as 255 everywhere.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, 1, 1, 0,
                        GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, near);
            }
            ShaderCommon.checkGLError();
        }
    }

    @Override
    public void transform(long timeUs, IVisualTransformNode.ITargetCallback callback) throws Exception {
        if (mPinTextureMap.get(0) == null) {
            return;
        }
        // prepare runs on each frame, so a changed input takes effect on the next frame drawn.
        prepare();
        callback.setDefaultRenderTarget();
        GLES20.glUseProgram(mProgram);
        ShaderCommon.checkGLError();

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The frame is bound on unit 0 with the target that matches the compiled sampler, and the
        // mask on unit 1.
        GLES20.glBindTexture(mOESProgram ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D,
                mPinTextureMap.get(0).mTextureID);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "sTexture"), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "sMask"), 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        float[] tone = getTone();
        GLES20.glUniform3f(GLES20.glGetUniformLocation(mProgram, "uTone"), tone[0], tone[1], tone[2]);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uStrength"), getStrength(timeUs));
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uMVPMatrix"), 1, false, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uSTMatrix"), 1, false,
                mPinTextureMap.get(0).mTransformMatrix, 0);

        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        mTriangleVertices.position(0);
        // The stride of 20 bytes is 5 floats: the position is read from float 0 of each vertex and
        // the texture coordinate from float 3.
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 20, mTriangleVertices);
        GLES20.glEnableVertexAttribArray(position);
        mTriangleVertices.position(3);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 20, mTriangleVertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        ShaderCommon.checkGLError();
    }

    @Override
    public void release() {
        // Frees the program and the mask texture on the current GL context and zeroes their ids,
        // so a later prepare would build them again.
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
        if (mMaskTexture != 0) {
            ShaderCommon.releaseTexture(mMaskTexture);
            mMaskTexture = 0;
        }
        super.release();
    }
}
