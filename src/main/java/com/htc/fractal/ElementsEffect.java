/*
 * Wraps a native particle engine for one Elements object: the Java side uploads bitmaps as GL
 * textures and passes their ids, sizes and tuning numbers to static native methods. Callers
 * construct it, call initialize with the target and tone bitmaps, then call setupElements. After
 * that they may render, change settings, edit the text component list and push it with
 * updateTemplate, or read back a frame with saveFrame. The setters for mask, rotation, color, 3D
 * toggle and level-based intensity first record their value in the current Elements, so
 * setupElements can replay those values after a theme change. The texture helpers call GLES20
 * directly, so these calls need a current GL context on the calling thread.
 */
package com.htc.fractal;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

public class ElementsEffect{

    
    private String CLASS_TAG = "ElementsEffect";
    private String ENGINE_VERSION = "ElementsEffect v.0.7.1.1219.1";
    
    private Context mContext  = null;
    /**
     * The current theme's data source, read by setupElements and setIntensity and swapped by
     * changeTheme. releaseCommonRes sets it to null, and any method that reads it then fails until
     * changeTheme supplies a new one.
     */
    private Elements mElement = null;
    
    /**
     * Assigned once in the constructor and never replaced, so the list returned by
     * getComponentList stays valid for this object's lifetime.
     */
    private ArrayList< TypographyComponent > mTypographyList = null;
    
    /**
     * The value is the index into the tuning table's second dimension, so MIN, MID and MAX pick
     * the first, second and third triple of a theme's row.
     */
    public static enum INTENSITY_LEVEL {
        MIN(0),
        MID(1),
        MAX(2);
        
        private final int value;
        INTENSITY_LEVEL(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }
    /**
     * The value is the position within a triple: num, velocity and scale, in that order.
     */
    public static enum INTENSITY_ATTRI {
        NUM(0),
        VELOCITY(1),
        SCALE(2);
        
        private final int value;
        INTENSITY_ATTRI(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        } 
    }
    // Per theme, per intensity level: { num, velocity, scale }
    private int[][][] INTENSITY_TUNING_VALUE_DEFAULT = {{ {150,35,35}, {200,50,50}, {250,65,65} },
                                                        { {75,35,35}, {100,50,50}, {150,55,65} },
                                                        { {35,35,35}, {40,50,50}, {60,65,65} },
                                                        { {300,50,50}, {300,50,50}, {300,50,50} },
                                                        { {150,40,35}, {200,50,50}, {250,65,65} },
                                                        { {375,30,35}, {500,50,50}, {625,60,70} },
                                                        { {150,35,35}, {200,50,50}, {250,60,65} },
                                                        { {40,35,35}, {45,50,50}, {55,65,65} },
                                                        { {150,47,50}, {350,55,55}, {900,100,60} },
                                                        { {350,25,10}, {500,50,40}, {900,60,100} },
                                                        { {30,40,40}, {50,60,60}, {150,90,90} },
                                                        { {20,50,55}, {35,60,60}, {60,90,60} }
                                                      };
    /**
     * Refers to the same array as the default table rather than a copy, so a write through either
     * name changes both.
     */
    private int[][][] INTENSITY_TUNING_VALUE = INTENSITY_TUNING_VALUE_DEFAULT;
    
    public static enum ComponentsGroup {
        DATE_INFO(0),
        GPS_INFO(1),
        NUM_OF_GROUP(2);
        
        /**
         * Maps each constant's int value back to the constant, NUM_OF_GROUP included. It is filled
         * by the static block below, which runs after the enum constants exist.
         */
        private static SparseArray< ComponentsGroup > mComponentsGroupArray = new SparseArray< ComponentsGroup >();
        
        private final int value;
        static{
            for (ComponentsGroup componentGroup: EnumSet.allOf(ComponentsGroup.class)) {
                mComponentsGroupArray.put(componentGroup.getValue(), componentGroup);
            }
        }
        ComponentsGroup(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }
    
    //***************************************************************************************//
    // Declare Native methods                                                                //
    //***************************************************************************************//
    static {
        // Runs when the class is first initialized, so the native methods are bound before any
        // instance can call them.
        System.loadLibrary("HMSGallery_libFractal");
    }
    /**
     * The Java initialize, setupElements and setTextComponent overloads turn bitmaps and objects
     * into the plain ids, sizes and coordinates these take.
     */
    private static native void initialize(int imageID, int imageW, int imageH, int toneID, int toneW, int toneH, int view_w, int view_h, boolean isEraseEnable);
    private static native void setupElements(int elementsTheme, int[] assetTextureArray, int tuningX);
    private static native void setRotationRadius(float rad);
    private static native void setViewportSize(int width, int height);
    private static native void setMaskTexture(int texID, int maskWidth, int maskHeight);
    private static native void setTextComponent(int id, int group, int assetID, int assetW, int assetH, float meshW, float meshH, float comp_x, float comp_y, float comp_z);
    private static native void setTextComponentCount(int count);
    private static native void setFPS(float FPS);
    private static native void prepareSaveImage(int image_w, int image_h);
    private static native void finishSaveImage();
    private static native void releaseResource();
    
    private static native void render();
    
    private static native void changeShapeColor( int r, int g, int b );
    private static native void enableShape3DRotation( boolean bEnableRotation );
    private static native void changeElementsIntensity( int num, float vel, float scl, boolean apply_now );
    
    private static native void updateTextParticleSystem();
    private static native void enableDateText( boolean bEnable );
    private static native void enableLocationText( boolean bEnable );
    private static native float getTotalFrameTime();
    
    // Methods ///////////////////////////////////////////////////////////////////////////////////
    // Constructor
    public ElementsEffect(Context context, Elements element) {
        
        mContext = context;
        mElement = element;
        
        mTypographyList = new ArrayList< TypographyComponent >();
        
        Log.d( CLASS_TAG, "ElementsEffect: " + ENGINE_VERSION );
    }
    
    // Initialization, uploads the target and tone bitmaps as textures to the native engine
    public void initialize(Bitmap targetBitmap, Bitmap mapBitmap, int width, int height)
    {
        Log.d( Log.TAG, "ElementsEffect initialize() + ");
        
        // A missing bitmap returns before any texture is created or the native initialize is
        // called.
        if( targetBitmap == null )
        {
            Log.e( Log.TAG, "ElementsEffect initialize() targetBitmap is null, force return!!" );
            return;
        }
        
        if( mapBitmap == null )
        {
            Log.e( Log.TAG, "ElementsEffect initialize() toneBitmap is null, force return!!" );
            return;
        }
        
        int targetTexId = 0;
        int targetTexWidth = 0;
        int targetTexHeight = 0;
        
        // Bitmaps larger than 4K are downscaled to the view size
        if( targetBitmap.getWidth() * targetBitmap.getHeight() > 3840 * 2160 )
        {
            Log.i( Log.TAG, "ElementsEffect initialize() targetBitmap resolution is over 4k size!!" );
            
            // The threshold is 3840 × 2160 = 8,294,400 pixels. A 4000 × 3000 source (12,000,000)
            // lands here and becomes a width × height texture, so the size passed on is the view
            // size, not the source size.
            Bitmap scaledTargetBmp = FractalUtility.downscaleBitmap( targetBitmap, width, height );
            targetTexId = FractalUtility.loadTexture( scaledTargetBmp );
            targetTexWidth = scaledTargetBmp.getWidth();
            targetTexHeight = scaledTargetBmp.getHeight();
            
            if( scaledTargetBmp != null )
            {
                // It can be recycled right after upload because texImage2D copies the pixels into
                // GL. The caller's targetBitmap is not recycled here.
                scaledTargetBmp.recycle();
            }
        }
        else
        {
            targetTexId = FractalUtility.loadTexture( targetBitmap );
            targetTexWidth = targetBitmap.getWidth();
            targetTexHeight = targetBitmap.getHeight();
        }
        
        // The tone map is uploaded at full size, with no 4K check.
        int SurfaceMapTexId = FractalUtility.loadTexture( mapBitmap );
        int surfaceMapTexWidth = mapBitmap.getWidth();
        int surfaceMapTexHeight = mapBitmap.getHeight();
        
        
        // The last argument is always false here, and a texture id of 0 from a failed upload is
        // passed on as it is.
        initialize(targetTexId, targetTexWidth, targetTexHeight, SurfaceMapTexId, surfaceMapTexWidth, surfaceMapTexHeight, width, height, false);
        
        Log.d( Log.TAG, "ElementsEffect initialize() - ");
    }
    
    // Setup Elements, then reapply the user defined mask, rotation, color and intensity
    public void setupElements(int tuningX)
    {
        Log.d( Log.TAG, "ElementsEffect setupElements() + ");
        
        // Checked here so that initPredefinedAsset never receives null from this path.
        if ( mElement.getAssetsArray() == null )
        {
            Log.e( Log.TAG, "ElementsEffect setupElements() assetBitmapArray is null, force return!!" );
            return;
        }
        
        int[] assetTextureArray = initPredefinedAsset( mElement.getAssetsArray() );
        int elementsTheme = mElement.getTheme().getValue();
        // The native setup runs first, and the recorded mask, rotation, 3D toggle, color and
        // intensity are then sent again. This way the engine gets the values kept in the current
        // Elements, which matters after changeTheme has swapped it.
        setupElements(elementsTheme, assetTextureArray, tuningX);
        
        int[] color = mElement.getUserDefColor();
        int[] intensity = mElement.getUserDefIntensity();
        
        setMask( mElement.getUserDefMask() );
        setGlobalRotation( mElement.getUserDefRotation() );
        setShape3DRotation( mElement.getUserDefToggle3D() );
        setShapeColor( color[0], color[1], color[2] );
        // The stored raw numbers go through the int overload, which normalizes them again each
        // time.
        setIntensity( intensity[ 0 ], intensity[ 1 ], intensity[ 2 ], true );
        
        Log.d( Log.TAG, "ElementsEffect setupElements() - ");
    }
    
    // Init predefined assets and return the texture id, texture width, texture height array
    private static int[] initPredefinedAsset( Bitmap[] assetBitmapArray )
    {
        int[] assetTextureArray = null;
        
        if ( assetBitmapArray == null )
        {
            Log.e( Log.TAG, "ElementsEffect init Predefined Asset - asset bitmap array is null!!" );
            return assetTextureArray;
        }
        
        int bitmapNum = assetBitmapArray.length;
        // Three ints per bitmap: texId, width, height. Two bitmaps give length 6, and bitmap 1
        // fills indexes 3 to 5 when i is 3 and i / 3 is 1.
        assetTextureArray = new int[bitmapNum * 3];
        for( int i = 0; i < bitmapNum * 3; i += 3 )
        {
            assetTextureArray[i] = FractalUtility.loadTextureMipmap( assetBitmapArray[i / 3] );
            // A zero id, from a null bitmap or a failed glGenTextures, gets width and height 0, so
            // a missing texture never carries a size.
            if ( assetTextureArray[i] != 0 )
            {
                assetTextureArray[i + 1] = assetBitmapArray[i / 3].getWidth();
                assetTextureArray[i + 2] = assetBitmapArray[i / 3].getHeight();
            }
            else
            {
                Log.d( Log.TAG, "ElementsEffect init Predefined Asset - asset bitmap is null!!, texId = 0, width = 0, height = 0" );
                assetTextureArray[i + 1] = 0;
                assetTextureArray[i + 2] = 0;
            }
        }
        
        return assetTextureArray;
    }
    
    // Set flat mask to apply on the particle texture, set null bitmap to use default mask
    public void setMask(Bitmap maskBitmap)
    {
        // Recorded before the null check, so a null mask is also remembered and setupElements
        // later replays the default mask.
        mElement.setUserDefMask( maskBitmap );
        if ( maskBitmap == null )
        {
            setMaskTexture( 0, 0, 0 );
            Log.i( Log.TAG, "ElementsEffect setMask() maskBitmap is null, use default mask!!" );
        }
        else
        {
            // Unlike the target and tone textures, the mask is flipped vertically before upload. A
            // new texture is generated on each call.
            int maskTextureID = FractalUtility.loadGLTextureFromFlipBitmap( maskBitmap );
            int maskWidth = maskBitmap.getWidth();
            int maskHeight = maskBitmap.getHeight();
            setMaskTexture( maskTextureID, maskWidth, maskHeight );
        }
    }
    
    /**
     * Records the angle in radians for setupElements to replay, then passes it to the engine.
     */
    public void setGlobalRotation(float rad)
    {
        mElement.setUserDefRotation( rad );
        setRotationRadius(rad);
    }
    
    // Set color of each component of elements
    public void setShapeColor(int r, int g, int b)
    {
        mElement.setUserDefColor( r, g, b );
        changeShapeColor( r, g, b );
    }
    
    // set the true if want the shape to rotate in 3D
    public void setShape3DRotation(boolean show)
    {
        mElement.setUserDefToggle3D( show );
        enableShape3DRotation( show );
    }
    
    // Set view size if the surface size is changed
    public void setViewSize(int width, int height)
    {
        setViewportSize( width, height );
    }
    
    // Call native render function
    public void renderScene()
    {
        render();
    }
    
    // Release common resource
    public void releaseCommonRes()
    {
        // The element's assets are recycled and the reference dropped, so a second call only
        // repeats the native release.
        if(mElement != null)
        {
            mElement.recyclePredefinedAsset();
            mElement = null;
        }
        releaseResource();        
    }
    
    //***************************************************************************************//
    // The below methods are called after initialization                                      //
    //***************************************************************************************//
    public ArrayList< TypographyComponent > getComponentList()
    {
        // Returns the live list, not a copy; changes reach the engine only through updateTemplate.
        return mTypographyList;    
    }
    
    public void updateTemplate()
    {
        // The count goes first, then each component in list order, and only then
        // updateTextParticleSystem. An empty list sends a count of 0 and no components.
        setTextComponentCount( mTypographyList.size() );
        for( int i = 0; i < mTypographyList.size(); i++ )
            setTextComponent( mTypographyList.get( i ) );
        updateTextParticleSystem();
    }
    
    public void enableTextComponentGroup( ComponentsGroup group, boolean bEnable )
    {
        // NUM_OF_GROUP falls to the default case and changes nothing.
        switch( group )
        {
            case DATE_INFO:
                enableDateText( bEnable );
                break;
            case GPS_INFO:
                enableLocationText( bEnable );
                break;
            default:
                break;
        }
    }
    
    public void setTextComponent( TypographyComponent component )
    {
        setTextComponent(   component.getComponentId(),
                            component.getComponentGroup(),
                            component.getTexId(),
                            component.getAssetWidth(), component.getAssetHeight(), 
                            component.getMeshWidth(), component.getMeshHeight(), 
                            component.getPosition().x, component.getPosition().y, component.getPosition().z         
                            );
    }
    
    public ByteBuffer saveFrame( int width, int height )
    {
        Log.d( Log.TAG, "saveImage() + " );
        
        // Four bytes per pixel for RGBA, so 1920 × 1080 needs 8,294,400 bytes.
        ByteBuffer frameBuffer = ByteBuffer.allocate( width * height * 4 );
        // The read sits between prepareSaveImage and finishSaveImage, directly after a render call
        // at the requested size, so it captures what that call drew.
        prepareSaveImage( width, height );
        render();
        GLES20.glReadPixels( 0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, frameBuffer );
        finishSaveImage();
        
        // GL returns the bottom row first, so the buffer is flipped vertically to put the top row
        // first.
        ByteBuffer flipedBuffer = FractalUtility.filpByteBuffer( frameBuffer, width, height );
        
        Log.d( Log.TAG, "saveImage() - " );
        
        return flipedBuffer;
    }
    
    public void setRecFPS( float value )
    {
        setFPS(value);
    }
    
    public float getRecTotalFrameTime()
    {
        return getTotalFrameTime();
    }
    
    // Apply the tuned number, velocity and scale of the current theme for the given intensity level
    public void setIntensity( INTENSITY_LEVEL intensity, boolean apply_now )
    {
        // The theme's int value indexes the table's first dimension; values above FOG's are
        // rejected before any indexing.
        int themeIndex = mElement.getTheme().getValue();
        
        if( themeIndex > Elements.ElementsTheme.FOG.getValue() )
        {
            Log.e( Log.TAG, "ElementsEffect setIntensity() - Invalid theme = " + mElement.getTheme().toString() + ", force return!!");
            return;
        }
        
        // For example, theme 0 at MID reads {200, 50, 50}: num 200, velocity 50 and scale 50 are
        // stored, and velocity and scale are then normalized to 1.0 each.
        int num = INTENSITY_TUNING_VALUE[ themeIndex ][intensity.getValue()][ INTENSITY_ATTRI.NUM.getValue() ];
        int vel = INTENSITY_TUNING_VALUE[ themeIndex ][intensity.getValue()][ INTENSITY_ATTRI.VELOCITY.getValue() ];
        int scl = INTENSITY_TUNING_VALUE[ themeIndex ][intensity.getValue()][ INTENSITY_ATTRI.SCALE.getValue() ];
        
        // Only this overload records the intensity in the element. Calling the int overload
        // directly leaves the stored values, and so what setupElements replays, unchanged.
        mElement.setUserDefIntensity( num, vel, scl );
        setIntensity( num, vel, scl, apply_now );        
    }
    
    public void setIntensity(int time, int velocity, int scale, boolean apply_now)
    {
        // Normalize velocity
        float normalizedVel = 0.0f;
        // Two linear pieces meet at 50 → 1.0. Below 50 the value rises from 0.2 at 0 by 0.016 per
        // step (35 → 0.76); from 50 it rises by 0.08 per step (65 → 2.2, 100 → 5.0).
        if ( velocity >= 50 )
            normalizedVel = 1.0f + 0.08f * (float)( velocity - 50 );
        else
            normalizedVel = 0.2f + 0.016f * (float)( velocity );
        
        
        // Normalize scale
        float normalizedScl = 0.0f;
        // Same mapping as velocity: scale 60 gives 1.8, scale 10 gives 0.36.
        if ( scale >= 50 )
            normalizedScl = 1.0f + 0.08f * (float)( scale - 50 );
        else
            normalizedScl = 0.2f + 0.016f * (float)( scale );
        
        // The first argument is passed through as given; only velocity and scale are normalized.
        changeElementsIntensity( time, normalizedVel, normalizedScl, apply_now );
    }
    
    public Elements getElement()
    {
        return mElement;
    }
    
    public Elements.ElementsTheme getTheme()
    {
        return mElement.getTheme();
    }
    
    // Replace the current element, recycling the assets of the previous one
    public void changeTheme( Elements element )
    {
        // A null element is refused, and the current one is kept with its assets intact.
        if( element == null )
        {
            Log.e( Log.TAG, "ElementsEffect changeTheme() element is null, force return!!" );
            return;
        }
        
        // The old element's assets are recycled before the swap. Nothing is sent to the native
        // engine here; the new theme reaches it only through setupElements.
        if( mElement != null )
        {
            mElement.recyclePredefinedAsset();
        }
        mElement = element;
    }
}
