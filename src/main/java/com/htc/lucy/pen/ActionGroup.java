/*
 * Keeps a region that grows as the union of the bounding rectangles of stroke paths, along with
 * the input orientation of the latest addition and a modified flag. Paths are merged one at a
 * time, or a whole group is merged in. reducedRect can later replace the region with a tighter
 * rectangle. duplicate gives an independent copy.
 */
package com.htc.lucy.pen;

import android.graphics.Rect;
import android.graphics.Region;

/**
 * ActionGroup class keeps the union of the bounding boxes of the actions it contains.
 */
class ActionGroup
{
	/**
	 * Stays null after the no-argument constructor or a null path, so addAnAction, addAGroup,
	 * getRect and reducedRect need a region to exist first.
	 */
	private Region region = null;
	private boolean mIsModified = false;
	private int mInputOrientation = 1;

	public ActionGroup()
	{
	}

	
	public ActionGroup(HtcPath htcPath, int orientation)
	{
		if(htcPath != null) 
		{
			mInputOrientation = orientation;
			Rect r = htcPath.getAABB();			
			r.left = r.left;
			r.top = r.top;
			r.right = r.right;
			r.bottom = r.bottom;			
			region = new Region(r);
		}
	}

	
	public int getInputOrientation()
	{
		return mInputOrientation;
	}

	
	public void setIsModified(boolean bSwitch)
	{
		mIsModified = bSwitch;
	}

	
	public boolean isModified()
	{
		return mIsModified;
	}

	
	public boolean addAnAction(HtcPath htcPath, int orientation)
	{
		boolean bRet = false;

		mInputOrientation = orientation;
		Rect r = htcPath.getAABB();
		r.left = r.left;
		r.top = r.top;
		r.right = r.right;
		r.bottom = r.bottom;

		// Region.op reports whether the resulting region is non-empty, and that is what is
		// returned.
		bRet = region.op(r, Region.Op.UNION);
		return bRet;
	}
	
	boolean addAGroup(ActionGroup actionGrp, int orientation)
	{
		boolean bRet = false;

		bRet = true;
		mInputOrientation = orientation;
		if(bRet)
		{
			// Only the other group's bounding rectangle is merged, so a non-rectangular union
			// there arrives here as its box.
			region.op(actionGrp.region.getBounds(), Region.Op.UNION);
		}
		return bRet;
	}

	public Rect getRect()
	{
		return region.getBounds();
	}
	
	public void reducedRect(Rect reducedR)
	{
		region.set(reducedR);
	}
	
	
	public ActionGroup duplicate()
	{
		ActionGroup actionGroup = new ActionGroup();
		// A separate Region keeps later unions on either group from affecting the other; the
		// modified flag is not copied, so the copy starts unmodified.
		actionGroup.region = new Region(region);
		actionGroup.mInputOrientation = mInputOrientation;
		return actionGroup;
	}
};
