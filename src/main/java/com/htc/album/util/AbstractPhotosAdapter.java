/*
 * Base adapter contract for photo lists whose items of type F are shown in views of type T.
 * Subclasses supply counts, cached views and bitmaps, URIs, pick state, prefetch and scroll hooks,
 * and size limits, while the protected fields hold the mapper, view getter, cache size and
 * category they share.
 */
package com.htc.album.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.BaseAdapter;

import com.htc.album.ImageWithCheckBox;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class AbstractPhotosAdapter <F, T extends View> extends BaseAdapter {

	protected AbstractAlbumMapper<F> mMapper;
	protected int mCacheSize;
	protected String mCatagory;
	protected int mLayoutFlag;
	protected Context mContext;
	protected AbstractViewGetter<F, T> mViewGetter = null;

	/**
	 * The body is empty, so none of the arguments are stored; the protected fields stay null or
	 * zero until a subclass sets them.
	 */
	public AbstractPhotosAdapter(Context context, int cacheSize, String catagory_name) {

	}
	
	public abstract int getCount();
	
	public abstract ArrayList<Integer> getPickList();
	public abstract void removeElements(ArrayList<Integer> positions);
	
	public abstract View getCachedView(int position);
	public abstract Bitmap getCachedBitmap(int position);
	
	public abstract Uri getUri(int position);
	public abstract Bitmap getBitmap(int position);
	
	public abstract boolean isItemPicked(int position);
	public abstract void storePickIndex(int position, boolean selected, boolean fullPhoto);
	public abstract void setPickMode(int layoutFlag);
	public abstract void releaseResource();
	public abstract void onDestroy();
	
	public abstract void setPrefetchEnable(boolean enable);
	public abstract void touch(int position);
	public abstract void onScrollEnd();
	public abstract void setFastPanddingHeight();
	public abstract void setDefaultMaxHeight();
	
	public abstract void setMaxWidth(int width);
	public abstract void setMaxHeight(int height);
	
	public abstract String getCatagory();
	
	public abstract void setChildLayoutFlag(int layoutFlag, int childFlag); 

	/**
	 * Receives the current pick list and a position-to-checkbox map, used to restore the layout
	 * after delete mode.
	 */
	public abstract void recoverUIFromDeleteMode(ArrayList<Integer> mPickList, HashMap<Integer, ImageWithCheckBox> checkBoxMap, AlbumLayoutInterface gridview);
}
