/*
 * Wraps a MorphoImageFilter bound to one BufferController and applies one adjustment per render
 * call. The set* methods do not touch the filter; each only builds a ProcParam that tags an
 * EnumDetailMenuType with the parameter arrays that kind needs. render binds the controller's
 * current input and output buffers, and setParameter pushes the ProcParam into the filter. render
 * then runs the filter and, on success, swaps the controller's buffers so calls chain. Callers
 * must build a ProcParam through the matching method, because setParameter reads fixed array slots
 * per kind.
 */
package com.htc.photoenhancer.gif.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.morpho.lib.image_filter.MorphoImageFilter;
import com.morpho.lib.image_filter.Rect;

public class MorphoEngine {

	final private static String LOG_TAG = MorphoEngine.class.getName();

	/**
	 * Tells setParameter whether region coordinates are preview-scale or full-size; render always
	 * passes PROC_IMAGE_TYPE_ORIGINAL.
	 */
	enum ProcImageType {
		PROC_IMAGE_TYPE_PREVIEW,
		PROC_IMAGE_TYPE_ORIGINAL,
	}

	public enum EnumDetailMenuType {
		AUTO_ENHANCE, SATURATION, EXPOSURE, LEVELS, LEVELS_AUTO,
		WHITE_BALANCE, BRIGHTNESS, CONTRAST, GRAIN, SHARPNESS, VIGNETTE,
		BLUR, FRAME, ROTATE, STRAIGHTEN, FLIP, MANUAL_CROP, SPEC_RATIO_CROP, UNKNOWN,
	}

	/**
	 * Only the fields a kind reads are filled and the rest stay null, so reading a field for the
	 * wrong kind throws NullPointerException.
	 */
	private class Parameters {
		int[] mIntParam;
		boolean[] mBooleanParam;
		Bitmap mBmpParam;
		Rect mRegion;
		float[] mFloatParam;

		public Parameters() {
			mIntParam = null;
			mBooleanParam = null;
			mBmpParam = null;
			mRegion = null;
			mFloatParam = null;
		}
	}

	/**
	 * kind picks the setParameter branch, and prm carries the values that branch reads.
	 */
	public class ProcParam {
		public EnumDetailMenuType kind;
		Parameters prm;

		public ProcParam(EnumDetailMenuType _kind) {
			kind = _kind;
			prm = new Parameters();
		}
	}

	private MorphoImageFilter mMorphoImageFilter;
	private Context mContext;
	private BufferController mImageBufferController;

	public MorphoEngine(Context context, BufferController imageBufferController) {
		super();

		if (context == null || imageBufferController == null) {
			throw new IllegalArgumentException("context == " + context
					+ ", imageBufferController == " + imageBufferController);
		}

		mContext = context;
		mImageBufferController = imageBufferController;

		// One native filter per engine; EffectController builds a new engine on each renderEffect
		// call.
		mMorphoImageFilter = new MorphoImageFilter(mContext);
	}

	/**
	 * Each branch reads fixed slots of prm. For example, LEVELS uses mIntParam[0..2] as black,
	 * gamma and white, and WHITE_BALANCE uses [0] as temperature and [1] as tint.
	 */
	private void setParameter(ProcParam proc, ProcImageType image_type) {

		switch (proc.kind) {
		case BRIGHTNESS:
			mMorphoImageFilter.setBrightness(proc.prm.mIntParam[0]);
			break;

		case CONTRAST:
			mMorphoImageFilter.setContrast(proc.prm.mIntParam[0]);
			break;

		case SHARPNESS:
			mMorphoImageFilter.setSharpness(proc.prm.mIntParam[0]);
			break;

		case SATURATION:
			mMorphoImageFilter.setSaturation(proc.prm.mIntParam[0]);
			break;

		case AUTO_ENHANCE:
			mMorphoImageFilter.setAutoEnhance(proc.prm.mBooleanParam[0]);
			break;

		case EXPOSURE:
			mMorphoImageFilter.setExposure(proc.prm.mIntParam[0]);
			break;

		case LEVELS:
			mMorphoImageFilter.setLevels(proc.prm.mIntParam[0], proc.prm.mIntParam[1], proc.prm.mIntParam[2]);
			break;

		case LEVELS_AUTO:
			mMorphoImageFilter.setAutoLevels(proc.prm.mBooleanParam[0]);
			break;

		case GRAIN:
			mMorphoImageFilter.setNoise(proc.prm.mIntParam[0]);
			break;

		case VIGNETTE:
			// mIntParam[2] selects the vignette color; any value other than 1 to 4 falls to the
			// default branch with color 0.
			switch (proc.prm.mIntParam[2]) {
			default:
				// 黒
				mMorphoImageFilter.setVignetting(proc.prm.mIntParam[0], proc.prm.mIntParam[1], 0);
				break;
			case 1:
				// 赤
				mMorphoImageFilter.setVignetting(proc.prm.mIntParam[0], proc.prm.mIntParam[1], 0xFF0000);
				break;
			case 2:
				// 緑
				mMorphoImageFilter.setVignetting(proc.prm.mIntParam[0], proc.prm.mIntParam[1], 0x00FF00);
				break;
			case 3:
				// 青
				mMorphoImageFilter.setVignetting(proc.prm.mIntParam[0], proc.prm.mIntParam[1], 0x0000FF);
				break;
			case 4:
				// 白
				mMorphoImageFilter.setVignetting(proc.prm.mIntParam[0], proc.prm.mIntParam[1], 0xFFFFFF);
				break;
			}
			break;

		case WHITE_BALANCE:
			mMorphoImageFilter.setTemperatureAndTint(proc.prm.mIntParam[0], proc.prm.mIntParam[1]);
			break;

		case BLUR: {
			Rect rect;
			// Preview coordinates keep x and y but divide width and height by the shrink ratio
			// with integer division: ratio 2 and width 101 give 50.
			if (image_type == ProcImageType.PROC_IMAGE_TYPE_PREVIEW) {
				rect = new Rect();
				rect.x = proc.prm.mRegion.x;
				rect.y = proc.prm.mRegion.y;
				rect.width = proc.prm.mRegion.width / mImageBufferController.getPreviewShrinkRatio();
				rect.height = proc.prm.mRegion.height / mImageBufferController.getPreviewShrinkRatio();
			} else {
				rect = proc.prm.mRegion;
			}
			mMorphoImageFilter.setBlur(proc.prm.mIntParam[0], rect);
			break;
		}

		case FRAME:
			mMorphoImageFilter.setFrame(proc.prm.mBmpParam);
			break;

		case ROTATE:
			mMorphoImageFilter.rotate(proc.prm.mIntParam[0]);
			break;

		case STRAIGHTEN:
			mMorphoImageFilter.straighten(proc.prm.mFloatParam[0]);
			break;

		case FLIP:
			mMorphoImageFilter.flip(proc.prm.mBooleanParam[0], proc.prm.mBooleanParam[1]);
			break;

		case MANUAL_CROP: {
			Rect rect;
			// For the full-size image all four values are multiplied by the shrink ratio, so ratio
			// 2 turns x=10, width=100 into x=20, width=200. Preview uses the region as given.
			if (image_type == ProcImageType.PROC_IMAGE_TYPE_ORIGINAL) {
				rect = new Rect();
				rect.x = proc.prm.mRegion.x * mImageBufferController.getPreviewShrinkRatio();
				rect.y = proc.prm.mRegion.y * mImageBufferController.getPreviewShrinkRatio();
				rect.width = proc.prm.mRegion.width * mImageBufferController.getPreviewShrinkRatio();
				rect.height = proc.prm.mRegion.height * mImageBufferController.getPreviewShrinkRatio();
			} else {
				rect = proc.prm.mRegion;
			}
			mMorphoImageFilter.crop(rect);
			break;
		}

		case SPEC_RATIO_CROP:
			mMorphoImageFilter.crop(proc.prm.mIntParam[0]);
			break;

		default:
			break;
		}
	}

	public ProcParam setAutoEnhance(boolean bEnable) {
		ProcParam proc = new ProcParam(EnumDetailMenuType.AUTO_ENHANCE);
		proc.prm.mBooleanParam = new boolean[1];
		proc.prm.mBooleanParam[0] = bEnable;
		return proc;
	}

	public ProcParam setContrast(int value) {
		ProcParam proc = new ProcParam(EnumDetailMenuType.CONTRAST);
		proc.prm.mIntParam = new int[1];
		proc.prm.mIntParam[0] = value;
		return proc;
	}

	public ProcParam setExposure(int value) {
		ProcParam proc = new ProcParam(EnumDetailMenuType.EXPOSURE);
		proc.prm.mIntParam = new int[1];
		proc.prm.mIntParam[0] = value;
		return proc;
	}

	public ProcParam setSaturation(int value) {
		ProcParam proc = new ProcParam(EnumDetailMenuType.SATURATION);
		proc.prm.mIntParam = new int[1];
		proc.prm.mIntParam[0] = value;
		return proc;
	}

	public ProcParam setSharpness(int value) {
		ProcParam proc = new ProcParam(EnumDetailMenuType.SHARPNESS);
		proc.prm.mIntParam = new int[1];
		proc.prm.mIntParam[0] = value;
		return proc;
	}

	public ProcParam setBrightness(int value) {
		ProcParam proc = new ProcParam(EnumDetailMenuType.BRIGHTNESS);
		proc.prm.mIntParam = new int[1];
		proc.prm.mIntParam[0] = value;
		return proc;
	}

	public ProcParam setNoise(int value) {
		ProcParam proc = new ProcParam(EnumDetailMenuType.GRAIN);
		proc.prm.mIntParam = new int[1];
		proc.prm.mIntParam[0] = value;
		return proc;
	}

	public ProcParam setTemperatureAndTint(int temp, int tint) {
		ProcParam proc = new ProcParam(EnumDetailMenuType.WHITE_BALANCE);
		proc.prm.mIntParam = new int[2];
		proc.prm.mIntParam[0] = temp;
		proc.prm.mIntParam[1] = tint;
		return proc;
	}

	public ProcParam setVignetting(int value, int power) {
		ProcParam proc = new ProcParam(EnumDetailMenuType.VIGNETTE);
		proc.prm.mIntParam = new int[3];
		proc.prm.mIntParam[0] = value;
		proc.prm.mIntParam[1] = power;
		// Color index 0 takes the default branch in setParameter.
		proc.prm.mIntParam[2] = 0;
		return proc;
	}

	public ProcParam setLevels(int blackAxisValue, int gammaValue, int whiteAxisValue) {
		ProcParam proc = new ProcParam(EnumDetailMenuType.LEVELS);
		proc.prm.mIntParam = new int[3];
		proc.prm.mIntParam[0] = blackAxisValue;
		proc.prm.mIntParam[1] = gammaValue;
		proc.prm.mIntParam[2] = whiteAxisValue;
		return proc;
	}

	public ProcParam setAutoLevels(boolean b) {
		ProcParam proc;
		proc = new ProcParam(EnumDetailMenuType.LEVELS_AUTO);
		proc.prm.mBooleanParam = new boolean[1];
		proc.prm.mBooleanParam[0] = b;
		return proc;
	}

	public void render(ProcParam params) {
		Log.d(LOG_TAG, "[render]");
		
		if (params == null) {
			throw new IllegalArgumentException("params == " + params);
		}
		
		// Both buffers are fetched again on each call, so after a swap the previous output is
		// bound as input. The getters return null if setInputByteBuffer has not run.
		mMorphoImageFilter.setInputByteBuffer(mImageBufferController.getInputByteBuffer(), mImageBufferController.getWidth(), mImageBufferController.getHeight());
		mMorphoImageFilter.setOutputByteBuffer(mImageBufferController.getOutputByteBuffer(), mImageBufferController.getWidth(), mImageBufferController.getHeight());

		setParameter(params, ProcImageType.PROC_IMAGE_TYPE_ORIGINAL);
		// If the filter throws, the exception is only printed and the buffers are not swapped, so
		// the next render reads the same unmodified input.
		try {
			mMorphoImageFilter.render();
			mImageBufferController.switchBuffer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
