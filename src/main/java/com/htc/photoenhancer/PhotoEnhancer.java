package com.htc.photoenhancer;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcCompoundButton;
import com.htc.lib1.cc.widget.ListPopupWindow;
import com.htc.lib1.cc.widget.SlidingMenu;
import com.htc.lib1.cc.widget.quicktips.QuickTipPopup;
import com.htc.photoenhancer.BI.BIRecorder;
import com.htc.photoenhancer.Effect.EffectController;
import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.filters.CustomFilterFragment;
import com.htc.photoenhancer.imagefile.BurstImageFileHelper;
import com.htc.photoenhancer.imagefile.ImageFile;
import com.htc.photoenhancer.imagefile.NewZoeImageFileHelper;
import com.htc.photoenhancer.imagefile.PanoramaPlusImageFileHelper;
import com.htc.photoenhancer.recentlyused.RecentlyUsed;
import com.htc.photoenhancer.utility.PresetStore;
import com.htc.photoenhancer.utility.SystemUiController;
import com.htc.photoenhancer.widget.BaseTwoWayGalleryAdapter;
import com.htc.photoenhancer.widget.EnhancerAdapterView;
import com.htc.photoenhancer.widget.TipDialog;
import com.htc.photoenhancer.widget.ToolBox;
import com.htc.photoenhancer.widget.ToolBoxLayout;
import com.htc.photoenhancer.widget.TwoWayGallery;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class PhotoEnhancer extends BaseActivity  {
	private final static String TAG = PhotoEnhancer.class.getName();
	/**
	 * Derived from the filter name table, so adding a name resource raises this limit with no
	 * other change.
	 */
	private static final int MAX_FILTER_NUMBER = PEConst.FILTER_NAMES_RES.length;
	
	private ColorStateList mAdapterTextColorStateList;
	private SystemUiController mSystemUiController;
	
	private EnhancerHost mRelativeLayout = null;
	private ImageView mImageView = null;
	private TwoWayGallery mTwoWayGalleryFilters = null;
	private TwoWayGallery mTwoWayGalleryFrames = null;
	private TwoWayGallery mTwoWayGalleryEffects = null;
	private TwoWayGallery mTwoWayGalleryTools = null;
	private TwoWayGallery mTwoWayGalleryCustomFilter = null;
	private TwoWayGallery mTwoWayGalleryCrop = null;
	private TwoWayGallery mTwoWayGalleryBasicEdits = null;
	private TwoWayGallery mTwoWayGalleryPhotoBooth = null;
	private TwoWayGallery mTwoWayGalleryRecentlyUsed = null;
	
	private RelativeLayout mGalleries = null;

	private ListPopupWindow mFilterItemPopupWindow = null;
	private AdapterFilterDropList mAdapterAddFilter = null;
	private FilterItemClickListener mFilterItemClickListener = null;
	private TipDialog.Builder mTipDialogBuilder = null;

	private CustomFilterFragment mCustomFilterFragment = null;
	private MyDialog mMyDialog = null;
	private EffectController mEffectController = null;
	private String externalGivenOutputPath = null;
	private int mInitDrawerIndex = -1;
	private HtcProgressDialog dialog = null;
	private FiltersAdapter mFiltersAdapter = null;
	private FrameAdapter mFrameAdapter = null;
	private BasicTwoWayGalleryAdapter mEffectsAdapter = null;
	private BasicTwoWayGalleryAdapter mTouchupBeautyAdapter = null;
	private BasicTwoWayGalleryAdapter mToolsAdapter = null;
	private CustomFilterAdapter mCustomFilterAdapter = null;
	private CropAdapter mCropAdapter = null;
	boolean mIsPrintEdit = false;
	
	private int nSaveType = 0;

	private ActionBarContainer mActionContainer = null;
	private ActionBarItemView mDrawerButton = null;
	private ActionBarText mActionTitleView = null;
	private ActionBarItemView mActionItemSave = null;
	
	private ActionBarContainer mEditmodeContainer = null;
	
    private ActionBarText mEditActionTitleView = null;
    
	private boolean mShowNoEffectPreview = true;
	
	private CropEngine mCropEngine = null;
	private BeautyEngine mBeautyEngine = null;
	private MorphoEngine mMorphoEngine;
	private RecentlyUsed mRecentlyUsed;
	
	private TipsHelp mTipsHelp = null;
	int mMinOutputX;
	int mMinOutputY;
	private boolean bUseGroupRetouch = false;
	private boolean bUseObjectRemoval = false;
	private boolean bUseTimeBreak = false;	
	private boolean bUseMakeup = false;	
	private boolean bCustomPreset = false;	
	private BroadcastReceiver mSDCardStatusReceiver;
	private BroadcastReceiver mGifReceiver;
	private ViewGroup mGalleryFooterGroup;
	private BIRecorder mBIRecorder;
	private int mTransformStart = 2;
	private String mLiveRetouchFilePath = null;
	private Toast mNAToast = null;
	private Bitmap mBeingEditedPreviewBitmap;
	private int mInitEditMode = 0;
	/**
	 * A fresh random key per activity instance, so two open editors never share one dual-lens
	 * controller key.
	 */
	private String mDualLenControllerKey = UUID.randomUUID().toString();
	private ToolBox mToolBox;
	private ToolBoxLayout mToolBoxLayout;
	private boolean mAutoShowDrawer;
	private QuickTipPopup mDuoTip = null;
	private boolean mShowCutPasteDialog = true;
	private ImageView mShowOriginalIcon;
	private ImageView mShareIcon;
	private ImageView mDiscardIcon;
	private SlidingMenu mSlidingMenu;
	private HtcAlertDialog mCutPasteDialog = null;
	private long mEditorTimestamp = 0;
	private PresetStore mPresetStore = new PresetStore();
	
	private ImageFile mImageFile = null;
	private NewZoeImageFileHelper mNewZoeImageFileHelper = null;
	private BurstImageFileHelper mBurstImageFileHelper = null;
	private PanoramaPlusImageFileHelper mPanoramaPlusImageFileHelper = null;
	private ImageBufferController mImageBufferController;
	
	private ThumbnailStatusList mThumbnailStatusList = new ThumbnailStatusList();

	/**
	 * Every status handed out stays registered, so one setDirty call reaches all of them. The list
	 * only grows; nothing is removed.
	 */
	private static class ThumbnailStatusList {
		private ArrayList<ThumbnailStatus> mList = new ArrayList<ThumbnailStatus>();
		public ThumbnailStatus get() {
			// Each call registers a new status object; callers must keep their own reference.
			ThumbnailStatus status = new ThumbnailStatus();
			mList.add(status);
			return status;
		}
		public void setDirty(boolean dirty) {
			for (ThumbnailStatus status : mList) {
				if (status != null) {
					status.setDirty(dirty);
				}
			}
		}
	}

	private DefaultState mDefaultState = new DefaultState();
	private EffectGroupSelectedState mEffectGroupSelectedState = new EffectGroupSelectedState();
	private FilterGroupSelectedState mFilterGroupSelectedState = new FilterGroupSelectedState();
	private FrameGroupSelectedState mFrameGroupSelectedState = new FrameGroupSelectedState();
	private ToolGroupSelectedState mToolGroupSelectedState = new ToolGroupSelectedState();
	private BasicEditsGroupSelectedState mBasicEditsGroupSelectedState = new BasicEditsGroupSelectedState();
	private PhotoBoothGroupSelectedState mPhotoBoothGroupSelectedState = new PhotoBoothGroupSelectedState();
	private RecentlyUsedGroupSelectedState mRecentlyUsedGroupSelectedState = new RecentlyUsedGroupSelectedState();
	private FilterSelectedState mFilterSelectedState = new FilterSelectedState();
	private CustomFilterSelectedState mCustomFilterSelectedState = new CustomFilterSelectedState();
	private FrameSelectedState mFrameSelectedState = new FrameSelectedState();
	private ToolSelectedState mToolSelectedState = new ToolSelectedState();
	private CropGroupSelectedState mCropGroupSelectedState = new CropGroupSelectedState();
	private TouchUpGroupSelectedState mTouchUpGroupSelectedState = new TouchUpGroupSelectedState();
	private BeautySelectedState mBeautySelectedState = new BeautySelectedState();
	private BeautyApplicableState mBeautyApplicableState = new BeautyApplicableState();
	private BeautyInapplicableState mBeautyInapplicableState = new BeautyInapplicableState();
	private FilterDragStartState mFilterDragStartState = new FilterDragStartState();
	private CustomFilterItemDragStartState mCustomFilterItemDragStartState = new CustomFilterItemDragStartState();

	private State mCurrentState = null;
	
	private interface IMenuHelper {
		public void show(Menu menu);
	}

	private class NormalMenuHelper implements IMenuHelper {
		@Override
		public void show(Menu menu) {}
	}
	
	private IMenuHelper mNormalMenuHelper = new NormalMenuHelper();

	private EffectControllerCallback<PhotoEnhancer> mEffectControllerCallback = new EffectControllerCallback<PhotoEnhancer>(this);
	
	private boolean mUnSaved = false;
	private SaveTempFileEditor mTempEditor = null;
	
	private static abstract class SaveTempFileEditor extends AbsPhotoEnhancerEditor {
		@Override
		protected void onOpen(PhotoEnhancer target) {
			// Unsaved edits are written to a temp file first; the editor resumes once it exists
			if (target.mUnSaved) {
				// Kept so the editor can resume once the temp save finishes.
				target.mTempEditor = this;
				target.saveTempFile();
			} else {
				onOpenInternal(target, null);
			}
		}
		
		/**
		 * The path is null when there were no unsaved edits to write out.
		 */
		protected abstract void onOpenInternal(PhotoEnhancer target, String path);
	}
	
	private class DefaultState extends State {
		public void onStart() {
			// Clearing first keeps the views from being added twice when this state is entered
			// again.
			mActionContainer.removeAllViews();
			mActionContainer.addEndView(mActionItemSave);
			mActionContainer.addStartView(mDrawerButton);
			mActionContainer.addCenterView(mActionTitleView);
		}
		
		@Override
		public IMenuHelper getMenuHelper() {
			return mNormalMenuHelper;
		}
	}
	
	private class BeautyInapplicableState extends State {
		/**
		 * A pass-through state: it enters, immediately deactivates the beauty engine, and hands
		 * control back to the given state.
		 */
		public void enter(State stateToBack) {
			super.enter();
			exit();
			stateToBack.enter();
		}
		
		@Override
		public void exit() {
			mBeautyEngine.deactivate(true);
		}
	}
	
	private class BeautySelectedState extends State {
		private Preset mPreset;
		
		public void setPreset(Preset preset) {
			mPreset = preset;
		}
		
		@Override
		public void enter() {
			super.enter();
			mBeautyEngine.activate(mEffectController, mPreset, mImageBufferController.getPreviewBitmap());
		}
		
		@Override
		public void onBeautyApplicable() {
			// Passes on both the return state and the preset, so the applicable state can go back
			// to where this state was entered from.
			mBeautyApplicableState.enter(getBack(), mPreset);
			mToolBox.hide();
		}
		
		@Override
		public void onBeautyInapplicable() {
			mBeautyInapplicableState.enter(getBack());
		}
	}

	private class FilterItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int nIndex, long id) {
			mFilterItemPopupWindow.dismiss();
			// The new filter is appended, so its index is count - 1; after the third item is
			// added, index 2 is selected and its panel opened.
			mCustomFilterAdapter.add(id);
			mCustomFilterAdapter.notifyDataSetChanged();
			mTwoWayGalleryCustomFilter.setSelectionInt(mCustomFilterAdapter.getCount() - 1, true);
			showFilterControlPanel(true, mCustomFilterAdapter.getCount() - 1);
			updateSavePresetBtnState();
		}
	}
	
	private boolean mIsDualLensInited = false;
	
	private int orientation = 0;
	private HtcProgressDialog myProgressDialog;

	View.OnClickListener actionBarBackUpListener = new View.OnClickListener()  {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

	private View.OnClickListener imageViewListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showHideControls();
			// Toggling the controls must not hide the photo itself, so it is shown again
			// afterwards.
			mImageView.setVisibility(View.VISIBLE);
		}
	};
	
	private EnhancerAdapterView.OnItemClickListener galleryClick = new EnhancerAdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(EnhancerAdapterView<?> parent, View view, int position, long id) {
			Log.d(TAG, "onItemClick");
			// The tag must be a BaseViewHolder; items whose holder carries no preset are ignored.
			BaseTwoWayGalleryAdapter.BaseViewHolder holder = (BaseTwoWayGalleryAdapter.BaseViewHolder)view.getTag();
			if (holder != null && holder.preset != null) {
				openEditor(holder.preset);
			}
		}
	};
	
	private EnhancerAdapterView.OnItemLongClickListener galleryLongClick = new EnhancerAdapterView.OnItemLongClickListener() {
		
		@Override
		public boolean onItemLongClick(EnhancerAdapterView<?> parent,
				View view, int position, long id) {
			// Always forwarded to the filters gallery, whichever gallery raised the event.
			mTwoWayGalleryFilters.onItemLongClick(parent, view, position, id);
			mTwoWayGalleryFilters.setSelection(position);
			// Returning false leaves the long click unconsumed.
			return false;
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final int what = msg.what;
			switch (what) {
			case 1013:
				// Message args carry booleans as ints; only 1 counts as true.
				mCurrentState.onPreviewRendered(msg.arg1 == 1);
				break;
			case 1021:
				Log.d(TAG, "CMD_SAVE_PREVIEW_AND_LAUNCH_DRAW");
				dismissProgressDialog();
				// Any earlier progress dialog is dismissed first, because only the one in this
				// field can be closed later.
				dialog = HtcProgressDialog.show(PhotoEnhancer.this, null, getResources().getString(R.string.enhancer_comm_va_wait), true, true);
				// Made non-cancelable so the temp preview save cannot be interrupted from the
				// dialog.
				dialog.setCancelable(false);
				String savedFilePath = getTempSavePreviewImagePath();
				mEffectController.saveTempPreviewSizeImage(savedFilePath);
				break;
	        case 6: {
				Log.d(TAG, "handler_saving");
				dismissProgressDialog();
				dialog = HtcProgressDialog.show(PhotoEnhancer.this, null, getResources().getString(R.string.photo_enhancer_saving), true, true);
				dialog.setCancelable(false);
	            break;
			}
			case 8:
				dismissProgressDialog();
				Log.d(TAG, "SAVE_TEMP_PREVIEW_SUCCESS");
				// A success message without a path still closes the dialog but opens nothing.
				if (msg.obj != null) {
					launchDrawingBoard((String)msg.obj);
				}
				break;
			case 9:
				dismissProgressDialog();
				Log.d(TAG, "SAVE_TEMP_PREVIEW_FAIL");
				break;
			case 1008:
				// Stored before saving because the completion message reads its 0x10 bit to choose
				// where to go next.
				nSaveType = msg.arg1;
				save();
				break;
			case 101:
				mCurrentState.onDragStart(msg.arg1 == 1, msg.arg2 == 1);
				break;
			case 102:
				mCurrentState.onDragEnd();
				break;
			case 103:
				int from = msg.arg1;
				int to = msg.arg2;
				mCurrentState.onRearrange(from, to);
				break;
			case 104:
				int position = msg.arg1;
				mCurrentState.onDelete(position);
				break;
			case 105:
			    int presetId = msg.arg1;
				Preset preset = mPresetStore.getPreset(0, presetId);
				// Preset id 3001 skips the front-of-queue render; it is still marked custom and
				// passed to the state.
				if(presetId != 3001) {
					updateImageViewWithRendering(preset, PEConst.RenderOptions.FRONT_OF_QUEUE);
				}
				// Set even when the store returns no preset; the state is only notified for a real
				// one.
				bCustomPreset = true;
				if (preset != null) {
					mCurrentState.onCustomFilterSelected(preset);
				}
				break;   
		    case 1018:
		        mBIRecorder.clearRecordList();
		        // Remove the temporary live-retouch file off the UI thread before finishing
		        if (isZoeBurst() && mLiveRetouchFilePath != null) {
		        	AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							// The field is read again on the worker thread, so a later change to
							// it is respected here.
							if (mLiveRetouchFilePath != null) {
								File f = new File(mLiveRetouchFilePath);
								if (f.exists()) {
									f.delete();
									deleteTempSavedImageInMediaProvider(mLiveRetouchFilePath);
								}
							}
							return null;
						}
						@Override
						protected void onPostExecute(Void result) {
							mMyDialog.dismissCompleteActionDialog();
							finish();
						}
		        	};
		        	task.execute();
		        	// This break keeps the shared dismiss-and-finish path below from also running.
		        	break;
		        }
		        mMyDialog.dismissCompleteActionDialog();
                // With bit 0x10 set the landing page opens instead of a plain finish: 0x11
                // navigates, 0x01 finishes.
                if ((nSaveType & 0x10) != 0) {
                    navigateToLandingPage();
                } else {
                    finish();
                }
		        break;
			case 1011:
				mCurrentState.onBeautyApplicable();
				break;
			case 1012:
				mCurrentState.onBeautyInapplicable();
				break;
			case 1024:
				// The crop gallery may not exist yet; the system UI is toggled either way.
				if (mTwoWayGalleryCrop != null) {
					mTwoWayGalleryCrop.setVisibility(View.VISIBLE);
				}
				mSystemUiController.toggle(true);
				break;
			case 1023:
				if (mTwoWayGalleryCrop != null) {
					mTwoWayGalleryCrop.setVisibility(View.INVISIBLE);
				}
				mSystemUiController.toggle(false);
				break;
			case 1019:
				lockScreenOrientation();
				break;
			case 1020:
				unlockScreenOrientation(false);
				break;
			case 1028:
				showHideControls(false);
				mImageView.setVisibility(View.VISIBLE);
				break;
			case 1029:
				showHideControls();
				break;
			default:
				break;
			}
		}
	};

	private boolean mAccSupportDualLens = false;
	
	private DialogInterface.OnClickListener mCutPasteDialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			SharedPreferences sp = getSharedPreferences("PhotoEnhancer", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			// The checkbox means "don't show again", so the stored value is its inverse. It is
			// saved before launching so the choice is kept even if launching fails.
			editor.putBoolean("show_cut_paste_dialog", mShowCutPasteDialog);
			editor.apply();
			launchCutPasteActivity();
			dismissQuicktipsInSystemSetting("com.htc.photoenhancer.DuoQuickTips");
		}
	};
	
	private HtcCompoundButton.OnCheckedChangeListener mCutPasteCheckBoxListener = new HtcCompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(HtcCompoundButton buttonView, boolean isChecked) {
			// Inverted: a checked box turns the dialog off.
			mShowCutPasteDialog = !isChecked;
		}
	};
	
	private int mDualLenStatus = -1;
}
