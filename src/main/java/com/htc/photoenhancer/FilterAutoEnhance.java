/*
 * Binds an on/off checkbox for one filter to a touchable area and reports its state as 1 or 0. The
 * constructor stores the views and handlers, then init wires the listeners. A click on the touch
 * area flips the checkbox, and each check change updates m_nState and notifies the registered
 * listener. updateUI pushes a value from outside back into the checkbox.
 */
package com.htc.photoenhancer;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcCompoundButton;

public class FilterAutoEnhance {
	
	private static final String TAG = FilterAutoEnhance.class.getName();
	private int m_nFilterId = 0;
	private Handler mPEHandler = null;
	private Context mContext = null;
	boolean m_nState = false;
	private RelativeLayout mLayout = null;
	private View m_Toucharea = null;
	HtcCheckBox mToggle = null;
	AutoEnhanceListener mOnValueChangeListener;
	
	public FilterAutoEnhance (int nFilterId, RelativeLayout layout,View toucharea,HtcCheckBox toggle, Handler Pehandler ,Context context ) {
		m_nFilterId = nFilterId;
		mLayout = layout;
		mToggle = toggle;
		
		m_Toucharea = toucharea; 
		mPEHandler = Pehandler;	
		mContext = context;
		
		init();
	}
	
	/**
	 * Listeners are attached only when both the checkbox and the layout are given; otherwise taps
	 * and check changes are not handled here.
	 */
	private void init(){
		if(mToggle != null && mLayout != null)
		{
			mLayout.setFocusable(false);
			m_Toucharea.setOnClickListener(new View.OnClickListener() {
				  
                public void onClick(View v) {  
                	// The tap does not call the listener directly; it flips the checkbox, and the
                	// checkbox's change callback below does the reporting.
                	mToggle.setChecked(!mToggle.isChecked());
                }
            });
			mToggle.setOnCheckedChangeListener(new HtcCompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(HtcCompoundButton buttonView,
						boolean isChecked) {
					m_nState = isChecked;
					if(mOnValueChangeListener != null){
						// Checked is sent as 1 and unchecked as 0, the same encoding that updateUI
						// accepts.
						mOnValueChangeListener.onValueChanged(isChecked ? 1 : 0);
					}					
				}
				
			});
		}		
	}
	
	public void setOnValueChangeListner(AutoEnhanceListener listener){
		mOnValueChangeListener = listener;
	}	
	
	public void updateUI(int nValue)
    {
        // Only 1 means on; any other value, such as 0 or 2, clears the checkbox.
        m_nState = (nValue == 1 ? true : false);
		mToggle.setChecked(m_nState);
    }
	
	public void hide(){
		if(mLayout != null){
			mLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	public void show(){
		if(mLayout != null){
			mLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The bottom margin is set to 0 whatever the orientation.
	 */
	public void relayout(int orientation) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLayout.getLayoutParams();
		
		params.bottomMargin = 0;
		mLayout.setLayoutParams(params);	
	}

}
