// Stand-in for the older HTC framework widgets (com.htc.widget): HTC-styled alert dialog, an Android alert dialog.
package com.htc.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

import java.lang.reflect.Field;

public class HtcAlertDialog extends AlertDialog {

    protected HtcAlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }

        @Override
        public Builder setTitle(int titleId) {
            super.setTitle(titleId);
            return this;
        }

        @Override
        public Builder setTitle(CharSequence title) {
            super.setTitle(title);
            return this;
        }

        @Override
        public Builder setIcon(int iconId) {
            super.setIcon(iconId);
            return this;
        }

        @Override
        public Builder setMessage(int messageId) {
            super.setMessage(messageId);
            return this;
        }

        @Override
        public Builder setMessage(CharSequence message) {
            super.setMessage(message);
            return this;
        }

        @Override
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            super.setPositiveButton(textId, listener);
            return this;
        }

        @Override
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            super.setPositiveButton(text, listener);
            return this;
        }

        @Override
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            super.setNegativeButton(textId, listener);
            return this;
        }

        @Override
        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            super.setNegativeButton(text, listener);
            return this;
        }

        @Override
        public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            super.setAdapter(adapter, listener);
            return this;
        }

        @Override
        public Builder setView(View view) {
            super.setView(view);
            return this;
        }

        @Override
        public Builder setCancelable(boolean cancelable) {
            super.setCancelable(cancelable);
            return this;
        }

        @Override
        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            super.setOnCancelListener(listener);
            return this;
        }

        /** The view with the given padding around it. */
        public Builder setView(View view, int left, int top, int right, int bottom) {
            view.setPadding(left, top, right, bottom);
            super.setView(view);
            return this;
        }

        @Override
        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            super.setNeutralButton(textId, listener);
            return this;
        }

        /** Android's alert dialog draws no line under its title, so there is none to show. */
        public Builder setTitleDividerVisible(boolean visible) {
            return this;
        }

        /** An HTC alert dialog holding all that was set on this builder. */
        @Override
        public HtcAlertDialog create() {
            HtcAlertDialog dialog = new HtcAlertDialog(getContext());
            try {
                Field p = AlertDialog.Builder.class.getDeclaredField("P");
                p.setAccessible(true);
                Object params = p.get(this);
                Field alert = AlertDialog.class.getDeclaredField("mAlert");
                alert.setAccessible(true);
                params.getClass().getMethod("apply", alert.getType()).invoke(params, alert.get(dialog));
                boolean cancelable = params.getClass().getField("mCancelable").getBoolean(params);
                dialog.setCancelable(cancelable);
                dialog.setCanceledOnTouchOutside(cancelable);
                dialog.setOnCancelListener((DialogInterface.OnCancelListener) params.getClass().getField("mOnCancelListener").get(params));
                dialog.setOnDismissListener((DialogInterface.OnDismissListener) params.getClass().getField("mOnDismissListener").get(params));
                dialog.setOnKeyListener((DialogInterface.OnKeyListener) params.getClass().getField("mOnKeyListener").get(params));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return dialog;
        }
    }
}
