/*
 * A checkbox whose change callback reports itself as a VHCheckBox. setOnCheckedChangeListener
 * wraps the caller's listener in an adapter that casts the HtcCompoundButton it receives back to
 * VHCheckBox before forwarding it.
 */
package com.htc.videohighlights.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcCompoundButton;

public class VHCheckBox extends HtcCheckBox {
    public VHCheckBox(Context context) {
        super(context);
    }

    public VHCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VHCheckBox(Context context, int defStyleRes) {
        super(context, defStyleRes);
    }

    public VHCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // The cast selects the HtcCompoundButton listener overload, so null clears any listener
        // set earlier.
        if (listener == null) {
            super.setOnCheckedChangeListener((HtcCompoundButton.OnCheckedChangeListener) null);
        } else {
            super.setOnCheckedChangeListener(new OnCheckedChangeListenerWrapper(listener));
        }
    }

    public interface OnCheckedChangeListener {

        void onCheckedChanged(VHCheckBox buttonView, boolean isChecked);
    }

    /**
     * The cast in onCheckedChanged holds only when this wrapper is registered on a VHCheckBox, as
     * setOnCheckedChangeListener does. A null inner listener makes events no-ops.
     */
    public static class OnCheckedChangeListenerWrapper implements HtcCompoundButton.OnCheckedChangeListener {

        private final VHCheckBox.OnCheckedChangeListener mOnCheckedChangeListener;

        public OnCheckedChangeListenerWrapper(OnCheckedChangeListener onItemClickListener) {
            mOnCheckedChangeListener = onItemClickListener;
        }

        @Override
        public void onCheckedChanged(HtcCompoundButton buttonView, boolean isChecked) {
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged((VHCheckBox) buttonView, isChecked);
            }
        }

    }
}
