/*
 * Settings screen listing rows identified by integer ids: an accounts row, present only when
 * PPManager reports its setting as available, and an auto-retrieve row with a checkbox. The
 * adapter builds its id list from the activity's PPManager and rebuilds it on every resume.
 * getItemId returns the row id, so the click handler dispatches on id rather than on position.
 * Ticking the checkbox stores the auto-retrieve preference and sets the activity result, and the
 * action bar back button finishes the activity.
 */
package com.htc.album.AlbumMain;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.htc.album.AlbumIntro.ActivityNonHtcAbout;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.helper.GallerySettingsHelper;
import com.htc.album.modules.util.pp.PPManager;
import com.htc.lib1.cc.widget.ActionBarSearch;
import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcCompoundButton;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemSeparator;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.ListPopupWindow;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.widgets.SunnyActionBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActivityGeneralSettings extends ActivityConfigurationBase {
	private static int[] TYPE_ARRAY = {
			1,
			4,
			2
	};
	/**
	 * Row ids, returned by getItemId and matched in onListItemClick and getView; the separator id
	 * also marks a row as not clickable.
	 */
	private static int ID_ITEM_ACCOUNTS = 100;
	private static int ID_ITEM_AUTO_RETRIEVE = 300;
	private static int ID_ITEM_ABOUT_SEPARATOR = 400;
	private static int ID_ITEM_ABOUT_GALLERY = 500;
	
	private ISunnyActionBar mActionBar = null;
	private PPManager mPPManager = null;
	private SettingsListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_gallery_event_settings);
		initActionBar();
		initStatusBar();
		// mPPManager must exist before the adapter is built, because the adapter constructor
		// already calls refreshAdapter, which reads it through getPPManager.
		mPPManager = new PPManager(this);
		mAdapter = new SettingsListAdapter(this);
		// If the layout has no list view, the screen gets no adapter and no click handling.
		HtcListView listview = (HtcListView)findViewById(android.R.id.list);
		if(listview != null) {
			listview.setAdapter(mAdapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView l, View v, int position, long id) {
					onListItemClick(l, v, position, id);
				}
			});
		}
	}

	protected PPManager getPPManager() { return mPPManager; }

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the rows on each return to the screen, so the accounts row and the checkbox
		// state reflect changes made elsewhere, for example on the PP settings page.
		mAdapter.refreshAdapter();
	}

	private void onListItemClick(AdapterView l, View v, int position, long id) {
		Log.d("ActivityGeneralSettings", "[onListItemClick] id = " + id);
		// id is the row id from getItemId, not the position: with the accounts row present,
		// position 1 gives id 300; without it, position 0 does.
		if(id == ID_ITEM_ACCOUNTS){
			//jump to Page of PP settings
			mPPManager.launchSetting(this);
		}else if(id == ID_ITEM_AUTO_RETRIEVE){
			// Toggling the checkbox fires the change listener set in getView, which saves the
			// preference, so a tap on the row and a tap on the box take the same path.
			SettingsListAdapter.ViewHolder vh = (SettingsListAdapter.ViewHolder)v.getTag();
			vh.mCheckBox.toggle();
		}else if(ID_ITEM_ABOUT_GALLERY == id) {
			Intent intent = new Intent();
			intent.setClass(this, ActivityNonHtcAbout.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		if(mPPManager != null){
			mPPManager = null;
		}
		super.onDestroy();
	}

	@Override public ISunnyActionBar actionBar() {
		return mActionBar;
	}
	
	@Override public boolean onEnableActionBarUpdate() {
		return true;
	}
	
	@Override public boolean onEnableActionBarOverlay() {
		return false;
	}
	
	@Override public boolean onEnableActionBarAppButton() {
		return false;
	}
	
	@Override public boolean onEnableActionBarSearch() {
		return false;
	}
	
	@Override public String onUpdateActionBarTitle() {
		return null;
	}
	
	@Override public String onUpdateActionBarSecondaryTitle() {
		return null;
	}
	
	@Override public boolean onEnableActionBarBackButton() {
		return false;
	}
	
	/**
	 * Wired to the action bar back-up button in initActionBar; closes the screen.
	 */
	@Override public void onActionBarBackPressed() {
		finish();
	}
	
	@Override public void onInitDropdownList(ListPopupWindow listPopupView) {
	}
	
	@Override public void onInitSearch(ActionBarSearch actionbarsearch) {
	}
	
	@Override public boolean onActionBackPressedOverride() {
		return false;
	}
	
	/**
	 * Builds the action bar once and caches it, so later calls return the cached wrapper. If the
	 * window has no platform action bar, null is returned and actionBar() stays null.
	 */
	@Override public ISunnyActionBar initActionBar() {
		if (mActionBar != null) {
			return mActionBar;
		}
		final ActionBar actionbar = getActionBar();
		if (actionbar != null) {
			mActionBar = new SunnyActionBar(this, actionbar);
			if (mActionBar != null) {
				mActionBar.setBackUpEnabled(true);
				mActionBar.setPrimaryText(R.string.gallery_general_settings);

				mActionBar.setBackUpOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						onActionBarBackPressed();

					}
				});
			}
		}
		return mActionBar;
	}

	@Override
	protected int getCustomizeThemeID() {
		// Layered over the category theme by the base onCreate through applyStyle.
		return R.style.gallery_Theme_Override_NoWindBackground;
	}

	/**
	 * A static nested class that holds the activity only through a weak reference, so the adapter
	 * keeps no strong reference to it.
	 */
	private static class SettingsListAdapter extends BaseAdapter {
		/**
		 * Ordered row ids: position i shows the row mList.get(i).
		 */
		ArrayList<Integer> mList = new ArrayList<Integer>(3);
		private LayoutInflater mInflater;
		private WeakReference<ActivityGeneralSettings> mActivityRef = null;

		public SettingsListAdapter(ActivityGeneralSettings activity) {
			mInflater = LayoutInflater.from(activity);
			mActivityRef = new WeakReference<ActivityGeneralSettings>(activity);
			refreshAdapter();
		}

		/**
		 * The accounts row comes first when available, then auto-retrieve, giving either [100,
		 * 300] or [300]. notifyDataSetChanged makes the list redraw with the new rows.
		 */
		public void refreshAdapter() {
			mList.clear();
			ActivityGeneralSettings activity = mActivityRef.get();
			PPManager pmm = activity.getPPManager();
			if (pmm.isSettingAvailable()) {
				mList.add(ID_ITEM_ACCOUNTS);
			}
			mList.add(ID_ITEM_AUTO_RETRIEVE);

			notifyDataSetChanged();
		}

		private void updateAutoRetrievePref(boolean enableAuto) {
			ActivityGeneralSettings activity = mActivityRef.get();
			if(activity != null) {
				final boolean bEnableAuto = enableAuto;
				GallerySettingsHelper.setAutoRetrieveEnabled(activity.getApplicationContext(), bEnableAuto);
				// The activity result reports the latest choice, RESULT_OK when enabled and
				// RESULT_CANCELED when disabled; the preference itself is stored with the
				// application context.
				activity.setResult(bEnableAuto ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
				if (Constants.DEBUG) Log.d("ActivityGeneralSettings", "[HTCAlbum][ActivityGeneralSettings][updateAutoRetrievePref] set auto: " + bEnableAuto);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder h = null;
			// A recycled view keeps its holder in its tag. A new view gets either a separator or
			// the two-line text and checkbox layout, depending on the row id, and its holder is
			// stored in the tag for reuse.
			if (convertView != null) {
				view = convertView;
				h = (ViewHolder)view.getTag();
			} else {
				h = new ViewHolder();
				if(ID_ITEM_ABOUT_SEPARATOR == mList.get(position)) {
					ActivityGeneralSettings activity = mActivityRef.get();
					view = new HtcListItemSeparator(activity);
					h.mSeparator = (HtcListItemSeparator)view;
				} else {
					view = mInflater.inflate(R.layout.common_gallery_htc_list_item_2text_checkbox, parent, false);
					h.mText = (HtcListItem2LineText)view.findViewById(R.id.list_item_text);
					h.mCheckBox = (HtcCheckBox)view.findViewById(R.id.check1);
					if(view instanceof HtcListItem) {
						((HtcListItem)view).setLastComponentAlign(true);
					}
				}
				view.setTag(h);
			}
			final int id =  mList.get(position);
			// The accounts row shows text only; its checkbox is hidden because a click opens the
			// PP settings instead.
			if(id == ID_ITEM_ACCOUNTS){
				if(h.mText != null){
					h.mText.setPrimaryText(R.string.gallery_title_one_gallery);
					h.mText.setSecondaryText(R.string.gallery_description_cloud_gallery);
					h.mText.setSecondaryTextSingleLine(false);
				}
				if (h.mCheckBox != null && h.mCheckBox.getVisibility() != View.GONE) {
					h.mCheckBox.setVisibility(View.GONE);
				}
			}else if(id == ID_ITEM_AUTO_RETRIEVE){
				if(h.mText != null){
					h.mText.setPrimaryText(R.string.gallery_title_event_locations);
					h.mText.setSecondaryText(R.string.gallery_description_event_locations);
					h.mText.setSecondaryTextSingleLine(false);
				}
				// The checkbox shows the stored state, checked only when the stored value is 1,
				// and every change is written back through updateAutoRetrievePref.
				if(h.mCheckBox != null){
					if(h.mCheckBox.getVisibility() != View.VISIBLE){
						h.mCheckBox.setVisibility(View.VISIBLE);
					}
					ActivityGeneralSettings activity = mActivityRef.get();
					if(activity!=null){
						boolean bChecked = (GallerySettingsHelper.getAutoRetrieveEnableState(activity.getApplicationContext()) == 1);
						h.mCheckBox.setChecked(bChecked);
					}
					h.mCheckBox.setOnCheckedChangeListener(
							new HtcCompoundButton.OnCheckedChangeListener(){
								@Override
								public void onCheckedChanged(
										HtcCompoundButton buttonView, boolean isChecked) {
									updateAutoRetrievePref(isChecked);
								}
							});
				}
			} else if(id == ID_ITEM_ABOUT_SEPARATOR) {
				if(h.mSeparator != null) {
					h.mSeparator.setText(0, R.string.gallery_about_separator);
				}
			} else if(id == ID_ITEM_ABOUT_GALLERY) {
				if(h.mText != null) {
					h.mText.setPrimaryText(R.string.gallery_about_aboutgallery);
					h.mText.setSecondaryTextVisibility(View.GONE);
				}
				if (h.mCheckBox != null && h.mCheckBox.getVisibility() != View.GONE) {
					h.mCheckBox.setVisibility(View.GONE);
				}
			} else {
				Log.w("ActivityGeneralSettings", "[getView] position="+position);
				view = null;
			}
			return view;
		}

		@Override public int getViewTypeCount() {
			return mList.size();
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override public int getCount() {
			return mList.size();
		}
		
		@Override public Object getItem(int position) {
			return null;
		}

		/**
		 * Returns the row id, which the click listener receives as its id argument.
		 */
		@Override public long getItemId(int position) {
			return mList.get(position);
		}
		
		/**
		 * Separator rows cannot be clicked; all other rows can.
		 */
		@Override public boolean isEnabled(int position) {
			boolean bResult = true;
			if(ID_ITEM_ABOUT_SEPARATOR == mList.get(position)) {
				bResult = false;
			}
			return bResult;
		}

		private static class ViewHolder {
			HtcListItemSeparator mSeparator = null;
			HtcListItem2LineText mText = null;
			HtcCheckBox mCheckBox = null;
		}
	}
}
