/*
 * Base for mappers that turn an item of type F into a Bitmap. It holds the context, maximum size
 * and layout flag set through setters, plus the reflection background colour read from resources
 * at construction.
 */
package com.htc.album.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.htc.album.R;

public abstract class AbstractAlbumMapper <F> {

	protected Context mContext;
	
	protected int mMaxWidth;
	protected int mMaxHeight;
	protected int mReflectionBkg;
	protected int mLayoutFlag;
	
	public AbstractAlbumMapper(Context context) {
		this.mContext = context;
		this.mReflectionBkg = context.getResources().getColor(R.color.reflection_bkg);
	}
	
	public abstract Bitmap transform(int placeHolder, F item);
	
	public abstract void pauseThumbnailCreation(boolean flag);
	
	public void setViewMode(int flag) {
		this.mLayoutFlag = flag;
	}
	
	public void setMaxHeight(int height) {
		this.mMaxHeight = height;
	}
	
	public void setMaxWidth(int width) {
		this.mMaxWidth = width;
	}
}
