/*
 * Runs a full-screen screen where the user picks which frames of the loaded GIF stay in the
 * forward loop. The frame list and each frame's selected flag come from the FrameController
 * singleton, and the screen writes the choice back only when the user confirms. A background
 * HandlerThread decodes the large preview and the square gallery thumbnails, then posts the
 * results to a UI-thread handler. The two threads share mThumbnailBitmaps and mGifBitmap, and both
 * guard them with mLockObject. onCreate must start the bitmap thread before anything posts to it,
 * and onDestroy stops the thread before it frees the bitmaps.
 */
package com.htc.photoenhancer.gif;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.photoenhancer.MultiplyView;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.gif.control.Frame;
import com.htc.photoenhancer.gif.control.FrameController;
import com.htc.photoenhancer.gif.effect.PresetXML;
import com.htc.photoenhancer.utility.SystemUiController;
import com.htc.photoenhancer.widget.ToolBox;
import com.htc.photoenhancer.widget.ToolBoxLayout;
import com.htc.photoenhancer.widget.TwoWayGallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the checked frames as a set of positions and the focused frame as one index, and turns
 * them into Frame.setSelected calls only when Next is pressed.
 */
public class GifSelectFrameActivity extends GifBaseActivity {

	// Messages handled on the UI thread
	private static final int MSG_UPDATE_GALLERY_FRAME = 1;
	private static final int MSG_UPDATE_FOCUS_FRAME = 2;

	private ActionBarContainer mActionContainer = null;
	private ActionBarText mActionText = null;
	private ActionBarItemView mActionItemNext = null;
	private SystemUiController mSystemUiController;

	private ToolBox mToolBox;
	private ToolBoxLayout mToolBoxLayout;
	private ArrayList<Frame> mForwardFrameList;

	private ImageView mSelectAllIcon;
	private ImageView mDeselectAllIcon;

	private Gallery mFrameGallery;
	private FrameAdapter mFrameAdapter = null;
	/**
	 * Used as a set of checked gallery positions, where each key maps to itself; the Next button
	 * needs at least two entries.
	 */
	private Map<Integer, Integer> mSelectedFrameMap = new HashMap<Integer, Integer>();

	private ImageView mImageView;
	private MultiplyView mMultiplyView;
	private Bitmap mGifBitmap;

	/**
	 * Gallery position whose large preview is shown; clicking this item again toggles its check
	 * mark.
	 */
	private int mSelectedFrameIndex = 0;

	/**
	 * One slot per forward frame, filled lazily by the bitmap thread; the array length is also the
	 * gallery item count.
	 */
	private Bitmap[] mThumbnailBitmaps;

	private int mGifBitmapWidth = 0;
	private int mGifBitmapHeight = 0;

	/**
	 * Guards mThumbnailBitmaps and mGifBitmap, which the bitmap thread writes while the UI thread
	 * reads and recycles them.
	 */
	private Object mLockObject = new Object();

	private boolean mbShowControls = true;

	/**
	 * Index into the GifConst size lists; it picks the decode size of the preview and of the
	 * bitmaps the thumbnails are cut from.
	 */
	private int mSizeMode = 0;

	private HandlerThread mBitmapThread;
	private GifSelectFrameActivity.BitmapHandler mBitmapHandler;
	private static final String TAG = "GifSelectFrameActivity";

	private PresetXML mPresetXML = null;
	/**
	 * Effect id from the launching intent, passed to every frame decode; it is -1 when the extra
	 * is absent.
	 */
	private int mVHColorType = -1;

	/**
	 * Runs on the main looper and receives results posted by BitmapHandler, so all view updates
	 * happen on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_UPDATE_FOCUS_FRAME:
					Bitmap newBitmap = (Bitmap)msg.obj;
					if (newBitmap == null || newBitmap.isRecycled()) {
						Log.w(TAG, "MSG_UPDATE_FOCUS_FRAME: Git bitmap fail.");
					} else {
						Log.w(TAG, "MSG_UPDATE_FOCUS_FRAME: Git bitmap success.");

						// The old preview is recycled and replaced under the lock so
						// releaseImageViewBitmap on the UI thread never sees a bitmap that is half
						// swapped.
						synchronized (mLockObject) {
							Bitmap tempBitmap = mGifBitmap;
							if (tempBitmap != null && !tempBitmap.isRecycled()) {
								tempBitmap.recycle();
							}//if (tempBitmap != null && !tempBitmap.isRecycled())

							mGifBitmap = newBitmap;
							mImageView.setImageBitmap(mGifBitmap);
						}
					}
					break;
				case MSG_UPDATE_GALLERY_FRAME:
					updateGalleryFrame();
					break;
				// A message with what 3 moves the focus to the frame index given in arg1.
				case 3:
					focusFrame(msg.arg1);
					break;
			}
		}
	};

	private AdapterView.OnItemClickListener mFrameItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
	            GifViewHolder viewHolder = (GifViewHolder) view.getTag();
	            // A tap checks or unchecks a frame only when it is already the focused frame.
	            // Tapping any other item changes no check mark here and just refreshes the Next
	            // button.
	            if (mSelectedFrameIndex == position) {
	                boolean isCheck = viewHolder.isChecked;
	                if (isCheck) {
	                    mSelectedFrameMap.remove(position);
	                } else {
	                	mSelectedFrameMap.put(position, position);
	                }
	                mFrameAdapter.notifyDataSetChanged();
	            }

            setDoneButtonState();
		}
	};

	/**
	 * Scrolling the gallery focuses the centred item, which queues a new preview decode.
	 */
	private AdapterView.OnItemSelectedListener mFrameItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			focusFrame(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * A tap on the preview toggles the action bar, toolbox and system UI together.
	 */
	private View.OnTouchListener mImageVieweTouchListener = new View.OnTouchListener() {
		private Object eventLockObject = new Object();
		private boolean isDownEvent = false;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean bRet = false;
			switch (event.getAction()){
				// Consuming ACTION_DOWN is what makes the view receive the matching ACTION_UP.
				// Other actions return false.
				case MotionEvent.ACTION_DOWN:
					setDownEvent(true);
					bRet = true;
					break;
				case MotionEvent.ACTION_UP:
					// The toggle fires only when this view saw the DOWN, so an UP alone does
					// nothing.
					if (getDownEvent()) {
						showHideControls(!mbShowControls);
					}
					setDownEvent(false);
					bRet = true;
					break;
			}
			return bRet;
		}

		private void setDownEvent(boolean event) {
			synchronized (eventLockObject) {
	    		isDownEvent = event;
			}
		}

		private boolean getDownEvent() {
			synchronized (eventLockObject) {
				return isDownEvent;
			}
		}
	};

	/**
	 * Must run before focusFrame or initThumbnailBitmaps, because both post to mBitmapHandler. A
	 * second call keeps the running thread and only logs a warning.
	 */
	private void startBitmapThread() {
		Log.d(TAG, "Call startBitmapThread()");

		if (mBitmapThread != null) {
			Log.w(TAG, "stopBitmapThread fail. Started");

		} else {
			mBitmapThread = new HandlerThread("Bitmap Handler Thread");
			mBitmapThread.start();
			mBitmapHandler = new BitmapHandler(mBitmapThread.getLooper());
		}
	}

	/**
	 * Sets the interrupt flag first so queued and in-flight work stops publishing bitmaps, then
	 * asks the looper to quit.
	 */
	private void stopBitmapThread() {
		Log.d(TAG, "Call stopBitmapThread()");

		if (mBitmapThread != null) {
			mBitmapHandler.interrupt();

			// Tries up to 10 times with a 300 ms pause, about 3 s at most. The loop stops early
			// only once mBitmapThread has been set to null, which happens when quit() returns
			// false; otherwise it logs an error after the last try.
			int retryNum = 10;
			while (retryNum > 0) {
				if (mBitmapThread != null && !mBitmapThread.quit()) {
					mBitmapThread = null;
				}//if (mBitmapThread != null && !mBitmapThread.quit())

				if (mBitmapThread == null) {
					Log.d(TAG, "stopBitmapThread: Stop success.");
					break;
				}//if (mBitmapThread == null)

				try {
					Thread.sleep(300);
				} catch (Exception e) {
					e.printStackTrace();
				}//try

				retryNum--;
				if (retryNum == 0) {
					Log.e(TAG, "stopBitmapThread: Stop fail.");
				}//if (retryNum == 0)
			}//while

		} else {
			Log.w(TAG, "stopBitmapThread fail. No start");
		}
	}

	/**
	 * Sizes the thumbnail array to the frame count and queues one decode per frame in index order.
	 * Example: 5 frames give 5 empty slots and messages for arg1 values 0 to 4.
	 */
	private void initThumbnailBitmaps() {
		Log.d(TAG, "Call initThumbnailBitmaps()");

		if (mForwardFrameList == null || mForwardFrameList.size() == 0) {
			Log.w(TAG, "initThumbnailBitmaps: ForwardFrameList is empty");

		} else {
			int frameCount = mForwardFrameList.size();
			Log.d(TAG, "frameCount = " + frameCount);

			// The array is replaced under the lock because the adapter and the bitmap thread read
			// its length and its slots.
			synchronized (mLockObject) {
				mThumbnailBitmaps = new Bitmap[frameCount];
			}//synchronized (mLockObject)

			for (int i = 0; i < frameCount; ++i) {
				Message msg = Message.obtain(mBitmapHandler);
				msg.what = GifSelectFrameActivity.BitmapHandler.MSG_GET_GALLERY_THUMBNAIL;
				msg.arg1 = i;
				mBitmapHandler.sendMessage(msg);
			}//for (int i = 0; i < frameCount; ++i)
		}//if (mForwardFrameList == null || mForwardFrameList.size() == 0) else
	}

	/**
	 * Recycles each cached thumbnail and clears its slot. The array keeps its length, so getCount
	 * is unchanged.
	 */
	private void releaseThumbnailBitmaps() {
		Log.d(TAG, "Call releaseThumbnailBitmaps()");

		if (mThumbnailBitmaps == null) {
			Log.w(TAG, "releaseThumbnailBitmaps: ThumbnailBitmaps is null");

		} else {
			synchronized (mLockObject) {
				int nCount = mThumbnailBitmaps.length;
				for (int i = 0; i < nCount; ++i) {
					if (mThumbnailBitmaps[i] != null) {
						mThumbnailBitmaps[i].recycle();
						mThumbnailBitmaps[i] = null;
					}//if (mThumbnailBitmaps[i] != null)
				}//for (int i = 0; i < nCount; ++i)
			}//synchronized (mLockObject)
		}//if (mThumbnailBitmaps == null) else
	}

	/**
	 * Hands the preview back through the first Frame's releaseBitmap when frames exist, and
	 * recycles it directly only when the list is empty or null.
	 */
	private void releaseImageViewBitmap() {
		Log.d(TAG, "Call releaseImageViewBitmap()");

		synchronized (mLockObject) {
			if (mGifBitmap != null) {
				if (mForwardFrameList == null || mForwardFrameList.size() <= 0) {
					mGifBitmap.recycle();
					mGifBitmap = null;

				} else {
					Frame frame = mForwardFrameList.get(0);
					frame.releaseBitmap(mGifBitmap);
					mGifBitmap = null;
				}
			}//if (mGifBitmap != null)
		}//synchronized (mLockObject)
	}

	/**
	 * Stores the new state so the next tap on the preview inverts it; the toolbox becomes
	 * INVISIBLE, not GONE, so the layout keeps its space.
	 */
	private void showHideControls(boolean bShow) {
		Log.d(TAG, "showHideControls: " + bShow);

		mbShowControls = bShow;
		if (bShow) {
			getActionBar().show();
			mToolBoxLayout.setVisibility(View.VISIBLE);
			if (mSystemUiController != null) {
				mSystemUiController.show();
			}

		} else {
			getActionBar().hide();
			mToolBoxLayout.setVisibility(View.INVISIBLE);
			if (mSystemUiController != null) {
				mSystemUiController.hide();
			}
		}
	}

	private int getGifFrameWidth(int frameIndex) {
		return getGifFrameWidth(frameIndex, mSizeMode);
	}

	private int getGifFrameHeight(int frameIndex) {
		return getGifFrameHeight(frameIndex, mSizeMode);
	}

	/**
	 * Swaps the two size lists by orientation. In landscape the width comes from
	 * SIZE_WIDTH_LIST[sizeMode], in portrait from SIZE_HEIGHT_LIST[sizeMode]. sizeMode must be a
	 * valid index into both lists.
	 */
	private int getGifFrameWidth(int frameIndex, int sizeMode) {
		return FrameController.getInstance().isLandscape(this) ?
				GifConst.SIZE_WIDTH_LIST[sizeMode] : GifConst.SIZE_HEIGHT_LIST[sizeMode];
	}

	private int getGifFrameHeight(int frameIndex, int sizeMode) {
		return FrameController.getInstance().isLandscape(this) ?
				GifConst.SIZE_HEIGHT_LIST[sizeMode] : GifConst.SIZE_WIDTH_LIST[sizeMode];
	}

	/**
	 * Records the focus even when the worker is gone, and always returns true.
	 */
	private boolean focusFrame(int frameIndex) {
		Log.d(TAG, "focusFrame() +++ " + frameIndex);

		mSelectedFrameIndex = frameIndex;

		if (mBitmapHandler == null || mBitmapHandler.isInterrupt()) {
			Log.w(TAG, "gallaryOnClickListener: send MSG_GET_FIRST_FRAME fail.");

		} else {
			// Drops any older preview request so only the latest focus is decoded, then puts the
			// new one ahead of the queued thumbnail work so the preview is not stuck behind it.
			mBitmapHandler.removeMessages(BitmapHandler.MSG_GET_FOCUS_FRAME);
			Message msg = Message.obtain(mBitmapHandler);
			msg.what = BitmapHandler.MSG_GET_FOCUS_FRAME;
			msg.arg1 = mSelectedFrameIndex;
			mBitmapHandler.sendMessageAtFrontOfQueue(msg);
			// Redraws the gallery so the check state shown for items matches the new focus.
			mFrameAdapter.notifyDataSetChanged();
		}

		Log.d(TAG, "focusFrame() ---");

		return true;
	}

	/**
	 * Copies the checked set onto the shared Frame objects and closes the screen. Example: with 4
	 * frames and checked {0, 2}, frames 0 and 2 are set selected and frames 1 and 3 are cleared.
	 */
	private void applySelectedFrame() {
		Log.d(TAG, "applySelectedFrame() +++");

		if (mForwardFrameList == null) {
			Log.d(TAG, "applySelectedFrame: fail. ForwardFrameList is null");

		} else {
			int frameSize = mForwardFrameList.size();
			for (int i = 0; i < frameSize; i++) {
				if (mSelectedFrameMap.containsKey(i)) {
					mForwardFrameList.get(i).setSelected(true);
					Log.d(TAG, String.format("applySelectedFrame(): mForwardFrameList(%d).setSelected(true)", i));
				} else {
					mForwardFrameList.get(i).setSelected(false);
					Log.d(TAG, String.format("applySelectedFrame(): mForwardFrameList(%d).setSelected(false)", i));
				}
			}
			finish();
			Log.d(TAG, "applySelectedFrame() ---");
		}

	}

	/**
	 * Enables Next whenever at least one frame is checked. The click handler still rejects fewer
	 * than two.
	 */
	private void setDoneButtonState() {
		if (mSelectedFrameMap.isEmpty()) {
			mActionItemNext.setEnabled(false);
			mActionItemNext.setFocusable(false);
		} else {
			mActionItemNext.setEnabled(true);
			mActionItemNext.setFocusable(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate() +++");

		// The effect id must be read before any decode is queued, since every decode passes it.
		mVHColorType = getIntent().getIntExtra("Extra_Effect_Id", -1);
		Log.d(TAG, "onCreate() SELLECT mVHColorType = " + mVHColorType);

		/* set immersive mode */
		// full screen,actionBar overlay
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mSystemUiController = new SystemUiController(getWindow().getDecorView());
		mSystemUiController.enableSystemGestureChecking(true);

		setContentView(R.layout.specific_enhancer_gif_frame_page);

		// The preview size is fixed once from frame 0 and the current size mode, and the checked
		// set is seeded from each frame's existing selected flag.
		mForwardFrameList = FrameController.getInstance().getAllFrames(FrameController.Loop.FORWARD);
		if (mForwardFrameList != null && mForwardFrameList.size() > 0){
			mGifBitmapWidth = getGifFrameWidth(0);
			mGifBitmapHeight = getGifFrameHeight(0);

			int nCount = mForwardFrameList.size();
			for (int i=0; i<nCount; i++) {
				if (mForwardFrameList.get(i).isSelected()) {
					mSelectedFrameMap.put(i, i);
				} else {
					mSelectedFrameMap.remove(i);
				}
			}
		}

		// Order matters here: the thread must exist before focusFrame and initThumbnailBitmaps
		// post to it; initView creates the adapter that focusFrame notifies; and
		// setDoneButtonState needs mActionItemNext, which setupActionBarInternal creates.
		startBitmapThread();
		initActionBar();

		initView();
		initToolbox();
		focusFrame(0);
		initThumbnailBitmaps();
		setDoneButtonState();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy() +++");

		// The worker is stopped before the bitmaps are freed so it cannot write a new thumbnail or
		// preview into memory that is being released.
		stopBitmapThread();
		releaseThumbnailBitmaps();
		releaseImageViewBitmap();

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume() +++");

		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause() +++");
		super.onPause();
	}

	private void initView() {
		mImageView = (ImageView) findViewById(R.id.frame_selected);
		mImageView.setOnTouchListener(mImageVieweTouchListener);
		mMultiplyView = (MultiplyView) findViewById(R.id.focus);
		// The selected state of this view is set once and never changed.
		mMultiplyView.setSelected(true);

		mFrameGallery = (Gallery) findViewById(R.id.select_frames);
		mFrameAdapter = new FrameAdapter(this);

		// Loads the default effect settings from the raw gif_settings resource before the gallery
		// starts requesting decodes.
		mPresetXML = new PresetXML(this, R.raw.gif_settings,
				"gif_settings.xml", null);

		mPresetXML.loadDefaultVHEffectSetting();

		mFrameGallery.setAdapter(mFrameAdapter);
		mFrameGallery.setSelection(0);
		mFrameGallery.setOnItemClickListener(mFrameItemClickListener);
		// With callbacks off during a fling, only the item the gallery settles on fires
		// onItemSelected, which avoids a decode request for every item the fling passes.
		mFrameGallery.setCallbackDuringFling(false);
		mFrameGallery.setOnItemSelectedListener(mFrameItemSelectedListener);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Rebinds the gallery items after a configuration change; the preview size set in onCreate
		// is not recomputed.
		updateGalleryFrame();
	}

	private void updateGalleryFrame() {
		if (mFrameAdapter != null) {
			mFrameAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Wires the select-all and deselect-all toolbox icons, which edit the checked set, redraw the
	 * gallery and refresh the Next button.
	 */
	private void initToolbox() {
		mToolBoxLayout = ((ToolBoxLayout) findViewById(R.id.toolbox));
		mToolBox = mToolBoxLayout.getToolBoxContent();

		mSelectAllIcon = (ImageView) mToolBox.findViewById(R.id.select_all);
		ToolBox.setToolBoxIconColor(this, mSelectAllIcon);
		mSelectAllIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adds every frame index 0 to size-1 to the checked set.
				for (int i = 0; i < mForwardFrameList.size(); i++) {
					mSelectedFrameMap.put(i, i);
					updateGalleryFrame();
				}
				setDoneButtonState();
			}
		});


		mDeselectAllIcon = (ImageView) mToolBox.findViewById(R.id.deselect_all);
		ToolBox.setToolBoxIconColor(this, mDeselectAllIcon);
		mDeselectAllIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empties the checked set; an empty frame list leaves the set as it is.
				for (int i = 0; i < mForwardFrameList.size(); i++) {
					mSelectedFrameMap.clear();
					updateGalleryFrame();
				}
				setDoneButtonState();
			}
		});
	}

	/**
	 * Rebuilds the action bar from scratch: a back button that just finishes without applying, a
	 * title, and a Next button that is created again on each call.
	 */
	@Override
	protected void setupActionBarInternal(ActionBarContainer actionBarContainer) {
		mActionContainer = actionBarContainer;
		mActionContainer.removeAllViews();

		mActionContainer.setBackUpEnabled(true);
		mActionContainer.setBackUpOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// The title view is created once and reused on later calls.
		if ( mActionText == null ) {
			mActionText = new ActionBarText(this);
			mActionText.setPrimaryText(R.string.gif_select_frame_actionbar_title);
			mActionText.setSecondaryVisibility(View.GONE);
		}
		mActionContainer.addCenterView(mActionText);

		mActionItemNext = new ActionBarItemView(this);
		mActionItemNext.setIcon(R.drawable.icon_btn_next_dark);
		mActionItemNext.setContentDescription(getResources().getString(R.string.enhancer_comm_next));
		mActionItemNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Needs at least two checked frames. With one checked frame Next is enabled but
				// only shows a toast, and nothing is applied.
				if (mSelectedFrameMap.size() < 2) {
					Toast.makeText(GifSelectFrameActivity.this, getResources().getString(R.string.gif_select_frame), Toast.LENGTH_LONG).show();
				} else {
					applySelectedFrame();
				}
			}
		});
		mActionContainer.addEndView(mActionItemNext);
	}

	/**
	 * Cache of the children views for a frame
	 */
	private static class GifViewHolder implements TwoWayGallery.IViewHolder {
		/**
		 * Cached child views of one gallery item, plus the check state and position used by the
		 * click listener.
		 */
		private ImageView iconImage;
		private ImageView checkedImage;
		/**
		 * Set by getView from the checked set and read by the item click listener to decide
		 * between adding and removing.
		 */
		boolean isChecked;
		private int id;

		@Override
		public int getId() {
			return id;
		}
	}

	/*
	 * gallery adapter
	 */
	class FrameAdapter extends BaseAdapter {
		/**
		 * Gallery adapter whose item count follows the thumbnail array; items are plain positions.
		 */
		private LayoutInflater mInflater;

		public FrameAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Shows no items until initThumbnailBitmaps creates the array.
			return (mThumbnailBitmaps == null ? 0 : mThumbnailBitmaps.length);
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
			Log.d(TAG, "getView: " + position);

			GifViewHolder holder;

			// Reuses the holder stored in a recycled view's tag, and inflates a new item only when
			// there is nothing to reuse.
			if (convertView != null) {
				holder = (GifViewHolder) convertView.getTag();

			} else {
				convertView = mInflater.inflate(R.layout.specific_enhancer_gif_frame_list_item, null);

				holder = new GifViewHolder();
				holder.iconImage = (ImageView) convertView.findViewById(R.id.iconImage);
				holder.checkedImage = (ImageView) convertView.findViewById(R.id.checkedImage);
			}

			// For a position outside the array it hides the focus view and shows an unchecked box.
			if (mThumbnailBitmaps == null || position < 0 || position >= mThumbnailBitmaps.length) {
	        	mMultiplyView.setVisibility(View.GONE);
	        	holder.checkedImage.setImageResource(R.drawable.common_checkbox_rest);
	        	holder.isChecked = false;

			} else {
				// The check mark and its spoken description both come from the checked set, so a
				// redraw is enough to show a change.
				if (mSelectedFrameMap.containsKey(position)) {
					holder.checkedImage.setImageResource(R.drawable.homepersonalize_icon_btn_selected_dark);
					holder.checkedImage.setContentDescription(getResources().getString(R.string.gif_frame_checked));
					holder.isChecked = true;
				}  else {
					holder.checkedImage.setImageResource(R.drawable.common_checkbox_rest);
					holder.checkedImage.setContentDescription(getResources().getString(R.string.gif_frame_not_checked));
					holder.isChecked = false;
				}//if (mSelectedFrameMap.containsKey(position)) else

				// An empty slot shows a blank image and requests that frame's thumbnail at the
				// front of the queue. Repeated requests are harmless because the worker skips
				// slots that are already filled.
				synchronized (mLockObject) {
					if (mThumbnailBitmaps == null || position < 0 || position >= mThumbnailBitmaps.length) {
						// Do nothing

					} else if (mThumbnailBitmaps[position] != null) {
						holder.iconImage.setImageBitmap(mThumbnailBitmaps[position]);

					} else {
						holder.iconImage.setImageBitmap(null);
						Message msg = Message.obtain(mBitmapHandler);
						msg.what = BitmapHandler.MSG_GET_GALLERY_THUMBNAIL;
						msg.arg1 = position;
						mBitmapHandler.sendMessageAtFrontOfQueue(msg);
					}
				}// synchronized (mLockObject)

				// The tag lets a recycled view hand this holder back on its next bind.
				holder.id = position;
				convertView.setTag(holder);
			}

			return convertView;
		}// getView

	}// class FrameAdapter

	/**
	 * Runs on the background looper, decoding frames on request and publishing each result either
	 * to the main handler or to the thumbnail array.
	 */
	private class BitmapHandler extends Handler {
		private static final int MSG_GET_FOCUS_FRAME = 1;
		private static final int MSG_GET_GALLERY_THUMBNAIL = 2;
		/**
		 * Once set it stays set, and every later message is ignored.
		 */
		private boolean mbInterrupt = false;

		public BitmapHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Also clears all pending requests so the looper has nothing left to run before it quits.
		 */
		public void interrupt() {
			mbInterrupt = true;
			removeCallbacksAndMessages(null);
		}// interrupt()
		public boolean isInterrupt() {
			return mbInterrupt;
		}// isInterrupt
		@Override
		public void handleMessage(Message msg) {
			// Each message is dropped once interrupt() has been called or the thread itself has
			// been interrupted.
			if (mbInterrupt || Thread.currentThread().isInterrupted()) {
				Log.w(TAG, "BitmapHandler: Thread is interrupted");

			} else {

				switch (msg.what) {
					case MSG_GET_FOCUS_FRAME:
						int focusIndex = msg.arg1;
						Log.d(TAG, "BitmapHandler: MSG_GET_FOCUS_FRAME: focusIndex = " + focusIndex);
						// Checks the index against the frame list, since the list can be null or
						// the index stale.
						if (mForwardFrameList == null || focusIndex < 0 || focusIndex >= mForwardFrameList.size()) {
							Log.w(TAG, "BitmapHandler: Get focus frame fail. mForwardFrameList is wrong");
							break;
						}

						// Decodes the frame at the preview size with the selected effect. A null
						// result is still posted, and the UI handler logs it and keeps the old
						// preview.
						Bitmap newBitmap =
							mForwardFrameList.get(focusIndex).get256BitmapFromHtcVHEffect(
									GifSelectFrameActivity.this, mGifBitmapWidth, mGifBitmapHeight, mVHColorType);
						if (newBitmap == null) {
							Log.w(TAG, "BitmapHandler: First bitmap is null");
						}// if (newBitmap == null)

						// If the screen is closing, the new bitmap is recycled here, because no
						// message will carry it to the UI.
						if (mbInterrupt || isFinishing()) {
							Log.w(TAG, "BitmapHandler: thread is interrupt.");
							if (newBitmap != null) {
								newBitmap.recycle();
							}// if (newBitmap != null)

						} else {
							Log.d(TAG, "BitmapHandler: send MSG_UPDATE_FOCUS_FRAME");
							// Only the newest preview result is kept pending, and older ones still
							// queued are dropped.
							mHandler.removeMessages(MSG_UPDATE_FOCUS_FRAME);
							Message msgFocusFrame = Message.obtain(mHandler);
							msgFocusFrame.what = MSG_UPDATE_FOCUS_FRAME;
			            	msgFocusFrame.obj = newBitmap;
			            	mHandler.sendMessage(msgFocusFrame);
						}//if (mbInterrupt || isFinishing()) else
						break;

					case MSG_GET_GALLERY_THUMBNAIL:
						boolean bGetBitmap = false;
						int thumbnailIndex = msg.arg1;

						// Checks under the lock that the slot exists and is still empty, but
						// decodes outside it so getView on the UI thread is not blocked while a
						// frame decodes.
						synchronized (mLockObject) {
							if (mThumbnailBitmaps == null ||
								thumbnailIndex < 0 ||
								thumbnailIndex >= mThumbnailBitmaps.length) {
								// Do nothing

							} else if (mThumbnailBitmaps[thumbnailIndex] == null) {
								bGetBitmap = true;
							}//if (mThumbnailBitmaps[thumbnailIndex] == null)
						}//synchronized (mLockObject)

						if (bGetBitmap) {
							Bitmap bitmap;
							Log.d(TAG, "BitmapHandler: MSG_GET_GALLERY_THUMBNAIL: " + thumbnailIndex);
							if (mForwardFrameList == null ||
								thumbnailIndex < 0 ||
								thumbnailIndex >= mForwardFrameList.size()) {
								Log.w(TAG, "BitmapHandler: Get thumbnail fail. mForwardFrameList is wrong");
							} else {
								bitmap = mForwardFrameList.get(thumbnailIndex).get256BitmapFromHtcVHEffect(
										GifSelectFrameActivity.this, mGifBitmapWidth, mGifBitmapHeight, mVHColorType);
								// The thumbnail is square, with both sides equal to the item width
								// dimension. Example: a 640x480 decode with a 120 px item is
								// scaled and centre-cropped to 120x120.
								int thumbWidth = GifSelectFrameActivity.this.getResources().
										getDimensionPixelSize(R.dimen.pe_gif_frame_item_width);
								int thumbHeight = thumbWidth;
								bitmap = ThumbnailUtils.extractThumbnail(bitmap, thumbWidth, thumbHeight);


								// The thumbnail is stored even when the screen is closing; the
								// redraw request is sent only while it is still active.
								if (bitmap != null) {
									synchronized (mLockObject) {
										mThumbnailBitmaps[thumbnailIndex] = bitmap;
									}//synchronized (mLockObject)

									if (mbInterrupt || isFinishing()) {
										Log.w(TAG, "BitmapHandler: thread is interrupt.");

									} else {
										// Each stored thumbnail triggers one gallery refresh on
										// the UI thread.
										mHandler.sendEmptyMessage(MSG_UPDATE_GALLERY_FRAME);

									}//if (mbInterrupt || isFinishing()) else

								} else {
									Log.w(TAG, "BitmapHandler: Get thumbnail fail. bitmap is null.");
								}//if (bitmap != null) else
							} // if (mForwardFrameList == null ||
						}//if (bGetBitmap)

						break;
				}//switch (msg.what)

			}//if (mbInterrupt || Thread.currentThread().isInterrupted()) else
		}//handleMessage

	}// class BitmapHandler
}//GifSelectFrameActivity
