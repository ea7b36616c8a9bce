/*
 * Collects dialog settings in a Builder and applies them to a new VHAlertDialog in create; show is
 * create followed by show on the dialog. Text given as a resource id is resolved when the setter
 * is called. The three button slots map in order to the positive, negative and neutral buttons. A
 * single-choice adapter, when given, is shown in a ListView that replaces any custom view.
 * Settings left unset keep the dialog's own defaults.
 */
package com.htc.videohighlights.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The highlights' alert dialog; its Builder makes a VHAlertDialog with the title, message,
 * buttons, choice list and view given.
 */
public class VHAlertDialog extends AlertDialog {

    /**
     * Protected, so code outside the package and subclasses gets dialogs through create or the
     * Builder.
     */
    protected VHAlertDialog(Context context) {
        super(context);
    }

    public static VHAlertDialog create(Context context) {
        return new VHAlertDialog(context);
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private int mIconId;
        private View mView;
        private ListAdapter mAdapter;
        /**
         * -1 means no row is checked at first.
         */
        private int mCheckedItem = -1;
        private DialogInterface.OnClickListener mItemListener;
        /**
         * Slot 0 is positive, 1 negative, 2 neutral; this order must match the which array in
         * create.
         */
        private final CharSequence[] mButtonText = new CharSequence[3];
        private final DialogInterface.OnClickListener[] mButtonListener = new DialogInterface.OnClickListener[3];
        /**
         * True unless setCancelable changes it; create always applies it.
         */
        private boolean mCancelable = true;
        private DialogInterface.OnCancelListener mOnCancel;
        private DialogInterface.OnKeyListener mOnKey;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(CharSequence title) { mTitle = title; return this; }
        /**
         * Resolves the resource text now, through the builder's context.
         */
        public Builder setTitle(int titleId) { return setTitle(mContext.getText(titleId)); }
        public Builder setMessage(CharSequence message) { mMessage = message; return this; }
        public Builder setMessage(int messageId) { return setMessage(mContext.getText(messageId)); }
        public Builder setIcon(int iconId) { mIconId = iconId; return this; }
        public Builder setView(View view) { mView = view; return this; }
        public Builder setCancelable(boolean cancelable) { mCancelable = cancelable; return this; }
        public Builder setOnCancelListener(DialogInterface.OnCancelListener l) { mOnCancel = l; return this; }
        public Builder setOnKeyListener(DialogInterface.OnKeyListener l) { mOnKey = l; return this; }

        /**
         * Setting a slot again replaces both its text and its listener. With text set, a null
         * listener still adds the button.
         */
        private Builder button(int index, CharSequence text, DialogInterface.OnClickListener l) {
            mButtonText[index] = text;
            mButtonListener[index] = l;
            return this;
        }
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener l) { return button(0, text, l); }
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener l) { return button(0, mContext.getText(textId), l); }
        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener l) { return button(1, text, l); }
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener l) { return button(1, mContext.getText(textId), l); }
        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener l) { return button(2, text, l); }
        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener l) { return button(2, mContext.getText(textId), l); }

        public Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener l) {
            mAdapter = adapter;
            mCheckedItem = checkedItem;
            mItemListener = l;
            return this;
        }

        public VHAlertDialog create() {
            final VHAlertDialog dialog = new VHAlertDialog(mContext);
            if (mTitle != null) dialog.setTitle(mTitle);
            if (mMessage != null) dialog.setMessage(mMessage);
            if (mIconId != 0) dialog.setIcon(mIconId);
            // Maps slot i to the platform button constant. A slot whose text is null adds no
            // button.
            int[] which = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
            for (int i = 0; i < which.length; i++) {
                if (mButtonText[i] != null) dialog.setButton(which[i], mButtonText[i], mButtonListener[i]);
            }
            View content = mView;
            // A choice list takes the place of any view given to setView; the two are never shown
            // together.
            if (mAdapter != null) {
                ListView list = new ListView(mContext);
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                list.setAdapter(mAdapter);
                // The default -1, like any negative, leaves no row checked.
                if (mCheckedItem >= 0) list.setItemChecked(mCheckedItem, true);
                // The listener gets the dialog and the row position. Nothing here dismisses the
                // dialog on a row click.
                list.setOnItemClickListener((parent, v, position, id) -> {
                    if (mItemListener != null) mItemListener.onClick(dialog, position);
                });
                content = list;
            }
            // With neither a view nor a choice list, the dialog shows only its title, message and
            // buttons.
            if (content != null) dialog.setView(content);
            dialog.setCancelable(mCancelable);
            if (mOnCancel != null) dialog.setOnCancelListener(mOnCancel);
            if (mOnKey != null) dialog.setOnKeyListener(mOnKey);
            return dialog;
        }

        public VHAlertDialog show() {
            VHAlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
