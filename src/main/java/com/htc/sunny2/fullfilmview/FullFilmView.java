/*
 * Draws one item of its adapter at a time and turns touches and keys into paging, zooming and
 * panning. The preparator supplies a bitmap per index, and GalleryFullScreenViewItem draws it from
 * the shared state mSelected, mDragOffset, mZoom and the pan offsets. onDraw draws the selected
 * item plus the neighbour that a drag reveals. A horizontal drag moves mDragOffset; on release or
 * fling, settle animates it to 0 or one page width, and enterItem then commits the new index,
 * resets the zoom and tells the listeners. While zoomed, a drag pans within limits and a fling is
 * ignored. Nothing shows until setMediaListIHT has set a non-empty list.
 */
package com.htc.sunny2.fullfilmview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Adapter;

import com.htc.sunny2.RenderThread;
import com.htc.sunny2.view.SView;
import com.htc.sunny2.widget.fullfilmview.ImageGetterPreparatorImpl;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The full-screen photo pager: shows the selected item of its adapter fitted to the view (the
 * bitmaps come from its preparator, drawn by its item prototype), a swipe or fling (or the
 * left/right keys) goes to the previous or next item, a double tap zooms in or out, a drag pans
 * a zoomed image. Its scene hears of it through the listeners below.
 */
public class FullFilmView extends SView implements ImageGetterPreparatorImpl.IUpdateListener {
    /**
     * Sent through onScrollStateChanged. TOUCH_SCROLL holds while a finger drags the page. FLING
     * holds while settle's animation runs, after a plain release as well as a fling. IDLE comes
     * when that animation ends.
     */
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_TOUCH_SCROLL = 1;
    public static final int SCROLL_STATE_FLING = 2;
    /**
     * The zoom a double tap goes to from the fitted 1x size.
     */
    private static final float ZOOM_IN = 2.5f;

    public interface OnItemClickListener {
        void onItemClick(SView parent, int position);
    }

    public interface OnItemTouchedListener {
        void onItemDown(SView parent, int position);

        void onItemUp(SView parent, int position);
    }

    public interface OnScrollListener {
        void onScrollStateChanged(FullFilmView view, int scrollState);

        void onScroll(FullFilmView view, int index);
    }

    public interface OnKeyEventClickListener {
        void handleKeyEventIHT(int keyCode);

        void onKeyEventClickIRT(int keyCode, int index);
    }

    /** Pan, zoom and paging of the shown image. */
    public interface IImagePanAndZoomListener {
        void onPanBeginIRT();

        void onPanEndIRT();

        void onZoomBeginIRT(boolean isRecover);

        void onZoomEndIRT(boolean isRecover);

        void onAlignBeginIRT();

        void onAlignEndIRT();

        /**
         * Sent after the selected item's bitmap is prepared and after a double tap zooms in; the
         * values are view coordinates of the shown image.
         */
        void onImageBoundsUpdateIRT(int index, int l, int t, int r, int b, float zoomMulti);

        void onFlingBeginIRT();

        void onFlingEndIRT();

        /**
         * Sent by enterItem after the switch, and by setMediaListIHT for its starting item.
         */
        void onEnterImageIRT(int indexNext);

        /**
         * Sent by enterItem before mSelected changes.
         */
        void onLeaveImageIRT(int index, int indexNext);
    }

    /** The last tap on an item. */
    public static class ItemClickInfo {
        /**
         * A copy made with MotionEvent.obtain on each confirmed single tap; the next tap replaces
         * it.
         */
        public MotionEvent motionEvent;
    }

    /** The view's place (its translation). */
    public static class Position {
        public float mX, mY, mZ;
    }

    private final GalleryFullScreenViewItem mItem;
    private final RenderThread mRenderThread = new RenderThread(this);
    private final TileDecoder mTileDecoder = new TileDecoder();
    private final ItemClickInfo mClickInfo = new ItemClickInfo();
    private final GestureDetector mGestures;
    private final Paint mDrmPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Counted down by every setMediaListIHT; only the first call matters, since a latch at zero
     * stays open.
     */
    private final CountDownLatch mMediaListSet = new CountDownLatch(1);
    /**
     * Indices marked broken, for which queryItemImageTexture gives null. Cleared when a list is
     * set or the data changes; pushResetFailTextureIHT takes out single indices.
     */
    private final Set<Integer> mCorrupt = new HashSet<>();
    /**
     * The decoded animation plays only while mGifIndex is the selected item; mGifStart is the
     * uptime that its playback time is measured from.
     */
    private Movie mGif = null;
    private int mGifIndex = -1;
    private long mGifStart = 0;
    /**
     * -1 means none; the one-argument setMediaListIHT reads it once and resets it.
     */
    private int mBackupIndex = -1;
    private FullFilmViewPreparator mPreparator = null;
    private Adapter mAdapter = null;
    private IImagePanAndZoomListener mPanZoomListener = null;
    private OnScrollListener mScrollListener = null;
    private OnItemClickListener mItemClickListener = null;
    private OnItemTouchedListener mItemTouchedListener = null;
    private OnKeyEventClickListener mKeyListener = null;
    /**
     * The running settle animation; it is cancelled when a new one starts or a finger goes down.
     */
    private ValueAnimator mSettle = null;
    private int mSelected = 0;
    private int mScrollState = SCROLL_STATE_IDLE;
    /**
     * Horizontal shift of the selected item in pixels. Negative drags toward the next item,
     * positive toward the previous one, and 0 is at rest.
     */
    private float mDragOffset = 0;
    /**
     * An mZoom of 1 is the fitted size. The pan values shift the zoomed image in pixels and are 0
     * whenever mZoom is 1, since resetZoom sets all three together.
     */
    private float mZoom = 1f, mPanX = 0, mPanY = 0;
    private boolean mPanning = false;
    /**
     * Set by a fling so that the release in onTouchEvent does not start a second settle; cleared
     * on the next down.
     */
    private boolean mFlung = false;
    private boolean mDrmIndicatorShown = false;
    private boolean mDrmPressed = false;

    public FullFilmView(Context context, Context sunnyContext, GalleryFullScreenViewItem item) {
        super(context);
        mItem = item;
        setFocusable(true);
        setBackgroundColor(Color.BLACK);
        mGestures = new GestureDetector(context, new Gestures());
    }

    public void setPreparation(FullFilmViewPreparator preparator) {
        mPreparator = preparator;
        if (preparator != null) {
            // Passes on the current adapter and size; the size is 0x0 before layout, and
            // onSizeChanged sends the real one afterwards.
            preparator.setAdapter(mAdapter);
            preparator.setTargetSize(getWidth(), getHeight());
        }
    }

    public void setPanZoomListener(IImagePanAndZoomListener listener) {
        mPanZoomListener = listener;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mScrollListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnItemTouchedListener(OnItemTouchedListener listener) {
        mItemTouchedListener = listener;
    }

    public void setOnKeyEventClickListener(OnKeyEventClickListener listener) {
        mKeyListener = listener;
    }

    /** The preparator decodes only while its scene is resumed. */
    public void resumePreparator(boolean resume) {
        if (mPreparator == null) return;
        mPreparator.resume(resume);
        if (resume) invalidate();
    }

    /** The items to show, starting at index (null: none). */
    public void setMediaListIHT(Adapter adapter, int index) {
        mAdapter = adapter;
        if (mPreparator != null) mPreparator.setAdapter(adapter);
        int count = adapter == null ? 0 : adapter.getCount();
        // Clamps the index into the list: e.g. index 7 with 5 items selects 4, and -2 selects 0.
        // An empty list selects 0.
        mSelected = count == 0 ? 0 : Math.max(0, Math.min(index, count - 1));
        resetZoom();
        mDragOffset = 0;
        mMediaListSet.countDown();
        invalidate();
        // Listeners hear of the starting item only when there is one, and get no onLeaveImageIRT
        // for the previous list.
        if (count > 0 && mPanZoomListener != null) mPanZoomListener.onEnterImageIRT(mSelected);
    }

    /** The items to show, at the backed-up index if one was set, else at the current one. */
    public void setMediaListIHT(Adapter adapter) {
        // A backup index counts once and is cleared here. This form also drops the GIF and the
        // broken marks, which the two-argument form keeps.
        int index = mBackupIndex >= 0 ? mBackupIndex : mSelected;
        mBackupIndex = -1;
        clearAnimationGifResourcesIHT();
        mCorrupt.clear();
        setMediaListIHT(adapter, index);
    }

    /** The index to show when the list is set again (e.g. after a reload moved the item). */
    public void setBackupIndex(int index) {
        mBackupIndex = index;
    }

    /** Plays the item's GIF animation in place of its still bitmap. */
    public void doAnimationGifDecodeIHT(int index) {
        clearAnimationGifResourcesIHT();
        // Any earlier animation is dropped first, so an invalid index leaves none playing.
        if (mAdapter == null || index < 0 || index >= mAdapter.getCount()) return;
        String path = ImageGetterPreparatorImpl.pathOf(mAdapter.getItem(index));
        mGif = path == null ? null : Movie.decodeFile(path);
        // A GIF with no size counts as not decoded, and the still bitmap is drawn instead.
        if (mGif != null && mGif.width() > 0 && mGif.height() > 0) {
            mGifIndex = index;
            mGifStart = SystemClock.uptimeMillis();
            invalidate();
        } else {
            mGif = null;
        }
    }

    public void clearAnimationGifResourcesIHT() {
        mGif = null;
        mGifIndex = -1;
    }

    /** The item's file is broken (e.g. its download failed for good): it shows as empty. */
    public void pushDisplayCorruptTextureEventIHT(int index) {
        mCorrupt.add(index);
        invalidate();
    }

    /** Waits (up to 5 seconds) until a list has been set. */
    public void checkSetMediaListComplete_block() {
        try {
            // The result of await is ignored, so a timeout returns just as a set list does.
            mMediaListSet.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees it.
            Thread.currentThread().interrupt();
        }
    }

    public int getSelectedItemPosition() {
        return mSelected;
    }

    public void setSelection(int position) {
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) return;
        // Moving to the selected index again does nothing, and the listeners hear nothing.
        if (position != mSelected) enterItem(position);
    }

    /** The adapter's items changed: what was prepared is dropped and the selection stays within the list. */
    public void notifyMediaDataChange(int index) {
        if (mPreparator != null) mPreparator.purge();
        mCorrupt.clear();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        // A valid index is selected. Otherwise the selection stays if still in range, or else
        // moves to the last item, or 0 when the list is empty. E.g. selection 9, after the list
        // shrinks to 6, becomes 5.
        if (index >= 0 && index < count) mSelected = index;
        else if (mSelected >= count) mSelected = Math.max(0, count - 1);
        invalidate();
    }

    /** The item changed on disk (e.g. edited): it is decoded again. */
    public void onMediaItemRefreshIHT(int index, int flag) {
        if (mPreparator != null) mPreparator.reset(index);
        invalidate();
    }

    public void onThumbnailTextureExpired(int index) {
        onMediaItemRefreshIHT(index, 0);
    }

    public void setIsAfterEdit(boolean afterEdit, int index) {
        if (afterEdit) onMediaItemRefreshIHT(index, 0);
    }

    /** An item whose decoding failed (e.g. not downloaded yet) is tried again. */
    public void pushResetFailTextureIHT(int index) {
        if (mCorrupt.remove(index)) invalidate();
        // The broken mark goes no matter what, but the item is decoded again only when the
        // preparator reports a failure for this index.
        if (mPreparator != null && mPreparator.isFailed(index)) onMediaItemRefreshIHT(index, 0);
    }

    public void pushRetryCurrentFailVideoEventIHT() {
        pushResetFailTextureIHT(mSelected);
    }

    public boolean isCurrentFrameReady() {
        // Also false while the item is marked broken or no preparator is set.
        return queryItemImageTexture(mSelected) != null;
    }

    /** The item's prepared bitmap, or null (it is then asked for). */
    public Bitmap queryItemImageTexture(int index) {
        return mPreparator == null || mCorrupt.contains(index) ? null : mPreparator.getBitmap(index);
    }

    public boolean setExtremeQualityItemIndex(int index) {
        return mPreparator != null && mPreparator.setExtremeQualityItemIndex(index);
    }

    /** Memory runs short: the prepared bitmaps go (and the zoomed tiles with purgeTiles). */
    public void purgeTextureMapsForMemory(boolean purgeTiles) {
        if (mPreparator != null) mPreparator.purge();
        if (purgeTiles) purgeTileTextures();
    }

    public void purgeTileTextures() {
        mTileDecoder.freeBitmapRegionDecoder();
    }

    public TileDecoder getTileDecoder() {
        return mTileDecoder;
    }

    public RenderThread getRenderThread() {
        return mRenderThread;
    }

    public void hideFullFilmView() {
        setVisibility(INVISIBLE);
    }

    /** The view always fills its scene. */
    public boolean isFullScreen() {
        return true;
    }

    public boolean isFullScreenAndZoomed() {
        return isFullScreen() && mZoom > 1f;
    }

    public void unzoomCenter() {
        // Not zoomed: no zoom events are sent.
        if (mZoom == 1f) return;
        if (mPanZoomListener != null) mPanZoomListener.onZoomBeginIRT(true);
        resetZoom();
        invalidate();
        if (mPanZoomListener != null) mPanZoomListener.onZoomEndIRT(true);
    }

    /** A new orientation: the image is fitted anew. */
    public void onConfigurationChanged() {
        resetZoom();
        invalidate();
    }

    public ItemClickInfo getItemClickInfo() {
        return mClickInfo;
    }

    public Position getPosition() {
        Position p = new Position();
        p.mX = getTranslationX();
        p.mY = getTranslationY();
        p.mZ = getTranslationZ();
        return p;
    }

    public void setPosition(float x, float y, float z) {
        setTranslationX(x);
        setTranslationY(y);
        setTranslationZ(z);
    }

    public void showDRMIndicator(boolean show) {
        mDrmIndicatorShown = show;
        invalidate();
    }

    public void hideDRMIndicator() {
        showDRMIndicator(false);
    }

    public void onDRMPressed(boolean pressed) {
        mDrmPressed = pressed;
        invalidate();
    }

    /** Whether (x, y) falls on the shown DRM indicator (a disc in the view's centre). */
    public boolean isHitDrmIndicator(float x, float y) {
        if (!mDrmIndicatorShown) return false;
        // Example: on a 1080x1920 view the radius is 108, so a tap at (600, 960) lies 60 px from
        // the centre (540, 960) and hits.
        float dx = x - getWidth() / 2f, dy = y - getHeight() / 2f, r = drmRadius();
        return dx * dx + dy * dy <= r * r;
    }

    private float drmRadius() {
        return Math.min(getWidth(), getHeight()) / 10f;
    }

    @Override
    public void onItemPrepared(int index, boolean success) {
        // Only the selected item and its two neighbours can be on screen during a drag, so only
        // their arrival calls for a redraw.
        if (Math.abs(index - mSelected) <= 1) invalidate();
        if (success && index == mSelected && mPanZoomListener != null) reportBounds();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the preparator decoding for the current view size.
        if (mPreparator != null) mPreparator.setTargetSize(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // While the render thread has rendering disabled, a draw only resumes it and draws no
        // item.
        if (mRenderThread.isRenderingDisabled()) {
            mRenderThread.resumeThread();
            return;
        }
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        int w = getWidth(), h = getHeight();
        if (count == 0 || w == 0 || h == 0) return;
        // The GIF replaces the still bitmap only for the item it was decoded for; a neighbour
        // sliding in is drawn as a still image.
        if (mGif != null && mGifIndex == mSelected) {
            drawGif(canvas, w, h);
        } else {
            mItem.draw(canvas, queryItemImageTexture(mSelected), mDragOffset, w, h, mZoom, mPanX, mPanY);
        }
        // Example: a 1080-wide view dragged to mDragOffset = -300 draws the selected item at -300
        // and the next one at 780, so 300 px of it show. Neighbours are drawn unzoomed.
        if (mDragOffset > 0 && mSelected > 0) {
            mItem.draw(canvas, queryItemImageTexture(mSelected - 1), mDragOffset - w, w, h, 1f, 0, 0);
        } else if (mDragOffset < 0 && mSelected < count - 1) {
            mItem.draw(canvas, queryItemImageTexture(mSelected + 1), mDragOffset + w, w, h, 1f, 0, 0);
        }
        if (mDrmIndicatorShown) {
            mDrmPaint.setColor(mDrmPressed ? Color.LTGRAY : Color.WHITE);
            // The indicator moves sideways with the selected item during a drag.
            canvas.drawCircle(w / 2f + mDragOffset, h / 2f, drmRadius(), mDrmPaint);
        }
    }

    private void drawGif(Canvas canvas, int w, int h) {
        RectF b = mItem.getImageBounds(mGif.width(), mGif.height(), w, h, mZoom, mPanX, mPanY);
        int duration = mGif.duration();
        // Playback loops: e.g. 2500 ms after the start, a 1000 ms animation shows time 500. A zero
        // duration shows the first frame and schedules no further frames.
        mGif.setTime(duration > 0 ? (int) ((SystemClock.uptimeMillis() - mGifStart) % duration) : 0);
        canvas.save();
        canvas.translate(b.left + mDragOffset, b.top);
        // Scales the GIF from its own size to the fitted and zoomed bounds.
        canvas.scale(b.width() / mGif.width(), b.height() / mGif.height());
        mGif.draw(canvas, 0, 0);
        canvas.restore();
        if (duration > 0) postInvalidateOnAnimation();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs first; on ACTION_UP it may report a fling, which sets mFlung before
        // the release handling below reads it.
        boolean handled = mGestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Also sent on cancel.
            if (mItemTouchedListener != null) mItemTouchedListener.onItemUp(this, mSelected);
            if (mPanning) {
                mPanning = false;
                if (mPanZoomListener != null) mPanZoomListener.onPanEndIRT();
            }
            // A drag past a third of the width turns the page: e.g. on 900 px, -301 goes to the
            // next item and 250 springs back. Math.max keeps the threshold away from a zero width
            // before layout.
            if (!mFlung && mDragOffset != 0) {
                int w = Math.max(1, getWidth());
                settle(mDragOffset < -w / 3f ? 1 : mDragOffset > w / 3f ? -1 : 0);
            }
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is reported first, whether or not it turns the page.
        if (mKeyListener != null) mKeyListener.handleKeyEventIHT(keyCode);
        int step = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0;
        // At either end of the list, the key falls through to the default handling.
        if (step != 0 && canMove(step)) {
            enterItem(mSelected + step);
            if (mKeyListener != null) mKeyListener.onKeyEventClickIRT(keyCode, mSelected);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean canMove(int step) {
        int target = mSelected + step;
        return mAdapter != null && target >= 0 && target < mAdapter.getCount();
    }

    /** Animates the drag to rest on the item step (-1, 0, 1) away, then enters it. */
    private void settle(final int step) {
        // A step past either end settles back on the current item instead.
        final int target = canMove(step) ? step : 0;
        if (mSettle != null) mSettle.cancel();
        setScrollState(SCROLL_STATE_FLING);
        // The end value is one page to the left for the next item (e.g. -1080 on a 1080-wide
        // view), one page to the right for the previous one, and 0 to spring back.
        mSettle = ValueAnimator.ofFloat(mDragOffset, -target * getWidth());
        mSettle.setDuration(200);
        mSettle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                mDragOffset = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mSettle.addListener(new AnimatorListenerAdapter() {
            // A cancelled animator still calls onAnimationEnd, so this flag keeps a cancelled
            // settle from turning the page or setting the state to idle.
            private boolean mCancelled = false;

            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            public void onAnimationEnd(Animator animation) {
                if (mCancelled) return;
                // enterItem clears the offset too; this reset matters for the spring-back case.
                mDragOffset = 0;
                if (target != 0) enterItem(mSelected + target);
                else invalidate();
                setScrollState(SCROLL_STATE_IDLE);
            }
        });
        mSettle.start();
    }

    private void enterItem(int index) {
        int old = mSelected;
        // Sent before the index changes, while the old selection can still be read.
        if (mPanZoomListener != null) mPanZoomListener.onLeaveImageIRT(old, index);
        mSelected = index;
        mDragOffset = 0;
        // Each newly entered item starts at the fitted size, unzoomed.
        resetZoom();
        invalidate();
        if (mScrollListener != null) mScrollListener.onScroll(this, index);
        if (mPanZoomListener != null) mPanZoomListener.onEnterImageIRT(index);
    }

    private void setScrollState(int state) {
        // A repeated state is not sent again, so onScroll can call this on every move.
        if (state == mScrollState) return;
        mScrollState = state;
        if (mScrollListener != null) mScrollListener.onScrollStateChanged(this, state);
    }

    private void resetZoom() {
        mZoom = 1f;
        mPanX = mPanY = 0;
    }

    /**
     * Callers check mPanZoomListener first, since it is used here without a check.
     */
    private void reportBounds() {
        Bitmap bitmap = queryItemImageTexture(mSelected);
        if (bitmap == null || getWidth() == 0) return;
        // The bounds come from the bitmap's size, so nothing is sent until it is prepared.
        RectF b = mItem.getImageBounds(bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight(), mZoom, mPanX, mPanY);
        mPanZoomListener.onImageBoundsUpdateIRT(mSelected, (int) b.left, (int) b.top, (int) b.right, (int) b.bottom, mZoom);
    }

    private class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            mFlung = false;
            // A finger landing during a settle stops the animation where it is, so the new drag
            // continues from the current offset.
            if (mSettle != null && mSettle.isRunning()) mSettle.cancel();
            if (mItemTouchedListener != null) mItemTouchedListener.onItemDown(FullFilmView.this, mSelected);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            mClickInfo.motionEvent = MotionEvent.obtain(e);
            if (mItemClickListener != null) mItemClickListener.onItemClick(FullFilmView.this, mSelected);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mZoom > 1f) {
                unzoomCenter();
            } else {
                if (mPanZoomListener != null) mPanZoomListener.onZoomBeginIRT(false);
                mZoom = ZOOM_IN;
                // The offset grows with the tap's distance from the centre: e.g. on a 1080-wide
                // view a tap at x = 340 gives mPanX = (540 - 340) * 1.5 = 300.
                mPanX = (getWidth() / 2f - e.getX()) * (ZOOM_IN - 1);
                mPanY = (getHeight() / 2f - e.getY()) * (ZOOM_IN - 1);
                invalidate();
                if (mPanZoomListener != null) {
                    mPanZoomListener.onZoomEndIRT(false);
                    reportBounds();
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            if (mZoom > 1f) {
                if (!mPanning) {
                    mPanning = true;
                    if (mPanZoomListener != null) mPanZoomListener.onPanBeginIRT();
                }
                // The limits allow a shift of half the extra size the zoom adds: e.g. 810 px each
                // way on a 1080-wide view at 2.5x.
                float limitX = getWidth() * (mZoom - 1) / 2f, limitY = getHeight() * (mZoom - 1) / 2f;
                // GestureDetector's dx is the previous x minus the current one, so subtracting it
                // moves the image with the finger.
                mPanX = Math.max(-limitX, Math.min(limitX, mPanX - dx));
                mPanY = Math.max(-limitY, Math.min(limitY, mPanY - dy));
            } else {
                setScrollState(SCROLL_STATE_TOUCH_SCROLL);
                mDragOffset -= dx;
            }
            invalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            // Returns false for a mostly vertical fling or while zoomed; the release then goes
            // through the one-third rule in onTouchEvent.
            if (mZoom > 1f || Math.abs(vx) < Math.abs(vy)) return false;
            mFlung = true;
            if (mPanZoomListener != null) mPanZoomListener.onFlingBeginIRT();
            // A leftward fling (vx < 0) goes to the next item. onFlingEndIRT follows as soon as
            // the settle starts, not when its animation ends.
            settle(vx < 0 ? 1 : -1);
            if (mPanZoomListener != null) mPanZoomListener.onFlingEndIRT();
            return true;
        }
    }
}
