// Stand-in for the HTC platform widget library (lib1.cc.widget).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public SlidingMenu(Context context) { super(context); }
    public SlidingMenu(Context context, AttributeSet attrs) { super(context, attrs); }
    public SlidingMenu(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public interface OnOpenListener { void onOpen(); }
    public interface OnOpenedListener { void onOpened(); }
    public interface OnClosedListener { void onClosed(); }
    public interface OnCloseListener { void onClose(); }
    private final FrameLayout mMenuFrame = new FrameLayout(getContext());
    private final FrameLayout mContentFrame = new FrameLayout(getContext());
    private View mMenu;
    private boolean mMenuShowing;
    private boolean mSlidingEnabled = true;
    private OnOpenListener mOpenListener;
    private OnClosedListener mClosedListener;
    {
        addView(mContentFrame);
        addView(mMenuFrame);
        mMenuFrame.setVisibility(GONE);
    }
    /** Moves the activity's content into this view, with the menu drawn above it when shown. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored in this stub; the content is moved the same way for any value.
        android.view.ViewGroup decor = (android.view.ViewGroup) activity.getWindow().getDecorView();
        android.view.ViewGroup content = decor.findViewById(android.R.id.content);
        // the screen's own views move into the content frame; the window's content view stays where the
        // window's layout expects it
        if (content != null && getParent() == null) {
            while (content.getChildCount() > 0) {
                View child = content.getChildAt(0);
                content.removeViewAt(0);
                mContentFrame.addView(child);
            }
            content.addView(this);
        }
    }
    public void setMenu(View v) { mMenuFrame.removeAllViews(); mMenu = v; mMenuFrame.addView(v); }
    public void setMenu(int layoutResId) { setMenu(android.view.LayoutInflater.from(getContext()).inflate(layoutResId, mMenuFrame, false)); }
    public View getMenu() { return mMenu; }
    public boolean isMenuShowing() { return mMenuShowing; }
    public void showMenu() {
        if (mMenuShowing) return;
        mMenuShowing = true;
        mMenuFrame.setVisibility(VISIBLE);
        if (mOpenListener != null) mOpenListener.onOpen();
    }
    /**
     * animate is ignored in this stub: the menu appears at once, with no slide.
     */
    public void showMenu(boolean animate) { showMenu(); }
    public void showContent() {
        if (!mMenuShowing) return;
        mMenuShowing = false;
        mMenuFrame.setVisibility(GONE);
        // closed once the caller's code has run, as a sliding menu closes after its slide
        post(new Runnable() {
            @Override
            public void run() {
                if (mClosedListener != null) mClosedListener.onClosed();
            }
        });
    }
    public void showContent(boolean animate) { showContent(); }
    public void toggle() { if (mMenuShowing) showContent(); else showMenu(); }
    /**
     * Only stored in this stub: no touch handling exists, so a swipe never opens the menu.
     */
    public void setSlidingEnabled(boolean enabled) { mSlidingEnabled = enabled; }
    public boolean isSlidingEnabled() { return mSlidingEnabled; }
    public void setOnOpenListener(OnOpenListener l) { mOpenListener = l; }
    public void setOnClosedListener(OnClosedListener l) { mClosedListener = l; }
    private int mBehindWidth;
    /**
     * Empty in this stub: the touch mode is ignored.
     */
    public void setTouchModeAbove(int mode) { }
    public void setBehindWidth(int width) {
        mBehindWidth = width;
        mMenuFrame.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));
    }
}
