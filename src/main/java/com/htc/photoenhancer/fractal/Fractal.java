/*
 * Holds the numeric state behind the fractal effects: a transform set for moving, scaling and
 * rotating a layer, and an adjustment set for brightness, contrast, saturation, temperature and
 * opacity. Each quantity is a FractalValue with a current value, a reset default, clamp bounds and
 * separate bounds for randomizing. Edits go through operate, operatePercentage or random, which
 * all end in setValue, where clamping happens only for limited values. Adjustments are picked by
 * integer mode codes, 3000 to 3003 plus 3005 for opacity; scaling a transform also widens the
 * range its offsets may move in.
 */
package com.htc.photoenhancer.fractal;

import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.util.Random;

public class Fractal {
    /**
     * AdjustmentValueSet's switches map 3000 to 3003 in this order and also accept 3005 for
     * opacity, which this order array leaves out.
     */
    public interface Operation {
        interface AdjustmentMode {
            // brightness, contrast, saturation, temperature
            int FRACTAL_ADJUSTMENT_ORDER[] = {
                3000,
                3001,
                3002,
                3003
            };
        }
    }

    /**
     * The TransformValueSet stores the transform values and provides the methods to operate on the values.
     */
    public static class TransformValueSet {
        // Scaling widens the translate range to the current scale value plus one on each side.
        private FractalValue mXTranslateValue;
        /**
         * Offsets are unbounded under the default constructor; the other constructor clamps them
         * only when isTranslateLimited is true.
         */
        private FractalValue mYTranslateValue;
        /**
         * Always clamped, because ScaleValue forces limiting, to 0.2 through 3.0 under both
         * constructors here.
         */
        private FractalValue mScaleValue;
        /**
         * Never clamped; rotation accumulates without bounds.
         */
        private FractalValue mRotateValue;

        /**
         * Identity transform: offsets 0 with ±2 bounds, scale 1, rotation 0.
         */
        public TransformValueSet() {
            mXTranslateValue = new TranslateValue(0, false);
            mYTranslateValue = new TranslateValue(0, false);
            mScaleValue = new ScaleValue(1);
            mRotateValue = new RotateValue();
        }

        /**
         * Starting values become each value's reset default and are stored unclamped, so a scale
         * of 5 stays 5 until the next scale call clamps it to 3.
         */
        public TransformValueSet(float x, float y, boolean isTranslateLimited, float scale, float rotate) {
            mXTranslateValue = new TranslateValue(x, isTranslateLimited);
            mYTranslateValue = new TranslateValue(y, isTranslateLimited);
            mScaleValue = new ScaleValue(scale);
            mRotateValue = new RotateValue(rotate);
        }

        /**
         * Each offset is added to the current one and, if limited, clamped against the bounds left
         * by the latest scale call.
         */
        public void move(float offsetX, float offsetY) {
            mXTranslateValue.operate(offsetX);
            mYTranslateValue.operate(offsetY);
        }

        /**
         * The factor multiplies the current scale, then both offset ranges become ±(scale + 1)
         * through TranslateValue's overrides. Example: scale 1 times 2 gives 2, so offsets may
         * range from -3 to 3; a scale past 3.0 is clamped first, capping offsets at ±4. Existing
         * offsets are not re-clamped here, only on the next move.
         */
        public void scale(float scale) {
            mScaleValue.operate(scale);
            mXTranslateValue.setMaxValue(mScaleValue.getValue());
            mXTranslateValue.setMinValue(mScaleValue.getValue() * -1);
            mYTranslateValue.setMaxValue(mScaleValue.getValue());
            mYTranslateValue.setMinValue(mScaleValue.getValue() * -1);
        }

        public void rotate(float rotate) {
            mRotateValue.operate(rotate);
        }

        public float getXOffset() {
            return mXTranslateValue.getValue();
        }

        public float getYOffset() {
            return mYTranslateValue.getValue();
        }

        public float getRotate() {
            return mRotateValue.getValue();
        }

        public float getScale() {
            return mScaleValue.getValue();
        }

        /**
         * Values return to their constructor defaults without clamping; translate bounds keep
         * whatever the last scale call set.
         */
        public void reset() {
            mXTranslateValue.reset();
            mYTranslateValue.reset();
            mRotateValue.reset();
            mScaleValue.reset();
        }

        @Override
        public String toString() {
            StringBuilder valuesStringBuilder = new StringBuilder();
            valuesStringBuilder.append("==================")
                                .append(getClass().getSimpleName())
                                .append("[")
                                .append(Integer.toHexString(hashCode()))
                                .append("]:")
                                .append("==================")
                                .append("\n");
            valuesStringBuilder.append("mXTranslateValue: ").append(mXTranslateValue.toString()).append("\n");
            valuesStringBuilder.append("mYTranslateValue: ").append(mYTranslateValue.toString()).append("\n");
            valuesStringBuilder.append("mScaleValue: ").append(mScaleValue.toString()).append("\n");
            valuesStringBuilder.append("mRotateValue: ").append(mRotateValue.toString()).append("\n");
            return valuesStringBuilder.toString();
        }
    }

    /**
     * Brightness, contrast, saturation and temperature run from -1 to 1 and default to 0, while
     * opacity runs from 0 to 255 and defaults to 255. Random draws use ±0.3 for brightness, ±0.6
     * for the next three and 127.5 to 255 for opacity.
     */
    public static class AdjustmentValueSet {

        private AdjustmentValue mBrightnessValue;
        private AdjustmentValue mContrastValue;
        private AdjustmentValue mSaturationValue;
        private AdjustmentValue mTemperatureValue;
        private AdjustmentValue mOpacityValue;

        public AdjustmentValueSet() {
            mBrightnessValue = new AdjustmentValue();
            mBrightnessValue.setRandomMaxValue(0.3f);
            mBrightnessValue.setRandomMinValue(-0.3f);
            mContrastValue = new AdjustmentValue();
            mSaturationValue = new AdjustmentValue();
            mTemperatureValue = new AdjustmentValue();
            mOpacityValue = new OpacityValue();
        }

        /**
         * Deep copy: each value is rebuilt through the FractalValue copy constructor, so bounds,
         * random bounds and defaults carry over and later edits to either set stay separate.
         * Opacity is rebuilt as an OpacityValue so it keeps its percent display.
         */
        public AdjustmentValueSet(AdjustmentValueSet adjustmentValueSet) {
            mBrightnessValue = new AdjustmentValue(adjustmentValueSet.mBrightnessValue);
            mContrastValue = new AdjustmentValue(adjustmentValueSet.mContrastValue);
            mSaturationValue = new AdjustmentValue(adjustmentValueSet.mSaturationValue);
            mTemperatureValue = new AdjustmentValue(adjustmentValueSet.mTemperatureValue);
            mOpacityValue = new OpacityValue(adjustmentValueSet.mOpacityValue);
        }

        /**
         * The percentage is a fraction of the full clamp range added to the current value, then
         * clamped. Example: brightness spans 2, so 0.1 adds 0.2; opacity spans 255, so 0.1 adds
         * 25.5. Unknown modes change nothing.
         */
        public void adjustPercentage(int mode, float percentage) {
            switch (mode) {
                case 3000:
                    mBrightnessValue.operatePercentage(percentage);
                    break;
                case 3001:
                    mContrastValue.operatePercentage(percentage);
                    break;
                case 3002:
                    mSaturationValue.operatePercentage(percentage);
                    break;
                case 3003:
                    mTemperatureValue.operatePercentage(percentage);
                    break;
                case 3005:
                    mOpacityValue.operatePercentage(percentage);
                    break;
                default:
                    break;
            }
        }

        public float getBrightness() {
            return mBrightnessValue.getValue();
        }

        public float getContrast() {
            return mContrastValue.getValue();
        }

        public float getSaturation() {
            return mSaturationValue.getValue();
        }

        public float getTemperature() {
            return mTemperatureValue.getValue();
        }

        /**
         * Truncates toward zero, so a random opacity of 127.5 reads as 127.
         */
        public int getOpacity() {
            return (int) mOpacityValue.getValue();
        }

        /**
         * Each value draws from its own random bounds and is then clamped to its limits.
         */
        public void random() {
            mBrightnessValue.random();
            mContrastValue.random();
            mSaturationValue.random();
            mTemperatureValue.random();
            mOpacityValue.random();
        }

        /**
         * Restores 0 for the four adjustments and 255 for opacity.
         */
        public void reset() {
            mBrightnessValue.reset();
            mContrastValue.reset();
            mSaturationValue.reset();
            mTemperatureValue.reset();
            mOpacityValue.reset();
        }

        /**
         * Position of the value within its bounds as 0 to 1. Example: brightness 0 in -1..1 gives
         * (0 + 1) / 2 = 0.5; opacity 255 gives 1. Unknown modes yield 0.
         */
        public float getAdjustPercentageValue(int mode) {
            float value = 0.0f;

            switch (mode) {
                case 3000:
                    value = mBrightnessValue.getPercentageValue();
                    break;
                case 3001:
                    value = mContrastValue.getPercentageValue();
                    break;
                case 3002:
                    value = mSaturationValue.getPercentageValue();
                    break;
                case 3003:
                    value = mTemperatureValue.getPercentageValue();
                    break;
                case 3005:
                    value = mOpacityValue.getPercentageValue();
                    break;
                default:
                    break;
            }

            return value;
        }

        /**
         * Unknown modes yield an empty string.
         */
        public String getAdjustDisplayValue(int mode) {
            String displayValueStr = "";

            switch (mode) {
                case 3000:
                    displayValueStr = mBrightnessValue.getDisplayValue();
                    break;
                case 3001:
                    displayValueStr = mContrastValue.getDisplayValue();
                    break;
                case 3002:
                    displayValueStr = mSaturationValue.getDisplayValue();
                    break;
                case 3003:
                    displayValueStr = mTemperatureValue.getDisplayValue();
                    break;
                case 3005:
                    displayValueStr = mOpacityValue.getDisplayValue();
                    break;
                default:
                    break;
            }

            return displayValueStr;
        }
    }

    /**
     * Never clamped: both constructors leave limiting off, and the no-argument one starts at 0.
     */
    public static class RotateValue extends FractalValue {
        public RotateValue() {

        }

        public RotateValue(float rotate) {
            super(rotate, false);
        }
    }

    /**
     * Multiplicative value that is always clamped, whatever flag its constructor passes.
     */
    public static class ScaleValue extends FractalValue {
        /**
         * Bounds 0.2 to 5.0 with a start of 0, the FractalValue default; clamping first applies
         * once operate or setValue runs.
         */
        public ScaleValue() {
            setMaxValue(5.0f);
            setMinValue(0.2f);
        }

        /**
         * Bounds 0.2 to 3.0; the starting value also becomes the reset default.
         */
        public ScaleValue(float scale) {
            super(scale, true);
            setMaxValue(3.0f);
            setMinValue(0.2f);
        }

        @Override
        public boolean isLimitedValue() {
            return true;
        }

        /**
         * Multiplies instead of adding. Example: 1.5 operated by 3 gives 4.5, clamped to 3.0 under
         * the float constructor's bounds.
         */
        @Override
        public void operate(float value) {
            setValue(getValue() * value);
        }
    }

    /**
     * The constructor's ±1 request lands as ±2 bounds because its calls go through the overrides
     * below; the bounds only act when limiting is on.
     */
    public static class TranslateValue extends FractalValue {
        public TranslateValue(float translate, boolean isTranslateLimited) {
            super(translate, isTranslateLimited);
            setMaxValue(1.0f);
            setMinValue(-1.0f);
        }

        // The given bounds are widened by 1 on each side to give translate enough range to move
        @Override
        public void setMaxValue(float maxValue) {
            super.setMaxValue(1.0f + maxValue);
        }

        @Override
        public void setMinValue(float minValue) {
            super.setMinValue(minValue - 1.0f);
        }
    }

    public static class OpacityValue extends AdjustmentValue {

        /**
         * Starts fully opaque at 255.
         */
        public OpacityValue() {
            this(255.0f);
        }

        /**
         * Takes value, default and all bounds from the source instead of the 0 to 255 setup below.
         */
        public OpacityValue(AdjustmentValue adjustmentValue) {
            super(adjustmentValue);
        }

        /**
         * Random draws stay in the upper half, 127.5 to 255, so a randomized opacity is never
         * below half of the maximum.
         */
        public OpacityValue(float opacity) {
            super(opacity);
            setMaxValue(255.0f);
            setMinValue(0.0f);
            setRandomMaxValue(255.0f);
            setRandomMinValue(127.5f);
        }

        /**
         * Percent of the maximum, rounded. Example: 127.5 / 255 * 100 = 50, shown as 50%.
         */
        @Override
        public String getDisplayValue() {
            return String.format("%d%%", Math.round(getValue() / getMaxValue() * 100));
        }
    }

    /**
     * Signed value clamped to -1..1, defaulting to 0 unless a value is given.
     */
    public static class AdjustmentValue extends FractalValue {

        public AdjustmentValue() {
            this(0.0f);
        }

        public AdjustmentValue(AdjustmentValue adjustmentValue) {
            super(adjustmentValue);
        }

        /**
         * The given value is both start and reset default; random draws span ±0.6 unless the
         * caller narrows them, as brightness does.
         */
        public AdjustmentValue(float value) {
            super(value, true);
            setMaxValue(1.0f);
            setMinValue(-1.0f);
            setRandomMaxValue(0.6f);
            setRandomMinValue(-0.6f);
        }

        /**
         * Signed percent of the raw value. Example: 0.25 shows as +25, -0.3 as -30 and 0 as +0.
         */
        public String getDisplayValue() {
            return String.format("%+d", Math.round(getValue() * 100));
        }
    }

    /**
     * Current value, reset default, clamp bounds used only when limited, and separate bounds for
     * random draws.
     */
    public static abstract class FractalValue {
        private float mValue = 0.0f;
        private float mDefaultValue = 0.0f;
        private float mMaxValue = Float.MAX_VALUE;
        private float mMinValue = Float.MIN_VALUE;
        private float mRandomMaxValue = Float.MAX_VALUE;
        private float mRandomMinValue = Float.MIN_VALUE;
        private boolean mIsLimited = false;

        /**
         * Starts at 0, unlimited.
         */
        public FractalValue() {
            this(0, false);
        }

        /**
         * Copies every field, including the limited flag.
         */
        public FractalValue(FractalValue fractalValue) {
            mValue = fractalValue.mValue;
            mDefaultValue = fractalValue.mDefaultValue;
            mMaxValue = fractalValue.mMaxValue;
            mMinValue = fractalValue.mMinValue;
            mRandomMaxValue = fractalValue.mRandomMaxValue;
            mRandomMinValue = fractalValue.mRandomMinValue;
            mIsLimited = fractalValue.mIsLimited;
        }


        /**
         * The starting value also becomes the reset default; it is stored without clamping because
         * subclasses set their bounds afterwards.
         */
        public FractalValue(float value, boolean limited) {
            mValue = value;
            mDefaultValue = value;
            mIsLimited = limited;
        }

        public float getValue() {
            return mValue;
        }

        /**
         * Every edit path ends here, so clamping happens in one place.
         */
        public void setValue(float value) {
            mValue = makeValueValid(value);
        }

        public float getMaxValue() {
            return mMaxValue;
        }

        /**
         * Changing a bound does not re-clamp the current value; the next setValue applies it.
         */
        public void setMaxValue(float value) {
            mMaxValue = value;
        }

        public float getMinValue() {
            return mMinValue;
        }

        public void setMinValue(float value) {
            mMinValue = value;
        }

        public boolean isLimitedValue() {
            return mIsLimited;
        }

        /**
         * Adds the delta, then clamps when limited. Example for an AdjustmentValue at 0.8: adding
         * 0.5 gives 1.3, stored as 1.0.
         */
        public void operate(float value) {
            mValue += value;
            setValue(mValue);
        }

        /**
         * Scales the percentage by the clamp range, not the random range. Example: bounds -1..1
         * and 0.25 add 0.5.
         */
        public void operatePercentage(float percentage) {
            float range = (mMaxValue - mMinValue);
            mValue += (range * percentage);
            setValue(mValue);
        }

        /**
         * Picks a point on a 101-step grid spanning the random bounds, then clamps it through
         * setValue.
         */
        public void random() {
            float value;
            float range = mRandomMaxValue - mRandomMinValue;

            // Randomize the value between the end points
            Random random = new Random();
            // nextInt(101) gives 0 to 100, so both ends can be drawn. Example: bounds ±0.6 and a
            // draw of 75 give -0.6 + 0.75 * 1.2 = 0.3.
            value = mRandomMinValue + (random.nextInt(101) / 100.0f * range);
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d("FractalValue", "Random value: " + value + ", range: " + range + ", max: " + mRandomMaxValue + ", min:" +  mRandomMinValue);
            }

            setValue(value);
        }

        /**
         * Writes the default directly, skipping the clamp.
         */
        public void reset() {
            mValue = mDefaultValue;
        }

        /**
         * Example: bounds 0..255 with value 51 give 0.2.
         */
        public float getPercentageValue() {
            return (mValue - mMinValue) / (mMaxValue - mMinValue);
        }

        public void setRandomMaxValue(float maxValue) {
            mRandomMaxValue = maxValue;
        }

        public void setRandomMinValue(float minValue) {
            mRandomMinValue = minValue;
        }

        /**
         * Compares only current and default values; bounds and the limited flag are ignored.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FractalValue)) return false;
            FractalValue lhs = (FractalValue) o;
            return mValue == lhs.mValue && mDefaultValue == lhs.mDefaultValue;
        }

        @Override
        public int hashCode() {
            // Uses only the current value, which equals also compares.
            return Float.floatToIntBits(mValue) + 1147;
        }

        @Override
        public String toString() {
            StringBuilder valuesStringBuilder = new StringBuilder();
            valuesStringBuilder.append("value: ").append(mValue)
                                .append(", max: ").append(mMaxValue)
                                .append(", min: ").append(mMinValue);
            return valuesStringBuilder.toString();
        }

        protected float makeValueValid(float value) {
            return makeValueValid(value, getMaxValue(), getMinValue());
        }

        /**
         * Returns the value untouched when not limited; otherwise clamps it to the exceeded bound
         * and logs the out-of-range input.
         */
        protected float makeValueValid(float value, float max, float min) {
            if (isLimitedValue()) {
                if (value > max) {
                    Log.d("FractalValue", "value: " + value + ", max: " + max);
                    value = max;
                } else if (value < min) {
                    Log.d("FractalValue", "value: " + value + ", min: " + min);
                    value = min;
                }
            }
            return value;
        }
    }
}
