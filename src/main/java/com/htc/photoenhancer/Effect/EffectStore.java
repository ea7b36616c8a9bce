/*
 * Keeps one process-wide map from numeric effect ids to effect objects, and defines the effect
 * types it holds. Each effect implements IEffect. applyEffect changes an ImageBuffer, copy returns
 * an instance that can be changed on its own, and appendToXml lets slider effects record their
 * value. Slider effects share AbsImageFilterEffect, which stores an internal value and maps it to
 * a display fraction through an optional convertor. Face touch-up effects share AbsTouchUpEffect,
 * which needs a PhotoEffect set before use and writes that engine's YUV output back as ARGB.
 * Callers get the singleton with getInstance, call load once with a Context, then fetch the shared
 * instance with getEffect or a private one with getEffectCopy.
 */
package com.htc.photoenhancer.Effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;
import android.util.SparseArray;

import com.htc.PhotoEffect.PhotoEffect;
import com.htc.photoenhancer.Effect.EffectController.RenderCallable.EffectCallback;
import com.htc.photoenhancer.Effect.EffectsEngine.EffectEngine;
import com.htc.photoenhancer.Effect.EffectsEngine.EffectEnginePool;
import com.htc.photoenhancer.Effect.EffectsEngine.HtcEffectWrapper;
import com.htc.photoenhancer.ImageBufferController;
import com.htc.photoenhancer.ImageBufferController.ImageBuffer;
import com.htc.photoenhancer.PEConst;
import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.vh.htcvheffct.enums.EnumColor;
import com.htc.htcvheffects.formats.ColorFormat;
import com.morpho.lib.image_filter.MorphoImageFilter;
import com.morpho.lib.image_filter.Rect;
import com.morpho.lib.utils.graphics.ImageConverter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The nested effect types are static, so they can be built and used without a store; the store
 * itself only owns the id-to-effect map and the loaded flag.
 */
public class EffectStore {
    /**
     * Contract for every stored effect. getEffectId is the key the store files the effect under.
     * applyEffect works on the passed ImageBuffer in place. copy must give an object whose setters
     * do not reach the original.
     */
    public static interface IEffect {
        public int getEffectId();
        public void applyEffect(Context context, ImageBuffer imgBuffer, 
                ImageBufferController imgBufCtrler, EffectCallback effectCallback);
        public IEffect copy();
        
        public void appendToXml(Document dom, Element parentEle);
    }
    
    public static class RotateEffect extends AbsEffect {
        /**
         * Rotation in degrees, zero until setAngle is called; the output size depends only on
         * whether angle / 90 is odd.
         */
        private int mAngle;
        
        public RotateEffect() {
            super(5002);
        }
        
        @Override
        public void applyEffect(Context context, ImageBuffer imgBuffer,
                ImageBufferController imgBufCtrler, EffectCallback effectCallback) {
            // A new filter per call, reset before use, so no parameters carry over from an earlier
            // effect.
            MorphoImageFilter mmg = new MorphoImageFilter(context);
            mmg.resetParameter();
            int inputWidth = imgBuffer.getWidth(), inputHeight = imgBuffer.getHeight();
            mmg.setInputByteBuffer(imgBuffer.getInputBuffer(), inputWidth, inputHeight);
            // The output is declared with the input's width and height; a quarter turn keeps the
            // pixel count, and the real dimensions are set after rendering.
            mmg.setOutputByteBuffer(imgBuffer.getOutputBuffer(), inputWidth, inputHeight);
            mmg.rotate(mAngle);
            mmg.render();
            // Swapping after render lets the next effect in the chain read the rotated pixels as
            // its input.
            imgBuffer.swap();
            
            int outputWidth = inputWidth, outputHeight = inputHeight;
            // Integer division then parity: 90 gives 1 and swaps width and height, 180 gives 2 and
            // keeps them, 270 gives 3 and swaps, and -90 gives -1, whose low bit is also set. An
            // angle such as 45 gives 0 and keeps the size.
            if ((mAngle / 90 & 0x1) != 0) {
                outputWidth = inputHeight;
                outputHeight = inputWidth;
            }
            imgBuffer.setDimensions(outputWidth, outputHeight);
            // The callback is optional; when present it learns the angle used, after the buffer
            // dimensions are already updated.
            if ( null != effectCallback ) {
                effectCallback.onApplyingRotateEffect(mAngle);
            }
        }
        
        /**
         * Stored as given, with no range check or normalisation.
         */
        public void setAngle(int iAngle) {
            mAngle = iAngle;
        }
        
        @Override
        public IEffect copy() {
            // The copy carries the angle, so replaying it rotates the same way.
            RotateEffect result = new RotateEffect();
            result.setAngle(mAngle);
            return result;
        }

        @Override
        public void appendToXml(Document dom, Element parentEle) {
            
        }
    }
    
    public static class FlipEffect extends AbsEffect {
        /**
         * Both flags are false until set; with both false the filter is still run and the buffer
         * still swapped.
         */
        private boolean mHorizontal;
        private boolean mVertical;
        
        public FlipEffect() {
            super(5004);
        }
        
        @Override
        public void applyEffect(Context context, ImageBuffer imgBuffer,
                ImageBufferController imgBufCtrler, EffectCallback effectCallback) {
            MorphoImageFilter mmg = new MorphoImageFilter(context);
            mmg.resetParameter();
            // Flipping keeps the image size, so the same width and height serve for input and
            // output and no setDimensions call is needed.
            int width = imgBuffer.getWidth(), height = imgBuffer.getHeight();
            mmg.setInputByteBuffer(imgBuffer.getInputBuffer(), width, height);
            mmg.setOutputByteBuffer(imgBuffer.getOutputBuffer(), width, height);
            mmg.flip(mHorizontal, mVertical);
            mmg.render();
            imgBuffer.swap();
        }
        
        public void setHorizontal(boolean bHorizontal) {
            mHorizontal = bHorizontal;
        }
        
        public void setVertical(boolean bVertical) {
            mVertical = bVertical;
        }
        
        @Override
        public IEffect copy() {
            FlipEffect result = new FlipEffect();
            return result;
        }

        @Override
        public void appendToXml(Document dom, Element parentEle) {
            
        }
    }
    
    public static class StraightenEffect extends AbsEffect {
        /**
         * Straighten angle as a float, passed to the filter unchanged; the buffer keeps its width
         * and height.
         */
        private float mAngle;
        
        public StraightenEffect() {
            super(5005);
        }
        
        @Override
        public void applyEffect(Context context, ImageBuffer imgBuffer,
                ImageBufferController imgBufCtrler, EffectCallback effectCallback) {
            MorphoImageFilter mmg = new MorphoImageFilter(context);
            mmg.resetParameter();
            int width = imgBuffer.getWidth(), height = imgBuffer.getHeight();
            mmg.setInputByteBuffer(imgBuffer.getInputBuffer(), width, height);
            mmg.setOutputByteBuffer(imgBuffer.getOutputBuffer(), width, height);
            mmg.straighten(mAngle);
            mmg.render();
            imgBuffer.swap();
        }
        
        public void setAngle(float angle) {
            mAngle = angle;
        }
        
        @Override
        public IEffect copy() {
            StraightenEffect result = new StraightenEffect();
            return result;
        }

        @Override
        public void appendToXml(Document dom, Element parentEle) {
            
        }
    }
    
    /**
     * Crops the image held in the controller's buffer 1, then rebuilds the passed preview buffer
     * from the cropped result at a size fitted to the screen.
     */
    public static class CropEffect extends AbsEffect {
        /**
         * Region given in preview coordinates; applyEffect overwrites it with the scaled and
         * clamped values it actually used.
         */
        private Rect mCropRegion;
        
        public CropEffect() {
            super(5003);
        }

        @Override
        public void applyEffect(Context context, ImageBuffer imgBuffer,
                ImageBufferController imgBufCtrler, EffectCallback effectCallback) {
            MorphoImageFilter mmg = new MorphoImageFilter(context);
            mmg.resetParameter();
            
            // The crop runs on buffer 1 of the controller, not on the buffer passed in; the passed
            // buffer is only refilled at the end.
            ImageBuffer imgBufCrop = imgBufCtrler.getImageBuffer(1);
            int cropWidth = imgBufCrop.getWidth(), cropHeight = imgBufCrop.getHeight();
            mmg.setInputByteBuffer(imgBufCrop.getInputBuffer(), cropWidth, cropHeight);
            mmg.setOutputByteBuffer(imgBufCrop.getOutputBuffer(), cropWidth, cropHeight);
            // Each coordinate is multiplied by the preview shrink ratio and rounded by adding 0.5
            // before truncation: with ratio 2.5, x 100 becomes 250 and width 301 becomes 753.
            mCropRegion.x = (int) (mCropRegion.x * imgBufCtrler.getPreviewShrinkRatio() + 0.5);
            mCropRegion.y = (int) (mCropRegion.y * imgBufCtrler.getPreviewShrinkRatio() + 0.5);
            mCropRegion.width = (int) (mCropRegion.width * imgBufCtrler.getPreviewShrinkRatio() + 0.5);
            mCropRegion.height = (int) (mCropRegion.height * imgBufCtrler.getPreviewShrinkRatio() + 0.5);

            // clamp the crop region to the buffer bounds
            int bw = imgBufCrop.getWidth();
            int bh = imgBufCrop.getHeight();
            
            // Negative origins are pulled to zero before the width and height are clamped, so the
            // clamps measure from the corrected origin.
            mCropRegion.x = mCropRegion.x < 0 ? 0 : mCropRegion.x;
            mCropRegion.y = mCropRegion.y < 0 ? 0 : mCropRegion.y;
            
            // A region running past the right or bottom edge is cut to end there: with bw 4000, x
            // 3500 and width 800, the width becomes 500.
            mCropRegion.width = (mCropRegion.x + mCropRegion.width) > bw ? bw - mCropRegion.x : mCropRegion.width;
            mCropRegion.height = (mCropRegion.y + mCropRegion.height) > bh ? bh - mCropRegion.y : mCropRegion.height;
            
            // An odd width is made even, 753 becomes 752; a width of 1 is left as it is so the
            // region never becomes empty.
            if ( (mCropRegion.width % 2) != 0 && mCropRegion.width > 1) {
                mCropRegion.width--;
            }
            
            mmg.crop(mCropRegion);
            mmg.render();
            // After the swap the cropped pixels are the input of buffer 1, which is why the bitmap
            // below is filled from getInputBuffer.
            imgBufCrop.swap();
            
            // The dimensions must be updated before reading, since later users size their reads
            // from them.
            imgBufCrop.setDimensions(mCropRegion.width, mCropRegion.height);
            
            // update preview buffer
            
            Bitmap bmpCropped = Bitmap.createBitmap(mCropRegion.width, mCropRegion.height, Bitmap.Config.ARGB_8888);
            // The bitmap is cropped width by height in ARGB_8888, so the buffer is read as 4 bytes
            // per pixel in row order.
            bmpCropped.copyPixelsFromBuffer(imgBufCrop.getInputBuffer());
            
            Point point = PEUtils.getRealScreenSize(context);
            // A new shrink ratio is computed from the cropped size and the real screen size and
            // stored on the controller, so a later crop maps its preview region against the
            // cropped image.
            float shrinkRatio = ImageBufferController.calcShrinkRatioForPreview(
            		bmpCropped.getWidth(), bmpCropped.getHeight(), point.x, point.y);
            imgBufCtrler.setPreviewShrinkRatio(shrinkRatio);
            // Preview size is the cropped size divided by the ratio and rounded: 3000 x 2000 with
            // ratio 2.5 gives 1200 x 800; an odd result such as 1201 is cut to 1200.
            int w = (int) (bmpCropped.getWidth() / shrinkRatio + 0.5), h = (int) (bmpCropped.getHeight() / shrinkRatio + 0.5);
            if ( (w & 0x1) == 0x1 ) {
                --w;
            }
            if ( (h & 0x1) == 0x1 ) {
                --h;
            }
            // The scaled bitmap is an independent copy, so the cropped bitmap can be recycled
            // right away.
            Bitmap bmpPreview = Bitmap.createScaledBitmap(bmpCropped, w, h, true);
            bmpCropped.recycle();
            
            // The preview buffer is reallocated only when its capacity is below width times height
            // times 4 bytes; a large enough buffer is reused.
            if ( imgBuffer.getCapacity() < bmpPreview.getWidth() * bmpPreview.getHeight() * 4 ) {
                imgBuffer.allocate(bmpPreview.getWidth(), bmpPreview.getHeight());
            }
            // The preview pixels go into the input buffer without a swap, and the new dimensions
            // are set to match.
            bmpPreview.copyPixelsToBuffer(imgBuffer.getInputBuffer());
            imgBuffer.setDimensions(bmpPreview.getWidth(), bmpPreview.getHeight());
            bmpPreview.recycle();
        }
        
        public void setCropRegion( Rect cropRegion ) {
            // Keeps the caller's Rect itself, so applyEffect's in-place scaling also changes the
            // caller's object.
            mCropRegion = cropRegion;
        }
        
        @Override
        public IEffect copy() {
            CropEffect result = new CropEffect();
            // A copy of the region: applying an effect scales its region in place.
            result.setCropRegion(mCropRegion == null ? null : new Rect(mCropRegion.x, mCropRegion.y,
                    mCropRegion.width, mCropRegion.height));
            return result;
        }

        @Override
        public void appendToXml(Document dom, Element parentEle) {
            
        }
    }
    
    /**
     * Colour-theme effect that maps its theme id to a ColorFormat and runs it through a pooled
     * HtcEffectWrapper.
     */
    public static class VHEffect extends AbsEffect {
        /**
         * Theme id, zero until setThemeId; the store gives ids 102 to 112, and any id outside that
         * range makes applyEffect leave the image alone.
         */
        private int mThemeId;
        
        public VHEffect(int effectId) {
            super(effectId);
        }
        
        public void setThemeId(int themeId) {
            mThemeId = themeId;
        }
        
        public int getThemeId() {
            return mThemeId;
        }
        
        /**
         * Only theme ids 102 to 112 select a colour type; any other id leaves colorType at -1, so
         * the method returns null rather than an empty format.
         */
        private ColorFormat getColorFormat(int themeId) {
            ColorFormat cf = null;
            
            int colorType = -1;
            switch (themeId) {
            case 102:
                colorType = EnumColor.COLOR_BW_TONAL_RANGE.value();
                break;
            case 103:
                colorType = EnumColor.COLOR_BW_CONTRAST.value();
                break;
            case 104:
                colorType = EnumColor.COLOR_BW_SEPIA.value();
                break;
            case 105:
                colorType = EnumColor.COLOR_KODACHROME.value();
                break;
            case 106:
                colorType = EnumColor.COLOR_16MM.value();
                break;
            case 107:
                colorType = EnumColor.COLOR_XPROCESS.value();
                break;
            case 108:
                colorType = EnumColor.COLOR_POLARIOD_MINNILAND.value();
                break;
            case 109:
                colorType = EnumColor.COLOR_NASHVILLE.value();
                break;
            case 110:
                colorType = EnumColor.COLOR_8MM.value();
                break;
            case 111:
                colorType = EnumColor.COLOR_GREEN_CAST.value();
                break;
            case 112:
                colorType = EnumColor.COLOR_ROSALA.value();
                break;
            }
            
            if (colorType != -1) {
                cf = new ColorFormat();
                cf.setColorType(colorType);
            }
            return cf;
        }
        
        @Override
        public void applyEffect(Context context, ImageBuffer imgBuffer,
                ImageBufferController imgBufferController, EffectCallback effectCallback) {
            // A theme id of -1 skips the engine pool entirely; other ids still borrow a wrapper
            // even if no format matches.
            if ( -1 != mThemeId ) {
            	EffectEnginePool tEffectEnginePoolInstance = EffectEnginePool.getInstance(context);
                // borrow the object from the pool
                HtcEffectWrapper tEffectWrapper = (HtcEffectWrapper) tEffectEnginePoolInstance.getEffectWrapper(EffectEngine.EffectType.HtcEffect);
                try {
                	ColorFormat tColorFormat = getColorFormat(mThemeId);
                	// A null format means no matching theme: nothing is transformed and the
                	// buffers are not swapped.
                	if (tColorFormat != null)
                	{
                		Log.d("EffectStore", "Try to apply Htc Effect Wrapper");
                		tEffectWrapper.transform(imgBuffer.getInputBuffer(), imgBuffer.getOutputBuffer(),
                                imgBuffer.getWidth(), imgBuffer.getHeight(), tColorFormat);
            			// Swapped only after a successful transform, so on an exception the
            			// current input remains the image seen by later effects.
            			imgBuffer.swap();
                	}
                } catch (Exception e) {
                	// Any exception from the engine is logged and swallowed; applyEffect returns
                	// normally and the chain goes on.
                	Log.d("EffectStore", "VHEffect: applyeffect crash");
                	e.printStackTrace();
                } finally {
                	// release the object to Pool when finishing Effect
                	tEffectEnginePoolInstance.putBack(tEffectWrapper);
                }
            }
        }

        @Override
        public IEffect copy() {
            // The copy keeps both the effect id and the theme id, which together fully decide its
            // output.
            VHEffect result = new VHEffect(getEffectId());
            result.setThemeId(getThemeId());
            return result;
        }

        @Override
        public void appendToXml(Document dom, Element parentEle) {
            
        }
    }
    
    /**
     * Draws one of seven stored frame images over the picture, picked by effect id and by the
     * image's shape.
     */
    public static class FrameEffect extends AbsEffect {
        public FrameEffect(int effectId) {
            super(effectId);
        }

        @Override
        public void applyEffect(Context context, ImageBuffer imgBuffer,
                ImageBufferController imgBufCtrler, EffectCallback effectCallback) {
            MorphoImageFilter mmg = new MorphoImageFilter(context);
            mmg.resetParameter();

            // The frame bitmap is chosen and decoded on every apply, from the current buffer size,
            // before the buffers are bound.
            mmg.setFrame(getFrameBitmap(context, imgBuffer.getWidth(), imgBuffer.getHeight()));
            mmg.setInputByteBuffer(imgBuffer.getInputBuffer(), imgBuffer.getWidth(), imgBuffer.getHeight());
            mmg.setOutputByteBuffer(imgBuffer.getOutputBuffer(), imgBuffer.getWidth(), imgBuffer.getHeight());
            
            mmg.render();
            imgBuffer.swap();
        }
        
        private Bitmap getFrameBitmap(Context context, int w, int h) {
        	Log.d("EffectStore", "getFrameBmp");
            // Maps ids 4001 to 4007 onto 1 to 7: 4003 gives 3. Any other id falls to the default
            // branch and yields a null frame.
            int frameIdx = getEffectId() - 4001 + 1;
            Bitmap bmp = null;
            switch (frameIdx) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // A square image counts as portrait, because the test is w <= h.
                boolean bPortrait = w <= h;
                if ( bPortrait ) {
                    bmp = decodeRawResource(context,
                            PEConst.NON_NINEPATCH_FRAME_IDS[frameIdx - 1]);
                } else {
                    bmp = decodeRawResource(context,
                            PEConst.NON_NINEPATCH_FRAME_IDS[frameIdx - 1 + PEConst.NINEPATCH_FRAME_IDS.length]);
                }
                break;

            default:
                break;
            }
            return bmp;
        }

        private static Bitmap decodeRawResource(Context context, int resId) {
            // Opens the raw resource and decodes it in full; BitmapFactory.decodeStream returns
            // null when the data cannot be decoded.
            InputStream is = context.getResources().openRawResource(resId);
            try {
                return BitmapFactory.decodeStream(is);
            } finally {
                // The stream is closed in finally whether decoding succeeds or throws; a failed
                // close is only logged, and the decoded bitmap is still returned.
                try {
                    is.close();
                } catch (IOException e) {
                    Log.w("EffectStore", "close frame stream failed");
                }
            }
        }

        @Override
        public IEffect copy() {
            // The effect id is its only state, so a new instance with the same id is a full copy.
            FrameEffect result = new FrameEffect(getEffectId());
            return result;
        }

        @Override
        public void appendToXml(Document dom, Element parentElem) {
            
        }
    }
    
    /**
     * Lets several slider effects share one object that configures the filter for all of them;
     * effects that delegate to it do nothing on their own.
     */
    public static interface EffectGroup {
        public void applyGroupEffect(MorphoImageFilter mmg);
    }
    
    public static abstract class AbsEffect implements IEffect {
        /**
         * Fixed at construction and used as the store's key; no setter exists.
         */
        private int mEffectId;
        
        public AbsEffect(int effectId) {
            mEffectId = effectId;
        }
        
        @Override
        public int getEffectId() {
            return mEffectId;
        }
    }
    
    /**
     * Base for slider effects: holds an integer internal value, compares it with a default to
     * decide whether to render, and converts it to and from a display fraction.
     */
    public static abstract class AbsImageFilterEffect extends AbsEffect implements Cloneable {
        public static interface OnEffectChangeListener {
            public void onEffectChanged(double value);
        }
        
        /**
         * Internal value in the filter's own units; every convertor maps it to a fraction of the
         * slider range.
         */
        private int mFilterValue;
        /**
         * The value that means no change; applyEffect skips rendering while the internal value
         * equals it.
         */
        private int mDefaultValue;
        private OnEffectChangeListener mListener;
        /**
         * Null for on/off or group-driven effects, in which case display and internal values are
         * the same number, truncated to int when set.
         */
        private MorphoImageValueConvertor mConvertor;
        private EffectGroup mEffectGroup;
        
        public AbsImageFilterEffect(int effectId, int defaultValue, MorphoImageValueConvertor convertor) {
            super(effectId);
            
            mDefaultValue = defaultValue;
            // Starting at the default makes a fresh effect a no-op until its value changes.
            mFilterValue = defaultValue;
            mConvertor = convertor;
        }
        
        public void setEffectGroup( EffectGroup group ) {
            mEffectGroup = group;
        }
        
        @Override
        protected Object clone() throws CloneNotSupportedException {
            // Object.clone makes a shallow copy, so a copy shares the convertor, listener and
            // effect group with the original while its int fields are separate.
            return super.clone();
        }
        
        @Override
        public IEffect copy() {
            Object result = null;
            try {
                // Cannot throw here because the class implements Cloneable; if it did, copy would
                // return null.
                result = clone();
            } catch (CloneNotSupportedException e) {
                Log.w("EffectStore", "Can not copy Class " + this.getClass().getName());
            }
            return (IEffect) result;
        }

        @Override
        public void applyEffect(Context context, ImageBuffer imgBuffer,
                ImageBufferController imgBufCtrler, EffectCallback effectCallback) {
            // At the default value no filter is created and the buffers are not swapped, so the
            // image passes through unchanged.
            if (!isDefaultValue()) {
                MorphoImageFilter mmg = new MorphoImageFilter(context);
                mmg.resetParameter();
                // Parameters are set right after the reset and before the buffers are bound, so
                // each render carries only this effect's setting.
                applyFilter(mmg, mFilterValue);
                mmg.setInputByteBuffer(imgBuffer.getInputBuffer(), imgBuffer.getWidth(), imgBuffer.getHeight());
                mmg.setOutputByteBuffer(imgBuffer.getOutputBuffer(), imgBuffer.getWidth(), imgBuffer.getHeight());
                mmg.render();
                imgBuffer.swap();
            }
        }
        
        /**
         * Subclasses put their value, or their group's settings, onto the filter; the caller
         * renders afterwards.
         */
        public abstract void applyFilter(MorphoImageFilter mmg, int value);
        
        public double getValue() {
            // With a convertor this is a fraction; for saturation, internal 100 gives (100 - 0) /
            // (1 * 200) = 0.5.
            return (mConvertor == null ? mFilterValue : mConvertor.convert2DisplayValue(mFilterValue));
        }
        
        /**
         * The display value goes through the convertor, so the stored value is rounded to the
         * slider's steps. Sharpness set to 0.5 stores 0 + round(3.5) * 4096 = 16384, and the
         * listener receives 16384 / 28672, about 0.571, not 0.5.
         */
        public void setValue(double value) {
            if ( null == mConvertor ) {
                // Without a convertor the display value is truncated, so 0.9 stores 0.
                mFilterValue = (int) value;
            } else {
                mFilterValue = mConvertor.convert2InternalValue(value);
            }
            if (mListener != null) {
                mListener.onEffectChanged(getValue());
            }
        }
        
        /**
         * Raw value in filter units, the same number appendToXml writes.
         */
        public int getInternalValue() {
            return mFilterValue;
        }
        
        /**
         * Sets the raw value without conversion and without notifying the listener.
         */
        public void setInternalValue(int defaultValue) {
            mFilterValue = defaultValue;
        }
        
        public boolean isDefaultValue() {
            // Exact integer comparison; a value set back to the default, such as saturation 0.5
            // giving 100 again, counts as default.
            return mFilterValue == mDefaultValue;
        }

        @Override
        public void appendToXml(Document dom, Element parentElem) {
            // Writes one Property element with the id and the raw internal value: saturation at
            // 150 gives id "1018" and value "150".
            Element proElem = dom.createElement("Property");
            proElem.setAttribute("id", Integer.toString(getEffectId()));
            proElem.setAttribute("value", Integer.toString(mFilterValue));
            parentElem.appendChild(proElem);
        }
        
        protected void applyGroupEffect(MorphoImageFilter mmg) {
            // Without a group this adds nothing, and the later render runs with reset parameters
            // only.
            if (mEffectGroup != null) {
                mEffectGroup.applyGroupEffect(mmg);
            }
        }
    }
    
    /**
     * Only works for MorphoImage Style effects.
     * @see MorphoImageFilter
     *
     */
    private static class MorphoImageValueConvertor {
        /**
         * Together these map an internal value v to the display fraction (v - min) / (scale *
         * max); a negative scale makes the fraction grow as v falls.
         */
        private final int mMin;
        private final int mMax;
        private final int mScale;
        
        public MorphoImageValueConvertor(int min, int max, int scale) {
            mMin = min;
            mMax = max;
            mScale = scale;
        }
        
        public double convert2DisplayValue(double internalValue) {
            // Uses double division: temperature with min -50 and max 100 maps internal 0 to 50 /
            // 100 = 0.5.
            return (internalValue - mMin) / (mScale * mMax);
        }
        
        public int convert2InternalValue(double displayValue) {
            // Rounds max times the fraction to a whole step, then scales and offsets: the tint
            // convertor (50, 100, -1) maps 0.2 to 50 + 20 * -1 = 30. Math.round returns a long, so
            // the sum is cast back to int.
            return (int) (mMin + Math.round(mMax * displayValue) * mScale);
        }
    }
    
    /**
     * On/off effect with no convertor: the internal value 1 turns auto enhance on, and the default
     * 0 skips rendering.
     */
    public static class AutoEnhanceEffect extends AbsImageFilterEffect {
        public AutoEnhanceEffect() {
            super(1012, 0, null);
        }

        @Override
        public void applyFilter(MorphoImageFilter mmg, int value) {
            // Any value other than 1 turns the feature off, so only exactly 1 has effect.
            mmg.setAutoEnhance(value == 1);
        }
    }
    
    public static class TemperatureEffect extends AbsImageFilterEffect {
        public TemperatureEffect() {
            // Default 0 is the middle of the slider: display (0 + 50) / 100 = 0.5.
            super(1022, 0, new MorphoImageValueConvertor(-50, 100, 1));
        }

        @Override
        public void applyFilter(MorphoImageFilter mmg, int value) {
            // The effect's own value is ignored here; the shared group decides what the filter
            // gets.
            applyGroupEffect(mmg);
        }
    }
    
    public static class TintMorphoEffect extends AbsImageFilterEffect {
        public TintMorphoEffect() {
            // Negative scale reverses the slider: internal 0 shows as (0 - 50) / -100 = 0.5, and a
            // higher display value gives a lower internal one.
            super(1023, 0, new MorphoImageValueConvertor(50, 100, -1));
        }

        @Override
        public void applyFilter(MorphoImageFilter mmg, int value) {
            applyGroupEffect(mmg);
        }
    }
    
    public static class AutoLevelsEffect extends AbsImageFilterEffect {
        public AutoLevelsEffect() {
            // No convertor; like the other group-driven effects, its value only decides whether
            // rendering happens at all.
            super(1028, 0, null);
        }

        @Override
        public void applyFilter(MorphoImageFilter mmg, int value) {
            applyGroupEffect(mmg);
        }
        
    }
    
    public static class LevelWhiteEffect extends AbsImageFilterEffect {
        public LevelWhiteEffect() {
            // Default 255 shows as 255 / 255 = 1.0, the right end of the slider.
            super(1025, 255, new MorphoImageValueConvertor(0, 255, 1));
        }

        @Override
        public void applyFilter(MorphoImageFilter mmg, int value) {
            applyGroupEffect(mmg);
        }
        
    }
    
    public static class LevelGrayEffect extends AbsImageFilterEffect {
        public LevelGrayEffect() {
            // Default 128 shows as 128 / 255, about 0.502, the nearest step to the middle.
            super(1026, 128, new MorphoImageValueConvertor(0, 255, 1));
        }

        @Override
        public void applyFilter(MorphoImageFilter mmg, int value) {
            applyGroupEffect(mmg);
        }
        
    }
    
    public static class LevelBlackEffect extends AbsImageFilterEffect {
        public LevelBlackEffect() {
            // Default 0 shows as 0.0, the left end of the slider.
            super(1027, 0, new MorphoImageValueConvertor(0, 255, 1));
        }

        @Override
        public void applyFilter(MorphoImageFilter mmg, int value) {
            applyGroupEffect(mmg);
        }
        
    }
    
    public static class ExposureEffect extends AbsImageFilterEffect {
        public ExposureEffect() {
            // Range -100 to 100 across the slider: default 0 shows as 100 / 200 = 0.5, and display
            // 1.0 gives 100.
            super(1015, 0, new MorphoImageValueConvertor(-100, 200, 1));
        }

        @Override
        public void applyFilter(MorphoImageFilter mmg, int value) {
            mmg.setExposure(value);
        }
    }
    
    public static class ContrastEffect extends AbsImageFilterEffect {
        public ContrastEffect() {
            // Same mapping as exposure: display 0.25 gives -100 + 50 = -50.
            super(1016, 0, new MorphoImageValueConvertor(-100, 200, 1));
        }

        @Override
        public void applyFilter(MorphoImageFilter mmg, int value) {
            mmg.setContrast(value);
        }
    }
    
    public static class BrightnessEffect extends AbsImageFilterEffect {
        public BrightnessEffect() {
            // Range -255 to 255: default 0 shows as 0.5, and display 1.0 gives -255 + 510 = 255.
            super(1017, 0, new MorphoImageValueConvertor(-255, 510, 1));
        }

        @Override
        public void applyFilter(MorphoImageFilter mmg, int value) {
            mmg.setBrightness(value);
        }
    }
    
    public static class SaturationEffect extends AbsImageFilterEffect {
        public SaturationEffect() {
            // Default 100 is the middle of 0 to 200, so only moving off 0.5 makes it render.
            super(1018, 100, new MorphoImageValueConvertor(0, 200, 1));
        }

        @Override
        public void applyFilter(MorphoImageFilter mmg, int value) {
            mmg.setSaturation(value);
        }
    }
    
    public static class SharpnessEffect extends AbsImageFilterEffect {

        public SharpnessEffect() {
            // Seven steps of 4096: display 1.0 gives 7 * 4096 = 28672, and a display value can
            // only land on multiples of 1/7.
            super(1019, 0, new MorphoImageValueConvertor(0, 7, 4096));
        }

        @Override
        public void applyFilter(MorphoImageFilter mmg, int value) {
            mmg.setSharpness(value);
        }
    }

    public static class NoiseEffect extends AbsImageFilterEffect {
        public NoiseEffect() {
            // Default 0 is the left end; display 1.0 gives 200.
            super(1020, 0, new MorphoImageValueConvertor(0, 200, 1));
        }

        @Override
        public void applyFilter(MorphoImageFilter mmg, int value) {
            mmg.setNoise(value);
        }
    }
    
    public static class VignetteEffect extends AbsImageFilterEffect {
        public VignetteEffect() {
            // Reversed range from 250 down to 100: default 250 shows as 0, and display 1.0 gives
            // 250 + 150 * -1 = 100.
            super(1021, 250, new MorphoImageValueConvertor(250, 150, -1));
        }

        @Override
        public void applyFilter(MorphoImageFilter mmg, int value) {
            applyGroupEffect(mmg);
        }
    }
    
    public static class FadeEffect extends AbsImageFilterEffect {
        
        public FadeEffect() {
            // Default 0 lies below the convertor's minimum of 20, so the default shows as (0 - 20)
            // / 80 = -0.25, and display 0 maps to internal 20.
            super(1024, 0, new MorphoImageValueConvertor(20, 80, 1));
        }

        @Override
        public void applyFilter(MorphoImageFilter mmg, int value) {
            applyGroupEffect(mmg);
        }
    }
    
    /**
     * Face touch-up that asks the PhotoEffect engine to smooth the skin of one face at the stored
     * strength.
     */
    public static class SkinSmoothnessEffect extends AbsTouchUpEffect {
        /**
         * Static, so the first successful lookup is shared by every instance of this class for the
         * life of the process.
         */
        private static int sMaxRatio = -1;
        
        public SkinSmoothnessEffect() {
            super(6001);
        }

        @Override
        public void applyEffect(Context context, ImageBuffer imgBuffer,
                ImageBufferController imgBufCtrler, EffectCallback effectCallback) {
            PhotoEffect photoEffect = getPhotoEffect();
            if (photoEffect != null) {
                // The same mode value, 1, is used here and in the applicability check.
                final int MODE_SKIN_SOFTENING = 1;
                final int err = photoEffect.doFaceSmoothing(getFaceIndex(), MODE_SKIN_SOFTENING, getRatio());
                // The engine reports success as 1; any other code is logged and the buffer is left
                // untouched.
                if (err == 1) {
                    processResult(imgBuffer);
                } else {
                    Log.w("EffectStore", "doFaceSmoothing failed: " + err);
                }
            }
        }

        @Override
        public IEffect copy() {
            SkinSmoothnessEffect result = new SkinSmoothnessEffect();
            // Carries over the face index and strength; the copy has no PhotoEffect until
            // setPhotoEffect is called, so until then its applyEffect does nothing.
            super.copyInternal(result);
            return result;
        }

        @Override
        public void appendToXml(Document dom, Element parentElem) {
            
        }

        @Override
        protected int canApplyEffectInternal(PhotoEffect photoEffect, int faceIndex) {
            final int MODE_SKIN_SOFTENING = 1;
            // The last argument is passed as 0 for the applicability check, whereas applyEffect
            // passes the real strength.
            return photoEffect.isFaceSmoothingApplicability(faceIndex, MODE_SKIN_SOFTENING, 0);
        }

        @Override
        public int getMax() {
            // -1 means not yet fetched. With no engine set, 0 is returned and nothing is cached,
            // so a later call with an engine still fetches the bound.
            if (sMaxRatio == -1) {
                PhotoEffect photoEffect = getPhotoEffect();
                if (photoEffect == null) {
                    return 0;
                }
                final int SKIN_SMOOTHING = 12;
                sMaxRatio = getPhotoEffect().getEffectBoundValue(SKIN_SMOOTHING);
            }
            return sMaxRatio;
        }

        
    }
    
    /**
     * Face touch-up that brightens one face through doFaceBrightening; its maximum strength is
     * fetched once with bound id 8 and cached per class.
     */
    public static class FaceLightingEffect extends AbsTouchUpEffect {
        private static int sMaxRatio = -1;
        
        public FaceLightingEffect() {
            super(6002);
        }

        @Override
        public void applyEffect(Context context, ImageBuffer imgBuffer,
                ImageBufferController imgBufCtrler, EffectCallback effectCallback) {
            PhotoEffect photoEffect = getPhotoEffect();
            if (photoEffect != null) {
                final int err = photoEffect.doFaceBrightening(getFaceIndex(), getRatio());
                if (err == 1) {
                    processResult(imgBuffer);
                } else {
                    Log.w("EffectStore", "doFaceBrightening failed: " + err);
                }
            }
        }

        @Override
        public IEffect copy() {
            FaceLightingEffect result = new FaceLightingEffect();
            super.copyInternal(result);
            return result;
        }

        @Override
        public void appendToXml(Document dom, Element parentElem) {
            
        }

        @Override
        protected int canApplyEffectInternal(PhotoEffect photoEffect, int faceIndex) {
            return photoEffect.isFaceBrighteningApplicability(faceIndex);
        }

        @Override
        public int getMax() {
            if (sMaxRatio == -1) {
                PhotoEffect photoEffect = getPhotoEffect();
                if (photoEffect == null) {
                    return 0;
                }
                final int FACE_BRIGHTENING = 8;
                sMaxRatio = getPhotoEffect().getEffectBoundValue(FACE_BRIGHTENING);
            }
            return sMaxRatio;
        }

        
    }
    
    /**
     * Face touch-up that reshapes one face through doFaceResharp, using bound id 2 for its cached
     * maximum.
     */
    public static class FaceSmallerEffect extends AbsTouchUpEffect {
        private static int sMaxRatio = -1;
        
        public FaceSmallerEffect() {
            super(6003);
        }

        @Override
        public void applyEffect(Context context, ImageBuffer imgBuffer,
                ImageBufferController imgBufCtrler, EffectCallback effectCallback) {
            PhotoEffect photoEffect = getPhotoEffect();
            if (photoEffect != null) {
                final int err = photoEffect.doFaceResharp(getFaceIndex(), getRatio());
                if (err == 1) {
                    processResult(imgBuffer);
                } else {
                    Log.w("EffectStore", "doFaceBrightening failed: " + err);
                }
            }
        }

        @Override
        public IEffect copy() {
            FaceSmallerEffect result = new FaceSmallerEffect();
            super.copyInternal(result);
            return result;
        }

        @Override
        public void appendToXml(Document dom, Element parentElem) {
            
        }

        @Override
        protected int canApplyEffectInternal(PhotoEffect photoEffect, int faceIndex) {
            return photoEffect.isFaceReshapeApplicability(faceIndex);
        }

        @Override
        public int getMax() {
            if (sMaxRatio == -1) {
                PhotoEffect photoEffect = getPhotoEffect();
                if (photoEffect == null) {
                    return 0;
                }
                final int FACE_RESHAPE = 2;
                sMaxRatio = getPhotoEffect().getEffectBoundValue(FACE_RESHAPE);
            }
            return sMaxRatio;
        }
        
    }
    
    /**
     * Face touch-up that enlarges the eyes through doEyeResharp, using bound id 0 for its cached
     * maximum.
     */
    public static class EyesEnlargerEffect extends AbsTouchUpEffect {
        private static int sMaxRatio = -1;
        
        public EyesEnlargerEffect() {
            super(6004);
        }

        @Override
        public void applyEffect(Context context, ImageBuffer imgBuffer,
                ImageBufferController imgBufCtrler, EffectCallback effectCallback) {
            PhotoEffect photoEffect = getPhotoEffect();
            if (photoEffect != null) {
                // The same strength is passed twice, so both of the method's strength arguments
                // always match.
                final int err = photoEffect.doEyeResharp(getFaceIndex(), getRatio(), getRatio());
                if (err == 1) {
                    processResult(imgBuffer);
                } else {
                    Log.w("EffectStore", "doEyeResharp failed: " + err);
                }
            }
        }

        @Override
        public IEffect copy() {
            EyesEnlargerEffect result = new EyesEnlargerEffect();
            super.copyInternal(result);
            return result;
        }

        @Override
        public void appendToXml(Document dom, Element parentElem) {
            
        }

        @Override
        protected int canApplyEffectInternal(PhotoEffect photoEffect, int faceIndex) {
            return photoEffect.isEyesReshapeApplicability(faceIndex);
        }

        @Override
        public int getMax() {
            if (sMaxRatio == -1) {
                PhotoEffect photoEffect = getPhotoEffect();
                if (photoEffect == null) {
                    return 0;
                }
                final int EYES_RESHAPE = 0;
                sMaxRatio = getPhotoEffect().getEffectBoundValue(EYES_RESHAPE);
            }
            return sMaxRatio;
        }

    }
    
    /**
     * Red-eye touch-up; unlike the other touch-ups its maximum is a fixed 1 rather than an engine
     * bound.
     */
    public static class RedEyeRemovalEffect extends AbsTouchUpEffect {
        public RedEyeRemovalEffect() {
            super(6005);
        }

        @Override
        public void applyEffect(Context context, ImageBuffer imgBuffer,
                ImageBufferController imgBufCtrler, EffectCallback effectCallback) {
            PhotoEffect photoEffect = getPhotoEffect();
            if (photoEffect != null) {
                final int err = photoEffect.doRedEyesReduction(getFaceIndex(), getRatio());
                if (err == 1) {
                    processResult(imgBuffer);
                } else {
                    Log.w("EffectStore", "doEyeResharp failed: " + err);
                }
            }
        }

        @Override
        public IEffect copy() {
            RedEyeRemovalEffect result = new RedEyeRemovalEffect();
            super.copyInternal(result);
            return result;
        }

        @Override
        public void appendToXml(Document dom, Element parentElem) {
            
        }

        @Override
        protected int canApplyEffectInternal(PhotoEffect photoEffect, int faceIndex) {
            return photoEffect.isRedEyesReductionApplicability(faceIndex);
        }

        @Override
        public int getMinFace() {
            return 150;
        }

        @Override
        public int getMax() {
            return 1;
        }
    }
    
    /**
     * Eye-brightening touch-up through doEyeBrightening, using bound id 10 for its cached maximum.
     */
    public static class EyesBrighteningEffect extends AbsTouchUpEffect {
        private static int sMaxRatio = -1;
        
        public EyesBrighteningEffect() {
            super(6006);
        }

        @Override
        public void applyEffect(Context context, ImageBuffer imgBuffer,
                ImageBufferController imgBufCtrler, EffectCallback effectCallback) {
            PhotoEffect photoEffect = getPhotoEffect();
            if (photoEffect != null) {
                final int err = photoEffect.doEyeBrightening(getFaceIndex(), getRatio());
                if (err == 1) {
                    processResult(imgBuffer);
                } else {
                    Log.w("EffectStore", "doEyeResharp failed: " + err);
                }
            }
        }

        @Override
        public IEffect copy() {
            EyesBrighteningEffect result = new EyesBrighteningEffect();
            super.copyInternal(result);
            return result;
        }

        @Override
        public void appendToXml(Document dom, Element parentElem) {
            
        }

        @Override
        protected int canApplyEffectInternal(PhotoEffect photoEffect, int faceIndex) {
            return photoEffect.isEyesBrighteningApplicability(faceIndex);
        }

        @Override
        public int getMax() {
            if (sMaxRatio == -1) {
                PhotoEffect photoEffect = getPhotoEffect();
                if (photoEffect == null) {
                    return 0;
                }
                final int EYES_BRIGHTENING = 10;
                sMaxRatio = getPhotoEffect().getEffectBoundValue(EYES_BRIGHTENING);
            }
            return sMaxRatio;
        }

    }
    
    /**
     * Anti-shine touch-up through doAntiShine, using bound id 6 for its cached maximum.
     */
    public static class AntiShineEffect extends AbsTouchUpEffect {
        private static int sMaxRatio = -1;
        
        public AntiShineEffect() {
            super(6007);
        }

        @Override
        public void applyEffect(Context context, ImageBuffer imgBuffer,
                ImageBufferController imgBufCtrler, EffectCallback effectCallback) {
            PhotoEffect photoEffect = getPhotoEffect();
            if (photoEffect != null) {
                final int err = photoEffect.doAntiShine(getFaceIndex(), getRatio());
                if (err == 1) {
                    processResult(imgBuffer);
                } else {
                    Log.w("EffectStore", "doEyeResharp failed: " + err);
                }
            }
        }

        @Override
        public IEffect copy() {
            AntiShineEffect result = new AntiShineEffect();
            super.copyInternal(result);
            return result;
        }

        @Override
        public void appendToXml(Document dom, Element parentElem) {
            
        }

        @Override
        protected int canApplyEffectInternal(PhotoEffect photoEffect, int faceIndex) {
            return photoEffect.isAntiShineApplicability(faceIndex);
        }

        @Override
        public int getMax() {
            if (sMaxRatio == -1) {
                PhotoEffect photoEffect = getPhotoEffect();
                if (photoEffect == null) {
                    return 0;
                }
                final int ANTI_SHINE = 6;
                sMaxRatio = getPhotoEffect().getEffectBoundValue(ANTI_SHINE);
            }
            return sMaxRatio;
        }

        
    }
    
    /**
     * Base for face touch-ups: stores the engine, the target face and a strength, and turns the
     * engine's YUV output back into the buffer's ARGB pixels.
     */
    public static abstract class AbsTouchUpEffect extends AbsEffect {
        /**
         * Engine doing the face work. It must be set before applyEffect, canApplyEffect or getMax
         * do anything; each checks for null and backs out.
         */
        private PhotoEffect mPhotoEffect;
        /**
         * Index of the face to edit, passed straight to the engine; it is only set together with
         * the strength.
         */
        private int mFaceIndex;
        private int mRatio;
        
        public AbsTouchUpEffect(int effectId) {
            super(effectId);
        }
        
        /**
         * Copies face index and strength but not the engine reference.
         */
        protected void copyInternal(AbsTouchUpEffect result) {
            result.setRatio(getFaceIndex(), getRatio());
        }
        
        public void setPhotoEffect( PhotoEffect photoEffect ) {
            mPhotoEffect = photoEffect;
        }
        
        public PhotoEffect getPhotoEffect() {
            return mPhotoEffect;
        }
        
        /**
         * Face and strength are set together so an effect never carries a strength meant for
         * another face.
         */
        public void setRatio(int faceIndex, int ratio) {
            mFaceIndex = faceIndex;
            mRatio = ratio;
        }
        
        public int getRatio() {
            return mRatio;
        }
        
        public int getFaceIndex() {
            return mFaceIndex;
        }
        
        public boolean canApplyEffect( int faceIndex ) {
            if (getPhotoEffect() != null) {
                // Only a return of exactly 1 from the engine counts as applicable; without an
                // engine the answer is false.
                return canApplyEffectInternal(getPhotoEffect(), faceIndex) == 1;
            }
            return false;
        }
        
        /**
         * Default minimum face size for touch-ups; RedEyeRemovalEffect overrides it.
         */
        public int getMinFace() {
            return 80;
        }
        
        /**
         * Called after a successful engine call. It converts the engine's YUV420SP image into
         * ARGB8888 straight into the buffer's input, with no swap, so the next effect reads the
         * touched-up pixels.
         */
        protected void processResult( ImageBuffer imgBuf ) {
            PhotoEffect photoEffect = getPhotoEffect();
            if (photoEffect == null) {
                return;
            }
            
            ByteBuffer src = photoEffect.getEffectImageByteBuffer();
            // A null image from the engine leaves the buffer unchanged.
            if ( null != src ) {
                ImageConverter ic = new ImageConverter();
                // The buffer's current width and height are used for the conversion, so the
                // engine's image is expected to match them; a non-zero result is only logged.
                final int err = ic.yuv420sp2argb8888ByteBuffer(imgBuf.getWidth(), imgBuf.getHeight(), src, imgBuf.getInputBuffer());
                if ( err != 0 ) {
                    Log.w("EffectStore", "yuv convert result: " + err);
                }
            }
        }
        
        protected abstract int canApplyEffectInternal(PhotoEffect photoEffect, int faceIndex);
        /**
         * Upper bound of the strength slider for this effect.
         */
        public abstract int getMax();
    }
    
    /**
     * Volatile so the double-checked lazy creation below publishes a fully built store to other
     * threads.
     */
    private static volatile EffectStore sEffectStore = null;
    /**
     * Set on the first load so later calls leave the map as it is.
     */
    private boolean mIsLoaded;
    /**
     * Keyed by effect id. Put replaces an entry with the same key, and SparseArray keeps its keys
     * sorted, so the order effects are added in does not matter.
     */
    private SparseArray<IEffect> mEffectList;
    
    public EffectStore() {
        mIsLoaded = false;
        mEffectList = new SparseArray<IEffect>();
    }
    
    public static EffectStore getInstance() {
        // Double-checked locking: the lock is taken only while the store is still null, and the
        // second check stops two threads from both creating one.
        if (sEffectStore == null) {
            synchronized (EffectStore.class) {
                if (sEffectStore == null) {
                    sEffectStore = new EffectStore();
                }
            }
        }
        return sEffectStore;
    }
    
    public void load(Context context) {
        if (!mIsLoaded) {
            // The flag is set before loading, so a second call returns at once even while the
            // first is still filling the map.
            mIsLoaded = true;
            loadFilterEffects(context);
            loadFrameEffects(context);
            loadToolEffects();
            loadTouchUpEffects();
        }
    }
    
    /**
     * Registers eleven colour-theme effects with ids 1001 to 1011 and themes 102 to 112 (theme =
     * id - 899), then fifteen slider effects under their own ids between 1012 and 1028.
     */
    private void loadFilterEffects(Context context) {
        
        VHEffect efBWTonalRange = new VHEffect(1001);
        efBWTonalRange.setThemeId(102);
        mEffectList.put(efBWTonalRange.getEffectId(), efBWTonalRange);
        
        VHEffect efBWContrast = new VHEffect(1002);
        efBWContrast.setThemeId(103);
        mEffectList.put(efBWContrast.getEffectId(), efBWContrast);
        
        VHEffect efBWSepia = new VHEffect(1003);
        efBWSepia.setThemeId(104);
        mEffectList.put(efBWSepia.getEffectId(), efBWSepia);
        
        VHEffect efKodachrome = new VHEffect(1004);
        efKodachrome.setThemeId(105);
        mEffectList.put(efKodachrome.getEffectId(), efKodachrome);
        
        VHEffect ef16mm = new VHEffect(1005);
        ef16mm.setThemeId(106);
        mEffectList.put(ef16mm.getEffectId(), ef16mm);
        
        VHEffect ef8mm = new VHEffect(1006);
        ef8mm.setThemeId(107);
        mEffectList.put(ef8mm.getEffectId(), ef8mm);
        
        VHEffect efXpro = new VHEffect(1007);
        efXpro.setThemeId(108);
        mEffectList.put(efXpro.getEffectId(), efXpro);
        
        VHEffect efPolaroidLand = new VHEffect(1008);
        efPolaroidLand.setThemeId(109);
        mEffectList.put(efPolaroidLand.getEffectId(), efPolaroidLand);
        
        VHEffect efNashvill = new VHEffect(1009);
        efNashvill.setThemeId(110);
        mEffectList.put(efNashvill.getEffectId(), efNashvill);
        
        VHEffect efGreenCast = new VHEffect(1010);
        efGreenCast.setThemeId(111);
        mEffectList.put(efGreenCast.getEffectId(), efGreenCast);
        
        VHEffect efRosala = new VHEffect(1011);
        efRosala.setThemeId(112);
        mEffectList.put(efRosala.getEffectId(), efRosala);

        AutoEnhanceEffect efAutoEnh = new AutoEnhanceEffect();
        mEffectList.put(efAutoEnh.getEffectId(), efAutoEnh);
        
        TemperatureEffect efTemperature = new TemperatureEffect();
        mEffectList.put(efTemperature.getEffectId(), efTemperature);
        
        TintMorphoEffect efTintMorpho = new TintMorphoEffect();
        mEffectList.put(efTintMorpho.getEffectId(), efTintMorpho);
        
        AutoLevelsEffect efAutoLevels = new AutoLevelsEffect();
        mEffectList.put(efAutoLevels.getEffectId(), efAutoLevels);
        
        LevelWhiteEffect efLevelWhite = new LevelWhiteEffect();
        mEffectList.put(efLevelWhite.getEffectId(), efLevelWhite);
        
        LevelGrayEffect efLevelGray = new LevelGrayEffect();
        mEffectList.put(efLevelGray.getEffectId(), efLevelGray);
        
        LevelBlackEffect efLevelBlack = new LevelBlackEffect();
        mEffectList.put(efLevelBlack.getEffectId(), efLevelBlack);
        
        ExposureEffect efExposure = new ExposureEffect();
        mEffectList.put(efExposure.getEffectId(), efExposure);
        
        ContrastEffect efContrast = new ContrastEffect();
        mEffectList.put(efContrast.getEffectId(), efContrast);
        
        BrightnessEffect efBrightness = new BrightnessEffect();
        mEffectList.put(efBrightness.getEffectId(), efBrightness);
        
        SaturationEffect efSaturation = new SaturationEffect();
        mEffectList.put(efSaturation.getEffectId(), efSaturation);
        
        SharpnessEffect efSharpness = new SharpnessEffect();
        mEffectList.put(efSharpness.getEffectId(), efSharpness);
        
        NoiseEffect efNoise = new NoiseEffect();
        mEffectList.put(efNoise.getEffectId(), efNoise);
        
        VignetteEffect efVignette = new VignetteEffect();
        mEffectList.put(efVignette.getEffectId(), efVignette);
        
        FadeEffect efFade = new FadeEffect();
        mEffectList.put(efFade.getEffectId(), efFade);
    }
    
    /**
     * Registers seven frame effects with ids 4001 to 4007; the order of puts does not matter
     * because the map is keyed by id.
     */
    private void loadFrameEffects(Context context) {
        IEffect ef = new FrameEffect(4001);
        mEffectList.put(ef.getEffectId(), ef);
        
        ef = new FrameEffect(4002);
        mEffectList.put(ef.getEffectId(), ef);
        
        ef = new FrameEffect(4003);
        mEffectList.put(ef.getEffectId(), ef);
        
        ef = new FrameEffect(4005);
        mEffectList.put(ef.getEffectId(), ef);
        
        ef = new FrameEffect(4004);
        mEffectList.put(ef.getEffectId(), ef);
        
        ef = new FrameEffect(4006);
        mEffectList.put(ef.getEffectId(), ef);
        
        ef = new FrameEffect(4007);
        mEffectList.put(ef.getEffectId(), ef);
    }
    
    private void loadToolEffects() {
        
    }
    
    private void loadTouchUpEffects() {
        
    }
    
    /**
     * Returns the stored instance itself, so changing its settings changes what every later caller
     * of getEffect sees; null for an unknown id.
     */
    public IEffect getEffect(int effectId) {
        return mEffectList.get(effectId);
    }
    
    public IEffect getEffectCopy(int effectId) {
        // Same lookup, but the result is copied so the caller can change it freely; null for an
        // unknown id.
        IEffect result = mEffectList.get(effectId);
        return ((result == null) ? null : result.copy());
    }

    /**
     * A filter of the old filter panel (see FilterSupport).
     */
    public static interface Filter {
    }

    /**
     * The old effect gallery's default order: the filter effects (ids 1001 to 1011) the store holds.
     */
    public int[] getDefaultOrder() {
        // Walks ids 1001 to 1011 in ascending order and keeps those still present, so removing
        // 1005 yields ten ids with the gap closed.
        int n = 0;
        int[] order = new int[11];
        for (int id = 1001; id <= 1011; id++) {
            if (mEffectList.get(id) != null) {
                order[n++] = id;
            }
        }
        // The array is trimmed to the number of ids found; with none present the result is empty,
        // not null.
        return java.util.Arrays.copyOf(order, n);
    }

    /**
     * Stores a custom filter under the next free id from 2001 and returns that id.
     */
    public int addCustomEffect(Context context, FilterEditable effect) {
        // Linear probe from 2001 to the first unused key, so freed ids are reused: with 2001 and
        // 2003 taken, the new filter gets 2002. The object is stored as an IEffect in the map.
        int id = 2001;
        while (mEffectList.get(id) != null) {
            id++;
        }
        mEffectList.put(id, effect);
        return id;
    }

    public void removeEffect(Context context, int effectId) {
        // Removing an id that is not present leaves the map unchanged.
        mEffectList.remove(effectId);
    }
}
