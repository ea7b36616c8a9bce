package com.htc.album.modules.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import com.htc.lib1.cc.widget.HtcPopupWindowWrapper;

import java.util.ArrayList;

/**
 * A button of a control bar (footer or action bar) with an id and a group, that tells its listener
 * when it is clicked. A button may carry a bubble: a list of items (id, group, text) shown under it
 * after a click; picking one tells the listener as a click on a button of that id.
 */
public abstract class ControlButton<T extends View> {

    /** Told of a click on a control button or on an item of its bubble. */
    public interface OnControlButtonClickListener {
        void onControlButtonClick(ControlButton<?> button);
    }

    /** One item of a bubble. */
    public static class BubbleItem {
        public final int id;
        public final int groupId;
        public final CharSequence text;

        public BubbleItem(int id, int groupId, CharSequence text) {
            this.id = id;
            this.groupId = groupId;
            this.text = text;
        }

        @Override
        public String toString() {
            return text == null ? "" : text.toString();
        }
    }

    protected T mButton;
    protected int mId = -1;
    protected int mGroupId = 0;
    protected final int mIconUp;
    protected final int mIconDown;
    protected final int mIconDisabled;
    /** The bubble opens below the button (else above). */
    protected boolean mIsPopDown = false;
    private int mLockedExpandDirection = 0;
    protected final ArrayList<BubbleItem> mBubbleList = new ArrayList<BubbleItem>();
    protected ListAdapter mShareAdapter = null;
    protected HtcPopupWindowWrapper mBubbleHost = null;
    protected OnBubbleItemClickListener mBubbleItemClickListener = null;
    protected OnShareItemClickListener mShareItemClickListener = null;
    protected OnBubbleDismissListener mBubbleDismissListener = null;
    protected OnControlButtonClickListener mButtonClickListener = null;

    /** up, down, disabled: the icons of the button's states (0 for none). */
    public ControlButton(T button, int up, int down, int disabled) {
        mButton = button;
        mIconUp = up;
        mIconDown = down;
        mIconDisabled = disabled;
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performClick();
                }
            });
        }
    }

    public T getButton() {
        return mButton;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public void setGroupId(int groupId) {
        mGroupId = groupId;
    }

    public void setOnControlButtonClickListener(OnControlButtonClickListener listener) {
        mButtonClickListener = listener;
    }

    /** The list of share targets the bubble shows for a share button. */
    public void setShareAdapter(ListAdapter adapter) {
        mShareAdapter = adapter;
    }

    public void setEnabled(boolean enabled) {
        if (mButton != null) mButton.setEnabled(enabled);
        int icon = enabled ? mIconUp : (mIconDisabled != 0 ? mIconDisabled : mIconUp);
        if (icon > 0) setImageResource(icon);
    }

    public boolean isEnabled() {
        return mButton != null && mButton.isEnabled();
    }

    public abstract void setTextResource(int resid);

    public abstract void setImageResource(int resid);

    public void setAlpha(float alpha) {
        if (mButton != null) mButton.setAlpha(alpha);
    }

    /** Shows the button in its "on" colour (a pressed look) or not. */
    public void setColorOn(boolean on) {
        if (mButton != null) mButton.setActivated(on);
    }

    /** The listener hears of the click; then the bubble shows, if the listener gave it items. */
    public void performClick() {
        if (mButtonClickListener != null) mButtonClickListener.onControlButtonClick(this);
        if (hasBubble()) showBubble();
    }

    public void addBubble(int id, int groupId, int textResId) {
        Context context = mButton == null ? null : mButton.getContext();
        addBubble(id, groupId, context == null ? null : context.getText(textResId));
    }

    public void addBubble(int id, int groupId, CharSequence text) {
        mBubbleList.add(new BubbleItem(id, groupId, text));
    }

    public void clearBubble() {
        mBubbleList.clear();
    }

    public boolean hasBubble() {
        return !mBubbleList.isEmpty();
    }

    /** Keeps the bubble opening one way (1 up, 2 down; 0 as there is room). */
    public void lockBubbleExpandDirection(int direction) {
        mLockedExpandDirection = direction;
        if (direction != 0) mIsPopDown = direction == 2;
    }

    public int getBubbleExpandDirection() {
        return mLockedExpandDirection;
    }

    /** Shows the bubble's items in a list under the button; false when there is none. */
    public boolean showBubble() {
        if (!hasBubble() || mButton == null) return false;
        if (mBubbleHost == null) {
            mBubbleHost = new HtcPopupWindowWrapper();
            mBubbleItemClickListener = new OnBubbleItemClickListener(null);
        }
        mBubbleItemClickListener.setControlBubbleListener(mButtonClickListener);
        mBubbleHost.setAnchorView(mButton);
        mBubbleHost.setAdapter(new ArrayAdapter<BubbleItem>(mButton.getContext(),
                android.R.layout.simple_list_item_1, new ArrayList<BubbleItem>(mBubbleList)));
        mBubbleHost.setOnItemClickListener(mBubbleItemClickListener);
        mBubbleHost.showPopupWindow();
        return true;
    }

    public void dismissBubble() {
        if (mBubbleHost != null) mBubbleHost.dismiss();
    }

    public void dismissBubbleWithoutAnimation() {
        dismissBubble();
    }

    public boolean isBubbleShowing() {
        return mBubbleHost != null && mBubbleHost.isShowing();
    }

    /** An item of the bubble as a button (its id and group), as the listener hears of it. */
    private static class BubbleButton extends ControlButton<View> {
        BubbleButton(BubbleItem item) {
            super(null, 0, 0, 0);
            mId = item.id;
            mGroupId = item.groupId;
        }

        @Override
        public void setTextResource(int resid) {
        }

        @Override
        public void setImageResource(int resid) {
        }
    }

    /** A pick in the bubble's list: the bubble closes and the listener hears of the item. */
    public class OnBubbleItemClickListener implements AdapterView.OnItemClickListener {
        private final ListPopupWindow mPopup;
        private OnControlButtonClickListener mListener;

        public OnBubbleItemClickListener(ListPopupWindow popup) {
            mPopup = popup;
        }

        public void setControlBubbleListener(OnControlButtonClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mPopup != null) mPopup.dismiss();
            else dismissBubble();
            Object item = parent == null ? null : parent.getItemAtPosition(position);
            if (mListener != null && item instanceof BubbleItem) {
                mListener.onControlButtonClick(new BubbleButton((BubbleItem) item));
            }
        }
    }

    /**
     * A pick in a share list (the share targets of the button's adapter): the listener hears of it
     * as a click of this button in the share group (1).
     */
    public class OnShareItemClickListener implements AdapterView.OnItemClickListener {
        private final ListAdapter mAdapter;
        private OnBubbleItemClickListener mBubbleListener;

        public OnShareItemClickListener(ArrayList<BubbleItem> bubbleItems, ListAdapter shareAdapter) {
            mAdapter = shareAdapter;
        }

        public void setBubbleItemClickListener(OnBubbleItemClickListener listener) {
            mBubbleListener = listener;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            dismissBubble();
            OnControlButtonClickListener listener = mBubbleListener == null ? null : mBubbleListener.mListener;
            if (listener == null) return;
            Object target = mAdapter != null && position >= 0 && position < mAdapter.getCount() ? mAdapter.getItem(position) : null;
            listener.onControlButtonClick(new BubbleButton(new BubbleItem(mId, 1, target == null ? null : target.toString())));
        }
    }

    /** The bubble closed: the button shows at rest again. */
    public static class OnBubbleDismissListener implements PopupWindow.OnDismissListener {
        private final ControlButton<?> mOwner;

        public OnBubbleDismissListener(ControlButton<?> owner) {
            mOwner = owner;
        }

        @Override
        public void onDismiss() {
            if (mOwner != null) mOwner.setColorOn(false);
        }
    }
}
