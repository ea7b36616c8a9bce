/*
 * Drives a pair of filter seek bars with their labels and, for one filter ID, a mode button that
 * opens a popup list of preset modes. The constructor wraps each seek bar in a FilterProgressBar
 * and then calls init, which wires the button and registers this object as a global layout
 * listener. Choosing a preset is handled by ItemClickListener, which writes temp and tint into
 * both bars and reports them through ValueChangeListener. Opening the menu maps the current bar
 * positions back to a preset. updateUI routes external values by parameter ID, and relayout
 * switches label and container placement between landscape and portrait.
 */
package com.htc.photoenhancer;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

import com.htc.lib1.cc.widget.HtcImageButton;
import com.htc.lib1.cc.widget.ListPopupBubbleWindow;
import com.htc.photoenhancer.utility.DisplayUtil;

public class FilterTwoBar implements ViewTreeObserver.OnGlobalLayoutListener
{
	final static String TAG = FilterTwoBar.class.getName();

	// the filter which corresponds the 2 bars
	FilterProgressBar mFilterBar1 = null; // the first progress bar of filter
	FilterProgressBar mFilterBar2 = null; // the second progress bar of filter
	private SeekBar mSeekBar1 = null; // the first seek bar of filter
	private SeekBar mSeekBar2 = null; // the second seek bar of filter
	/**
	 * Compared with 101 in init to decide whether the mode button is wired.
	 */
	private int m_nFilterId = 0; // filter ID
	/**
	 * updateUI compares incoming parameter IDs against this and m_nParam2Id to pick which bar to
	 * move.
	 */
	private int m_nParam1Id = 0; // param1 ID
	private int m_nParam2Id = 0; // param2 ID

	private RelativeLayout mRelativeLayout = null; // relative object for progress bars
	private TextView mTextView1 = null; // text view 1 for fill
	private TextView mTextView2 = null; // text view 2 for fill
	/**
	 * Shown, hidden and given icons by show, hide, updateModeIcon and ItemClickListener; clicks
	 * open the menu only when init wires it.
	 */
	HtcImageButton mModeBtn = null;
	/**
	 * Read by ItemClickListener after a preset is chosen; it may stay null, and then a choice only
	 * moves the bars and icon.
	 */
	ValueChangeListener mOnValueChangeListener = null;

	private Handler mPEHandler = null;

	private Context mContext = null;

	/**
	 * Created on the first showMenu call and reused after that; ItemClickListener dismisses it.
	 */
	ListPopupBubbleWindow mTopPopup = null;
	private FilterMenuAdapter mMenuAdapter = null;
	private ItemClickListener mItemClickListener = null;
	/**
	 * Menu ID of the current preset, taken from WHITEBALANCE_MODE_MENU_ID, or 0 when
	 * updateSelection finds no match; it picks the checked row and the button icon.
	 */
	int mSelection = 0;

	/**
	 * Cached footer width, read from resources on the first landscape relayout; 0 means it has not
	 * been read yet.
	 */
	private int nFooterWidth = 0;
	/**
	 * True from the show call in showMenu until the dismiss callback runs; onGlobalLayout shows
	 * the popup again while it is set.
	 */
	boolean isPopupTopShown = false;

	private ViewTreeObserver mVto;

	// construtor
	public FilterTwoBar(int nFilterId, int nParam1Id, int nParam2Id, RelativeLayout layout, RelativeLayout bar1, TextView tv1, SeekBar sb1, View v1, RelativeLayout bar2,
			TextView tv2, SeekBar sb2, View v2, HtcImageButton modeBtn, Handler pe_handler, Context context, Handler pa_handler) {
		mRelativeLayout = layout;
		mFilterBar1 = new FilterProgressBar(nParam1Id, bar1, sb1, v1, null, null, pe_handler, context, pa_handler);
		mFilterBar2 = new FilterProgressBar(nParam2Id, bar2, sb2, v2, null, null, pe_handler, context, pa_handler);
		mSeekBar1 = sb1;
		mSeekBar2 = sb2;
		m_nFilterId = nFilterId;
		m_nParam1Id = nParam1Id;
		m_nParam2Id = nParam2Id;
		mTextView1 = tv1;
		mTextView2 = tv2;
		if (PEUtils.isInAllCapsLocale(context)) {
			mTextView1.setAllCaps(true);
			mTextView2.setAllCaps(true);
		}
		mModeBtn = modeBtn;
		mPEHandler = pe_handler;
		mContext = context;
		isPopupTopShown = false;
		// init runs last because it reads m_nFilterId and mModeBtn, both assigned above.
		init();
	}

	private void init()
	{
		// only the white balance filter (101) has a mode button
		if (101 == m_nFilterId && mModeBtn != null) {
			mModeBtn.setFocusable(false);
			mModeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMenu(v);
				}
			});

			// Listening for layout passes lets onGlobalLayout call show again on an open popup
			// after the button's view tree lays out.
			mVto = mModeBtn.getViewTreeObserver();
			mVto.addOnGlobalLayoutListener(this);
		}
	}

	/**
	 * Shows the list.
	 */
	final void showMenu(final View v) {
		// The popup, adapter and click listener are each built once on first use and reused on
		// later opens.
		if (mTopPopup == null) {
			mTopPopup = new ListPopupBubbleWindow(mContext);
		}
		if (mMenuAdapter == null) {
			mMenuAdapter = new FilterMenuAdapter(mContext);
			mMenuAdapter.onCreate();
		}
		if (mItemClickListener == null) {
			mItemClickListener = new ItemClickListener(this);
		}

		// The checked row is recomputed from the bars on every open, so slider positions that
		// match a preset still check it.
		updateSelection();
		mMenuAdapter.setSelection(mSelection);
		mTopPopup.setAdapter(mMenuAdapter);

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		mTopPopup.setModal(true);
		mTopPopup.setOnItemClickListener(mItemClickListener);
		// Clearing the flag on dismiss stops onGlobalLayout from reopening a closed popup.
		PopupWindow.OnDismissListener listener = new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				isPopupTopShown = false;
			}
		};
		mTopPopup.setOnDismissListener(listener);
		// measure the width
		final int w = dm.widthPixels;
		final int contentWidth = measureContentWidth(mMenuAdapter);
		final int maxWidth = w;
		mTopPopup.setContentWidth(Math.min(contentWidth, maxWidth));

		mTopPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

		mTopPopup.setAnchorView(v);
		mTopPopup.show();
		isPopupTopShown = true;
	}

	private void updateSelection() {
		// Converts bar positions to preset values: temp is 50 minus bar 1's progress and tint is
		// bar 2's progress minus 50, so progress 30 and 70 give temp 20 and tint 20.
		int temp = (mSeekBar1.getProgress() * -1) + 50;
		int tint = (mSeekBar2.getProgress() * 1) - 50;
		// Stays 0 when no preset has both the same temp and the same tint.
		mSelection = 0;
		for (int i = 0; i < PEConst.WHITEBALANCE_MODE_MENU_ID.length; i++) {
			if (temp == PEConst.WHITEBALANCE_MODE_TEMP_VALUE[i] && tint == PEConst.WHITEBALANCE_MODE_TINT_VALUE[i]) {
				mSelection = PEConst.WHITEBALANCE_MODE_MENU_ID[i];
				break;
			}
		}
	}
	/**
	 * Measures every adapter row with unspecified specs, building a fresh view for each because no
	 * convert view is passed, and returns the largest width; an empty adapter gives 0.
	 */
	private int measureContentWidth(final FilterMenuAdapter adapter) {
		View itemView = null;
		int itemType = 0;
		final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int count = adapter.getCount();
		int maxWidth = 0;

		for (int i = 0; i < count; i++) {
			final int positionType = adapter.getItemViewType(i);
			if (positionType != itemType) {
				itemType = positionType;
			}
			itemView = adapter.getView(i, null, null);
			itemView.measure(widthMeasureSpec, heightMeasureSpec);
			int w = itemView.getMeasuredWidth();
			maxWidth = Math.max(maxWidth, w);
		}
		return maxWidth;
	}

	// set method for listener of first progress bar
	public void setOnProgressChangeListener1(ProgressChangeListener progresschangeListener) {
		mFilterBar1.setOnProgressChangeListner(progresschangeListener);
	}
	// set method for listener of second progress bar
	public void setOnProgressChangeListener2(ProgressChangeListener progresschangeListener) {
		mFilterBar2.setOnProgressChangeListner(progresschangeListener);
	}

	public void setOnValueChangeListener(ValueChangeListener listener){
		mOnValueChangeListener = listener;
	}

	// update ui
	public void updateUI(int nParamId, int value) {
		if (m_nParam1Id == nParamId) {
			mFilterBar1.updateUI(value);
		} else if (m_nParam2Id == nParamId) {
			mFilterBar2.updateUI(value);
		}else if(104 == nParamId) {
			mSelection = value;
			updateModeIcon();
		}
	}

	/**
	 * Finds the array index of mSelection in the menu ID table; idx is reset to -1 after each
	 * miss, so it ends at -1 only when no entry matches, and the first icon is then used.
	 */
	private void updateModeIcon() {
		int idx = 0;
		for(int i = 0 ; i < PEConst.WHITEBALANCE_MODE_MENU_ID.length ; i++) {
			if (PEConst.WHITEBALANCE_MODE_MENU_ID[i] == mSelection) {
				idx = i;
				break;
			}
			idx = -1;
		}
		if (-1 != idx) {
			mModeBtn.setImageResource(PEConst.WHITEBALANCE_MODE_ICON_RES[idx]);
		} else {
			mModeBtn.setImageResource(PEConst.WHITEBALANCE_MODE_ICON_RES[0]);
		}
	}

	// hide the 2 progress bars
	public void hide() {
		if (mFilterBar1 != null) {
			mFilterBar1.hide();
		}
		if (mFilterBar2 != null) {
			mFilterBar2.hide();
		}
		if (mTextView1 != null) {
			mTextView1.setVisibility(View.INVISIBLE);
		}
		if (mTextView2 != null) {
			mTextView2.setVisibility(View.INVISIBLE);
		}
		if (mModeBtn != null) {
			mModeBtn.setVisibility(View.INVISIBLE);
		}
	}

	// show the 2 progress bars
	public void show() {
		if (mFilterBar1 != null) {
			mFilterBar1.show();
		}
		if (mFilterBar2 != null) {
			mFilterBar2.show();
		}
		if (mTextView1 != null) {
			mTextView1.setVisibility(View.VISIBLE);
		}
		if (mTextView2 != null) {
			mTextView2.setVisibility(View.VISIBLE);
		}
		if (mModeBtn != null) {
			mModeBtn.setVisibility(View.VISIBLE);
			updateModeIcon();
		}
	}

	// relayout UI
	public void relayout(int orientation) {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (nFooterWidth == 0) {
				nFooterWidth = mContext.getResources().getDimensionPixelSize(R.dimen.htc_footer_width);
			}
			if (mModeBtn != null) {
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mModeBtn.getLayoutParams();
				// In landscape the button's right margin also clears the footer, so a 100 px
				// footer plus a 16 px margin_l gives 116 px.
				p.rightMargin = nFooterWidth + mContext.getResources().getDimensionPixelSize(R.dimen.margin_l);
				mModeBtn.setLayoutParams(p);
			}
			LayoutParams layoutParams = new LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_effect_control_background_width),
					LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_half_1st_text_margin_top);
			layoutParams.leftMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_half_1st_text_margin_left);
			// Both labels get new params on each call, so rules from the portrait branch, such as
			// ALIGN_PARENT_TOP, are dropped here.
			mTextView1.setLayoutParams(layoutParams);

			LayoutParams layoutParams2 = new LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_effect_control_background_width),
					LayoutParams.WRAP_CONTENT);
			layoutParams2.topMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_half_2nd_text_margin_top);
			layoutParams2.leftMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_half_2nd_text_margin_left);
			// FWVGA screens use their own left margin for the second label.
			if(DisplayUtil.isFWVGA(mContext)){
				layoutParams2.leftMargin = mContext.getResources().getDimensionPixelSize(R.dimen.fwvga_enhancer_progressbar_half_2nd_text_margin_left);
			}
			mTextView2.setLayoutParams(layoutParams2);
		} else {
			if (mModeBtn != null) {
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mModeBtn.getLayoutParams();
				p.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.margin_l);
				mModeBtn.setLayoutParams(p);
			}
			LayoutParams layoutParams = new LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_effect_control_background_width),
					LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_half_1st_text_margin_top);
			// In portrait the labels are pinned to the top and bottom of the parent instead of
			// being placed by left margins.
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mTextView1.setLayoutParams(layoutParams);

			LayoutParams layoutParams2 = new LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_effect_control_background_width),
					LayoutParams.WRAP_CONTENT);
			layoutParams2.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_half_2nd_text_margin_bottom);
			if(DisplayUtil.isFWVGA(mContext)){
				layoutParams2.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.fwvga_enhancer_progressbar_half_2nd_text_margin_bottom);
			}
			layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mTextView2.setLayoutParams(layoutParams2);
		}

		// The container width comes from the 2bar container dimension and its height from the
		// control width dimension; on FWVGA only the height is replaced.
		LayoutParams p = new LayoutParams(
				mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_effect_control_2bar_container_height),
				mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_effect_control_width));

		if(DisplayUtil.isFWVGA(mContext)){
			p.height = mContext.getResources().getDimensionPixelSize(R.dimen.fwvga_enhancer_effect_control_width);
		}
		mRelativeLayout.setLayoutParams(p);

		mFilterBar1.relayout(orientation);
		mFilterBar2.relayout(orientation);
	}

	@Override
	public void onGlobalLayout() {
		// Calls show again only while the popup is open, so it follows its anchor after each
		// layout pass.
		if (isPopupTopShown) {
			mTopPopup.show();
			isPopupTopShown = true;
		}
	}
}
