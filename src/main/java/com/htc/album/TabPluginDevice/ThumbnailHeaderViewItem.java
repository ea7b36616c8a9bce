/*
 * Builds the header row of a thumbnail list: a cropped thumbnail image with a selector highlight
 * kept above every other child, plus a bar holding mute and edit buttons. Bitmap changes come in
 * through onBitmapUpdate, onBitmapReleased and release, and all three go through
 * setGalleryBitmapDrawable. That method binds the new drawable, unbinds the old one, and shows a
 * corrupt placeholder for bad media. The orientation stored by onNotifyConfigurationChanged
 * chooses which play icon and which corrupt placeholder are shown.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustHtcStyleable;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.lib1.cc.widget.HtcImageButton;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ListItemUtil;

public class ThumbnailHeaderViewItem extends RelativeLayout {
    private ImageView mImageView = null;
    private ImageView mPlayIcon = null;
    private GalleryBitmapDrawable mDrawable = null;
    /**
     * Starts as landscape until onNotifyConfigurationChanged supplies a real orientation.
     */
    private int mConfigOrientation = Configuration.ORIENTATION_LANDSCAPE;
    private View mUpperHighlightView = null;
    private boolean mIsCorrupt = false;
    private RelativeLayout mZeroBar =null;
    private HtcImageButton mMuteButton= null;
    private HtcImageButton mEditButton= null;
    /**
     * Mute state reported to the listener. A button click flips it, but only setMute changes the
     * icon.
     */
    private boolean mIsZeroMute = true;
    private OnMuteButtonClickedListener mMuteButtonClickedListener = null;

    public interface OnMuteButtonClickedListener {
        void onClickMuteButton(boolean isMute);
    }

    public ThumbnailHeaderViewItem(Context context,OnClickListener vhClickListener) {
        super(context);
        init(context,vhClickListener);
    }

    /**
     * A null context returns before inflating, which leaves every child view null; the later
     * methods check for null.
     */
    private void init(Context context,OnClickListener vhClickListener) {

        if (context == null) {
            Log.w("ThumbnailHeaderViewItem", "[init] : Context null");
            return;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        RelativeLayout mainView = (RelativeLayout) layoutInflater.inflate(R.layout.specific_gallery_thumbnail_header, this,
                true);
        mImageView = (ImageView) mainView.findViewById(R.id.thumbnail_header_image);

        mImageView.setBackgroundResource(CustSkinnable.getDrawable_CommonPhotoFrame());
        mImageView.setOnClickListener(vhClickListener);
        mUpperHighlightView = ListItemUtil.getSelectorLayer(context, true);
        // Added after inflation, and the addView override keeps bringing it to the front, so it
        // stays above any child added later.
        addView(mUpperHighlightView);

        mZeroBar =(RelativeLayout)  mainView.findViewById(R.id.thumbnail_zero_bar);
        if (mZeroBar != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mZeroBar.getLayoutParams();
            if (lp !=null) {
                // The bar takes the portrait footer height in every orientation.
                lp.height= LayoutConstants.getHtcFooterHeightPort(context);
            }
            mZeroBar.setBackgroundResource(CustSkinnable.getDrawable_App_Background_Down_Full());
        }

        int nWidth = LayoutConstants.getThumbnailZeroButtonWidth(context);
        // Both buttons get this width and height; the height is the action bar size.
        int nHeight =  CustHtcStyleable.getIntegerActionBarSize(context, 0);

        mMuteButton = (HtcImageButton) mainView.findViewById(R.id.thumbnail_zero_bar_mute);
        if (mMuteButton != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mMuteButton.getLayoutParams();
            if (lp !=null) {
                lp.width= nWidth;
                lp.height= nHeight;
            }

            mMuteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The state is flipped before the listener is called, so the listener receives
                    // the new value, where true means muted.
                    mIsZeroMute =!mIsZeroMute;
                    if (mMuteButtonClickedListener != null) {
                        mMuteButtonClickedListener.onClickMuteButton(mIsZeroMute);
                    }
                }
            });
        }

        mEditButton = (HtcImageButton) mainView.findViewById(R.id.thumbnail_zero_bar_edit);
        if (mEditButton != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEditButton.getLayoutParams();
            if (lp !=null) {
                lp.width=nWidth;
                lp.height= nHeight;
            }
            mEditButton.setIconResource(R.drawable.icon_btn_edit_dark);
            mEditButton.setContentDescription(getContext().getResources().getString(R.string.gallery_accessibility_description_edit));
            // The image and the edit button share vhClickListener, which must tell the two apart
            // by the clicked view.
            mEditButton.setOnClickListener(vhClickListener);
        }
    }

    public void setMuteButtonClickedListener(OnMuteButtonClickedListener listener) {
        this.mMuteButtonClickedListener = listener;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Is null while the layout is being inflated in init, so inflated children are added
        // without reordering.
        if (mUpperHighlightView != null)
            mUpperHighlightView.bringToFront();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (mUpperHighlightView != null) {
            // The highlight is measured to exactly the item's spec sizes, so it covers the whole
            // row.
            final int huSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            final int hvSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            mUpperHighlightView.measure(huSpec, hvSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mUpperHighlightView != null) {
            // Uses local coordinates. For example, an item laid out from 10 to 110 gives the
            // highlight 0 to 100.
            mUpperHighlightView.layout(0, 0, r - l, b - t);
        }
    }

    public void setPlayIconVisible(boolean isShow) {
        if (mPlayIcon != null) {
            // A corrupt item never shows the play icon, whatever isShow says.
            if (mIsCorrupt) {
                mPlayIcon.setVisibility(View.GONE);
            } else {
                mPlayIcon.setVisibility(isShow ? View.VISIBLE : View.GONE);
            }
        }
    }

    public void onNotifyConfigurationChanged(Configuration newConfig) {
        // A null config keeps the last stored orientation, and the icons are still applied again.
        if (newConfig != null) {
            mConfigOrientation = newConfig.orientation;
        }
        setPlayIconByOrientation(mConfigOrientation);
        setCorruptImageByOrientation(mConfigOrientation);
    }

    public int getConfigOrientation() {
        return this.mConfigOrientation;
    }

    /**
     * The media's drawable state is updated before the same-drawable check, so it is recorded even
     * when nothing else changes.
     */
    private void setGalleryBitmapDrawable(GalleryMedia media, GalleryBitmapDrawable drawable) {
        if (media != null)
            media.setGalleryBitmapDrawableState(drawable);
        GalleryBitmapDrawable oldDrawable = mDrawable;
        if (oldDrawable == drawable)
            return;

        if (drawable != null) {
            // Missing, corrupted or token-expired media shows the placeholder and hides the play
            // icon instead of binding the bitmap.
            if (media == null || media.isCorrupted() || media.isTokenExpired()) {
                mIsCorrupt = true;
                setCorruptImageByOrientation(mConfigOrientation);
                if (mPlayIcon != null) {
                    mPlayIcon.setVisibility(View.GONE);
                }
            } else {
                mIsCorrupt = false;
                // A drawable that reports itself corrupt is not bound or shown, so the image view
                // keeps its previous content.
                if (!drawable.isCorrupt()) {
                    drawable.setBound(true);
                    if (mImageView != null) {
                        mImageView.setImageDrawable(drawable);
                        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                }
            }
        }
        // The new drawable becomes current before the old one is unbound. A null argument only
        // unbinds the old drawable and does not clear the image view.
        mDrawable = drawable;
        if (oldDrawable != null)
            oldDrawable.setBound(false);
    }

    public void release() {
        setGalleryBitmapDrawable(null, null);
    }

    /**
     * Clears the current drawable whatever index and quality are given.
     */
    public void onBitmapReleased(int index, int quality) {
        setGalleryBitmapDrawable(null, null);
    }

    public void onBitmapUpdate(GalleryMedia media, GalleryBitmapDrawable drawable) {
        setGalleryBitmapDrawable(media, drawable);
    }

    private void setPlayIconByOrientation(int orientation) {
        if (mPlayIcon == null) {
            return;
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mPlayIcon.setImageResource(CustSkinnable.getDrawable_CommonMediaPlay());
        } else {
            mPlayIcon.setImageResource(R.drawable.common_media_play_medium);
        }
    }

    private void setCorruptImageByOrientation(int orientation) {
        // Only acts while the item is marked corrupt; CENTER shows the placeholder at its own size
        // without cropping.
        if (!mIsCorrupt || mImageView == null) {
            return;
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mImageView.setImageResource(R.drawable.icon_default_video_corrupt_l);
        } else {
            mImageView.setImageResource(R.drawable.icon_default_video_corrupt_light);
        }
        mImageView.setScaleType(ImageView.ScaleType.CENTER);
    }

    private void changeMuteIcon( boolean isMute)    {
        if (mMuteButton != null) {
            if (isMute) {
                mMuteButton.setIconResource(R.drawable.icon_btn_speaker_off_dark);
            } else {
                mMuteButton.setIconResource(R.drawable.icon_btn_speaker_on_dark);
            }
        }
    }

    /**
     * The icon follows the state passed here; a button click does not change the icon.
     */
    public void setMute( boolean isMute) {
        mIsZeroMute = isMute;
        changeMuteIcon( mIsZeroMute);
    }
}
