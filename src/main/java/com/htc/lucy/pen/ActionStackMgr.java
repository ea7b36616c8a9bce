/*
 * Owns an action list with a cursor mTo counting how many actions are in effect, and returns the
 * affected action on undo and redo. IActionStackMgr must be called first to create the list.
 * Adding discards the undone entries, then drops the oldest entry once the list holds mMaxStep+1,
 * which caps its length there.
 */
package com.htc.lucy.pen;

import android.util.Log;
import android.os.Handler;

import java.util.ArrayList;

/**
 * This is for undo/redo
 *
 */
public class ActionStackMgr<T>
{
	int mFrom = -1;
	int mTo = 0;
	int mMaxStep = 0;
	boolean mIsCanRedo = false;
	boolean mIsCanUndo = false;
	ArrayList<T> mActions = null;
	Handler mActionHandler = null;

	
	public void IActionStackMgr(int iMaxStep)
	{
		mMaxStep = iMaxStep;
		mActions = new ArrayList<T>();
    }

	
	public int IAddAnAction(T element)
	{
		// No path changes this value, so the method returns -1 every time.
		int index = -1;		
		IRefactActions();

		// Delete the oldest action
		if(mActions.size()>=mMaxStep+1)
		{
			// Index 0 is the oldest action, so the history slides forward by one.
			mFrom = 0;
			mActions.remove(mFrom);
		}

		mActions.add(element);
		mTo = mActions.size();

		return index;
	}

	
	public void IRefactActions()
	{
		int maxIndex = mActions.size()-1;
		
		// Delete invalid actions
		for(int i = maxIndex; i >= mTo; i--)
		{
			mActions.remove(i);
			Log.i("Action", "i:"+i);
		}

		// maxIndex still holds the size before trimming; with mFrom -1, maxIndex 5 and mMaxStep 3,
		// 6 > 3 gives mFrom 2.
		mFrom = (maxIndex-mFrom)>mMaxStep ? maxIndex-mMaxStep : mFrom;	
	}
    
	
	public T IUndoAnAction()
	{
		T action = null;
		int index = -1;
		
		if(mActions.size()-mTo<mMaxStep && mTo-1>mFrom) 
		{
			mTo--;
			mTo = (mTo >= 0) ? mTo : 0;
			index = mTo;
			// Returns the action left on top after undoing, not the one undone; with 3 actions and
			// mTo 3, undo sets mTo 2 and returns index 1, or null once mTo reaches 0.
			action = (index-1 >= 0) ? mActions.get(index-1) : null;
		}
		else 
		{			
			mIsCanUndo = false;
			Log.i("Action", "Cannot undo an action.");
		}
		
		return action;
	}

	
	public T IRedoAnAction()
	{
		T action = null;
        
		if(mTo<mActions.size())
		{
			mTo++;
			// After the increment, mTo-1 is the index of the action being re-applied.
			action = mActions.get(mTo-1);
		}
		else 
		{
			mIsCanRedo = false;
			Log.i("Action", "Cannot redo an action.");
		}

		return action;
	}

	
	public boolean IIsCanUndo()
	{
		boolean isCanUndo = false;
		if(mActions.size()-mTo<mMaxStep && mTo-1>mFrom)
			mIsCanUndo = true;
		else
		{
			mIsCanUndo = false;
			Log.i("Action", "Cannot undo an action.");
		}

		isCanUndo = mIsCanUndo;
		return isCanUndo;
	}

	
	public boolean IIsCanRedo()
	{
		boolean isCanRedo = false;
		if(mTo<mActions.size())
			mIsCanRedo = true;
		else
		{
			mIsCanRedo = false;
			Log.i("Action", "Cannot redo an action.");
		}

		isCanRedo = mIsCanRedo;
		return isCanRedo;
	}

	
	public T IGetCurrentAction()
	{
		T action = null;
		int index = -1;
		
		// The last action in effect, or null when mTo is 0.
		index = (mTo-1 >= 0) ? mTo-1 : -1;
		action = (index >= 0) ? mActions.get(index) : null;	
		
		return action;
	}
}
