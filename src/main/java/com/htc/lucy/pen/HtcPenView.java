package com.htc.lucy.pen;

import android.content.Context;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Base view for pen drawing. Undo and redo do nothing here and both queries report false, so a
 * subclass must override them to offer history.
 */
public class HtcPenView extends View {

    /**
     * The LONGPRESS_TOLERANCE is used to judge if a stroke is an point.
     */
    protected static int LONGPRESS_TOLERANCE = 0;
    
    /**
     * Indicate whether this View is on-top or not. If this View is on-top, this View will
     * response to user's touch-interaction. This variable is initialized as false. 
     */
    protected boolean   mIsActivate = false;
    
    /**
     * This value is only stored here and is not applied by this class.
     */
    private   float     mScrollOffset = 0;
    
    public HtcPenView(Context context) {
        super(context);
        final ViewConfiguration cfg = ViewConfiguration.get(getContext());
        // LONGPRESS_TOLERANCE is static, so each new view and each initHtcPenView call overwrites
        // it for all instances. Touch slop is in pixels already scaled for the display density.
        LONGPRESS_TOLERANCE = cfg.getScaledTouchSlop();
    }

    /**
     * Initialize PenView. 
     * 
     * @param context The Context the view is running in, through which it can
     * access the current theme, resources, etc. 
     */
    public void initHtcPenView(Context context) {
        final ViewConfiguration cfg = ViewConfiguration.get(getContext());
        LONGPRESS_TOLERANCE = cfg.getScaledTouchSlop();
    }
    
    /**
     * Set mActivate. The mActivate variable indicates whether this View is on-top or not.
     * If this View is on-top, this View will response to user's touch-interaction.
     *
     * @param  bActivate the activate state of the view
     */
    public void setActivate(boolean bActivate) {
        mIsActivate = bActivate;
    }
    
    /**
     * Get mActivate value. The mActivate variable indicates whether this View is on-top or not.
     */
    public boolean getActivate() {
        return mIsActivate;
    }
    
    public void setScrollOffset(float scrollOffsetX) {
        mScrollOffset = scrollOffsetX;
    }
    
    public float getScrollOffset() {
        return mScrollOffset;
    }
    
    public void undoAnAction() {
    }
    
    public void redoAnAction() {
    }
    
    public boolean getCanRedo() {
        return false;
    }
    
    public boolean getCanUndo() {
        return false;
    }
}
