/*
 * Renders a non-interactive sample stroke that previews the current pen property. Setup runs in a
 * fixed order: init sizes the view, allocates scaled-down caches and maps fixed sample points into
 * view coordinates; createStroke builds a path through those points; initPenPattern renders that
 * path once per pen type, at up to three fixed widths, into mPreviewCache. When setPenProperty
 * marks the preview dirty, updatePreview tints and blends the cached levels for the current width
 * into mCacheBitmap and clips them with a mask stroked at that width. onDraw then upscales the
 * result by 1/mPreviewScale.
 */
package com.htc.lucy.pen;

import android.util.Log;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.renderscript.Float2;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.List;

public class HtcStrokePreview extends HtcPenDrawView 
{
	private int oriW = 1519;
	private int oriH = 391;
	/**
	 * Seven sample points in a fixed reference space: a start point followed by two groups of
	 * three points, one group for each updatePath call in createStroke.
	 */
	private Float2 [] oriStroke = { new Float2(84, 217), new Float2(289, 140), 
			new Float2(678, 49), new Float2(530, 160), new Float2(276, 329), 
			new Float2(821, 98), new Float2(1393, 149) };
	private float oriStrokeX = 10;
	private float oriStrokeY = 55;
	private float newW = 1460;
	private float newH = 225;
	
	/**
	 * Filled by init with oriStroke mapped into view coordinates; createStroke reads it, so init
	 * must run first.
	 */
	private Float2 [] STROKEVALUE = { new Float2(0,0), 
			new Float2(0,0), new Float2(0,0), new Float2(0,0), 
			new Float2(0,0), new Float2(0,0), new Float2(0,0) };
	
	private int mStrokeTypeNum = 6;// for example: pen, pencil, eraser, brush, highlighter, writer
	
	private int PEN = HtcPenProperty.PEN_TYPE.PEN.ordinal();
	private int PENCIL = HtcPenProperty.PEN_TYPE.PENCIL.ordinal();
	private int BRUSH = HtcPenProperty.PEN_TYPE.BRUSH.ordinal();
	private int HIGHLIGHTER = HtcPenProperty.PEN_TYPE.HIGHLIGHTER.ordinal();
	private int ERASER = HtcPenProperty.PEN_TYPE.ERASER.ordinal();
	private int WRITER = HtcPenProperty.PEN_TYPE.WRITER.ordinal();
	private float mPreviewScale = 0.5f;
	private RectF mRectangle = null;
	private HtcPenProperty mProperty = null;
	private HtcPenProperty mMaskProp = null;
	private HtcPath mPreviewStroke = null;
	private boolean mIsUpdate = true;
	public boolean mIsPatternReady = false;
	
	private PreviewTask mTask = null;
	/**
	 * Indexed by pen type ordinal and level 0..2; each level holds the sample stroke drawn at one
	 * of the levelWidth widths.
	 */
	private Bitmap mPreviewCache[][] = {new Bitmap [3],new Bitmap [3],new Bitmap [3],
										new Bitmap [3],new Bitmap [3],new Bitmap [3]};
	/**
	 * ARGB scratch bitmap where updatePreview draws the stroke outline at the current width before
	 * multiplying it over the blended levels.
	 */
	private Bitmap mPreviewMask = null;
	
	//The differnece between allowes radius during rect fill
	private float diffRatio = 124f / 140;
	private float[] levelWidth = new float[]     	{ 15f,   47f,   90f}; //need large than Stroke Min 
	private float[] levelRatio = new float[] 		{ 1f,  0.85f, 0.70f};  // upper level scale ratio for prefer
	private int colorIdx = 12;
	/**
	 * Width at which pencil and brush switch from blending levels 0 and 1 to blending levels 1 and
	 * 2.
	 */
	private int PREVIEW_CHANGE_CONDIOTION = 47; 
	private int[] PREVIEW_WIDTH_RATIO_CONDITION = new int[]{ 35,70};
	
	/**
	 * Allocates bitmaps at width*mPreviewScale by height*mPreviewScale and sets the layout to that
	 * size; null checks keep existing cache and mask bitmaps on a repeated call.
	 */
	private void init(int width, int height) {
		
		int _w = (int)(width * mPreviewScale);
		int _h = (int)(height * mPreviewScale);
		
		this.setLayoutParams(new LinearLayout.LayoutParams(_w, _h));
		
		if (mCacheBitmap == null)
		{
			mCacheBitmap = Bitmap.createBitmap(_w,
					_h, Bitmap.Config.ARGB_8888);
			mCacheBitmap.eraseColor(Color.argb(0, 0, 0, 0));
		}
		
		//prebuild buffer to cache to be faster
		for(int _pentype = 0 ; _pentype < mStrokeTypeNum ; _pentype++)
		{
			if ( _pentype == WRITER)continue;

			// Pencil-like types get all three levels; pen, highlighter and eraser need only level
			// 2, and writer is drawn directly from the path, so it gets no cache.
			if(_pentype != PEN &&
			   _pentype != HIGHLIGHTER &&
			   _pentype != ERASER ){
				for(int _level = 0 ; _level <= 2 ; _level++)
				{

					if(mPreviewCache[_pentype][_level] == null)
					{
						 mPreviewCache[_pentype][_level] = Bitmap.createBitmap(_w,
								 _h, Bitmap.Config.ALPHA_8);
						 mPreviewCache[_pentype][_level].eraseColor(Color.TRANSPARENT);
					}
				}
			}
			else
			{
				mPreviewCache[_pentype][2] = Bitmap.createBitmap(_w,
						_h, Bitmap.Config.ALPHA_8);
				 mPreviewCache[_pentype][2].eraseColor(Color.TRANSPARENT);
			}
		}
		
		if (mPreviewMask == null)
		{
			mPreviewMask = Bitmap.createBitmap(_w,
					_h, Bitmap.Config.ARGB_8888);
			mPreviewMask.eraseColor(Color.argb(0, 0, 0, 0));
		}
		
		
		if (mCacheCanvas == null)
			mCacheCanvas = new Canvas(mCacheBitmap);

       
		// transform the pixel point to corresponding location in this view
		for (int i = 0 ; i < STROKEVALUE.length ; i++ )
		{
			Float2 _value = STROKEVALUE[i];
			
			// Shifts by the reference origin and scales to the unscaled view size, e.g. point
			// (84,217) becomes x = 74/1460*width and y = 162/225*height = 0.72*height.
			_value.x = (oriStroke[i].x - oriStrokeX)/newW*width;
			_value.y = (oriStroke[i].y - oriStrokeY)/newH*height;
		}

	}
	
	public HtcStrokePreview(Context context) {
		super(context);
	}
	
	/**
	 * Only high-density screens render at full resolution; every other density keeps the 0.5
	 * scale. The order matters: init fills STROKEVALUE and mCacheCanvas, createStroke needs
	 * STROKEVALUE, and initPenPattern needs both the stroke and the canvas.
	 */
	public void initHtcStrokePreviewSync(Context context, HtcPenProperty penprop, int width, int height)
	{
		initHtcPenDrawView(context, penprop, width, height);
		
        mRectangle = new RectF();
        mProperty = penprop;
        
        int _density = context.getResources().getDisplayMetrics().densityDpi;
        
        switch(_density)
        {
			case DisplayMetrics.DENSITY_HIGH:
				mPreviewScale = 1.0f;
				break;
			default:
				break;
		}
        
        init(width, height);
        mPreviewStroke = createStroke(mProperty); 
		initPenPattern();
        this.setBackgroundColor(Color.TRANSPARENT);
        setPenProperty(penprop);
        
	}
	
	/**
	 * Builds the path through the seven STROKEVALUE points: startPath at point 0, one updatePath
	 * through points 1-3 and another through points 4-6, then stopPath at point 6.
	 */
	private HtcPath createStroke(HtcPenProperty prop)
	{
		HtcPath _s = new HtcPath(prop, mPreviewScale);
		genParamForPenProperty(_s, prop);
		//initializing start point of stroke
		
		
		_s.startPath(STROKEVALUE[0].x, STROKEVALUE[0].y);
		//doing interpolation using control point 
		_s.updatePath(STROKEVALUE[1].x, STROKEVALUE[1].y,STROKEVALUE[2].x, STROKEVALUE[2].y, 
				STROKEVALUE[3].x,STROKEVALUE[3].y , false);

		_s.updatePath(STROKEVALUE[4].x, STROKEVALUE[4].y,STROKEVALUE[5].x, STROKEVALUE[5].y, 
				STROKEVALUE[6].x,STROKEVALUE[6].y , false);
		//doing the end of stroke initialization
		_s.stopPath(STROKEVALUE[6].x, STROKEVALUE[6].y, false);
		
		return _s;
		
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{      
		updatePreview();
				
		Matrix _m = new Matrix();
		// The cache is smaller by mPreviewScale, so it is drawn upscaled; with scale 0.5 a 200 px
		// cache fills 400 px.
		_m.setScale(1/mPreviewScale, 1/mPreviewScale);
		canvas.drawBitmap(mCacheBitmap, _m, null);
			
	}
	
	/**
	 * Stamps one square per path element, with its side equal to the paint's stroke width, centred
	 * on the element and scaled into cache pixels. A null paint falls back to the current
	 * property's paint.
	 */
	protected void drawRects(Canvas canvas, HtcPath path, Paint paint) 
	{
		
		if (path == null) return;
		Paint _paint = paint;
		
		if (_paint == null)
		{
			_paint = mProperty.getPaint();
		}
			
		Shader _shader = _paint.getShader();
	
		mProperty.getPenType().ordinal();

		List<Element> _elements = path.getElementList();
		if (_elements == null || _elements.isEmpty())return;
		int _end = _elements.size();
		
		for ( int i = 0 ; i < _end ; i++)
		{
			Element _e = _elements.get(i);
			if (_e == null) continue;

			if (mRectangle == null)
			{
				Log.i("HtcStrokePreview", "destroy() is excuted before AsyncTask, mRectangle is null now");	
				return;
			}
			
			// Half the width moves the square's corner so the element's centre sits in its middle;
			// for width 40 and centre (100,60) the square spans (80,40) to (120,80) before
			// scaling.
			float centralizeSft = _paint.getStrokeWidth() / 2;
			mRectangle.left = _e.getCenter().x - centralizeSft;
			mRectangle.top = _e.getCenter().y - centralizeSft;
			mRectangle.right = mRectangle.left + _paint.getStrokeWidth();
			mRectangle.bottom = mRectangle.top + _paint.getStrokeWidth();

			mRectangle.left = mRectangle.left * mPreviewScale;
			mRectangle.top = mRectangle.top * mPreviewScale;
			mRectangle.right = mRectangle.right * mPreviewScale;
			mRectangle.bottom = mRectangle.bottom * mPreviewScale;
			
			
			if (_shader != null)
			{	
				// The shader's local matrix is changed for every element, so setting it and
				// drawing happen under one lock on the shared shader.
				synchronized (_shader) {
					Matrix _m = path.calShaderMatrix(
						new Float2(_e.getCenter().x - centralizeSft, _e.getCenter().y - centralizeSft), mPreviewScale, _e.getRotation(), _e.getScale());
				_shader.setLocalMatrix(_m);
					_paint.setShader(_shader);
					canvas.drawRect(mRectangle, _paint);
				}
				
			}
			else
				canvas.drawRect(mRectangle, _paint);
			
		}
				
	}
	
	/**
	 * Draws each pattern once; the mIsPatternReady guard makes later calls return at once. Level
	 * widths come from (int)(levelWidth/diffRatio*levelRatio), which gives 16, 45 and 71 for
	 * levels 0, 1 and 2.
	 */
	private void initPenPattern()
	{	
		if(mIsPatternReady)return;

		for(int _pentype = 0 ; _pentype < mStrokeTypeNum ; _pentype++)
		{
			if ( _pentype == PEN 
					|| _pentype == HIGHLIGHTER 
					|| _pentype == ERASER 
					|| _pentype == WRITER)continue;
			
			mCacheCanvas.setBitmap(mPreviewCache[_pentype][0]);
			mMaskProp = new HtcPenProperty(_pentype,colorIdx,
					(int)(levelWidth[0]/diffRatio*levelRatio[0]), getResources());

			genParamForPenProperty(mPreviewStroke,mMaskProp);
			mPreviewStroke.doInterpolation();

			Paint _p = mMaskProp.getPaint();
			// DST_OVER puts new squares behind those already drawn, so overlapping stamps do not
			// build up coverage.
			_p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
			drawRects(mCacheCanvas, mPreviewStroke, _p);
	   		
			mCacheCanvas.setBitmap(mPreviewCache[_pentype][1]);
			mMaskProp = new HtcPenProperty(_pentype,colorIdx,
					(int)(levelWidth[1]/diffRatio*levelRatio[1]), getResources());

			genParamForPenProperty(mPreviewStroke,mMaskProp);
			mPreviewStroke.doInterpolation();

			_p = mMaskProp.getPaint();
			_p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
			drawRects(mCacheCanvas, mPreviewStroke, _p);

			mCacheCanvas.setBitmap(mPreviewCache[_pentype][2]);
			mMaskProp = new HtcPenProperty(_pentype,colorIdx,
					(int)(levelWidth[2]/diffRatio*levelRatio[2]), getResources());

			genParamForPenProperty(mPreviewStroke,mMaskProp);
			mPreviewStroke.doInterpolation();

			_p = mMaskProp.getPaint();
			_p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
			drawRects(mCacheCanvas, mPreviewStroke, _p);

		}
 		
		// Pen and highlighter have a single full-width level, rendered with the same level-2
		// width.
		mCacheCanvas.setBitmap(mPreviewCache[PEN][2]);
		mMaskProp = new HtcPenProperty(PEN, colorIdx,
				(int)(levelWidth[2]/diffRatio*levelRatio[2]), getResources());
		genParamForPenProperty(mPreviewStroke,mMaskProp);
		mPreviewStroke.doInterpolation();

		Paint _p = mMaskProp.getPaint();
		_p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		drawRects(mCacheCanvas, mPreviewStroke, _p);
		
		
		mCacheCanvas.setBitmap(mPreviewCache[HIGHLIGHTER][2]);
		mMaskProp = new HtcPenProperty(HIGHLIGHTER, colorIdx,
				(int)(levelWidth[2]/diffRatio*levelRatio[2]), getResources());
		genParamForPenProperty(mPreviewStroke,mMaskProp);
		mPreviewStroke.doInterpolation();

		_p = mMaskProp.getPaint();
		_p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		drawRects(mCacheCanvas, mPreviewStroke, _p);
		
		//eraser
		mPreviewCache[ERASER][2].eraseColor(Color.WHITE);
		// Restores the canvas target; updatePreview's pencil, brush, pen, highlighter and eraser
		// branches draw on mCacheCanvas without setting it first.
		mCacheCanvas.setBitmap(mCacheBitmap);
		mIsPatternReady = true;
		
	}
	public void setIsUpdatePreview(boolean isUpdate)
	{
		mIsUpdate = isUpdate;
	}
	private void updatePreview()
	{
	    // The min and max widths scale the blend and mask ratios below, so they must differ.
	    int _stroke_min = mProperty.getStrokeWidthMin();
	    int _stroke_max = mProperty.getStrokeWidthMax();
	    int _condition = PREVIEW_CHANGE_CONDIOTION;
		int[] _ratio_condition = PREVIEW_WIDTH_RATIO_CONDITION;
	

		Bitmap _L0 = mPreviewCache[mProperty.getPenType().ordinal()][0];
		Bitmap _L1 = mPreviewCache[mProperty.getPenType().ordinal()][1];
		Bitmap _L2 = mPreviewCache[mProperty.getPenType().ordinal()][2];
		Bitmap _Mask = mPreviewMask;
		
		if (mIsUpdate)
		{	
			
			// Clearing is needed because the level bitmaps are added with ADD and would otherwise
			// pile up on the last frame.
			mCacheBitmap.eraseColor(Color.argb(0, 0, 0, 0));
			
			Paint _paintBG = new Paint();		
			_paintBG.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
			
					
			int _color = mProperty.getPaint().getColor();
			// Splits the pen colour into channels for the colour matrices, e.g. 0xFF3366CC gives
			// r=51, g=102, b=204.
			float _r = (_color & 0x00FF0000) >> 16;
			float _g = (_color & 0x0000FF00) >> 8;
			float _b = (_color & 0x000000FF) ;
			
			ColorMatrixColorFilter colorfilter = null; 
			ColorMatrixColorFilter colorfilter1 = null; 
			
			switch ( mProperty.getPenType())
			{	
				case PENCIL:
				case BRUSH:
					
					if ( mProperty.getPaint().getStrokeWidth() < _condition )
					{
						// Blends levels 0 and 1 linearly: alpha is 0 at the minimum width and
						// reaches 1 at width 46. With min 15 and width 31, alpha = 16/31, about
						// 0.52, so level 1 gets 52% and level 0 gets 48%.
						float _alpha = ( mProperty.getPaint().getStrokeWidth() - _stroke_min ) / ( _condition  - 1 - _stroke_min );
						float[] colorfilter0ForL1 = {
								0,0,0,0, _r, 
					 			0,0,0,0, _g, 
					 			0,0,0,0, _b, 
					 			0,0,0,_alpha , 0 
					 			};
						float[] colorfilter1ForL2 = {
								0,0,0,0, _r, 
					 			0,0,0,0, _g, 
					 			0,0,0,0, _b, 
					 			0,0,0,1 -_alpha, 0
					 			};

						colorfilter=new ColorMatrixColorFilter(colorfilter0ForL1);
						_paintBG.setColorFilter(colorfilter);
				   		mCacheCanvas.drawBitmap(_L1, 0, 0, _paintBG);
				   		
				   		colorfilter1=new ColorMatrixColorFilter(colorfilter1ForL2);
						_paintBG.setColorFilter(colorfilter1);
				   		mCacheCanvas.drawBitmap(_L0, 0, 0, _paintBG);
					}

					else
					{ 	
						// Above the threshold, levels 1 and 2 are blended instead; with max 90,
						// width 68.5 gives alpha = 21.5/43 = 0.5.
						float _alpha = ( mProperty.getPaint().getStrokeWidth() - _condition ) / ( _stroke_max -_condition);
						float[] colorfilter0ForL1 = {
								0,0,0,0, _r, 
					 			0,0,0,0, _g, 
					 			0,0,0,0, _b, 
					 			0,0,0,_alpha, 0 
					 			};
						float[] colorfilter1ForL2 = {
								0,0,0,0, _r, 
					 			0,0,0,0, _g, 
					 			0,0,0,0, _b, 
					 			0,0,0,(1.0f - _alpha), 0
					 			};
						
						colorfilter=new ColorMatrixColorFilter(colorfilter0ForL1);
						_paintBG.setColorFilter(colorfilter);
				   		mCacheCanvas.drawBitmap(_L2, 0, 0, _paintBG);
				   		
				   		colorfilter1=new ColorMatrixColorFilter(colorfilter1ForL2);
						_paintBG.setColorFilter(colorfilter1);
				   		mCacheCanvas.drawBitmap(_L1, 0, 0, _paintBG);	   		
					}
				break;		
				
				case PEN:
				case HIGHLIGHTER:
					
					// Every row replaces RGB with the pen colour and keeps the source alpha, so
					// the alpha-only level becomes a solid tinted stroke.
					float[] colorfilter2ForL3 = {
						0,0,0,0, _r, 
						0,0,0,0, _g, 
						0,0,0,0, _b, 
						0,0,0,1, 0 
						};
					
					ColorMatrixColorFilter colorfilter2=new ColorMatrixColorFilter(colorfilter2ForL3);
					_paintBG.setColorFilter(colorfilter2);
			   		mCacheCanvas.drawBitmap(_L2, 0, 0, _paintBG);	
							
				   	break;
				   		
				case ERASER:
					
					// Eraser preview shows the level in white.
					float[] colorfilter3ForL4 = {
									0,0,0,0, 255, 
									0,0,0,0, 255, 
									0,0,0,0, 255, 
									0,0,0,1, 0 
									};
					
					ColorMatrixColorFilter colorfilter3=new ColorMatrixColorFilter(colorfilter3ForL4);
					_paintBG.setColorFilter(colorfilter3);
			   		mCacheCanvas.drawBitmap(_L2, 0, 0, _paintBG);	
				break;
				
				// Writer and any other type draw the live path at width+2. The early return skips
				// the mask and leaves mIsUpdate set, so this branch repeats on every draw.
				default:
					
					float _tuning_param = 2f;
					Paint _paintWriter = new Paint(mProperty.getPaint());
					_paintWriter.setStrokeWidth((mProperty.getPaint().getStrokeWidth() + _tuning_param) * mPreviewScale);
					mCacheCanvas.setBitmap(mCacheBitmap);
					mCacheCanvas.drawPath(mPreviewStroke.getPath(mPreviewScale), _paintWriter);
					return;
			}
			mCacheCanvas.setBitmap(_Mask);
			_Mask.eraseColor(Color.TRANSPARENT);
			// Shrinks the mask from factor 1 at the minimum width to 0.7 at the maximum; with min
			// 15 and max 90, width 90 gives 90*diffRatio*0.7, about 55.8 before scaling.
			float _tuning_param = 1 + (levelRatio[2] - levelRatio[0])/ (_stroke_max - _stroke_min) * (mProperty.getPaint().getStrokeWidth() - _stroke_min);
			Paint _paintMask = new Paint();
			_paintMask.setStrokeWidth(mProperty.getPaint().getStrokeWidth() * diffRatio * 
					_tuning_param  * mPreviewScale);
			_paintMask.setStyle(Paint.Style.STROKE);
			// Brush gets square ends and bevelled joins; every other type is masked with round
			// ones.
			if(mProperty.getPenType().ordinal() == BRUSH){
				_paintMask.setStrokeCap(Paint.Cap.SQUARE);
				_paintMask.setStrokeJoin(Paint.Join.BEVEL);
			}else{
				_paintMask.setStrokeCap(Paint.Cap.ROUND);
				_paintMask.setStrokeJoin(Paint.Join.ROUND);
			}
			_paintMask.setColor(Color.WHITE);		
			_paintMask.setAntiAlias(true);		
			_paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
			
			mCacheCanvas.drawPath(mPreviewStroke.getPath(mPreviewScale), _paintMask);

			mCacheCanvas.setBitmap(mCacheBitmap);
			// MULTIPLY with the white mask keeps the blended pattern only where the current-width
			// outline was drawn.
			_paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
			mCacheCanvas.drawBitmap(_Mask, 0, 0, _paintMask);
			
			// Cleared only after a full redraw, so later draws reuse the cached result until
			// setPenProperty marks the preview dirty again.
			mIsUpdate = false;
		
		}
	}
	
	/**
	 * Runs initPenPattern off the UI thread, logs and swallows any exception, and always reports
	 * true; the weak reference does not keep the view reachable.
	 */
	class PreviewTask extends AsyncTask<Void, Boolean, Boolean>
	{
		private WeakReference<HtcStrokePreview> mRef;
		protected Boolean doInBackground(Void... params)
		{
			 try
			 {
				 mRef.get().initPenPattern();
			 }
			 catch ( Exception e ) 
			 {
				 e.printStackTrace();
			 }
			 return true;
			 
		}
		
		protected void onPostExecute(Boolean isready)
		{
		}
	}
	
	
	@Override
	public void setPenProperty(HtcPenProperty penprop)
	{
		mProperty = penprop;
		setIsUpdatePreview(true);
	}
	
	/**
	 * Consumes every touch without drawing, so the preview stays fixed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return true;
	}
	
	@Override
	public void destroy()
	{
		 // Recycles all bitmaps and nulls mRectangle; drawRects checks mRectangle so that a
		 // pending background render stops instead of drawing.
		 if (mCacheBitmap != null)
		 {
			mCacheBitmap.recycle();
		 }
		 for(int _pentype = 0 ; _pentype < mStrokeTypeNum ; _pentype++)
			{	
				for(int _level = 0 ; _level < 3 ; _level++)
				{
					if(mPreviewCache[_pentype][_level] != null)
					{
						mPreviewCache[_pentype][_level].recycle();
						mPreviewCache[_pentype][_level] = null;
					}				
				}
			}
		 if (mPreviewMask != null)
		 {
			mPreviewMask.recycle();
			mPreviewMask = null;
		 }
		 if (mRectangle != null)
			 mRectangle = null;
	}
}
