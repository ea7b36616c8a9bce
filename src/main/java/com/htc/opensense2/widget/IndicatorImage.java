package com.htc.opensense2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The layer over a thumbnail that shows its state: in a picking mode a check box (filled when the
 * item is selected), and a row of badges for the flags the owner sets (video, corrupt ...).
 */
public class IndicatorImage extends View {

    /** How the grid shows its items: plain, or picking items to delete (single or burst shots). */
    public enum INDICATOR_MODE { UNKNOW, NORMAL, DELETE_PICKER, BURST_DELETE_PICKER }

    /** The item is shown in a grid / in a list. */
    public static final int VIEW_MODE_GRID = 1;
    public static final int VIEW_MODE_LIST = 2;

    protected static final int FLAG_VIDEO = 1;
    protected static final int FLAG_CORRUPT = 1 << 1;

    private static final int BADGE_COLORS[] = {
        0xFF1E88E5, 0xFFE53935, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFF00ACC1,
        0xFFFDD835, 0xFF6D4C41, 0xFF3949AB, 0xFFD81B60, 0xFF7CB342, 0xFF546E7A,
        0xFFF4511E, 0xFF00897B, 0xFFC0CA33, 0xFF5E35B1
    };

    private INDICATOR_MODE mMode = INDICATOR_MODE.NORMAL;
    private int mViewMode = VIEW_MODE_GRID;
    private int mFlags = 0;
    private boolean mItemSelected = false;
    private boolean mDirty = false;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IndicatorImage(Context context) {
        super(context);
    }

    public void setMode(INDICATOR_MODE mode) {
        if (mMode != mode) {
            mMode = mode;
            mDirty = true;
        }
    }

    public INDICATOR_MODE getMode() {
        return mMode;
    }

    public void setViewMode(int viewMode) {
        if (mViewMode != viewMode) {
            mViewMode = viewMode;
            mDirty = true;
        }
    }

    public void setItemSelected(boolean selected) {
        if (mItemSelected != selected) {
            mItemSelected = selected;
            mDirty = true;
        }
    }

    public boolean isItemSelected() {
        return mItemSelected;
    }

    public void setIsVideo(boolean isVideo) {
        setFlag(FLAG_VIDEO, isVideo);
    }

    public void setIsCorrupt(boolean isCorrupt) {
        setFlag(FLAG_CORRUPT, isCorrupt);
    }

    /** Sets or clears one badge flag; the change shows at the next invalidateIfDirty. */
    protected void setFlag(int flag, boolean on) {
        int flags = on ? (mFlags | flag) : (mFlags & ~flag);
        if (flags != mFlags) {
            mFlags = flags;
            mDirty = true;
        }
    }

    protected boolean hasFlag(int flag) {
        return (mFlags & flag) != 0;
    }

    /** Redraws only when something shown changed since the last draw. */
    public void invalidateIfDirty() {
        if (mDirty) {
            mDirty = false;
            invalidate();
        }
    }

    /** Back to a plain, unselected item without badges. */
    public void reset() {
        mFlags = 0;
        mItemSelected = false;
        mDirty = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;
        int badge = Math.max(4, Math.min(w, h) / 8);
        // one small badge per flag, from the bottom-left corner
        int x = badge / 2;
        for (int bit = 0; bit < BADGE_COLORS.length; bit++) {
            if ((mFlags & (1 << bit)) != 0) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(BADGE_COLORS[bit]);
                canvas.drawRect(x, h - badge - badge / 2, x + badge, h - badge / 2, mPaint);
                x += badge + badge / 2;
            }
        }
        if (mMode == INDICATOR_MODE.DELETE_PICKER || mMode == INDICATOR_MODE.BURST_DELETE_PICKER) {
            // the check box in the top-right corner
            int size = Math.max(8, Math.min(w, h) / 5);
            int left = w - size - size / 4;
            int top = size / 4;
            mPaint.setColor(mItemSelected ? 0xFF43A047 : Color.WHITE);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(left, top, left + size, top + size, mPaint);
            mPaint.setColor(Color.DKGRAY);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(left, top, left + size, top + size, mPaint);
        }
    }
}
