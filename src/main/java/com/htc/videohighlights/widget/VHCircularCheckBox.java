/*
 * A checkbox drawn with the toggle on and off images. Every constructor calls init after the
 * superclass constructor, so the toggle drawables are set after the base setup runs.
 * setOnCheckedChangeListener wraps the caller's listener so that change events arrive typed as
 * VHCircularCheckBox.
 */
package com.htc.videohighlights.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcCompoundButton;
import com.htc.zeroediting.R;

public class VHCircularCheckBox extends HtcCheckBox {
    public VHCircularCheckBox(Context context) {
        super(context);
        init(context);
    }

    public VHCircularCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VHCircularCheckBox(Context context, int defStyleRes) {
        super(context, defStyleRes);
        init(context);
    }

    public VHCircularCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        if (listener == null) {
            // The cast selects the HtcCompoundButton listener overload, so null clears any
            // listener set earlier.
            super.setOnCheckedChangeListener((HtcCompoundButton.OnCheckedChangeListener) null);
        } else {
            super.setOnCheckedChangeListener(new OnCheckedChangeListenerWrapper(listener));
        }
    }

    /**
     * Loads both toggle drawables and passes them to setButtonDrawables. The checked image fills
     * the first two slots, the unchecked image fills the fourth, and the third and fifth are null.
     */
    private void init(Context context) {
        Drawable checkedButton = getResources().getDrawable(R.drawable.zoe_toggle_on);
        Drawable uncheckedButton = getResources().getDrawable(R.drawable.zoe_toggle_off);
        this.setButtonDrawables(checkedButton, checkedButton, null, uncheckedButton, null);
    }

    public interface OnCheckedChangeListener {

        void onCheckedChanged(VHCircularCheckBox buttonView, boolean isChecked);
    }

    /**
     * Forwards only while the inner listener is non-null. The cast holds when the wrapper is
     * attached through setOnCheckedChangeListener on a VHCircularCheckBox.
     */
    public static class OnCheckedChangeListenerWrapper implements HtcCompoundButton.OnCheckedChangeListener {

        private final VHCircularCheckBox.OnCheckedChangeListener mOnCheckedChangeListener;

        public OnCheckedChangeListenerWrapper(OnCheckedChangeListener onItemClickListener) {
            mOnCheckedChangeListener = onItemClickListener;
        }

        @Override
        public void onCheckedChanged(HtcCompoundButton buttonView, boolean isChecked) {
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged((VHCircularCheckBox) buttonView, isChecked);
            }
        }

    }
}
