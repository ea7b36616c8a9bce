/*
 * Blurs a single input texture with a separable Gaussian kernel in two GPU passes. prepare builds
 * two shader programs, an intermediate 2D texture the size of the input, and horizontal and
 * vertical offset tables scaled by mBlur. It rebuilds them whenever the inherited mPinChange flag
 * is set. transform draws a full-screen quad with the first program and the horizontal offsets
 * into the intermediate texture. It then draws a second quad with the second program and the
 * vertical offsets, reading that texture and writing to the caller's default render target. A
 * nonzero mPass0Program stands for both programs and the intermediate texture existing, and every
 * method that touches them issues GLES20 calls, so a current GL context is needed.
 */
package com.htc.videoengine.vtransform;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.htc.videoengine.common.Common;
import com.htc.videoengine.common.VisualFormat;
import com.htc.videoengine.interfaces.ITransformNode;
import com.htc.videoengine.interfaces.IVisualTransformNode;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Blur extends VisualTransformNode {
    /**
     * Default for mSTMatrix, so the second pass samples the intermediate texture with unchanged
     * coordinates unless setSTMatrix supplies another matrix.
     */
    private static final float[] IDENTITY_MATRIX = { 1.0f, 0.0f, 0.0f, 0.0f,
        0.0f, 1.0f, 0.0f, 0.0f,
        0.0f, 0.0f, 1.0f, 0.0f,
        0.0f, 0.0f, 0.0f, 1.0f };

    /**
     * Kernel weights: index 7 is the centre tap and indices 0..6 run from the outermost tap
     * inward, each used on both sides. 2 * (0.008847 + ... + 0.127325) = 2 * 0.432701 = 0.865402,
     * and adding 0.134598 gives 1.0, so a flat region keeps its brightness.
     */
    private static final float[] GAUSSIAN = {
        0.008847f, 0.018216f, 0.033562f, 0.055335f,
        0.081638f, 0.107778f, 0.127325f, 0.134598f
    };

    /**
     * Reset to identity before each pass, so quad positions reach clip space unchanged.
     */
    private final float[] mMVPMatrix = new float[16];
    /**
     * Texture-coordinate transform for the second pass only; setSTMatrix replaces this reference
     * with the caller's array rather than copying it.
     */
    private float[] mSTMatrix = IDENTITY_MATRIX;
    private int mPass0Program;
    private int mPass1Program;
    /**
     * Interleaved x, y, z, u, v per vertex, four corners in triangle-strip order. Positions cover
     * all of normalized device coordinates and texture coordinates span 0..1, so one draw fills
     * the target with the whole source.
     */
    private final float[] mTriangleVerticesData = {
            -1.0f, -1.0f, 0, 0.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 0.f,
            -1.0f, 1.0f, 0, 0.f, 1.f,
            1.0f, 1.0f, 0, 1.f, 1.f,
    };
    /**
     * Intermediate texture sized like the input: the render target of the first pass and the
     * sampled source of the second.
     */
    private int mTexture;
    /**
     * Seven vec2 offsets with only x set, for distances -7..-1 steps; the shaders negate them to
     * get the +1..+7 taps.
     */
    private final float[] mPixelStepH = new float[14];
    private final float[] mPixelStepV = new float[14];
    /**
     * Multiplies the tap spacing; at 1.0 neighbouring taps are 4 texels apart.
     */
    private float mBlur = 1.0f;

    /**
     * Re-queried from whichever program is about to draw, so each value is only valid for the
     * program used last.
     */
    private int maPositionHandle;
    private int maTextureHandle;
    private int muMVPMatrixHandle;
    private int muSTMatrixHandle;
    private int muPixelShiftHandle;
    private int muGaussianHandle;
    /**
     * Set once transform has run past its skip check; a still input is not redrawn after that.
     */
    private boolean mProcessed = false;

    /**
     * Direct buffer in native byte order, as glVertexAttribPointer needs for client-side vertex
     * data.
     */
    private final FloatBuffer mTriangleVertices;

    public Blur() {
        setName("Blur");

        // 20 floats at 4 bytes each gives an 80-byte buffer, filled and rewound to position 0 on
        // the next line.
        mTriangleVertices = ByteBuffer.allocateDirect(
            mTriangleVerticesData.length * 4).order(
            ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mTriangleVertices.put(mTriangleVerticesData)).position(0);
    }

    /**
     * Takes effect on the next transform and is used only for the second pass. The array must hold
     * at least 16 floats because glUniformMatrix4fv reads 16 from offset 0.
     */
    public void setSTMatrix(float[] stMatrix) {
        mSTMatrix = stMatrix;
    }

    /**
     * Fills the offset tables consumed by the shaders' u_fPixelShift[7], with even indices holding
     * x and odd indices y. For example, width 1280 and blur 1.0 give a step of 4/1280 = 0.003125,
     * so the horizontal entries run from -0.021875 to -0.003125, i.e. -28 to -4 texels. With the
     * mirrored taps the kernel spans ±28 texels in steps of 4.
     */
    private void setupPixelStep(float fPixelStepX, float fPixelStepY) {

        mPixelStepH[0] = -7.0f * fPixelStepX; mPixelStepH[1] = 0.0f;
        mPixelStepH[2] = -6.0f * fPixelStepX; mPixelStepH[3] = 0.0f;
        mPixelStepH[4] = -5.0f * fPixelStepX; mPixelStepH[5] = 0.0f;
        mPixelStepH[6] = -4.0f * fPixelStepX; mPixelStepH[7] = 0.0f;
        mPixelStepH[8] = -3.0f * fPixelStepX; mPixelStepH[9] = 0.0f;
        mPixelStepH[10] = -2.0f * fPixelStepX; mPixelStepH[11] = 0.0f;
        mPixelStepH[12] = -1.0f * fPixelStepX; mPixelStepH[13] = 0.0f;

        // Same layout for the vertical pass, with x fixed at zero and y scaled by the height-based
        // step.
        mPixelStepV[0] = 0.0f; mPixelStepV[1] = -7.0f * fPixelStepY;
        mPixelStepV[2] = 0.0f; mPixelStepV[3] = -6.0f * fPixelStepY;
        mPixelStepV[4] = 0.0f; mPixelStepV[5] = -5.0f * fPixelStepY;
        mPixelStepV[6] = 0.0f; mPixelStepV[7] = -4.0f * fPixelStepY;
        mPixelStepV[8] = 0.0f; mPixelStepV[9] = -3.0f * fPixelStepY;
        mPixelStepV[10] = 0.0f; mPixelStepV[11] = -2.0f * fPixelStepY;
        mPixelStepV[12] = 0.0f; mPixelStepV[13] = -1.0f * fPixelStepY;
    }

    /**
     * Accepts only pin 0. Texture format 1 is sampled as GL_TEXTURE_2D and must be GL_RGB; format
     * 2 is sampled as an external OES texture with no pixel-format check. Any other case throws
     * CommonException with code -1 before the base class records the input.
     */
    @Override
    public void setInput(final int pinID, final VisualFormat format) throws Exception {
        if (pinID != 0) {
            throw new Common.CommonException("Pin does not exist", -1);
        } else if (format.getTextureFormat() != 1 &&
                   format.getTextureFormat() != 2) {
            throw new Common.CommonException("Texture format does not support", -1);
        } else if (format.getTextureFormat() == 1 &&
                   format.getPixelFormat() != GLES20.GL_RGB) {
            throw new Common.CommonException("Pixel format does not support", -1);
        } else {
            super.setInput(pinID, format);
        }
    }

    /**
     * Reports the input's size, rotation, still flag and property 65535 unchanged, since blurring
     * keeps the frame geometry; with no input connected it reports 0x0.
     */
    @Override
    public VisualFormat getOutputFormat() {
        VisualFormat format = super.getOutputFormat();

        if (mPinTextureMap.get(0) != null) {
            format.setWidth(mPinTextureMap.get(0).mVisualFormat.getWidth());
            format.setHeight(mPinTextureMap.get(0).mVisualFormat.getHeight());
            format.setRotation(mPinTextureMap.get(0).mVisualFormat.getRotation());
            format.setStill(mPinTextureMap.get(0).mVisualFormat.getStill());
            // Forwarded so downstream nodes see the same flag; in prepare this flag also turns the
            // blur off.
            format.setProperty(65535, mPinTextureMap.get(0).mVisualFormat.getBoolean(65535, false));
        } else {
            format.setWidth(0);
            format.setHeight(0);
        }

        return format;
    }

    /**
     * Does nothing until pin 0 has an input. Resource teardown on a pin change must come before
     * the creation block, which only runs while mPass0Program is 0.
     */
    @Override
    public void prepare() throws Exception {
        if (mPinTextureMap.get(0) != null) {
            super.prepare();

            if (mPinChange) {
                // With the flag set, every offset becomes zero, so all 15 taps sample the centre
                // texel. Because the weights sum to 1, the output then equals the input.
                float actualBlur = mBlur;

                if (mPinTextureMap.get(0).mVisualFormat.getBoolean(65535, false)) {
                    actualBlur = 0.0f;
                }

                // Frees the old programs and texture so the creation block below rebuilds them,
                // with the intermediate texture at the new input size.
                if (mPass0Program != 0) {
                    GLES20.glDeleteProgram(mPass0Program);
                    mPass0Program = 0;
                    GLES20.glDeleteProgram(mPass1Program);
                    mPass1Program = 0;
                    ShaderCommon.releaseTexture(mTexture);
                    mTexture = 0;
                }

                // Skips the step update for a zero-size input, avoiding division by zero; the
                // tables then keep their previous values.
                if (mPinTextureMap.get(0).mVisualFormat.getHeight() != 0 &&
                    mPinTextureMap.get(0).mVisualFormat.getWidth() != 0) {
                    setupPixelStep(4.0f * actualBlur / mPinTextureMap.get(0).mVisualFormat.getWidth(),
                                   4.0f * actualBlur / mPinTextureMap.get(0).mVisualFormat.getHeight());
                }

                // Cleared here so the rebuild happens once per change; transform also reads this
                // flag to decide whether a still frame can be skipped.
                mPinChange = false;
            }

            // Resources are created lazily and never for a zero-size input; transform drops such
            // frames afterwards.
            if (mPass0Program == 0 &&
                mPinTextureMap.get(0).mVisualFormat.getWidth() != 0 &&
                mPinTextureMap.get(0).mVisualFormat.getHeight() != 0) {
                // Both first-pass variants run the same 15-tap kernel; this one differs only in
                // enabling the external-image extension and declaring a samplerExternalOES,
                // matching the GL_TEXTURE_EXTERNAL_OES binding in transform.
                if (mPinTextureMap.get(0).mVisualFormat.getTextureFormat() == 2) {
                    // External (OES) input texture
                    mPass0Program = ShaderCommon.createProgram(
                            "uniform mat4 uMVPMatrix;\n" +
                            "uniform mat4 uSTMatrix;\n" +
                            "attribute vec4 aPosition;\n" +
                            "attribute vec4 aTextureCoord;\n" +
                            "varying vec2 vTextureCoord;\n" +
                            "void main() {\n" +
                            "  gl_Position = uMVPMatrix * aPosition;\n" +
                            "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                            "}\n",
                            "#extension GL_OES_EGL_image_external : require\n" +
                            "precision highp float;\n" +
                            "varying vec2 vTextureCoord;\n" +
                            "uniform samplerExternalOES sTexture;\n" +
                            "uniform vec2 u_fPixelShift[7];\n" +
                            "uniform float u_fGaussian[8]; \n" +
                            "void main() {\n" +
                            "  vec2 neighborCoord[14];\n" +
                            "  vec4 blurSample;\n" +
                            "  neighborCoord[0] = vTextureCoord + u_fPixelShift[0];\n" +
                            "  neighborCoord[1] = vTextureCoord + u_fPixelShift[1];\n" +
                            "  neighborCoord[2] = vTextureCoord + u_fPixelShift[2];\n" +
                            "  neighborCoord[3] = vTextureCoord + u_fPixelShift[3];\n" +
                            "  neighborCoord[4] = vTextureCoord + u_fPixelShift[4];\n" +
                            "  neighborCoord[5] = vTextureCoord + u_fPixelShift[5];\n" +
                            "  neighborCoord[6] = vTextureCoord + u_fPixelShift[6];\n" +
                            "  neighborCoord[7] = vTextureCoord + u_fPixelShift[6]*(-1.0);\n" +
                            "  neighborCoord[8] = vTextureCoord + u_fPixelShift[5]*(-1.0);\n" +
                            "  neighborCoord[9] = vTextureCoord + u_fPixelShift[4]*(-1.0);\n" +
                            "  neighborCoord[10] = vTextureCoord + u_fPixelShift[3]*(-1.0);\n" +
                            "  neighborCoord[11] = vTextureCoord + u_fPixelShift[2]*(-1.0);\n" +
                            "  neighborCoord[12] = vTextureCoord + u_fPixelShift[1]*(-1.0);\n" +
                            "  neighborCoord[13] = vTextureCoord + u_fPixelShift[0]*(-1.0);\n" +
                            "  gl_FragColor = u_fGaussian[0] * texture2D(sTexture, neighborCoord[0]) + \n" +
                            "  u_fGaussian[1] * texture2D(sTexture, neighborCoord[1]) + \n" +
                            "  u_fGaussian[2] * texture2D(sTexture, neighborCoord[2]) + \n" +
                            "  u_fGaussian[3] * texture2D(sTexture, neighborCoord[3]) + \n" +
                            "  u_fGaussian[4] * texture2D(sTexture, neighborCoord[4]) + \n" +
                            "  u_fGaussian[5] * texture2D(sTexture, neighborCoord[5]) + \n" +
                            "  u_fGaussian[6] * texture2D(sTexture, neighborCoord[6]) + \n" +
                            "  u_fGaussian[7] * texture2D(sTexture, vTextureCoord) + \n" +
                            "  u_fGaussian[6] * texture2D(sTexture, neighborCoord[7]) + \n" +
                            "  u_fGaussian[5] * texture2D(sTexture, neighborCoord[8]) + \n" +
                            "  u_fGaussian[4] * texture2D(sTexture, neighborCoord[9]) + \n" +
                            "  u_fGaussian[3] * texture2D(sTexture, neighborCoord[10]) + \n" +
                            "  u_fGaussian[2] * texture2D(sTexture, neighborCoord[11]) + \n" +
                            "  u_fGaussian[1] * texture2D(sTexture, neighborCoord[12]) + \n" +
                            "  u_fGaussian[0] * texture2D(sTexture, neighborCoord[13]); \n" +
                            "}\n");
                } else {
                    // Variant for format-1 inputs, which are bound as ordinary GL_TEXTURE_2D.
                    mPass0Program = ShaderCommon.createProgram(
                            "uniform mat4 uMVPMatrix;\n" +
                            "uniform mat4 uSTMatrix;\n" +
                            "attribute vec4 aPosition;\n" +
                            "attribute vec4 aTextureCoord;\n" +
                            "varying vec2 vTextureCoord;\n" +
                            "void main() {\n" +
                            "  gl_Position = uMVPMatrix * aPosition;\n" +
                            "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                            "}\n",
                            "precision highp float;\n" +
                            "varying vec2 vTextureCoord;\n" +
                            "uniform sampler2D sTexture;\n" +
                            "uniform vec2 u_fPixelShift[7];\n" +
                            "uniform float u_fGaussian[8]; \n" +
                            "void main() {\n" +
                            "  vec2 neighborCoord[14];\n" +
                            "  vec4 blurSample;\n" +
                            "  neighborCoord[0] = vTextureCoord + u_fPixelShift[0];\n" +
                            "  neighborCoord[1] = vTextureCoord + u_fPixelShift[1];\n" +
                            "  neighborCoord[2] = vTextureCoord + u_fPixelShift[2];\n" +
                            "  neighborCoord[3] = vTextureCoord + u_fPixelShift[3];\n" +
                            "  neighborCoord[4] = vTextureCoord + u_fPixelShift[4];\n" +
                            "  neighborCoord[5] = vTextureCoord + u_fPixelShift[5];\n" +
                            "  neighborCoord[6] = vTextureCoord + u_fPixelShift[6];\n" +
                            "  neighborCoord[7] = vTextureCoord + u_fPixelShift[6]*(-1.0);\n" +
                            "  neighborCoord[8] = vTextureCoord + u_fPixelShift[5]*(-1.0);\n" +
                            "  neighborCoord[9] = vTextureCoord + u_fPixelShift[4]*(-1.0);\n" +
                            "  neighborCoord[10] = vTextureCoord + u_fPixelShift[3]*(-1.0);\n" +
                            "  neighborCoord[11] = vTextureCoord + u_fPixelShift[2]*(-1.0);\n" +
                            "  neighborCoord[12] = vTextureCoord + u_fPixelShift[1]*(-1.0);\n" +
                            "  neighborCoord[13] = vTextureCoord + u_fPixelShift[0]*(-1.0);\n" +
                            "  gl_FragColor = u_fGaussian[0] * texture2D(sTexture, neighborCoord[0]) + \n" +
                            "  u_fGaussian[1] * texture2D(sTexture, neighborCoord[1]) + \n" +
                            "  u_fGaussian[2] * texture2D(sTexture, neighborCoord[2]) + \n" +
                            "  u_fGaussian[3] * texture2D(sTexture, neighborCoord[3]) + \n" +
                            "  u_fGaussian[4] * texture2D(sTexture, neighborCoord[4]) + \n" +
                            "  u_fGaussian[5] * texture2D(sTexture, neighborCoord[5]) + \n" +
                            "  u_fGaussian[6] * texture2D(sTexture, neighborCoord[6]) + \n" +
                            "  u_fGaussian[7] * texture2D(sTexture, vTextureCoord) + \n" +
                            "  u_fGaussian[6] * texture2D(sTexture, neighborCoord[7]) + \n" +
                            "  u_fGaussian[5] * texture2D(sTexture, neighborCoord[8]) + \n" +
                            "  u_fGaussian[4] * texture2D(sTexture, neighborCoord[9]) + \n" +
                            "  u_fGaussian[3] * texture2D(sTexture, neighborCoord[10]) + \n" +
                            "  u_fGaussian[2] * texture2D(sTexture, neighborCoord[11]) + \n" +
                            "  u_fGaussian[1] * texture2D(sTexture, neighborCoord[12]) + \n" +
                            "  u_fGaussian[0] * texture2D(sTexture, neighborCoord[13]); \n" +
                            "}\n");
                }

                // The second pass always reads the intermediate 2D texture, so a single sampler2D
                // program serves every input format.
                mPass1Program = ShaderCommon.createProgram(
                        "uniform mat4 uMVPMatrix;\n" +
                        "uniform mat4 uSTMatrix;\n" +
                        "attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "  gl_Position = uMVPMatrix * aPosition;\n" +
                        "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                        "}\n",
                        "precision highp float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "uniform vec2 u_fPixelShift[7];\n" +
                        "uniform float u_fGaussian[8]; \n" +
                        "void main() {\n" +
                        "  vec2 neighborCoord[14];\n" +
                        "  vec4 blurSample;\n" +
                        "  neighborCoord[0] = vTextureCoord + u_fPixelShift[0];\n" +
                        "  neighborCoord[1] = vTextureCoord + u_fPixelShift[1];\n" +
                        "  neighborCoord[2] = vTextureCoord + u_fPixelShift[2];\n" +
                        "  neighborCoord[3] = vTextureCoord + u_fPixelShift[3];\n" +
                        "  neighborCoord[4] = vTextureCoord + u_fPixelShift[4];\n" +
                        "  neighborCoord[5] = vTextureCoord + u_fPixelShift[5];\n" +
                        "  neighborCoord[6] = vTextureCoord + u_fPixelShift[6];\n" +
                        "  neighborCoord[7] = vTextureCoord + u_fPixelShift[6]*(-1.0);\n" +
                        "  neighborCoord[8] = vTextureCoord + u_fPixelShift[5]*(-1.0);\n" +
                        "  neighborCoord[9] = vTextureCoord + u_fPixelShift[4]*(-1.0);\n" +
                        "  neighborCoord[10] = vTextureCoord + u_fPixelShift[3]*(-1.0);\n" +
                        "  neighborCoord[11] = vTextureCoord + u_fPixelShift[2]*(-1.0);\n" +
                        "  neighborCoord[12] = vTextureCoord + u_fPixelShift[1]*(-1.0);\n" +
                        "  neighborCoord[13] = vTextureCoord + u_fPixelShift[0]*(-1.0);\n" +
                        "  gl_FragColor = u_fGaussian[0] * texture2D(sTexture, neighborCoord[0]) + \n" +
                        "  u_fGaussian[1] * texture2D(sTexture, neighborCoord[1]) + \n" +
                        "  u_fGaussian[2] * texture2D(sTexture, neighborCoord[2]) + \n" +
                        "  u_fGaussian[3] * texture2D(sTexture, neighborCoord[3]) + \n" +
                        "  u_fGaussian[4] * texture2D(sTexture, neighborCoord[4]) + \n" +
                        "  u_fGaussian[5] * texture2D(sTexture, neighborCoord[5]) + \n" +
                        "  u_fGaussian[6] * texture2D(sTexture, neighborCoord[6]) + \n" +
                        "  u_fGaussian[7] * texture2D(sTexture, vTextureCoord) + \n" +
                        "  u_fGaussian[6] * texture2D(sTexture, neighborCoord[7]) + \n" +
                        "  u_fGaussian[5] * texture2D(sTexture, neighborCoord[8]) + \n" +
                        "  u_fGaussian[4] * texture2D(sTexture, neighborCoord[9]) + \n" +
                        "  u_fGaussian[3] * texture2D(sTexture, neighborCoord[10]) + \n" +
                        "  u_fGaussian[2] * texture2D(sTexture, neighborCoord[11]) + \n" +
                        "  u_fGaussian[1] * texture2D(sTexture, neighborCoord[12]) + \n" +
                        "  u_fGaussian[0] * texture2D(sTexture, neighborCoord[13]); \n" +
                        "}\n");

                // The intermediate texture takes the input's pixel format and size, so the first
                // pass renders one texel per input texel.
                mTexture = ShaderCommon.createTexture2D(mPinTextureMap.get(0).mVisualFormat.getPixelFormat(),
                                                        mPinTextureMap.get(0).mVisualFormat.getWidth(),
                                                        mPinTextureMap.get(0).mVisualFormat.getHeight());
            }
        }
    }

    /**
     * The programs and intermediate texture are always created and freed together, so checking the
     * first program covers all three before the base class releases its own state.
     */
    @Override
    public void release() {
        if (mPass0Program != 0) {
            GLES20.glDeleteProgram(mPass0Program);
            mPass0Program = 0;
            GLES20.glDeleteProgram(mPass1Program);
            mPass1Program = 0;
            ShaderCommon.releaseTexture(mTexture);
            mTexture = 0;
        }

        super.release();
    }

    /**
     * Renders both blur passes for the current input; does nothing when pin 0 is unconnected.
     */
    @Override
    public void transform(final long pts, final IVisualTransformNode.ITargetCallback callback) throws Exception {
        if (mPinTextureMap.get(0) != null) {
            // When the default target has its own texture, a still input with no pin change that
            // was already drawn is skipped, leaving the previous blurred result in place. When the
            // target's texture ID is 0, the frame is always redrawn.
            if (callback.getDefaultRenderTargetInfo().mTextureID != 0) {
                if (!mPinChange && mPinTextureMap.get(0).mVisualFormat.getStill() && mProcessed) {
                    return;
                }

                mProcessed = true;
            } else {
                mProcessed = true;
            }

            // prepare runs before the size check because it may rebuild resources for a new input.
            // A zero-size input then raises RenderDropException and draws nothing.
            prepare();

            if (mPinTextureMap.get(0).mVisualFormat.getWidth() == 0 ||
                mPinTextureMap.get(0).mVisualFormat.getHeight() == 0) {
                throw new ITransformNode.RenderDropException();
            }

            // First pass: horizontal blur into the intermediate texture.
            callback.setRenderTarget(mTexture, mPinTextureMap.get(0).mVisualFormat.getWidth(), mPinTextureMap.get(0).mVisualFormat.getHeight());
            // The quad covers the whole target, so this clear colour is fully overwritten by the
            // blurred output.
            GLES20.glClearColor(0.0f, 1.0f, 0.0f, 1.0f);
            ShaderCommon.checkGLError();
            GLES20.glClearDepthf(1.0f);
            ShaderCommon.checkGLError();
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            ShaderCommon.checkGLError();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            ShaderCommon.checkGLError();

            GLES20.glUseProgram(mPass0Program);
            ShaderCommon.checkGLError();

            // Locations are looked up from the first-pass program each frame, and the second pass
            // repeats this for its own program.
            maPositionHandle = GLES20.glGetAttribLocation(mPass0Program, "aPosition");
            ShaderCommon.checkGLError();
            maTextureHandle = GLES20.glGetAttribLocation(mPass0Program, "aTextureCoord");
            ShaderCommon.checkGLError();
            muMVPMatrixHandle = GLES20.glGetUniformLocation(mPass0Program, "uMVPMatrix");
            ShaderCommon.checkGLError();
            muSTMatrixHandle = GLES20.glGetUniformLocation(mPass0Program, "uSTMatrix");
            ShaderCommon.checkGLError();
            muPixelShiftHandle = GLES20.glGetUniformLocation(mPass0Program, "u_fPixelShift");
            ShaderCommon.checkGLError();
            muGaussianHandle = GLES20.glGetUniformLocation(mPass0Program, "u_fGaussian");
            ShaderCommon.checkGLError();

            // Unit 0 matches the sTexture value set below; the second pass relies on this unit
            // still being active when it binds the intermediate texture.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            ShaderCommon.checkGLError();
            // The bind target must match the sampler type of the program chosen in prepare for
            // this texture format.
            if (mPinTextureMap.get(0).mVisualFormat.getTextureFormat() == 2) {
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mPinTextureMap.get(0).mTextureID);
            } else {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mPinTextureMap.get(0).mTextureID);
            }
            ShaderCommon.checkGLError();
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mPass0Program, "sTexture"), 0);
            ShaderCommon.checkGLError();

            ((Buffer) mTriangleVertices).position(0);
            // A stride of 20 bytes is one 5-float vertex; the three position floats start at index
            // 0.
            GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false,
                                         20, mTriangleVertices);
            ShaderCommon.checkGLError();
            GLES20.glEnableVertexAttribArray(maPositionHandle);
            ShaderCommon.checkGLError();
            ((Buffer) mTriangleVertices).position(3);
            // position(3) on a FloatBuffer counts floats, so texture coordinates start 12 bytes
            // into each vertex.
            GLES20.glVertexAttribPointer(maTextureHandle, 2, GLES20.GL_FLOAT, false,
                                         20, mTriangleVertices);
            ShaderCommon.checkGLError();
            GLES20.glEnableVertexAttribArray(maTextureHandle);
            ShaderCommon.checkGLError();

            Matrix.setIdentityM(mMVPMatrix, 0);
            GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mMVPMatrix, 0);
            ShaderCommon.checkGLError();
            // The first pass applies the input's own texture transform, so the intermediate
            // texture is already in output orientation; the second pass uses mSTMatrix instead.
            GLES20.glUniformMatrix4fv(muSTMatrixHandle, 1, false, mPinTextureMap.get(0).mTransformMatrix, 0);
            ShaderCommon.checkGLError();
            // Uploads all 8 weights; the shader indexes u_fGaussian[0..7].
            GLES20.glUniform1fv(muGaussianHandle, 8, FloatBuffer.wrap(GAUSSIAN
                                                                  ));
            ShaderCommon.checkGLError();
            // Seven vec2 values, i.e. all 14 floats of the horizontal table.
            GLES20.glUniform2fv(muPixelShiftHandle, 7, FloatBuffer.wrap(mPixelStepH));
            ShaderCommon.checkGLError();
            // Four strip vertices form two triangles covering the target.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            ShaderCommon.checkGLError();

            // Second pass: vertical blur into the default render target.
            callback.setDefaultRenderTarget();

            // Clears the default target before the second pass; the full-screen quad then
            // overwrites every pixel.
            GLES20.glClearColor(1.0f, 0.0f, 0.0f, 1.0f);
            ShaderCommon.checkGLError();
            GLES20.glClearDepthf(1.0f);
            ShaderCommon.checkGLError();
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            ShaderCommon.checkGLError();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            ShaderCommon.checkGLError();

            GLES20.glUseProgram(mPass1Program);
            ShaderCommon.checkGLError();

            maPositionHandle = GLES20.glGetAttribLocation(mPass1Program, "aPosition");
            ShaderCommon.checkGLError();
            maTextureHandle = GLES20.glGetAttribLocation(mPass1Program, "aTextureCoord");
            ShaderCommon.checkGLError();
            muMVPMatrixHandle = GLES20.glGetUniformLocation(mPass1Program, "uMVPMatrix");
            ShaderCommon.checkGLError();
            muSTMatrixHandle = GLES20.glGetUniformLocation(mPass1Program, "uSTMatrix");
            ShaderCommon.checkGLError();
            muPixelShiftHandle = GLES20.glGetUniformLocation(mPass1Program, "u_fPixelShift");
            ShaderCommon.checkGLError();
            muGaussianHandle = GLES20.glGetUniformLocation(mPass1Program, "u_fGaussian");
            ShaderCommon.checkGLError();

            // Binds the intermediate texture to the still-active unit 0, so glActiveTexture is not
            // repeated.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mPass1Program, "sTexture"), 0);

            ((Buffer) mTriangleVertices).position(0);
            GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false,
                                         20, mTriangleVertices);
            ShaderCommon.checkGLError();
            GLES20.glEnableVertexAttribArray(maPositionHandle);
            ShaderCommon.checkGLError();
            ((Buffer) mTriangleVertices).position(3);
            GLES20.glVertexAttribPointer(maTextureHandle, 2, GLES20.GL_FLOAT, false,
                                         20, mTriangleVertices);
            ShaderCommon.checkGLError();
            GLES20.glEnableVertexAttribArray(maTextureHandle);
            ShaderCommon.checkGLError();

            Matrix.setIdentityM(mMVPMatrix, 0);
            GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mMVPMatrix, 0);
            ShaderCommon.checkGLError();
            // The caller-supplied matrix, or identity by default, maps the intermediate texture
            // onto the final target.
            GLES20.glUniformMatrix4fv(muSTMatrixHandle, 1, false, mSTMatrix, 0);
            ShaderCommon.checkGLError();
            GLES20.glUniform1fv(muGaussianHandle, 8, FloatBuffer.wrap(GAUSSIAN));
            ShaderCommon.checkGLError();
            // Vertical offsets complete the separable blur, so each output pixel is a weighted sum
            // over a 15 by 15 grid of taps, with the grid weights still summing to 1.
            GLES20.glUniform2fv(muPixelShiftHandle, 7, FloatBuffer.wrap(mPixelStepV));
            ShaderCommon.checkGLError();
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            ShaderCommon.checkGLError();
        }
    }
}
