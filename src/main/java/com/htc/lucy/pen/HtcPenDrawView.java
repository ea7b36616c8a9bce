/*
 * A pen view that draws touch strokes into a cache bitmap at mCacheScale of the view size, then
 * paints that bitmap scaled back up onto the view canvas. Touch events build an HtcPath whose
 * elements drawRects stamps as small squares. On lift, endupDrawing records the stroke into a
 * Picture and pushes the path, a deep copy of the action groups and the picture onto three history
 * managers in step. Undo and redo move all three together, and the next onDraw replays the first
 * _to pictures. Eraser strokes start BoundReductionTask runs, whose results come back through
 * setReducedAABB to shrink or drop groups.
 */
package com.htc.lucy.pen;

import android.util.Log;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.renderscript.Float2;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.htc.lucy.editor.IPool;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

public class HtcPenDrawView extends HtcPenView {
	
	/**
	 * flatten 
	 */
	int _id = -1;
	/**
	 * While true, onTouchEvent returns false, so strokes are ignored.
	 */
	private boolean mIsFlatten = false;
	
	private Paint mCacheBmpPaint = null;
	private Float2 mCurPos = null;
	
	private HtcPath mCurPath = null;
	private HtcPenProperty mCurPenProp = null;
	private ArrayList<HtcPath> mPaths = new ArrayList<HtcPath>();
	private ActionMgr<HtcPath> mPathsMgr = new ActionMgr<HtcPath>();

	// undo, redo for picture
	private ArrayList<HtcPicture> mPathsPicture = new ArrayList<HtcPicture>();
	/**
	 * The index this manager returns from undo or redo becomes _to, the count of pictures
	 * drawPathsPicture replays.
	 */
	private ActionMgr<HtcPicture> mPicturesMgr = new ActionMgr<HtcPicture>();

	/**
	 * The live stroke groups; isCurFrameEmpty is true exactly when this list is empty, and undo,
	 * redo and setReducedAABB replace it with a history snapshot.
	 */
	private ArrayList<ActionGroup> mGroups = new ArrayList<ActionGroup>();
	private ActionStackMgr<ArrayList<ActionGroup>> mActionStackMgr = new ActionStackMgr<ArrayList<ActionGroup>>();
	
	/**
	 * Cache resolution relative to the view; at 0.5 the cache is half size and _matrixDraw scales
	 * it by 1/0.5 = 2 when drawn.
	 */
	private float mCacheScale = 0.5f;
	// for gen HtcFlatten data
	private IntBuffer mCachePixels = null;
	/**
	 * Set and read only through the accessors below.
	 */
	private Bitmap mFlattenBitmap = null;

	protected Bitmap mCacheBitmap = null;
	protected Canvas mCacheCanvas = null;
	/**
	 * Recording canvas of mClonePicture; recording begins on ACTION_DOWN and ends in endupDrawing.
	 */
	private Canvas mCloneCanvas = null;		// for fast undo and redo
	private HtcPicture mClonePicture = null;
	private HtcPicture mLastClonePicture = null;

	private float mTouchScale = 1.0f;
	private int _W = 0;
	private int _H = 0;
	private Matrix _matrixDraw = null;

	// Initial rect size of the recorded pictures
	private Rect _rectPic = null;

	/**
	 * Starts at mCacheScale's initial value and is reset at the top of every drawRects call.
	 */
	private float _scaleDrawPath = mCacheScale;

	boolean isDynamicSize = false;

	private IPool<HtcPenDrawView> mPoolCtrl = null;	
	

	private IStateListener mPenViewStateChangedListener = null;
	
	private boolean mIsReEdit = false;
	private Bitmap mReEditBitmap = null;		 // for re-edit

	private float mOutOfBoundShift = 0f;
	
	private Rect mLimitAABB = null;
	
	/**
	 * Set to the full w by h in init; getLimitAABB copies it to clip getFlattenData.
	 */
	private Rect mAvialableRegion = null; 	// for scroll
	
	private boolean mIsDrawPureCurFrame = false;
	
	private boolean mIsOutOfDoc = false;
	private boolean mIsReDraw = false;
	private float mReDrawOffset = 0f;
	
	Rect mUpdatedPicRect = null;

	RectF mRectangle = new RectF();
	// record drow path level to avoid redraw everything afer user finish a stroke
	private int _curStart = 0;
	
	//draw rect
	private boolean mIsDrawReducedAABB =  false;
	
	// undo/redo
	private int _to = 0;
	
	private Paint mPaintEraseRegion = null;
	private boolean mIsDrawRegion = false;
	
	private boolean misDrawEraserRegion =  false;
	
	
	private Paint mPaintBoundary = null;
	private boolean mIsDrawBoundary = false;
	
	// fast undo/redo
	private boolean _undo = false;  // undo action
	/**
	 * Set by redoAnAction or undoAnAction, and cleared by onDraw once the replay has been drawn.
	 */
	private boolean _redo = false;
	
	/**
	 * Exponential moving average of touch speed, reset to 0 on ACTION_DOWN.
	 */
	private float accumulateVel = 0f;
	private VelocityTracker mVTracker = null;
	
	private ArrayList<Integer> _idGroup = new ArrayList<Integer>();
	/**
	 * While true, undoAnAction and redoAnAction return at once; groupAnEraser sets it.
	 */
	private boolean mUndoRedoActionLock = false;
	
	Rect _rectHitest = null;
	
	// For BoundingBox
	private Handler mUIHandler = new Handler(){  
		@Override    
        public void handleMessage(Message msg) {
	        if (msg.what == 3) {
	        	mIsDrawBoundary = true;
	        	invalidate();
	        }
	    }
	};
	
	/**
	 * Multiplier applied in drawRects to paths recorded in portrait while the view is in
	 * landscape, and divisor for the reverse case.
	 */
	private float mPortToLanRatio = 1.0f;
	private int mCurOrientation = Configuration.ORIENTATION_PORTRAIT;
	private int mLastOrientation = Configuration.ORIENTATION_PORTRAIT;
	
	/**
	 * Runs no init, so the matrix, history managers and paint stay unset until initHtcPenDrawView
	 * is called.
	 */
	public HtcPenDrawView(Context context) {
		super(context);
		
	}

	public HtcPenDrawView(Context context, HtcPenProperty penprop, int w, int h) {
		super(context);
		init(penprop, w, h);
	}

	public void initHtcPenDrawView(Context context, HtcPenProperty penprop, int w, int h) {
		initHtcPenView(context);
		init(penprop, w, h);
	}

	
	/**
	 * Builds the draw matrix from the current cache scale, passes 30 to each history manager's
	 * setup, and makes the editable region cover the whole view. The matrix is not rebuilt by
	 * setCacheScale, only by orientationChange.
	 */
	private void init(HtcPenProperty penprop, int w, int h) {
		_W = w;
		_H = h;
		_matrixDraw = new Matrix();
		_matrixDraw.setScale(1.0f / mCacheScale, 1.0f / mCacheScale);
		mPathsMgr.IActionMgr(30, mPaths);
		mPicturesMgr.IActionMgr(30, mPathsPicture);
		mActionStackMgr.IActionStackMgr(30);
		mCurPenProp = penprop;
		mCacheBmpPaint = new Paint();
		mCacheBmpPaint.setAntiAlias(true);
		mCurPos = new Float2(0, 0);
		
		this.setBackgroundColor(Color.TRANSPARENT);
		mAvialableRegion = new Rect(0, 0, _W, _H);	// for scroll
		
		
		// VelocityTracker
		mVTracker = VelocityTracker.obtain();
	}
	
		
	// Scale of the cache bitmap relative to the view.
	// should only modify it between (0 , 1]
	public float getCacheScale() {
		return mCacheScale;
	}
	/**
	 * Changes only the field; an existing cache bitmap and _matrixDraw keep their old scale.
	 */
	public void setCacheScale(float s) {
		mCacheScale = s;
	}
	
	public void registerStateListener(IStateListener stateListener){
		mPenViewStateChangedListener = stateListener;
	}

	/**
	 * Frees both bitmaps, detaches the cache canvas and destroys the pen property; a later onDraw
	 * sees mCacheBitmap null and allocates a new cache.
	 */
	public void destroy(){
		if(mCacheBitmap != null){
			mCacheBitmap.recycle();
			mCacheBitmap = null;
		}
		
		if(mReEditBitmap != null){
			mReEditBitmap.recycle();
			mReEditBitmap = null;
		}
		
		if(mCacheCanvas!=null){
			mCacheCanvas.setBitmap(null);
			mCacheCanvas = null;
		}
		
		if(mPoolCtrl!=null){
			mPoolCtrl = null;
		}
		if(mCachePixels != null){
			mCachePixels = null;
		}
		
		if(mPenViewStateChangedListener!=null){
			mPenViewStateChangedListener = null;
		}
		
		if(mCurPenProp != null){
			mCurPenProp.Destroy();
			mCurPenProp = null;
		}
		System.gc();
	}
	
	
//-------------------------create for penview--------------------------	
	public void setOutOfBoundShift(float shift){
	    mOutOfBoundShift = shift;
	}
	
	public float getOutOfBoundShift(){
	    return mOutOfBoundShift;
	}
	
	public Rect getEditableRegion(){
		return mAvialableRegion;
	}
	
	/**
	 * Empty rects are ignored; the caller's Rect object itself is kept, so later edits to it
	 * change the region.
	 */
	public void setEditableRegion(Rect region){
		if(!region.isEmpty())
			if(mAvialableRegion != region)
				mAvialableRegion = region;
	}
	
	/**
	 * Returns the same reused Rect on every call, filled from the editable region, so callers
	 * should not keep it.
	 */
	private Rect getLimitAABB(){
		if(mLimitAABB == null)
			mLimitAABB = new Rect(0,0,0,0);
		
		mLimitAABB.left  = mAvialableRegion.left;
		mLimitAABB.right = mLimitAABB.left + mAvialableRegion.width();
		mLimitAABB.top   = mAvialableRegion.top;
		mLimitAABB.bottom= mLimitAABB.top + mAvialableRegion.height();
		return mLimitAABB;
	}
	
	/**
	 * Reduce bitmap bound.
	 * Reduce bitmap bound into a minimum bound rect.
	 * @param buffer
	 * @param width 
	 * @param height
	 * @param isPrecise : whether it needs precise range
	 * @return Rect of the reduced bound.
	 * Null if no pixel passes the alpha threshold.
	 */
	public Rect reduceAABB(IntBuffer buffer,int width, int height,boolean isPrecise) {

		// Scans every pixel in the buffer by absolute index, reading alpha from the top byte of
		// each ARGB int. The threshold is 0 when precise and 75 otherwise. With qualifying pixels
		// only at (3,2) and (7,5), the result is Rect(3,2,7,5). The check below returns null
		// unless left < right and top < bottom, so a single column or row of pixels also gives
		// null.
		int 	left = 0,right = 0,top = 0,bottom = 0;
		int  	alphaThreashold = 0;
		 
		
		if (!isPrecise)
			alphaThreashold = 75;

		// default
		left = width;
		top = height;

		int _i = 0,_j = 0;
		int _alpha = 0;
		int _array_width  = width;
		
		for (_i = 0 ;_i < height; _i++) {
			for (_j = 0; _j < width; _j++) {
				_alpha = buffer.get(_array_width*_i+_j) >> 24 & 0xff;
				if (_alpha > alphaThreashold) {
					if (left  > _j ) left	= _j;
					if (right < _j ) right 	= _j;
					if (top   > _i ) top 	= _i;
					if (bottom< _i ) bottom = _i;
				}
			}
		}

		if (!(left < right) || !(top < bottom))
			return null;
		
		return new Rect(left,top,right,bottom);
	
		}
	
	public boolean isCurFrameEmpty(){
		return mGroups.size() > 0 ? false : true;
	}

	public void setPenProperty(HtcPenProperty penprop){
		mCurPenProp = penprop;
	}

	public HtcPenProperty getPenProperty(){
		return mCurPenProp;
	}
	
	/**
	 * After the base state changes, tells the listener whether any groups exist.
	 */
	@Override
	public void setActivate(boolean bActivate){		
		super.setActivate(bActivate);
		if(mPenViewStateChangedListener!=null)
			mPenViewStateChangedListener.onPenViewStateChanged(isCurFrameEmpty());
	}

	public void setIsOutOfDoc(boolean isOutOfDoc){
		mIsOutOfDoc = isOutOfDoc;
	}
	
	public void setIsReDraw(boolean isReDraw){
		mIsReDraw = isReDraw;
	}
	
	public void setReDrawOffset(float offset){
		mReDrawOffset = offset;
	}
	//-------------------update for penview--------------------------	
	@SuppressLint("WrongCall")
	@Override
	protected void onDraw(Canvas canvas) {  
		// Cleared every frame; only drawRegion sets it again.
		misDrawEraserRegion = false;
		/**
		 * The states we're going to deal with:
		 * 0.) mIsDrawPureCurFrame: only draw the cache bitmap.
		 * 1.) mIsReDraw: shift the cached content by the redraw offset.
		 * 2.) mIsReEdit: draw the cache bitmap as it is.
		 * 3.) Undo/redo actions: redraw the recorded pictures.
		 * 4.) Otherwise draw the current stroke; mIsDrawReducedAABB then
		 *     recalculates the bounds of the groups after an eraser stroke.
		 */
		
		if (mCacheBitmap == null) 
			prepareCacheBitmap(_W, _H);
		if (mCacheBitmap != null && !mCacheBitmap.isRecycled()) {
			if (mIsDrawPureCurFrame) {
				canvas.drawBitmap(mCacheBitmap, _matrixDraw, null);
				mIsDrawPureCurFrame = false;
			}
			else if(mIsReDraw){
				// Redraw case: copies the cache, clears it, and paints the copy back shifted by
				// the offset converted to cache pixels. An offset of 100 at scale 0.5 gives 50.
				Bitmap mTempBitmap = null;
				
					if (mTempBitmap == null || mTempBitmap.isRecycled())
						mTempBitmap = Bitmap.createBitmap(getCacheBitmap());// clone cache	
			    
				mCacheBitmap.eraseColor(Color.argb(0, 0, 0, 0));
				mCacheCanvas.drawBitmap(mTempBitmap, 0f,(mReDrawOffset * mCacheScale),null);
				// Group rects live in view coordinates, so they shift by the full offset; each is
				// marked modified so a repeat pass does not move it twice.
				for(int i = 0; i < mGroups.size(); i++){
					if(mGroups.get(i).isModified() != true){
						Rect _rect = mGroups.get(i).getRect();
						_rect.offset(0, (int)mReDrawOffset);
						mGroups.get(i).reducedRect(_rect);
						mGroups.get(i).setIsModified(true);
					}
				}
				// The box is drawn on the view canvas before the cache bitmap, so strokes paint
				// over it.
				if (mIsDrawBoundary || mIsDrawRegion){
					drawBoundingBoxRegion(canvas);
				}
				
				canvas.drawBitmap(mCacheBitmap, _matrixDraw, null);
				mIsReDraw = false;
				mReDrawOffset = 0f;		
				mTempBitmap.recycle();
				
				return;
			}else {
				if(mIsReEdit){
					Log.i("HtcPenDrawView", "This is reedit case");
					if (mIsDrawBoundary || mIsDrawRegion)
						drawBoundingBoxRegion(canvas);
					
					canvas.drawBitmap(mCacheBitmap, _matrixDraw, null);
					mIsReEdit = false;
				}
				else{
					// Undo or redo rebuilds the whole cache from pictures; otherwise only the
					// current stroke's new elements are added.
					if (_undo || _redo)
						drawPathsPicture(mCacheCanvas);
					else
						drawRects(mCacheCanvas, mCurPath);
					if (mIsDrawBoundary || mIsDrawRegion)
						drawBoundingBoxRegion(canvas);
					_undo = false;
					_redo = false;
				
					canvas.drawBitmap(mCacheBitmap, _matrixDraw, null);
				
					// After an eraser stroke, tells the listener and starts background bound
					// reduction for every group.
					if(mIsDrawReducedAABB){
						if(mPenViewStateChangedListener!=null)
							mPenViewStateChangedListener.onReEditObjChanged(mIsDrawReducedAABB);
						
						mIsDrawReducedAABB = false;
						groupAnEraser();
					}
				}
			}
		}
	}
	
	/**
	 * Builds flatten data only to get the union rect of the groups, then releases it.
	 */
	private void drawBoundingBoxRegion(Canvas canvas) {
		FlattenData _data = getFlattenData();
		if (_data != null) {
			if (mIsDrawRegion)
				drawRegion(canvas, _data.getRect());
			if (mIsDrawBoundary)
				drawBoundary(canvas, _data.getRect());
		
			_data.destroy();
		}
	}
	
	/**
	 * Each element becomes a square of side strokeWidth × element scale centred on the element,
	 * then mapped into cache pixels. With width 20, element scale 0.5 and centre (100,200), the
	 * square is (95,195)-(105,205). At scale 0.5 that becomes (47.5,97.5)-(52.5,102.5).
	 */
	private void drawRects(Canvas canvas, HtcPath path) {
		if (canvas != null && path != null) {
			// Set scale
			_scaleDrawPath = mCacheScale;
			if(path.getOrientation() != mCurOrientation){
				if(path.getOrientation() == Configuration.ORIENTATION_PORTRAIT){
					_scaleDrawPath *= mPortToLanRatio;
				}else if(path.getOrientation() == Configuration.ORIENTATION_LANDSCAPE){
					_scaleDrawPath /= mPortToLanRatio;
				}
			}
			
			Paint _paint = path.getPenProp().getPaint();
			Shader _shader = _paint.getShader();
			List<Element> _elements = path.getElementList();

			if (_elements != null && !_elements.isEmpty() ){
				Element _e = null; // reuse it to reduce memory overhead
				
				int _start = _curStart;	
				int _end = path.getElementList().size();
				float centralizeSft = 0;
				for (int i = _start; i < _end; i++) {
					_e = _elements.get(i);
					if (_e != null) {
						centralizeSft =_paint.getStrokeWidth() * _e.getScale() / 2;
						mRectangle.left = _e.getCenter().x - centralizeSft;
						mRectangle.top = _e.getCenter().y - centralizeSft;
						mRectangle.right = mRectangle.left + _paint.getStrokeWidth() * _e.getScale();
						mRectangle.bottom = mRectangle.top + _paint.getStrokeWidth() * _e.getScale();
						

						mRectangle.left *= _scaleDrawPath;
						mRectangle.top *= _scaleDrawPath;
						mRectangle.right *= _scaleDrawPath;
						mRectangle.bottom *= _scaleDrawPath;
					
						// The shared shader gets a per-element local matrix placing its texture at
						// the element's corner with its rotation and scale. Setting the matrix and
						// drawing happen under the shader's lock so other holders of that lock
						// cannot interleave.
						if (_shader != null) {
							synchronized (_shader) {
								Matrix _m = path.calShaderMatrix(new Float2(_e.getCenter().x - centralizeSft, _e.getCenter().y - centralizeSft), _scaleDrawPath, _e.getRotation(),_e.getScale());
								_shader.setLocalMatrix(_m);
								_paint.setShader(_shader);
								canvas.drawRect(mRectangle, _paint);
							}
						}else{
							canvas.drawRect(mRectangle, _paint);
						}

					}
				}
				// The next call starts after the last element drawn here.
				_curStart = _end;
			}
		} else {
			Log.i("HtcPenDrawView","canvas or path is null pointer");
		}
	}
	
	 /**
	  * Process the eraser event at this moment.
	  * @param groupid : group id that we need to process.
	  * @param reducedrect : the new rect for this group.
	  *        reducedrect ==null means the eraser object is
	  *        removed, and consequently the original action group 
	  *        will be removed.
	  */
    public void setReducedAABB(int groupid,Rect reducedrect){
		
    	// Acts only when the current history snapshot has an entry at groupid, and adopts that
    	// same list object, so edits here change the stored history too. A null rect removes the
    	// group. Otherwise the rect goes from cache pixels to view coordinates and is padded by
    	// the stroke width. For example, left 40 at scale 0.5 with width 6 becomes 74.
    	ArrayList<ActionGroup> _curGroups = mActionStackMgr.IGetCurrentAction();
    	if(_curGroups != null && _curGroups.size() > groupid){
    		mGroups = _curGroups;
    		
			if(reducedrect == null){
				// Remove the group if needed
				mGroups.remove(groupid);
				invalidate();
				
				if(mPenViewStateChangedListener != null)
				{
					mPenViewStateChangedListener.onPenViewStateChanged(true);
				}
			}else{
				// set reduced rect
				int _padding = (int) getPenProperty().getPaint().getStrokeWidth();
				
				Rect _rect = new Rect();
				_rect.left  = (int)((float)reducedrect.left / mCacheScale)  - _padding;
				_rect.right = (int)((float)reducedrect.right / mCacheScale) + _padding;
				_rect.top   = (int)((float)reducedrect.top / mCacheScale)   - _padding;
				_rect.bottom= (int)((float)reducedrect.bottom / mCacheScale)+ _padding;
				
				mGroups.get(groupid).reducedRect(_rect);
				invalidate();
			}
		}
    }
    
	
	// Individual method for fast undo
	private void drawPathsPicture(Canvas canvas) {
		mCacheBitmap.eraseColor(Color.TRANSPARENT);
		
		if((_to-1) < 0){ 
			mLastClonePicture = null;	// Initital one
		}else if (mPathsPicture.size() == 0)
			return;
		else{
			int nIndex = 0;
			
			while(nIndex < _to){
				canvas.drawPicture(mPathsPicture.get(nIndex).getPicture(), mPathsPicture.get(nIndex).getDstRect());
				++nIndex;
			}
			mLastClonePicture = mPathsPicture.get(_to-1);// Record previous clone picture
			Log.i("HtcPenDrawView", "drawPathsPicture():"+_to);
		}
	}
	

	private void drawRegion(Canvas canvas, Rect AABB) {
		if(canvas!=null && !AABB.isEmpty()){
			if(mPaintEraseRegion == null){
				mPaintEraseRegion = new Paint();
				// White at alpha 191 of 255, roughly 75% opaque, over the groups' region.
				mPaintEraseRegion.setColor(Color.argb(191, 255, 255, 255));
				mPaintEraseRegion.setStyle(Paint.Style.FILL);
			}
			
			canvas.drawRect(AABB, mPaintEraseRegion);
			misDrawEraserRegion = true;
		}
	}

	private void drawBoundary(Canvas canvas, Rect AABB) {
		if(canvas!=null && !AABB.isEmpty()){
			if(mPaintBoundary == null){
				mPaintBoundary = new Paint();
				mPaintBoundary.setColor(Color.rgb(78, 167, 112));
				
				mPaintBoundary.setStrokeWidth(6.0f);
				mPaintBoundary.setStyle(Paint.Style.STROKE);
			}
			
			canvas.drawRect(AABB, mPaintBoundary);
		}
	}
	
	@Override
	public void redoAnAction() {
		if(!mUndoRedoActionLock){
			mGroups = mActionStackMgr.IRedoAnAction();
			
			if(mGroups == null) mGroups = new ArrayList<ActionGroup>();
			
			mPathsMgr.IRedoAnAction();
			_to = mPicturesMgr.IRedoAnAction();

			Log.i("HtcPenDrawView", "redoAnAction:"+_to);
	
			if (_to >= 0) {
				_redo = true;
				invalidate();
			}
		}
	}

	@Override
	public void undoAnAction() {
		if(!mUndoRedoActionLock){
			mGroups = mActionStackMgr.IUndoAnAction();
			
			if(mGroups == null) mGroups = new ArrayList<ActionGroup>();
			
			mPathsMgr.IUndoAnAction();
			_to = mPicturesMgr.IUndoAnAction();
	
			Log.i("HtcPenDrawView", "undoAnAction:"+_to);
				
			if (_to >= 0) {
				_undo = true;
				invalidate();
			}
		}
	}

	@Override
	public boolean getCanRedo() {
		return mActionStackMgr.IIsCanRedo();
	}

	@Override
	public boolean getCanUndo() {
		return mActionStackMgr.IIsCanUndo();
	}
	
	// VelocityTracker
	private void retrieveVelocityTracker(MotionEvent event){
		if (mVTracker == null){
			mVTracker = VelocityTracker.obtain();
			Log.i("HtcPenDrawView", "Retrieve a new VelocityTracker :" + mVTracker);
		}

		mVTracker.addMovement(event);
	}
	
	private void releaseVelocityTracker(){
		mVTracker.clear();
		mVTracker.recycle();
		mVTracker = null;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The two checks below return false so the event passes on; until prepareCacheBitmap has
		// run, events are consumed but not drawn.
		if(!mIsActivate)
			return false;
		
		 if (mIsFlatten){
			 return false;
		 }
		
		if(_rectPic == null || mCacheBitmap == null || mCacheCanvas == null)
			return true;		
		
		retrieveVelocityTracker(event);
		
		final VelocityTracker velocityTracker = mVTracker;
		int touchE = event.getAction();

		switch (touchE) {
		case MotionEvent.ACTION_DOWN:
			_curStart = 0;
			mTouchScale = 1.0f;
			
			// Starts a new stroke and begins recording a picture at the cache size, so the stroke
			// can be replayed on undo or redo.
			mCurPath = new HtcPath(mCurPenProp, mCacheScale,mCurOrientation);
			genParamForPenProperty(mCurPath, mCurPenProp);
			mCurPath.setTouchScale(1.0f);
			
			// Get the touch position
			mCurPos.x = event.getX();
			mCurPos.y = event.getY();

			//Gen the new clone picture
			mClonePicture = new HtcPicture(new Picture(), _rectPic);
			int _clonePicWidth = 0;
			int _clonePicHegiht = 0;
			
			if(_rectPic != null){
				_clonePicWidth = _rectPic.width();
				_clonePicHegiht = _rectPic.height();
			}else{
				_clonePicWidth = 540;
				_clonePicHegiht=960;
			}
			
			mCloneCanvas = mClonePicture.getPicture().beginRecording(_clonePicWidth, _clonePicHegiht);
			
			accumulateVel = 0;
			
			break;
		case MotionEvent.ACTION_MOVE:
			if (mCurPath == null) //  Skip this case
				break;
			
			velocityTracker.addMovement(event);
			// Units of 1 give speed in pixels per millisecond.
			velocityTracker.computeCurrentVelocity(1);
			float vx = velocityTracker.getXVelocity();
			float vy = velocityTracker.getYVelocity();
			
			float _vel = PenUtility.mag(vx, vy);
			
			final float factor = 0.9f;
			// Smoothed speed: 0.1 × the new speed + 0.9 × the previous average.
			accumulateVel = (( _vel) * (1-factor)) + (factor * accumulateVel);
			
			float _velClamp = PenUtility.clamp(accumulateVel, 0.3f, 15f);

			float _nVel = PenUtility.normalize(0.3f, 15f, _velClamp);
			/*** Scale factor => Thickness ***/
			final float sf_amp = 7f;
			// Thickness falls as speed rises: normalized speed 0 gives scale 1, 0.5 gives 1/4.5,
			// and 1 gives 1/8. Brushes use a wider range and factor 4, so their thinnest is 1/5.
			float _scale = 1f / (sf_amp * _nVel + 1f);
			
			if (mCurPenProp.getPenType() == HtcPenProperty.PEN_TYPE.BRUSH) {
				_nVel = PenUtility.normalize(0.3f, 25f, _velClamp);
				final float sf_brush_amp = 4f;
				_scale = 1f / (sf_brush_amp * _nVel + 1f);
			}
			
			if (mCurPenProp.isSupportDynamicStroke()) {			
				mCurPath.setTouchScale(_scale);
			} else{
				mCurPath.setTouchScale(1.0f); 
			}
			
			boolean isAddToPath = mCurPath.updatePath(event.getX(), event.getY(), mCurPos, true);
			// A point the path rejects leaves the last position unchanged and triggers no redraw.
			if (!isAddToPath) {
				return true;
			}

			mCurPos.x = event.getX();
			mCurPos.y = event.getY();
			
			// Redraws start only once the stroke is longer than LONGPRESS_TOLERANCE.
			if(mCurPath.getPathLength() > LONGPRESS_TOLERANCE){
				invalidate();
			}
			
			break;
		case MotionEvent.ACTION_UP:
			if (mCurPath != null) 
				endupDrawing();
			
			invalidate();
			releaseVelocityTracker();
			break;
		// Cancel drops the tracker without finishing the stroke; the next ACTION_DOWN replaces
		// mCurPath.
		case MotionEvent.ACTION_CANCEL:
			releaseVelocityTracker();
			break;
		}

		return true;
	}
	
	
	/**
	 * Adds the last point and draws the remaining elements into the cache. An eraser stroke enters
	 * history only when earlier pictures exist. Groups are deep-copied into the snapshot so later
	 * edits to mGroups leave history intact. The three history pushes share one order so undo
	 * indices stay aligned.
	 */
	public void endupDrawing(){
		if (mCurPath != null) {
			
			// Add final point here
			mCurPath.stopPath(mCurPos.x, mCurPos.y, true);
			// Draw it
			drawRects(mCacheCanvas, mCurPath);
			
			if(mCurPath.getPenProp().getPenType() != HtcPenProperty.PEN_TYPE.ERASER || mPicturesMgr.IGetActions().size() > 0){
				boolean _groupEmpty =  isCurFrameEmpty();
				
				// group the path in terms of the updated implementation of erasure.
				if(mCurPath.getPenProp().getPenType() != HtcPenProperty.PEN_TYPE.ERASER)
					mGroups = groupAPath(mCurPath);
				else
					mIsDrawReducedAABB = true;
				
				// Check if  the status of pen view group is empty ornot
				if(_groupEmpty  != isCurFrameEmpty()){
					if(mPenViewStateChangedListener!=null)
						mPenViewStateChangedListener.onPenViewStateChanged(isCurFrameEmpty());
				}
				
				ArrayList<ActionGroup> _currentGroup = new ArrayList<ActionGroup>();
				Log.i("HtcPenDrawView","TouchEvents:"+mGroups.size());
				for (int i = 0; i < mGroups.size(); i++) {
					_currentGroup.add(mGroups.get(i).duplicate());
				}
				// for undo and redo
				mPathsMgr.IAddAnAction(mCurPath);
				mActionStackMgr.IAddAnAction(_currentGroup);
				mPicturesMgr.IAddAnAction(mClonePicture);
			}
			
			mCurPos.x = 0;
			mCurPos.y = 0;
			
			// Reset before the next drawRects so the whole stroke, from element 0, is recorded
			// into the clone picture.
			_curStart = 0;

			// Record the stroke into the clone picture
			drawRects(mCloneCanvas, mCurPath);
			
			mClonePicture.getPicture().endRecording();
			mLastClonePicture = mClonePicture;
			mCurPath = null;
		}
	}
	
	/**
	 * Offers the path to copies of every group and records the indices that accept it. No match
	 * creates a new group. Several matches are merged into the highest-index one, walking down so
	 * each removal leaves lower indices valid. With hits at 1, 3 and 4, group 4 absorbs 3, then 1.
	 */
	private ArrayList<ActionGroup> groupAPath(HtcPath path){
		_idGroup.clear();
		
		ArrayList<ActionGroup> _newGroup = new ArrayList<ActionGroup>();
		
		for (int i = 0; i < mGroups.size(); i++) 
			_newGroup.add(mGroups.get(i).duplicate());
		
		for(int i = 0; i < _newGroup.size(); i++){
			ActionGroup _g =  _newGroup.get(i);
			if(_g.addAnAction(path,mCurOrientation))
				_idGroup.add(i);
		}
		
		if(_idGroup.isEmpty()){
			ActionGroup _newgroup = new ActionGroup(path,mCurOrientation);
			_newGroup.add(_newgroup);
		}
		else if(_idGroup.size() > 1){
			// merge all groups touched by the path into the last one
			ActionGroup _groups = null;
			for(int i = _idGroup.size() - 1;i >= 0; i--){
				int _index = _idGroup.get(i);
				if(_groups == null)
					_groups = _newGroup.get(_index);				
				else{
					boolean _intersect = _groups.addAGroup(_newGroup.get(_index),mCurOrientation);
					
					if(_intersect != true)
						Log.i("HtcPenDrawView", "ERROR:Group intersect");
					else
						_newGroup.remove(_index);
				}
			}
		}
		return _newGroup;
	}
	
	public void setActionLock(boolean isLock){
		mUndoRedoActionLock = isLock;
	}
	public boolean getActionLock(){
		return mUndoRedoActionLock;
	}
	
	/**
	 * Locks undo and redo, then for each group copies the cache pixels into one shared buffer and
	 * queues a BoundReductionTask with that group's index. The serial executor runs the tasks one
	 * at a time.
	 */
	private void groupAnEraser(){
		setActionLock(true);	// Control the undo/redo action.

		/**
		 * Apply another thread to calculate the aabb of the bitmap
		 */
		for(int i = 0;i < mGroups.size();i++) {
			if(mCacheBitmap != null){
				if(mCachePixels == null){
					Log.i("HtcPenDrawView", "groupAnEraser(): mCachePixels = null, allocate IntBuffer W:" + mCacheBitmap.getWidth() + ", H:" + mCacheBitmap.getHeight());
					mCachePixels =  IntBuffer.allocate(mCacheBitmap.getWidth() * mCacheBitmap.getHeight());
				}
				
				mCachePixels.rewind();
			    mCacheBitmap.copyPixelsToBuffer(mCachePixels);
			    Log.i("HtcPenDrawView", "groupAnEraser():"+i);
			    BoundReductionTask _task = new BoundReductionTask(this,mCachePixels,mCacheBitmap.getWidth(),mCacheBitmap.getHeight());
			    _task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, i);
			}
		}
	}
	
	
	protected void genParamForPenProperty(HtcPath path, HtcPenProperty penprop) {
		float _strokeW = penprop.getPaint().getStrokeWidth();
		float _rot = 0;
		float _resW = penprop.getPenTypeResWH().x;
		float _resH = penprop.getPenTypeResWH().y;
		// Spacing between stamps is stroke width × pen spacing, so 20 × 0.25 gives 5; pencils get
		// a rotation parameter of 360 and other pens 0.
		float _disParam = _strokeW * penprop.getPenSpacing();

		if (penprop.getPenType().equals(HtcPenProperty.PEN_TYPE.PENCIL)) {
			_rot = 360;
		}
		path.setInterpolationParam(_strokeW, _strokeW, _resW, _resH, _rot, _disParam);
	}


	public void setFlatten(boolean flatten){
		mIsFlatten = flatten;
	}
	public boolean getFlatten() {
		return mIsFlatten;
	}
	
	public Bitmap getCacheBitmap(){
		return mCacheBitmap;
	}
	
	public void setFlattenBitmap(Bitmap bmp){
		mFlattenBitmap = bmp;
	}
	
	public Bitmap getFlattenBitmap(){
		return mFlattenBitmap;
	}
	/**
	 * Unions all group rects, clipping to the editable region after each one, and reports the last
	 * group's orientation. Returns null when there are no groups, the clipped region is empty, or
	 * no cache exists.
	 */
	public FlattenData getFlattenData() {
		// 1. check
		if (isCurFrameEmpty())
			return null;

		// 2. calculate the region
		Region _region = null;
		Region _regionPenView = new Region(getLimitAABB());
		Rect _rect = null;
		Rect _rectRegion = null;
		int _orientation =  Configuration.ORIENTATION_PORTRAIT;

		for (int i = 0; i < mGroups.size(); i++) {
			_orientation = mGroups.get(i).getInputOrientation();
			_rect = mGroups.get(i).getRect();
			// handle the region intersection
			if(i == 0)
				_region = new Region(_rect);
			else
				_region.op(_rect, Region.Op.UNION);
			
			_region.op(_regionPenView, Region.Op.INTERSECT);
				
		}
		//region bounds and scale
		_rectRegion = _region.getBounds();
		if( _rectRegion.width() > 0 && _rectRegion.height() > 0){
		} else{
			Log.i("HtcPenDrawView", "_region illegal");
			return null;
		}
		
		Bitmap _bitmap = mCacheBitmap;
		if(_bitmap == null){
			Log.i("HtcPenDrawView", "_bitmap = NULL");
			return null;
		}
		return new FlattenData(_bitmap, _rectRegion,_orientation);
	}

	/**
	 * The cache is always portrait: the shorter side becomes the width, so 1920×1080 at scale 0.5
	 * gives 540×960. An existing bitmap is only cleared, whatever size is passed. _rectPic is
	 * fixed the first time this runs.
	 */
	public void prepareCacheBitmap(int w, int h) {
		
		int _w = 0;
		int _h = 0;
		if(w < h){
			_w = (int)(w * mCacheScale);
			_h = (int)(h * mCacheScale);
		}else if(w > h){
			_w = (int)(h * mCacheScale);
			_h = (int)(w * mCacheScale);
		}else if(w == h){
			_w = (int)(w * mCacheScale);
			_h = (int)(h * mCacheScale);
		}else{
			_w = 540;
			_h = 960;
		}
		if (mCacheCanvas == null){
			mCacheCanvas = new Canvas();
		}
		
		if (mCacheBitmap != null && !mCacheBitmap.isRecycled()) {
			mCacheBitmap.eraseColor(Color.argb(0, 0, 0, 0));
		}else{ 
			Log.i("HtcPenDrawView", "prepareCacheBitmap()_3:" + _id + "/" + w + "/"+ h);
			mCacheBitmap = Bitmap.createBitmap(_w, _h, Bitmap.Config.ARGB_8888);
			mCacheBitmap.eraseColor(Color.argb(0, 0, 0, 0));
			mCacheCanvas.setBitmap(mCacheBitmap);
		}
		
		mLastClonePicture = null;
		if(_rectPic == null)
			_rectPic = new Rect(0,0,_w, _h);
	}
	
	public Handler getUIHandler() {
		return mUIHandler;
	}
	
	public void setPortToLandRatio(float scale){
		mPortToLanRatio = scale;
	}

	public void setOrientation(int orientation) {
		mCurOrientation = orientation;
	}
	public int getOrientation(){
		return mCurOrientation;
	}
	
	/**
	 * Rebuilds the draw matrix from the current cache scale, so a changed setCacheScale takes
	 * effect here.
	 */
	public void orientationChange(int orientation){
		mLastOrientation = mCurOrientation;
		mCurOrientation = orientation;
		
		_matrixDraw = new Matrix();
		_matrixDraw.setScale(1.0f / mCacheScale, 1.0f / mCacheScale);
		_scaleDrawPath = mCacheScale;
	}

	/**
	 * Returns 0 when there are no groups.
	 */
	public int getLastInputOrientation(){
		if(mGroups!=null && mGroups.size() > 0){
			ActionGroup _group = mGroups.get(mGroups.size() - 1);
			if(_group!=null)
				return _group.getInputOrientation();
		}
		
		return 0;
	}
}
