/*
 * Keeps one HtcPenDrawView in step with a list of per-pen-type settings. initDrawView must run
 * first. It builds one PenData per pen type, creates the shared HtcPenProperty, creates and sizes
 * the draw view, and sets its cache scale. The change methods each update the selected PenData,
 * then re-initialise the one shared mPen and push it to both the draw view and the optional stroke
 * preview. Touch-up and empty-state events reach the registered IPenDrawViewEventListener.
 * deInitDrawView releases everything, after which initDrawView is needed again.
 */
package com.htc.drawingboard.drawing;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.htc.drawingboard.util.Constants;
import com.htc.drawingboard.util.LogUtil;
import com.htc.drawingboard.widget.EnhancerSeekBar;
import com.htc.lucy.pen.FlattenData;
import com.htc.lucy.pen.HtcPenDrawView;
import com.htc.lucy.pen.HtcPenProperty;
import com.htc.lucy.pen.HtcStrokePreview;
import com.htc.lucy.pen.IStateListener;

import java.util.ArrayList;

public class DrawViewManager {

    private static final String LOGTAG = DrawViewManager.class.getSimpleName();

    /**
     * Index of the selected entry in mPenTypeData; its PenData type index is then used to look up
     * PEN_TYPE_2.
     */
    private int mCurrentPenDataIdx;
    /**
     * Reciprocal of the draw view's cache scale, used to map cache-bitmap pixels back to view
     * pixels; e.g. cache scale 2.0 gives 0.5.
     */
    private float matrixValue;

    private ArrayList<PenData> mPenTypeData;
    private HtcPenDrawView mHtcPenDrawView;
    private HtcStrokePreview mStrokeView = null;
    private HtcPenProperty mPen;
    private View mColorView;

    /**
     * Always 1.0 here; initDrawView passes it to the draw view.
     */
    private float ratioPorttoLand;
    private IPenDrawViewEventListener mEventListener;
    /**
     * Forwards the view's empty-state changes to mEventListener, so setEventListener must be
     * called before the view reports any state change.
     */
    protected IStateListener mDrawingViewStateChangedListener = new IStateListener() {
        public void onReEditObjChanged( boolean isReEdit){

        }

        public void onPenViewStateChanged(boolean isEmpty) {
            mEventListener.getEmptyStateChangeEvent(isEmpty);
        }
    };

    /**
     * Maps a PenData type index to a pen type: 0 pen, 1 pencil, 2 brush, 3 highlighter, 4 eraser.
     */
    public static final HtcPenProperty.PEN_TYPE[] PEN_TYPE_2 = {HtcPenProperty.PEN_TYPE.PEN,
            HtcPenProperty.PEN_TYPE.PENCIL, HtcPenProperty.PEN_TYPE.BRUSH,
            HtcPenProperty.PEN_TYPE.HIGHLIGHTER, HtcPenProperty.PEN_TYPE.ERASER};

    public void initDrawView(Context context, Resources res, int viewWidth, int viewHeight,
            EnhancerSeekBar colorBar) {
        // init pen related info
        mPenTypeData = new ArrayList<PenData>();
        // Each pen type starts at size 0, with a color converted from its default color-bar state
        // by the given seek bar.
        for (int i = 0; i < Constants.NUMBER_PEN_TYPE; i++) {
            double fabsBState = Constants.DEFAULT_COLOR_STATE[i];
            int color = colorBar.convertProgressToColor(fabsBState);
            PenData pen = new PenData(i, 0, color, fabsBState);
            mPenTypeData.add(pen);
        }
        mPen = new HtcPenProperty(res);
        if (mPenTypeData != null) {
            // Selects the entry matching the new pen property's default type; an unmatched type
            // falls back to index 1.
            mCurrentPenDataIdx = getPenDataIndex(mPen.getPenType());
            int color = mPenTypeData.get(mCurrentPenDataIdx).getColor();
            int penSize = mPenTypeData.get(mCurrentPenDataIdx).getPenSize();
            int penType = mPenTypeData.get(mCurrentPenDataIdx).getTypeIndex();
            mPenTypeData.get(mCurrentPenDataIdx).setIsSelected(true);
            if (mPen != null) {
                mPen.initProperty(PEN_TYPE_2[penType], color, penSize);
            } else {
                LogUtil.e(LOGTAG + "[initPen]pen = null");
            }
            LogUtil.d(LOGTAG + "[initPen]TypeIdx = " + penType + ", Color = " + color
                    + ", penSize = " + penSize);
        }

        // create drawing view
        LogUtil.d(LOGTAG + "[initDrawView]" + viewWidth + " x " + viewHeight);

        int orientation = res.getConfiguration().orientation;
        LogUtil.d(LOGTAG + "[initDrawView] orientation = " + orientation);
        ratioPorttoLand = 1.0f;

        LogUtil.d(LOGTAG + "[initDrawView] ratioPorttoLand = " + ratioPorttoLand);
        int newViewWidth = viewWidth;
        int newViewHeight = viewHeight;
        // landscape uses a square drawing view
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            newViewWidth = viewWidth;
            newViewHeight = viewWidth;
        }
        LogUtil.d(LOGTAG + "[initDrawView] creatw view in Lucy : " + newViewWidth + " x "
                + newViewHeight);
        // Anonymous subclass so that every finger-up reaches the listener after the view has
        // handled the event itself.
        mHtcPenDrawView = new HtcPenDrawView(context, mPen, newViewWidth, newViewHeight) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                boolean res = super.onTouchEvent(event);
                // notify the listener when the finger leaves the screen
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    mEventListener.getMouseUpEvent();
                }
                return res;
            }
        };

        // Use entire view as drawable region
        mHtcPenDrawView.setEditableRegion(new Rect(0, 0, newViewWidth, newViewHeight));

        // Heights up to 960 get a cache scaled to 960 pixels tall, e.g. 480 gives 2.0 and 960
        // gives 1.0; taller views use a fixed 0.5, e.g. 1920 is cached at 960.
        if (newViewHeight <= 960.0f) {
            mHtcPenDrawView.setCacheScale(960.0f / newViewHeight);
            LogUtil.d(LOGTAG + "[initDrawView] view smaller than cache bmp : cache scale = "
                    + 960.0f / newViewHeight);
        } else {
            mHtcPenDrawView.setCacheScale(0.5f);
            LogUtil.d(LOGTAG + "[initDrawView] view larger than cache bmp : cache scale = "
                    + 0.5f);
        }
        // Example: a cache scale of 2.0 makes matrixValue 0.5, so getMatrixDraw shrinks
        // cache-sized output back to view size.
        matrixValue = 1 / (mHtcPenDrawView.getCacheScale());

        // Layout uses the caller's original size, not the squared landscape size given to the
        // view.
        RelativeLayout.LayoutParams layoutParams =
            new RelativeLayout.LayoutParams(viewWidth, viewHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Orientation and ratio are set before orientationChange is applied, then the layout
        // params.
        mHtcPenDrawView.setOrientation(res.getConfiguration().orientation);
        mHtcPenDrawView.setPortToLandRatio(ratioPorttoLand);
        mHtcPenDrawView.orientationChange(res.getConfiguration().orientation);
        mHtcPenDrawView.setLayoutParams(layoutParams);

        // The view is activated and the state listener is registered only after all sizing is
        // done.
        mHtcPenDrawView.setActivate(true);
        mHtcPenDrawView.registerStateListener(mDrawingViewStateChangedListener);
    }

    // for the undo icon
    public void undoAction() {
        LogUtil.d(LOGTAG + "[onUndoClick]");
        // Undo runs only when the view reports something to undo; redoAction follows the same
        // rule.
        if (getUndoState()) {
            mHtcPenDrawView.undoAnAction();
        }
    }

    // for the redo icon
    public void redoAction() {
        LogUtil.d(LOGTAG + "[onRedoClick]");
        if (getRedoState()) {
            mHtcPenDrawView.redoAnAction();
        }
    }

    public boolean getRedoState() {
        return mHtcPenDrawView.getCanRedo();
    }

    public boolean getUndoState() {
        return mHtcPenDrawView.getCanUndo();
    }

    public void changePenSize(int progress) {
        LogUtil.d(LOGTAG + "[changePenSize]progress = " + progress);
        // Slider progress is scaled by 0.8 and truncated, e.g. 50 becomes 40 and 99 becomes 79.
        int penSize = (int) (progress * 0.8);
        if (mPenTypeData != null) {
            mPenTypeData.get(mCurrentPenDataIdx).setPenSize(penSize);
            int color = mPenTypeData.get(mCurrentPenDataIdx).getColor();
            int typeIdx = mPenTypeData.get(mCurrentPenDataIdx).getTypeIndex();

            if (mPen != null) {
                // Re-initialising the shared mPen, then pushing it to the view and the preview,
                // keeps both on the same settings.
                mPen.initProperty(PEN_TYPE_2[typeIdx], color, penSize);
                mHtcPenDrawView.setPenProperty(mPen);
                updatePreviewStroke();
            }
        }
    }

    /**
     * penTypeIdx must be a valid list index. The old entry is deselected before the new one is
     * selected, so choosing the current pen leaves it selected.
     */
    public void changePenType(int penTypeIdx) {
        if (mPenTypeData != null) {
            int penSize = mPenTypeData.get(penTypeIdx).getPenSize();
            int color = mPenTypeData.get(penTypeIdx).getColor();
            int typeIdx = mPenTypeData.get(penTypeIdx).getTypeIndex();

            mPenTypeData.get(mCurrentPenDataIdx).setIsSelected(false);
            mPenTypeData.get(penTypeIdx).setIsSelected(true);
            mCurrentPenDataIdx = penTypeIdx;

            LogUtil.d(LOGTAG + "[changePenType]mPenTypeIdx = " + typeIdx);

            if (mPen != null) {
                mPen.initProperty(PEN_TYPE_2[typeIdx], color, penSize);
                mHtcPenDrawView.setPenProperty(mPen);
                updatePreviewStroke();
            }
        }
    }

    public void changePenColor(int color, double fBState) {
        if (mPenTypeData != null) {
            int penSize = mPenTypeData.get(mCurrentPenDataIdx).getPenSize();
            int typeIdx = mPenTypeData.get(mCurrentPenDataIdx).getTypeIndex();

            // Color and color-bar state are stored together, so the PenData keeps the bar position
            // that produced the color.
            mPenTypeData.get(mCurrentPenDataIdx).setColor(color);
            mPenTypeData.get(mCurrentPenDataIdx).setColorBarState(fBState);
            LogUtil.d(LOGTAG + "[changePenColor]mPenColor = " + color);
            if ((mPen != null) && (mPen != null)) {
                mPen.initProperty(PEN_TYPE_2[typeIdx], color, penSize);
                mHtcPenDrawView.setPenProperty(mPen);
                updatePreviewStroke();
            }
        }
    }

    public View getDrawView() {
        return mHtcPenDrawView;
    }

    public PenData getPenData(int index) {
        return mPenTypeData.get(index);
    }

    public PenData getPenData() {
        return mPenTypeData.get(mCurrentPenDataIdx);
    }

    public int getChosenPenType() {
        return mPenTypeData.get(mCurrentPenDataIdx).getTypeIndex();
    }

    /**
     * Returns null when there is no view or no flatten data. Otherwise it crops the flattened
     * bitmap using the view-space rect scaled into cache pixels: with scale 2.0, a rect at left
     * 100 and width 200 becomes x 200 and width 400.
     */
    public Bitmap getDrawRegionBmp() {
        Bitmap bitmap = null;
        if (mHtcPenDrawView != null) {
            FlattenData data = mHtcPenDrawView.getFlattenData();
            if (data != null) {
                float BMP_SCALE = mHtcPenDrawView.getCacheScale();
                LogUtil.d(LOGTAG + "[getDrawRegionBmp]FlattenData region bmp width = "
                        + data.getBitmap().getWidth() + ", height = "
                        + data.getBitmap().getHeight());
                LogUtil.d(LOGTAG + "[getDrawRegionBmp]FlattenData region left = "
                        + data.getRect().left + ", top = " + data.getRect().top);
                bitmap = Bitmap.createBitmap(data.getBitmap(),
                        (int) (data.getRect().left * BMP_SCALE),
                        (int) (data.getRect().top * BMP_SCALE),
                        (int) (data.getRect().width() * BMP_SCALE),
                        (int) (data.getRect().height() * BMP_SCALE));
            }
        }
        return bitmap;
    }

    /**
     * Same top-left corner as getDrawRegionBmp uses, in cache pixels, or null when no flatten data
     * is available.
     */
    public int[] getPosOfPenRegion() {
        int[] is = null;
        if (mHtcPenDrawView != null) {
            FlattenData data = mHtcPenDrawView.getFlattenData();
            if (data != null) {
                int left = (int) (data.getRect().left * mHtcPenDrawView.getCacheScale());
                int top = (int) (data.getRect().top * mHtcPenDrawView.getCacheScale());
                is = new int[] {left, top};
            }
        }
        return is;
    }

    /**
     * New matrix on each call, scaling uniformly by matrixValue.
     */
    public Matrix getMatrixDraw() {
        Matrix matrix = new Matrix();
        matrix.setScale(matrixValue, matrixValue);
        return matrix;
    }

    public float getMatrixScale() {
        return matrixValue;
    }

    /**
     * Linear search of PEN_TYPE_2; any type not listed maps to 1, the pencil.
     */
    public int getPenDataIndex(HtcPenProperty.PEN_TYPE penType) {
        int i;
        for (i = 0; i < PEN_TYPE_2.length; i++) {
            if (penType == PEN_TYPE_2[i]) {
                return i;
            }
        }
        // fall back to the second pen type when not found
        i = 1;
        return i;
    }

    /**
     * Clears the pen list and listeners before destroying the view. Afterwards, methods that touch
     * mHtcPenDrawView or mPenTypeData need initDrawView to run again.
     */
    public void deInitDrawView() {
        if (mPenTypeData != null) {
            mPenTypeData.clear();
            mPenTypeData = null;
        }
        mEventListener = null;
        mHtcPenDrawView.registerStateListener(null);
        if (mDrawingViewStateChangedListener != null) {
            mDrawingViewStateChangedListener = null;
        }
        mHtcPenDrawView.destroy();
        mHtcPenDrawView = null;
        mColorView = null;
        deInitPreviewStroke();
    }

    public void setEventListener(IPenDrawViewEventListener listener) {
        mEventListener = listener;
    }

    /**
     * Returns 4 for the current table, or -1 if the eraser were absent.
     */
    public int getEraserIndex(){
        int index = -1;
        for (int i = 0; i < PEN_TYPE_2.length; i++) {
            if ( PEN_TYPE_2[i] == HtcPenProperty.PEN_TYPE.ERASER) {
                index =  i;
                break;
            }
        }
        return index;
    }

    // determine whether the current DrawView is empty or not
    public boolean isDrawingViewEmpty() {
        boolean bValue = false;
        if (mHtcPenDrawView != null) {
            bValue = mHtcPenDrawView.isCurFrameEmpty();
            LogUtil.d(LOGTAG + "[isDrawingViewEmpty]isEmpty = "
                    + mHtcPenDrawView.isCurFrameEmpty());
        }
        return bValue;
    }

    /**
     * Reuses an existing preview instance but re-initialises it each call with the current mPen,
     * which initDrawView creates.
     */
    public View initPreviewStroke(Context context, int width, int height) {
        if ( mStrokeView == null) {
            mStrokeView = new HtcStrokePreview(context);
        }
        mStrokeView.initHtcStrokePreviewSync(context, mPen, width, height);
        return mStrokeView;
    }

    public void deInitPreviewStroke() {
        if (mStrokeView != null) {
            mStrokeView.destroy();
            mStrokeView = null;
        }
    }

    /**
     * No-op until initPreviewStroke has created a preview; the change methods call this after
     * every pen update.
     */
    public void updatePreviewStroke() {
        if (mStrokeView != null) {
            LogUtil.d(LOGTAG + "[updatePreviewStroke]");
            mStrokeView.setPenProperty(mPen);
            mStrokeView.invalidate();
        }
    }

    /**
     * getMouseUpEvent fires on every ACTION_UP on the draw view; getEmptyStateChangeEvent relays
     * the view's empty-state changes.
     */
    public interface IPenDrawViewEventListener {
        public void getMouseUpEvent();
        public void getEmptyStateChangeEvent(boolean isEmpty);
    }

}
