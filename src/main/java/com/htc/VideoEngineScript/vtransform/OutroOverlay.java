/*
 * A video-engine node with a single input pin that redraws its input full-frame and, between begin
 * and end, blends a pre-painted title overlay on top. prepare() lazily builds the input program (a
 * 2D or external OES sampler, chosen from the input format), the overlay program, and the overlay
 * texture painted by drawOverlay at the target size. A pin change drops the input program when the
 * sampler kind changes, and the overlay texture. transform() calls prepare, then draws twice
 * through the shared draw helper, the second time blended with the alpha from getOverlayAlpha. The
 * Zoe icon is a static bitmap shared by all instances and is only read when an overlay texture is
 * painted.
 */
package com.htc.VideoEngineScript.vtransform;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.htc.videoengine.common.Common;
import com.htc.videoengine.common.VisualFormat;
import com.htc.videoengine.interfaces.IVisualTransformNode;
import com.htc.videoengine.vtransform.ShaderCommon;
import com.htc.videoengine.vtransform.VisualTransformNode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Last node of a highlight: draws its input and, on the outro cut [begin, end) of the timeline,
 * the event's title, subtitle and the Zoe icon over it, faded in during the first half second.
 */
public class OutroOverlay extends VisualTransformNode {
    public static final float[] IDENTITY_MATRIX = {
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f };
    /**
     * Fade length in microseconds: 500000 us is half a second.
     */
    private static final long FADE_US = 500000;
    static final String ZOE_ICON_FILE = "zoe_icon.png";

    private static Bitmap sZoeIcon;

    private static final String VERTEX_SHADER = "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uSTMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMVPMatrix * aPosition;\n"
            + "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
            + "}\n";
    /**
     * SAMPLER is replaced in prepare by sampler2D or samplerExternalOES; uAlpha scales only the
     * texel's alpha, which the blend function then uses to fade it.
     */
    private static final String FRAGMENT_BODY = "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform SAMPLER sTexture;\n"
            + "uniform float uAlpha;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(sTexture, vTextureCoord);\n"
            + "  gl_FragColor = vec4(c.rgb, c.a * uAlpha);\n"
            + "}\n";
    /** Turns a bitmap upright: bitmap rows run top to bottom, GL rows bottom to top. */
    private static final float[] FLIP_MATRIX = {
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, -1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 1.0f };

    private final String mEventText;
    private final String mSubEventText;
    private final long mBegin;
    private final long mEnd;
    /**
     * Texture transform used when the input pin supplies none.
     */
    private float[] mSTMatrix = IDENTITY_MATRIX;
    /**
     * Stays identity: the quad's corners are already in clip space and fill the target.
     */
    private final float[] mMVPMatrix = new float[16];
    /**
     * Four vertices of x, y, z, u, v, drawn as a triangle strip.
     */
    private final FloatBuffer mTriangleVertices;
    private int mInputProgram;
    private boolean mOESProgram;
    private int mOverlayProgram;
    private int mOverlayTexture;

    /** Loads the Zoe icon from the resources folder once for all overlays; without it none is drawn. */
    public static synchronized void initZoeIcon(String resourcesPath) {
        // Only the first successful load counts; later calls are ignored until deInitZoeIcon. A
        // missing or undecodable file leaves the icon null, so a later call can try again.
        if (sZoeIcon == null && resourcesPath != null) {
            File icon = new File(resourcesPath, ZOE_ICON_FILE);
            if (icon.exists()) {
                sZoeIcon = BitmapFactory.decodeFile(icon.getPath());
            }
        }
    }

    public static synchronized void deInitZoeIcon() {
        // Overlay textures painted before this keep their icon; later paints have none.
        if (sZoeIcon != null) {
            sZoeIcon.recycle();
            sZoeIcon = null;
        }
    }

    public OutroOverlay(String eventText, String subEventText, long begin, long end) {
        setName("OutroOverlay");
        mEventText = eventText;
        mSubEventText = subEventText;
        mBegin = begin;
        mEnd = end;
        // Strip order: bottom-left, bottom-right, top-left, top-right, with texture (0, 0) at the
        // bottom-left corner.
        float[] vertices = {
                -1.0f, -1.0f, 0, 0.f, 0.f,
                1.0f, -1.0f, 0, 1.f, 0.f,
                -1.0f, 1.0f, 0, 0.f, 1.f,
                1.0f, 1.0f, 0, 1.f, 1.f };
        // 20 floats take 80 bytes; the buffer is direct and in native order, as GL needs for
        // client-side vertex arrays.
        mTriangleVertices = ByteBuffer.allocateDirect(vertices.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTriangleVertices.put(vertices).position(0);
        Matrix.setIdentityM(mMVPMatrix, 0);
    }

    public void setSTMatrix(float[] matrix) {
        mSTMatrix = matrix;
    }

    /** Opacity of the text at timeline time us: 0 outside [begin, end), rising over FADE_US. */
    float getOverlayAlpha(long timeUs) {
        // With begin 10,000,000 and end 15,000,000: at 10,250,000 the alpha is 250000/500000 =
        // 0.5, from 10,500,000 it is 1, and at 15,000,000 it is 0 again. A window shorter than
        // FADE_US never reaches full opacity.
        if (timeUs < mBegin || timeUs >= mEnd) {
            return 0f;
        }
        return Math.min(1f, (float) (timeUs - mBegin) / FADE_US);
    }

    /** The title and subtitle centred on a transparent bitmap, the Zoe icon above them. */
    Bitmap drawOverlay(int width, int height) {
        // Each side is at least 1 pixel, so a zero target size still gives a bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setShadowLayer(4f, 0f, 2f, Color.BLACK);
        float y = height / 2f;
        if (sZoeIcon != null) {
            // The icon is centred across the width with its bottom an eighth of the height above
            // the title's baseline; at height 1080 the baseline is at 540 and the icon's bottom at
            // 405.
            canvas.drawBitmap(sZoeIcon, (width - sZoeIcon.getWidth()) / 2f, y - height / 8f - sZoeIcon.getHeight(), null);
        }
        if (mEventText != null) {
            // The title is a twelfth of the height (90 px at 1080); the subtitle is a twentieth
            // (54 px), with its baseline a tenth of the height (108 px) lower.
            paint.setTextSize(height / 12f);
            canvas.drawText(mEventText, width / 2f, y, paint);
        }
        if (mSubEventText != null) {
            paint.setTextSize(height / 20f);
            canvas.drawText(mSubEventText, width / 2f, y + height / 10f, paint);
        }
        return bitmap;
    }

    @Override
    public void setInput(int pinID, VisualFormat format) throws Exception {
        if (pinID != 0) {
            throw new Common.CommonException("Pin does not exist", -1);
        }
        // Only formats 1 and 2 are accepted; prepare treats 2 as an external OES texture and 1 as
        // a plain 2D texture.
        if (format.getTextureFormat() != 1 && format.getTextureFormat() != 2) {
            throw new Common.CommonException("Texture format does not support", -1);
        }
        super.setInput(pinID, format);
    }

    @Override
    public VisualFormat getOutputFormat() {
        VisualFormat format = super.getOutputFormat();
        // The output takes the target's size, the same size the overlay bitmap is painted at.
        format.setWidth(mTargetFormat.getWidth());
        format.setHeight(mTargetFormat.getHeight());
        return format;
    }

    @Override
    public void prepare() throws Exception {
        // Nothing is built until pin 0 has an input.
        if (mPinTextureMap.get(0) == null) {
            return;
        }
        super.prepare();
        boolean oes = mPinTextureMap.get(0).mVisualFormat.getTextureFormat() == 2;
        // On a pin change the input program is dropped only if its sampler kind no longer matches.
        // The overlay texture is always dropped, so it is repainted at the current target size.
        if (mPinChange) {
            if (mInputProgram != 0 && oes != mOESProgram) {
                GLES20.glDeleteProgram(mInputProgram);
                mInputProgram = 0;
            }
            if (mOverlayTexture != 0) {
                ShaderCommon.releaseTexture(mOverlayTexture);
                mOverlayTexture = 0;
            }
            mPinChange = false;
        }
        if (mInputProgram == 0) {
            mOESProgram = oes;
            // The OES sampler needs the extension directive at the start of the shader source.
            mInputProgram = ShaderCommon.createProgram(VERTEX_SHADER, oes
                    ? "#extension GL_OES_EGL_image_external : require\n" + FRAGMENT_BODY.replace("SAMPLER", "samplerExternalOES")
                    : FRAGMENT_BODY.replace("SAMPLER", "sampler2D"));
        }
        if (mOverlayProgram == 0) {
            // The overlay is an ordinary 2D texture, so its program always uses sampler2D.
            mOverlayProgram = ShaderCommon.createProgram(VERTEX_SHADER, FRAGMENT_BODY.replace("SAMPLER", "sampler2D"));
        }
        if (mOverlayTexture == 0) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            mOverlayTexture = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mOverlayTexture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // The text is painted on the CPU once and uploaded; later frames only change its
            // alpha.
            Bitmap overlay = drawOverlay(mTargetFormat.getWidth(), mTargetFormat.getHeight());
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, overlay, 0);
            overlay.recycle();
            ShaderCommon.checkGLError();
        }
    }

    /**
     * One full-screen quad: position as 3 floats at float 0, texture coordinates as 2 floats at
     * float 3, stride 20 bytes. Uniform and attribute locations are looked up again on each call,
     * because two programs share this helper.
     */
    private void draw(int program, int target, int texture, float[] stMatrix, float alpha) throws Exception {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uAlpha"), alpha);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false, stMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        mTriangleVertices.position(0);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 20, mTriangleVertices);
        GLES20.glEnableVertexAttribArray(position);
        mTriangleVertices.position(3);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 20, mTriangleVertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        ShaderCommon.checkGLError();
    }

    @Override
    public void transform(long timeUs, IVisualTransformNode.ITargetCallback callback) throws Exception {
        if (mPinTextureMap.get(0) == null) {
            return;
        }
        // Called on each frame; it only builds what is missing and also picks up pin changes.
        prepare();
        callback.setDefaultRenderTarget();
        // The input's own transform matrix takes precedence; mSTMatrix (identity unless set)
        // covers inputs that supply none.
        float[] inputMatrix = mPinTextureMap.get(0).mTransformMatrix != null
                ? mPinTextureMap.get(0).mTransformMatrix : mSTMatrix;
        draw(mInputProgram, mOESProgram ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D,
                mPinTextureMap.get(0).mTextureID, inputMatrix, 1f);
        float alpha = getOverlayAlpha(timeUs);
        // Outside [begin, end) the alpha is 0, so the overlay and the blend state are skipped.
        if (alpha > 0f) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // FLIP_MATRIX maps v to 1 - v; aTextureCoord's unsupplied w defaults to 1, which adds
            // the translation. This shows the bitmap, uploaded top row first, upright.
            draw(mOverlayProgram, GLES20.GL_TEXTURE_2D, mOverlayTexture, FLIP_MATRIX, alpha);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    @Override
    public void release() {
        // A zero id means the object was never made or is already gone, so a second release only
        // reaches the base class.
        if (mInputProgram != 0) {
            GLES20.glDeleteProgram(mInputProgram);
            mInputProgram = 0;
        }
        if (mOverlayProgram != 0) {
            GLES20.glDeleteProgram(mOverlayProgram);
            mOverlayProgram = 0;
        }
        if (mOverlayTexture != 0) {
            ShaderCommon.releaseTexture(mOverlayTexture);
            mOverlayTexture = 0;
        }
        super.release();
    }
}
