// Stand-in for the HTC Common Controls library (lib1.cc): HTC-styled alert dialog and its builder.
package com.htc.lib1.cc.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class HtcAlertDialog extends AlertDialog {
    private ListView mItemList;

    protected HtcAlertDialog(Context context) {
        super(context);
    }

    /** The list of the builder's items or adapter, when it has one. */
    @Override
    public ListView getListView() {
        return mItemList != null ? mItemList : super.getListView();
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private Drawable mIcon;
        private View mView;
        private CharSequence[] mItems;
        private android.widget.ListAdapter mAdapter;
        private int mCheckedItem = -1;
        private DialogInterface.OnClickListener mItemsListener;
        private final CharSequence[] mButtonText = new CharSequence[3];
        private final DialogInterface.OnClickListener[] mButtonListener = new DialogInterface.OnClickListener[3];
        private boolean mCancelable = true;
        private DialogInterface.OnDismissListener mOnDismiss;
        private DialogInterface.OnCancelListener mOnCancel;
        private DialogInterface.OnKeyListener mOnKey;

        public Builder(Context context) {
            mContext = context;
        }

        public Context getContext() {
            return mContext;
        }

        public Builder setTitle(int resId) {
            return setTitle(mContext.getText(resId));
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(int resId) {
            return setMessage(mContext.getText(resId));
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        /** The message with its links (web, mail, phone: android.text.util.Linkify's mask) made clickable. */
        public Builder setMessage(CharSequence message, int linkifyMask) {
            android.text.SpannableString text = new android.text.SpannableString(message == null ? "" : message);
            android.text.util.Linkify.addLinks(text, linkifyMask);
            mMessage = text;
            return this;
        }

        /** A check box under the message (shown as the dialog's view when it has no other view). */
        public Builder setCheckBox(String text, boolean checked, HtcCompoundButton.OnCheckedChangeListener listener, boolean enabled) {
            HtcCheckBox box = new HtcCheckBox(mContext);
            box.setText(text);
            box.setChecked(checked);
            box.setEnabled(enabled);
            box.setOnCheckedChangeListener(listener);
            if (mView == null) mView = box;
            return this;
        }

        public Builder setIcon(int resId) {
            mIcon = mContext.getDrawable(resId);
            return this;
        }

        public Builder setIcon(Drawable icon) {
            mIcon = icon;
            return this;
        }

        /** Items from an adapter, shown in a list; a tap reports its position and closes the dialog. */
        public Builder setAdapter(android.widget.ListAdapter adapter, DialogInterface.OnClickListener listener) {
            mAdapter = adapter;
            mItemsListener = listener;
            return this;
        }

        /** setAdapter with one item shown checked (single choice); a tap reports its position. */
        public Builder setSingleChoiceItems(android.widget.ListAdapter adapter, int checkedItem,
                DialogInterface.OnClickListener listener) {
            mCheckedItem = checkedItem;
            return setAdapter(adapter, listener);
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            mItems = items;
            mItemsListener = listener;
            return this;
        }

        public Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
            return setItems(mContext.getResources().getTextArray(itemsId), listener);
        }

        private Builder button(int index, CharSequence text, DialogInterface.OnClickListener l) {
            mButtonText[index] = text;
            mButtonListener[index] = l;
            return this;
        }

        public Builder setPositiveButton(int resId, DialogInterface.OnClickListener l) {
            return button(0, mContext.getText(resId), l);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener l) {
            return button(0, text, l);
        }

        public Builder setNegativeButton(int resId, DialogInterface.OnClickListener l) {
            return button(1, mContext.getText(resId), l);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener l) {
            return button(1, text, l);
        }

        public Builder setNeutralButton(int resId, DialogInterface.OnClickListener l) {
            return button(2, mContext.getText(resId), l);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener l) {
            return button(2, text, l);
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener l) {
            mOnDismiss = l;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener l) {
            mOnCancel = l;
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener l) {
            mOnKey = l;
            return this;
        }

        public HtcAlertDialog create() {
            final HtcAlertDialog dialog = new HtcAlertDialog(mContext);
            if (mTitle != null) dialog.setTitle(mTitle);
            if (mMessage != null) dialog.setMessage(mMessage);
            if (mIcon != null) dialog.setIcon(mIcon);
            if (mItems != null || mAdapter != null) {
                ListView list = new ListView(mContext);
                list.setAdapter(mAdapter != null ? mAdapter
                        : new ArrayAdapter<CharSequence>(mContext, android.R.layout.simple_list_item_1, mItems));
                // A tap on any item, single-choice ones included, dismisses the dialog here,
                // whereas the platform's AlertDialog builder leaves a single-choice dialog open
                // after a tap.
                list.setOnItemClickListener((parent, v, position, id) -> {
                    if (mItemsListener != null) mItemsListener.onClick(dialog, position);
                    dialog.dismiss();
                });
                if (mCheckedItem >= 0) {
                    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    list.setItemChecked(mCheckedItem, true);
                }
                dialog.setView(list);
                dialog.mItemList = list;
            } else if (mView != null) {
                dialog.setView(mView);
            }
            int[] which = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
            for (int i = 0; i < 3; i++) {
                if (mButtonText[i] != null) dialog.setButton(which[i], mButtonText[i], mButtonListener[i]);
            }
            dialog.setCancelable(mCancelable);
            if (mOnDismiss != null) dialog.setOnDismissListener(mOnDismiss);
            if (mOnCancel != null) dialog.setOnCancelListener(mOnCancel);
            if (mOnKey != null) dialog.setOnKeyListener(mOnKey);
            return dialog;
        }

        public HtcAlertDialog show() {
            HtcAlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
