/*
 * Supplies an image list and the views that show its items to the generic view getter base. The
 * base asks for elements, the count and the start and last positions, and asks for new views and
 * placeholder bitmaps; when a bitmap is ready, onCallBack hands it to the hosting activity. The
 * two placeholder bitmaps are built lazily, kept in fields and dropped in release. setNewList
 * swaps the backing list, deactivating and closing the old one before activating the new one.
 */
package com.htc.album.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.widget.ImageView;

import com.htc.album.ImageManager.IImage;
import com.htc.album.ImageManager.IImageList;
import com.htc.album.ImageManager.ImageListUber;
import com.htc.album.ImageWithCheckBox;
import com.htc.album.LayoutConstants;
import com.htc.album.MainActivity;
import com.htc.album.uploadEditor.UploadEditorActivity;

public class ViewGetter4ImageList extends AbstractViewGetter<IImage, ImageWithCheckBox> {

    protected IImageList 			mList;
    protected Bitmap mGirdDefault ;
    protected Bitmap mFS ;



    public ViewGetter4ImageList(Context context, IImageList list, int cacheSize, AbstractAlbumMapper<IImage> mapper,int layout) {

        super(context, cacheSize,mapper,layout);
        this.mList = list;
        mGirdDefault = null;
        mFS = null;
    }

    private final String LOG_TAG = "ViewGetter4ImageList";
    /**
     * Wraps the base fetch so that any exception it throws is logged as warnings, one per stack
     * frame, instead of propagating; that index's fetch simply ends.
     */
    protected void onFetch(int index){

        try {
            super.onFetch(index);
        }catch (Exception ex){
            for(StackTraceElement temp : ex.getStackTrace()){

                Log.w(LOG_TAG,"Ex = " +temp.toString());
            }
        }
    }

    @Override
    protected IImage getElement(int index) {
        return mList.getImageAt(index);
    }

    @Override
    public int getCount() {

        return mList.getCount();
    }



    @Override
    protected int getLastPosition() {

        // A null list gives -1 for both positions; a list of 5 items gives the range 0 to 4, and
        // an empty list gives start 0 and last -1.
        return (mList == null ? -1 : (mList.getCount()-1));
    }



    @Override
    protected int getStartPosition() {

        return (mList == null ? -1 : 0);
    }



    @Override
    protected Bitmap getDefaultBitmap(int index) {
        // plain grey placeholder, created once per layout
        switch(mLayoutFlag){
        // Layout 25 has no code of its own and falls through into case 10, so it shares the grid
        // placeholder; gd is declared here but is in scope for the later cases of the same switch
        // block.
        case 25:
            Bitmap gd = null;
        case 10:
            if(mGirdDefault == null){
                gd = null;
                // A square of HEIGHT_GRID pixels per side in ARGB_4444, filled with grey 191.
                gd = Bitmap.createBitmap(
                                         LayoutConstants.HEIGHT_GRID,
                                         LayoutConstants.HEIGHT_GRID, Bitmap.Config.ARGB_4444);
                gd.eraseColor(Color.rgb(191, 191, 191));
                mGirdDefault = gd;
            }
            return mGirdDefault;

        case 20:
            // grey filmstrip area, reflection area left transparent
            if(mFS == null){
                gd = null;
                // Only 10 pixels wide; getNewView gives layout 20 the FIT_XY scale type, so the
                // strip is stretched to the view's size.
                gd = Bitmap.createBitmap(
                                         10,
                                         LayoutConstants.HEIGHT_FILMSTRIP+LayoutConstants.HEIGHT_REFLECTION, Bitmap.Config.ARGB_4444);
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
        // Any other layout gets no placeholder.
        return null;
    }



    @Override
    public void deleteItems(int[] imageIds, int[] videoIds, int[] drmImageIds, int[] drmVideoIds, boolean deleteCache) {

        // The cache is cleared and its maps checked before the list is changed, so nothing cached
        // for the old positions outlives the removal.
        clearCache();
        checkCacheMaps();
        try{
            // If the list refuses removal, an ImageListUber has its delete cancelled and the
            // message is logged; the deleteCache flag is not read here.
            mList.removeImages(imageIds, videoIds, drmImageIds, drmVideoIds);
        }catch(UnsupportedOperationException ex){
            if(mList instanceof ImageListUber)
              ((ImageListUber)mList).cancelDeleting();
            Log.e(LOG_TAG, ex.getMessage());
        }

        Log.d(LOG_TAG,"delete all complete");

    }

    public void setNewList(IImageList list){
        // A null argument leaves the current list in place.
        if(list == null)return;

        // The old list is deactivated and its cursor closed before the new list is activated; the
        // view cache is not cleared here.
        mList.deactivate();
        mList.closeCursor();
        mList = null;
        mList = list;
        mList.activate();

    }

    @Override
    public void changeViewMode(int viewMode, int cacheSize) {
        super.changeViewMode(viewMode,cacheSize);
    }



    @Override
    public void release()
    {
        super.release();
        // Dropping the references means the next getDefaultBitmap call builds new placeholders.
        if(mGirdDefault != null){
            mGirdDefault = null;
        }
        if(mFS != null){
            mFS = null;
        }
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

    /**
     * pos is not used; layout 20 stretches the image, layout 10 centre-crops it, and other layouts
     * keep the default scale type.
     */
    protected ImageWithCheckBox getNewView(int pos) {
        ImageWithCheckBox v = new ImageWithCheckBox(mContext, mLayoutFlag);
        if(mLayoutFlag == 20){
            v.setScaleType(ImageWithCheckBox.ScaleType.FIT_XY);
        } else if(mLayoutFlag == 10){
            v.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        return v;
    }

    @Override
    protected void makeDefaultView(ImageWithCheckBox view, Bitmap bitmap) {
        view.setImageBitmap(bitmap);
    }



    @Override
    protected void onCallBack(int position, ImageWithCheckBox view,
            Bitmap requestBitmap) {
        // The ready bitmap goes to whichever of the two activities hosts this getter; with any
        // other context it is dropped.
        if(mContext instanceof MainActivity){
            ((MainActivity)mContext).onViewItemPrepared(position, view, requestBitmap);
        } else if(mContext instanceof UploadEditorActivity){
            ((UploadEditorActivity)mContext).UIThreadWorker(view, requestBitmap);
        }

    }
}
