/*
 * Moves a cursor over a list the caller supplies: mTo counts the actions in effect and mFrom is
 * the floor that undo may not reach. IActionMgr must run first to bind the list. Adding drops
 * every entry at or past mTo before appending. Undo steps mTo back inside the mMaxStep window, and
 * redo steps it forward up to the list size.
 */
package com.htc.lucy.pen;

import android.util.Log;
import android.os.Message;

import java.util.ArrayList;

/**
 * This is for undo/redo
 *
 */
public class ActionMgr<T>
{
	int mFrom = 0;
	int mTo = 0;
	int mMaxStep = 0;
	boolean mIsCanRedo = false;
	boolean mIsCanUndo = false;
	ArrayList<T> mActions = null;

	
	public void IActionMgr(int iMaxStep, ArrayList<T> actions)
	{
		mMaxStep = iMaxStep;
		mActions = actions;
		// Starts with every existing action applied; a list of 3 gives mFrom 2 and mTo 3, so undo
		// is refused until something is added.
		mFrom = actions.size()-1;
		mTo = actions.size();
		Log.i("Action", "mFrom/mTo"+mTo);
	}

	
	public int IAddAnAction(T element)
	{
		int index = -2;
	
		int maxIndex = mActions.size()-1;
		int removeNum = 0;
		
		Message msg = new Message();
		msg.what = 0;	
		// Removing from the top down keeps the lower indices valid while the undone entries are
		// discarded.
		for(int i = maxIndex; i >= mTo; i--)
		{
			msg.obj = mActions.get(i);
			
			mActions.remove(i);
			removeNum++;
			
			Log.i("Action", "i:"+i);
		}
		
		if(element != null)
		{
			mActions.add(element);
			if(removeNum>0)
			{
				if(maxIndex-mMaxStep<mFrom) mFrom = mFrom;
				else
				{				
					mFrom = maxIndex-mMaxStep;
				}
			}
			mTo = mActions.size();

			Log.i("Action", "mFrom/mTo"+mFrom+"/"+mTo);
			// Returns the new list size, or -2 for a null element, in which case the redo entries
			// are still dropped.
			index = mTo;
		}
       
		return index;
	}
    
	
	public int IUndoAnAction()
	{
		int index = -1;

		if(mActions.size()-mTo<mMaxStep && mTo-1>mFrom) 
		{
			mTo--;
			mTo = (mTo >= 0) ? mTo : 0;
		}
		else 
		{
			mIsCanUndo = false;
			Log.i("Action", "Cannot undo an action.");
		}
		index = mTo;
		return index;
	}

	
	public int IRedoAnAction()
	{
		int index = -1;
        
		if(mTo<mActions.size()) 
		{
			mTo++;
		}
		else 
		{
			mIsCanRedo = false;
			Log.i("Action", "Cannot redo an action.");
		}
		index =  mTo;
		return index;
	}
	
	
	public ArrayList<T> IGetActions()
	{
		return mActions;
	}
}
