/*
 * Supplies a fixed array of cached online photos and the views that show them to the generic view
 * getter base. The count and positions come from the array length, and an element is read straight
 * by index. A loading image is decoded once in the constructor and substituted in onCallBack when
 * no bitmap arrives. Deletion does nothing, and grey placeholders are built lazily and dropped in
 * release.
 */
package com.htc.album.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.htc.album.ImageWithCheckBox;
import com.htc.album.LayoutConstants;
import com.htc.album.MainActivity;
import com.htc.album.R;
import com.htc.album.onlineItem.CachePhoto;
import com.htc.album.widget.AlbumGallery;

public class ViewGetter4OnlinePhoto extends AbstractViewGetter<CachePhoto, ImageWithCheckBox> {

    protected Bitmap mGirdDefault ;
    protected Bitmap mFS ;

    private CachePhoto[] mPhotos = null;
    private Bitmap loading;



    /**
     * photos must be non-null, because getCount reads its length.
     */
    public ViewGetter4OnlinePhoto(Context context, CachePhoto[] photos, int cacheSize, AbstractAlbumMapper<CachePhoto> mapper,int layoutMode) {
        super(context, cacheSize, mapper, layoutMode);
        mPhotos = photos;
        loading = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.loading);
    }

    @Override
    public int getCount() {

        return mPhotos.length;
    }



    @Override
    protected CachePhoto getElement(int index) {
        return mPhotos[index];
    }



    @Override
    protected int getLastPosition() {

        // An empty array gives start 0 and last -1.
        return getCount() - 1;
    }



    @Override
    protected int getStartPosition() {
        return 0;
    }



    @Override
    protected ImageWithCheckBox getNewView(int nouse) {
        ImageWithCheckBox v = null;

        // For layout 40 this returns null, which makeDefaultView tolerates through its null check.
        if (mLayoutFlag == 40) {
            // layout 40 gets no view
        } else {
            v = new ImageWithCheckBox(mContext,mLayoutFlag);

            if (mLayoutFlag == 20) {
                v.setScaleType(ImageWithCheckBox.ScaleType.FIT_XY);
                // The filmstrip view is given the width WIDTH_VIDEO and wraps its content's height
                // inside the gallery.
                v.setLayoutParams(new AlbumGallery.LayoutParams(LayoutConstants.WIDTH_VIDEO, ViewGroup.LayoutParams.WRAP_CONTENT));
            }else if(mLayoutFlag == 10) {
                v.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
        return v;
    }



    @Override
    protected void makeDefaultView(ImageWithCheckBox view, Bitmap bitmap) {
        if(view == null)return;

        view.setImageBitmap(bitmap);
    }



    @Override
    protected void onCallBack(int position, ImageWithCheckBox view, Bitmap requestBitmap) {
        // A missing bitmap is replaced by the loading image before it is handed to the activity.
        if(requestBitmap == null)requestBitmap = loading;

        // Only a MainActivity host receives the bitmap; any other context drops it.
        if(mContext instanceof MainActivity){
            ((MainActivity)mContext).onViewItemPrepared(position, view, requestBitmap);
        }

    }



    @Override
    protected Bitmap getDefaultBitmap(int index) {
        // plain grey placeholder, created once per layout
        switch(mLayoutFlag){
        // As in case 25 of the image-list getter, layout 25 falls through and shares the grid
        // placeholder.
        case 25:
            Bitmap gd = null;
        case 10:
            if(mGirdDefault == null){
                gd = null;
                // RGB_565 has no alpha channel, so the grey fill covers the whole square.
                gd = Bitmap.createBitmap(
                                         LayoutConstants.HEIGHT_GRID,
                                         LayoutConstants.HEIGHT_GRID, Bitmap.Config.RGB_565);
                gd.eraseColor(Color.rgb(191, 191, 191));
                mGirdDefault = gd;
            }
            return mGirdDefault;

        case 20:
            if(mFS == null){
                gd = null;
                // Rows below HEIGHT_FILMSTRIP are left unpainted and keep their zero pixels, which
                // this config shows as black.
                gd = Bitmap.createBitmap(
                                         10,
                                         LayoutConstants.HEIGHT_FILMSTRIP+LayoutConstants.HEIGHT_REFLECTION, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(gd);
                Paint bg = new Paint();
                bg.setColor(Color.rgb(191,191,191));
                canvas.drawRect(0, 0, 10, LayoutConstants.HEIGHT_FILMSTRIP, bg);
                mFS = gd;
            }
            return mFS;

            default:
                break;
        }
        return null;
    }



    /**
     * Nothing is removed and no cache is cleared; the arguments are ignored.
     */
    @Override
    public void deleteItems(int[] imageIds, int[] videoIds, int[] drmImageIds, int[] drmVideoIds, boolean deleteCache) {

    }

    @Override
    protected void onViewRemove(Integer position, ImageWithCheckBox view) {
        // Clears the bitmap, drawable, tag and check state so that a reused view shows nothing of
        // its previous item.
        if(view != null){
            view.setImageBitmap(null);
            view.setImageDrawable(null);
            view.setTag(null);
            if(view instanceof ImageWithCheckBox){
                view.resetState();
            }
            view.invalidate();
        }
    }

    public void release()
    {
        // After the base release, the placeholders are dropped so they would be rebuilt on demand;
        // the loading bitmap stays held.
        super.release();
        if(mGirdDefault != null){
            mGirdDefault = null;
        }
        if(mFS != null){
            mFS = null;
        }
    }

}
