/*
 * Runs HtcPenDrawView.reduceAABB on a pixel buffer off the UI thread. It then hands the rectangle
 * for the group to the view and releases the view's action lock. The view is held weakly, and each
 * step returns early if the view is gone.
 */
package com.htc.lucy.pen;

import android.graphics.Rect;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.nio.IntBuffer;

/** AsyncTask to reduce AABB */
class BoundReductionTask extends AsyncTask<Integer, Void, Rect>
{		
	private WeakReference<HtcPenDrawView> mRef = null;   
	private IntBuffer mBuffer;
	private int mWidth;
	private int mHeight;
	private int mGroupId = -1;
	
	public BoundReductionTask(HtcPenDrawView penDrawView, IntBuffer buffer, int width, int height)
	{			
		mRef = new WeakReference<HtcPenDrawView>(penDrawView);
		mBuffer = buffer;
		mWidth = width;
		mHeight = height;	
	}
    
	@Override
	protected Rect doInBackground(Integer... groupid) 
	{		
		// The group id comes from the first execute argument.
		mGroupId = groupid[0];
		HtcPenDrawView view = mRef.get();
		if (view == null) return null;
		Rect reducedAABB = view.reduceAABB(mBuffer, mWidth, mHeight, false);				
		return reducedAABB;
	}

	@Override
	protected void onPostExecute(Rect result) 
	{		
		HtcPenDrawView view = mRef.get();
		if (view == null) return;
		view.setReducedAABB(mGroupId, result);	
		view.setActionLock(false);
	}
}
