/*
 * Drives one filter's seek bar. It sets the bar's range, forwards its progress to a listener,
 * tells two handlers when a drag starts and stops, and lays the bar out for the current
 * orientation and screen. init runs from the constructor and needs the seek bar, the touch
 * receiver and both handlers to be set. A touch receiver view passes its touches on to the seek
 * bar, so a wider area can drag it. Values come in through updateUI, which converts a filter value
 * into a progress step within the range that getMax sets, and they leave through the progress
 * listener.
 */
package com.htc.photoenhancer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.htc.photoenhancer.utility.DisplayUtil;

public class FilterProgressBar {
	
	static final String TAG = FilterProgressBar.class.getName();
	/**
	 * Selects the range, the value mapping and the layout branch. Ids outside the switch cases get
	 * a range of 0 and no layout change.
	 */
	int m_nFilterId = 0;
	private RelativeLayout mRelativeLayout = null;
	SeekBar mSeekBar = null;
	private View mTouchReceiver = null;
	private ImageView mUpIcon = null;
	private ImageView mDownIcon = null;
	ProgressChangeListener mOnProgressChangeListener;
	Handler mPEHandler = null;
	/**
	 * Receives the drag start and stop messages, which carry this bar's filter id in arg1.
	 */
	Handler mControlHandler = null;
	private Context mContext = null;
	/**
	 * Reset to false on each updateUI call unless the caller passes a first flag.
	 */
	private boolean bNotRefresh = false;
	
	public FilterProgressBar (int nFilterId, RelativeLayout relativeLayout, SeekBar bar ,View touchReceiver, ImageView upIcon,ImageView downIcon ,Handler pehandler,Context context, Handler controlhandler) {
		m_nFilterId = nFilterId;
		mRelativeLayout = relativeLayout;
		mSeekBar = bar;
		mTouchReceiver = touchReceiver;
		mUpIcon = upIcon;
		mDownIcon = downIcon;
		mPEHandler = pehandler;
		mContext = context;
		mControlHandler = controlhandler;
		
		init();
	}	
	
	public void init()
	{
		mSeekBar.setFocusable(false);
		// A transparent progress drawable hides the track fill; the thumb is drawn separately.
		mSeekBar.setProgressDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The range is set before the listener is attached, so setting it reports no progress
		// change.
		mSeekBar.setMax(getMax());	
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				// Release sends the matching pair of messages: a plain one to the PE handler, then
				// one to the control handler with the filter id, so it knows which bar was let go.
				mPEHandler.sendEmptyMessage(1023);
				Message msg = mControlHandler.obtainMessage(1030);
				msg.arg1 = m_nFilterId;
				mControlHandler.sendMessage(msg);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
				// Drag start notifies the PE handler first, then the control handler with the
				// filter id in arg1, so it knows which bar is being dragged.
				mPEHandler.sendEmptyMessage(1022);
				Message msg = mControlHandler.obtainMessage(1029);
				msg.arg1 = m_nFilterId;
				mControlHandler.sendMessage(msg);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			    
			    Log.d(TAG, "m_nFilterId = " + m_nFilterId + " progress = " + progress);
				// Progress set by updateUI also reaches the listener, with fromUser false, so the
				// listener can tell programmatic moves from drags.
				if(mOnProgressChangeListener != null){
					mOnProgressChangeListener.onProgressChanged(progress, fromUser);
				}
			}
		});
		mTouchReceiver.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// shift the touch so it lands centered on the seek bar inside its parent
				int width = ((View) mSeekBar.getParent()).getWidth() - mSeekBar.getWidth();
				// The event is shifted in place. Example: with a parent 400 px wide and a seek bar
				// 300 px wide, width is 100, so the touch moves 50 px left before the seek bar
				// handles it.
				event.offsetLocation(-(width / 2), 0);
				// Returning the seek bar's result means the receiver consumes the touch only when
				// the seek bar does.
				return mSeekBar.dispatchTouchEvent(event);
			}
		});
	}
	
	public void setOnProgressChangeListner(ProgressChangeListener listener){
		mOnProgressChangeListener = listener;
	}	
	
	/**
	 * Sets layout params for the container and the seek bar according to the filter id and
	 * orientation, and for single-bar ids also for the up and down icons. Whenever
	 * DisplayUtil.isFWVGA is true, the matching fwvga dimension replaces the default.
	 */
	public void relayout(int orientation)
	{
		switch (m_nFilterId) {
		
		// Ids 102/123 and ids 103/124 each get a half-size container, so two bars split the
		// control area.
		case 102:
		case 123: {
			
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// In landscape the container is half the control width tall. Example: a control
				// width of 200 gives a height of 100 and, below, a top margin of 100, placing this
				// bar in the lower half while the 103/124 bar takes the upper half.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_half_container_width),
						mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_effect_control_width) / 2);
				
				if(DisplayUtil.isFWVGA(mContext)){				
					params.width = mContext.getResources().getDimensionPixelSize(R.dimen.fwvga_enhancer_progressbar_half_container_width);
					params.height = mContext.getResources().getDimensionPixelSize(R.dimen.fwvga_enhancer_effect_control_width) / 2;
				}
				
				params.leftMargin = 0;
				params.topMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_effect_control_width) / 2;
				if(DisplayUtil.isFWVGA(mContext))
				   params.topMargin = mContext.getResources().getDimensionPixelSize(R.dimen.fwvga_enhancer_effect_control_width) / 2;
						
				params.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_2bar_right_margin);
				if(DisplayUtil.isFWVGA(mContext))
					params.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.fwvga_enhancer_progressbar_2bar_right_margin);
				params.bottomMargin = 0;
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				mRelativeLayout.setLayoutParams(params);
			} else {
				// In portrait the container fills the parent's height and is pinned left; the
				// 103/124 container is pinned right.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_half_container_width),
						RelativeLayout.LayoutParams.MATCH_PARENT);
				if(DisplayUtil.isFWVGA(mContext))
					params.width = mContext.getResources().getDimensionPixelSize(R.dimen.fwvga_enhancer_progressbar_half_container_width);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				
				if(DisplayUtil.isFWVGA(mContext))
					params.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.fwvga_enhancer_progressbar_half_1st_right_margin);
				
				mRelativeLayout.setLayoutParams(params);
			}
			
			RelativeLayout.LayoutParams seekbarparams = (RelativeLayout.LayoutParams) mSeekBar
					.getLayoutParams();
			seekbarparams.width = mContext.getResources().getDimensionPixelSize(
					R.dimen.enhancer_progressbar_half_width);
			if(DisplayUtil.isFWVGA(mContext))
				seekbarparams.width = mContext.getResources().getDimensionPixelSize(
						R.dimen.fwvga_enhancer_progressbar_half_width);
			
			// These params are read back from the seek bar and may still hold rules from an
			// earlier call, so both side rules are cleared before the right one is added.
			seekbarparams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
			seekbarparams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
			// In both orientations the bar is pinned right with the same bottom margin; landscape
			// also zeroes the other margins.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				
				seekbarparams.leftMargin = 0;
				seekbarparams.topMargin = 0;
				seekbarparams.rightMargin = 0;
				seekbarparams.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_bottom_margin);

				seekbarparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			} else {
				seekbarparams.bottomMargin = mContext.getResources()
						.getDimensionPixelSize(R.dimen.enhancer_progressbar_bottom_margin);
				
				seekbarparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
				
			mSeekBar.setLayoutParams(seekbarparams);
		}
			break;
		// Uses the same sizes as the 102/123 case, but the landscape container has no top margin,
		// which keeps it in the upper half, and the portrait container is pinned right.
		case 103:
		case 124:
		{
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_half_container_width),
						mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_effect_control_width) / 2);
				
				if(DisplayUtil.isFWVGA(mContext)){				
					params.width = mContext.getResources().getDimensionPixelSize(R.dimen.fwvga_enhancer_progressbar_half_container_width);
					params.height = mContext.getResources().getDimensionPixelSize(R.dimen.fwvga_enhancer_effect_control_width) / 2;
				}
				params.leftMargin = 0;
				params.topMargin = 0;
				params.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_2bar_right_margin);
				if(DisplayUtil.isFWVGA(mContext))
					params.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.fwvga_enhancer_progressbar_2bar_right_margin);
				params.bottomMargin = 0;
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				mRelativeLayout.setLayoutParams(params);
				
				RelativeLayout.LayoutParams seekbarparams = (RelativeLayout.LayoutParams) mSeekBar
						.getLayoutParams();
				seekbarparams.width = mContext.getResources().getDimensionPixelSize(
						R.dimen.enhancer_progressbar_half_width);
				if(DisplayUtil.isFWVGA(mContext))
					seekbarparams.width = mContext.getResources().getDimensionPixelSize(
							R.dimen.fwvga_enhancer_progressbar_half_width);
	
				seekbarparams.bottomMargin = mContext.getResources().getDimensionPixelSize(
						R.dimen.enhancer_progressbar_bottom_margin);
				
				seekbarparams.leftMargin = 0;
				seekbarparams.topMargin = 0;
				seekbarparams.rightMargin = 0;
	
				seekbarparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				
				mSeekBar.setLayoutParams(seekbarparams);
				
			} else {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_half_container_width),
						RelativeLayout.LayoutParams.MATCH_PARENT);
				
				if(DisplayUtil.isFWVGA(mContext))
					params.width = mContext.getResources().getDimensionPixelSize(R.dimen.fwvga_enhancer_progressbar_half_container_width);
				
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				mRelativeLayout.setLayoutParams(params);
				
				RelativeLayout.LayoutParams seekbarparams = (RelativeLayout.LayoutParams) mSeekBar
						.getLayoutParams();
				seekbarparams.width = mContext.getResources().getDimensionPixelSize(
						R.dimen.enhancer_progressbar_half_width);
				if(DisplayUtil.isFWVGA(mContext))
					seekbarparams.width = mContext.getResources().getDimensionPixelSize(
							R.dimen.fwvga_enhancer_progressbar_half_width);
				seekbarparams.bottomMargin = mContext.getResources().getDimensionPixelSize(
						R.dimen.enhancer_progressbar_bottom_margin);
	
				// Only in portrait does this bar get a right margin inside its container.
				seekbarparams.rightMargin = mContext.getResources().getDimensionPixelSize(
						R.dimen.enhancer_progressbar_2bar_right_margin);
				if(DisplayUtil.isFWVGA(mContext))
					seekbarparams.rightMargin = mContext.getResources().getDimensionPixelSize(
							R.dimen.fwvga_enhancer_progressbar_2bar_right_margin);
				
				seekbarparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				
				mSeekBar.setLayoutParams(seekbarparams);
				
			}
		}
			break;
		// Single-bar ids get one full-height container pinned right, a full-length seek bar, and
		// repositioned up and down icons.
		case 116:
		case 117:
		case 118:
		case 119:
		case 120:
		case 121: {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_effect_control_1bar_container_height),
					RelativeLayout.LayoutParams.MATCH_PARENT);
			params.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_right_margin);
			if(DisplayUtil.isFWVGA(mContext))
				params.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.fwvga_enhancer_progressbar_right_margin);
			
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mRelativeLayout.setLayoutParams(params);
			
			RelativeLayout.LayoutParams seekbarparams = (RelativeLayout.LayoutParams) mSeekBar
					.getLayoutParams();
			seekbarparams.width = mContext.getResources().getDimensionPixelSize(
					R.dimen.enhancer_progressbar_width);
			if(DisplayUtil.isFWVGA(mContext))
				seekbarparams.width = mContext.getResources().getDimensionPixelSize(
						R.dimen.fwvga_enhancer_progressbar_width);
			
			// Both branches apply the same bottom margin, so here the result does not depend on
			// orientation.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				
				seekbarparams.bottomMargin = mContext.getResources().getDimensionPixelSize(
						R.dimen.enhancer_progressbar_bottom_margin);				
			} else {
				seekbarparams.bottomMargin = mContext.getResources().getDimensionPixelSize(
						R.dimen.enhancer_progressbar_bottom_margin);
			}
			seekbarparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
			mSeekBar.setLayoutParams(seekbarparams);
			
			// Each icon is optional; when present, it is pinned to the container's bottom-left
			// corner with its own margins.
			if(mUpIcon != null)
			{
				RelativeLayout.LayoutParams upparams = (RelativeLayout.LayoutParams) mUpIcon
						.getLayoutParams();
				upparams.leftMargin = mContext.getResources().getDimensionPixelSize(
						R.dimen.enhancer_up_icon_margin_left);
				if(DisplayUtil.isFWVGA(mContext))
					upparams.leftMargin = mContext.getResources().getDimensionPixelSize(
							R.dimen.fwvga_enhancer_up_icon_margin_left);
				
				upparams.bottomMargin = mContext.getResources().getDimensionPixelSize(
						R.dimen.enhancer_up_icon_margin_bottom);
				if(DisplayUtil.isFWVGA(mContext))
					upparams.bottomMargin = mContext.getResources().getDimensionPixelSize(
							R.dimen.fwvga_enhancer_up_icon_margin_bottom);
				
				upparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				upparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);				
				mUpIcon.setLayoutParams(upparams);
			}
			
			if(mDownIcon != null)
			{
				RelativeLayout.LayoutParams downparams = (RelativeLayout.LayoutParams) mDownIcon
						.getLayoutParams();
				downparams.leftMargin = mContext.getResources().getDimensionPixelSize(
						R.dimen.enhancer_down_icon_margin_left);
				if(DisplayUtil.isFWVGA(mContext))
					downparams.leftMargin = mContext.getResources().getDimensionPixelSize(
							R.dimen.fwvga_enhancer_down_icon_margin_left);
				
				downparams.bottomMargin = mContext.getResources().getDimensionPixelSize(
						R.dimen.enhancer_down_icon_margin_bottom);
				if(DisplayUtil.isFWVGA(mContext))
					downparams.bottomMargin = mContext.getResources().getDimensionPixelSize(
							R.dimen.fwvga_enhancer_down_icon_margin_bottom);
				
				downparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				downparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);				
				mDownIcon.setLayoutParams(downparams);
			}
		}
			break;
		// Other ids leave all layout params unchanged.
		default:
			break;
		}
	}
	
	// seek bar range for each filter
	private int getMax(){
		// Ids 102 and 103 only break, so they keep this default of 100; ids not listed fall to
		// default and get 0.
		int ret = 100;
		
		switch (m_nFilterId) {

		case 102:
		case 103:
			break;
		case 116:
			ret = 200;
			break;
		case 117:
			ret = 200;
			break;
		case 118:
			// Example: updateUI maps values 255 down to -255 onto progress 0 to 510, so 510 covers
			// the whole span.
			ret = 510;
			break;
		case 119:
			ret = 200;
			break;
		case 120:
			// Example: 7 steps of -4096 in updateUI cover values 28672 down to 0.
			ret = 7;
			break;
		case 121:
			ret = 200;
			break;
		case 123:
			ret = 150;
			break;
		case 124:
			ret = 80;
			break;
		default:
			ret = 0;
			break;
		
		}
		return ret;
	}
	
	/**
	 * Converts a filter value into seek bar progress using a per-id start and step, then applies
	 * it. The optional first flag is stored in bNotRefresh, which is false when no flag is passed.
	 */
	public void updateUI(int nValue, boolean... bFlags)
    {
        bNotRefresh = false;
        if(bFlags.length > 0){
            bNotRefresh = bFlags[0];
        }
        
        int nPgValue = 0;
		switch (m_nFilterId) {
	    //(val - start)/step
		case 102:
			// Example: value 50 gives progress 0 and -50 gives 100, the ends of the default range.
			// The negative step makes the bar run opposite to the value.
			nPgValue = (nValue - 50) / -1;
			break;
		case 103:
			// Example: value -50 gives 0 and 50 gives 100.
			nPgValue = (nValue + 50) / 1;
			break;
		case 116:
			nPgValue = (nValue - 100) / -1;
			break;
		case 117:
			nPgValue = (nValue - 100) / -1;
			break;
		case 118:
			// Example: 255 gives 0 and -255 gives 510, the full range.
			nPgValue = (nValue - 255) / -1;
			break;
		case 119:
			nPgValue = (nValue - 200) / -1;
			break;
		case 120:
			// Integer division truncates: 28672 gives 0, 0 gives 7, and 10000 gives -18672 / -4096
			// = 4.
			nPgValue = (nValue - 28672) / -4096;
			break;
		case 121:
			nPgValue = (nValue - 200) / -1;
			break;
		case 123:
			// With a positive step, 100 gives 0 and 250 gives 150, the top of this id's range.
			nPgValue = (nValue - 100) / 1;
			break;
		case 124:
			// Example: 100 gives 0 and 20 gives 80, the top of this id's range.
			nPgValue = (nValue - 100) / -1;
			break;
		// Unknown ids leave the progress at 0.
		default:
			break;
		}
		
		    // SeekBar clamps progress to 0..max. Example: value 300 for id 116 gives -200, which
		    // shows as 0.
		    mSeekBar.setProgress(nPgValue);
		
    }
	
	/**
	 * Forces both icons visible without touching the seek bar or the touch receiver.
	 */
	public void keepUpDownIconShowing(){
		if(mUpIcon != null){
    		mUpIcon.setVisibility(View.VISIBLE);
    	}
    	if(mDownIcon != null){
    		mDownIcon.setVisibility(View.VISIBLE);
    	}
	}
	
	/**
	 * INVISIBLE keeps each view's space in the layout, so hiding does not shift its neighbours.
	 */
	public void hide(){
		if(mSeekBar != null){
			mSeekBar.setVisibility(View.INVISIBLE);
		}
		if(mTouchReceiver != null){
			mTouchReceiver.setVisibility(View.INVISIBLE);
		}
		if(mUpIcon != null){
    		mUpIcon.setVisibility(View.INVISIBLE);
    	}
    	if(mDownIcon != null){
    		mDownIcon.setVisibility(View.INVISIBLE);
    	}
	}
	
	/**
	 * Reverses hide for the same four views, skipping any that are null.
	 */
	public void show(){
		if(mSeekBar != null){
			mSeekBar.setVisibility(View.VISIBLE);
		}
		if(mTouchReceiver != null){
			mTouchReceiver.setVisibility(View.VISIBLE);
		}
		if(mUpIcon != null){
    		mUpIcon.setVisibility(View.VISIBLE);
    	}
    	if(mDownIcon != null){
    		mDownIcon.setVisibility(View.VISIBLE);
    	}
	}

	
}
