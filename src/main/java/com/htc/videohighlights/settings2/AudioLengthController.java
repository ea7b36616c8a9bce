/*
 * A list item holding four buttons (short, medium, long, custom) that work as a single-choice
 * selector. The buttons are found in onFinishInflate and start disabled. setAvailableModes enables
 * a chosen subset, and setActiveMode highlights one enabled button. A click highlights the clicked
 * button and passes its mode id to OnGainModeChangeListener. The item has a fixed measured height,
 * and each visible direct child is laid out across its full bounds.
 */
package com.htc.videohighlights.settings2;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.htc.videohighlights.widget.VHIconButton;
import com.htc.videohighlights.widget.VHListItem;
import com.htc.zeroediting.R;

class AudioLengthController extends VHListItem implements View.OnClickListener {

	public static final String TAG = "AudioWaveController";

	/**
	 * Mode ids accepted by setAvailableModes and setActiveMode and passed to onModeChanged; other
	 * values are ignored or logged.
	 */
	private static final int ID_SHORT = 1;
	private static final int ID_MEDIUM = 2;
	private static final int ID_LONG = 3;
	private static final int ID_CUSTOM = 4;

	private Context mContext;

	private VHIconButton mButton_SHORT;
	private VHIconButton mButton_MEDIUM;
	private VHIconButton mButton_LONG;
	private VHIconButton mButton_CUSTOM;
	
	private OnGainModeChangeListener mOnGainModeChangeListener;

	public AudioLengthController(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public AudioLengthController(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AudioLengthController(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// Kept for onMeasure, which reads the item height from resources.
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		this.mButton_SHORT = (VHIconButton) findViewById(R.id.button_short);
		this.mButton_MEDIUM = (VHIconButton) findViewById(R.id.button_medium);
		this.mButton_LONG = (VHIconButton) findViewById(R.id.button_long);
		this.mButton_CUSTOM = (VHIconButton) findViewById(R.id.button_custom);
		
		buildAudioLengthController();
	}

	private void buildAudioLengthController() {
		// If any button is missing, none of them gets a click listener. The null checks elsewhere
		// still let the found buttons be enabled and highlighted.
		if (this.mButton_SHORT == null || this.mButton_MEDIUM == null
				|| this.mButton_LONG == null || this.mButton_CUSTOM == null) {
			return;
		}

		this.mButton_SHORT.setOnClickListener(this);
		this.mButton_MEDIUM.setOnClickListener(this);
		this.mButton_LONG.setOnClickListener(this);
		this.mButton_CUSTOM.setOnClickListener(this);
		

		this.mButton_SHORT.setEnabled(false);
		this.mButton_MEDIUM.setEnabled(false);
		this.mButton_LONG.setEnabled(false);
		this.mButton_CUSTOM.setEnabled(false);

	}

	/**
	 * Clears every highlight (setChildColor with no argument) and disables all buttons, then
	 * enables each listed mode. For example, setAvailableModes(1, 3) leaves short and long enabled
	 * with nothing highlighted. Unknown or repeated ids do no harm, and a call with no arguments
	 * disables everything.
	 */
	public void setAvailableModes(int... modes) {
		
		setChildColor(); 

		if (this.mButton_SHORT != null) {
			this.mButton_SHORT.setEnabled(false);
		}

		if (this.mButton_MEDIUM != null) {
			this.mButton_MEDIUM.setEnabled(false);
		}

		if (this.mButton_LONG != null) {
			this.mButton_LONG.setEnabled(false);
		}

		if (this.mButton_CUSTOM != null) {
			this.mButton_CUSTOM.setEnabled(false);
		}
		

		// Enable only the ones we are asked
		for (int mode : modes) {
			Log.i(TAG, "mode=" + mode);
			if (mode == ID_SHORT) {
				if (this.mButton_SHORT != null) {
					this.mButton_SHORT.setEnabled(true);
				}
			} else if (mode == ID_MEDIUM) {
				if (this.mButton_MEDIUM != null) {
					this.mButton_MEDIUM.setEnabled(true);
				}
			} else if (mode == ID_LONG) {
				if (this.mButton_LONG != null) {
					this.mButton_LONG.setEnabled(true);
				}
			} else if (mode == ID_CUSTOM) {
				if (this.mButton_CUSTOM != null) {
					this.mButton_CUSTOM.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Highlights only an existing, enabled button; otherwise the current highlight is kept. Unlike
	 * a click, this does not notify the listener.
	 */
	public void setActiveMode(int mode) {

		switch (mode) {
		case ID_SHORT:
			if (this.mButton_SHORT != null && this.mButton_SHORT.isEnabled()) {
				setChildColor(ID_SHORT);
			}
			break;

		case ID_MEDIUM:
			if (this.mButton_MEDIUM != null && this.mButton_MEDIUM.isEnabled()) {
				setChildColor(ID_MEDIUM);
			}
			break;

		case ID_LONG:
			if (this.mButton_LONG != null && this.mButton_LONG.isEnabled()) {
				setChildColor(ID_LONG);
			}
			break;

		case ID_CUSTOM:
			if (this.mButton_CUSTOM != null && this.mButton_CUSTOM.isEnabled()) {
				setChildColor(ID_CUSTOM);
			}
			break;
			
		default:
			Log.e(TAG, "ERROR: setActiveMode: wrong mode ID provided");
			break;
		}
	}

	/**
	 * Turns every highlight off, then lights only the first given mode. That second step does not
	 * null-check the button: setActiveMode checks it first, and onClick runs only when buttons got
	 * listeners, which happens only if all four exist.
	 */
	private void setChildColor(int... mode) {

		if (this.mButton_SHORT != null) {
			this.mButton_SHORT.setColorOn(false);
		}

		if (this.mButton_MEDIUM != null) {
			this.mButton_MEDIUM.setColorOn(false);
		}

		if (this.mButton_LONG != null) {
			this.mButton_LONG.setColorOn(false);
		}

		if (this.mButton_CUSTOM != null) {
			this.mButton_CUSTOM.setColorOn(false);
		}		
		

		if (mode.length > 0) {
			switch (mode[0]) {
			case ID_SHORT:
				mButton_SHORT.setColorOn(true);
				break;
			case ID_MEDIUM:
				mButton_MEDIUM.setColorOn(true);
				break;
			case ID_LONG:
				mButton_LONG.setColorOn(true);
				break;
			case ID_CUSTOM:
				mButton_CUSTOM.setColorOn(true);
				break;
			}
		}

	}

	@Override
	public void onClick(View v) {
		// The highlight is updated before the listener is called. Clicking the already selected
		// button notifies the listener again.
		int childId = v.getId();

		if (childId == R.id.button_short) {
			setChildColor(ID_SHORT);
			if (mOnGainModeChangeListener != null) {
				mOnGainModeChangeListener.onModeChanged(ID_SHORT);
			}
		} else if (childId == R.id.button_medium) {
			setChildColor(ID_MEDIUM);
			if (mOnGainModeChangeListener != null) {
				mOnGainModeChangeListener.onModeChanged(ID_MEDIUM);
			}
		} else if (childId == R.id.button_long) {
			setChildColor(ID_LONG);
			if (mOnGainModeChangeListener != null) {
				mOnGainModeChangeListener.onModeChanged(ID_LONG);
			}
		} else if (childId == R.id.button_custom) {
			setChildColor(ID_CUSTOM);
			if (mOnGainModeChangeListener != null) {
				mOnGainModeChangeListener.onModeChanged(ID_CUSTOM);
			}
		} else {
			Log.e(TAG, "ERROR: onChildClick: wrong childId provided");
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Keeps the measured width but fixes the height to vsa_listitem_length_height, whatever
		// the height spec asks for.
		setMeasuredDimension(getMeasuredWidth(), mContext.getResources()
				.getDimensionPixelSize(R.dimen.vsa_listitem_length_height));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// layout each child in each cell
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child == null || child.getVisibility() == View.GONE)
				continue;

			// Every visible child covers the whole item, with GONE children skipped.
			child.layout(0, 0, getWidth(), getHeight());
		}
	}

	public interface OnGainModeChangeListener {
		public void onModeChanged(int mode);
	}
	
	public void setOnGainModeChangeListener(OnGainModeChangeListener l) {
		mOnGainModeChangeListener = l;
	}

}
