/*
 * Renders an input texture onto a grid mesh whose vertices are pushed in depth by a per-pixel
 * depth map, then sweeps a virtual camera sideways so the picture shows parallax. resolveDepth
 * reads a depth map for a file, and genMorphGeometry turns it into interleaved X,Y,Z,W,U,V
 * vertices and a triangle index list; without depth it returns a flat quad in the same layout.
 * prepare, which transform calls each frame, takes that MeshDepthData from the input format under
 * KEY_MESH when pins change, works out aspect ratios and a centred scissor band, and builds a
 * shader program for a 2D or external-OES texture. transform then draws the mesh through genMVP
 * with a sine-driven camera offset, or a full-screen quad with an identity matrix if no mesh could
 * be read.
 */
package com.htc.htcvheffects;

import android.graphics.BitmapFactory;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.htc.videoengine.common.Common;
import com.htc.videoengine.common.VisualFormat;
import com.htc.videoengine.interfaces.IVisualTransformNode;
import com.htc.videoengine.vtransform.ShaderCommon;
import com.htc.videoengine.vtransform.VisualTransformNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Mesh3D extends VisualTransformNode {
    private static final boolean DEBUG = false;
    /**
     * Distance along +Z at which genMVP places the image plane; genMorphGeometry also uses it as
     * the reference distance when rescaling displaced vertices.
     */
    private static final float      IMAGE_DIST = 5.0f;
    /**
     * Compared with getDuration(); longer durations use exponent 0.6 in the animation curve,
     * others 0.8.
     */
    private static final long        SPEED_THRESHOLD = 3000000;
    static final public int KEY_MESH = 0xAAAA0000;             /** Key of mesh data, value must be MeshDepthData **/

    private static final int FLOAT_SIZE_BYTES = 4;
    /**
     * Mesh vertices are 6 floats (24 bytes): X, Y, Z, W, then U, V.
     */
    private static final int MESH_VERTICES_DATA_STRIDE_BYTES = (3 + 3) * FLOAT_SIZE_BYTES;
    private static final int MESH_VERTICES_DATA_POS_OFFSET = 0;
    /**
     * Offsets are counted in floats, not bytes, because they are passed to FloatBuffer.position.
     */
    private static final int MESH_VERTICES_DATA_UV_OFFSET = 4;
    /**
     * Quad vertices are 5 floats (20 bytes): X, Y, Z, U, V.
     */
    private static final int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = (3 + 2) * FLOAT_SIZE_BYTES;
    private static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
    private static final int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;
    /**
     * Overwritten by genMVP on every mesh frame and reset to identity on the quad path.
     */
    private float mMVPMatrix[] = new float[16];
    /**
     * Drawn as a triangle strip, so the order bottom-left, bottom-right, top-left, top-right
     * matters; positions are already in clip space.
     */
    private final float[] mTriangleVerticesData = {
        // X, Y, Z, U, V
        -1.0f, -1.0f, 0, 0f, 0f,
         1.0f, -1.0f, 0, 1f, 0f,
        -1.0f,  1.0f, 0, 0f, 1f,
         1.0f,  1.0f, 0, 1f, 1f,
    };

    /**
     * Defaults until prepare reads the real input and target sizes.
     */
    private float               mImageAspect = 1920f/1080f;
    private float               mVPAspect = 1920f/1080f;
    /**
     * Rotation of the target; genMVP handles 90, 180 and 270, and treats anything else as 0.
     */
    private int                 mImageRot = 0;
    /**
     * Horizontal band, in target pixels, that prepare computes when the image is narrower than the
     * viewport.
     */
    private int                 mScissorTargetX, mScissorTargetW;

    /**
     * uSTMatrix is the per-pin texture transform that transform uploads each frame and applies to
     * the texture coordinates.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"+
            "uniform mat4 uSTMatrix;\n"+
            "attribute vec4 aPosition;\n"+
            "attribute vec4 aTextureCoord;\n"+
            "varying vec2 vTextureCoord;\n"+
            "void main() {\n"+
            "  gl_Position = uMVPMatrix * aPosition;\n"+
            "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"+
            "}\n";

    /**
     * Used when the input texture format is 2 (external OES); the 2D variant below serves format
     * 1.
     */
    private static final String FRAGMENT_SHADER_OES =
            "#extension GL_OES_EGL_image_external : require\n"+
            "precision highp float;\n"+
            "varying vec2 vTextureCoord;\n"+
            "uniform samplerExternalOES sTexture;\n"+
            "void main() {\n"+
            "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"+
            "}\n";

    private static final String FRAGMENT_SHADER_2D =
            "precision highp float;\n"+
            "varying vec2 vTextureCoord;\n"+
            "uniform sampler2D sTexture;\n"+
            "void main() {\n"+
            "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"+
            "}\n";

    /**
     * Vertical field of view of the image plane in radians; at IMAGE_DIST it gives a half-height
     * of tan(0.5)*5 ≈ 2.73.
     */
    private final float mSceneFoV = 1.0f; //rad
    /**
     * Camera field of view in radians; genMVP converts it to degrees, 0.88*57.29578 ≈ 50.4.
     */
    private final float mCameraFoV = 0.88f;
    /**
     * Depth spans wider than this many 8-bit levels are squeezed down to it in genMorphGeometry.
     */
    private static final float DEPTH_COMPRESS_RANGE = 50.0f;
    /**
     * Subtracted from every vertex Z; after the model translation to +IMAGE_DIST this moves the
     * mesh slightly toward the camera at the origin.
     */
    private static final float MESH_SHIFT_Z = 0.078431375f; // 20 / 255
    private int mProgram;
    private int maPositionHandle;
    private int maTextureHandle;
    private int muMVPMatrixHandle;
    private int muSTMatrixHandle;
    private FloatBuffer mMeshVerticesData = null;
    private ShortBuffer mMeshIndexData = null;
    /**
     * Chooses between the depth mesh path and the flat quad path in transform.
     */
    private boolean mIsMeshable = false;
    private boolean mIsEnableScissor = false;
    private boolean mIsEnableAnimation = true;
    /**
     * Direction of the camera sweep, chosen at random on each pin change.
     */
    private float mAnimationSign = 1.0f;

    private final FloatBuffer mTriangleVertices;

    /**
     * Records which fragment shader the current program was built with, so prepare can rebuild it
     * when the texture kind changes.
     */
    private boolean mOESProgram = false;

    /**
     * vertexBuffer holds 6-float vertices (X, Y, Z, W, U, V) and indexBuffer holds triangle
     * indices drawn as unsigned shorts; a depthQuality above 0.5 turns the camera animation on.
     */
    public static class MeshDepthData {
        public FloatBuffer vertexBuffer;
        public ShortBuffer indexBuffer;
        public float depthQuality;
     }

    /**
     * Vertex data goes into a direct, native-order buffer because glVertexAttribPointer reads
     * client-side arrays straight from it.
     */
    public Mesh3D() {
        setName("Mesh3D");
        mTriangleVertices = ByteBuffer.allocateDirect(
                mTriangleVerticesData.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds after the bulk put so drawing starts at the first vertex.
        mTriangleVertices.put(mTriangleVerticesData).position(0);
    }

    public static MeshDepthData resolveDepth(String path) {
        return resolveDepth(path, false);
    }

    /**
     * Returns a mesh for the image at path, or a flat quad with depthQuality 0 when path is null
     * or no depth is produced; the dual-lens branch gets its size and quality through static calls
     * and the other branch through this resolver instance.
     */
    public static MeshDepthData resolveDepth(String path, boolean isDualLensFile) {
        MeshDepthData ret = new MeshDepthData();
        DepthResolver depthResolver = new DepthResolver(false);
        byte[] depth = null;
        int depthW = 0;
        int depthH = 0;
        float depthQuality = 0;

        if ( path != null ) {
            if ( isDualLensFile ) {
                depth = DepthResolver.resolveDualLensDepth(path);
                depthW = DepthResolver.getResolveDepthWidth();
                depthH = DepthResolver.getResolveDepthHeight();
                depthQuality = DepthResolver.getDepthQuality();

		// inJustDecodeBounds makes decodeFile fill only outWidth and outHeight, without decoding
		// pixels.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
        	BitmapFactory.decodeFile(path, opt);
		int outWidth = opt.outWidth;
		int outHeight = opt.outHeight;

		//For portaraite image, need to rotate depthmap by 90 degree.
		if ( outHeight > outWidth ) {
		    // Rotates 90 degrees clockwise into a buffer depthH wide: source row i, column j lands
		    // at row j, column depthH-1-i. With depthW=4 and depthH=3, the top-left byte (i=0,
		    // j=0) goes to index 2, the top-right of the new first row.
		    byte[] outputBuff = new byte[depthH*depthW];
		    for ( int i = 0; i < depthH ; i++ ) {
			for ( int j = 0; j < depthW ; j++ ) {
				outputBuff[j*depthH+(depthH-i-1)] = depth[i*depthW+j];
		      }
		    }
		    depth = outputBuff;
		    // Width and height swap to match the rotated buffer.
		    int temp = depthW;
		    depthW = depthH;
		    depthH = temp;
		}
            } else {
                depthResolver.splitImage(path, null);
                depth = depthResolver.getDepthByteBuffer();
                depthW = depthResolver.getDepthWidth();
                depthH = depthResolver.getDepthHeight();
                // A quality of 1.0 always clears the 0.5 threshold in prepare, so non-dual-lens
                // files are always animated.
                depthQuality = 1.0f;
            }
        }

        if ( depth != null ) {
            DepthData depthData = genMorphGeometry(depthW, depthH, depth);
 
            ret.vertexBuffer = ByteBuffer.allocateDirect(
                    depthData.vertexBuffer.length * FLOAT_SIZE_BYTES)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            ret.vertexBuffer.put(depthData.vertexBuffer);
            ret.vertexBuffer.position(0);

            // Short.SIZE/Byte.SIZE is 2, the byte size of one index.
            ret.indexBuffer = ByteBuffer.allocateDirect(
                    depthData.indexBuffer.length * Short.SIZE/Byte.SIZE)
                    .order(ByteOrder.nativeOrder()).asShortBuffer();
            ret.indexBuffer.put(depthData.indexBuffer);
            ret.indexBuffer.position(0);
        } else {
            // Same 6-float layout as the depth mesh so transform can draw it on the mesh path; U
            // runs from 1 at the left to 0 at the right, mirroring genMorphGeometry's 1 - x*dx.
            float[] vertex = new float[]
            {
                // X, Y, Z, W, U, V
                -1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 0.0f,
                 1.0f, -1.0f, 0.0f, 1.0f, 0.0f, 0.0f,
                 1.0f,  1.0f, 0.0f, 1.0f, 0.0f, 1.0f,
                -1.0f,  1.0f, 0.0f, 1.0f, 1.0f, 1.0f
            };
            // Two triangles over the four corners, sharing the diagonal from vertex 1 to vertex 3.
            short[] index = new short[]
            {
                0, 1, 3, 1, 2, 3
            };

            ret.vertexBuffer = ByteBuffer.allocateDirect(
                    vertex.length * FLOAT_SIZE_BYTES)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            ret.vertexBuffer.put(vertex);
            ret.vertexBuffer.position(0);

            ret.indexBuffer = ByteBuffer.allocateDirect(
                    index.length * Short.SIZE/Byte.SIZE)
                    .order(ByteOrder.nativeOrder()).asShortBuffer();
            ret.indexBuffer.put(index);
            ret.indexBuffer.position(0);
        }

        ret.depthQuality = depthQuality;

        return ret;
    }

    /**
     * Plain arrays built by genMorphGeometry before they are copied into direct buffers.
     */
    private static class DepthData {
        float[] vertexBuffer;
        short[] indexBuffer;
    }

    /**
     * Builds a width*height grid of displaced vertices and two triangles per cell; width and
     * height are expected to be at least 2, and since indices are cast to short and read by GL as
     * unsigned, at most 65536 vertices can be addressed.
     */
    private static DepthData genMorphGeometry(int width, int height, byte[] depthData) {

        DepthData ret = new DepthData();
        ret.vertexBuffer = new float[width * height * 6];
        // (width-1)*(height-1) cells, each with 2 triangles of 3 indices.
        ret.indexBuffer = new short[(width-1)*2*(height-1)*3];

        float min = 255.0f;
        float max = 0.0f;

        // This scan walks the bytes in a different order than the vertex loop, but it still visits
        // every index from 0 to width*height-1, so min and max are the same.
        for( int x = 0; x < width ; x++ ) {
            for ( int y = 0; y < height ; y++ ) {
                int d = depthData[x*height+y]&0xFF;
                if ( d < min ) {
                    min = (float)d;
                }
                if ( d > max ) {
                    max = (float)d;
                }
            }
        }

        float delta = max - min;
        float depthRatio;
        // Example: min 40 and max 140 give delta 100, so the ratio is (50/100)*5 = 2.5, then 3.5
        // after the 1.4 factor; a delta of 50 or less gives 5*1.4 = 7.
        if ( delta > DEPTH_COMPRESS_RANGE ) {
            depthRatio = (DEPTH_COMPRESS_RANGE/delta)*IMAGE_DIST;
        } else {
            depthRatio = IMAGE_DIST;
        }

        depthRatio *= 1.4f;

        //gen vertex list
        float dx = 1.0f / (float)(width-1);
        float dy = 1.0f / (float)(height-1);
        for (int y = 0; y < height ; y++ ) {
            for (int x = 0; x < width ; x++ ) {
                // Samples the source at the mirrored column and row, a 180-degree turn of a
                // row-major buffer width wide.
                float depth = (float)(depthData[(height-1-y)*width+(width - 1 - x)]&0xFF); //rotate and invert
                // Continuing the example: d=140 gives (140-40)/255 ≈ 0.392, times -3.5 ≈ -1.373,
                // minus 0.078 ≈ -1.451.
                depth = (depth - min);
                depth /= 255.0f;
                depth = Math.max( depth, 0 );
                depth *= -depthRatio;
                depth -= MESH_SHIFT_Z;

                final float DISTED_EDGE_RANGE = 0.885f;
                final float SLOP_SCALE = 1.0f;

                // Divides by width rather than width-1, so posX runs from -1 up to just under 1.
                float posX = (float)x/(float)width*2-1;
                float posY = (float)y/(float)height*2-1;

                // Vertices with |posX| or |posY| above 0.885 count as edge vertices and get damped
                // depth and extra stretch.
                boolean isDistorted_a = posX < -DISTED_EDGE_RANGE || posX > DISTED_EDGE_RANGE;
                boolean isDistorted_e = posY > DISTED_EDGE_RANGE || posY < -DISTED_EDGE_RANGE;

                // Near the edges the depth offset is damped the farther out the vertex lies
                float scale;
                if ( (isDistorted_a) ) {
                    // Scaling X by (IMAGE_DIST+depth)/IMAGE_DIST keeps X/Z unchanged, so with the
                    // camera centred the mesh projects exactly like the flat image and parallax
                    // appears only when the camera moves. At the edge the depth is divided first:
                    // posX 0.95 turns -1.451 into about -1.362, giving 0.728 instead of 0.710.
                    scale = (IMAGE_DIST + depth / (1.0f + (Math.abs(posX) - DISTED_EDGE_RANGE) * SLOP_SCALE)) / IMAGE_DIST;
                } else {
                    scale = (IMAGE_DIST+depth)/IMAGE_DIST;
                }

                float scale_e;
                if ( (isDistorted_e) ) {
                    scale_e = (IMAGE_DIST + depth / (1.0f + (Math.abs(posY) - DISTED_EDGE_RANGE) * SLOP_SCALE)) / IMAGE_DIST;
                } else {
                    scale_e = (IMAGE_DIST+depth)/IMAGE_DIST;
                }

                int i = (y*width+x)*6;
                // Grid position in [-1, 1], shrunk toward the centre by the depth scale.
                ret.vertexBuffer[i+MESH_VERTICES_DATA_POS_OFFSET+0] = (2.0f*(float)x*dx-1.0f) * scale;
                ret.vertexBuffer[i+MESH_VERTICES_DATA_POS_OFFSET+1] = (2.0f*(float)y*dy-1.0f) * scale_e;
                ret.vertexBuffer[i+MESH_VERTICES_DATA_POS_OFFSET+2] = depth;
                ret.vertexBuffer[i+MESH_VERTICES_DATA_POS_OFFSET+3] = 1.0f;

                // U is mirrored to match the mirrored depth sampling above, so each vertex is
                // textured from the same pixel its depth came from.
                ret.vertexBuffer[i+MESH_VERTICES_DATA_UV_OFFSET+0] = 1.0f-(float)x*dx;
                ret.vertexBuffer[i+MESH_VERTICES_DATA_UV_OFFSET+1] = (float)y*dy;

                if ( (isDistorted_a) ) {
                  float temp = (Math.abs(posX) - DISTED_EDGE_RANGE);
                  // Extra outward stretch that grows with the square of the overshoot: at |posX| ≈
                  // 1 the overshoot is 0.115, so the factor is about 1 + 10*0.0132 ≈ 1.13.
                  ret.vertexBuffer[i+MESH_VERTICES_DATA_POS_OFFSET+0] *= (1.0f + 10.0f * temp * temp);
                }

                if ( (isDistorted_e) ) {
                  float temp = (Math.abs(posY) - DISTED_EDGE_RANGE);
                  ret.vertexBuffer[i+MESH_VERTICES_DATA_POS_OFFSET+1] *= (1.0f + 10.0f * temp * temp);
                }
            }
        }

        //gen index list
        for (int y = 0; y < height-1 ; y++ ) {
            for (int x = 0; x < width-1 ; x++ ) {
                // Six indices per cell, in the same row-major cell order as the loops.
                int i = ((width-1)*y+x)*6;
                // Triangles (x,y),(x+1,y),(x+1,y+1) and (x,y),(x+1,y+1),(x,y+1) split each cell
                // along its diagonal.
                ret.indexBuffer[i+0] = (short)(y*width+x);
                ret.indexBuffer[i+1] = (short)(y*width+(x+1));
                ret.indexBuffer[i+2] = (short)((y+1)*width+(x+1));
                ret.indexBuffer[i+3] = (short)(y*width+x);
                ret.indexBuffer[i+4] = (short)((y+1)*width+(x+1));
                ret.indexBuffer[i+5] = (short)((y+1)*width+(x));
            }
        }

        return ret;
    }

    // Texture format 1: 2D texture, 2: OES external texture
    @Override
    public void setInput(int pinID, VisualFormat visualFormat) throws Exception
    {
        // Only pin 0 is accepted; format 1 is a 2D texture and must be GL_RGB, and format 2 is an
        // external OES texture with any pixel format.
        if (pinID != 0)
            throw new Common.CommonException("Pin does not exist", -1);

        if ((visualFormat.getTextureFormat() != 1)
                && (visualFormat.getTextureFormat() != 2) )
        {
            throw new Common.CommonException("Texture format does not support", -1);
        }

        if ((visualFormat.getTextureFormat() == 1)
                && (visualFormat.getPixelFormat() != GLES20.GL_RGB ) )
        {
            throw new Common.CommonException("Pixel format does not support", -1);
        }

        super.setInput(pinID, visualFormat);
    }

    @Override
    public void prepare() throws Exception
    {
        // With no input, prepare returns before the base class or any GL work runs.
        if (mPinTextureMap.get(0) == null)
            return;

        super.prepare();

        if ( mPinChange ) {
            if ( mProgram != 0 ) {
                // A program built for the other texture kind is deleted here, so the block at the
                // end of prepare rebuilds the right one.
                if ( (mPinTextureMap.get(0).mVisualFormat.getTextureFormat() == 2 && !mOESProgram )
                    || (mPinTextureMap.get(0).mVisualFormat.getTextureFormat() != 2 && mOESProgram ) ) {
                        GLES20.glDeleteProgram(mProgram);
                        mProgram = 0;
                }
            }

            mImageAspect = (float)mPinTextureMap.get(0).mVisualFormat.getWidth()/(float)mPinTextureMap.get(0).mVisualFormat.getHeight();
            mVPAspect = (float)mTargetFormat.getWidth()/(float)mTargetFormat.getHeight();
            mImageRot = mTargetFormat.getRotation();

            // Cleared before the mesh is read, so a failed read is not retried until the next pin
            // change.
            mPinChange = false;

            try {
                // A wrong object type (ClassCastException) or a null value (NullPointerException
                // on depthQuality) is caught below and falls back to the flat quad.
                MeshDepthData depthBundle= (MeshDepthData)mPinTextureMap.get(0).mVisualFormat.getObject(KEY_MESH);
                if ( depthBundle.depthQuality > 0.5f ) {
                    mIsEnableAnimation = true;
                    mAnimationSign = Math.random() > 0.5 ? 1.0f : -1.0f; //random to +1.0 or -1.0
                    Log.d("Mesh3D", "mIsEnableAnimation: true, depthQuality: "+depthBundle.depthQuality+ "Animation sign:" + mAnimationSign );
                } else {
                    mIsEnableAnimation = false;
                    Log.d("Mesh3D", "mIsEnableAnimation: false, depthQuality: "+depthBundle.depthQuality );
                }
                mMeshVerticesData = depthBundle.vertexBuffer;
                mMeshIndexData = depthBundle.indexBuffer;
                mIsMeshable = true;
            } catch (Exception e) {
                e.printStackTrace();
                mMeshVerticesData = null;
                mMeshIndexData = null;
                mIsMeshable = false;
            }

            int width = mTargetFormat.getWidth();
            int height = mTargetFormat.getHeight();
            float ratio = (float)width/(float)height;
            // Only images narrower than the viewport get a scissor band. Example: a 4:3 image in
            // 1920x1080 gives w = 1920.5*(1.333/1.778) ≈ 1440, so the band starts at x = 240.
            if ( mImageAspect < ratio ) {
                int w = (int)((mTargetFormat.getWidth()+0.5f) * (mImageAspect/ratio) );
                mScissorTargetX = (width-w)/2;
                mScissorTargetW = w;
                Log.d("Mesh3D", "setScissor "+mScissorTargetX + ", 0, " + (mScissorTargetW) + ", " + height);
                mIsEnableScissor = true;
            } else {
                mIsEnableScissor = false;
            }
        }


        // The program is created lazily and its attribute and uniform locations are cached; it is
        // rebuilt only after prepare or release sets mProgram to 0 or deletes it.
        if ( mProgram == 0 ) {
            if (mPinTextureMap.get(0).mVisualFormat.getTextureFormat() == 2 ) {
                mOESProgram = true;
                mProgram = ShaderCommon.createProgram(VERTEX_SHADER,FRAGMENT_SHADER_OES);
            } else {
                mOESProgram = false;
                mProgram = ShaderCommon.createProgram(VERTEX_SHADER,FRAGMENT_SHADER_2D);
            }
            maPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
            ShaderCommon.checkGLError();
            maTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
            ShaderCommon.checkGLError();
            muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
            ShaderCommon.checkGLError();
            muSTMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uSTMatrix");
            ShaderCommon.checkGLError();
        }
    }

    @Override
    public void release()
     {
        // Frees the GL program before the base class releases its own resources.
        if ( mProgram != 0 ) {
            GLES20.glDeleteProgram(mProgram);
        }

        super.release();
    }

    @Override
    public void transform(long timeStamp, IVisualTransformNode.ITargetCallback targetCallback) throws Exception
    {
        if (mPinTextureMap.get(0) == null)
            return;

        // Called every frame; after the first frame it does little unless the pins changed.
        prepare();

        // Prepare target for render
        targetCallback.setDefaultRenderTarget();
        GLES20.glClearColor(0, 0, 0, 1.0f);
        ShaderCommon.checkGLError();
        GLES20.glClearDepthf(1f);
        ShaderCommon.checkGLError();
        // Depth testing is needed because displaced mesh triangles can overlap on screen, and the
        // nearest must win.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        ShaderCommon.checkGLError();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        ShaderCommon.checkGLError();

        GLES20.glUseProgram(mProgram);
        ShaderCommon.checkGLError();

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        ShaderCommon.checkGLError();
        if (mPinTextureMap.get(0).mVisualFormat.getTextureFormat() == 2 ) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mPinTextureMap.get(0).mTextureID);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mPinTextureMap.get(0).mTextureID);
        }
        ShaderCommon.checkGLError();
        // The sampler reads texture unit 0, the unit made active just above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "sTexture"), 0);
        ShaderCommon.checkGLError();

        if ( mIsMeshable ) {
            mMeshVerticesData.position(MESH_VERTICES_DATA_POS_OFFSET);
            // Size 4 makes the shader read X, Y, Z and W from each 24-byte vertex.
            GLES20.glVertexAttribPointer(maPositionHandle, 4, GLES20.GL_FLOAT, false,
                    MESH_VERTICES_DATA_STRIDE_BYTES, mMeshVerticesData);
            ShaderCommon.checkGLError();
            GLES20.glEnableVertexAttribArray(maPositionHandle);
            ShaderCommon.checkGLError();

            mMeshVerticesData.position(MESH_VERTICES_DATA_UV_OFFSET);
            GLES20.glVertexAttribPointer(maTextureHandle, 2, GLES20.GL_FLOAT, false,
                    MESH_VERTICES_DATA_STRIDE_BYTES, mMeshVerticesData);
            ShaderCommon.checkGLError();
            GLES20.glEnableVertexAttribArray(maTextureHandle);
            ShaderCommon.checkGLError();

            float curPercentage;
            // Raising the elapsed fraction to a power below 1 makes the motion fast at first and
            // slower later: at the halfway point it gives 0.66 with exponent 0.6 and 0.57 with
            // 0.8.
            if ( getDuration() > SPEED_THRESHOLD ) {
                curPercentage = (float)Math.pow( (float)timeStamp/(float)getDuration(), 0.6f );
            } else {
                curPercentage = (float)Math.pow( (float)timeStamp/(float)getDuration(), 0.8f );
            }
            // curPercentage from 0 to 1 covers three quarters of a sine period: camX goes 0 → 0.75
            // at 1/3 → 0 at 2/3 → -0.75 at the end, reversed when mAnimationSign is -1.
            float dist = 0.75f*(float)Math.sin(2*Math.PI*0.75f*(mAnimationSign*curPercentage));
            float camX = 0.0f;
            float camY = 0.0f;
            if ( mIsEnableAnimation ) {
                camX = dist;
            }
            // The camera moves along X only; when animation is off it stays centred and the mesh
            // looks flat.
            mMVPMatrix = genMVP(camX, camY, 0.0f, IMAGE_DIST);
            GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mMVPMatrix, 0);
            ShaderCommon.checkGLError();
        } else {
            mTriangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
            GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false,
                    TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
            ShaderCommon.checkGLError();
            GLES20.glEnableVertexAttribArray(maPositionHandle);
            ShaderCommon.checkGLError();

            mTriangleVertices.position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
            GLES20.glVertexAttribPointer(maTextureHandle, 2, GLES20.GL_FLOAT, false,
                    TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
            ShaderCommon.checkGLError();
            GLES20.glEnableVertexAttribArray(maTextureHandle);
            ShaderCommon.checkGLError();

            // The quad is already in clip space, so no projection is applied.
            Matrix.setIdentityM(mMVPMatrix,0);
            GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mMVPMatrix, 0);
            ShaderCommon.checkGLError();
        }

        GLES20.glUniformMatrix4fv(muSTMatrixHandle, 1, false, mPinTextureMap.get(0).mTransformMatrix, 0);
        ShaderCommon.checkGLError();

        // Clips drawing to the image's horizontal band; the test is disabled again after the draw
        // so it does not affect later rendering.
        if ( mIsEnableScissor ) {
            GLES20.glScissor(mScissorTargetX, 0, mScissorTargetW, mTargetFormat.getHeight());
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        }
        // Draw
        if ( mIsMeshable ) {
            mMeshIndexData.position(0);
            // Draws every index in the buffer as triangles.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, mMeshIndexData.remaining(), GLES20.GL_UNSIGNED_SHORT, mMeshIndexData);
        } else {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        ShaderCommon.checkGLError();
    }

    /**
     * Builds projection*view*model: the model scales the unit mesh to fill the field of view at
     * the image aspect, rotates it by the target rotation and moves it to +dist. The camera at
     * (camX, camY, 0) looks at the plane's centre.
     */
    float[] genMVP(float camX,float camY, float camZ, float dist) {
        float modelM[] = new float[16];
        Matrix.setIdentityM(modelM, 0);

        // Use screen rotation to determine whether the texture is rotated.
        float disScl = (float)(Math.tan(mSceneFoV/2.0f) * dist);
        // Matrix calls multiply on the right, so vertices are scaled first, then rotated, then
        // translated.
        Matrix.translateM(modelM, 0, 0.0f, 0.0f, dist);
        // For 90 and 270 the X scale is divided by the aspect instead of multiplied, because after
        // the quarter turn the X axis maps to screen height.
        if ( mImageRot == 90 ) {
            Matrix.rotateM(modelM, 0, (float)(mImageRot),0.0f, 0.0f, 1.0f);
            Matrix.scaleM(modelM, 0, disScl/mImageAspect, disScl, 1.0f);
        } else if ( mImageRot == 180 ) {
            Matrix.rotateM(modelM, 0, (float)(mImageRot),0.0f, 0.0f, 1.0f);
            Matrix.scaleM(modelM, 0, mImageAspect*disScl, disScl, 1.0f);
        } else if ( mImageRot == 270 ) {
            Matrix.rotateM(modelM, 0, (float)(mImageRot),0.0f, 0.0f, 1.0f);
            Matrix.scaleM(modelM, 0, disScl/mImageAspect, disScl, 1.0f);
        } else {
            Matrix.scaleM(modelM, 0, mImageAspect*disScl, disScl, 1.0f);
        }

        float[] projM = new float[16];
        Matrix.setIdentityM(projM, 0);
        // Converts the camera field of view from radians to degrees; the near and far planes at
        // 0.01 and 20 enclose the plane at 5 and the mesh depth.
        Matrix.perspectiveM(projM, 0, mCameraFoV*57.29578f, mVPAspect, 0.01f, 20.0f);

        float[] viewM = new float[16];
        Matrix.setIdentityM(viewM, 0);
        // The eye sits at Z 0 and aims at the plane's centre, so a sideways camera also turns
        // toward the image, which gives the parallax.
        Matrix.setLookAtM(viewM, 0,camX,camY,0,0,0,dist,0,1,0);

        float[] vpM = new float[16];
        Matrix.setIdentityM(vpM, 0);
        Matrix.multiplyMM(vpM, 0, viewM, 0, modelM,0);

        float[] mvpM = new float[16];
        Matrix.setIdentityM(mvpM, 0);
        // The projection goes on the left, so the result maps model space straight to clip space.
        Matrix.multiplyMM(mvpM, 0, projM, 0, vpM,0);

        return mvpM;
    }
}
