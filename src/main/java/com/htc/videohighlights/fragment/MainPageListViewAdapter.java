/*
 * Drives a fixed three-row list (clips, theme, music) built from reusable MyListItem views.
 * getView fills each row from values the caller sets: clip count, video duration, theme name,
 * music title and artist. Whether a row or button is enabled comes from the disabled-key set and
 * the global mAllEnable flag. Only the row buttons get MyOnClickListener, which passes each
 * button's Integer tag to the registered ListClickListener. The clips and theme rows carry a
 * shuffle button; the music row has none.
 */
package com.htc.videohighlights.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.htc.lib1.cc.widget.HtcImageButton;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemTileImage;
import com.htc.zeroediting.R;

public class MainPageListViewAdapter extends BaseAdapter {

	/**
	 * Values 0 to 2 are row positions in getView. Values 3 and 4 stand for the shuffle buttons on
	 * rows 0 and 1; they serve both as keys in the disabled set and as the tags that clicks
	 * report.
	 */
	public static final int	ITEM_CONTENT_PICKER = 0;
	public static final int	ITEM_THEME_PICKER = 1;
	public static final int	ITEM_MUSIC_PICKER = 2;
	public static final int	ITEM_CONTENT_PICKER_SHAFFLE = 3;
	public static final int	ITEM_THEME_PICKER_SHAFFLE = 4;

	public interface ListClickListener{
		void onItemClicked(int itemPosition,View view);
	}

	/**
	 * setupView attaches this only to the row buttons, and it forwards the view's Integer tag. A
	 * press on the clips button therefore reports ITEM_CONTENT_PICKER_SHAFFLE (3), not the row
	 * position. A view with no Integer tag, or a null listener, is ignored.
	 */
	class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if(tag instanceof Integer && mListClickListener != null) {
				mListClickListener.onItemClicked((Integer) tag,v);
			}
		}
	}

	/**
	 * Row view reused through convertView; each bind goes through setupView, which rewrites the
	 * images, texts, button tag and divider for the new row.
	 */
	static class MyListItem extends FrameLayout {
		private HtcListItem mListItem;
		private HtcListItemTileImage mHtcListItemTileImage;
		private HtcListItem2LineText mHtcListItem2LineText;
		private HtcImageButton mImageButton;
		private int mPosition = -1;

		public MyListItem(Context context) {
			super(context);
			initUI(context);
		}

		public MyListItem(Context context, AttributeSet attrs) {
			super(context, attrs);
			initUI(context);
		}

		public MyListItem(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initUI(context);
		}

		private void initUI(Context context) {
			// Inflating with this as parent attaches the layout's children to this FrameLayout, so
			// the lookups on this that follow find them.
			View root=LayoutInflater.from(context).inflate(R.layout.vh_main_page_list_item, this);
			mListItem=(HtcListItem) root.findViewById(R.id.htc_list_item);
			mHtcListItemTileImage=(HtcListItemTileImage) findViewById(R.id.photo);
			mHtcListItem2LineText=(HtcListItem2LineText) findViewById(R.id.text1);
			mImageButton=(HtcImageButton) findViewById(R.id.imgButton);
			mListItem.setLastComponentAlign(true);
			mListItem.setVerticalDividerEnabled(true);
		}

		public void setPosition(int position){
			mPosition = position;
		}

		public int getPosition(){
			return mPosition;
		}
		/**
		 * Both this frame and the inner HtcListItem are set, so the inner item also gets the
		 * enabled state.
		 */
		public void setItemEnable(boolean enable){
			MyListItem.this.setEnabled(enable);
			mListItem.setEnabled(enable);
		}

		public void setImageButtonEnable(boolean enable) {
			mImageButton.setEnabled(enable);
		}

		/**
		 * tag1 identifies the head and text, and tag2 identifies the button. When headImage is 0
		 * or less, the warning icon is shown and the tile's tag is not set. When buttonImage is 0
		 * or less, the button loses its image and tag, and the divider is turned off.
		 */
		public void setupView(OnClickListener onClickListener,int headImage,String headtext,String subtext,int buttonImage,int tag1,int tag2){
			if(headImage > 0){
				mHtcListItemTileImage.setTileImageResource(headImage);
				mHtcListItemTileImage.setTag(tag1);
			}else{
				mHtcListItemTileImage.setTileImageResource(R.drawable.icon_default_warning_light);
			}
			mHtcListItemTileImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			mHtcListItem2LineText.setPrimaryText(headtext);
			mHtcListItem2LineText.setSecondaryText(subtext);
			mHtcListItem2LineText.setTag(tag1);

			mImageButton.setFocusable(false); // passed click to listItem directly
			if(buttonImage > 0){
				mImageButton.setImageResource(buttonImage);
				mImageButton.setTag(tag2);

				mImageButton.setOnClickListener(onClickListener);

				// widen the button's touch area to the rest of its parent
				View uperView = (View) mImageButton.getParent();

				// The rectangle runs from the text's right edge to the parent's right edge over
				// the parent's full height, so touches beside the button reach it. The sizes come
				// from the last layout pass and are zero before the first one.
				Rect hitRect = new Rect();
				mImageButton.getHitRect(hitRect);
				hitRect.top=0;
				hitRect.bottom=uperView.getHeight();
				hitRect.left=mHtcListItem2LineText.getRight();
				hitRect.right=uperView.getRight();
				uperView.setTouchDelegate(new TouchDelegate(hitRect,mImageButton));

				mListItem.setVerticalDividerEnabled(true);
			}else{
				// Clearing the tag makes MyOnClickListener ignore this button even though its
				// earlier click listener stays attached.
				mImageButton.setImageDrawable(null);
				mImageButton.setTag(null);
				mListItem.setVerticalDividerEnabled(false);
			}
		}


	}

	public ListClickListener mListClickListener;
	private Context mContext = null;
	/**
	 * Keys of the items currently disabled; a key that is missing reads as false, which means
	 * enabled.
	 */
	private final SparseBooleanArray mDisabledList = new SparseBooleanArray();
	private boolean mAllEnable = true;
	private int mClipCount = 0;
	private float mVideoDuration = 0;
	private String mThemeName = "";
	private String mMusicTitle = "";
	private String mMusicArtist = "";
	private MyOnClickListener mMyOnClickListener = new MyOnClickListener();

	public MainPageListViewAdapter(Context context) {
		this.mContext = context;

	}

	public void setListClickListener(ListClickListener listClickListener){
		mListClickListener=listClickListener;
	}

	/**
	 * Only changes state; nothing here notifies the list, so a row shows the change the next time
	 * getView binds it.
	 */
	public void setEnabled(int itemToSet , boolean enabled){
		if(enabled){
			mDisabledList.delete(itemToSet);
		}else{
			mDisabledList.append(itemToSet, true);
		}
	}

	public void setAllEnable(boolean enable){
		this.mAllEnable = enable;
	}

	public int getClipCount() {
		return mClipCount;
	}

	public void setClipCount(int mClipCount) {
		this.mClipCount = mClipCount;
	}

	public float getmVideoDuration() {
		return mVideoDuration;
	}

	public void setVideoDuration(float mVideoDuration) {
		this.mVideoDuration = mVideoDuration;
	}

	public String getThemeName() {
		return mThemeName;
	}

	public void setThemeName(String mThemName) {
		this.mThemeName = mThemName;
	}

	public String getMusicTitle() {
		return mMusicTitle;
	}

	public void setMusicTitle(String mMusic) {
		this.mMusicTitle = mMusic;
	}

	public String getMusicArtist() {
		return mMusicArtist;
	}

	public void setMusicArtist(String musicArtist) {
		this.mMusicArtist = musicArtist;
	}

	@Override
	public int getCount() {
		// Fixed at three rows, so the shuffle constants 3 and 4 never arrive as positions.
		return 3;
	}
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MyListItem listItem = null;
		// Only a view of this adapter's own type is reused; anything else is replaced by a fresh
		// MyListItem.
		if(convertView instanceof MyListItem){
			listItem = (MyListItem)convertView;
		}else{
			listItem = new MyListItem(mContext);
		}



		String text = null;
		String subText = null;

		// Starting at -1 means a position outside the switch gets the warning icon and no button
		// in setupView.
		int headImage = -1;
		int buttonImage = -1;
		int tag1=-1;
		int tag2=-1;

		switch(position){
		case ITEM_CONTENT_PICKER:{
			headImage = R.drawable.zoe_icon_clip;
			buttonImage = R.drawable.zoe_icon_btn_remix_light;
			text = mContext.getResources().getString(R.string.vh_main_page_clips, mClipCount);
			// The float duration is truncated, e.g. 12.9 becomes 12.
			subText = mContext.getResources().getString(R.string.vh_main_page_video_length, (int)mVideoDuration);
			// The button is enabled only if its shuffle key is not disabled and the whole list is
			// enabled. For example, after setEnabled(3, false) the clips row stays active but its
			// button does not.
			listItem.setImageButtonEnable(!mDisabledList.get(ITEM_CONTENT_PICKER_SHAFFLE) && mAllEnable);
			tag1=position;
			tag2=ITEM_CONTENT_PICKER_SHAFFLE;
			break;
		}
		case ITEM_THEME_PICKER:{
			headImage = R.drawable.zoe_icon_theme;
			buttonImage = R.drawable.zoe_icon_btn_remix_light;
			text = mContext.getResources().getString(R.string.vh_main_page_theme, mThemeName);
			subText = null;
			listItem.setImageButtonEnable(!mDisabledList.get(ITEM_THEME_PICKER_SHAFFLE) && mAllEnable);
			tag1=position;
			tag2=ITEM_THEME_PICKER_SHAFFLE;
			break;
		}

		case ITEM_MUSIC_PICKER:{
			headImage = R.drawable.zoe_icon_music;
			// A value of 0 makes setupView clear the button and turn off the divider; tag2 stays
			// -1.
			buttonImage = 0;
			text = mContext.getResources().getString(R.string.vh_main_page_music, mMusicTitle);
			// A null or empty artist gives no second line.
			if(TextUtils.isEmpty(mMusicArtist)){
				subText = null;
			}else{
				subText = mMusicArtist;
			}
			tag1=position;
			break;
		}

		default:{

		}
		}

		listItem.setPosition(position);
		// The row and its button are enabled separately: the row checks its own position, and the
		// button checks its shuffle key.
		listItem.setItemEnable(!mDisabledList.get(position) && mAllEnable);
		listItem.setupView(mMyOnClickListener, headImage, text, subText, buttonImage,tag1,tag2);
		return listItem;
	}
}
