/*
 * Static helpers wrap GLES20 calls that build shader programs and 2D textures, and they turn GL
 * failures into Common.CommonException. checkGLError runs after most GL calls, so a helper stops
 * at the first step that fails. createProgram compiles both shaders through loadShader, links
 * them, and deletes the shader objects whether or not linking succeeds. createTexture2D allocates
 * an empty texture, and releaseTexture frees it later. Every method needs a GL context that is
 * current on the calling thread.
 */
package com.htc.videoengine.vtransform;

import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.htc.videoengine.common.Common;

public class ShaderCommon {

    /**
     * glGetError returns and clears one pending error flag, so this reports an error raised since
     * the last query; the GL code becomes the exception's second argument.
     */
    public static void checkGLError() throws Common.CommonException {
        int error = GLES20.glGetError();
        if(error != GLES20.GL_NO_ERROR) {
            throw new Common.CommonException(GLUtils.getEGLErrorString(error), error);
        }
    }

    public static int loadShader(int shaderType, String source) throws Common.CommonException {
        int shader = GLES20.glCreateShader(shaderType); checkGLError();
        GLES20.glShaderSource(shader, source); checkGLError();
        GLES20.glCompileShader(shader); checkGLError();
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // The error is read after the status query. A failed compile and a GL error both lead to
        // deleting the shader. When only the compile fails, the exception carries GL_NO_ERROR as
        // its code, and the reason appears only in the info log written to the log.
        int error = GLES20.glGetError();
        if((compiled[0] == 0) || error != GLES20.GL_NO_ERROR) {
            Log.e("VideoEngine", "Could not compile shader " + shaderType + ":");
            Log.e("VideoEngine", " " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            throw new Common.CommonException(GLUtils.getEGLErrorString(error), error);
        }
        return shader;
    }

    public static int createProgram(String vertexSource, String fragmentSource) throws Common.CommonException {
        // Loaded outside the try: if it fails, loadShader has already deleted it and nothing is
        // left to clean up.
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        // Starts at 0 so the finally block can still run when the fragment shader fails; GL
        // silently ignores a delete of shader name 0.
        int pixelShader = 0;
        try {
            pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
            int program = GLES20.glCreateProgram(); checkGLError();
            if(program == 0) throw new Common.CommonException("Could not create program", -1);
            GLES20.glAttachShader(program, vertexShader); checkGLError();
            GLES20.glAttachShader(program, pixelShader); checkGLError();
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            int error = GLES20.glGetError();
            // The GL error is checked before the link status, so a failed status query is not read
            // as a link result.
            if(error != GLES20.GL_NO_ERROR) {
                GLES20.glDeleteProgram(program);
                throw new Common.CommonException(GLUtils.getEGLErrorString(error), error);
            }
            if(linkStatus[0] != GLES20.GL_TRUE) {
                Log.e("VideoEngine", "Could not link program: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                throw new Common.CommonException("Could not link program", -1);
            }
            return program;
        } finally {
            // Attached shaders are only flagged here and go away with the program.
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(pixelShader);
        }
    }
    
    public static int createTexture2D(int format, int width, int height) throws Common.CommonException {
        // Only zero is rejected here; negative sizes go on to glTexImage2D and are caught by
        // checkGLError.
        if ((width == 0) || (height == 0))
            throw new Common.CommonException("width or height is 0", -1);

        int[] textureHandles = new int[1];
        GLES20.glGenTextures(1, textureHandles, 0); checkGLError();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandles[0]); checkGLError();       
        
        // Nearest filtering without mipmaps keeps level 0 complete on its own, and clamp-to-edge
        // on both axes lets ES 2.0 sample non-power-of-two sizes.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST); checkGLError();
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST); checkGLError();
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE); checkGLError();
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE); checkGLError();
        
        // A null pixel pointer allocates storage with undefined contents until something renders
        // into it. format serves as both the internal and the external format, which ES 2.0
        // requires to match.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, null); checkGLError();
        return textureHandles[0];
    }
    
    /**
     * No error check follows, and GL ignores a delete of name 0 or of an unknown name.
     */
    public static void releaseTexture(int textureID) {
        int[] textureHandles = new int[1];
        textureHandles[0] = textureID;
        GLES20.glDeleteTextures(1, textureHandles, 0);
    }
        
    
};
