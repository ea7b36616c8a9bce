/*
 * Supplies filmstrip views for the upload editor from the image list left in Constants.temp, which
 * the constructor wraps and then clears so it is taken only once. Each view's width is derived
 * from the image's stored size, read without decoding pixels and swapped for images rotated by 90
 * or 270 degrees, scaled to the filmstrip height. Pick, delete, bitmap and URI features of the
 * base adapter are stubs returning fixed values.
 */
package com.htc.album.uploadEditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumMapper;
import com.htc.album.Constants;
import com.htc.album.ImageManager;
import com.htc.album.ImageManager.IImage;
import com.htc.album.ImageManager.IImageList;
import com.htc.album.ImageManager.Image;
import com.htc.album.ImageWithCheckBox;
import com.htc.album.LayoutConstants;
import com.htc.album.util.BitmapUtil;
import com.htc.album.util.MapperHelper;
import com.htc.album.util.PhotosAdapter;
import com.htc.album.util.ViewGetter4ImageList;
import com.htc.album.widget.AlbumGallery;

import java.util.ArrayList;
import java.util.HashMap;

public class EditorAdapter extends PhotosAdapter<IImage, ImageWithCheckBox> {
    /**
     * Null if Constants.temp was null at construction, and again after releaseResource.
     */
    private IImageList mList;

    public EditorAdapter(Context context, int cacheSize) {
        super(context, cacheSize, "Editor");
        // List is will be assigned from Constants.temp
        if(Constants.temp != null) {
            mList = ImageManager.instance().createNonCursorList(Constants.temp);
            Constants.temp = null;
        }

        mMapper = new AlbumMapper(mContext);
        // The view getter receives mList even when it is null.
        mViewGetter = new ViewGetter4ImageList(mContext, mList, mCacheSize, mMapper, 20);
    };

    public IImageList getImageList() {
        return mList;
    }

    @Override
    public boolean isItemPicked(int index) {
        return false;
    }

    @Override
    public void releaseResource() {
        if(mViewGetter != null) {
            mViewGetter.release();
        }
        if (mList != null) {
            mList.deactivate();
            mList.closeCursor();
        }
        mViewGetter = null;
        mList = null;
    }

    public int getCount() {
        int nCount = 0;
        if (mList != null){
            nCount = mList.getCount();
        }
        return nCount;
    }

    /**
     * Calls mList with no null check, unlike getCount.
     */
    public IImage getItem(int position) {
        return mList.getImageAt(position);
    }

    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public void onConfigChange(int newScreenWidth, int newScreenHeight) {
        
    }

    /**
     * Sizes the cached view for this position: its width comes from the image's dimensions scaled
     * to the filmstrip height.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mViewGetter == null ) {
            return null;
        }
        ImageWithCheckBox imageView = mViewGetter.get(position);
        IImage image = mList.getImageAt(position);
        Options options = new Options();
        // Only the dimensions are read into options.outWidth and outHeight; no bitmap is
        // allocated.
        options.inJustDecodeBounds = true;
        String path =image.getDataPath(); 
        // Content URIs are not file paths, so they are read through a file descriptor instead.
        if (null != path && path.startsWith("content")) {
            // This image path is from share.we can't get real path.
            BitmapUtil.decodeFileDescriptor(mContext, image.getDataPath(), options);
        } else {
            BitmapFactory.decodeFile(image.getDataPath(), options);
        }
        int []size;
        // For 90 or 270 degrees the sides are swapped: a 4000 by 3000 image rotated 90 degrees is
        // passed as width 3000, height 4000.
        if (image instanceof Image && ((Image) image).getDegreesRotated() % 180 != 0 ) {
            size = MapperHelper.countNewSize(options.outHeight, options.outWidth,
                    LayoutConstants.HEIGHT_FILMSTRIP);
        }
        else {
            size = MapperHelper.countNewSize(options.outWidth, options.outHeight,
                    LayoutConstants.HEIGHT_FILMSTRIP);
        }
        // The width comes from size[0], and the height is WRAP_CONTENT.
        imageView.setLayoutParams(new AlbumGallery.LayoutParams(size[0], AlbumGallery.LayoutParams.WRAP_CONTENT));
        return imageView;
    }
    @Override
    public void onScrollEnd() {

    }
    @Override
    public void onDestroy() {

    }
    /**
     * The editor has no DRM, bitmap, bucket, pick or removal support; these members return false,
     * null or nothing.
     */
    public boolean isDrm(int pos) {
        return false;
    }
    @Override
    public Bitmap getBitmap(int position) {
        return null;
    }
    public HashMap<String, String> getBucketIds() {
        return null;
    }
    @Override
    public ArrayList<Integer> getPickList() {
        return null;
    }
    @Override
    public Uri getUri(int pos) {
        return null;
    }
    public void removeElementAt(int pos) {
        
    }
    @Override
    public void removeElements(ArrayList<Integer> pos) {
        
    }
    @Override
    public void setPickMode(int mode) {
        
    }
    @Override
    public void storePickIndex(int pos, boolean isInit, boolean isSelectAll) {
        
    }

}
