/*
 * A GLSurfaceView using OpenGL ES 2, whose renderer creates an external OES texture wrapped in a
 * SurfaceTexture and reports it to a TextureView.SurfaceTextureListener. On each surface change
 * the listener gets onSurfaceTextureAvailable with the new size. On each drawn frame the renderer
 * latches the newest image with updateTexImage, then calls onSurfaceTextureUpdated. These GL
 * callbacks run on the view's render thread, so the listener is called there too.
 */
package com.htc.zeroediting.gl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GL view whose renderer owns a SurfaceTexture (an external texture) and hands it to a
 * TextureView.SurfaceTextureListener as a TextureView would.
 */
public class BasicGLSurfaceView extends GLSurfaceView {
    private final Renderer mRenderer = new Renderer();

    public BasicGLSurfaceView(Context context) {
        super(context);
        // The client version must be set before setRenderer, which starts the render thread.
        setEGLContextClientVersion(2);
        setRenderer(mRenderer);
    }

    public Renderer getRenderer() {
        return mRenderer;
    }

    public static class Renderer implements GLSurfaceView.Renderer {
        private TextureView.SurfaceTextureListener mListener;
        private SurfaceTexture mSurfaceTexture;

        public void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
            mListener = listener;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // onSurfaceCreated runs again after the EGL context is lost, so the old SurfaceTexture
            // is released before a new one is made on a fresh texture id.
            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
            }
            int[] tex = new int[1];
            GLES20.glGenTextures(1, tex, 0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
            mSurfaceTexture = new SurfaceTexture(tex[0]);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            if (mListener != null) {
                mListener.onSurfaceTextureAvailable(mSurfaceTexture, width, height);
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            if (mSurfaceTexture != null) {
                mSurfaceTexture.updateTexImage();
                if (mListener != null) {
                    mListener.onSurfaceTextureUpdated(mSurfaceTexture);
                }
            }
        }
    }
}
