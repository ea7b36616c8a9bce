/*
 * Runs a two-step picker in which the user chooses a start clip and then an end clip from a grid
 * held by an SEContentPicker. status_clip holds the step, and the action bar's up button, the done
 * button and the item-selection listener all read it. Done moves from the start step to the end
 * step, then merges the two clips into the selection, saves and finishes with RESULT_OK. The up
 * button on the end step returns to the start step; on the start step it clears both clips, saves
 * and finishes, the same as the back key. createBasePicker reads mViewGroup, so createContentView
 * must run before it.
 */
package com.htc.videohighlights;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.videohighlights.fragment.picker.BaseContentPicker;
import com.htc.videohighlights.fragment.picker.BaseContentPicker.ViewHolder;
import com.htc.videohighlights.fragment.picker.BasePicker;
import com.htc.videohighlights.fragment.picker.ContentPicker;
import com.htc.videohighlights.fragment.picker.SEContentPicker;
import com.htc.videohighlights.fragment.picker.BaseContentPicker.DummyAnimationChecker;
import com.htc.videohighlights.fragment.view.ContentGridView;
import com.htc.videohighlights.layout.MyFrameLayout;
import com.htc.videohighlights.resources.R;
import com.htc.videohighlights.widget.VHActionBarText;
import com.htc.videohighlights.widget.VHFooter;
import com.htc.zeroediting.util.ThemeColorsUtils;

public class StartEndClipSelectActivity extends BasePickerActivity {

	String TAG = "StartEndClipSelectActivity";
	private ViewGroup mViewGroup;
	private Menu mMenu;
	/**
	 * Holds 101 while the start clip is being chosen and 102 while the end clip is being chosen;
	 * createContentView resets it to 101.
	 */
	int status_clip = 0;
	/** The action bar's container (its up button) and title, from the base class's action bar. */
	private ActionBarContainer mActionBarContainer;
	private VHActionBarText mActionBarText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBarContainer = mActionBarExt.getCustomContainer();
		mActionBarText = mActionBarExt.getActionBarText();
		getWindow().getDecorView().setBackground(ThemeColorsUtils.getMultiplyColor(this));
		
		// FLAG_TRANSLUCENT_STATUS exists only from KitKat on, so it is added only on those
		// versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  
		 getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);    
		} 
		 if (mActionBarContainer != null) {
					 mActionBarContainer.setBackUpOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// On the start step there is no earlier step, so up clears
										// both clips, saves and finishes through onBackUpClick.
										if (status_clip == 101) {
											onBackUpClick(null);
										} else {
											// go back from choosing the end clip to choosing the start clip
											SEContentPicker picker = (SEContentPicker) mBasePicker;
											if(mActionBarText != null){
												mActionBarText.setPrimaryText(getResources().getString(R.string.choose_start_clip));
											}
											status_clip = 101;
											// Only the end clip is cleared, so the start clip
											// stays stored in the picker while the grid's
											// selection is removed.
											picker.setClearEndClip();
											picker.deselectAll();
										}

									}
					});
				}
	}

	@Override
	protected View createContentView(LayoutInflater inflater,
			Bundle savedInstanceState) {

		// Each new content view starts on the start-clip step.
		status_clip = 101;

		mViewGroup = (ViewGroup) inflater.inflate(
				R.layout.vh_full_content_picker_overlay, null);

		VHFooter layout = (VHFooter) mViewGroup.findViewById(R.id.footer);
		if (layout != null) {
			layout.ReverseLandScapeSequence(true);
		}

		mViewGroup.findViewById(R.id.done_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						SEContentPicker picker = (SEContentPicker) mBasePicker;
						if (status_clip == 101) {
							// A start clip of 0 counts as none chosen, so a centred toast is shown
							// and the step does not change.
							if (picker.getStartClip() == 0L) {
									Toast toast = Toast.makeText(
											StartEndClipSelectActivity.this,
											R.string.choose_any_clip,
											Toast.LENGTH_LONG);
									toast.setGravity(Gravity.CENTER, 0, 0);

									toast.show();
							} else {
								if(mActionBarText != null){
									mActionBarText.setPrimaryText(getResources().getString(R.string.choose_end_clip));
								}
								// Moves to the end step; deselectAll clears the grid so the end
								// choice starts from no selection, while the picker keeps the
								// start clip.
								status_clip = 102;
								picker.deselectAll();
							}
						} else {
							if (picker.getEndClip() == 0L) {
									Toast toast = Toast.makeText(
											StartEndClipSelectActivity.this,
											R.string.choose_any_clip,
											Toast.LENGTH_LONG);
									toast.setGravity(Gravity.CENTER, 0, 0);
																	
									toast.show();
							} else {
								// With both clips set, they are merged into the selection and
								// saved, and the activity returns RESULT_OK with no data.
								picker.mergeStarEndWithSelect();
								picker.save(false);
								setResult(Activity.RESULT_OK, null);
								StartEndClipSelectActivity.this.finish();
							}
						}

					}
				});
		mViewGroup.findViewById(R.id.cancel_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancel finishes without saving, unlike back and up, which both save
						// first.
						setResult(Activity.RESULT_CANCELED, null);
						StartEndClipSelectActivity.this.finish();
					}
				});

		return mViewGroup;
	}

	@Override
	protected BasePicker createBasePicker() {
		int numFreindContentColumns;

		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		// Rotations 0 and 180 give 4 columns, and 90, 270 or any other value gives 5; for example,
		// ROTATION_90 gives 5.
		switch (wm.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			numFreindContentColumns = 4;
			configMode();
			break;
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
		default:
			numFreindContentColumns = 5;
			configMode();
			break;
		}

		final DummyAnimationChecker defaultAdapter = new DummyAnimationChecker();
		// The grid comes from mViewGroup, so this fails unless createContentView has already set
		// it.
		BaseContentPicker pick = new SEContentPicker(this,
				getApplicationContext(), mPlayer, mViewGroup,
				(ContentGridView) mViewGroup.findViewById(R.id.content_view),
				numFreindContentColumns, defaultAdapter, true);

		pick.setScrollEnabled(true);

		return pick;
	}

	@Override
	public void onConfigurationChanged(Configuration config) {

		ContentPicker mPicker = (ContentPicker) mBasePicker;
		// Uses the same rule as createBasePicker, by orientation instead of rotation: landscape
		// gives 5 columns, and any other orientation gives 4.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			configMode();
			mPicker.setNumFreindContentColumns(5);
		} else {
			configMode();
			mPicker.setNumFreindContentColumns(4);
		}

		// The picker is redrawn with the new column count before the base class handles the
		// change.
		mPicker.updateView();
		super.onConfigurationChanged(config);
	}

	private void configMode() {
		// Turns on status bar, action bar and navigation bar insets for the testover frame and
		// relayouts it; it does nothing if no such view is found.
		MyFrameLayout content_view = (MyFrameLayout) findViewById(R.id.testover);
		if (content_view != null) {
			content_view.setInsetStatusBar(true);
			content_view.setInsetActionBar(true);
			content_view.setInsetNavigationBar(true);
			content_view.adjustLayout();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is handled by onBackUpClick and consumed, so the activity saves and finishes
			// instead of using the default back handling.
			onBackUpClick(null);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected BasePicker.PickerListener createPickerListener() {

		final BaseContentPicker contentPicker = (BaseContentPicker) mBasePicker;

		return new BasePicker.PickerListener() {
			@Override
			public void onSingleItemSelect(String action, String type,
					Object... params) {
				Log.d(TAG, action + ", onSingleItemSelect, select = "
						+ contentPicker.getSelecteditemCount() + " , all = "
						+ contentPicker.getAllItemsCount());
				// Only a single parameter is taken as the tapped ViewHolder, and it goes to the
				// start or end clip according to status_clip; any other parameters are only
				// logged.
				if (params != null && params.length == 1) {
					SEContentPicker picker = (SEContentPicker) contentPicker;
					ViewHolder item = (ViewHolder) params[0];
					if (status_clip == 101) {
						picker.setSEStartClipByItem(item);
					} else {
						picker.setSEEndClipByItem(item);
					}
				}
				updatMenu(contentPicker);
			}
			public void onMultipleItemsSelect(String caller, java.util.List<String> paths, Object... args) {
			}
		};
	}

	/**
	 * Disables select-all and deselect-all whenever the menu exists, because each step takes a
	 * single clip; the picker argument is not read.
	 */
	final void updatMenu(BaseContentPicker picker) {
		if (mMenu != null) {
			for (int i = 0; i < mMenu.size(); i++) {
				MenuItem item = mMenu.getItem(i);
				int idItem = item.getItemId();
				if (idItem == R.id.item_selectall) {
					item.setEnabled(false);
				} else if (idItem == R.id.item_deselectall) { 
					item.setEnabled(false);
				}
			}
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		final int idItem = item.getItemId();
		if (idItem == R.id.item_selectall) {
			((BaseContentPicker) mBasePicker).selectAll();
			return true;
		} else if (idItem == R.id.item_deselectall) {
			((BaseContentPicker) mBasePicker).deselectAll();
			return true;
		} else {
			return super.onMenuItemSelected(featureId, item);
		}
	}

	@Override
	protected void onBackUpClick(View v) {
		SEContentPicker picker = (SEContentPicker) mBasePicker;
		// Both clips are cleared before the merge, so leaving this way saves the selection without
		// a start or end clip.
		picker.setClearStartEndClip();
		picker.mergeStarEndWithSelect();
		picker.save(false);
		this.finish();
	}

}
