/*
 * Builds a depth-displaced mesh from a photo file and draws it textured with that photo, seen from
 * a camera that can be shifted sideways. The constructor gets the mesh buffers from Mesh3D,
 * uploads the decoded photo as a GL texture and compiles a shader program, so it must run where a
 * GL context is current. transform() reuses those objects for each frame, deriving a
 * model-view-projection matrix from the camera offset and the current viewport. getExportDepthData
 * copies the same mesh buffers into plain arrays. transform moves those buffers' positions, so
 * export reads through duplicates reset to zero.
 */
package com.htc.A3DMacro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.htc.htcvheffects.Mesh3D;
import com.htc.videoengine.vtransform.ShaderCommon;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Draws a 3D macro photo as a mesh displaced by its depth (the video engine's Mesh3D geometry),
 * seen from a camera that transform() moves sideways. Needs a current GL context (InputSurface)
 * from construction on.
 */
public class Mesh3DRender {
    /** The mesh in the engine's layout: x, y, z, w, u, v for each vertex, and triangle indexes. */
    public static class DepthData {
        public float[] vertexBuffer;
        public short[] indexBuffer;
    }

    /**
     * Depth at which the image plane is placed; the model is also scaled by half of it, so the
     * image's size grows with its distance.
     */
    private static final float IMAGE_DIST = 5.0f;
    private static final String VERTEX_SHADER = "uniform mat4 uMVPMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMVPMatrix * aPosition;\n"
            + "  vTextureCoord = aTextureCoord;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER = "precision highp float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    /**
     * Shared by transform and getExportDepthData; transform leaves the vertex buffer's position at
     * 4, so each reader sets positions itself.
     */
    private final Mesh3D.MeshDepthData mMesh;
    /**
     * Width over height of the decoded photo, e.g. 4000x3000 gives 1.333, used to stretch the mesh
     * in x.
     */
    private final float mImageAspect;
    private int mProgram;
    private int mTexture;

    public Mesh3DRender(String imagePath) throws Exception {
        // Resolving the depth first means a failure there throws before any GL object is created.
        mMesh = Mesh3D.resolveDepth(imagePath);
        Bitmap image = BitmapFactory.decodeFile(imagePath);
        if (image == null) {
            throw new IllegalArgumentException("cannot decode " + imagePath);
        }
        mImageAspect = (float) image.getWidth() / image.getHeight();
        // The program and texture belong to the context current on the calling thread and only
        // work there.
        mProgram = ShaderCommon.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTexture = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);
        // Once uploaded the GL copy is all that is kept, so the bitmap is freed at once.
        image.recycle();
    }

    public DepthData getExportDepthData() {
        DepthData data = new DepthData();
        // duplicate() shares the contents but has its own position, so rewinding it leaves mMesh
        // untouched; the copy runs from 0 to the buffer's limit.
        FloatBuffer vertices = mMesh.vertexBuffer.duplicate();
        vertices.position(0);
        data.vertexBuffer = new float[vertices.remaining()];
        vertices.get(data.vertexBuffer);
        ShortBuffer indices = mMesh.indexBuffer.duplicate();
        indices.position(0);
        data.indexBuffer = new short[indices.remaining()];
        indices.get(data.indexBuffer);
        return data;
    }

    /** Draws the mesh with the camera moved by (x, y) in front of it, looking at its centre. */
    public void transform(float x, float y) throws Exception {
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        // A zero-height viewport would divide by zero, so the aspect falls back to 1; a 1920x1080
        // viewport gives 1.778.
        float viewAspect = viewport[3] > 0 ? (float) viewport[2] / viewport[3] : 1f;

        float[] model = new float[16];
        Matrix.setIdentityM(model, 0);
        // translateM then scaleM on one matrix scales a vertex first, then moves it. With aspect
        // 1.5, x is scaled by 3.75 and y by 2.5, z is unchanged, then everything is pushed to z =
        // 5.
        Matrix.translateM(model, 0, 0f, 0f, IMAGE_DIST);
        Matrix.scaleM(model, 0, mImageAspect * IMAGE_DIST * 0.5f, IMAGE_DIST * 0.5f, 1f);
        float[] view = new float[16];
        // The eye sits at (x, y, 0) and always looks at the image centre (0, 0, 5) with y up, so
        // an offset turns the view round the centre rather than panning it.
        Matrix.setLookAtM(view, 0, x, y, 0f, 0f, 0f, IMAGE_DIST, 0f, 1f, 0f);
        float[] projection = new float[16];
        // 50 degrees of vertical field, clipping at 0.01 and 20, which holds the mesh placed at
        // depth 5.
        Matrix.perspectiveM(projection, 0, 50f, viewAspect, 0.01f, 20f);
        float[] viewModel = new float[16];
        Matrix.multiplyMM(viewModel, 0, view, 0, model, 0);
        float[] mvp = new float[16];
        // The product is projection x view x model, the order the vertex shader expects.
        Matrix.multiplyMM(mvp, 0, projection, 0, viewModel, 0);

        GLES20.glClearColor(0f, 0f, 0f, 1f);
        // Depth testing lets nearer parts of the displaced mesh hide farther ones; it is switched
        // off again after the draw so later drawing on the context is not depth-tested.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "sTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uMVPMatrix"), 1, false, mvp, 0);
        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        mMesh.vertexBuffer.position(0);
        // Each vertex is 6 floats (24 bytes): position as 4 floats from float 0, then texture
        // coordinates as 2 floats from float 4.
        GLES20.glVertexAttribPointer(position, 4, GLES20.GL_FLOAT, false, 24, mMesh.vertexBuffer);
        GLES20.glEnableVertexAttribArray(position);
        mMesh.vertexBuffer.position(4);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 24, mMesh.vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        mMesh.indexBuffer.position(0);
        // The index count is the buffer's limit, since its position was just reset; indexes are
        // unsigned shorts, so at most 65536 vertices can be addressed.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mMesh.indexBuffer.remaining(), GLES20.GL_UNSIGNED_SHORT, mMesh.indexBuffer);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        ShaderCommon.checkGLError();
    }
}
