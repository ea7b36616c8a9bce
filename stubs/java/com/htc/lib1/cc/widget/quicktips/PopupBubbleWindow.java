// Stand-in for the HTC platform widget library (lib1.cc.widget.quicktips): a bubble popup.
package com.htc.lib1.cc.widget.quicktips;

import android.content.Context;
import android.widget.PopupWindow;
import android.widget.TextView;

public class PopupBubbleWindow extends PopupWindow {
    public interface OnUserDismissListener { void onDismiss(); }

    private final TextView mText;
    private OnUserDismissListener mUserDismissListener;

    public PopupBubbleWindow(Context context) {
        super(context);
        mText = new TextView(context);
        setContentView(mText);
        setOutsideTouchable(true);
        mText.setOnClickListener(v -> {
            dismiss();
            if (mUserDismissListener != null) mUserDismissListener.onDismiss();
        });
    }

    public void setText(CharSequence text) { mText.setText(text); }
    public void setOnUserDismissListener(OnUserDismissListener l) { mUserDismissListener = l; }
    /** An image shown above the text. */
    public void setImage(android.graphics.drawable.Drawable image) { mText.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null); }
}
