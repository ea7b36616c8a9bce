/*
 * Shows a thumbnail as an ImageView and paints status overlays on top of it: a shared check box
 * when picking is enabled, a play icon for video, a DRM icon (top right once decoded, centered
 * before), and a dark mask with a cross for items marked for delete. All per-view state is one
 * bitmask of flags, set by the public setters, cleared by resetState and read by onDraw on every
 * pass. The overlay bitmaps and the check box are static, created on first use and shared by every
 * instance. Bitmaps enter through setImageBitmap, which wraps them in one of two alternating
 * lightweight drawables.
 */
package com.htc.album;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.htc.album.uploadEditor.UploadEditorActivity;

public class ImageWithCheckBox extends ImageView {

	private static final String LOG_TAG = "ImageWithCheckBox";
	private static final int ID_INTERNAL_BITMAP_FIRST		= 0;
	private static final int ID_INTERNAL_BITMAP_LAST		= 3;
	
	/**
	 * Shared overlay bitmaps, decoded once on first demand; the array order must match the
	 * ID_INTERNAL_BITMAP_* indexes below.
	 */
	private static Bitmap[] mInternalBitmapSet = null;
	private static final int ID_INTERNAL_BITMAP_UNDECODED 		= 0;
	private static final int ID_INTERNAL_BITMAP_DECODED 		= 1;
	private static final int ID_INTERNAL_BITMAP_VIDEO 			= 2;
	private static final int ID_INTERNAL_BITMAP_DELETECROSS		= 3;
	
	/**
	 * Bits of mPrivateFlag; each setter sets or clears one bit, so the states combine freely (for
	 * example video plus delete).
	 */
	private static final int FLAG_NONE 			= 0x00;
	private static final int FLAG_CHECKED 		= 0x01 << 0;
	private static final int FLAG_MULTIPICKER	= 0x01 << 1;
	private static final int FLAG_VIDEO 		= 0x01 << 2;
	private static final int FLAG_DRM 			= 0x01 << 3;
	private static final int FLAG_DECODEDRM 	= 0x01 << 4;
	private static final int FLAG_DELETE 		= 0x01 << 5;
	
	private Rect mBitmapDrawDes;
	
	private Paint mGrayPaint;
	private Matrix mDeleteIconMatrix;
	private Paint mDeletePaint;
	private Rect mDeleteMaskRect;
	/**
	 * One CheckBox for all views; each onDraw sets its checked state just before drawing, so its
	 * state between draws means nothing.
	 */
	private static CheckBox mCheckBox;
	/**
	 * Layout 10 draws inside a fixed HEIGHT_GRID square and uses the no-relayout setter; layout 20
	 * and any other value use the view's own bounds.
	 */
	private int mLayoutFlag;
	private int mPrivateFlag;

	public static void releaseResource() {
	}
	
	private static void initInternalBitmap(Context context) {
		if(context != null) {
			Resources r = context.getResources();
			mInternalBitmapSet = new Bitmap[] {
				 BitmapFactory.decodeResource(r, R.drawable.drm_grid)
				,BitmapFactory.decodeResource(r, R.drawable.drm_small)
				,BitmapFactory.decodeResource(r, R.drawable.playback)
	        	,BitmapFactory.decodeResource(r, R.drawable.delete_select)
			};		
		}
	}
	
	/**
	 * Returns null when context is null or the index is outside 0..3, so every caller checks for
	 * null before drawing.
	 */
	private static Bitmap getBitmap(int ID_BitmapSet, Context context) {
		Bitmap result = null;
		if(context != null) {
			if(mInternalBitmapSet == null) 
				ImageWithCheckBox.initInternalBitmap(context);
			if(ID_BitmapSet >= ID_INTERNAL_BITMAP_FIRST && ID_BitmapSet <= ID_INTERNAL_BITMAP_LAST) {
				result = mInternalBitmapSet[ID_BitmapSet];
			}
		}
		return result;
	}
	
	/**
	 * A single CheckBox is shared by all instances. It is measured and laid out once, as a square
	 * of HEIGHT_GRID / 3, with the application context. Each view sets its checked state
	 * just before drawing it.
	 */
	private static CheckBox getCheckbox(Context context) {
		if(mCheckBox == null) {		
			int heightCheckBox = LayoutConstants.HEIGHT_GRID / 3;
			int sChecked = MeasureSpec.makeMeasureSpec(heightCheckBox,MeasureSpec.EXACTLY);
			int sUncheched = MeasureSpec.makeMeasureSpec(heightCheckBox, MeasureSpec.EXACTLY);
			mCheckBox = new CheckBox(context.getApplicationContext());
			mCheckBox.measure(sChecked, sUncheched);
			// Laid out at the origin, so it draws at the top left of whatever canvas it is given.
			mCheckBox.layout(0, 0, heightCheckBox, heightCheckBox);
		}
		return mCheckBox;
	}
	
	public ImageWithCheckBox(Context context, int eLayoutFlag) {
		this(context, eLayoutFlag, null);
	}

	public ImageWithCheckBox(Context context, int eLayoutFlag, ViewGroup parent) {
		super(context, null, 0);
		resetState(eLayoutFlag, parent);
		
		mGrayPaint = new Paint();
		mGrayPaint.setColor(Color.rgb(191,191,191));
		
		
		mDeleteIconMatrix = new Matrix();
		mDeletePaint = new Paint();
		mDeletePaint.setColor(Color.argb(0x7F, 0x00, 0x00, 0x00));
		mDeleteMaskRect = new Rect();
		
		
		setBackgroundDrawable(null);
		int minWidth;
		int minHeight;
		// Any value other than 20 gets the grid square as its minimum size.
		switch(mLayoutFlag) {
			case 10:
				minWidth = LayoutConstants.HEIGHT_GRID;
				minHeight = LayoutConstants.HEIGHT_GRID;
				break;
			case 20:
				minWidth = LayoutConstants.WIDTH_VIDEO;
				minHeight = LayoutConstants.HEIGHT_FILMSTRIP;
				break;
			default:
				minWidth = LayoutConstants.HEIGHT_GRID;
				minHeight = LayoutConstants.HEIGHT_GRID;
				break;
		}
		setMinimumWidth(minWidth);
		setMinimumHeight(minHeight);	
	}
	
	public void resetState() {
		resetState(mLayoutFlag, null);
	}
	
	/**
	 * Clears every flag, including checked, delete and video, so a recycled view starts with no
	 * overlays; the parent argument is not stored.
	 */
	public void resetState(int eLayoutFlag, ViewGroup parent) {
		mLayoutFlag = eLayoutFlag;
		mPrivateFlag = FLAG_NONE;
	}

	public void setVideoTagEnable(boolean bEnable) {
		if(bEnable)
			mPrivateFlag |= FLAG_VIDEO;
		else
			mPrivateFlag &= (~FLAG_VIDEO);
	}
	
	public boolean isVideo() {
		return (FLAG_VIDEO == (mPrivateFlag & FLAG_VIDEO));
	}
	
	public boolean getVideoTagEnable() {
		return isVideo();
	}
	
	public void setDrmTagEnable(boolean bEnable) {
		if(bEnable)
			mPrivateFlag |=FLAG_DRM;
		else
			mPrivateFlag &= (~FLAG_DRM);
	}
	
	
	public boolean isDrm() {
		return (FLAG_DRM == (mPrivateFlag & FLAG_DRM));
	}
	
	public void setDrmDecodedSuccess(boolean bSuccess) {
		if(bSuccess) 
			mPrivateFlag |= FLAG_DECODEDRM;
		else
			mPrivateFlag &= (~FLAG_DECODEDRM);
	}
	
	public boolean isDrmDecoded() {
		return (FLAG_DECODEDRM == (mPrivateFlag & FLAG_DECODEDRM));
	}
	
	public void setCheckedEnable(boolean bEnable) {
		if(bEnable)
			mPrivateFlag |= FLAG_MULTIPICKER;
		else 
			mPrivateFlag &= (~FLAG_MULTIPICKER);
	}
	
	public boolean isCheckedEnable() {
		return (FLAG_MULTIPICKER == (mPrivateFlag & FLAG_MULTIPICKER));
	}
	
	public void setMakeDelete(boolean isMakeDelete) {
		if(isMakeDelete)
			mPrivateFlag |= FLAG_DELETE;
		else
			mPrivateFlag &= (~FLAG_DELETE);
	}
	
	public boolean isMakeDelete() {
		return (FLAG_DELETE == (mPrivateFlag & FLAG_DELETE));
	}

	public void setChecked(boolean checked) {
		if(checked)
			mPrivateFlag |= FLAG_CHECKED;
		else 
			mPrivateFlag &= (~FLAG_CHECKED);
	}
	 
	public boolean isChecked() {
		return (FLAG_CHECKED == (mPrivateFlag & FLAG_CHECKED));
	}
	
	public boolean getChecked() { 
		return isChecked();
	}

	/**
	 * Reuses one Rect and resizes it only when the view's size changes, so FastBitmapDrawable.draw
	 * allocates nothing per frame.
	 */
	private Rect getBitmapDrawDes() {
		int bitmapWidth = getWidth();
		int bitmapHeight = getHeight();
		if(mBitmapDrawDes == null) 
			mBitmapDrawDes = new Rect(0,0,bitmapWidth,bitmapHeight);
		else if(mBitmapDrawDes.width() != bitmapWidth 
				|| mBitmapDrawDes.height() != bitmapHeight) 
			mBitmapDrawDes.set(0, 0, bitmapWidth, bitmapHeight);
		
		return mBitmapDrawDes;
	}
	@Override
	protected void onAnimationStart() {
		super.onAnimationStart();
	}
	/**
	 * Dropping the animation makes getAnimation() return null, so the invalidated redraw takes the
	 * non-animated delete path (scaled content, restored canvas).
	 */
	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		this.clearAnimation();
		invalidate();
	}

	@Override protected void onDraw(Canvas canvas) {
		// When neither activity flag is set, nothing is drawn at all, not even the image.
		if(MainActivity.isApVisible || UploadEditorActivity.isApVisible) {
			Drawable drawable = getDrawable();
			if(drawable != null && drawable instanceof FastBitmapDrawable) {
				FastBitmapDrawable fbd = (FastBitmapDrawable) drawable;
				Bitmap bitmap = fbd.getBitmap();
				// A recycled bitmap would fail to draw, so a gray block fills the area and the
				// drawable is removed; super.onDraw then has nothing to draw.
				if(bitmap != null && bitmap.isRecycled()){
					Log.e(LOG_TAG, "tring to draw an recycled bitmap");
					canvas.drawRect(0,0, LayoutConstants.WIDTH_VIDEO, LayoutConstants.HEIGHT_FILMSTRIP, mGrayPaint);
					setImageDrawable(null);
				}
			}

			final int heightFilmstripBase = LayoutConstants.HEIGHT_FILMSTRIP; 
			int l = 0;
			int t = 0;
			int r = 0;
			int b = 0;
			switch(mLayoutFlag) {
				case 10:
					l = 0;
					t = 0;
					r = LayoutConstants.HEIGHT_GRID;
					b = LayoutConstants.HEIGHT_GRID;
				break;
			default:
				// mLeft and the others are the view's position in its parent, so only the
				// differences below are used, as width and height.
				l = mLeft;
				t = mTop;
				r = mRight;
				b = mBottom;
				break;
			}		
			final int currentWidth = r - l;
			final int currentHeight = b - t;
	        Context context = getContext();
	        
	        // check animation status
	        final boolean isDuringAnimation = (getAnimation() != null);
	        
	        // shrink the content while it is marked for delete
	        int stateID = -1;
	        // The content is shrunk about its center only when no animation runs; during an
	        // animation the canvas is not saved, stateID stays -1 and is never restored.
	        if( (mPrivateFlag & FLAG_DELETE) == FLAG_DELETE && !isDuringAnimation) {
	        	stateID = canvas.save();
	        	
	        	float scalseUnit = 0f;
	        	switch(mLayoutFlag) {
		        	case 10:
		        		scalseUnit = 0.7f; // in grid mode, scale by 0.7for 70%
		        	    break;
		        	case 20:
		        		scalseUnit = 0.85f; // in film strip mode, scale by 0.85 for 85%
		        	    break; 
	        	}
	        	// Example: width and height 100 in layout 10, scale 0.7 about (50,50) maps the
	        	// content to 15..85 on both axes.
	        	canvas.scale(scalseUnit,scalseUnit, currentWidth / 2, currentHeight / 2);
	        }
	        super.onDraw(canvas);	     
	        
	        // Drawn after super.onDraw so the box sits above the image, and inside the scaled
	        // canvas when the item is marked for delete.
	        if (isCheckedEnable()) {
	        	CheckBox checkBox = getCheckbox(context);
	        	checkBox.setChecked((mPrivateFlag & FLAG_CHECKED) == FLAG_CHECKED);
	        	checkBox.draw(canvas);
	        } 
	        
	        if((mPrivateFlag & FLAG_VIDEO) == FLAG_VIDEO) {
	        	Bitmap bitmap = getBitmap(ID_INTERNAL_BITMAP_VIDEO, context);
	        	if(bitmap != null) {
	        		// Centered horizontally: width 100 and a 30 px icon give incX = 35.
	        		int incX = (r - l - bitmap.getWidth()) / 2;
		        	int incY = bitmap.getHeight();
		        	switch(mLayoutFlag) {
			        	case 10:
			        		// Bottom aligned with 1 px to spare: height 100 and a 20 px icon give
			        		// incY = 79; in other layouts than 10 and 20, incY stays the icon
			        		// height.
			        		incY = currentHeight - incY - 1;
			        		break;
		        	    case 20:
		        	        incY = heightFilmstripBase - incY - 5;
		        	        break;
		        	}
		        	canvas.drawBitmap(bitmap, incX, incY, null);
	        	}
	        } 
	        
	        if((mPrivateFlag & FLAG_DRM)  == FLAG_DRM ) {
	    		if((mPrivateFlag & FLAG_DECODEDRM) == FLAG_DECODEDRM) {
	    	    	Bitmap bitmap = getBitmap(ID_INTERNAL_BITMAP_DECODED, context);
	    	    	if(bitmap != null) {
	    	    		// Placed at the top right using the icon's height as its width, plus 8 px
	    	    		// margin; layouts 10 and 20 drop it 5 px from the top, others leave it at
	    	    		// 0.
	    	    		int incX = currentWidth - (bitmap.getHeight() + 8);
	    	    		int incY = 0;
	    	        	switch(mLayoutFlag) {
		        			case 10:	        			     
		        			    incY += 5;
		        				break;
	        			    case 20:
	        			        incY += 5;
	        			        break;
	        			    default:
	        			        break;
	    	        	}
	    	    		canvas.drawBitmap(bitmap, incX, incY, null);
	    	    	}
	    		} else { // center
	    			Bitmap bitmap = getBitmap(ID_INTERNAL_BITMAP_UNDECODED, context);
	    			if(bitmap != null) {
	    				int incY = 0;
	    	    		int incX = (currentWidth - bitmap.getWidth()) / 2;
	    	    		
	    	    		switch(mLayoutFlag) {
			        		case 10:
			        			incY = (currentHeight - bitmap.getHeight()) / 2;
			        			break;
			        		case 20:   
			        			// In layout 20 the centered icon is lifted 35 px; other layouts
			        			// than 10 and 20 keep it at the top (incY 0).
			        			incY = (currentHeight - bitmap.getHeight()) / 2 - 35;
			        			break;
	    	    		}
	    	    		
	    			    canvas.drawBitmap(bitmap, incX, incY, null);
	    			}
	    		}
	    	} 
	        
	        if((mPrivateFlag & FLAG_DELETE) == FLAG_DELETE) {
	        	// The mask size is taken from the first drawn size and kept after that, while its
	        	// width stays nonzero.
	        	if(mDeleteMaskRect.width() == 0)
	        		mDeleteMaskRect.set(0, 0, currentWidth, currentHeight);
	        
	        	// drawing mask
	        	canvas.drawRect(mDeleteMaskRect, mDeletePaint);
	        	
	        	// Restoring after the mask keeps the mask inside the shrunk area while the cross
	        	// below is drawn at full scale.
	        	if(!isDuringAnimation)
	        		canvas.restoreToCount(stateID);
	        		
	        	// drawing delete cross icon
	        	drawDeleteIndication(context, canvas, currentWidth
	        			, currentHeight
	        			, heightFilmstripBase
	        			, isDuringAnimation);
	        }
		} //if(UploadEditorActivity.isApVisible)				
	}
	
	/**
	 * Builds a matrix that scales first and then translates, so the offsets below are computed
	 * from the scaled icon size.
	 */
	private void drawDeleteIndication(Context context, Canvas canvas
			, int width, int height, int heightFilmstripBase, boolean isDuringAnimation) {
		Bitmap bitmap = getBitmap(ID_INTERNAL_BITMAP_DELETECROSS, context);
    	if(bitmap != null) {
    		int incX = 0;	
    		int incY = 0;
    		int iconW = bitmap.getWidth();
    		int iconH = bitmap.getHeight();
    		float scaleFactor = 1;
    		mDeleteIconMatrix.reset();

    		switch(mLayoutFlag) {
		    	case 10:
		    		if(isDuringAnimation) {
		    			// During an animation the cross grows by 50/35 (about 1.43) and is
		    			// centered with that size: width 100 and a 35 px icon give incX = 25.
		    			scaleFactor = 50f / 35;
		    			mDeleteIconMatrix.setScale(scaleFactor, scaleFactor);
		    		}
		    		incY = (int) ((height 		- iconH*scaleFactor) / 2.0f);
		    		incX = (int) ((width		- iconW*scaleFactor) / 2.0f);
		    		break;
		    	case 20:   
		    		if(isDuringAnimation) {
		    			scaleFactor = 60.0f / 51;
		    			mDeleteIconMatrix.setScale(scaleFactor, scaleFactor);
		    			incY = (int) ((heightFilmstripBase  - iconH*scaleFactor) / 2.0f);
		    		} else {
		    			scaleFactor = 1;
		    			// Centers the icon on where the middle of the filmstrip base height lands
		    			// after the 0.85 scale about height/2: y maps to 0.15*height/2 + 0.85*y,
		    			// and subtracting half the icon height gives this formula.
		    			incY = Math.round(((height*(1.0f - 0.85f) + heightFilmstripBase*0.85f - iconH)) / 2.0f);
		    		}
		    		incX = (int) ((width	- iconW*scaleFactor) / 2.0f);
		    		break;
    		}
    		// For layouts other than 10 and 20 both offsets stay 0, so the cross is drawn at the
    		// top left, unscaled.
    		mDeleteIconMatrix.postTranslate(incX, incY);
    		canvas.drawBitmap(bitmap, mDeleteIconMatrix, null);	
    	}
	}
	
	/**
	 * Draws its whole bitmap stretched into the view-sized rect from getBitmapDrawDes, ignoring
	 * bounds, alpha and color filters.
	 */
	private class FastBitmapDrawable extends Drawable {
		 private Bitmap mBitmap;

	        private int mBitmapWidth;
	        private int mBitmapHeight;

	        public FastBitmapDrawable(Bitmap b) {
	            setBitmap(b);
	        }

	        /**
	         * With a null bitmap the intrinsic and minimum sizes become 0 and draw paints nothing.
	         */
	        public void setBitmap(Bitmap b) {
	            mBitmap = b;
	            if (mBitmap != null) {
	                mBitmapWidth = mBitmap.getWidth();
	                mBitmapHeight = mBitmap.getHeight();
	            } else {
	                mBitmapWidth = mBitmapHeight = 0;
	            }
	        }
	         
	        public Bitmap getBitmap() {
	        	return mBitmap;
	        }
	        @Override
	        public void draw(Canvas canvas) {
	            if (mBitmap != null) {
	                canvas.drawBitmap(mBitmap, null, getBitmapDrawDes(), null);
	            }
	        }

	        @Override
	        public void setAlpha(int alpha) {
	        }

	        @Override
	        public void setColorFilter(ColorFilter cf) {
	        }

	        @Override
	        public int getOpacity() {
	            return PixelFormat.TRANSLUCENT;
	        }

	        @Override
	        public int getIntrinsicWidth() {
	            return mBitmapWidth;
	        }

	        @Override
	        public int getIntrinsicHeight() {
	            return mBitmapHeight;
	        }

	        @Override
	        public int getMinimumWidth() {
	            return mBitmapWidth;
	        }

	        @Override
	        public int getMinimumHeight() {
	            return mBitmapHeight;
	        }
	}

	private int mBitmapDrawableIdx = 0;
	private FastBitmapDrawable[] mFastBitmapDrawables = new FastBitmapDrawable[2];
	/**
	 * Two drawables are used in turn: the one handed out last loses its bitmap, and the other slot
	 * gets the new one. From index 0 the first call creates slot 1, the second clears slot 1 and
	 * creates slot 0, the third clears slot 0 and reuses slot 1. Each call so returns a different
	 * object from the one most recently handed out.
	 */
	private FastBitmapDrawable getFastBitmapDrawable(Bitmap bitmap) {
		if(mFastBitmapDrawables[mBitmapDrawableIdx] != null)
			mFastBitmapDrawables[mBitmapDrawableIdx].setBitmap(null);
			
		++mBitmapDrawableIdx;
		if(mBitmapDrawableIdx >= mFastBitmapDrawables.length)
			mBitmapDrawableIdx = 0;
	
		FastBitmapDrawable currentDrawable = mFastBitmapDrawables[mBitmapDrawableIdx];
		if(currentDrawable == null) {
			currentDrawable = new FastBitmapDrawable(bitmap);
			mFastBitmapDrawables[mBitmapDrawableIdx] = currentDrawable;
		} else {
			currentDrawable.setBitmap(bitmap);
		}
		
		return currentDrawable;
	}
	
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// While MainActivity.sStopCBBitmap is true the call is ignored and the previous drawable
		// stays shown.
		if(!MainActivity.sStopCBBitmap) {
			FastBitmapDrawable useDr = getFastBitmapDrawable(bitmap);
			switch(mLayoutFlag) {  
				case 10:
					setImageDrawableWithoutRelayout(useDr);
					break;
				default:
					setImageDrawable(useDr);
					break;
			}
		}
	}
	
	/**
	 * Returns null when the drawable is missing or is not a FastBitmapDrawable, for example after
	 * a recycled bitmap cleared it in onDraw.
	 */
	public Bitmap getBitmap() {
		Drawable d = getDrawable();
		if(d != null && d instanceof FastBitmapDrawable) {
			FastBitmapDrawable fbd = (FastBitmapDrawable) d;
			return fbd.getBitmap();
		}
		return null;
	}

	/** The platform's relayout-free drawable setter is gone: the drawable is set the plain way. */
	private void setImageDrawableWithoutRelayout(Drawable drawable) {
		setImageDrawable(drawable);
	}
}
