/*
 * Records a pen stroke as an android Path built from touch points. When interpolation is
 * requested, it places stamp Elements along the path every PARAM units of length. startPath opens
 * the stroke, or the first updatePath or stopPath call does so on an empty stroke. updatePath adds
 * quadratic or cubic segments, and stopPath pins the final point. setInterpolationParam supplies
 * the stroke and resource sizes used for sampling, the shader matrix and the padded box, which
 * getAABB computes once and caches.
 */
package com.htc.lucy.pen;

import android.util.Log;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.renderscript.Float2;

import java.util.ArrayList;
import java.util.List;

/**
 * It's similar to Path in android.graphics.Path, also records and manages
 * information of elements list and path objects.
 */
public class HtcPath
{
	private Path mPath = null;
	private List<Float2> mPosList = null;
	private List<Element> mElements = null;
	private float mScale = 1;
	private HtcPenProperty mPenProp = null;
	private PathMeasure mMeasure = new PathMeasure();
	/**
	 * Index of the next sample along the path; incremental interpolation resumes here so earlier
	 * stamps are not added twice.
	 */
	private int start = 0;
	private float strokeW = 1;
	private float strokeH = 1;
	private float resRot = 0;
	private float resW = 1;
	private float resH = 1;
	/**
	 * Evaluates to 0.2 from the initial strokeW; setInterpolationParam later clamps PARAM to at
	 * least 2.
	 */
	private float PARAM = strokeW * 0.2f;
	public int TOUCH_TOLERANCE = 0;
    private int mOrientation = 1;
    private float mTouchScale = 1.0f;
    
    Rect mAABB = null;

	public HtcPath(HtcPenProperty penProp, float scale)
	{
		mPath = new Path();
		mPosList = new ArrayList<Float2>();
		mPenProp = penProp;
		mElements = new ArrayList<Element>();
		mScale = scale;
	}

	public HtcPath(HtcPenProperty penProp, float scale, int orientation)
	{
		mPath = new Path();
		mPosList = new ArrayList<Float2>();
		mPenProp = penProp;
		mElements = new ArrayList<Element>();
		mScale = scale;
		mOrientation = orientation;
	}

	public int getOrientation()
	{
		return mOrientation;
	}

	public void startPath(float x, float y)
	{
		mPath.moveTo(x, y);
		Float2 center = new Float2(x, y);
		// Skipping the modulo when resRot is 0 avoids a NaN rotation.
		float rand = (resRot != 0) ? PenUtil.rand() % resRot : 0;
		mElements.add(new Element(center, getTouchScale(), rand));
		start++;
	}

	public boolean updatePath(float x, float y, Float2 pos, boolean binterpolation)
	{
		boolean bret = false;
		
		// On an empty stroke, the first stamp is placed at the previous point pos.
		if(mElements.isEmpty())
		{
			startPath(pos.x, pos.y);
		}
        
		float dx = Math.abs(x - pos.x);
		float dy = Math.abs(y - pos.y);

		Float2 newPos = new Float2(0, 0);
		// With TOUCH_TOLERANCE at its default 0 this test passes for every point.
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE)
		{
			// Midpoint smoothing: the previous point is the control and the curve ends halfway to
			// the new one, so pos (0,0) and (10,4) give a quad ending at (5,2).
			newPos.x = (pos.x + x) / 2;
			newPos.y = (pos.y + y) / 2;

			mPath.quadTo(pos.x, pos.y, newPos.x, newPos.y);
			mPosList.add(newPos);
			
			if(binterpolation)
			{
				doInterpolation(newPos);		
			}
			
			bret = true;			
		}		
		return bret;
	}

	public void updatePath(float cx1, float cy1, float cx2, float cy2, float x, float y, boolean binterpolation)
	{
		mPath.cubicTo(cx1,cy1,cx2,cy2,x,y);
		
		if(binterpolation)
		{
			doInterpolation(null);
		}
	}

	public void stopPath(float x, float y, boolean binterpolation)
	{		
		if(mElements.isEmpty())
		{
			startPath(x, y);
		}
		
		// Last point
		mPath.setLastPoint(x, y);
		// Also recorded in mPosList, so a single tap leaves one position for getAABB to box.
		Float2 pos = new Float2(x, y);
		mPosList.add(pos);
		
		if(binterpolation)
		{
			doInterpolation(pos);				
		}			
	}

	public void setInterpolationParam(float sw, float sh, float rw, float rh,
			float rrot, float param)
	{
		strokeW = sw;
		strokeH = sh;
		resRot = rrot;
		resW = rw;
		resH = rh;
		PARAM = param < 2.0f ? 2.0f : param;
	}

	public void doInterpolation()
	{
		// Full re-sample from length 0, replacing every earlier stamp.
		start = 0;
		mElements.clear();
		doInterpolation(null);
	}

	private void doInterpolation(Float2 touchPoint)
	{		
		mMeasure.setPath(mPath, false);

		float[] pos = new float[2];
		float[] tan = new float[2];
		Float2 newPoint = null;
		
		// Sample count: a length of 9 with PARAM 2 gives 5 samples, at 0, 2, 4, 6 and 8.
		int end = (int)Math.ceil(mMeasure.getLength() / PARAM);

		for (int i = start; i < end; i++)
		{
			// get an array pos
			mMeasure.getPosTan(i*PARAM, pos, tan);

			if(pos != null)
			{
				newPoint = new Float2(pos[0], pos[1]);
			}
			else
			{
				if (touchPoint != null)			
				{
					newPoint = new Float2(touchPoint.x, touchPoint.y);
					Log.w("HtcPath","doInterpoltion():Miss interpolation point");
				}
				else if(touchPoint == null)
				{
					Log.w("HtcPath","doInterpoltion():Miss touch point");
					continue;
				}
			}
			float rand = (resRot == 0) ? 0 : (PenUtil.rand() % resRot);
			mElements.add(new Element(newPoint, getTouchScale(), rand));			
		}

		// Only the length added since this call is sampled next time.
		start = end;		
	}
	
	public void setTouchScale(float ratio)
	{
		mTouchScale = ratio;
	}
	
	public float getTouchScale()
	{
		return mTouchScale;
	}

	public Matrix calShaderMatrix(Float2 pos, float scale, float rotation, float touchScale)
	{
		// Calculate shader matrix
		Matrix m = new Matrix();
		// Scales the resW by resH resource to the stroke size about its centre; with resW 100,
		// strokeW 20 and both scales 1 it shrinks to 0.2 and spans 40 to 60.
		m.setScale(strokeW * scale * touchScale / resW, strokeH * scale * touchScale / resH, resW/2, resH/2);
		// Moves the scaled stamp so its top-left lands on the scaled position; in the example
		// above it now spans pos.x to pos.x+20.
		m.postTranslate(pos.x * scale + (strokeW * scale * touchScale - resW)/2, pos.y * scale + (strokeH * scale * touchScale - resH) / 2);
		// Rotates about the stamp's centre.
		m.postRotate(rotation, pos.x * scale + strokeW * scale * touchScale / 2, pos.y * scale + strokeH * scale * touchScale / 2);
		return m;
	}

	public Path getPath(float scale)
	{
		Path path ;
        // At scale 1 the stored Path itself is returned rather than a copy.
        if (scale == 1) 
        {
        	path = mPath;
        }
        else
        {
        	path = new Path();

        	// scale a copy of the path
        	Matrix matrix = new Matrix();
        	
        	matrix.setScale(scale, scale);
        	
        	path.addPath(mPath);
        	path.transform(matrix);
        }
        return path;
	}
	
	public List<Element> getElementList()
	{
		return mElements;
	}

	public HtcPenProperty getPenProp()
	{
		return mPenProp;
	}

	public float getPathLength()
	{
		mMeasure.setPath(mPath, false);
		return mMeasure.getLength();
	}

	public Rect getAABB()
	{	
		Rect rect;
		
		// Cached after the first call, so segments added later do not enlarge it.
		if(mAABB != null)
		{
			rect = mAABB;
		}
		else
		{
			// Calculate the bounding box
			RectF bounds = new RectF();
			// A single recorded position gives a zero-size box at that point.
			if(mPosList.size()==1)
			{
				bounds.left = mPosList.get(0).x;
				bounds.top = mPosList.get(0).y;
				bounds.right = mPosList.get(0).x;
				bounds.bottom = mPosList.get(0).y;
			}
			else
			{
				mPath.computeBounds(bounds, true);
			}
						
			// Extend the bounding box by the stroke size
			mAABB = new Rect((int)Math.floor(bounds.left-(strokeW)), 
					(int)Math.floor(bounds.top-(strokeH)),  
					(int)Math.floor(bounds.right+(strokeW)), 
					(int)Math.floor(bounds.bottom+(strokeH)));
			
			rect = mAABB;
		}

		return rect;
	}	
}
