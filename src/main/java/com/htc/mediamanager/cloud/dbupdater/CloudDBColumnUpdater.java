package com.htc.mediamanager.cloud.dbupdater;

import android.content.ContentResolver;
import android.content.Context;

/**
 * Base class of the updaters that fill a column of the cloud DB.
 */
public abstract class CloudDBColumnUpdater<T> {
	protected Context mContext;
	protected ContentResolver mContentResolver;
	/**
	 * The resolver is taken once here, and subclasses use mContentResolver for all queries and
	 * batches.
	 */
	public CloudDBColumnUpdater(Context context){
		mContext = context;
		mContentResolver = mContext.getContentResolver();
	}
}
