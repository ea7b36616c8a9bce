/*
 * Draws a list of layered bitmaps, each through its own matrix, and edits the matrix of one
 * focused layer from touch input: drag, two-finger pinch and rotate, one-finger corner resize, and
 * jump-to-tap. A gesture starts with a down call that records the touch, sets the mode and
 * snapshots the focused layer's matrix into savedMatrix; setActionDown and setLongPress also pick
 * that layer by hit test. Later move calls (setMoving, setZoom) rebuild the matrix from that
 * snapshot. Each onDraw recomputes the focused layer's border in view coordinates into
 * mSpecificBorderPoints and passes it to the border callback, and the zoom, resize and relocate
 * code reads those points, so the focused layer must have been drawn at least once first. Hit
 * tests and placement convert between the original layout size and the current view size through
 * mWRatio and mHRatio, which onSizeChanged keeps current, and setOneLayerSticker reports each
 * layer's position, scale and rotation in original-size terms to a callback.
 */
package com.htc.photoenhancer.Gesture.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.FloatMath;
import android.util.Log;
import android.view.View;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.photoenhancer.cutpaste.controller.ImageControlManager;
import com.htc.photoenhancer.cutpaste.controller.ImageInfo2;
import com.htc.photoenhancer.cutpaste.controller.ImageScalable;
import com.htc.photoenhancer.utility.ImageUtil;

import java.util.Iterator;
import java.util.LinkedList;

public class TouchImageView2 extends View {
    
    private static final String TAG = "TouchImageView";
    
    /**
     * Position in mImageInfoList of the layer being edited; -1 after clearFocusObject. Most
     * editing methods index the list with it directly, so it must be valid when they run.
     */
    private int mFocusObjectIndex;
    /**
     * True while a layer is focused; setZoom and setMoving do nothing unless it is set.
     */
    private boolean m_isObjectHit;
    
    //Touch variables
    private float x_down = 0;
    /**
     * View coordinates of the touch that started the current drag; setMoving measures its
     * translation from here.
     */
    private float y_down = 0;
    /**
     * Border of the focused layer's whole bitmap in view coordinates, rebuilt by each onDraw; null
     * until a focused layer has been drawn.
     */
    private float[] mBorderPoints;
    /**
     * Pivot for pinch scaling, rotation and one-finger resize, set to the midpoint of points 0-1
     * and 6-7 of the last drawn border.
     */
    private PointF mid = new PointF();
    /**
     * Finger spacing and angle at pointer-down; setZoom divides and subtracts against them.
     */
    private float oldDist = 1f;
    private float oldRotation = 0;
    /**
     * matrix holds the latest result written back to the focused layer, matrix1 is scratch rebuilt
     * on every move, and savedMatrix is the focused layer's matrix at gesture start, so each move
     * applies the total change since then instead of compounding.
     */
    private Matrix matrix = new Matrix();
    private Matrix matrix1 = new Matrix();
    private Matrix savedMatrix = new Matrix();
    /**
     * Copy of the focused layer's matrix taken by saveCurrentState, together with
     * mSavedFocusObjectIndex.
     */
    private Matrix mUndoMatrix = new Matrix();
    private int mSavedFocusObjectIndex;
    
    //Action
    private final static int DRAG = 1;
    private final static int ZOOM = 2;
    /**
     * 0 when idle, otherwise DRAG or ZOOM; setMoving and setZoom each act only in their own mode.
     */
    private int m_Mode = 0;
    
    /**
     * Layers in draw order; the last entry is drawn on top, which is why the hit tests walk the
     * list backwards. Held by reference from setImageList, so the caller's list and this view see
     * the same changes.
     */
    private LinkedList<ImageInfo2> mImageInfoList;
    
    private Paint paint = new Paint();
    
    /**
     * The original width of image in the layout
     */
    private int mOrignalWidth = 0;
    /**
     * The original height of image in the layout
     */
    private int mOrignalHeight = 0;
    /**
     * The display width
     */
    private int mDisplayWidth = 0;
    /**
     * The display height
     */
    private int mDisplayHeight = 0;
    /**
     * the width ratio
     */
    private float mWRatio = 1f;
    /**
     * the height ratio
     */
    private float mHRatio = 1f;
    
    /*
     * Reused by the hit test
     */
    private float[] mObjectRectVertices = new float[8];
    
    /**
     * Border stroke width in view pixels; half of it, divided by the layer's scale, extends the
     * top and bottom edges so the corners meet.
     */
    private float strokeWidth = 6.0f;
    /**
     * Border of the focused layer's specific rect, optionally trimmed to 4:3, in view coordinates
     * and rebuilt by each onDraw. In rect space, indices 4-5, 6-7, 12-13 and 14-15 are its
     * top-right, bottom-right, bottom-left and top-left corners. Zoom, resize, relocate and the
     * resize-button test all read it.
     */
    private float[] mSpecificBorderPoints;
    
    /**
     * Receives mSpecificBorderPoints after each draw of a focused layer; null means no callback.
     */
    private TouchImageView.IOnDrawBorderCallback m_IOnDrawBorderCallback = null;
    
    public TouchImageView2(Context context) {
        super(context);
    }
    
    public void setIOnDrawBorderCallback( TouchImageView.IOnDrawBorderCallback IOnDrawBorderCallback ){
    	m_IOnDrawBorderCallback = IOnDrawBorderCallback;
    }
    
    /**
     * Size the layers were laid out for; onSizeChanged divides the view size by it to get mWRatio
     * and mHRatio, and leaves both at 0 while either side is 0.
     */
    public void setOrignalWH( int w, int h ) {
        mOrignalWidth = w;
        mOrignalHeight = h;
    }
    
	public int getOriginalWidth() {
		return mOrignalWidth;
	}
	
	public int getOriginalHeight() {
		return mOrignalHeight;
	}

    /**
     * Draws every layer through its own matrix in list order. For a focused layer it also builds
     * two borders as four two-point edges in the order top, right, bottom, left, maps them into
     * view coordinates and passes the specific one to the callback. If several layers report
     * focus, the last one's points remain.
     */
    @Override
    protected void onDraw( Canvas canvas ) {
    	//if list is null , just keep theimage in canvas
        if ( mImageInfoList == null ) {
            Log.w( TAG, "list is null!!" );
            return;
        }
        
        canvas.save();
        
        if ( HtcWrapHtcDebugFlag.Htc_DEBUG_flag ) Log.d( TAG, "mImageInfoList size = " + mImageInfoList.size());
        
        for ( ImageInfo2 info : mImageInfoList ) {
            // Bitmap and rect are fetched for the current display ratios, while the matrix already
            // places the layer in view coordinates.
            Bitmap image = info.getDisplayBitmap( mWRatio, mHRatio );
            Rect rect = info.getDisplaySpecificRect( mWRatio, mHRatio );
            Matrix action = info.getMatrix();
            canvas.drawBitmap( image , action , paint );
            if ( info.hasFocus() ) {
            	float m[] = new float[9];
            	action.getValues(m);
            	float mx = m[0];
            	float my = m[3];
            	// Length of the mapped x unit vector, the layer's scale even when rotated. bias
            	// turns half the stroke into bitmap units so it spans that many view pixels after
            	// mapping: with scale 2, bias is 1.5 and maps to 3 px.
            	float scale = (float)Math.sqrt( mx*mx + my*my );
            	float bias = (strokeWidth/2)/scale;
            	
            	// Each pair of points is one edge; the top and bottom edges reach bias past the
            	// sides so the stroked corners close.
            	mBorderPoints = new float[ 16 ];
            	
            	mBorderPoints[0] = 0 - bias;
            	mBorderPoints[1] = 0 ;
            	mBorderPoints[2] = image.getWidth() + bias;
            	mBorderPoints[3] = 0;
            	mBorderPoints[4] = image.getWidth();
            	mBorderPoints[5] = 0;
            	mBorderPoints[6] = image.getWidth();
            	mBorderPoints[7] = image.getHeight();
            	mBorderPoints[8] = image.getWidth() + bias;
            	mBorderPoints[9] = image.getHeight();
            	mBorderPoints[10] = 0 - bias;
            	mBorderPoints[11] = image.getHeight();
            	mBorderPoints[12] = 0;
            	mBorderPoints[13] = image.getHeight();
            	mBorderPoints[14] = 0;
            	mBorderPoints[15] = 0;
            	
            	action.mapPoints( mBorderPoints );
            	
            	mSpecificBorderPoints = new float[ 16 ];
            	
            	// The border is pulled in from the longer side so the enclosed region keeps a 4:3
            	// shape centered in rect. For a 400x200 rect, 200*4/3 = 266.67 and the offset is
            	// (400-266.67)/2, truncated to 66, taken off left and right. A rect already
            	// narrower than 4:3 gives a negative offset that pushes the edges outward.
            	if ( info.getRatioChanged() ){ // specificRect was changed
            		int offset = 0;
                	if ( rect.width() > rect.height() ) {
                		offset = (int)((rect.width() - ( ( (float)rect.height() )*4/3 ) ) /2 );
                		Log.d(TAG, "ratio changed to 4:3, offsetX = " + offset );
                		mSpecificBorderPoints[0] = rect.left - bias + offset;
                		mSpecificBorderPoints[1] = rect.top;
                		mSpecificBorderPoints[2] = rect.right + bias - offset;
                		mSpecificBorderPoints[3] = rect.top;
                		mSpecificBorderPoints[4] = rect.right - offset;
                		mSpecificBorderPoints[5] = rect.top;
                		mSpecificBorderPoints[6] = rect.right - offset;
                		mSpecificBorderPoints[7] = rect.bottom;
                		mSpecificBorderPoints[8] = rect.right + bias - offset;
                		mSpecificBorderPoints[9] = rect.bottom;
                		mSpecificBorderPoints[10] = rect.left - bias + offset;
                		mSpecificBorderPoints[11] = rect.bottom;
                		mSpecificBorderPoints[12] = rect.left + offset;
                		mSpecificBorderPoints[13] = rect.bottom;
                		mSpecificBorderPoints[14] = rect.left + offset;
                		mSpecificBorderPoints[15] = rect.top;
                	} else {
                		// Portrait case: region height is 4/3 of the width. For 200x400, 200*4/3 =
                		// 266.67, so 66 comes off top and bottom.
                		offset = (int)((rect.height() - ( ( (float)rect.width() )*4/3 ) ) /2 );
                		Log.d(TAG, "ratio changed to 4:3, offsetY = " + offset );
                		mSpecificBorderPoints[0] = rect.left - bias;
                		mSpecificBorderPoints[1] = rect.top + offset;
                		mSpecificBorderPoints[2] = rect.right + bias;
                		mSpecificBorderPoints[3] = rect.top + offset;
                		mSpecificBorderPoints[4] = rect.right;  
                		mSpecificBorderPoints[5] = rect.top + offset;
                		mSpecificBorderPoints[6] = rect.right;
                		mSpecificBorderPoints[7] = rect.bottom - offset;
                		mSpecificBorderPoints[8] = rect.right + bias;
                		mSpecificBorderPoints[9] = rect.bottom - offset;
                		mSpecificBorderPoints[10] = rect.left - bias;
                		mSpecificBorderPoints[11] = rect.bottom - offset;
                		mSpecificBorderPoints[12] = rect.left; 
                		mSpecificBorderPoints[13] = rect.bottom - offset;
                		mSpecificBorderPoints[14] = rect.left;
                		mSpecificBorderPoints[15] = rect.top + offset;
                	}
            	} else {
            		// Untrimmed: the border follows rect exactly, laid out like mBorderPoints.
            		mSpecificBorderPoints[0] = rect.left - bias;
            		mSpecificBorderPoints[1] = rect.top;
            		mSpecificBorderPoints[2] = rect.right + bias;
            		mSpecificBorderPoints[3] = rect.top;
            		mSpecificBorderPoints[4] = rect.right;
            		mSpecificBorderPoints[5] = rect.top;
            		mSpecificBorderPoints[6] = rect.right;
            		mSpecificBorderPoints[7] = rect.bottom;
            		mSpecificBorderPoints[8] = rect.right + bias;
            		mSpecificBorderPoints[9] = rect.bottom;
            		mSpecificBorderPoints[10] = rect.left - bias;
            		mSpecificBorderPoints[11] = rect.bottom;
            		mSpecificBorderPoints[12] = rect.left;
            		mSpecificBorderPoints[13] = rect.bottom;
            		mSpecificBorderPoints[14] = rect.left;
            		mSpecificBorderPoints[15] = rect.top;
            	}
            	// rect is in bitmap space like the image, so the same matrix maps it to view
            	// coordinates.
            	action.mapPoints( mSpecificBorderPoints );
            	
            	if ( m_IOnDrawBorderCallback != null && mSpecificBorderPoints != null ) {
            		m_IOnDrawBorderCallback.onDrawBorder( mSpecificBorderPoints );
            	}
            }
        }
        canvas.restore();
    }
    
    /**
     * Recomputes the ratios as new view size over original size. On the first call (mDisplayWidth
     * still 0) layer matrices are left alone; later calls rescale their translations through
     * updateImageScale, which has to run before mWRatio and mHRatio are overwritten because it
     * divides by the old values.
     */
    @Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		boolean isInitialSize = (mDisplayWidth == 0);
		float wRatio = 0;
		float hRatio = 0;
		
		if( mOrignalWidth != 0 && mOrignalHeight != 0 ) {
			wRatio = (float)w/mOrignalWidth;
			hRatio = (float)h/mOrignalHeight;
		}
		
		mDisplayWidth = w;
		mDisplayHeight = h;
		
		if ( HtcWrapHtcDebugFlag.Htc_DEBUG_flag ) {
			Log.d( TAG , "mDisplayWidth:" + mDisplayWidth + ", mDisplayHeight:" + mDisplayHeight );
			Log.d( TAG , "mOrignalWidth:" + mOrignalWidth + ", mOrignalHeight:" + mOrignalHeight );
			Log.d( TAG , "mWRatio:" + mWRatio + ", mHRatio:" + mHRatio );
			Log.d( TAG , "newWRatio:" + wRatio + ", newHRatio:" + hRatio );
		}
		
		
		if (!isInitialSize && mImageInfoList != null) {
			updateImageScale(wRatio, hRatio);
		}
		mWRatio = wRatio;
		mHRatio = hRatio;
	}
	
	/**
	 * Drops focus and returns to idle; the -1 index must not reach methods that index the list
	 * with it.
	 */
	public void clearFocusObject() {
		mFocusObjectIndex = -1;
		m_isObjectHit = false;
		m_Mode = 0;
		invalidate();
	}
    
    /**
     * Starts a drag on the already focused layer without a new hit test: records the down point
     * and snapshots the layer's matrix for setMoving. Returns the existing hit flag. Needs a
     * non-null list and a valid focus index.
     */
    public boolean setActionDownWhenEditMode( float x , float y ) {
    	if ( HtcWrapHtcDebugFlag.Htc_DEBUG_flag ) Log.d( TAG, "setActionDownWhenEditMode, mFocusObjectIndex:" + mFocusObjectIndex);
    	m_Mode = DRAG;
		x_down = x;
		y_down = y;
		savedMatrix.set( mImageInfoList.get(mFocusObjectIndex).getMatrix() );
		invalidate();
		return m_isObjectHit;
    }
    
    /**
     * Starts a drag and picks the topmost non-fixed layer whose rect contains (x, y): that layer
     * gets the focus index, requestFocus, and its matrix saved as the drag base. Returns whether a
     * layer was hit.
     */
    public boolean setActionDown( float x , float y ) {
    	if ( HtcWrapHtcDebugFlag.Htc_DEBUG_flag ) Log.d( TAG, "setActionDown");
    	
    	m_Mode = DRAG;
    	x_down = x;
    	y_down = y;
    	
        if ( mImageInfoList != null ) {
        	// index mirrors the iterator's position, counting down from the last element.
        	Iterator<ImageInfo2> iter = mImageInfoList.descendingIterator();//start from the last image
        	
        	int index = mImageInfoList.size() - 1 ;
        	
    		while (iter.hasNext()) {
    			ImageInfo2 info = iter.next();
                
                // Float.MIN_VALUE for the second point tells checkHitObject there is no second
                // finger.
                if ( !info.isFixed() && checkHitObject( info.getSpecificRect() , info.getMatrix() , x, y , Float.MIN_VALUE , Float.MIN_VALUE ) ) {
                	if ( HtcWrapHtcDebugFlag.Htc_DEBUG_flag ) Log.d( TAG, "setLongPress hit true index = " + index );
                	matrix.set( info.getMatrix() );
                	savedMatrix.set( matrix );
                    mFocusObjectIndex = index;
                    m_isObjectHit = true;
                    info.requestFocus();
                    break;
                } else {
                    // Cleared for each missed layer; a later hit sets it again and ends the loop.
                    m_isObjectHit = false;
                }
                index--;
            }
        }
        
        invalidate();
        return m_isObjectHit;
    }
    
    /**
     * Same pick as setActionDown, but a miss does not clear m_isObjectHit, so when nothing is hit
     * the flag from the earlier gesture is returned.
     */
    public boolean setLongPress( float x , float y ) {
    	if ( HtcWrapHtcDebugFlag.Htc_DEBUG_flag ) Log.d( TAG, "setLongPress");
    	
    	m_Mode = DRAG;
    	x_down = x;
    	y_down = y;
        if ( mImageInfoList != null ) {
        	Iterator<ImageInfo2> iter = mImageInfoList.descendingIterator();//start from the last image
        	
        	
        	int index = mImageInfoList.size() - 1 ;
        	
        	while (iter.hasNext()) {
                ImageInfo2 info = iter.next();

                if ( !info.isFixed() && checkHitObject( info.getSpecificRect() , info.getMatrix() , x, y , Float.MIN_VALUE , Float.MIN_VALUE ) ) {
                	Log.d( TAG, "setLongPress hit true index = " + index );
                	Log.d( TAG, "imageInfo: " + info.getFilepath() );
                	matrix.set( info.getMatrix() );
                	savedMatrix.set( matrix );
                    mFocusObjectIndex = index;
                    m_isObjectHit = true;
                    info.requestFocus();
                    break;
                }
                index--;
            }
        }
        
        invalidate();
        return m_isObjectHit;
    }

	/**
	 * Focuses a layer by index without a hit test; the caller must pass an index inside the list.
	 */
	public void setFocusIndex(int focusObjectIndex) {
		m_isObjectHit = true;
	    mFocusObjectIndex = focusObjectIndex;
		invalidate();
	}
	
	public int getFocusIndex() {
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) Log.d( TAG, "getFocusIndex = " + mFocusObjectIndex );
		return mFocusObjectIndex;
	}
    
    /**
     * Starts a two-finger gesture on the focused layer. Returns true only when the second finger
     * lies inside its rect, since checkHitObject lets the second point decide; the mode switches
     * to ZOOM whatever the result. Records the starting spacing and angle, resets mZoomScale and
     * takes the pivot from the last drawn border.
     */
    public boolean setPointerDown( float x1 , float y1 , float x2 , float y2 ) {
    	boolean result = false;
        if ( !mImageInfoList.get(mFocusObjectIndex).isFixed() && checkHitObject(mImageInfoList.get(mFocusObjectIndex).getSpecificRect() , mImageInfoList.get(mFocusObjectIndex).getMatrix() , x1, y1, x2, y2) ) {
        	result = true;
        }else{
        	if ( HtcWrapHtcDebugFlag.Htc_DEBUG_flag ) Log.d( TAG, "setPointerDown return");
        }
        
        m_Mode = ZOOM;
        oldDist = spacing(x1, y1 , x2, y2);
    	oldRotation = rotation(x1, y1, x2, y2);
    	matrix.set( mImageInfoList.get( mFocusObjectIndex ).getMatrix() );
    	savedMatrix.set( matrix );
    	mZoomScale = 1.0f;
    	midPoint(mid, mSpecificBorderPoints[0], mSpecificBorderPoints[1], mSpecificBorderPoints[6], mSpecificBorderPoints[7]);
    	
    	return result;
    }
    
    /**
     * Last scale accepted by checkZoom during the current pinch; setZoom keeps applying it when a
     * new scale is refused, so the layer holds its last allowed size.
     */
    private float mZoomScale = 1.0f;
    /**
     * Rebuilds the focused layer's matrix from the pointer-down snapshot: scale by the spacing
     * ratio (100 px apart at start and 150 now gives 1.5) when the layer has a scalable and
     * checkZoom allows it, then rotate by the change in finger angle about mid. Without a scalable
     * only the rotation is applied.
     */
    protected void setZoom(float x1 , float y1 , float x2 , float y2) {
    	if (ZOOM == m_Mode && m_isObjectHit) {
    		if ( HtcWrapHtcDebugFlag.Htc_DEBUG_flag ) Log.d( TAG, "setZOOM");
        	
    		matrix1.set( savedMatrix );
    		float newRot = rotation(x1, y1, x2, y2);
    		// Angles from rotation lie in -180..180, so crossing that boundary makes r jump by
    		// 360, which gives the same rotation.
    		float r = newRot - oldRotation;
    		float newDist = spacing(x1 , y1 , x2 , y2);
    		float scale = newDist / oldDist;
    		
    		{    			
    			ImageInfo2 info = getFocusImageInfo();
    			ImageScalable scalableObject = info.getScalable();
    			if(scalableObject != null) {
    				// A copy, so the fallback below moves only the scale pivot; rotation still
    				// turns about mid.
    				PointF tempPtf = new PointF(mid.x, mid.y);
    				if(newDist < oldDist) {
    					// scale around the fingers when the border center is off screen
    					if (tempPtf.x < 0 || tempPtf.x > getWidth() ||
    						tempPtf.y < 0 || tempPtf.y > getHeight()) {
    						tempPtf.x = (x1+x2)/2;
    						tempPtf.y = (y1+y2)/2;
    					}
    				}
    				if(scalableObject.checkZoom(scale, mSpecificBorderPoints, mDisplayWidth, mDisplayHeight) == true){
    					mZoomScale = scale;
    				}
    				matrix1.postScale(mZoomScale, mZoomScale, tempPtf.x, tempPtf.y);
    			}
    		}
			matrix1.postRotate( r, mid.x, mid.y );
        	matrix.set( matrix1 );
        	mImageInfoList.get( mFocusObjectIndex ).setMatrix( matrix );
			invalidate();
    	}
    }
    
    /**
     * Resizes and rotates the focused layer with one finger dragging a corner. position picks the
     * corner of the last drawn border (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, as
     * checkHitResizeButton returns them); other values leave it at (0, 0). Scale is the finger's
     * distance from the center over the corner's: a corner 100 px away and the finger at 130 px
     * give 1.3.
     */
    public void setOneFingerZoom( float x , float y, int position ) { 
    	midPoint(mid, mSpecificBorderPoints[0], mSpecificBorderPoints[1], mSpecificBorderPoints[6], mSpecificBorderPoints[7]);
    	
		float cornerX = 0, cornerY = 0; 
		
		switch ( position ) {
		case 0:
			cornerX = mSpecificBorderPoints[14];
			cornerY = mSpecificBorderPoints[15];
			break;
		case 1:
			cornerX = mSpecificBorderPoints[4];
			cornerY = mSpecificBorderPoints[5];
			break;
		case 2:
			cornerX = mSpecificBorderPoints[12];
			cornerY = mSpecificBorderPoints[13];
			break;
		case 3:
			cornerX = mSpecificBorderPoints[6];
			cornerY = mSpecificBorderPoints[7];
			break;
		}
		
		float originalDist = spacing( mid.x, mid.y , cornerX, cornerY );
		float newDist = spacing( mid.x, mid.y , x, y );
		float scale = newDist / originalDist;

		// Starts from the layer's current matrix, not savedMatrix, and compares against the corner
		// as last drawn, so each call adds the change since the last frame.
		matrix1.set(mImageInfoList.get(mFocusObjectIndex).getMatrix());
		
		ImageInfo2 info = getFocusImageInfo();
		ImageScalable scalableObject = info.getScalable();
		if (scalableObject != null) {
			// A refused scale skips only the scaling; the rotation below still applies.
			if(scalableObject.checkOneFingerZoom(scale, mSpecificBorderPoints, mDisplayWidth, mDisplayHeight, mid, x, y) == true) {
				matrix1.postScale(scale, scale, mid.x, mid.y);
			}
		}
		
		// Angle swept around the center from the corner to the finger.
		float originalTheta = rotation( mid.x, mid.y , cornerX, cornerY );
		float newTheta = rotation( mid.x, mid.y , x, y );
		float theta = newTheta - originalTheta;
		
		matrix1.postRotate(theta, mid.x, mid.y);
		matrix.set(matrix1);
		mImageInfoList.get(mFocusObjectIndex).setMatrix(matrix);
		invalidate();
	}
    
    /**
     * Drags the focused layer by the total offset from the down point, applied to the snapshot:
     * down at (100, 100) and now at (130, 90) translates it by (30, -10). Moves only in DRAG mode
     * with focus, and only if the down point lay inside the layer at its snapshot position.
     * Returns whether it moved.
     */
    public boolean setMoving( float x , float y ) {
    	boolean result = false;
    	
    	if ( DRAG == m_Mode && m_isObjectHit ) {
    		 matrix1.set( savedMatrix );
    		 
    		 ImageInfo2 info = mImageInfoList.get( mFocusObjectIndex );
    		 if ( !info.isFixed() && checkHitObject( info.getSpecificRect() , matrix1 , x_down, y_down , Float.MIN_VALUE , Float.MIN_VALUE ) ){
    			 matrix1.postTranslate( x - x_down , y - y_down );
     			 matrix.set( matrix1 );
     			 
     			 mImageInfoList.get( mFocusObjectIndex ).setMatrix( matrix );
     			 invalidate();
     			 result = true;
    		 }else{
    			 if ( HtcWrapHtcDebugFlag.Htc_DEBUG_flag ) Log.d( TAG, "setMoving return");
    		 }
		}
    	return result;
    }
    
    /**
     * Moves the focused layer so the center of its last drawn border lands on (x, y); a tap inside
     * the layer does nothing. Also starts a DRAG, with the pre-move matrix as snapshot.
     */
    protected void setLocation( float x , float y ) {
    	if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) Log.d( TAG, "setLocation");
    	
    	ImageInfo2 info = mImageInfoList.get(mFocusObjectIndex);
    	if ( !info.isFixed() && checkHitObject( info.getSpecificRect() , info.getMatrix() , x, y , Float.MIN_VALUE , Float.MIN_VALUE ) ) {
    		return;
    	}
    	
    	m_Mode = DRAG;
		x_down = x;
		y_down = y;
    	savedMatrix.set(info.getMatrix());
		matrix1.set( savedMatrix );
		

		float centerX = (mSpecificBorderPoints[0] + mSpecificBorderPoints[6])/2;
		float centerY = (mSpecificBorderPoints[1] + mSpecificBorderPoints[7])/2;
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) Log.d( TAG ,  "center ( " + centerX + " , " + centerY +")");
		matrix1.postTranslate( x - centerX , y - centerY );
		matrix.set( matrix1 );
		// Writes into the layer's own matrix rather than through setMatrix.
		info.getMatrix().set(matrix);
		invalidate();
    }
    
    /**
     * Tells whether any non-fixed layer contains (x, y), checking the topmost first, and can call
     * requestFocus on the hit layer. The focus index and hit flag of this view are left unchanged.
     */
    public boolean isHitAnyObject(float x, float y, boolean requestFocus) {
    	if (mImageInfoList != null) {
        	Iterator<ImageInfo2> iter = mImageInfoList.descendingIterator();//start from the last image        	
    		while (iter.hasNext()) {
    			ImageInfo2 info = iter.next();                
                if ( !info.isFixed() && checkHitObject( info.getSpecificRect() , info.getMatrix() , x, y , Float.MIN_VALUE , Float.MIN_VALUE ) ) {
                	Log.d( TAG, "isHitAnyObject, sticker path:" + info.getFilepath() );
                	if(requestFocus){
                		info.requestFocus();
                	}
                    return true;
                }
            }
        }        
        return false;
	}
    
    /**
     * Tests one or two points against a layer's rect after scaling it to the current display size
     * and mapping its corners through matrix. Floor on left and top and ceil on right and bottom
     * round outward: with ratio 0.5, left 21 becomes 10 and right 41 becomes 21. When a second
     * point is given, its result alone is returned. A null or empty list gives false.
     */
    private boolean checkHitObject( Rect rectInSamplerSize , Matrix matrix, float x1, float y1, float x2, float y2 ) {
        boolean result = false;
        
        if ( mImageInfoList == null || mImageInfoList.size() == 0 ) {
            return result;
        }
        
        //convert the object to specific size 
        int left = (int)Math.floor(rectInSamplerSize.left * mWRatio);
        int top = (int)Math.floor(rectInSamplerSize.top * mHRatio);
        int right = (int)Math.ceil(rectInSamplerSize.right * mWRatio);
        int bottom = (int)Math.ceil(rectInSamplerSize.bottom * mHRatio);
        
        // Corners go around the rect: top-left, top-right, bottom-right, bottom-left. The array is
        // reused and overwritten by every call.
        mObjectRectVertices[0] = left;
        mObjectRectVertices[1] = top;
        mObjectRectVertices[2] = right;
        mObjectRectVertices[3] = top;
        mObjectRectVertices[4] = right;
        mObjectRectVertices[5] = bottom;
        mObjectRectVertices[6] = left;
        mObjectRectVertices[7] = bottom;
        
        matrix.mapPoints( mObjectRectVertices );
        
        if ( ImageUtil.insideRect( x1, y1 , mObjectRectVertices , mObjectRectVertices.length ) ) {
        	 if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) Log.d( TAG, "first finger hit true ");
             result = true;
        }else{
        	 if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) Log.d( TAG, "first finger hit false ");
        }

        // when a second finger is given, its result decides
        if ( x2 != Float.MIN_VALUE && y2 != Float.MIN_VALUE ) {
            if ( ImageUtil.insideRect( x2, y2, mObjectRectVertices , mObjectRectVertices.length ) ) {
            	if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) Log.d( TAG, "second finger hit true ");
                result = true;
            }else{
            	if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) Log.d( TAG, "second finger hit false ");
                result = false;
            }
        }
        
        return result;
    }
    
    /**
     * Touch radius in view pixels around each corner handle.
     */
    private final float distanceThreshold = 40;
    /**
     * Returns the position code that setOneFingerZoom takes for a border corner within 40 px of
     * the point, or -1. The loop does not stop at the first match, so when several corners are
     * close the last one checked wins, in the order top-right, bottom-right, bottom-left,
     * top-left.
     */
    public int checkHitResizeButton(float x1, float y1){
    	int index = 0;
    	float pointDistance = 0;
    	float[] distances;
    	
    	distances = new float[]{ 
    			spacing(x1 , y1 , mSpecificBorderPoints[4] , mSpecificBorderPoints[5]),
    			spacing(x1 , y1 , mSpecificBorderPoints[6] , mSpecificBorderPoints[7]),
    			spacing(x1 , y1 , mSpecificBorderPoints[12], mSpecificBorderPoints[13]),
    			spacing(x1 , y1 , mSpecificBorderPoints[14], mSpecificBorderPoints[15])
    			};
    	
    	int checkedIndex = -1;
    	for (index = 0; index < distances.length; ++index) {
    		pointDistance = distances[index];
    		if(pointDistance < distanceThreshold){
    			switch(index) {
    			// map to the corner positions used by setOneFingerZoom
    			case 0: checkedIndex = 1;
    				break;
    			case 1: checkedIndex = 3;
    				break;
    			case 2: checkedIndex = 2;
    				break;
    			case 3: checkedIndex = 0;
    				break;
    			
    			}
    		}
    	}
    	
    	return checkedIndex;
    }
    

    /**
     * Euclidean distance between the two points.
     */
    private float spacing(float x1, float y1, float x2, float y2) {
        float x = x1 - x2;
        float y = y1 - y2;
        return FloatMath.sqrt(x * x + y * y);
    }
    
    private void midPoint(PointF point, float x1, float y1, float x2, float y2) {
        point.set((x1 + x2) / 2, (y1 + y2) / 2);
    }
    
    /**
     * Angle in degrees, -180 to 180, of the vector from the second point to the first; callers
     * subtract two of these to get a rotation.
     */
    private float rotation( float x1 , float y1 , float x2 , float y2 ) {
    	return (float)( Math.toDegrees( Math.atan2(y1-y2, x1-x2) ) );
    }
    
    /**
     * Reports every layer to res in list order, converting to the original layout size through the
     * height ratio alone: original height 1080 and display height 540 give OSDisplayRatio 2 and
     * reverse_ratio 0.5. mDisplayHeight is the divisor, so the view must have been laid out.
     */
    public void setOneLayerSticker( ImageControlManager.IImageControlManagerCallback res ){
    	//calculate the ratio from display size to original size
    	float OSDisplayRatio = (float)mOrignalHeight/mDisplayHeight;
    	float reverse_ratio = (1/OSDisplayRatio);
    	
    	Bitmap originalBitmap = null;
    	for (ImageInfo2 info : mImageInfoList) {
    		originalBitmap = info.getBitmap();
    		// A layer shown at an extra display ratio other than 1 is decoded again from its file
    		// so the full-size bitmap is sent.
    		if( info.getFilepath() != null && info.getExtraDisplayRatio() != 1 ){
    			originalBitmap =  BitmapFactory.decodeFile( info.getFilepath() );
    		}
    		
    		Matrix matrix = info.getMatrix();
    		
    		float m[] = new float[9];
			matrix.getValues(m);
			float mx = m[0];
			float my = m[3];
			// Display scale from the matrix, divided by the extra display ratio so it refers to
			// the full-size bitmap: matrix scale 0.5 with extra ratio 0.25 gives 2.
			float scale = (float)Math.sqrt( mx*mx + my*my );
    		
    		scale *= (1/info.getExtraDisplayRatio());
    		
    		//convert to original size
    		RectF bound = new RectF( 0 , 0 , info.getBitmap().getWidth() * reverse_ratio, info.getBitmap().getHeight() * reverse_ratio );
    		
    		matrix.mapRect( bound );
    		
    		// The center of the mapped bound, multiplied by OSDisplayRatio and truncated, is the
    		// reported position.
    		Point pos = new Point();
    		pos.x = (int) ( bound.centerX() * OSDisplayRatio );
    		pos.y = (int) ( bound.centerY() * OSDisplayRatio );
    		
    		float degree = ImageUtil.getRotationDegree(matrix);
    		
    		res.setOneLayerSticker(ImageUtil.getNonPreMultipliedBytesFromBitmap( originalBitmap ),
    				originalBitmap.getWidth() , originalBitmap.getHeight() , pos , 
    				false , scale , degree );
    	}
    }
    
    /**
     * Sets only the hit flag; the focus index stays as it is.
     */
    public void setFocus(boolean hasFocus) {
    	m_isObjectHit = hasFocus;
    }
    
    public boolean getFocus() {
    	return m_isObjectHit;
    }
    
    public void resetFocus() {
    	m_isObjectHit = false;
    	invalidate();
    }
    
    /**
     * Snapshots the focus index and a copy of its layer's matrix into mSavedFocusObjectIndex and
     * mUndoMatrix.
     */
    public void saveCurrentState() {
    	mSavedFocusObjectIndex = mFocusObjectIndex;
    	ImageInfo2 info = mImageInfoList.get( mFocusObjectIndex );
    	if ( info != null ) {
    		mUndoMatrix.set( info.getMatrix() );
    		invalidate();
    	}
    }
    
	public void setImageList(LinkedList<ImageInfo2> imageInfoList) {
		mImageInfoList = imageInfoList;
	}
    
	/** 
	 * handle the situation that size of display has changed
	 * @param wRatio
	 * @param hRatio
	 */
	public void updateImageScale(float wRatio, float hRatio) {
		// Only translations are rescaled, each axis by new ratio over old: going from 0.5 to 1.0
		// doubles each layer's x offset while scale and rotation stay. Skipped with a warning
		// while an old ratio is 0, which keeps it from dividing by zero.
		if ( mWRatio != 0  &&  mHRatio != 0 ) {
			float ratioX = wRatio/mWRatio;
			float ratioY = hRatio/mHRatio;
			
			for (int i = 0; i < mImageInfoList.size(); i++) {
	            Matrix action = mImageInfoList.get(i).getMatrix();
	            
	            float m[] = new float[9];
	            
	            action.getValues(m);
	            
	            m[Matrix.MTRANS_X] *= ratioX;
	            m[Matrix.MTRANS_Y] *= ratioY;
	            
	            action.setValues(m);
			}
			invalidate();
		} else {
			Log.w(TAG, "Wrong ratio!! mWRatio: " + mWRatio + "mHRatio: " + mHRatio);
		}
	}
	
	/**
	 * Places a newly added bitmap centered on the given point,
	 * or on the center of the layout.
	 * @param info image object information 
	 * @param offsetx x of the center of newly added bitmap 
	 * @param offsety y of the center of newly added bitmap 
	 */
	public void onImageAdded(ImageInfo2 info, float offsetx, float offsety) {
		if(mWRatio == 1 && mHRatio == 1) {
			// ratio not calculated yet, take it from the layout size
			if ( HtcWrapHtcDebugFlag.Htc_DEBUG_flag ) Log.d(TAG, "onImageAdded, calculate ratio");
			if( mOrignalWidth != 0 && mOrignalHeight != 0 ) {
				// Layout params must be set at this point; a real ratio of exactly 1 on both axes
				// is also recomputed here.
				mWRatio = (float)getLayoutParams().width/mOrignalWidth;
				mHRatio = (float)getLayoutParams().height/mOrignalHeight;
			}
			if ( HtcWrapHtcDebugFlag.Htc_DEBUG_flag ) Log.d(TAG, "mWRatio: " + mWRatio + "mHRatio: " + mHRatio);
		}
		// Fixed layers keep their matrix. Others get the extra display ratio as scale, then a
		// translation that centers the scaled bitmap on (offsetx, offsety), or on the layout
		// center when either is Float.MIN_VALUE. A 200x100 bitmap at extra ratio 1 and ratios 1
		// has half-size 100x50, so centering on (300, 300) puts its top-left at (200, 250).
		if (info != null && info.isFixed() == false){
			Bitmap image = info.getBitmap();
			Matrix action = info.getMatrix();
			// half of the scaled bitmap size
			int bmpW = (int)(image.getWidth() * info.getExtraDisplayRatio() * mWRatio) / 2;
			int bmpH = (int)(image.getHeight() * info.getExtraDisplayRatio() * mHRatio) / 2;
			// Get the x and y for newly added image
			float x;
			float y;
			if ( HtcWrapHtcDebugFlag.Htc_DEBUG_flag ) { 
				Log.d(TAG, "onImageAdded, bmpW: " + bmpW + ", bmpH: " + bmpH);
				Log.d(TAG, "Ratio W: " + mWRatio + " H: " + mHRatio);
				Log.d(TAG, "onImageAdded, (getLayoutParams().width: " + getLayoutParams().width + 
				", getLayoutParams().height: " + getLayoutParams().height);
			}
			
			if(offsetx != Float.MIN_VALUE && offsety != Float.MIN_VALUE) {		
				x = offsetx - bmpW;
				y = offsety - bmpH;
			} else {
				x = ( getLayoutParams().width/2 - bmpW );
				y = ( getLayoutParams().height/2 - bmpH );
			} 
			Log.d(TAG, "left: " + x + " ,top: "+ y );
			// setScale to the extra display ratio first.
			action.setScale(info.getExtraDisplayRatio(), info.getExtraDisplayRatio());
			// Add translate to new location
			action.postTranslate(x, y);
			if ( HtcWrapHtcDebugFlag.Htc_DEBUG_flag ) { 
				Log.d(TAG, "scale the image with extra ratio:" + info.getExtraDisplayRatio());
				Log.d(TAG, "matrix: " + action.toString());
			}
		}
		invalidate();
	}
	
    /**
     * Needs a valid focus index; after clearFocusObject it is -1.
     */
    public ImageInfo2 getFocusImageInfo(){
    	return mImageInfoList.get(mFocusObjectIndex);
    }
    
    /**
     * Removes the layer at the focus index from the list shared with the caller.
     */
    public void removeFocusImage(){
    	mImageInfoList.remove( mFocusObjectIndex );
    	invalidate();
    }
    
    /**
     * Returns the array last built by onDraw, not a copy; null before a focused layer has been
     * drawn.
     */
    public float[] getBorderPoints(){
    	return mBorderPoints;
    }
    
    public LinkedList<ImageInfo2> getImageInfoList() {
    	return mImageInfoList;
    }
    
}
