/*
 * Holds one pen's drawing settings (type, colour, boldness) and turns them into an Android Paint.
 * Construction first scales the width limits to the screen density. While the static arrays are
 * still null, it also decodes each type's brush drawable into a repeating BitmapShader, and all
 * instances share those arrays. It then fills a per-type table of alpha, spacing and
 * dynamic-stroke settings. initProperty builds a fresh Paint from all of this, and getPaint
 * reapplies shader, style, filter and width for the current type before handing it out.
 */
package com.htc.lucy.pen;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.renderscript.Float2;
import android.util.Log;

import com.htc.module.pen.R;

import java.util.EnumMap;
import java.util.Map;

public class HtcPenProperty {

	/**
	 * The ordinal of each constant indexes PENTYPERESNAME, PENTYPERES, PENTYPERESWH and
	 * PENTYPESHADER, so the order here must match those arrays; NUM's ordinal (6) is their length.
	 */
	public enum PEN_TYPE {
		PEN,
		PENCIL,
		BRUSH,
		HIGHLIGHTER,
        ERASER,
        WRITER,
        NUM // Enum does not have 'size()', so this is used as the count when looping over PEN_TYPE.
	}

	/**
	 * The drawable name for each type, by ordinal; WRITER's null slot means it gets no texture.
	 */
	public static final String[] PENTYPERESNAME = { 
			"lucy_brush_calligraphy",
			"lucy_brush_pencil",
			"lucy_brush_paintbrush",
			"lucy_brush_highlighter",
			"lucy_brush_eraser",
			null };

	/**
	 * initRes overwrites each entry at runtime with the id found by looking up the matching name
	 * in PENTYPERESNAME, so the compile-time ids are only a starting value.
	 */
	public static final int[] PENTYPERES = {
			R.drawable.lucy_brush_calligraphy,
			R.drawable.lucy_brush_pencil,
			R.drawable.lucy_brush_paintbrush,
			R.drawable.lucy_brush_highlighter,
			R.drawable.lucy_brush_eraser,
			0 };

	/**
	 * Static and shared by every instance; filled by the first initRes call, holding each
	 * texture's width and height, or (1, 1) when a type has no texture.
	 */
	private static Float2[] PENTYPERESWH = null;
	private static Shader[] PENTYPESHADER = null;

	/**
	 * Palette picked by the constructor's colour index; index 14 is black, which matches the
	 * defaults of mColor and mColorIdx.
	 */
	public static final int[] PENCOLOR  = {	
		Color.rgb(109, 71, 55),	
		Color.rgb(202, 165, 125),	
		Color.rgb(255, 209, 71),	
		Color.rgb(240, 109, 58),	
		Color.rgb(213, 39, 55),	
		Color.rgb(13, 101, 158),	
		Color.rgb(7, 170, 200),	
		Color.rgb(130, 205, 185),	
		Color.rgb(4, 151, 108),	
		Color.rgb(162, 189, 64),	
		Color.rgb(90, 68, 132),	
		Color.rgb(237, 70, 127),	
		Color.rgb(255, 255, 255),	
		Color.rgb(128, 128, 128),	
		Color.rgb(0, 0, 0),	
		0,
	};
	
	private Resources 				mRes   	                  		= null;
	private ColorMatrixColorFilter 	colorfilter 	          		= null;
	private PEN_TYPE 				mType  	                  		= PEN_TYPE.PENCIL;
	private int 					mColor 	                  		= 0xff000000;
	private int 					mColorIdx                       = 14;
	private int 					mBolder 	                      = 0;

    private final float             mCircularRadius                 = 10f;
    /**
     * Rounds path corners with a 10 px radius; every Paint built here gets this effect.
     */
    private PathEffect              mPathEffect                     = new CornerPathEffect(mCircularRadius);
    
	private Paint                 	mPaint                  		= null;
	private float 					mResolutionScale  	            = 1.0f;
	private int						mStrokeWidthMin  		        = 15;
	private int 					mStrokeWidthMinPencil           = 10;
	private int						mStrokeWidthMax  		        = 90;
	private Map<PEN_TYPE, PenAttributes> mPensAttributes;

	public int getStrokeWidthMin() {
		return mStrokeWidthMin;
	}
	
	public int getStrokeWidthMax() {
		return mStrokeWidthMax;
	}

	/**
	 * Scale is dpi / 480, and the int casts truncate: at 240 dpi the scale is 0.5, so min = 7
	 * (from 7.5), max = 45 and pencil min = 5.
	 */
	private void setResolution(int dpi) {
		// Widths are defined for a 480 dpi reference density
		mResolutionScale = 1.0f / (480f / dpi);
		mStrokeWidthMin = (int) (15 * mResolutionScale);
		mStrokeWidthMax = (int) (90 * mResolutionScale);
		mStrokeWidthMinPencil = (int) (10 * mResolutionScale);
	}

	/**
	 * Maps mBolder linearly from the minimum (at 0) to the maximum (at 100); for example, at 480
	 * dpi a non-pencil with bolder 50 gives 50 * 75 / 100 + 15 = 52.5.
	 */
	public float getStrokeWidth() {
		if(mType == PEN_TYPE.PENCIL) {
			return mBolder * (mStrokeWidthMax - mStrokeWidthMinPencil) / 100f + mStrokeWidthMinPencil;
		}else {
			return mBolder * (mStrokeWidthMax - mStrokeWidthMin) / 100f + mStrokeWidthMin;
		}
	}

	/**
	 * The eraser uses the untinted texture with DST_OUT, so it removes what lies under it; every
	 * other type gets a colour-tinted shader. WRITER's shader slot is null, so its Paint is built
	 * without a texture.
	 */
	public void initProperty(PEN_TYPE type, int color, int bolder) {
		mType   = type;
		mColor  = color;
		mBolder = bolder;
		if(mType == PEN_TYPE.ERASER) {
		    creatAPaint();
		}
		else {
	        creatAPaint(PENTYPESHADER[mType.ordinal()]);
		}
	}
	
	public void Destroy() {
		if(mPensAttributes != null) {
			mPensAttributes.clear();
			mPensAttributes = null;
        }
    }
	
    public float getPenSpacing() {
        return getPenSpacing(mType);
    }
    
    public boolean isSupportDynamicStroke() {
        return isSupportDynamicStroke(mType);
    }
    
    public boolean isSupportDynamicStroke(PEN_TYPE type) {
        boolean ret = false;
        if(mPensAttributes != null) {
            final PenAttributes penAttrib = mPensAttributes.get(type);
            if(penAttrib != null) {
                ret = penAttrib.isSupportDynamicStroke();
            }
        }
        return ret;
    }
    
    /**
     * Returns 0.05 when the table has been cleared by Destroy or has no entry for the type, as
     * with WRITER.
     */
    public float getPenSpacing(PEN_TYPE type) {
        float ret = 0.05f;
        if(mPensAttributes != null) {
            final PenAttributes penAttrib = mPensAttributes.get(type);
            if(penAttrib != null) {
                ret = penAttrib.getSpacing();
            }
        }
        return  ret;
    }
    
    /**
     * WRITER gets no entry, so it falls back to the defaults of getPenSpacing and
     * isSupportDynamicStroke and to alpha 1.0 in creatAPaint(Shader).
     */
    private void initPens() {
        if(mPensAttributes == null) {
            mPensAttributes = new EnumMap<PEN_TYPE, PenAttributes>(PEN_TYPE.class);
        }
        
        final PenAttributes penAttributes = new PenAttributes();
        penAttributes.setTransparencyAlpha(1.0f);
        penAttributes.setSpacing(0.05f);
        penAttributes.enableDynamicStroke();
        penAttributes.setStrokeWidthMin(15);
        penAttributes.setStrokeWidthMax(90);
        mPensAttributes.put(PEN_TYPE.PEN, penAttributes);
        
        final PenAttributes pencilAttributes = new PenAttributes();
        pencilAttributes.setTransparencyAlpha(0.38f);
        pencilAttributes.setSpacing(0.2f);
        pencilAttributes.disableDynamicStroke();
        pencilAttributes.setStrokeWidthMin(10);
        pencilAttributes.setStrokeWidthMax(90);
        mPensAttributes.put(PEN_TYPE.PENCIL, pencilAttributes);
        
        final PenAttributes brushAttributes = new PenAttributes();
        brushAttributes.setTransparencyAlpha(0.2f);
        brushAttributes.setSpacing(0.05f);
        brushAttributes.enableDynamicStroke();
        brushAttributes.setStrokeWidthMin(15);
        brushAttributes.setStrokeWidthMax(90);
        mPensAttributes.put(PEN_TYPE.BRUSH, brushAttributes);
        
        final PenAttributes highlighterAttributes = new PenAttributes();
        highlighterAttributes.setTransparencyAlpha(0.4f);
        highlighterAttributes.setSpacing(0.075f);
        highlighterAttributes.disableDynamicStroke();
        highlighterAttributes.setStrokeWidthMin(15);
        highlighterAttributes.setStrokeWidthMax(90);
        mPensAttributes.put(PEN_TYPE.HIGHLIGHTER, highlighterAttributes);

        final PenAttributes eraserAttributes = new PenAttributes();
        eraserAttributes.setTransparencyAlpha(1.0f);
        eraserAttributes.setSpacing(0.03f);
        eraserAttributes.disableDynamicStroke();
        eraserAttributes.setStrokeWidthMin(15);
        eraserAttributes.setStrokeWidthMax(90);
        mPensAttributes.put(PEN_TYPE.ERASER, eraserAttributes);
    }
	
    /**
     * pentype is a PEN_TYPE ordinal, pencolor indexes PENCOLOR, and pencolorcolor becomes the
     * boldness. initRes and initPens must run first because initProperty reads the shaders and the
     * alpha table.
     */
    public HtcPenProperty(int pentype, int pencolor, int pencolorcolor, Resources res) {
        super();
        initRes(res);
        initPens();
        mColorIdx = pencolor;
        initProperty(PEN_TYPE.values()[pentype], PENCOLOR[pencolor], pencolorcolor);
    }
    
    /**
     * Keeps the defaults: PENCIL, black, bolder 0, so the width equals mStrokeWidthMinPencil. The
     * plain stroke Paint has no shader or colour filter.
     */
    public HtcPenProperty(Resources res) {
		super();
		initRes(res);
		initPens();
		mPaint = new Paint();
		mPaint.setColor(mColor);
		mPaint.setStrokeWidth(getStrokeWidth());
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setAntiAlias(true);
		mPaint.setPathEffect(mPathEffect);
	}
    
	private void initRes(Resources res) {
		mRes = res;
		if(mRes != null) {
			setResolution(mRes.getDisplayMetrics().densityDpi);
		}
		// The package that owns this album drawable is the one getIdentifier searches for the
		// brush drawables by name.
		String pkgName = mRes.getResourcePackageName(com.htc.album.R.drawable.above_shadow);
		Log.i("penres", "initRes=" + pkgName);
		for(int i=0; i<PEN_TYPE.NUM.ordinal(); i++) {
			if(PENTYPERESNAME[i] == null) {
				PENTYPERES[i] = 0;
			}
			else {
				PENTYPERES[i]=mRes.getIdentifier(PENTYPERESNAME[i], "drawable", pkgName);
				Log.i("penres", "initRes=" + pkgName + "/" + PENTYPERES[i]);
			}
		}
		// The static shader and size arrays are built only once; later instances reuse the bitmaps
		// decoded with the first instance's Resources.
		if(PENTYPERESWH == null && PENTYPESHADER == null) {
			PENTYPERESWH = new Float2[PEN_TYPE.NUM.ordinal()];
			PENTYPESHADER = new Shader[PEN_TYPE.NUM.ordinal()];
			for(int i=0; i<PEN_TYPE.NUM.ordinal(); i++) {
				if(PENTYPERES[i] == 0) {
					PENTYPERESWH[i] = new Float2(1, 1);
					PENTYPESHADER[i] = null;
				} else {
					Bitmap bitmap   = BitmapFactory.decodeResource(mRes, PENTYPERES[i]);
					PENTYPERESWH[i] = new Float2(bitmap.getWidth(), bitmap.getHeight());
					PENTYPESHADER[i] = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				}
			}
		}
	}
	
	/**
	 * If the current type has no texture, the new Paint keeps Android's defaults.
	 */
	private void creatAPaint() {
		mPaint = new Paint();

		if(PENTYPESHADER != null && PENTYPESHADER[mType.ordinal()] != null) {
			mPaint.setShader(PENTYPESHADER[mType.ordinal()]);
			mPaint.setColor(mColor);
			mPaint.setStrokeWidth(getStrokeWidth());
			mPaint.setStyle(Paint.Style.FILL);
			if (mType == PEN_TYPE.HIGHLIGHTER) {
				mPaint.setStrokeJoin(Paint.Join.BEVEL);
				mPaint.setStrokeCap(Paint.Cap.SQUARE);
			}else {
				mPaint.setStrokeJoin(Paint.Join.ROUND);
				mPaint.setStrokeCap(Paint.Cap.ROUND);
			}
			mPaint.setAntiAlias(true);
            if(mType == PEN_TYPE.ERASER) {
                mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            }
            else {
                mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            }
            mPaint.setPathEffect(mPathEffect);
		}
	}
	
    private void creatAPaint(Shader Shader) {
        mPaint = new Paint();
        float alpha = 1.0f;
        if(mPensAttributes != null) {
            final PenAttributes penAttrib = mPensAttributes.get(mType);
            if(penAttrib != null) {
                alpha = penAttrib.getTransparencyAlpha();
            }
        }
        mPaint.setColor(mColor);
        // The matrix ignores the texture's RGB and outputs the pen colour's red, green and blue as
        // constants, so only the texture's shape shows. Output alpha is the texture alpha times
        // the type's transparency, e.g. 0.38 for a pencil.
        float mColorMatrixArray[] = 
        {
                0, 0, 0, 0, (mColor & 0x00ff0000) >> 16,
                0, 0, 0, 0, (mColor & 0x0000ff00) >> 8,
                0, 0, 0, 0, (mColor & 0x000000ff),
                0, 0, 0, alpha, (mColor & 0x00ff0000) >> 24
        }; 
        colorfilter = new ColorMatrixColorFilter(mColorMatrixArray);
        mPaint.setColorFilter(colorfilter);
        mPaint.setShader(Shader);
        mPaint.setStrokeWidth(getStrokeWidth());
        mPaint.setStyle(Paint.Style.FILL);
        if (mType == PEN_TYPE.HIGHLIGHTER) {
            mPaint.setStrokeJoin(Paint.Join.BEVEL);
            mPaint.setStrokeCap(Paint.Cap.SQUARE);
        }else {
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
        }
        mPaint.setAntiAlias(true);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        mPaint.setPathEffect(mPathEffect);
    }
	
	public PEN_TYPE getPenType() {
		return mType;
	}

	public Float2 getPenTypeResWH() {
		return PENTYPERESWH[mType.ordinal()];
	}

    /**
     * Returns null when no Paint was built. For WRITER the texture is dropped and the width is
     * compressed: with min 15, max 90 and a stroke width of 52.5, the result is 2 + (37.5 / 90) *
     * 10 ≈ 6.17.
     */
    public Paint getPaint() {
		if(mPaint == null) {
            Log.e("Lucy Pen", "Can't get Paint");
            return mPaint;
		}
		float strokeWidth = getStrokeWidth();
		if(mType == PEN_TYPE.WRITER) {
		    mPaint.setShader(null);
		    mPaint.setStyle(Paint.Style.STROKE);
		    mPaint.setColorFilter(null);
            mPaint.setStrokeWidth(2f + ((strokeWidth - mStrokeWidthMin) / mStrokeWidthMax) * 10f);
		}
		else if(mType == PEN_TYPE.ERASER) {
            mPaint.setShader(PENTYPESHADER[mType.ordinal()]);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setStrokeWidth(strokeWidth);
		}
		else {
		    mPaint.setShader(PENTYPESHADER[mType.ordinal()]);
		    mPaint.setStyle(Paint.Style.FILL);
		    mPaint.setColorFilter(colorfilter);
            mPaint.setStrokeWidth(strokeWidth);
		}
		return mPaint;
	}
}
