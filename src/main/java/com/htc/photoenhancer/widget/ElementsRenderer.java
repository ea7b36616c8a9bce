/*
 * Drives an ElementsEffect engine over a photo as a GLSurfaceView renderer. Most setters only
 * record the wanted theme, shape, mask and typography options, and onDrawFrame compares them with
 * what it last applied, pushes any change to the engine and then renders. onSurfaceCreated sets a
 * flag so that the next frame initializes the engine with the photo and tone curve at the size
 * from onSurfaceChanged, which means loadInBackground must have supplied those bitmaps by then. A
 * theme or shape change rebuilds the Elements with freshly decoded drawables. saveImage passes the
 * engine's frame buffer to the callback, and saveVideo rebuilds the effect inside a recorder sized
 * to a 720-line resolution.
 */
package com.htc.photoenhancer.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.htc.fractal.Elements;
import com.htc.fractal.Elements.ElementsTheme;
import com.htc.fractal.ElementsEffect;
import com.htc.fractal.ElementsEffect.ComponentsGroup;
import com.htc.fractal.ElementsEffect.INTENSITY_LEVEL;
import com.htc.fractal.SimpleVideoRecorder;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.effect3d.TypographyData.TypographyTemplate;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ElementsRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = ElementsRenderer.class.getSimpleName();
    /**
     * loadAssets picks a row with mShapeType, so valid shape types are 0 to 8. Each row holds six
     * drawables, alternating plain and blurred versions, except the first row, which repeats one
     * drawable six times.
     */
    private static final int[][] SHAPE_ASSETS = {
            { R.drawable.effect_shape_03, R.drawable.effect_shape_03, R.drawable.effect_shape_03, R.drawable.effect_shape_03, R.drawable.effect_shape_03, R.drawable.effect_shape_03 },
            { R.drawable.effect_shape_triangles, R.drawable.effect_shape_triangles_blur, R.drawable.effect_shape_triangles,
                    R.drawable.effect_shape_triangles_blur, R.drawable.effect_shape_triangles, R.drawable.effect_shape_triangles_blur }, // Triangles
            { R.drawable.effect_shape_sparkles, R.drawable.effect_shape_sparkles_blur, R.drawable.effect_shape_sparkles, R.drawable.effect_shape_sparkles_blur,
                    R.drawable.effect_shape_sparkles, R.drawable.effect_shape_sparkles_blur }, // Sparkles
            { R.drawable.effect_shape_crosses, R.drawable.effect_shape_crosses_blur, R.drawable.effect_shape_crosses, R.drawable.effect_shape_crosses_blur,
                    R.drawable.effect_shape_crosses, R.drawable.effect_shape_crosses_blur }, // Crosses
            { R.drawable.effect_shape_hexagons, R.drawable.effect_shape_hexagons_blur, R.drawable.effect_shape_hexagons, R.drawable.effect_shape_hexagons_blur,
                    R.drawable.effect_shape_hexagons, R.drawable.effect_shape_hexagons_blur }, // Hexagons
            { R.drawable.effect_shape_chevrons, R.drawable.effect_shape_chevrons_blur, R.drawable.effect_shape_chevrons, R.drawable.effect_shape_chevrons_blur,
                    R.drawable.effect_shape_chevrons, R.drawable.effect_shape_chevrons_blur }, // Chevrons
            { R.drawable.effect_shape_squares, R.drawable.effect_shape_squares_blur, R.drawable.effect_shape_squares, R.drawable.effect_shape_squares_blur,
                    R.drawable.effect_shape_squares, R.drawable.effect_shape_squares_blur }, // Squares
            { R.drawable.effect_shape_circles, R.drawable.effect_shape_circles_blur, R.drawable.effect_shape_circles, R.drawable.effect_shape_circles_blur,
                    R.drawable.effect_shape_circles, R.drawable.effect_shape_circles_blur }, // Circles
            { R.drawable.effect_shape_stars, R.drawable.effect_shape_stars_blur, R.drawable.effect_shape_stars, R.drawable.effect_shape_stars_blur,
                    R.drawable.effect_shape_stars, R.drawable.effect_shape_stars_blur }, // Stars
    };
    /**
     * Lists the shape indices 0 to 8 in order, one for each row of SHAPE_ASSETS.
     */
    public static final int[] SHAPE_ORDER = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
    /**
     * Maps the public intensity index to a level: 0 is MIN, 1 is MID and 2 is MAX. Both
     * setIntensity and getIntensity use it.
     */
    private static final INTENSITY_LEVEL[] INTENSITIES = new INTENSITY_LEVEL[] { INTENSITY_LEVEL.MIN, INTENSITY_LEVEL.MID, INTENSITY_LEVEL.MAX };

    private boolean mIsFirstFrameDrawn;
    private boolean mIsSurfaceCreated;
    /**
     * Set by setMask and cleared by the next onDrawFrame once the mask reaches the engine.
     */
    private boolean mUpdateMaskFlag;

    private int mViewWidth, mViewHeight;
    private Context mContext;
    private Bitmap mMaskBitmap;
    private Bitmap mTargetBitamp;
    private Bitmap mToneBitmap;
    private ElementsEffect mEngine;
    private ElementsTheme mTheme;
    private INTENSITY_LEVEL mIntensity;
    private IRendererCallback mRendererCallback;
    private String mLocationString;

    private int mShapeType = 0;
    /**
     * Makes onDrawFrame reload assets even when the theme itself stays the same, because only the
     * SHAPE theme's drawables depend on mShapeType.
     */
    private boolean mShapeChanged = false;
    private boolean mShape3dEnabled = false;
    private boolean mHasSetTypography;
    private TypographyTemplate mLastTypography, mTypography;
    private boolean mLocationEnabled, mDateEnabled;
    private boolean mLastLocationEnabled, mLastDateEnabled;

    public ElementsRenderer(Context ctx) {
        // The engine starts with the NUM_OF_ElementsTheme value and no assets, so the first frame
        // that sees a chosen theme in mTheme counts it as a change and loads its drawables.
        ElementsTheme theme = ElementsTheme.NUM_OF_ElementsTheme;
        Elements docks = new Elements(theme, null);
        mEngine = new ElementsEffect(ctx, docks);
        mContext = ctx;
        mIntensity = INTENSITY_LEVEL.MID;
        // NUM_OF_TEMPLATE stands for "no typography" throughout this class, so the "last applied"
        // and "wanted" values start out equal.
        mLastTypography = mTypography = TypographyTemplate.NUM_OF_TEMPLATE;
        mLastLocationEnabled = mLastDateEnabled = mLocationEnabled = mDateEnabled = false;
    }

    /**
     * Must run before the first frame, because onDrawFrame passes mTargetBitamp and mToneBitmap to
     * mEngine.initialize.
     */
    public void loadInBackground(Bitmap targetBitmap, String picturePath) {
        mTargetBitamp = targetBitmap;
        Resources resource = mContext.getResources();
        mToneBitmap = BitmapFactory.decodeResource(resource, R.drawable.fourseasonscurve);
        loadTypographyXml(picturePath);
    }

    public void setTheme(ElementsTheme selectedTheme) {
        mTheme = selectedTheme;
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        // Variables for handling logic flow
        boolean isFirstFrame = mIsSurfaceCreated;
        // The flag set in onSurfaceCreated makes the engine initialize on the GL thread during the
        // first frame after each surface creation, using the size that onSurfaceChanged stored.
        boolean themeChanged = false;
        boolean typoTemplateChanged = false;

        if (isFirstFrame) {
            mEngine.initialize(mTargetBitamp, mToneBitmap, mViewWidth, mViewHeight);
            mIsSurfaceCreated = false;
        }

        // Theme handling ============
        ElementsTheme selectedTheme = mTheme;
        ElementsTheme currentTheme = mEngine.getTheme();
        // A pending shape change forces a rebuild even when the selected theme is already active.
        themeChanged = selectedTheme != currentTheme || mShapeChanged;

        if (themeChanged) {
            // The rebuilt Elements receives the current mask, and the intensity and 3D rotation
            // are applied again to the new elements.
            Bitmap[] assets = loadAssets(selectedTheme);
            Elements docks = new Elements(selectedTheme, assets);
            docks.setUserDefMask(mMaskBitmap);
            mEngine.changeTheme(docks);
            mEngine.setIntensity(mIntensity, true);
            mEngine.setShape3DRotation(mShape3dEnabled);
            mShapeChanged = false;
        }

        // Typography handling ============
        typoTemplateChanged = shouldChangeTypography();
        // setupElements runs after any rebuild and before the mask, components and text groups are
        // applied below.
        if (themeChanged || typoTemplateChanged)
            mEngine.setupElements(0);

        // Mask handling ============
        if (mUpdateMaskFlag) {
            // Applied after setupElements, so a mask that arrives in the same frame as a theme
            // change is not overwritten.
            mEngine.setMask(mMaskBitmap);
            mUpdateMaskFlag = false;
        }

        // /Typography handling ============
        if (typoTemplateChanged) {
            // Records the template as applied, then swaps the engine's components for those of the
            // new template.
            mLastTypography = mTypography;
            clearComponents(mEngine);
            addComponents(mEngine, mLastTypography);
        }

        // updateTemplate is called only when a real template is active, not for NUM_OF_TEMPLATE.
        if ((themeChanged || typoTemplateChanged) && mLastTypography != TypographyTemplate.NUM_OF_TEMPLATE) {
            mEngine.updateTemplate();
        }

        // The date group is sent again after any rebuild, as well as when it is toggled, and
        // mLastDateEnabled tracks what the engine last received.
        if (themeChanged || typoTemplateChanged || mLastDateEnabled != mDateEnabled) {
            mLastDateEnabled = mDateEnabled;
            mEngine.enableTextComponentGroup(ComponentsGroup.DATE_INFO, mLastDateEnabled);
        }

        // The location group follows the same rule as the date group, tracked through
        // mLastLocationEnabled.
        if (themeChanged || typoTemplateChanged || mLastLocationEnabled != mLocationEnabled) {
            mLastLocationEnabled = mLocationEnabled;
            mEngine.enableTextComponentGroup(ComponentsGroup.GPS_INFO, mLastLocationEnabled);
        }

        // Renderable elements are ready. Render the next frame.
        mEngine.renderScene();

        // The callback fires once for the renderer's lifetime, not again when the surface is
        // recreated.
        if (!mIsFirstFrameDrawn) {
            mIsFirstFrameDrawn = true;
            if (mRendererCallback != null)
                mRendererCallback.OnFirstFrameDrawn();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(TAG, "onSurfaceChanged " + width + ", " + height);
        mViewWidth = width;
        mViewHeight = height;
        // The stored width and height are also used by the next initialize call in onDrawFrame.
        mEngine.setViewSize(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d(TAG, "onSurfaceCreated");
        // Only sets a flag; the GL work happens in the next onDrawFrame.
        mIsSurfaceCreated = true;
    }

    public void finish() {
        mEngine.releaseCommonRes();
    }// end of finish()

    public void setGlobalRotation(final float radius) {
        mEngine.setGlobalRotation(radius);
    }// end of setGlobalRotation()

    public void setIntensity(final int intensity) {
        // The index must be between 0 and 2, because any other value throws
        // ArrayIndexOutOfBoundsException. This path pushes the level to the engine immediately
        // with false, whereas a theme rebuild passes true.
        if (mIntensity != INTENSITIES[intensity]) {
            mIntensity = INTENSITIES[intensity];
            Log.d(TAG, "setIntensity: " + mIntensity);
            mEngine.setIntensity(mIntensity, false);
        }
    }// end of setIntensity()

    public int getIntensity() {
        // Returns 1 (MID) when the current level matches none of the entries.
        int intensity = 1;
        for (int i = 0; i < INTENSITIES.length; i++)
            if (mIntensity == INTENSITIES[i]) {
                intensity = i;
                break;
            }

        return intensity;
    }// end of getIntensity()

    /**
     * Keeps the bitmap reference, which the next frame passes to the engine; every later theme
     * rebuild also attaches it to the new Elements.
     */
    public void setMask(Bitmap maskBitmap) {
        mMaskBitmap = maskBitmap;
        mUpdateMaskFlag = true;
    }// end of setMask()

    public Bitmap getMask() {
        return mMaskBitmap;
    }

    public void setShape3dEnabled(boolean enabled) {
        mShape3dEnabled = enabled;
        mEngine.setShape3DRotation(enabled);
    }// end of setShape3dEnabled()

    public void setRendererCallback(IRendererCallback cb) {
        mRendererCallback = cb;
    }

    /**
     * MAPLE, SAKURA and DANDELION use four drawables (two plain/blur pairs), SHAPE uses the row
     * for mShapeType, and the other listed themes use six. Any unlisted theme throws. Each call
     * decodes new bitmaps.
     */
    private Bitmap[] loadAssets(ElementsTheme aTheme) {

        int[] res_id;

        switch (aTheme) {
            case SNOW2:
                res_id = new int[] { R.drawable.effect_snow_01, R.drawable.effect_snow_01_blur, R.drawable.effect_snow_02, R.drawable.effect_snow_02_blur,
                        R.drawable.effect_snow_03, R.drawable.effect_snow_03_blur };
                break;
            case DUST:
                res_id = new int[] { R.drawable.effect_dust_01, R.drawable.effect_dust_01_blur, R.drawable.effect_dust_02, R.drawable.effect_dust_02_blur,
                        R.drawable.effect_dust_03, R.drawable.effect_dust_03_blur };
                break;
            case RIBBONS:
                res_id = new int[] { R.drawable.effect_party_ribbons_01, R.drawable.effect_party_ribbons_01_blur, R.drawable.effect_party_ribbons_02,
                        R.drawable.effect_party_ribbons_02_blur, R.drawable.effect_party_ribbons_03, R.drawable.effect_party_ribbons_03_blur };
                break;
            case BUBBLE:
                res_id = new int[] { R.drawable.effect_bubble_01, R.drawable.effect_bubble_01_blur, R.drawable.effect_bubble_02, R.drawable.effect_bubble_02_blur,
                        R.drawable.effect_bubble_03, R.drawable.effect_bubble_03_blur };
                break;
            case ROSE:
                res_id = new int[] { R.drawable.effect_rose_01, R.drawable.effect_rose_01_blur, R.drawable.effect_rose_02, R.drawable.effect_rose_02_blur,
                        R.drawable.effect_rose_03, R.drawable.effect_rose_03_blur };
                break;
            case MAPLE:
                res_id = new int[] { R.drawable.effect_maple_01, R.drawable.effect_maple_01_blur, R.drawable.effect_maple_02, R.drawable.effect_maple_02_blur };
                break;
            case SAKURA:
                res_id = new int[] { R.drawable.effect_sakura01, R.drawable.effect_sakura01_blur, R.drawable.effect_sakura02, R.drawable.effect_sakura02_blur, };
                break;
            case DANDELION:
                res_id = new int[] { R.drawable.effect_dandelion_01, R.drawable.effect_dandelion_01_blur, R.drawable.effect_dandelion_02,
                        R.drawable.effect_dandelion_02_blur, };
                break;
            case LIGHTSPOT:
                res_id = new int[] { R.drawable.effect_light_point_01, R.drawable.effect_light_point_01_blur, R.drawable.effect_light_point_02,
                        R.drawable.effect_light_point_02_blur, R.drawable.effect_light_point_03, R.drawable.effect_light_point_03_blur };
                break;
            case SHAPE:
                res_id = SHAPE_ASSETS[mShapeType];
                break;
            case FOG:
                res_id = new int[] { R.drawable.effect_fog_01, R.drawable.effect_fog_01_blur, R.drawable.effect_fog_02, R.drawable.effect_fog_02_blur,
                        R.drawable.effect_fog_03, R.drawable.effect_fog_03_blur };

                break;
            default:
                throw new UnsupportedOperationException("Asset array for " + aTheme + " is not supported yet.");
        }

        Bitmap[] bmpArray = new Bitmap[res_id.length];
        Resources resource = mContext.getResources();
        for (int i = 0; i < bmpArray.length; i++)
            bmpArray[i] = BitmapFactory.decodeResource(resource, res_id[i]);

        return bmpArray;
    }

    /**
     * The engine returns the frame as a buffer at the requested size, and writing it out is left
     * to the callback; without a callback, nothing is saved.
     */
    public void saveImage(String srcPath, String savePath, int width, int height) {
        final ByteBuffer output_buffer = mEngine.saveFrame(width, height);
        if (mRendererCallback != null)
            mRendererCallback.onReadyToSave(output_buffer, srcPath, savePath, width, height);
    }// end of saveImage()

    public void saveVideo(String videoPath) {
        ElementsEffect cur_effect = mEngine;
        Elements docks = cur_effect.getElement();
        // Gives the recorder a clone of the live Elements, so the recorder's own setUserDefMask
        // call is made on the copy.
        ElementsVideoRecorder recorder = new ElementsVideoRecorder(mContext, videoPath, docks.clone(), mTargetBitamp, mToneBitmap);
        recorder.setIntensity(mIntensity);
        recorder.setTypographyTemplate(mTypography, this);
        // The recorder is destroyed as soon as start returns.
        recorder.start();
        recorder.destroy();
    }// end of saveVideo()

    private static class ElementsVideoRecorder extends SimpleVideoRecorder {
        private ElementsEffect mElementsEffect;
        private INTENSITY_LEVEL mIntensity;
        private Bitmap mBackgroundBmp;
        private Bitmap mToneBmp;
        private TypographyTemplate mTypography;
        private ElementsRenderer mRenderer;

        public ElementsVideoRecorder(Context ctx, String aOutputPath, Elements aElement, Bitmap backgndBmp, Bitmap toneBmp) {
            super(ctx, aOutputPath);
            // The output size comes from the photo's aspect ratio. The user mask is then stretched
            // to that size without filtering, so that it lines up with the recorded frames.
            int[] res = getResolution(backgndBmp.getWidth(), backgndBmp.getHeight());
            setResolution(res[0], res[1]);
            Log.d(TAG, "ElementsVideoRecorder ctor: Set resolution as " + mWidth + " x " + mHeight);
            mBackgroundBmp = backgndBmp;
            mToneBmp = toneBmp;
            Bitmap userMask = aElement.getUserDefMask();
            if (userMask != null) {
                userMask = Bitmap.createScaledBitmap(userMask, mWidth, mHeight, false);
                aElement.setUserDefMask(userMask);
            }
            mElementsEffect = new ElementsEffect(ctx, aElement);
        }

        public void setIntensity(INTENSITY_LEVEL intensity) {
            mIntensity = intensity;
        }

        private void setTypographyTemplate(TypographyTemplate typography, ElementsRenderer renderer) {
            mTypography = typography;
            mRenderer = renderer;
        }

        @Override
        public void initEngine() {
            mElementsEffect.initialize(mBackgroundBmp, mToneBmp, mWidth, mHeight);
            mElementsEffect.setupElements(0);
            // The frame count is the frame rate times (total animation ms / 1000 + 2); for
            // example, at 30 fps with 5000 ms this gives 30 * 7 = 210 frames.
            mElementsEffect.setRecFPS(mFrameRate);
            // Record 2 seconds more than the total frame time
            mTotalFrameNum = (int) (mFrameRate * (mElementsEffect.getRecTotalFrameTime() / 1000.0f + 2));
            if (mIntensity != null)
                mElementsEffect.setIntensity(mIntensity, false);

            // Components are added only for a real template. The date and location flags are read
            // from the renderer when the recorder initializes.
            if (mTypography != null && mTypography != TypographyTemplate.NUM_OF_TEMPLATE) {
                mRenderer.addComponents(mElementsEffect, mTypography);
                mElementsEffect.updateTemplate();
            }
            mElementsEffect.enableTextComponentGroup(ComponentsGroup.DATE_INFO, mRenderer.mDateEnabled);
            mElementsEffect.enableTextComponentGroup(ComponentsGroup.GPS_INFO, mRenderer.mLocationEnabled);
        }

        @Override
        public void renderFrame() {
            mElementsEffect.renderScene();
        }

        @Override
        public void destroy() {
            super.destroy();
        }

        /**
         * Picks whichever of 16:9, 3:2 and 4:3 is closest to the long/short ratio, and a tie goes
         * to the later option. For example, 4000x3000 has a ratio of about 1.333, which is 0.167
         * from 3:2 but 0 from 4:3, so the result is 960x720.
         */
        private int[] getResolution(int inW, int inH) {

            int[] res = new int[2];
            int minReso = Math.min(inW, inH);
            int maxReso = Math.max(inW, inH);
            float compareRatio = (float) maxReso / (float) minReso;

            int recWidth;
            int recHeight;

            if (Math.abs(compareRatio - (16f / 9f)) < Math.abs(compareRatio - (3f / 2f))) {
                recWidth = 1280;
                recHeight = 720;
            } else if (Math.abs(compareRatio - (3f / 2f)) < Math.abs(compareRatio - (4f / 3f))) {
                recWidth = 1080;
                recHeight = 720;
            } else {
                recWidth = 960;
                recHeight = 720;
            }

            // Square input goes to the portrait branch; its ratio of 1 is closest to 4:3, so it
            // gives 720x960.
            if (inW > inH) {
                res[0] = recWidth;
                res[1] = recHeight;
            } else {
                res[0] = recHeight;
                res[1] = recWidth;
            }

            return res;
        }
    }// end of ElementsVideoRecorder

    private void loadTypographyXml(String picPath) {
    }// end of loadTypographyXml()

    /**
     * Applied in a later frame only while date or location is enabled, as decided by
     * shouldChangeTypography.
     */
    public void setTypographyTemplate(TypographyTemplate templateName) {
        mTypography = templateName;
        mHasSetTypography = true;
    }// end of setTypographyTemplate()

    public void enableTypographyDate(boolean enable) {
        mDateEnabled = enable;
    }

    public void enableTypographyLocation(boolean enable) {
        mLocationEnabled = enable;
    }

    public void setTypographyLocationString(String location) {
        mLocationString = location;
    }

    /**
     * If a template is chosen while both date and location are off, mLastTypography keeps its old
     * value, so turning either option on later makes the template load.
     */
    private boolean shouldChangeTypography() {
        boolean changeTyp = (mDateEnabled || mLocationEnabled) && mLastTypography != mTypography;
        return changeTyp;
    }

    private void addComponents(ElementsEffect engine, TypographyTemplate typo) {
    }

    /**
     * Clears the engine's component list in place before addComponents fills it again.
     */
    private void clearComponents(ElementsEffect engine) {
        engine.getComponentList().clear();
    }

    /**
     * Only a type that differs from the current one raises the flag, which makes the next frame
     * reload the current theme's assets.
     */
    public void setShapeType(int type) {
        if (type != mShapeType) {
            mShapeChanged = true;
            mShapeType = type;
        }
    }

    public int getShapeType() {
        return mShapeType;
    }
}
