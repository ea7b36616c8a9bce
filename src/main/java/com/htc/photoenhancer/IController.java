/*
 * Gives controllers a string key and a reference count: acquireReference runs its runnable when
 * the count goes from 0 to 1, and releaseReference runs its runnable when the count falls back to
 * 0, both under the object's lock.
 */
package com.htc.photoenhancer;

import android.util.Log;

public interface IController {
	abstract class ControllerImpl implements IController {
		private String mKey;
		private int mReferenceCount;

	    public ControllerImpl() {
	    	mReferenceCount = 0;
	    }

	    public String getKey() {
			return mKey;
		}
		public void setKey(String key) {
			this.mKey = key;
		}

	    public void acquireReference(Runnable runnable) {
	    	synchronized(this) {
	    		// A count driven negative by extra releases is reset, so the next acquire still
	    		// runs the first-use runnable.
	    		if (mReferenceCount < 0) {
		    		Log.w("ControllerImpl", "acquireReference count: " + mReferenceCount);
		    		mReferenceCount = 0;
	    		}
		    	++mReferenceCount;
		    	Log.d("ControllerImpl", "acquireReference: " + mReferenceCount);
		    	if (mReferenceCount == 1) {
		    		if (runnable != null) {
		    			runnable.run();
		    		}
		    	}
	    	}
	    }

	    public void releaseReference(Runnable runnable) {
	    	synchronized(this) {
            	--mReferenceCount;
            	Log.d("ControllerImpl", "releaseReference: " + mReferenceCount);
            	// Unlike in acquireReference, the runnable here is not null-checked.
            	if (mReferenceCount == 0) {
            		runnable.run();
            	}
	    	}
	    }
	}
}
