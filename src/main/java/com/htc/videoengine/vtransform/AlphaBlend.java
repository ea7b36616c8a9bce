/*
 * Cross-fades two input textures into the default render target by drawing one full-screen quad,
 * weighting pin 1 by an alpha that rises with presentation time. setInput accepts only pins 0 and
 * 1, each a 2D texture in RGB or an external OES texture. Once both pins are set, prepare builds a
 * shader program whose sampler types match the two pins, and rebuilds it when mPinChange is set.
 * transform calls prepare, binds pin 0 to texture unit 0 and pin 1 to unit 1, uploads the matrices
 * and alpha, and draws. Output size and rotation come from pin 0.
 */
package com.htc.videoengine.vtransform;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.htc.videoengine.common.Common;
import com.htc.videoengine.common.VisualFormat;
import com.htc.videoengine.interfaces.IVisualTransformNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class AlphaBlend extends VisualTransformNode {

    public static final float[] IDENTITY_MATRIX = {
                1.0f,  0.0f,  0.0f,  0.0f,
                0.0f,  1.0f,  0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  0.0f,  0.0f,  1.0f,
    };
    
    /**
     * Column-major matrix that maps texture v to 1 - v and leaves u alone, so v=0 becomes 1 and
     * v=1 becomes 0; the vertex shader's w of 1 picks up the translation column.
     */
    public static final float[] FLIP_MATRIX = {
                1.0f,  0.0f,  0.0f,  0.0f,
                0.0f, -1.0f,  0.0f,  0.0f,
                0.0f,  0.0f,  1.0f,  0.0f,
                0.0f,  1.0f,  0.0f,  1.0f,
    };
    
    private int mProgram;
    private int maPositionHandle;
    private int maTextureHandle;
    private int muMVPMatrixHandle;
    private int muSTMatrixHandle;
    private int muAlphaHandle;

    private final float[] mMVPMatrix = new float[16];
    /**
     * Holds whatever array setSTMatrix passes by reference, so later edits by the caller show up
     * in the next draw.
     */
    private float[] mSTMatrix = IDENTITY_MATRIX;

    /**
     * Full-screen quad in clip space, ordered for a triangle strip, with texture coordinates
     * spanning 0..1 and v=0 at the bottom edge.
     */
    private final float[] mTriangleVerticesData = {
    		// X, Y, Z, U, V
    		-1.0f, -1.0f, 0.0f, 0.f, 0.f,
    		 1.0f, -1.0f, 0.0f, 1.f, 0.f,
    		-1.0f,  1.0f, 0.0f, 0.f, 1.f,
    		 1.0f,  1.0f, 0.0f, 1.f, 1.f,
    	};

    private final FloatBuffer mTriangleVertices;
    
    /**
     * Fraction of the duration at which the fade reaches full pin 1; with a duration of 3000 the
     * ramp ends at pts 1998.
     */
    private float mCutOff = 0.666f;
    

    public AlphaBlend()
    {
    	this.setName("AplhaBlend");

        // 4 bytes per float
        mTriangleVertices = ByteBuffer.allocateDirect(
                mTriangleVerticesData.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put advances the buffer position, so it is reset to 0 for GL to read from the first
        // vertex.
        mTriangleVertices.put(mTriangleVerticesData).position(0);
    }
    
    /**
     * Expects 16 column-major floats; the vertex shader multiplies each texture coordinate by this
     * matrix.
     */
    public void setSTMatrix(float[] matrix)
    {
    	mSTMatrix = matrix;
    }
    
    @Override
	public void setInput(int pinId, VisualFormat format) throws Exception
	{
    	if (pinId != 0 && pinId != 1)
    	{
    		throw new Common.CommonException("Pin does not exist", -1);
    	}
    	
    	// texture format 1: 2D texture, 2: external OES texture
    	if (format.getTextureFormat() != 1 && 
    			format.getTextureFormat() != 2)
    	{
    		throw new Common.CommonException("Texture format does not support", -1);
    	}
    	
    	// External OES inputs skip the pixel-format check; only 2D textures must be RGB.
    	if (format.getTextureFormat() == 1 && format.getPixelFormat() != GLES20.GL_RGB)
    	{
    		throw new Common.CommonException("Pixel format does not support", -1);
    	}
		
		super.setInput(pinId, format);
	}
    
    @Override
	public void prepare() throws Exception
	{
    	// Returns without building a program until both pins have a texture, and transform makes
    	// the same check before drawing.
    	if (mPinTextureMap.get(0) == null || mPinTextureMap.get(1) == null)
    	{
    		return;
    	}

		super.prepare();
    	// A pin change discards the current program so the block below rebuilds it with samplers
    	// that match the new formats.
    	if (mPinChange)
    	{
    		if (mProgram != 0)
    		{
    			GLES20.glDeleteProgram(mProgram);
    		}
    		mProgram = 0;
    		mPinChange = false;
    	}
    	if (mProgram == 0)
    	{
    		//VERTEX_SHADER (start)
    		String vss = 
    			"uniform mat4 uMVPMatrix;\n" + 
    			"uniform mat4 uSTMatrix;\n" + 
    			"attribute vec4 aPosition;\n" + 
    			"attribute vec4 aTextureCoord;\n" + 
    			"varying vec2 vTextureCoord;\n" + 
    			"void main() {\n" + 
    			"  gl_Position = uMVPMatrix * aPosition;\n" + 
    			"  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" + 
    			"}\n";
    		//VERTEX_SHADER (end)
    		
    		//FRAGMENT_SHADER (start)
    		String fss;
    		// Each of the four shader variants computes pin1 * alpha + pin0 * (1 - alpha); alpha
    		// 0.25 gives 25% of pin 1 and 75% of pin 0. The last branch covers pin 0 external with
    		// pin 1 2D, given the formats setInput accepts.
    		if (mPinTextureMap.get(0).mVisualFormat.getTextureFormat() == 2 && 
    			mPinTextureMap.get(1).mVisualFormat.getTextureFormat() == 2)
    		{
    			fss = 
    				"#extension GL_OES_EGL_image_external : require\n" +
    				"precision highp float;\n" + 
    				"varying vec2 vTextureCoord;\n" +
    				"uniform samplerExternalOES sTexture0;\n" +
    				"uniform samplerExternalOES sTexture1;\n" +
    				"uniform float mAlpha;\n" +
    				"void main() {\n" + 
    				"  gl_FragColor = texture2D(sTexture1, vTextureCoord) * mAlpha + texture2D(sTexture0, vTextureCoord) * (1.0 - mAlpha);\n" + 
    				"}\n";
    		}
    		else if (mPinTextureMap.get(0).mVisualFormat.getTextureFormat() == 1 && 
    				 mPinTextureMap.get(1).mVisualFormat.getTextureFormat() == 1)
    		{
    			fss = 
    				"precision highp float;\n" +
    				"varying vec2 vTextureCoord;\n" +
    				"uniform sampler2D sTexture0;\n" +
    				"uniform sampler2D sTexture1;\n" +
    				"uniform float mAlpha;\n" +
    				"void main() {\n" + 
    				"  gl_FragColor = texture2D(sTexture1, vTextureCoord) * mAlpha + texture2D(sTexture0, vTextureCoord) * (1.0 - mAlpha);\n" + 
    				"}\n"; 
    		}
    		else if (mPinTextureMap.get(0).mVisualFormat.getTextureFormat() == 1 && 
			 		 mPinTextureMap.get(1).mVisualFormat.getTextureFormat() == 2)
    		{
    			fss = 
    			    "#extension GL_OES_EGL_image_external : require\n" +
    			    "precision highp float;\n" +
    			    "varying vec2 vTextureCoord;\n" +
    			    "uniform sampler2D sTexture0;\n" +
    			    "uniform samplerExternalOES sTexture1;\n" +
    			    "uniform float mAlpha;\n" +
    			    "void main() {\n" + 
    			    "  gl_FragColor = texture2D(sTexture1, vTextureCoord) * mAlpha + texture2D(sTexture0, vTextureCoord) * (1.0 - mAlpha);\n" + 
    			    "}\n"; 
    		}
    		else
    		{
    			fss = 
    				"#extension GL_OES_EGL_image_external : require\n" +
    				"precision highp float;\n" + 
    				"varying vec2 vTextureCoord;\n" +
    				"uniform samplerExternalOES sTexture0;\n" +
    				"uniform sampler2D sTexture1;\n" +
    				"uniform float mAlpha;\n" +
    				"void main() {\n" + 
    				"  gl_FragColor = texture2D(sTexture1, vTextureCoord) * mAlpha + texture2D(sTexture0, vTextureCoord) * (1.0 - mAlpha);\n" + 
    				"}\n";
    		}
    		//FRAGMENT_SHADER (end)
    		mProgram = ShaderCommon.createProgram(vss, fss);
            // Attribute and uniform locations are cached here and stay valid until the program is
            // rebuilt.
            maPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
            ShaderCommon.checkGLError();
            maTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
            ShaderCommon.checkGLError();
            muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
            ShaderCommon.checkGLError();
            muSTMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uSTMatrix");
            ShaderCommon.checkGLError();
            muAlphaHandle = GLES20.glGetUniformLocation(mProgram, "mAlpha");
            ShaderCommon.checkGLError();
    	}
    	super.prepare();
	}
    
    @Override
    public void release()
    {
		if (mProgram != 0)
		{
			// Deletes the program only if one was built, then lets the base class release its own
			// resources.
			GLES20.glDeleteProgram(mProgram);
		}
		super.release();
    }
    
    @Override
    public VisualFormat getOutputFormat()
    {
    	VisualFormat format = super.getOutputFormat();
    	// Output matches pin 0's size and rotation; with no pin 0 the reported size is 0 by 0.
    	if (mPinTextureMap.get(0) != null)
    	{
	    	format.setWidth(mPinTextureMap.get(0).mVisualFormat.getWidth());
			format.setHeight(mPinTextureMap.get(0).mVisualFormat.getHeight());
			format.setRotation(mPinTextureMap.get(0).mVisualFormat.getRotation());
    	}
    	else
    	{
    		format.setWidth(0);
    		format.setHeight(0);
    	}
    	return format;
    }
    
	@Override
	public void transform(long pts, IVisualTransformNode.ITargetCallback target) throws Exception {
    	// Nothing is drawn until both inputs exist, since the program and both texture bindings
    	// depend on them.
    	if (mPinTextureMap.get(0) == null || mPinTextureMap.get(1) == null)
    	{
    		return;
    	}

		prepare();
		
		target.setDefaultRenderTarget();
		
        //Start to do render
        GLES20.glClearColor(0.0f, 1.0f, 0.0f, 1.0f);
        ShaderCommon.checkGLError();
        GLES20.glClearDepthf(1.0f);
        ShaderCommon.checkGLError();
        // Depth testing is off because a single flat quad is drawn; the opaque green clear shows
        // only where the quad does not cover.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        ShaderCommon.checkGLError();
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        ShaderCommon.checkGLError();

		GLES20.glUseProgram(mProgram);
        ShaderCommon.checkGLError();
        
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		ShaderCommon.checkGLError();
		// The bind target must match the sampler type prepare chose for this pin, external OES or
		// 2D.
		if (mPinTextureMap.get(0).mVisualFormat.getTextureFormat() == 2)
		{
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mPinTextureMap.get(0).mTextureID);
		}
		else
		{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mPinTextureMap.get(0).mTextureID);
		}
		ShaderCommon.checkGLError();
        // Points the sampler uniform at texture unit 0, where pin 0 was just bound.
        int texture0Handle = GLES20.glGetUniformLocation(mProgram, "sTexture0");
        GLES20.glUniform1i(texture0Handle, 0);
        ShaderCommon.checkGLError();

		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		ShaderCommon.checkGLError();
		if (mPinTextureMap.get(1).mVisualFormat.getTextureFormat() == 2)
		{
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mPinTextureMap.get(1).mTextureID);
		}
		else
		{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mPinTextureMap.get(1).mTextureID);
		}
		ShaderCommon.checkGLError();
        int texture1Handle = GLES20.glGetUniformLocation(mProgram, "sTexture1");
        // Points sTexture1 at unit 1, where pin 1 was just bound.
        GLES20.glUniform1i(texture1Handle, 1);
        ShaderCommon.checkGLError();
        
        // stride: 5 floats (X, Y, Z, U, V) = 20 bytes
        mTriangleVertices.position(0);
        GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false, 20, mTriangleVertices);
        ShaderCommon.checkGLError();
        GLES20.glEnableVertexAttribArray(maPositionHandle);
        ShaderCommon.checkGLError();
        // Moving the position to 3 skips X, Y, Z, so the texture attribute starts at U in the same
        // interleaved buffer.
        mTriangleVertices.position(3);
        GLES20.glVertexAttribPointer(maTextureHandle, 2, GLES20.GL_FLOAT, false, 20, mTriangleVertices);
        ShaderCommon.checkGLError();
        GLES20.glEnableVertexAttribArray(maTextureHandle);
        ShaderCommon.checkGLError();

        // An identity MVP keeps the clip-space quad filling the whole viewport.
        Matrix.setIdentityM(mMVPMatrix, 0);

        GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mMVPMatrix, 0);
        ShaderCommon.checkGLError();
        GLES20.glUniformMatrix4fv(muSTMatrixHandle, 1, false, mSTMatrix, 0);
        ShaderCommon.checkGLError();

        // When pin 0's format has this flag set, alpha is forced to 0 and only pin 0 is shown.
        if (mPinTextureMap.get(0).mVisualFormat.getBoolean(65535, false))
        {
        	GLES20.glUniform1f(muAlphaHandle, 0.0f);
        }
        else
        {
        	// Alpha rises linearly from 0 to 1 over the first mCutOff of the duration and then
        	// holds at 1. With a duration of 3000 and pts 999, alpha is 999 / 1998 = 0.5. With a
        	// duration of 0, any positive pts gives alpha 1.
        	if (pts > (getDuration() * mCutOff))
        	{
        		GLES20.glUniform1f(muAlphaHandle, 1.0f);
        	}
        	else
        	{
        		GLES20.glUniform1f(muAlphaHandle, pts / (getDuration() * mCutOff));
        	}
        }
        ShaderCommon.checkGLError();
        
        // Four strip vertices form the two triangles of the full-screen quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        ShaderCommon.checkGLError();
	}
}
