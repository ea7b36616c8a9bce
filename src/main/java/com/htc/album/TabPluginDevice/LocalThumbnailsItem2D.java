/*
 * Displays one local media thumbnail as a grid cell, with badge flags on its indicator view
 * showing the item's properties. bindMedia copies the media item's type flags onto the indicator,
 * then passes the bitmap through setGalleryBitmapDrawable, which adds DRM and GIF flags taken from
 * the drawable before handing it to the base class. When the debug-view feature is on, init adds a
 * text label that onMeasure pins to the top-left corner and bindMedia fills with upload info.
 * removeFromParent also clears two playback-related children from the custom layer.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.widget.IndicatorImageLocal;
import com.htc.opensense2.widget.SimpleGridLayout;

public class LocalThumbnailsItem2D extends SimpleGridLayout<IndicatorImageLocal> {

    /**
     * Created only when CustFeatureItem.enableDebugView() is true at construction and null
     * otherwise, so every use checks for null.
     */
    private TextView mDebugServices = null;

    public LocalThumbnailsItem2D(Context context) {
        super(context);
        // Runs after the base constructor because init calls getContext, setContentDescription and
        // addView on this view.
        init(context);
    }

    @Override
    public IndicatorImageLocal createIndicatorImage(Context context) {
        return new IndicatorImageLocal(context);
    }

    /**
     * request custom layer which is used to render this layer after back image.
     * @return true for requesting custom layer.
     */
    @Override
    protected boolean requestCustomLayer() {
        return true;
    }

    @Override
    public void setFocused(boolean focused) {
        if (Constants.DEBUG) {
            Log.d("LocalThumbnailsItem2D", "[HTCAlbum][LocalThumbnailsItem2D][setFocused]: " + focused);
        }
        // Focus sets or clears the best-burst-shot and selfie-cover marks together, and one
        // invalidateIfDirty call follows both changes.
        if (mIndicatorView != null) {
            mIndicatorView.setIsBestBurstShot(focused);
            mIndicatorView.setIsSelfieCover(focused);
            mIndicatorView.invalidateIfDirty();
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mDebugServices != null) {
            // A spec of 0 is MeasureSpec.UNSPECIFIED, so the label takes its natural text size and
            // is then placed at (0,0) at that size, directly from onMeasure.
            mDebugServices.measure(0, 0);
            mDebugServices.layout(0, 0, mDebugServices.getMeasuredWidth(), mDebugServices.getMeasuredHeight());
        }
    }

    @Override
    public void bindMedia(Context context, int position, GalleryMedia localMedia, GalleryBitmapDrawable bitmapDrawable) {

        // A null media item leaves the cell's previous badges and bitmap in place.
        if (localMedia != null) {

            //update indicator frame from base view
            if (mIndicatorView != null) {
                mIndicatorView.setViewMode(VIEW_MODE);
                mIndicatorView.setIsCorrupt(localMedia.isCorrupted());
                mIndicatorView.setIsVideo(localMedia.isVideo());
                mIndicatorView.setIsBurstShot(localMedia.isBurstPhoto());
                mIndicatorView.setIsZoe(localMedia.isZoe()); // set zoe badge
                mIndicatorView.setIsPanoramaPlus(localMedia.isPanoramaPlus());
                mIndicatorView.setIsSlowMotion(localMedia.isSlowMotion());
                mIndicatorView.setIsGif(localMedia.isGif());
                mIndicatorView.setIs3DMacro(localMedia.is3DMacro());
                mIndicatorView.setIsSelfie(localMedia.isSelfie());
                mIndicatorView.setIsRawJpgWithDng(localMedia.isRawShot());
                mIndicatorView.setAccessTokenExpired(localMedia.isTokenExpired());
                // All badge flags are set before this single invalidateIfDirty call.
                mIndicatorView.invalidateIfDirty();
            }
            // This call goes through this class's override, so the drawable's DRM and GIF flags
            // are updated as well, with isUpdateUI set to true.
            setGalleryBitmapDrawable(bitmapDrawable, true);
            if (mDebugServices != null && localMedia != null) {
                mDebugServices.setText(CustFeatureItem.getUploadedToInfo(localMedia));
            }
        }
    }

    @Override
    public void removeFromParent() {
        // The base removal runs first, and only then is the custom layer cleaned up.
        super.removeFromParent();

        ViewGroup customLayer = super.getCustomLayer();
        if (customLayer != null) {
            // findViewById returns the first matching view, so each call removes at most one
            // image_last_screen child and one playback_texture_view child.
            View imgLast = customLayer.findViewById(R.id.image_last_screen);
            if (imgLast != null) {
                customLayer.removeView(imgLast);
            }
            imgLast = customLayer.findViewById(R.id.playback_texture_view);
            if (imgLast != null) {
                customLayer.removeView(imgLast);
            }
        }

    }
    private void init(Context context) {
        // The content description is set once per view and is not changed per bound item.
        setContentDescription(context.getString(R.string.gallery_accessibility_description_button));

        //For Debug Services
        if (CustFeatureItem.enableDebugView()) {
            // The label has black text on a white background and is added as a child of this grid.
            mDebugServices = new TextView(getContext());
            mDebugServices.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
            mDebugServices.setTextAppearance(getContext(), R.style.fixed_list_secondary_xxs);
            mDebugServices.setTextColor(getContext().getResources().getColor(android.R.color.black));
            addView(mDebugServices);
        }

    }

    @Override
    public void setGalleryBitmapDrawable(GalleryBitmapDrawable ic, boolean isUpdateUI) {
        // These flags come from the drawable rather than the media item. A null drawable leaves
        // them unchanged but is still passed to super.
        if (mIndicatorView != null && ic != null) {
            mIndicatorView.setIsDrm(ic.isDrm());
            mIndicatorView.setIsDrmStateSuccess(ic.isDrmStateSuccess());
            mIndicatorView.setIsGifPlayable(ic.isGifPlayable());
            mIndicatorView.invalidateIfDirty();
        }

        super.setGalleryBitmapDrawable(ic, isUpdateUI);
    }

}
