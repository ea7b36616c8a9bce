package com.htc.album;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import com.htc.album.onlineAlbum.OnlineDataCenter;

public class FullScreenView extends FrameLayout implements DisplayManager.DisplayComponent, OnMenuCallback {
    static int mScreenW;
    static int mScreenH;
    int mCurrentPosition = 0;
    private boolean mFirst = true;
    private boolean mLeaveFullScreen = false;
    private SharedPreferences mPrefs;
    private boolean mIsOnlineAlbum;
    private ImageManager.IImageList mAllImages;
    private OnlineDataCenter mDataCenter;
    private static final int sHysteresis = sPadding * 2;
    public static class ImageViewTouch extends ImageViewTouchBase {
        private void onDoubleClick(float x, float y) {
            if (!canZoom() || scrollHandler() == null || scrollHandler().isScrolling())
                return;
            final FullScreenView viewImage = mViewImage;
            final float scale = 1.0F;
            boolean old = false;
            changeDrawMode(0);
            if (mAlbumImage != null) {
                // The image counts as small if either side is at most half the view. Small images
                // use smartZoom, others the timed zoom calls.
                if (mAlbumImage.width > (getWidth() / 2) && mAlbumImage.height > (getHeight() / 2)) {
                    old = false;
                } else {
                    old = true;
                }
            } else {
                if (mBitmapDisplayed.getWidth() > (getWidth() / 2) && mBitmapDisplayed.getHeight() > (getHeight() / 2)) {
                    old = false;
                } else {
                    old = true;
                }
            }

            // If zoomed in, zoom back to 1 around the view centre. Otherwise zoom to the
            // double-tap level at the tap point.
            if (getScale() > 1f) {
                switchBitmap(0);
                if(old)
                    smartZoom(scale, (getWidth() / 2), (getHeight() / 2), 600.0F);
                else
                    zoomOutByTime(scale, (getWidth() / 2), (getHeight() / 2), 600.0F);
            } else {
                switchBitmap(1);
                if(old)
                    smartZoom(getDoubleTapZoom(), x, y, 600.0F);
                else
                    zoomToCenterByTime(getDoubleTapZoom(), (int) x, (int) y, 600.0F);
            }
        }
        private FullScreenView mViewImage;
        int mType = 0;
        private int mOnlineLoadingIndicator = 6;
        private boolean mEnableTrackballScroll;
        /**
         * Finds the visible area of the image in image coordinates. With scale 2, a mapped origin
         * of -400, offsetX 0 and mScreenW 480: left = 400 / 2 = 200, right = 200 + 240 = 440.
         */
        public void caculPartialRect() {
            mPartialRect.setEmpty();
            Matrix m = getImageViewMatrix();
            float[] points = new float[]{0, 0};
            final float offsetX = getValue(mBaseMatrix, Matrix.MTRANS_X);
            final float offsetY = getValue(mBaseMatrix, Matrix.MTRANS_Y);
            final float scale = getScale();

            m.mapPoints(points);

            // abs() assumes the mapped origin is at or left of/above the view origin.
            float left = Math.abs(points[0]);
            float top = Math.abs(points[1]);

            // left,right,top,bottom
            left = (left + offsetX * scale) / scale;
            float right = left + FullScreenView.mScreenW / scale;
            top = (top + offsetY * scale) / scale;
            float bottom = top + FullScreenView.mScreenH / scale;

            mPartialRect.left = (int)left;
            mPartialRect.right = (int)right;
            mPartialRect.top = (int)top;
            mPartialRect.bottom = (int)bottom;
        }
        @Override
        protected void calculateZoomRatio(float viewWidth, float viewHeight, float w, float h) {
            if (mViewImage != null){
                // While an online image's indicator is not 8, the minimum zoom just fits the whole
                // image. For a 480x800 view and a 960x800 image: min(0.5, 1.0) = 0.5.
                if(mViewImage.mIsOnlineAlbum && mOnlineLoadingIndicator != 8){
                    float ratioX = viewWidth / w;
                    float ratioY = viewHeight / h;
                    mBaseMinZoom = (float)Math.min(ratioX, ratioY);
                }else{
                    super.calculateZoomRatio(viewWidth, viewHeight, w, h);
                }
            }else{
                Log.e("FullScreenView", "[calculateZoomRatio] view image not assign to image view touch");
            }
        }

        @Override
        protected void afterZoomAnimation(float offsetX, float offsetY) {
            final FullScreenView viewImage = mViewImage;
            if (viewImage == null) {
                Log.e("FullScreenView", "[afterZoomAnimation] view image not assign to image view touch");
                return;
            }
            if (!viewImage.mIsOnlineAlbum) {
                // The quality image is reloaded when there is no usable full bitmap, or whenever
                // the image is not DRM.
                if (mFullBitmap == null || mFullBitmap.isRecycled() || !mbDrm) {
                    viewImage.loadQualityImage(true, true);
                }
            } else {
                if (viewImage.mDataCenter != null) {
                    viewImage.fetchCommentTitle();
                    // The comment panel is shown only at scale 1 or below, and only if the
                    // "showCaption" preference allows it (true when unset).
                    FullScreenView.showCommentPanel(viewImage, getScale() <= 1f && viewImage.mPrefs.getBoolean("showCaption", true));
                }
            }
        }
        boolean mbDrm;
        boolean mbDrmThumb;
        boolean canZoom() {
            final FullScreenView viewImage = mViewImage;
            if(viewImage == null){
                Log.e("FullScreenView", "[canZoom] view image not assign to image view touch");
                return false;
            }
            // Types 1 and 2, a missing bitmap and DRM thumbnails are never zoomable.
            if (mType == 1
                    || mType == 2
                    || mBitmapDisplayed == null || mbDrmThumb) {
                return false;
            }

            if (mBitmapDisplayed != null && mBitmapDisplayed.isRecycled()) {
                return false;
            }

            if (viewImage.mIsOnlineAlbum) {
                // Online images can zoom only once the indicator is 8.
                if (mOnlineLoadingIndicator != 8) {
                    return false;
                }
            }

            return true;
        }
        public boolean handleKeyEvent(KeyEvent event) {
            boolean isKeyHandled = true;
            int keyCode = event.getKeyCode();
            // With trackball scrolling off, D-pad keys go straight to the base class and skip the
            // panning and image switching below.
            if (mEnableTrackballScroll == false && keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT) {
                isKeyHandled = super.onKeyDown(keyCode, event);
            }else{
                // -2 means no image switch was asked for. -1 or a value past the last image means
                // one was asked for but there is no such image, so the finally block re-centres
                // instead.
                int newPos = -2;
                if(mViewImage == null){
                    Log.e("FullScreenView", "[handleKeyEvent] full screen view doesn't assign to Image view touch");
                    return false;
                }
                int curPos = mViewImage.mCurrentPosition;
                // Each case that returns true still runs the finally block, but it skips
                // super.onKeyDown at the end. Only DPAD_CENTER and unlisted keys reach it.
                try {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            // While zoomed in, Back only resets to scale 1. A second Back leaves
                            // full screen.
                            if (getScale() > 1f) {
                                zoomTo(1.0f);
                                switchBitmap(0);
                                mSubTouchStateX = -1;
                            } else {
                                if (mViewImage != null) {
                                    // Set before finish() so the finally block does not switch
                                    // images on a view that is closing.
                                    mViewImage.mLeaveFullScreen = true;
                                    mViewImage.finish();
                                }
                            }
                            return true;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            panBy(0, 7);
                            center(true, true, false);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            panBy(0, -7);
                            center(true, true, false);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            panBy(7, 0);
                            // On the first image the offset passed is 0. Elsewhere it is
                            // sHysteresis, so the image must be panned past that margin before
                            // moving on.
                            int maxOffset = (curPos == 0) ? 0: sHysteresis;
                            // At scale 1 or below, Left always asks for the previous image. When
                            // zoomed, it does so only once panned past the edge.
                            if ((getScale() <= 1f) || isShiftedToNextImage(true, maxOffset)) {
                                newPos = curPos - 1;
                            } else {
                                center(true, true, true);
                            }
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            panBy(-7, 0);
                            int pics = 0;
                            if(mViewImage.mIsOnlineAlbum){
                                pics = mViewImage.getPhotosCountOnline();
                            }else{
                                pics = mViewImage.mAllImages.getCount() ;
                            }
                            maxOffset = (curPos == (pics - 1)) ? 0 : sHysteresis;
                            if ((getScale() <= 1f) || isShiftedToNextImage(false, maxOffset)) {
                                newPos = curPos + 1;
                            } else {
                                center(true, true, true);
                            }
                            return true;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            if (canZoom()) {
                                zoomIn(1.2f);
                                mViewImage.loadQualityImage(true, true);
                            }
                            break;
                        default:
                            break;
                    }
                }
                finally {
                    // switch to the neighbouring image once the key handling is done
                    if (mViewImage != null && !mViewImage.mLeaveFullScreen) {
                        // make sure the new image index is within range to avoid app crash
                        int pics = 0;
                        if (mViewImage.mIsOnlineAlbum) {
                            pics = mViewImage.getPhotosCountOnline();
                        } else {
                            pics = mViewImage.mAllImages.getCount();
                        }
                        if (newPos >= 0 && newPos < pics) {
                            // mFirst and the image switch are updated together under the view's
                            // lock.
                            synchronized (mViewImage) {
                                mViewImage.mFirst = false;
                                mViewImage.setImage(newPos, true);
                            }
                        } else if (newPos != -2){
                            center(true, true, false);
                        }
                    }
                }
                return super.onKeyDown(keyCode, event);
            }
            return isKeyHandled;
        }

        private int mSubTouchStateX;
        AlbumImage mAlbumImage;
        Rect mPartialRect = new Rect();
    }

}
