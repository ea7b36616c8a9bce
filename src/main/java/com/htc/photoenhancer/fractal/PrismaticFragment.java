/*
 * Shows a photo through an OpenGL ES 2 renderer that blends it with a shape image the user can
 * move, rotate, scale, swap, shuffle and tune, then saves the result. onCreateView builds the
 * views and starts DecodeImageTask, which first publishes a screen-size preview into an ImageView
 * and then decodes a size-limited full image plus a random shape for the renderer. When the
 * renderer reports its first frame, the preview is hidden and the progress dialog closes. The
 * mIsAdjustmentMode flag is shared state: it swaps the galleries, action bar and seek bar, and it
 * freezes the gestures. Saving hands the full image to the renderer, which returns pixels through
 * onReadyToSave; they are then written by a SaveFileTask on the main thread.
 */
package com.htc.photoenhancer.fractal;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.photoenhancer.AbsEffectActivity;
import com.htc.photoenhancer.AbsEffectFragment;
import com.htc.photoenhancer.BI.BIRecorder;
import com.htc.photoenhancer.CustSkinnable;
import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.SaveFileTask;
import com.htc.photoenhancer.Gesture.Gesture;
import com.htc.photoenhancer.Gesture.GestureHelper;
import com.htc.photoenhancer.imagefile.ImageFile;
import com.htc.photoenhancer.imagefile.ImageFileFactory;
import com.htc.photoenhancer.utility.DialogUtils;
import com.htc.photoenhancer.utility.FileSaveUtils;
import com.htc.photoenhancer.utility.ResourceUtils;
import com.htc.photoenhancer.widget.ActionBarTitleView;
import com.htc.photoenhancer.widget.EnhancerAdapterView;
import com.htc.photoenhancer.widget.EnhancerSeekBar;
import com.htc.photoenhancer.widget.IRendererCallback;
import com.htc.photoenhancer.widget.PrismaticRenderer;
import com.htc.photoenhancer.widget.ToolBox;
import com.htc.photoenhancer.widget.ToolBoxLayout;
import com.htc.photoenhancer.widget.TwoLineTextAdapter;
import com.htc.photoenhancer.widget.TwoWayGallery;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Random;

/**
 * Registered as a back-press listener so the Back key leaves adjustment mode before the activity
 * handles it.
 */
public class PrismaticFragment extends AbsEffectFragment implements AbsEffectActivity.OnBackPressedListener {
	private static final String TAG = PrismaticFragment.class.getSimpleName();

	private BIRecorder mBIRecorder;
	private ToolBoxLayout mToolBoxLayout;
	private ToolBox mToolBox;
	private EnhancerSeekBar mSeekBar;
	private TwoWayGallery mShapeGallery;
	private TwoWayGallery mEditGallery;
	private ImageView mEditIcon;
	private ImageView mShuffleIcon;
	private ImageView mResetIcon;
	private ImageView mMaskSwitch;
	private GLSurfaceView mSurfaceView;
	private ImageView mSrcImageView;
	private TextView mPanningText;

	private PrismaticRenderer mRenderer;
	/**
	 * Screen-size preview, shown by mSrcImageView and given to the renderer for on-screen drawing;
	 * recycled in onDestroy or when a newer preview replaces it.
	 */
	private Bitmap mDisplayBitmap = null;
	/**
	 * Full decoded image, kept aside and handed to the renderer only when the user saves.
	 */
	private Bitmap mSrcBitmap = null;
	/**
	 * Task references are kept so onDestroy, and for masks a newer shape click, can cancel them.
	 */
	private DecodeImageTask mDecodeImageTask = null;
	private DecodeResourceTask mDecodeMaskTask = null;
	private boolean mIsAdjustmentMode = false;
	/**
	 * Last seek bar percentage; the listener sends only the difference from it to the renderer, so
	 * it must be resynced whenever the adjustment changes.
	 */
	private float mCurrentProgressPercentage = 0f;
	/**
	 * One item per adjustment name: secondary holds the name and primary holds the renderer's
	 * current display value.
	 */
	private ArrayList<TwoLineTextAdapter.TwoLineTextItem> mAdjustItems = new ArrayList<TwoLineTextAdapter.TwoLineTextItem>();
	private TwoLineTextAdapter mAdjustmentAdapter;

	private ShuffleHelper mShuffleHelper;
	/**
	 * Mask and thumbnail ids are used by the same gallery position, so the two arrays are read in
	 * parallel.
	 */
	private int[] mMaskResIds;
	private int[] mThumbResIds;
	/**
	 * Index of the adjustment being edited, used to find the item whose value text the seek bar
	 * updates.
	 */
	private int mAdjustSelection = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both id arrays are loaded here because initGallery, the shuffle button and
		// DecodeImageTask all read them later.
		mMaskResIds = ResourceUtils.getDrawableResArray(getActivity(), R.array.photo_enhancer_prismatic_masks);
		mThumbResIds = ResourceUtils.getDrawableResArray(getActivity(), R.array.photo_enhancer_prismatic_icons);

		// Do BI
		mBIRecorder = BIRecorder.getInstance();
		// getInstance may return null, in which case no usage record is written.
		if (mBIRecorder != null) {
			mBIRecorder.add("prismatic");
			mBIRecorder.writeLog(getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.specific_enhancer_prismatic, container, false);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSystemUi();
			}
		});
		mSrcImageView = (ImageView) v.findViewById(R.id.src);
		mPanningText = (TextView) v.findViewById(R.id.panning_hint_text);
		mMaskSwitch = (ImageView) v.findViewById(R.id.mask_switch);
		// Shows the 1000-state icon before the renderer exists; after each toggle the icon follows
		// the renderer's transform target instead.
		setMaskSwitchIcon(1000);
		mMaskSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRenderer.toggleEditMode();
				setMaskSwitchIcon(mRenderer.getTransformTarget());
			}
		});

		// The renderer is created in initSurfaceView, and every later listener calls into it.
		initSurfaceView(v);
		initSeekBar(v);
		initGallery(v);
		initToolbox(v);
		initShuffle();

		// Decode source bitmap, update canvas background bitmap after
		// that
		mDecodeImageTask = new DecodeImageTask();
		mDecodeImageTask.execute();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// GLSurfaceView has to be told about fragment pause and resume so its render thread stops
		// and restarts with the fragment.
		if (mSurfaceView != null) {
			mSurfaceView.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mSurfaceView != null) {
			mSurfaceView.onPause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Tasks are cancelled before the renderer is finished and the bitmaps are recycled. A
		// cancelled AsyncTask gets onCancelled instead of onPostExecute, so neither decode hands a
		// bitmap to a finished renderer.
		mShuffleHelper.cancelShuffle();

		if (mDecodeImageTask != null) {
			mDecodeImageTask.cancel(true);
			mDecodeImageTask = null;
		}
		if (mDecodeMaskTask != null) {
			mDecodeMaskTask.cancel(true);
			mDecodeMaskTask = null;
		}
		if (mRenderer != null) {
			mRenderer.finish();
			mRenderer = null;
		}
		// The not-recycled check lets this run even if the bitmap was already recycled elsewhere.
		if (mDisplayBitmap != null && !mDisplayBitmap.isRecycled()) {
			mDisplayBitmap.recycle();
			mDisplayBitmap = null;
		}
		if (mSrcBitmap != null && !mSrcBitmap.isRecycled()) {
			mSrcBitmap.recycle();
			mSrcBitmap = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The surface is resized from the preview bitmap's dimensions, and the seek bar is
		// switched between its portrait and landscape layouts.
		relayoutImageView(mSurfaceView);
		relayoutSeekBar(newConfig.orientation);
	}

	@Override
	public boolean onBackPressed() {
		// Back in adjustment mode counts as cancel, so the renderer discards the pending
		// adjustment values.
		if (mIsAdjustmentMode) {
			leaveAdjustmentMode(true);
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void setupActionBar(ActionBar actionBar, ActionBarContainer actionBarContainer) {
		// The bar is rebuilt from scratch because enterAdjustmentMode and leaveAdjustmentMode call
		// this again to swap between the two sets of items.
		actionBarContainer.removeAllViews();

		if (!mIsAdjustmentMode) {
			actionBarContainer.setBackUpEnabled(true);
			actionBarContainer.setBackUpOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});

			ActionBarText actionItemText = new ActionBarText(getActivity());
			actionItemText.setPrimaryText(R.string.photo_enhancer_effect_prismatic);
			actionBarContainer.addStartView(actionItemText);

			ActionBarItemView actionItemSave = new ActionBarItemView(getActivity());
			actionItemSave.setIcon(R.drawable.icon_btn_done_dark);
			actionItemSave.setContentDescription(getResources().getString(R.string.enhancer_comm_va_save));
			actionItemSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The renderer switches from the preview to the full image before saving.
					// requestRender drives the frame that yields onReadyToSave, and the dialog
					// shown here is dismissed by SaveFilePostRunnable once the file task ends.
					mRenderer.setSrcImage(mSrcBitmap);
					mRenderer.saveImage(getSrcFilePath(), FileSaveUtils.getJPGSavePath(getSrcFilePath()));
					mSurfaceView.requestRender();
					DialogUtils.showProgressDialog(getFragmentManager(), false);
				}
			});
			actionBarContainer.addEndView(actionItemSave);
		} else {
			actionBarContainer.setBackUpEnabled(false);

			ActionBarTitleView actionItemText = new ActionBarTitleView(getActivity());
			actionItemText.setEnabled(true);
			// The title item acts as cancel (leave with isCancel true), while the end item keeps
			// the edits (isCancel false).
			actionItemText.setIconAndText(R.drawable.icon_btn_cancel_dark, R.string.photo_enhancer_effect_prismatic_adjustment_mode);
			actionItemText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					leaveAdjustmentMode(true);
				}
			});
			actionBarContainer.addStartView(actionItemText);

			ActionBarItemView actionItemDone = new ActionBarItemView(getActivity());
			actionItemDone.setIcon(R.drawable.icon_btn_next_dark);
			actionItemDone.setContentDescription(getResources().getString(R.string.enhancer_comm_va_done));
			actionItemDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					leaveAdjustmentMode(false);
				}
			});
			actionBarContainer.addEndView(actionItemDone);
		}
	}

	@Override
	protected void onSystemUiShow() {
		// The seek bar is only meaningful in adjustment mode and the mask switch only outside it,
		// so each show or hide touches just one of them.
		mToolBoxLayout.setVisibility(View.VISIBLE);
		if (mIsAdjustmentMode) {
			mSeekBar.show();
		} else {
			mMaskSwitch.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onSystemUiHide() {
		mToolBoxLayout.setVisibility(View.INVISIBLE);
		if (mIsAdjustmentMode) {
			mSeekBar.hide();
		} else {
			mMaskSwitch.setVisibility(View.INVISIBLE);
		}
	}

	private void initSurfaceView(View parent) {
		mSurfaceView = (GLSurfaceView) parent.findViewById(R.id.surface);
		mRenderer = new PrismaticRenderer(getActivity());
		mRenderer.setRendererCallback(new RenderCallback());
		mRenderer.setOnDrawFrameListener(mOnDrawFrameListener);
		// The ES 2 context and dirty-only rendering mean nothing redraws on its own: every state
		// change below must be followed by requestRender.
		mSurfaceView.setEGLContextClientVersion(2);
		mSurfaceView.setRenderer(mRenderer);
		mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		GestureHelper helper = new GestureHelper(mSurfaceView);
		helper.listenClickGesture(new Gesture.SimpleOnClickGestureListener() {
			@Override
			public boolean onGestureProgress(Gesture.IClickGesture gesture) {
				toggleSystemUi();
				return true;
			}
		});
		helper.listenMoveGesture(new Gesture.SimpleOnMoveGestureListener() {
			@Override
			public boolean onGestureProgress(Gesture.IMoveGesture gesture) {
				// Returning false in adjustment mode leaves the gesture unconsumed and keeps the
				// shape transform frozen while values are tuned.
				if (!mIsAdjustmentMode) {
					mRenderer.onMove(gesture.getOffsetX(), gesture.getOffsetY());
					mSurfaceView.requestRender();
					return true;
				} else {
					return false;
				}
			}
		});
		helper.listenRotateGesture(new Gesture.SimpleOnRotateGestureListener() {
			@Override
			public boolean onGestureProgress(Gesture.IRotateGesture gesture) {
				if (!mIsAdjustmentMode) {
					mRenderer.onRotate((float) gesture.getRotateAngle());
					mSurfaceView.requestRender();
					return true;
				} else {
					return false;
				}
			}
		});
		helper.listenZoomGesture(new Gesture.SimpleOnZoomGestureListener() {
			@Override
			public boolean onGestureProgress(Gesture.IZoomGesture gesture) {
				if (!mIsAdjustmentMode) {
					mRenderer.onScale(gesture.getZoomFactor());
					mSurfaceView.requestRender();
					return true;
				} else {
					return false;
				}
			}
		});
	}

	private void initSeekBar(View parent) {
		// Init seek bar
		mSeekBar = new EnhancerSeekBar(parent.findViewById(R.id.edit_seekbar));
		mSeekBar.setAppearance(R.drawable.effects_progress_05);
		mSeekBar.addEventListener(new EnhancerSeekBar.SeekBarEventListener() {
			@Override
			public void onValueChanged(EnhancerSeekBar.SeekBarEventListener.TrackEvent ev, int progress, boolean fromUser, EnhancerSeekBar seekBar) {
				// Programmatic setProgress calls are ignored, so resyncing the bar never changes
				// the image.
				if (fromUser) {
					// Only the change is applied: moving from 0.40 to 0.55 sends
					// onAdjustment(0.15), and 0.55 becomes the new base.
					float value = seekBar.getProgressPercentage() - mCurrentProgressPercentage;
					mCurrentProgressPercentage = seekBar.getProgressPercentage();
					TwoLineTextAdapter.TwoLineTextItem ti = mAdjustItems.get(mAdjustSelection);
					mRenderer.onAdjustment(value);
					ti.primary = mRenderer.getCurrentAdjustmentDisplayValue();
					mAdjustmentAdapter.notifyDataSetChanged();
					mSurfaceView.requestRender();

					// The hint shows the same value text that was just written into the gallery
					// item.
					showPanningHint(ev, ti.primary);
				}
			}
		});
		relayoutSeekBar(getResources().getConfiguration().orientation);
	}

	private void initGallery(View parent) {
		mShapeGallery = (TwoWayGallery) parent.findViewById(R.id.shapes_gallery);
		// Long clicks are disabled and the items take focus instead of the gallery, matching the
		// edit gallery set up below.
		mShapeGallery.setAcceptLongClick(false);
		mShapeGallery.setItemFocusable(true);
		mShapeGallery.setFocusable(false);

		ShapeAdapter adapter = new ShapeAdapter(getActivity(), mThumbResIds);
		mShapeGallery.setAdapter(adapter);
		mShapeGallery.setOnItemClickListener(new EnhancerAdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(EnhancerAdapterView<?> parent, View view, int position, long id) {
				// Clicks are ignored while shuffling, so a click decode cannot race the shuffle's
				// stream of shape bitmaps into the renderer.
				if (mShuffleHelper.isShuffling()) {
					Log.w(TAG, "Shuffling, skip click");
				} else {
					Log.d(TAG, "onItemClick, position: " + position);
					// The older decode is cancelled so a slow earlier result cannot overwrite a
					// newer choice; DecodeResourceTask also checks isCancelled before applying.
					if (mDecodeMaskTask != null) {
						mDecodeMaskTask.cancel(true);
					}
					mDecodeMaskTask = new DecodeResourceTask();
					mDecodeMaskTask.execute(mMaskResIds[position]);
				}
			}
		});

		// Initialize adapter
		mEditGallery = (TwoWayGallery) parent.findViewById(R.id.edit_gallery);
		mEditGallery.setAcceptLongClick(false);
		mEditGallery.setItemFocusable(true);
		mEditGallery.setFocusable(false);

		String[] names = getResources().getStringArray(R.array.photo_enhancer_prismatic_adjustment_function_names);

		// Item order follows the name array. Position i is later mapped through
		// FRACTAL_ADJUSTMENT_ORDER[i], so both must list the adjustments in the same order.
		for (String s : names) {
			TwoLineTextAdapter.TwoLineTextItem ti = new TwoLineTextAdapter.TwoLineTextItem();
			ti.secondary = s;
			mAdjustItems.add(ti);
		}
		mAdjustmentAdapter = new TwoLineTextAdapter(getActivity(), mAdjustItems);
		mEditGallery.setAdapter(mAdjustmentAdapter);
		mEditGallery.setOnItemClickListener(new EnhancerAdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(EnhancerAdapterView<?> parent, View view, int position, long id) {
				// The mode is set before updateSeekBarProgress so the bar reads the newly chosen
				// adjustment's percentage.
				mRenderer.setAdjustmentMode(Fractal.Operation.AdjustmentMode.FRACTAL_ADJUSTMENT_ORDER[position]);
				updateSeekBarProgress();
				mAdjustSelection = position;
			}
		});
	}

	private void initToolbox(View parent) {
		mToolBoxLayout = (ToolBoxLayout) parent.findViewById(R.id.toolbox);
		mToolBox = mToolBoxLayout.getToolBoxContent();
		mEditIcon = (ImageView) mToolBox.findViewById(R.id.edit);
		ToolBox.setToolBoxIconColor(getActivity(), mEditIcon);
		mEditIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterAdjustmentMode();
			}
		});

		mShuffleIcon = (ImageView) mToolBox.findViewById(R.id.shuffle);
		ToolBox.setToolBoxIconColor(getActivity(), mShuffleIcon);
		mShuffleIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shuffling works over the same mask and thumbnail arrays as the shape gallery;
				// its frames arrive through the listener set in initShuffle.
				mShuffleHelper.startShuffle(mMaskResIds, mThumbResIds, 10);
			}
		});

		mResetIcon = (ImageView) mToolBox.findViewById(R.id.reset);
		ToolBox.setToolBoxIconColor(getActivity(), mResetIcon);
		mResetIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets the renderer's state and redraws; the views are not changed here.
				mRenderer.reset();
				mSurfaceView.requestRender();
			}
		});
	}

	private void initShuffle() {
		mShuffleHelper = new ShuffleHelper(getActivity());
		mShuffleHelper.setOnShuffleListener(new ShuffleHelper.OnShuffleListener() {
			@Override
			public void onShuffleStart() {
			}

			@Override
			public void onShuffleProcessing(Bitmap bitmap, int position, boolean isLast) {
				// Intermediate bitmaps render at once. The last one is drawn by the requestRender
				// in onShuffleEnd, which also moves the gallery selection to the shape that ended
				// up shown.
				mRenderer.shuffle(bitmap, isLast);
				if (!isLast) {
					mSurfaceView.requestRender();
				}
			}

			@Override
			public void onShuffleEnd(int position) {
				mSurfaceView.requestRender();
				mShapeGallery.setSelectionInt(position, true);
			}

			@Override
			public void onShuffleCancel() {
			}
		});
	}

	/**
	 * Fills every item's value text from the renderer, with index i mapped through the same order
	 * array the edit gallery click uses.
	 */
	private void updateAdjustmentData() {
		for (int i = 0; i < mAdjustItems.size(); i++) {
			TwoLineTextAdapter.TwoLineTextItem ti = mAdjustItems.get(i);
			ti.primary = mRenderer.getAdjustmentDisplayValue(Fractal.Operation.AdjustmentMode.FRACTAL_ADJUSTMENT_ORDER[i]);
		}
		mAdjustmentAdapter.notifyDataSetChanged();
	}

	/**
	 * Does nothing until the preview bitmap exists. The view's layout params are sized to fit the
	 * bitmap's width and height to the screen, then centred.
	 */
	private void relayoutImageView(View v) {
		if (v != null && mDisplayBitmap != null) {
			int viewWidth = mDisplayBitmap.getWidth(), ViewHeight = mDisplayBitmap.getHeight();
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
			PEUtils.setLayoutParamToFitScreenSize(getActivity(), lp, viewWidth, ViewHeight);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
	}

	private void enterAdjustmentMode() {
		// Selection resets to the first adjustment to match setSelectionInt(0) below, and the flag
		// is set first because setupActionBar branches on it.
		mIsAdjustmentMode = true;
		mAdjustSelection = 0;
		setupActionBar(getActionBar(), getActionBarContainer());
		updateAdjustmentData();

		mMaskSwitch.setVisibility(View.GONE);
		mShapeGallery.setVisibility(View.GONE);
		mEditGallery.setVisibility(View.VISIBLE);
		mEditGallery.setSelectionInt(0, true);
		mSeekBar.show();
		mToolBox.toggle();
		mToolBox.setVisibility(View.GONE);
		// The renderer enters its adjustment state before updateSeekBarProgress, so the percentage
		// read afterwards belongs to that state.
		mRenderer.enterAdjustmentMode();
		updateSeekBarProgress();
	}

	private void leaveAdjustmentMode(boolean isCancel) {
		// The flag is cleared before setupActionBar so the normal bar with Save is rebuilt.
		mIsAdjustmentMode = false;
		setupActionBar(getActionBar(), getActionBarContainer());

		mMaskSwitch.setVisibility(View.VISIBLE);
		mEditGallery.setVisibility(View.GONE);
		mShapeGallery.setVisibility(View.VISIBLE);
		mSeekBar.hide();
		mToolBox.setVisibility(View.VISIBLE);
		// isCancel tells the renderer whether to drop or keep the values changed in this session.
		mRenderer.leaveAdjustmentMode(isCancel);
		mSurfaceView.requestRender();
	}

	private void updateSeekBarProgress() {
		// Setting the bar and the stored base to the same value makes the next user move produce a
		// delta from this point rather than a jump.
		float percentage = mRenderer.getCurrentAdjustmentPercentageValue();
		mSeekBar.setProgress(percentage);
		mCurrentProgressPercentage = percentage;
	}

	private void relayoutSeekBar(int orientation) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSeekBar.getLayoutParams();
		// Portrait uses a full-width bar of fixed height above the bottom edge; landscape uses a
		// full-height bar of fixed width inset from the right edge.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			lp.height = getResources().getDimensionPixelOffset(R.dimen.enhancer_seekbar_main_size);
			lp.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.enhancer_seekbar_one_margin_bottom);
			lp.leftMargin = lp.rightMargin = getResources().getDimensionPixelOffset(R.dimen.margin_l);
			lp.topMargin = 0;
		} else {
			lp.width = getResources().getDimensionPixelOffset(R.dimen.enhancer_seekbar_main_size);
			lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			lp.rightMargin = getResources().getDimensionPixelOffset(R.dimen.enhancer_seekbar_one_margin_bottom);
			lp.topMargin = lp.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.margin_l);
			lp.leftMargin = 0;
		}
		mSeekBar.relayout(lp, orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	private void showPanningHint(EnhancerSeekBar.SeekBarEventListener.TrackEvent ev, String value) {
		if (mPanningText != null) {
			// The text follows every event, but visibility changes only on TRACK_START and
			// TRACK_END; other events keep the current state.
			mPanningText.setText(value);
			switch(ev) {
				case TRACK_START:
					mPanningText.setVisibility(View.VISIBLE);
					break;
				case TRACK_END:
					mPanningText.setVisibility(View.INVISIBLE);
					break;
			}
		}
	}

	private void setMaskSwitchIcon(int target) {
		// When the target equals 1000 the content icon is shown with the theme tint; any other
		// value shows the untinted shape icon.
		if (target == 1000) {
			mMaskSwitch.setImageResource(R.drawable.pe_icon_switch_content);
			mMaskSwitch.setColorFilter(CustSkinnable.getColor_Theme(getActivity()), PorterDuff.Mode.SRC_ATOP);
		} else {
			mMaskSwitch.setImageResource(R.drawable.pe_icon_switch_shape);
			mMaskSwitch.clearColorFilter();
		}
	}

	/**
	 * Called after each drawn frame. While the renderer is shuffling, a new requestRender is
	 * posted through the main-thread handler, so frames keep coming until the shuffle stops.
	 */
	private IRendererCallback.OnDrawFrameListener mOnDrawFrameListener = new IRendererCallback.OnDrawFrameListener() {
		@Override
		public void onDrawFrameDone() {
			if (mRenderer.inShuffle()) {
				// Request render for next shuffle
				mMainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						mSurfaceView.requestRender();
					}
				});
			}
		}
	};

	/**
	 * Progress carries the screen-size preview, and the result carries the full image, the first
	 * mask and its position.
	 */
	private class DecodeImageTask extends AsyncTask<Void, Bitmap, DecodeWorkArgs> {
		@Override
		protected void onPreExecute() {
			// The dialog stays up until OnFirstFrameDrawn dismisses it.
			DialogUtils.showProgressDialog(getFragmentManager(), false);
		}

		@Override
		protected DecodeWorkArgs doInBackground(Void... params) {
			ImageFile imageFile = ImageFileFactory.createImageFile(getActivity(), getSrcUri(),
				getSrcFilePath(), getTempFilePath(), null, Integer.MIN_VALUE);

			// The preview is published before the slower full decode, so the ImageView shows the
			// photo early.
			publishProgress(imageFile.createScreenSizeBitmap(getActivity()));

			// Decode source image according to device screen dimension
			DecodeWorkArgs args = new DecodeWorkArgs();
			Point p = PEUtils.getRealScreenSize(getActivity());
			int[] imageDimens;
			// Example: 1280x720 gives 921,600 pixels, below 2,073,600, so dimensions are limited
			// to 3264. At 1920x1080 the test is false and the default limit applies.
			if (p.x * p.y < 1920 * 1080) {
				// Limit image dimens to 3264
				imageDimens = imageFile.getLimitedDimensions(3264);
			} else {
				imageDimens = imageFile.getLimitedDimensions();
			}
			args.srcBitmap = imageFile.createBitmap(imageDimens[0], imageDimens[1]);

			// Decode Mask image
			Random random = new Random();
			// A random starting shape is chosen, and its position is returned so the gallery can
			// highlight it.
			int position = random.nextInt(mMaskResIds.length);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferQualityOverSpeed = true;
			args.maskBitmap = BitmapFactory.decodeResource(getResources(), mMaskResIds[position], options);
			args.position = position;

			return args;
		}

		@Override
		protected void onProgressUpdate(Bitmap... values) {
			// The ImageView is pointed at the new bitmap before the old one is recycled.
			Bitmap old = mDisplayBitmap;
			mDisplayBitmap = values[0];
			relayoutImageView(mSrcImageView);
			mSrcImageView.setImageBitmap(mDisplayBitmap);
			if (old != null && !old.isRecycled()) {
				old.recycle();
			}
		}

		@Override
		protected void onPostExecute(DecodeWorkArgs result) {
			if (result != null) {
				mSrcBitmap = result.srcBitmap;
				// The renderer draws from the preview for display; mSrcBitmap is only given to it
				// at save time.
				mRenderer.setSrcImage(mDisplayBitmap); // For display
				mRenderer.setPrismMaskImage(result.maskBitmap);
				relayoutImageView(mSurfaceView);
				mSurfaceView.setVisibility(View.VISIBLE);
				mShapeGallery.setSelectionInt(result.position, true);
			} else {
				Toast.makeText(getActivity(), R.string.unable_to_load_photo, Toast.LENGTH_LONG).show();
			}
		}
	}

	private class RenderCallback implements IRendererCallback {
		@Override
		public void onReadyToSave(final ByteBuffer result, final String srcFilePath, final String saveFilePath,
								  final int width, final int height) {
			// The post moves task creation onto the main thread, where AsyncTask.execute must be
			// called.
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					SaveFileTask task = new SaveFileTask(getActivity(), srcFilePath, getSrcUri(), saveFilePath, width, height);
					task.setPostRunnable(new SaveFilePostRunnable(getFragmentManager()));
					task.execute(result);
				}
			});
		}

		@Override
		public void OnFileSaveCompleted(String mimeType, boolean success, String savedPath) {
		}

		@Override
		public void OnFirstFrameDrawn() {
			// Once GL has drawn, the preview ImageView is hidden and the dialog opened in
			// onPreExecute is closed.
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					mSrcImageView.setVisibility(View.GONE);
					DialogUtils.dismissProgressDialog(getFragmentManager());
				}
			});
		}
	}

	/**
	 * Decodes a single drawable resource id in the background for the shape gallery.
	 */
	private class DecodeResourceTask extends AsyncTask<Integer, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(Integer... params) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferQualityOverSpeed = true;
			return BitmapFactory.decodeResource(getResources(), params[0], options);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.d(TAG, "DecodeResourceTask, onCancelled");
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			Log.d(TAG, "DecodeResourceTask, result: " + result + ", isCancelled: " + isCancelled());
			// A null result or a cancelled task leaves the current mask in place.
			if (result != null && !isCancelled()) {
				mRenderer.setPrismMaskImage(result);
				mSurfaceView.requestRender();
			}
		}
	}

	private static class SaveFilePostRunnable implements Runnable {
		/**
		 * A weak reference is used so a pending save does not keep the FragmentManager reachable;
		 * if it is gone, the dismissal is skipped.
		 */
		private WeakReference<FragmentManager> mFragmentManager;

		public SaveFilePostRunnable(FragmentManager fragmentManager) {
			mFragmentManager = new WeakReference<FragmentManager>(fragmentManager);
		}

		@Override
		public void run() {
			FragmentManager fragmentManager = mFragmentManager.get();
			if (fragmentManager != null) {
				DialogUtils.dismissProgressDialog(fragmentManager);
			}
		}
	}

	/**
	 * Carries the background decode results back to onPostExecute in a single object.
	 */
	private static class DecodeWorkArgs {
		private Bitmap srcBitmap;
		private Bitmap maskBitmap;
		private int position;
	}
}
