/*
 * Edits one photo in a full-screen activity. onCreate turns the launch intent into an ImageFile,
 * probes the image's dual-lens status and enables matching presets. init then builds the action
 * bar, drawer, galleries and EffectController, and hands preset loading and adapter setup to two
 * runnables. Each preset carries an editor: gallery and drawer clicks call openEditor, whose
 * AbsPhotoEnhancerEditor subclass either moves the nested State machine to another screen or
 * starts a sub-activity, whose result returns through onActivityResult or a broadcast receiver.
 * Renders go through EffectController, whose callbacks post to the main-thread handler, and a
 * per-edit timestamp drops results from abandoned edits. save() writes the file, and onSaveSuccess
 * or onSaveFail read the nSaveType bits to decide whether to share, finish or return to the
 * landing page.
 */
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
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.htc.lib1.cc.util.ActionBarUtil;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.quicktips.PopupBubbleWindow;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.settings.provider.HtcWrapSettings;
import com.htc.photoenhancer.Effect.AbsEffectControllerCallback;
import com.htc.photoenhancer.Effect.IApplyEffectCallback;
import com.htc.photoenhancer.Effect.PresetGroup;
import com.htc.photoenhancer.cutpaste.JointCaptureActivity;
import com.htc.photoenhancer.cutpaste.PasteActivity;
import com.htc.photoenhancer.drawer.DrawerCreator;
import com.htc.photoenhancer.drawer.DrawerListAdapter;
import com.htc.photoenhancer.drawer.DrawerListData;
import com.htc.photoenhancer.dualLens.DualLensController;
import com.htc.photoenhancer.dualLens.dualLensEngine;
import com.htc.photoenhancer.edit.AbsEditor;
import com.htc.photoenhancer.edit.IEditor;
import com.htc.photoenhancer.effect3d.Effect3DActivity;
import com.htc.photoenhancer.fractal.ColorMaskActivity;
import com.htc.photoenhancer.fractal.DoubleExposureActivity;
import com.htc.photoenhancer.fractal.ElementsActivity;
import com.htc.photoenhancer.fractal.PhotoMaskActivity;
import com.htc.photoenhancer.fractal.PrismaticActivity;
import com.htc.photoenhancer.gif.GifTrimVideoActivity;
import com.htc.photoenhancer.gif.control.FrameController;
import com.htc.photoenhancer.graphics.ColorFilterStateDrawable;
import com.htc.photoenhancer.imagefile.ImageFileFactory;
import com.htc.photoenhancer.imagefile.NewZoeImageFile;
import com.htc.photoenhancer.refocus.RefocusActivity;
import com.htc.photoenhancer.utility.EnviromentFlagUtils;
import com.htc.photoenhancer.utility.ImageUtil;
import com.htc.photoenhancer.widget.BaseImageTextAdapter;
import com.htc.photoenhancer.widget.BaseTwoLineTextAdapter;
import com.morpho.lib.image_filter.Rect;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps every screen's state object, gallery and engine in fields, because the nested states,
 * editors and callbacks all reach into them directly. Most fields stay null until init or
 * InitTaskUIRunnable fills them, and onDestroy nulls the galleries again.
 */
public class PhotoEnhancer extends BaseActivity  {
	private final static String TAG = PhotoEnhancer.class.getName();
	private static final int MAX_FILTER_NUMBER = PEConst.FILTER_NAMES_RES.length;
	
	private ColorStateList mAdapterTextColorStateList;
	private SystemUiController mSystemUiController;
	
	/**
	 * Root layout, passed to every static gallery as its drag component. onPause cancels any drag
	 * on it, and the drag states remove its indicator when they exit.
	 */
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

	/**
	 * Popup listing filters that can be added to a custom filter. FilterItemClickListener
	 * dismisses it when a filter is chosen, and onDestroy dismisses it if it is still showing.
	 */
	private ListPopupWindow mFilterItemPopupWindow = null;
	private AdapterFilterDropList mAdapterAddFilter = null;
	private FilterItemClickListener mFilterItemClickListener = null;
	/**
	 * Builder of the tip dialog shown by a mask, elements, prismatic or double-exposure editor. It
	 * is non-null only while that tip is pending, so onConfigurationChanged can dismiss and
	 * re-show it, and each launch method clears it.
	 */
	private TipDialog.Builder mTipDialogBuilder = null;

	/**
	 * Panel for editing a custom filter's values. initControls creates it once and connects it to
	 * the preview through FilterControlPanelFilterValueChangeListener.
	 */
	private CustomFilterFragment mCustomFilterFragment = null;
	/**
	 * Completion and discard dialog helper. InitTaskUIRunnable creates it, and
	 * State.onBackKeyPressed and handler message 1018 use it, so both rely on UI init having run.
	 */
	private MyDialog mMyDialog = null;
	/**
	 * Renders previews, thumbnails and originals and saves files. init creates it, and every
	 * result from it arrives through mEffectControllerCallback.
	 */
	private EffectController mEffectController = null;
	/**
	 * Output path given by the launching intent. When set, getDstFilePath returns it as is instead
	 * of searching for a free numbered name beside the source.
	 */
	private String externalGivenOutputPath = null;
	/**
	 * Drawer row to check, with -1 meaning unset. onCreate takes saved state before the intent,
	 * initializeDrawer replaces an invalid value with the row of the initial category, and the
	 * drawer listener updates it when another row is chosen.
	 */
	private int mInitDrawerIndex = -1;
	/**
	 * Progress dialog raised by handler messages 6 and 1021 and closed by dismissProgressDialog.
	 * It is a different dialog from myProgressDialog, which the temp saves and tool renders use.
	 */
	private HtcProgressDialog dialog = null;
	private FiltersAdapter mFiltersAdapter = null;
	private FrameAdapter mFrameAdapter = null;
	private BasicTwoWayGalleryAdapter mEffectsAdapter = null;
	private BasicTwoWayGalleryAdapter mTouchupBeautyAdapter = null;
	private BasicTwoWayGalleryAdapter mToolsAdapter = null;
	private CustomFilterAdapter mCustomFilterAdapter = null;
	private CropAdapter mCropAdapter = null;
	/**
	 * True when the intent action is EDIT_PRINT. Such sessions hide the drawer button, go straight
	 * to PrintCropState, disable sharing in MyDialog, and finish with the launching intent as the
	 * result right after a save.
	 */
	boolean mIsPrintEdit = false;
	
	/**
	 * Bit set that chooses what happens around a save: bit 1 finishes, bit 2 writes the
	 * mBIRecorder log before saving, bit 8 opens the share screen and bit 0x10 returns to the
	 * landing page. The save button sets 3, the share icon sets 11, and message 1008 copies its
	 * arg1.
	 */
	private int nSaveType = 0;

	private ActionBarContainer mActionContainer = null;
	private ActionBarItemView mDrawerButton = null;
	private ActionBarText mActionTitleView = null;
	private ActionBarItemView mActionItemSave = null;
	
	private ActionBarContainer mEditmodeContainer = null;
	
    private ActionBarText mEditActionTitleView = null;
    
	/**
	 * True while the image view shows the edited preview. The show-original icon flips it, and
	 * each stored render resets it to true.
	 */
	private boolean mShowNoEffectPreview = true;
	
	/**
	 * Crop engine, created once by InitTaskBackgroundRunable. The crop states activate and
	 * deactivate it and read the final region from onCropDone.
	 */
	private CropEngine mCropEngine = null;
	private BeautyEngine mBeautyEngine = null;
	/**
	 * Engine behind the rotate, flip and straighten GL view. It exists only after
	 * InitTaskUIRunnable, which is why onResume and onPause check it for null.
	 */
	private MorphoEngine mMorphoEngine;
	/**
	 * Recently-used preset list. init creates it before anything reads presets,
	 * AbsPhotoEnhancerEditor.open records each use, and onPause flushes it.
	 */
	private RecentlyUsed mRecentlyUsed;
	
	private TipsHelp mTipsHelp = null;
	/**
	 * Minimum crop size for print edits, read from the intent. Both stay 0 otherwise, and
	 * PrintCropState applies them only when both are above 0.
	 */
	int mMinOutputX;
	int mMinOutputY;
	/**
	 * Set once the live-retouch action of that kind is launched and read back through the public
	 * getters. bUseMakeup and bCustomPreset follow the same pattern for the touch-up group and
	 * custom filters.
	 */
	private boolean bUseGroupRetouch = false;
	private boolean bUseObjectRemoval = false;
	private boolean bUseTimeBreak = false;	
	private boolean bUseMakeup = false;	
	private boolean bCustomPreset = false;	
	/**
	 * Receivers that registerReceiver registers at the end of UI init and unregisterReceiver drops
	 * in onDestroy. Both are created lazily, so a second registration reuses the existing objects.
	 */
	private BroadcastReceiver mSDCardStatusReceiver;
	private BroadcastReceiver mGifReceiver;
	private ViewGroup mGalleryFooterGroup;
	private BIRecorder mBIRecorder;
	/**
	 * Item start offset for the tools gallery. initGalleryControls sets it to 0 before handing it
	 * to the gallery.
	 */
	private int mTransformStart = 2;
	/**
	 * Result file of a live-retouch edit (request 2000). For a Zoe or burst image getDstFilePath
	 * saves over this file instead of making a numbered copy. Message 1018 deletes it on discard,
	 * and resetToNoChange forgets it after a save.
	 */
	private String mLiveRetouchFilePath = null;
	/**
	 * Last error toast. It is cancelled before the next one is shown, so messages replace each
	 * other instead of queueing.
	 */
	private Toast mNAToast = null;
	/**
	 * Copy of the newest preview render whose timestamp matched. Done handlers make it the stored
	 * preview bitmap; Cancel handlers fall back to the bitmap that is already stored.
	 */
	private Bitmap mBeingEditedPreviewBitmap;
	/**
	 * Edit mode from the intent, with 0 meaning none. isAutoShowDrawer skips the drawer when it is
	 * nonzero, and getInitialCategory maps 1, 3 and 5 to drawer categories.
	 */
	private int mInitEditMode = 0;
	/**
	 * Random key, fresh for each activity instance, under which DualLensController keeps this
	 * image's instance. Sub-activities receive it as DualLenControllerKey so they reach the same
	 * instance, and onDestroy deinitialises it.
	 */
	private String mDualLenControllerKey = UUID.randomUUID().toString();
	private ToolBox mToolBox;
	private ToolBoxLayout mToolBoxLayout;
	/**
	 * Whether to slide the drawer open once the UI is ready. Any manual open or drawer-button tap
	 * clears it, so a pending auto-open then does nothing.
	 */
	private boolean mAutoShowDrawer;
	private QuickTipPopup mDuoTip = null;
	/**
	 * Whether the cut-and-paste tip dialog is shown before launching. init loads it from shared
	 * preferences, and confirming the dialog writes it back.
	 */
	private boolean mShowCutPasteDialog = true;
	/**
	 * The three toolbox icons, built by initToolBox. updateSaveBtnState enables or disables them
	 * together with the save button.
	 */
	private ImageView mShowOriginalIcon;
	private ImageView mShareIcon;
	private ImageView mDiscardIcon;
	private SlidingMenu mSlidingMenu;
	/**
	 * Cut-and-paste tip dialog, created on first use by CutPasteEditor and then reused.
	 */
	private HtcAlertDialog mCutPasteDialog = null;
	/**
	 * Timestamp attached to every render request. ApplyEffectCallback drops a result whose
	 * timestamp differs, so ticking it on back press discards renders still running for the
	 * abandoned edit.
	 */
	private long mEditorTimestamp = 0;
	/**
	 * Holds every preset group, looked up by id. The adapters read 0 for filters and 1 for frames,
	 * the drawer categories use 5, 6, 7, 8 and 9, and its enable flags decide which presets those
	 * groups contain.
	 */
	private PresetStore mPresetStore = new PresetStore();
	
	/**
	 * Image being edited. onCreate finishes at once when it cannot be created or does not exist,
	 * so later code treats it as non-null.
	 */
	private ImageFile mImageFile = null;
	/**
	 * Helpers that classify mImageFile as an all-in-MP4 Zoe, a burst or a Panorama Plus image.
	 * They are created in onCreate right after the file check.
	 */
	private NewZoeImageFileHelper mNewZoeImageFileHelper = null;
	private BurstImageFileHelper mBurstImageFileHelper = null;
	private PanoramaPlusImageFileHelper mPanoramaPlusImageFileHelper = null;
	/**
	 * Owns the preview, original and thumbnail bitmaps that the engines, adapters and render
	 * callbacks share.
	 */
	private ImageBufferController mImageBufferController;
	
	/**
	 * Dirty flags of every state that shows render thumbnails. A stored preview marks them all
	 * dirty, so each state regenerates its thumbnails when next entered.
	 */
	private ThumbnailStatusList mThumbnailStatusList = new ThumbnailStatusList();

	/**
	 * Registry of ThumbnailStatus objects: get() creates one and keeps it, and setDirty sets the
	 * same flag on all of them. Each thumbnail-showing state calls get() once, when it is
	 * constructed.
	 */
	private static class ThumbnailStatusList {
		private ArrayList<ThumbnailStatus> mList = new ArrayList<ThumbnailStatus>();
		public ThumbnailStatus get() {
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

	/**
	 * One instance per state, created with the activity and reused. A state's fields, such as its
	 * back link, preset and done button, survive between entries.
	 */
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

	/**
	 * Screen shown now. State.enter sets it, so it stays null until init enters mDefaultState.
	 */
	private State mCurrentState = null;
	
	/**
	 * Menus are cleared and rebuilt in onPrepareOptionsMenu through the current state's helper.
	 * State.enter invalidates the menu only when the helper changes.
	 */
	private interface IMenuHelper {
		public void show(Menu menu);
	}

	/**
	 * Adds no items, so states that return it show an empty options menu.
	 */
	private class NormalMenuHelper implements IMenuHelper {
		@Override
		public void show(Menu menu) {}
	}
	
	private IMenuHelper mNormalMenuHelper = new NormalMenuHelper();

	/**
	 * Receives EffectController results. It is registered in init and unregistered in onDestroy.
	 */
	private EffectControllerCallback<PhotoEnhancer> mEffectControllerCallback = new EffectControllerCallback<PhotoEnhancer>(this);
	
	/**
	 * True once a render result is stored, and false again after a successful save. It decides
	 * whether back shows the completion dialog and whether SaveTempFileEditor writes a temp file
	 * first.
	 */
	private boolean mUnSaved = false;
	/**
	 * Editor waiting for saveTempFile to finish. onSaveOriginalFileDone hands the result to it
	 * instead of the normal save path and clears it; saveTempFile clears it when no save starts.
	 */
	private SaveTempFileEditor mTempEditor = null;
	
	/**
	 * Base for editors that start an activity reading the image from a file. With nothing unsaved,
	 * onOpenInternal runs at once with a null path. Otherwise it runs on the main thread after the
	 * temp save, with the saved path, and does not run if that save fails.
	 */
	private static abstract class SaveTempFileEditor extends AbsPhotoEnhancerEditor {
		@Override
		protected void onOpen(PhotoEnhancer target) {
			// Unsaved edits are written to a temp file first; the editor resumes once it exists
			if (target.mUnSaved) {
				target.mTempEditor = this;
				target.saveTempFile();
			} else {
				onOpenInternal(target, null);
			}
		}
		
		protected abstract void onOpenInternal(PhotoEnhancer target, String path);
	}
	
	/**
	 * First state, entered by init before any editor opens. Drawer clicks are ignored while it is
	 * current, and onStart fills the action bar with the save button, drawer button and title.
	 */
	private class DefaultState extends State {
		public void onStart() {
			// Clears whatever a previous screen left in the container before adding the default
			// items.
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
	
	/**
	 * Passing state for a preset the beauty engine rejects. enter marks it current, then at once
	 * deactivates the engine and re-enters the given state, so it never stays current.
	 */
	private class BeautyInapplicableState extends State {
		public void enter(State stateToBack) {
			super.enter();
			exit();
			stateToBack.enter();
		}
		
		@Override
		public void exit() {
			// true asks the engine to deactivate without keeping a result, as in
			// BeautyApplicableState.onCancel.
			mBeautyEngine.deactivate(true);
		}
	}
	
	/**
	 * Waits for the beauty engine's verdict on the preset. enter activates the engine on the
	 * stored preview, and the engine's handler messages 1011 and 1012 arrive here as
	 * onBeautyApplicable and onBeautyInapplicable.
	 */
	private class BeautySelectedState extends State {
		private Preset mPreset;
		
		/**
		 * Must be called before entering, because enter passes this preset to the engine.
		 */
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
			// Passes on this state's back link, so Done or Cancel in the applicable state returns
			// to the group the beauty editor was opened from, skipping this waiting state.
			mBeautyApplicableState.enter(getBack(), mPreset);
			mToolBox.hide();
		}
		
		@Override
		public void onBeautyInapplicable() {
			mBeautyInapplicableState.enter(getBack());
		}
	}

	/**
	 * Adds the filter picked in the add-filter popup to the custom filter group and selects it.
	 * After adding to two existing items the count is 3, so index 2, the new last item, is
	 * selected and its control panel shown.
	 */
	private class FilterItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int nIndex, long id) {
			mFilterItemPopupWindow.dismiss();
			// The list item id is the preset id inside group 3001, which add copies from.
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

	/**
	 * Routes the action bar up button through onBackPressed, so it closes the drawer or lets the
	 * current state handle back exactly as the hardware key does.
	 */
	View.OnClickListener actionBarBackUpListener = new View.OnClickListener()  {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

	/**
	 * Tapping the image toggles the action bar, galleries and toolbox. The crop engine receives
	 * the same listener.
	 */
	private View.OnClickListener imageViewListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showHideControls();
			mImageView.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * Entry from any gallery into the editors. The adapters' setContent stores each item's preset
	 * in the view tag, and a tap opens that preset's editor; items without a holder or preset are
	 * ignored.
	 */
	private EnhancerAdapterView.OnItemClickListener galleryClick = new EnhancerAdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(EnhancerAdapterView<?> parent, View view, int position, long id) {
			Log.d(TAG, "onItemClick");
			BaseTwoWayGalleryAdapter.BaseViewHolder holder = (BaseTwoWayGalleryAdapter.BaseViewHolder)view.getTag();
			if (holder != null && holder.preset != null) {
				openEditor(holder.preset);
			}
		}
	};
	
	/**
	 * Forwards long clicks to the filters gallery's own handler and selects the pressed item.
	 */
	private EnhancerAdapterView.OnItemLongClickListener galleryLongClick = new EnhancerAdapterView.OnItemLongClickListener() {
		
		@Override
		public boolean onItemLongClick(EnhancerAdapterView<?> parent,
				View view, int position, long id) {
			mTwoWayGalleryFilters.onItemLongClick(parent, view, position, id);
			mTwoWayGalleryFilters.setSelection(position);
			return false;
		}
	};

	/**
	 * Main-thread dispatcher for codes sent by this class, the galleries (101 to 105), the beauty,
	 * crop and morpho engines and MyDialog. onDestroy clears its queue and nulls it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final int what = msg.what;
			switch (what) {
			case 1013:
				// arg1 of 1 means the render finished. States with a done button enable it only
				// then.
				mCurrentState.onPreviewRendered(msg.arg1 == 1);
				break;
			case 1021:
				Log.d(TAG, "CMD_SAVE_PREVIEW_AND_LAUNCH_DRAW");
				dismissProgressDialog();
				// Blocks the UI while the preview-size image is written to the temp path. The
				// controller's result comes back as message 8 with the path, or 9 on failure, and
				// both dismiss this dialog.
				dialog = HtcProgressDialog.show(PhotoEnhancer.this, null, getResources().getString(R.string.enhancer_comm_va_wait), true, true);
				dialog.setCancelable(false);
				// Null when the source file is missing or the temp folder cannot be created.
				String savedFilePath = getTempSavePreviewImagePath();
				mEffectController.saveTempPreviewSizeImage(savedFilePath);
				break;
	        case 6: {
				Log.d(TAG, "handler_saving");
				// Any earlier dialog is closed first, so only one progress dialog is ever
				// referenced by the field.
				dismissProgressDialog();
				dialog = HtcProgressDialog.show(PhotoEnhancer.this, null, getResources().getString(R.string.photo_enhancer_saving), true, true);
				dialog.setCancelable(false);
	            break;
			}
			case 8:
				dismissProgressDialog();
				Log.d(TAG, "SAVE_TEMP_PREVIEW_SUCCESS");
				// Opens the drawing board on the saved temp preview; its result comes back as
				// request 2001.
				if (msg.obj != null) {
					launchDrawingBoard((String)msg.obj);
				}
				break;
			case 9:
				dismissProgressDialog();
				Log.d(TAG, "SAVE_TEMP_PREVIEW_FAIL");
				break;
			case 1008:
				// Takes the save type from the sender, for example MyDialog, before starting the
				// save.
				nSaveType = msg.arg1;
				save();
				break;
			case 101:
				// arg1 and arg2 carry two booleans, passed on as the drag's default-preset and
				// new-custom flags.
				mCurrentState.onDragStart(msg.arg1 == 1, msg.arg2 == 1);
				break;
			case 102:
				mCurrentState.onDragEnd();
				break;
			case 103:
				// A rearrange carries the source and target in arg1 and arg2; a delete carries the
				// deleted item in arg1.
				int from = msg.arg1;
				int to = msg.arg2;
				mCurrentState.onRearrange(from, to);
				break;
			case 104:
				int position = msg.arg1;
				mCurrentState.onDelete(position);
				break;
			case 105:
			    // Custom filter picked from a gallery. Preset 3001 is not previewed, as in
			    // FilterEditor, and bCustomPreset is set even when the preset lookup returns null.
			    int presetId = msg.arg1;
				Preset preset = mPresetStore.getPreset(0, presetId);
				if(presetId != 3001) {
					updateImageViewWithRendering(preset, PEConst.RenderOptions.FRONT_OF_QUEUE);
				}
				bCustomPreset = true;
				if (preset != null) {
					mCurrentState.onCustomFilterSelected(preset);
				}
				break;   
		    case 1018:
		        // Leaves the editor without saving. It clears the mBIRecorder list, then, for a
		        // Zoe or burst image with a live-retouch file, deletes that file and its media
		        // entry in the background before finishing.
		        mBIRecorder.clearRecordList();
		        // Remove the temporary live-retouch file off the UI thread before finishing
		        if (isZoeBurst() && mLiveRetouchFilePath != null) {
		        	// The deletion runs in doInBackground, off the UI thread; onPostExecute
		        	// dismisses the dialog and finishes only once the file is gone.
		        	AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							if (mLiveRetouchFilePath != null) {
								File f = new File(mLiveRetouchFilePath);
								if (f.exists()) {
									// The media row is removed only when the file existed.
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
		        	break;
		        }
		        // Without a retouch file the dialog is dismissed at once. Bit 0x10 of the last
		        // save type chooses the landing page over a plain finish.
		        mMyDialog.dismissCompleteActionDialog();
                if ((nSaveType & 0x10) != 0) {
                    navigateToLandingPage();
                } else {
                    finish();
                }
		        break;
			case 1011:
				// Engine verdict for the pending beauty preset. Only BeautySelectedState acts on
				// these two messages.
				mCurrentState.onBeautyApplicable();
				break;
			case 1012:
				mCurrentState.onBeautyInapplicable();
				break;
			case 1024:
				// 1024 shows the crop gallery together with the system UI, and 1023 hides both.
				// The null check covers messages that arrive before the galleries are bound or
				// after onDestroy.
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
				// Holds the current orientation while an engine works. 1020 releases it after a
				// 500 ms delay.
				lockScreenOrientation();
				break;
			case 1020:
				unlockScreenOrientation(false);
				break;
			case 1028:
				// Toggles the controls as a tap on the image does, and keeps the image view
				// visible.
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
	
	/**
	 * Confirming the cut-and-paste tip stores the checkbox choice, starts the cut-and-paste
	 * activity and turns the dual-lens quick tip off.
	 */
	private DialogInterface.OnClickListener mCutPasteDialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			SharedPreferences sp = getSharedPreferences("PhotoEnhancer", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("show_cut_paste_dialog", mShowCutPasteDialog);
			editor.apply();
			launchCutPasteActivity();
			dismissQuicktipsInSystemSetting("com.htc.photoenhancer.DuoQuickTips");
		}
	};
	
	private HtcCompoundButton.OnCheckedChangeListener mCutPasteCheckBoxListener = new HtcCompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(HtcCompoundButton buttonView, boolean isChecked) {
			// A checked box means "don't show again", so the stored show flag is the inverse of
			// the checkbox.
			mShowCutPasteDialog = !isChecked;
		}
	};
	
	/**
	 * Dual-lens status of the image from dualLensEngine. It is -1 until computed, and is forced
	 * back to -1 when the device lacks support or once any edit is stored. The dual-lens editors
	 * launch only when it is 0 and otherwise pass it to show3DEffectErrorMsg; the adapters grey
	 * out dual-lens presets unless it is 0.
	 */
	private int mDualLenStatus = -1;

    /**
     * Sets up the window, reads the launch intent into mImageFile and the edit-mode fields, and
     * finishes at once when the file is missing. Otherwise it probes dual-lens status, enables
     * presets to match, builds the shared progress dialog and calls init, which needs all of these
     * to be set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"[onCreate] calling package:" + this.getCallingPackage());
        Log.d(TAG,"[onCreate] calling activity:" + this.getCallingActivity());
        // On recreation the saved drawer index wins, and any filter fragment left in the container
        // is removed so a fresh one is attached later.
        if(savedInstanceState != null) {
            mInitDrawerIndex = savedInstanceState.getInt("htc:drawer_index", -1);
            Fragment f = getFragmentManager().findFragmentById(R.id.filter_fragment_container);
            if(f != null) {
                getFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
            }
        }

        // Window features must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Tracks system bar visibility for showHideControls and the crop messages.
        mSystemUiController = new SystemUiController(getWindow().getDecorView());
        mSystemUiController.enableSystemGestureChecking(true);

        // ColorStateList picks the first row whose states match, so disabled is tested before
        // pressed and the empty row catches everything else. A disabled, pressed item therefore
        // gets the disable colour.
        int colorComponents[][] = new int[][] {
                new int[] { -android.R.attr.state_enabled },
                new int[] { android.R.attr.state_pressed },
                new int[0] }; /* Default should always be the last one */

        mAdapterTextColorStateList = new ColorStateList(colorComponents, new int[] {
                CustSkinnable.getColor_Disable(this), CustSkinnable.getColor_Overlay(this),
                CustSkinnable.getColor_Tabfont(this) });

        this.setContentView(R.layout.specific_enhancer_main_stub);

        String srcFilePath = null;
        Uri sourceUri = null;
        String mimeType = null;
        Intent intent = getIntent();
        // Integer.MIN_VALUE marks "no degree given" and is passed through to ImageFileFactory.
        int degree = Integer.MIN_VALUE;

        if (intent != null) {
            sourceUri = intent.getData();
            srcFilePath = intent.getStringExtra("filePath");
            degree = intent.getIntExtra("degree", Integer.MIN_VALUE);
            externalGivenOutputPath = intent.getStringExtra("externalGivenOutputPath");

            boolean isNewZoe = intent.getBooleanExtra("zoeAllInMp4", false);
            // -1 when the extra is absent; it is used only for an all-in-MP4 Zoe file.
            int zoeIndex  = intent.getIntExtra("zoePhotoIndex", -1);

            mInitEditMode = intent.getIntExtra("com_htc_photoenhancer_key_edit_mode", 0);

            mimeType = intent.getType();

            // a drawer index restored from saved state wins over the intent's
            if (mInitDrawerIndex == -1) {
                // The intent's index is used only when saved state gave none.
                mInitDrawerIndex = intent.getIntExtra("htc:drawer_index", -1);
            }

            // An all-in-MP4 Zoe file needs the frame index to pick its photo; other images use the
            // plain factory call.
            if (isNewZoe) {
                mImageFile = ImageFileFactory.createImageFile(this, sourceUri, srcFilePath, null,
                        mimeType, degree, zoeIndex);
            } else {
                mImageFile = ImageFileFactory.createImageFile(this, sourceUri, srcFilePath,
                        mimeType, degree);
            }

            mIsPrintEdit = "com.htc.pe.intent.action.EDIT_PRINT".equals(intent.getAction());
            // Print sessions keep the minimum output size the caller needs. Other sessions enable
            // effect preset 32, which print sessions leave off.
            if (mIsPrintEdit) {
                mMinOutputX = intent.getIntExtra("minOutputX", 0);
                mMinOutputY = intent.getIntExtra("minOutputY", 0);
                Log.d(TAG, "Get min print output x, y = " + mMinOutputX + ", " + mMinOutputY);
            } else {
                mMinOutputX = 0;
                mMinOutputY = 0;
                mPresetStore.setEffectPresetEnabled(32, true);
            }
        }

        // Any missing piece ends the activity here, so everything below may use mImageFile without
        // null checks.
        if (mImageFile == null || mImageFile.getUri() == null || !mImageFile.exists()) {
            Log.e(TAG, "onCreate: File not exists.");
            finish();
        } else {
            mNewZoeImageFileHelper = new NewZoeImageFileHelper(mImageFile);
            mBurstImageFileHelper = new BurstImageFileHelper(mImageFile);
            mPanoramaPlusImageFileHelper = new PanoramaPlusImageFileHelper(mImageFile);
            // Dual-lens support follows the environment flag that hides the 3D effect icon.
            mAccSupportDualLens = !EnviromentFlagUtils.shouldHide3DEffectIcon();
            Log.d(TAG, "onCreate, mAccSupportDualLens = " + mAccSupportDualLens);
            // Computed from the file path before the support check, so status 1000 below can
            // enable preset 8 even without support.
            mDualLenStatus = getDualLenStatus(mImageFile.getFilePath());

            if (mDualLenStatus == 1000) {
                mPresetStore.setEffectPresetEnabled(8, true);
            }

            if (true == mAccSupportDualLens) {
                boolean bIsDualLensModeSwitchOn = PEUtils.isDualLensModeSwitchOn(PhotoEnhancer.this);
                Log.d(TAG, "isSwitchOn ? " + bIsDualLensModeSwitchOn + ", mDualLenStatus = "
                        + mDualLenStatus);
                // With the dual-lens switch off and a known status, item 1 is shown but disabled
                // instead of hidden.
                if (!bIsDualLensModeSwitchOn && mDualLenStatus != -1) {
                    mPresetStore.setSupportItemShowAndDisable(1, true);
                }
                // Only status 0 starts DualLensController's async init now. mIsDualLensInited then
                // gates preset 4, the initial category and the deinit in onDestroy.
                if (mDualLenStatus == 0) {
                     DualLensController.getInstance(mDualLenControllerKey).preAsyncInit(
                             PhotoEnhancer.this, mImageFile.getFilePath());
                     mIsDualLensInited = true;
                }

                Log.d(TAG, "onCreate, mDualLenStatus = " + mDualLenStatus);
            } else {
                // Without device support the status is forced to -1, so every dual-lens editor
                // reports an error instead of launching.
                mDualLenStatus = -1;
            }

            if (mIsDualLensInited)
                mPresetStore.setEffectPresetEnabled(4, true);

            Log.d(TAG, "onCreate: intent sourceUri = " + mImageFile.getUri());
            Log.d(TAG, "onCreate: intent srcFilePath = " + mImageFile.getFilePath()
                    + ", rotate degree = " + mImageFile.getDegree());
            Log.d(TAG, "onCreate: intent bIsNewZoe = " + mNewZoeImageFileHelper.identify());

            // Shared, non-cancelable wait dialog used by temp saves, tool renders and the GIF
            // launcher.
            myProgressDialog = new HtcProgressDialog(this);
            myProgressDialog.setMessage(getResources().getString(R.string.enhancer_comm_va_wait));
            myProgressDialog.setCancelable(false);
            myProgressDialog.setCanceledOnTouchOutside(false);

            // Runs only on the success path, so init may assume a valid mImageFile and helpers.
            this.init();
            mBIRecorder = BIRecorder.getInstance();

            // Loads GIF frames for a Zoe or burst image in the background at startup; LunchGifTask
            // repeats the same load on demand.
            PreloadGifTask preloadGifTask = new PreloadGifTask();
            preloadGifTask.execute();
        }
    }

    /**
     * Shows the dual-lens tip centred on the window if the system setting still allows it and it
     * is not already showing. The popup is built once and reused, and a dismissal by the user
     * turns the setting off.
     */
    private void showDuoQuickTips() {
        Log.v(TAG, "showDuoQuickTips");
        if (mDuoTip == null || !mDuoTip.isShowing()) {
            ContentResolver resolver = getContentResolver();
            Resources resource = getResources();
            boolean showTip = HtcWrapSettings.System.getQuickTipFlag(resolver, "com.htc.photoenhancer.DuoQuickTips");
            if (showTip) {
                if (mDuoTip == null) {
                    mDuoTip = new QuickTipPopup(this);
                    mDuoTip.setImage(resource.getDrawable(R.drawable.effects_tips_duo_effects));
                    mDuoTip.setText(resource.getString(R.string.quick_tips_text_3d_effect));
                }
                mDuoTip.setOnUserDismissListener(new PopupBubbleWindow.OnUserDismissListener() {
                    @Override
                    public void onDismiss() {
                        dismissQuicktipsInSystemSetting("com.htc.photoenhancer.DuoQuickTips");
                    }
                });
                mDuoTip.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            }
        }
    }

    /**
     * Closes the dual-lens tip if it is up. Group states call this on entry when the tip no longer
     * applies.
     */
    private void dismissDuoQuickTips() {
        if (mDuoTip != null && mDuoTip.isShowing()) {
            mDuoTip.dismiss();
        }
    }

    /**
     * Builds the editing UI in order: the recently-used store before presets load, the action bar
     * before the drawer because initializeDrawer uses mDrawerButton, and the views before the
     * controller binds to them. DefaultState is entered before the preview load so callbacks find
     * a current state.
     */
    private void init() {
        mRecentlyUsed = new RecentlyUsed(this);
        mRecentlyUsed.setPresetSource(mPresetStore);

        this.initActionBar();
        initializeDrawer(this.mActionContainer);
        // Must exist before initControls and the controller, which both read its bitmaps.
        this.mImageBufferController = new ImageBufferController(this);
        SharedPreferences settings = getSharedPreferences("PhotoEnhancer", Context.MODE_PRIVATE);
        mShowCutPasteDialog = settings.getBoolean("show_cut_paste_dialog", true);

        // Controls are built before the galleries, because initGalleryControls passes
        // mRelativeLayout to each gallery.
        this.initControls();
        this.initGalleryControls();
        this.initToolBox();

        // The callback is registered before init, so no result from init or the preview load is
        // missed.
        mEffectController = new EffectController();
        mEffectController.registerCallback(mEffectControllerCallback);
        mEffectController.init(this, mImageBufferController);
        mDefaultState.enter();
        mDefaultState.onStart();
        mEffectController.loadPreview(mImageFile);
        // InitTaskBackgroundRunable loads presets and engines. InitTaskUIRunnable, passed second,
        // builds the adapters from those presets and opens the first editor.
        mEffectController.runRunnable(new InitTaskBackgroundRunable(), new InitTaskUIRunnable());
    }

    /**
     * Enables or disables the save button and all three toolbox icons together. Disabling also
     * removes the icons' listeners, so taps do nothing until the next stored render.
     */
    private void updateSaveBtnState(boolean enable) {
        mActionItemSave.setEnabled(enable);
        mActionItemSave.setFocusable(enable);

        mShareIcon.setEnabled(enable);
        mShareIcon.setFocusable(enable);
        mShowOriginalIcon.setEnabled(enable);
        mShowOriginalIcon.setFocusable(enable);
        mDiscardIcon.setEnabled(enable);
        mDiscardIcon.setFocusable(enable);

        if (enable) {
            mShareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 11 sets bits 8, 2 and 1. onSaveSuccess checks bit 8 first, so a share save
                    // opens the share screen instead of finishing.
                    nSaveType = 11;
                    save();
                }
            });

            // Redraws the toggle from mShowNoEffectPreview so it matches the view after a new
            // render has reset the flag.
            mShowOriginalIcon.setSelected(mShowNoEffectPreview);
            mShowOriginalIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The original arrives asynchronously through onGetNoEffectPreviewDone; the
                    // edited preview is set directly from the buffer.
                    if (mShowNoEffectPreview) {
                        mEffectController.getNoEffectPreview(mImageFile);
                        mShowOriginalIcon.setSelected(false);
                    } else {
                        mImageView.setImageBitmap(mImageBufferController.getPreviewBitmap());
                        mShowOriginalIcon.setSelected(true);
                    }
                    mShowNoEffectPreview = !mShowNoEffectPreview ? true : false;
                }
            });

            mDiscardIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Discarding sends 1018, the same path the completion dialog uses.
                    Message m = new Message();
                    m.what = 1018;
                    handler.sendMessage(m);
                }
            });
        } else {
            mShareIcon.setOnClickListener(null);
            mShowOriginalIcon.setOnClickListener(null);
            mDiscardIcon.setOnClickListener(null);
        }
    }

    /**
     * Called with true after each stored render. It marks the session unsaved, enables saving,
     * disables effect preset 15, reloads the effect, photo booth and recently-used groups, drops
     * the dual-lens status to -1, and refreshes every bound gallery. With false it only updates
     * the flag and buttons.
     */
    private void onSaveStateChanged(boolean enable) {
        Log.d(TAG, "onSaveStateChanged enable:" + enable);

        mUnSaved = enable;
        updateSaveBtnState(enable);

        if(enable) {
            mPresetStore.setEffectPresetEnabled(15,
                    false);
            mPresetStore.loadEffectGroupPreset(this);
            mPresetStore.loadPhotoBoothGroupPreset(this);

            if (mTwoWayGalleryRecentlyUsed != null) {
                loadRecentlyUsedGroup();
                ((BaseAdapter) mTwoWayGalleryRecentlyUsed.getAdapter()).notifyDataSetChanged();
            }

            // Once an edit is stored, dual-lens editors refuse and adapters grey out their
            // presets, because both test for status 0.
            mDualLenStatus = -1;

            if (mEffectsAdapter != null) {
                mEffectsAdapter.notifyDataSetChanged();
            }

            if (mTwoWayGalleryBasicEdits != null) {
                ((BaseAdapter) mTwoWayGalleryBasicEdits.getAdapter()).notifyDataSetChanged();
            }

            if (mTwoWayGalleryPhotoBooth != null) {
                ((BaseAdapter) mTwoWayGalleryPhotoBooth.getAdapter()).notifyDataSetChanged();
            }

            if (mTwoWayGalleryRecentlyUsed != null) {
                ((BaseAdapter) mTwoWayGalleryRecentlyUsed.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    private boolean isChangeUnsaved() {
        return mUnSaved;
    }

    /**
     * Runs after a save. It resets the frame and filter galleries to their first item, forgets the
     * live-retouch file and disables saving until the next edit.
     */
    private void resetToNoChange() {
        Log.d(TAG, "resetToNoChange");
        mTwoWayGalleryFrames.setSelection(0);
        mTwoWayGalleryFilters.setSelection(0);
        mLiveRetouchFilePath = null;
        onSaveStateChanged(false);
    }


    /**
     * Rebuilds the menu from the current state's helper each time; a state with no helper leaves
     * it empty.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menu.clear();
        if(mCurrentState != null) {
            IMenuHelper menuHelper = mCurrentState.getMenuHelper();
            if(menuHelper != null)
                menuHelper.show(menu);
        }

        return true;
    }

    /**
     * Starts saving the edited image unless the source path is null or storage is full, in which
     * case the check shows its own toast. Message 6 raises the saving dialog, and the result
     * returns through onSaveOriginalFileDone to onSaveSuccess or onSaveFail.
     */
    private void save() {

        if (mImageFile.getFilePath() == null) {
            Log.e(TAG, "MENUITEM_SAVE: filePath is null");
        } else {
            if(!PEUtils.checkStorageFullWithToast(this, mImageFile.getFilePath())) {
                handler.sendEmptyMessage(6);
                // Bit 2 of the save type writes the pending mBIRecorder log before saving.
                if ((nSaveType & 2) == 2) {
                    mBIRecorder.writeLog(getApplicationContext());
                }

                /* A rotate-only edit is saved directly, except for Zoe/burst, Panorama Plus and raw files */
                if (mEffectController.isRotateOnly() && !isZoeBurst() && !mPanoramaPlusImageFileHelper.identify()
                        && !PEUtils.isRawFile(getApplicationContext(), mImageFile.getUri())) {
                    // A rotate-only edit is written by the controller's rotate-only path, using
                    // the source file.
                    mEffectController.saveOriginalFileRotateOnly(this, mImageFile);
                } else {
                    // All other edits go to a new numbered file, the caller's path or the
                    // live-retouch file; see getDstFilePath.
                    String savedFilePath = getDstFilePath();
                    mEffectController.saveOriginalFile(mImageFile, savedFilePath);
                }
            }
        }
    }

    /**
     * Builds the beauty engine and the custom filter fragment once each, so a repeat call keeps
     * them, and captures the views and the current orientation.
     */
    private void initControls() {

        if(mBeautyEngine == null) {
            mBeautyEngine = new BeautyEngine(this, handler,
                    (RelativeLayout) (findViewById(R.id.beauty_view)),
                    (BeautyEngine.CropImageView) (findViewById(R.id.beauty_image)));
        }

        // Kept in a field so InitTaskUIRunnable can lay out the beauty view for the current
        // orientation.
        orientation = getResources().getConfiguration().orientation;
        mRelativeLayout = (EnhancerHost)findViewById(R.id.mRelativeLayout);
        mImageView = (ImageView) findViewById(R.id.image1);
        mGalleryFooterGroup = (ViewGroup) findViewById(R.id.gallery_footer_group);

        if(mCustomFilterFragment == null) {
            mCustomFilterFragment = new CustomFilterFragment();

            mCustomFilterFragment.setOnFilterValueChangeListener(
                    new FilterControlPanelFilterValueChangeListener());
        }

    }

    /**
     * Connects the custom filter panel to the preview and the gallery: value changes re-render the
     * preview, and text updates go to the custom filter adapter for one item or for all.
     */
    private class FilterControlPanelFilterValueChangeListener implements
            CustomFilterFragment.OnFilterValueChangeListener {

        @Override
        public void onFilterValueChanged(Preset preset) {
            updateImageViewWithRendering(preset, PEConst.RenderOptions.REMOVE_PREVIEW);
        }

        @Override
        public void onTwoWayGalleryUpdate(long id, String value) {
            mCustomFilterAdapter.updateValue(id, value);
        }

        @Override
        public void onTwoWayGalleryUpdateAll() {
            mCustomFilterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Wraps each toolbox icon in a state drawable. Enabled icons use the toolbox filter, disabled
     * ones the disable colour, and show-original turns theme-coloured when selected. mutate()
     * keeps these filters from reaching other users of the same drawable, and all three icons
     * start disabled until the first stored render.
     */
    private void initToolBox() {
        mToolBoxLayout = (ToolBoxLayout) findViewById(R.id.toolbox);
        mToolBox = mToolBoxLayout.getToolBoxContent();

        mShareIcon = (ImageView) mToolBox.findViewById(R.id.share);
        ColorFilterStateDrawable d = new ColorFilterStateDrawable(mShareIcon.getDrawable().mutate());
        d.addState(new int[]{android.R.attr.state_enabled},
                ToolBox.getToolBoxIconColorFilter(this));
        d.addState(new int[]{-android.R.attr.state_enabled},
                new PorterDuffColorFilter(CustSkinnable.getColor_Disable(this), PorterDuff.Mode.MULTIPLY));
        mShareIcon.setImageDrawable(d);
        mShareIcon.setEnabled(false);
        mShareIcon.setOnClickListener(null);

        mShowOriginalIcon= (ImageView) mToolBox.findViewById(R.id.show_original);
        ColorFilterStateDrawable d1 = new ColorFilterStateDrawable(mShowOriginalIcon.getDrawable().mutate());
        d1.addState(new int[]{android.R.attr.state_selected},
                new PorterDuffColorFilter(CustSkinnable.getColor_Theme(this), PorterDuff.Mode.SRC_ATOP));
        d1.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_selected},
                ToolBox.getToolBoxIconColorFilter(this));
        d1.addState(new int[]{-android.R.attr.state_enabled},
                new PorterDuffColorFilter(CustSkinnable.getColor_Disable(this), PorterDuff.Mode.MULTIPLY));
        mShowOriginalIcon.setImageDrawable(d1);
        mShowOriginalIcon.setEnabled(false);
        mShowOriginalIcon.setOnClickListener(null);

        mDiscardIcon= (ImageView) mToolBox.findViewById(R.id.discard);
        ColorFilterStateDrawable d2 = new ColorFilterStateDrawable(mDiscardIcon.getDrawable().mutate());
        d2.addState(new int[]{android.R.attr.state_enabled},
                ToolBox.getToolBoxIconColorFilter(this));
        d2.addState(new int[]{-android.R.attr.state_enabled},
                new PorterDuffColorFilter(CustSkinnable.getColor_Disable(this), PorterDuff.Mode.MULTIPLY));
        mDiscardIcon.setImageDrawable(d2);
        mDiscardIcon.setEnabled(false);
        mDiscardIcon.setOnClickListener(null);
    }

    /**
     * Runs preloadGifFrame off the UI thread at startup; the result is not used.
     */
    private class PreloadGifTask extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            return preloadGifFrame();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }
    /**
     * Picks the save target: the caller's path if given; for a Zoe or burst image with a
     * live-retouch result, that result file; otherwise the first free name beside the source. For
     * /sdcard/DCIM/IMAG0001.jpg with IMAG0001_1.jpg already present, it returns
     * /sdcard/DCIM/IMAG0001_2.jpg.
     */
    private String getDstFilePath(){
        String path = null;
        //  if we are designated a specific file path, return it
        if(externalGivenOutputPath != null)
        {
            path = externalGivenOutputPath;
        }
        else
        {
            File src = new File(mImageFile.getFilePath());
            File dir = new File(src.getParent());
            String fileName = src.getName();
            try {
                // A name without a dot makes lastIndexOf return -1, so substring throws; the catch
                // keeps the full name.
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
            } catch (Exception e) {
                Log.d(TAG, "fileName " + fileName + " get substring exception: " + e.getMessage());
            }
            /* for burst */
            if(isZoeBurst())
            {
                // Zoe and burst names are rewritten by namingBurstZoe before numbering.
                fileName = namingBurstZoe(fileName);
            }
            /* Live Retouch */
            if(!isZoeBurst() ||  mLiveRetouchFilePath == null)
            {
                // Counts up from 1 until no file with that name exists. The name always ends in
                // .jpg, even when the source had another extension.
                int i = 1;
                while (true) {
                    path = dir.toString() + "/" + fileName + "_" + i + ".jpg";
                    File file = new File(path);
                    if (!file.exists()) {
                        break;
                    }
                    ++i;
                }
                Log.d(TAG, "mSaveBtn_onClick: file candidate is " + path);
             }
             else
             {
                 /* Live Retouch: update result for Zoe image */
                 path = mLiveRetouchFilePath;
                 Log.d(TAG, "getDstFilePath path for LiveRetouch result " + path);
             }  
         }
         return path;
     }

    /**
     * Binds the static galleries, keeps them out of focus, and gives each its drag mode and the
     * shared handler, so drag, rearrange and delete events arrive as messages 101 to 104. Adapters
     * are attached later, after presets load.
     */
    private void initGalleryControls() {

        /* galleryController*/
        mGalleries       = (RelativeLayout)  findViewById(R.id.galleries);
        mTwoWayGalleryFilters = (TwoWayGallery)  findViewById(R.id.twowaygallery_filters);
        mTwoWayGalleryFrames  = (TwoWayGallery)  findViewById(R.id.twowaygallery_frames);
        mTwoWayGalleryEffects = (TwoWayGallery)  findViewById(R.id.twowaygallery_effects);
        mTwoWayGalleryTools   = (TwoWayGallery)  findViewById(R.id.twowaygallery_tools);
        mTwoWayGalleryCustomFilter    = (TwoWayGallery)  findViewById(R.id.twowaygallery_filter);
        mTwoWayGalleryCrop              = (TwoWayGallery) findViewById(R.id.twowaygallery_crop);

        // keep the galleries themselves from taking focus
        mTwoWayGalleryFilters.setFocusable(false);
        mTwoWayGalleryFrames.setFocusable(false);
        mTwoWayGalleryEffects.setFocusable(false);
        mTwoWayGalleryTools.setFocusable(false);
        mTwoWayGalleryCustomFilter.setFocusable(false);
        mTwoWayGalleryCrop.setFocusable(false);
        
        /* for drag and drop, set EffectHost to TwoWayGallery*/
        mTwoWayGalleryFilters.setDragComponent(mRelativeLayout, mPresetStore, TwoWayGallery.TwoWayGalleryMode.EFFECTS);
        mTwoWayGalleryFilters.setHandler(handler);
        // The filters gallery starts with long clicks off; FilterGroupSelectedState turns them on.
        mTwoWayGalleryFilters.setAcceptLongClick(false); // no long click animation
        mTwoWayGalleryFilters.setItemFocusable(false);

        mTwoWayGalleryFrames.setDragComponent(mRelativeLayout, mPresetStore, TwoWayGallery.TwoWayGalleryMode.FRAMES);
        mTwoWayGalleryFrames.setHandler(handler);
        mTwoWayGalleryFrames.setItemFocusable(false);

        mTwoWayGalleryEffects.setDragComponent(mRelativeLayout, mPresetStore, TwoWayGallery.TwoWayGalleryMode.TOUCHUP);
        mTwoWayGalleryEffects.setHandler(handler);
        mTwoWayGalleryEffects.setItemFocusable(false);

        mTransformStart = 0;   
        
        // The offset is set before the drag component is attached.
        mTwoWayGalleryTools.setItemStartOffset(mTransformStart);

        mTwoWayGalleryTools.setDragComponent(mRelativeLayout, mPresetStore, TwoWayGallery.TwoWayGalleryMode.TRANSFORM);
        mTwoWayGalleryTools.setHandler(handler);
        mTwoWayGalleryTools.setItemFocusable(false);

        mTwoWayGalleryCustomFilter.setDragComponent(mRelativeLayout, mPresetStore,
                TwoWayGallery.TwoWayGalleryMode.FILTER);
        mTwoWayGalleryCustomFilter.setHandler(handler);
        // Long clicks start item drags in the custom filter gallery, which
        // CustomFilterSelectedState handles.
        mTwoWayGalleryCustomFilter.setAcceptLongClick(true);
        
        mTwoWayGalleryCrop.setHandler(handler);

        // Adapter of the add-filter popup, created together with the galleries.
        mAdapterAddFilter = new AdapterFilterDropList(this);
        mAdapterAddFilter.onCreate();

    }

    /**
     * Runs on the UI thread after presets load, because every adapter reads mPresetStore. Each
     * BasicTwoWayGalleryAdapter shows the preset group with the given id, here 5, 8 and 2, and the
     * states attach these adapters to their galleries on first entry.
     */
    private void initGalleryAdapters() {

        mFiltersAdapter = new FiltersAdapter(this);
        mFrameAdapter   = new FrameAdapter(this);
        mEffectsAdapter = new BasicTwoWayGalleryAdapter(this, 5L);
        mTouchupBeautyAdapter   = new BasicTwoWayGalleryAdapter(this, 8L);
        mToolsAdapter   = new BasicTwoWayGalleryAdapter(this, 2L);
        mCustomFilterAdapter = new CustomFilterAdapter(this);
        
        mCropAdapter        = new CropAdapter(this);
    
        mTwoWayGalleryFilters.setOnItemClickListener(galleryClick);
        mTwoWayGalleryFilters.setOnItemLongClickListener(galleryLongClick);
        mTwoWayGalleryFrames.setOnItemClickListener(galleryClick);
        mTwoWayGalleryEffects.setOnItemClickListener(galleryClick);
        mTwoWayGalleryTools.setOnItemClickListener(galleryClick);
        mTwoWayGalleryCustomFilter.setOnItemClickListener(galleryClick);
        mTwoWayGalleryCrop.setOnItemClickListener(galleryClick);
        
        mTwoWayGalleryFilters.setHorizontal(true);
        mTwoWayGalleryFrames.setHorizontal(true);
        mTwoWayGalleryEffects.setHorizontal(true);
        mTwoWayGalleryTools.setHorizontal(true);
        mTwoWayGalleryCustomFilter.setHorizontal(true);
        mTwoWayGalleryCrop.setHorizontal(true);

    }

    /**
     * Keeps the drawer row, so onCreate can restore the same category after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");

        outState.putInt("htc:drawer_index", mInitDrawerIndex);

        super.onSaveInstanceState(outState);
    }

    /**
     * Called after custom filter changes; it currently does nothing.
     */
    private void updateSavePresetBtnState() {

    }
    
    /**
     * Shows the control panel for the custom filter at the optional position, 0 if none is given,
     * or hides it. An empty custom filter group shows nothing.
     */
    private void showFilterControlPanel(boolean bShow, int... nParams) {
        int position = 0;
        if (mCustomFilterFragment != null) {
            if (bShow) {
                if ( nParams.length > 0) {
                    position = nParams[0];
                }
                 if (mCustomFilterAdapter.getCount() == 0 ) {
                     return;
                 }
                 Preset preset = (Preset) mCustomFilterAdapter.getItem(position);
                 if ( preset != null ) { 
                     mCustomFilterFragment.showPreset(this, preset);
                 }
                    
            } else {
                mCustomFilterFragment.hide();
            }
        }
    }

    // to apply effects on all gallery thumbnails
    private void applyEffectToThumbnails() {
        // Re-renders every filter thumbnail from the current preview. The first request clears
        // queued thumbnail work and the rest queue normally; each result comes back through a
        // ThumbnailApplyEffectCallback keyed by preset id.
        Log.d(TAG, "getEffectThumbnails");
        mEffectController.loadThumbnailRenderBitmap();
        
        Preset preset1 = mPresetStore.getPresetById(0);
        if (preset1 != null && preset1 instanceof PresetGroup) {
            PresetGroup presetGroup = ((PresetGroup)preset1);
            int size = presetGroup.getCount();
            for(int i = 0; i < size; ++i) {
                preset1 = presetGroup.getPresetByPosition(i);
                // Gaps in the group are skipped, but only position 0 ever carries the clearing
                // option.
                if (preset1 == null) {
                    continue;
                }
                if (i == 0) {
                    // the first render removes the earlier thumbnail tasks
                    Log.d(TAG, "getEffectThumbnails, reset effect thumbnail tasks for the first time");
                    mEffectController.applyEffect(
                            this,
                            preset1,
                            EffectController.getThumbnailRenderType(),
                            new ThumbnailApplyEffectCallback(this, preset1.getId()), 
                            PEConst.RenderOptions.REMOVE_THUMBNAIL, getEdiotrTimestamp() /* give a timestamp to avoid older tasks */);
                } else {
                    mEffectController.applyEffect(
                            this,
                            preset1,
                            EffectController.getThumbnailRenderType(),
                            new ThumbnailApplyEffectCallback(this, preset1.getId()), PEConst.RenderOptions.NORMAL, getEdiotrTimestamp());
                }
            }
        }
    }

    /**
     * An open drawer closes first. Otherwise the current state may handle back, and only when it
     * declines does the activity's default back run.
     */
    @Override
    public void onBackPressed() { 
        if (mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.toggle();
        } else if (!mCurrentState.onBackKeyPressed()) {
            super.onBackPressed();
        }
    }


    /**
     * Editors keep only a weak reference to the activity, so the target is set again on every
     * open.
     */
    private void openEditor(Preset preset) {
        if (preset != null){
            IEditor iEditor = preset.getEditor();
            if (iEditor != null) {
                ((AbsPhotoEnhancerEditor)iEditor).setTarget(this);
                iEditor.open();
            }
        }
    }

    private void initFooterButtonOnClickListeners() {

    }

    /**
     * Rewrites a burst, Zoe or selfie shot name so the trailing number follows "SHOT":
     * IMAG0012_BURST003 becomes IMAG0012_BURSTSHOT003. Names the pattern does not match are
     * returned unchanged.
     */
    private String namingBurstZoe(String fileName)
    {
        Log.d(TAG, "namingBurstZoe fileName:" + fileName);
        String procedureREx = "^(IMAG\\d+(\\(??\\d?\\)??)+(_BURST|_ZOE|_SELFIE))(\\d+)";
        Pattern procPattern = Pattern.compile(procedureREx);
        Matcher matcher = procPattern.matcher(fileName);
        boolean isFindSuccess = matcher.find();
        String pattern;
        if (isFindSuccess) {
            // Group 1 is the prefix through the suffix word, and group 4 is the trailing digits;
            // groups 2 and 3 sit inside group 1.
            pattern = matcher.group(1) + "SHOT" + matcher.group(4);
        }
        else
        {
            pattern = fileName;
        }
        Log.d(TAG, "namingBurstZoe pattern:" + pattern);
        return pattern;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(TAG, "onTouchEvent");
        // Passes touches to the image view before normal handling.
        mImageView.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    private void showHideControls() {
        showHideControls(true);
    }

    /**
     * Shows the bars, galleries and toolbox when the system UI is hidden and hides them when it is
     * visible, tells the current state, then toggles the system UI to match. The parameter is not
     * read.
     */
    private void showHideControls(boolean handleControlPanel) {
        if (mSystemUiController.isVisible()) {
            getActionBar().hide();
            mGalleries.setVisibility(View.INVISIBLE);
            mToolBoxLayout.setVisibility(View.INVISIBLE);
            mCurrentState.onSystemUiHide();
        } else {
            getActionBar().show();
            mGalleries.setVisibility(View.VISIBLE);
            mToolBoxLayout.setVisibility(View.VISIBLE);
            mCurrentState.onSystemUiShow();
        }
        mSystemUiController.toggle();
    }
    /**
     * True only when both the preview and the original are at least the given size. A 1024x768
     * preview of a 4000x3000 original passes at 64x64, while a 50x40 preview fails whatever the
     * original's size.
     */
    private boolean canApplyEffect(int tileSizeWidth, int tileSizeHeight) {
        boolean canApplyEffectPreview = false;
        boolean canApplyEffectOriginal = false;
        boolean canApplyEffect = false;

        if ((mImageBufferController.getPreviewImageWidth() >= tileSizeWidth) &&
            (mImageBufferController.getPreviewImageHeight() >= tileSizeHeight)) {
            canApplyEffectPreview = true;
        }

        if ((mImageBufferController.getOriginalImageWidth() >= tileSizeWidth) &&
            (mImageBufferController.getOriginalImageHeight() >= tileSizeHeight)) {
            canApplyEffectOriginal = true;
        }

        if (canApplyEffectPreview && canApplyEffectOriginal) {
            canApplyEffect = true;
        }
        return canApplyEffect;
    }

    /**
     * Opens the drawing board on a temp file. The result returns as request 2001, and a missing
     * activity is only logged.
     */
    private void launchDrawingBoard(String filePath) {
        Log.w(TAG, "launchDrawingBoard() with path = " + filePath);           
        Intent intent = new Intent();       
        intent.setAction("com.htc.drawingboard.internal.LAUNCH_DRAWING");
        intent.putExtra("fileUri", Uri.parse(filePath));
        intent.putExtra("request_high_quality", true);
        intent.putExtra("is_temp_file", true);

        try {
            startActivityForResult(intent, 2001);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "launchDrawingBoard() e = " + e);
        }
    }

    /**
     * dualLensEngine get status
     *
     */
    private int getDualLenStatus(String filePath) {
        // Status as the engine reports it, narrowed to int.
        int ret = (int)dualLensEngine.getDualLensImageStatus(filePath);
        return ret;
    }

    /**
     * Starts the live-retouch editor for id 9003, 9002 or 9001 and records which one was used; any
     * other id leaves the action null. The result returns as request 2000.
     */
    private void launchCameraTouchup(long transformId)
    {
        String action =null;

        if (transformId == 9003L) {
            bUseObjectRemoval   = true;
            action="com.htc.liveretouch.EDIT_OBJECTREMOVAL";
        }
        else if (transformId == 9002L) {
            bUseGroupRetouch    = true;
           action="com.htc.liveretouch.EDIT_GROUPRETOUCH";
        }
        else if(transformId == 9001L){
            bUseTimeBreak  = true;
            action="com.htc.liveretouch.EDIT_TIMEBREAKIN";
        }
     
        Intent intent = new Intent();
        intent.setAction(action);
        // Burst images send every frame path; an all-in-MP4 Zoe sends its frame index and the
        // single file.
        if (!mNewZoeImageFileHelper.identify()) {
                    intent.putExtra("MustHave", mImageFile.getFilePath());
                    intent.putStringArrayListExtra("FilePath", mBurstImageFileHelper.getFilePathList());
        } else {
            intent.putExtra("MustHave", ((NewZoeImageFile) mImageFile).getZoeIndex());
            ArrayList<String> filePathList = new ArrayList<String>();
            filePathList.add(mImageFile.getFilePath());
            intent.putStringArrayListExtra("FilePath", filePathList);
        }
        try {
           startActivityForResult(intent, 2000);
        } catch (ActivityNotFoundException e) {
           Log.w(TAG, "launchCameraTouchup() e = " + e);
        }
    }

    /**
     * Sends a live-retouch control broadcast with the same image extras as launchCameraTouchup,
     * except that a Zoe file still sends the burst list.
     */
    private void sendCameraBroadCast(String action)
    {
        Intent intent = new Intent();
        intent.setAction(action);
        if (!mNewZoeImageFileHelper.identify()) {
                intent.putExtra("MustHave", mImageFile.getFilePath());
                intent.putStringArrayListExtra("FilePath", mBurstImageFileHelper.getFilePathList());
        } else {
                intent.putExtra("MustHave", (((NewZoeImageFile)mImageFile)).getZoeIndex());
                intent.putStringArrayListExtra("FilePath", mBurstImageFileHelper.getFilePathList());
        }
        sendBroadcast(intent) ;

    }

    public boolean getUseObjectRemoval()   {
       return bUseObjectRemoval;
    }

    
    public boolean getUseGroupRetouch()   {
      return bUseGroupRetouch;
    }
    
    public boolean getUseTimeBreak()   {
       return bUseTimeBreak;
    }
    
    /**
     * False until the helpers are created in onCreate.
     */
    public boolean isZoeBurst()  {                        
           return mBurstImageFileHelper != null && mBurstImageFileHelper.identify(this);                 
    }
    
    public boolean getUseMakeup() {
        return bUseMakeup ;
    }
    
    public boolean getIfCustomPreset() {
        return bCustomPreset ;
    }
	
	/**
	 * Deletes the cache directory on its own thread. The weak reference keeps the thread from
	 * holding the activity, and nothing happens if the activity has already been collected.
	 */
	public static class DeleteCacheThread extends Thread {
		private WeakReference<Activity> mActivity;

		public DeleteCacheThread(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void run() {
			Activity activity = mActivity.get();
			if (null != activity) {
				try {
					File dir = new File(PEUtils.getCachePath(activity));
					if (dir != null && dir.isDirectory()) {
						deleteDir(dir);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		// delete the directory and everything in it
		private static boolean deleteDir(File dir) {
			// Deletes children depth-first and stops at the first failure, leaving the rest. A
			// plain file skips the loop and is deleted directly.
			if (dir != null && dir.isDirectory()) {
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++) {
					Log.d("JJ", "delete dir children: " + children[i]);
					boolean success = deleteDir(new File(dir, children[i]));
					if (!success) {
						return false;
					}
				}
			}
			Log.d("JJ", "delete dir");
			// The directory is now empty so delete it
			return dir.delete();
		}
	}

	/**
	 * Handles the results of activities started here, by request code: 1 joint capture and
	 * refocus, 2 cut and paste, 3 stickers, 5 background filters, 6 3D macro, 7 face fusion, 8
	 * prismatic, 17 share, 2000 live retouch and 2001 drawing board.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "[onActivityResult], requestCode: " + requestCode);
		switch (requestCode) {
		case 1:
		case 2:
		case 3:
		case 7:
		case 8:
			Log.d(TAG, "onActivityResult: " + requestCode + ", " + resultCode);
			// These activities save for themselves, so success only announces it to holders of the
			// edit permission and ends this editor. Result code 2 shows error message 6.
			if (resultCode == RESULT_OK) {
				// notify that saving has completed
				Intent intent = new Intent("com.htc.photoenhancer.effect3d.SAVE_COMPLETED");
				sendBroadcast(intent, "com.htc.photoenhancer.permission.EDIT");
				Log.d(TAG, "onActivityResult: finish");
				finish();
			} else {
				// error
				if (resultCode == 2) {
					show3DEffectErrorMsg(6);
				}
			}
			break;

		case 5:
		case 6:

			Log.d(TAG, "onActivityResult: " + requestCode + ", " + resultCode);

			// Both 3D effect activities return the saved file's type, path and URI. An image or
			// video result is linked to the source and returned to the caller.
			if (resultCode == RESULT_OK) {
				
				// Missing data, SaveType or UriString (a failed media scan) ends the editor without
				// setting a result.
				if (data == null) {
					Log.d(TAG, "onActivityResult: finish. data is null");
					finish();
				} else {
					String saveType = data.getStringExtra("SaveType");

					if (saveType == null || data.getStringExtra("UriString") == null) {
						Log.d(TAG, "onActivityResult: finish. saveType or UriString is null");
						finish();
					} else {
						String path = data.getStringExtra("FilePath");
						String uriString = data.getStringExtra("UriString");
						Log.d(TAG, "saveType = " + saveType + ", path = " + path);

						if (saveType.equals("image")) {
							
							// clone to original url
							ArrayList<Uri> cloneUriList = new ArrayList<Uri>();
							// Links the new entry to the source through MediaManager and copies
							// the source's date taken, so the new file sorts beside it.
							cloneUriList.add(Uri.parse(uriString));
							MediaManager.cloneSources(getBaseContext(), mImageFile.getUri(),
									cloneUriList, null);																									
							String originalDateTaken = getImageDateTakenInDB(mImageFile.getFilePath());
							modifyImageDateTakenInDB(path, originalDateTaken);
							
							// Share
							int shareMode = data.getIntExtra("ShareMode", -1);
						    Log.d(TAG, "[onActivityResult]: shareMode:" + shareMode);
							if (shareMode != -1) {
								// Mode 0 shares through the dual-lens share action: request 6
								// shares the new file, request 5 the source file.
								if (shareMode == 0) {
									String sharePath = null;
									if (requestCode == 6) {
										sharePath = path;
									} else {
										sharePath = mImageFile.getFilePath();
									}
									shareViaDuoShare(
											Uri.parse(Uri.decode(Uri.fromFile(new File(sharePath)).toString())),
											data.getExtras());
								} else if (shareMode == 1) {
									// Mode 1 sets the result first, then opens the share screen.
									// The break keeps this activity alive until request 17
									// returns.
									Bundle extras = new Bundle();
									extras.putString("filePath", path);
									setResult(RESULT_OK,
											new Intent().setAction(cloneUriList.get(0).toString())
													.putExtras(extras));

									ShareViaManager.launchShareActivity(PhotoEnhancer.this,
									                                    Uri.parse(uriString),
									                                    17);
									break;
								} else {
									Log.d(TAG, "unknown share mode...");
								}
							}

							Bundle extras = new Bundle();
							extras.putString("filePath", path);
							setResult(RESULT_OK, new Intent().setAction(cloneUriList.get(0).toString()).putExtras(extras));
							Log.d(TAG, "onActivityResult: setResult to Album");
							finish();									
						} else if (saveType.equals("video")) {
							
							// clone to original url
							ArrayList<Uri> cloneUriList = new ArrayList<Uri>();
							// Video results follow the same steps as images but update the video
							// table and offer no sharing.
							cloneUriList.add(Uri.parse(uriString));
							MediaManager.cloneSources(getBaseContext(), mImageFile.getUri(),
								cloneUriList, null);																									
							String originalDateTaken = getImageDateTakenInDB(mImageFile.getFilePath());
							modifyVideoDateTakenInDB(path, originalDateTaken);
							Bundle extras = new Bundle();
							extras.putString("filePath", path);
							setResult(RESULT_OK, new Intent().setAction(cloneUriList.get(0).toString()).putExtras(extras));
							Log.d(TAG, "onActivityResult: setResult to Album");
							finish();
						} else {
							Log.d(TAG, "onActivityResult: finish. Unknown save type");
							finish();
						}
					}
				}
			} else {
				// error
				if (resultCode == 2) {
					show3DEffectErrorMsg(6);
				}
			}
			break;

		case 17:
			// Starts whatever the share screen returned, then finishes either way.
			if(RESULT_OK == resultCode && data != null)
			{
				startActivity( data );
			}
			finish();
			break;

		case 2000:
			if (resultCode == RESULT_OK) {
				// Reloads the edited image from the retouch file. The preview runnable marks the
				// edit as stored and disables effect preset 3, then the original is loaded with
				// source copying on.
				mLiveRetouchFilePath = data.getStringExtra("fileName");
				Log.d(TAG, "LiveRetouch return file path = " + mLiveRetouchFilePath);

				ImageFile imageFile = ImageFileFactory.createImageFile(this, mLiveRetouchFilePath);

				mEffectController.loadPreview(imageFile, new Runnable() {
					@Override
					public void run() {						
						mEffectControllerCallback.onStorePreviewRenderResultDone();
						mPresetStore.setEffectPresetEnabled(3, false);
						mPresetStore.loadEffectGroupPreset(PhotoEnhancer.this);
						if(mEffectsAdapter != null) {
							mEffectsAdapter.notifyDataSetChanged();
						}
					}
				});

				boolean bCopySource = true;
				mEffectController.loadOriginalFile(imageFile, bCopySource);
			}
			break;

		case 2001:

			// Logs the draw action, then loads the returned image in the same way as a
			// live-retouch result.
			if (data != null && resultCode == RESULT_OK) {
				if (mBIRecorder != null) {
					mBIRecorder.add("draw");
					mBIRecorder.writeLog(this);
				}
				Uri drawUri = data.getParcelableExtra("fileUri");
				Log.d(TAG, "Drawing Board return file uri = " + drawUri);

				ImageFile imageFile = ImageFileFactory.createBitmapImageFile(this, drawUri);

				mEffectController.loadPreview(imageFile, new Runnable() {
					@Override
					public void run() {
						mEffectControllerCallback.onStorePreviewRenderResultDone();
						mPresetStore.setEffectPresetEnabled(3, false);
						mPresetStore.loadEffectGroupPreset(PhotoEnhancer.this);
						if(mEffectsAdapter != null) {
							mEffectsAdapter.notifyDataSetChanged();
						}
					}
				});

				boolean bCopySource = true;
				mEffectController.loadOriginalFile(imageFile, bCopySource);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Sends the saved image to the dual-lens share action only when the extras name a non-empty
	 * PreferType, passing on the extras that type needs: PreferROI for UFOCUS and FORGROUNDER,
	 * BokehCurveType for UFOCUS, and EffectINKRandom for the INK subtype.
	 */
	private void shareViaDuoShare(Uri uri, Bundle extras) {
		if (uri != null) {
			String preferType = extras.getString("PreferType");
			String preferSubType = extras.getString("PreferSubType");
			double[] refocusPoint = null;
			int curveType = 0;

			if (preferType != null && !preferType.isEmpty()) {
				Log.d(TAG, "[shareViaDuoShare]: Uri: " + uri.toString());
				Log.d(TAG, "[shareViaDuoShare]: preferType: " + preferType);
				Log.d(TAG, "[shareViaDuoShare]: preferSubType: " + preferSubType);

				Intent i = new Intent();
				i.setAction("com.htc.duoshare.SHARE_IMAGE");
				i.putExtra(Intent.EXTRA_STREAM, uri);
				i.putExtra("PreferType", preferType);

				if (preferSubType != null && !preferSubType.isEmpty()) {
					i.putExtra("PreferSubType", preferSubType);
				}

				if (preferType.equals("UFOCUS") || preferType.equals("FORGROUNDER")) {
					refocusPoint = extras.getDoubleArray("PreferROI");
					i.putExtra("PreferROI", refocusPoint);
					Log.d(TAG, "[shareViaDuoShare]: refocusPoint: " + refocusPoint[0] + ", "
							+ refocusPoint[1]);
				}

				if (preferType.equals("UFOCUS")) {
					curveType = extras.getInt("BokehCurveType");
					i.putExtra("BokehCurveType", curveType);
					Log.d(TAG, "[shareViaDuoShare]: curveType: " + curveType);
				} else if (preferType.equals("FORGROUNDER")) {
					if ("INK".equals(preferSubType)) {
						double[] inkOffset = extras
								.getDoubleArray("EffectINKRandom");
						i.putExtra("EffectINKRandom", inkOffset);
						Log.d(TAG, "[shareViaDuoShare]: inkOffset: " + inkOffset[0] + ", "
								+ inkOffset[1]);
					}
				}

				startActivity(i);
			}
		}
	}

	/* just get value of datetaken from mediaprovider, not cover the value */
	private String getImageDateTakenInDB(String path) {
		// Returns the DATE_TAKEN of the image row whose DATA column equals path, or null when
		// there is no such row or the query fails.
		Log.d(TAG, "getImageDateTakenInDB(): path = " + path);
		ContentResolver cr = getContentResolver();
		String ret = null;
		if (null == cr) {
			Log.d(TAG, "getImageDateTakenInDB() null == cr");
		} else {
			Cursor c = null;
			try {
				String[] selectionArgs = {
					path
				};
				c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
						new String[] {MediaStore.Images.Media.DATE_TAKEN}, MediaStore.Images.Media.DATA
						+ "=?", selectionArgs, null);

				if (null != c  && c.moveToFirst()) {
					ret = c.getString(0);
				}
			} catch (Exception e) {
				Log.w(TAG, "getImageDateTakenInDB() e = " + e);
			} finally {
				if (null != c) {
					c.close();
					c = null;
				}
			}
		}
		return ret;
	}

	/**
	 * Sets DATE_TAKEN on the video rows whose DATA column equals path. Failures are logged, and it
	 * returns null.
	 */
	private String modifyVideoDateTakenInDB(String path, String dateTaken) {
		Log.d(TAG, "modifyVideoDateTakenInDB(): path = " + path);
		ContentResolver cr = getContentResolver();
		String ret = null;
		if (null == cr) {
			Log.d(TAG, "modifyVideoDateTakenInDB() null == cr");
		} else {
			Cursor c = null;
			try {
				ContentValues updateValues = new ContentValues();
				updateValues.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);

				String selectionClause = MediaStore.Video.Media.DATA + "=?";

				String[] selectionArgs = {
					path
				};

				int updateNum = cr.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, updateValues,
						selectionClause, selectionArgs);
				Log.d(TAG, "modifyVideoDateTakenInDB: updateNum = " + updateNum);

			} catch (Exception e) {
				Log.w(TAG, "modifyVideoDateTakenInDB() e = " + e);
			} finally {
				if (null != c) {
					c.close();
					c = null;
				}
			}
		}
		return ret;
	}

	/**
	 * Image counterpart of modifyVideoDateTakenInDB, matching rows by DATA path.
	 */
	private String modifyImageDateTakenInDB(String path, String dateTaken) {
		Log.d(TAG, "modifyImageDateTakenInDB(): path = " + path);
		ContentResolver cr = getContentResolver();
		String ret = null;
		if (null == cr) {
			Log.d(TAG, "modifyImageDateTakenInDB() null == cr");
		} else {
			Cursor c = null;
			try {
				ContentValues updateValues = new ContentValues();
				updateValues.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
				String selectionClause = MediaStore.Images.Media.DATA + "=?";
				String[] selectionArgs = {
					path
				};
				
				int updateNum = cr.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, updateValues,
				                          selectionClause, selectionArgs);
				Log.d(TAG, "modifyImageDateTakenInDB: updateNum = " + updateNum);
			} catch (Exception e) {
				Log.w(TAG, "modifyImageDateTakenInDB() e = " + e);
			} finally {
				if (null != c) {
					c.close();
					c = null;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Removes the media entry of a deleted temp file, matched by its _data path; failures are
	 * logged.
	 */
	private void deleteTempSavedImageInMediaProvider(String path) {
		Log.d(TAG, "deleteTempSavedImageInMediaProvider path = " + path);
		ContentResolver cr = getContentResolver();
		if (null == cr) {
			Log.d(TAG, "deleteTempSavedImageInMediaProvider cr.delete() null == cr");
		} else {
			int c;
			try {
				c = cr.delete(MediaManagerStore.Images.EXTERNAL_CONTENT_URI,
						"_data=?",
						new String[] { path });
				Log.w(TAG, "deleteTempSavedImageInMediaProvider cr.delete() = " + c);
			} catch (Exception e) {
				Log.w(TAG, "deleteTempSavedImageInMediaProvider cr.delete() e = " + e);
			}
		}
	}

    /**
     * Renders the preset on the preview with the given queue option. The result comes back through
     * ApplyEffectCallback, which drops it if the editor timestamp has moved on.
     */
    private void updateImageViewWithRendering(Preset preset, PEConst.RenderOptions option) {
        if(null != mEffectController) {
			mEffectController.applyEffect(this, preset,
										  EffectController.getPreviewRenderType(),
										  new ApplyEffectCallback(this),
										  option,
										  getEdiotrTimestamp());	
        }
    }
    
    /**
     * Nulls the field, so repeated calls do nothing.
     */
    private void dismissProgressDialog() {
        if(null != dialog) {
            dialog.dismiss();
            dialog= null;
        }
    }
    
    /**
     * Handles rotation in place. It refreshes the gallery adapters, lays out the beauty view
     * again, resizes the drawer to 80% of the portrait width (864 px for 1080), and dismisses and
     * re-shows any pending tip dialog.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
        updateGalleryFrame();
       	relayout(orientation);
       	mSlidingMenu.setBehindWidth( (int)(PEUtils.getDevicePortraitWidth(this) * 0.8) );
       	if(null != mTipDialogBuilder) {
       		TipDialog.dismissTipDialog(getFragmentManager());
       		mTipDialogBuilder.show();
       	}
    }
    
    /**
     * The beauty engine's layout takes the navigation bar height as its bottom inset.
     */
    private void relayout(int orientation) {
    	mBeautyEngine.relayout(orientation, 0, PEUtils.getNavBarHeight(this));
    }
    
    private void updateGalleryFrame() {
        Log.d(TAG, "updateGalleryFrame");
        if(mFiltersAdapter!=null) {
            mFiltersAdapter.notifyDataSetChanged();
        }

        if(mFrameAdapter!=null) {
            mFrameAdapter.notifyDataSetChanged();
        }

        if(mToolsAdapter!=null) {
            mToolsAdapter.notifyDataSetChanged();
        }
    }
    
	@Override
    protected void onResume() {
        super.onResume();
        // The morpho engine exists only after UI init, so early lifecycle calls skip it.
        if(null != mMorphoEngine) {
			mMorphoEngine.onResume();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        if(null != mRelativeLayout) {
        	mRelativeLayout.cancelDrag();
        }
        if(null != mMorphoEngine) {
			mMorphoEngine.onPause();
        }
        // Persists the recently-used list each time the activity pauses.
        mRecentlyUsed.flush();
    }
   

    /**
     * Tears down in order. The dual-lens instance, recorder, receivers and handler go first, so no
     * callback reaches a half-destroyed activity; then the controller and buffers, gallery
     * adapters, dialogs and shared singletons; finally the cache directory is cleared on a
     * background thread.
     */
    @Override
    protected void onDestroy() {
    	Log.d(TAG, "onDestroy=" + this);
    	if(true == mAccSupportDualLens && mIsDualLensInited) {
            DualLensController.getInstance(mDualLenControllerKey).asyncDeinit();
    	}
    	if ( mBIRecorder != null ) {
            mBIRecorder.release();
    	}
        unregisterReceiver();
        if(null != mTipsHelp) {
        	mTipsHelp.handleEffectTips();
        }
        if(null != handler) {
        	// Removes every queued message and runnable before the handler is dropped.
        	handler.removeCallbacksAndMessages(null);
           	handler = null;
        }
        if(null != mEffectController) {
            mEffectController.clearPendingMessage();
			mEffectController.releaseImageBuffer();
            mEffectController.unregisterCallback();
			mEffectController.deinit();
        }
        
        if(null != mImageView) {
        	mImageView.setImageDrawable(null);
        }
        
        if(null != mTwoWayGalleryFilters) {
            mTwoWayGalleryFilters.setAdapter(null);
            mTwoWayGalleryFilters = null;
        }

        if(null != mTwoWayGalleryFrames) {
            mTwoWayGalleryFrames.setAdapter(null);
            mTwoWayGalleryFrames = null;
        }

        if(null != mTwoWayGalleryEffects) {
            mTwoWayGalleryEffects.setAdapter(null);
            mTwoWayGalleryEffects = null;
        }

        if(null != mTwoWayGalleryTools) {
            mTwoWayGalleryTools.setAdapter(null);
            mTwoWayGalleryTools = null;
        }
        
        if(null != mTwoWayGalleryCrop) {
        	mTwoWayGalleryCrop.setAdapter(null);
        	mTwoWayGalleryCrop = null;
        }
        
        if(null != mTwoWayGalleryCustomFilter) {
        	mTwoWayGalleryCustomFilter.setAdapter(null);
        	mTwoWayGalleryCustomFilter = null;
        }

        // Stops the live-retouch pre-analysis started for burst images.
        if(isZoeBurst()) {
            sendCameraBroadCast("com.htc.liveretouch.STOP_PREANALYSIS");
        }
        dismissProgressDialog();
        if (null != myProgressDialog && myProgressDialog.isShowing()) {
        	myProgressDialog.dismiss();
        	myProgressDialog = null;
        }
        if(null != mFilterItemPopupWindow && mFilterItemPopupWindow.isShowing()) {
            mFilterItemPopupWindow.dismiss();
        }

        mFilterItemPopupWindow = null;
        FrameController.getInstance().releaseFrameController();
        mPresetStore.release();
        //execute clear temp cache in background
        new DeleteCacheThread(this).start();
        System.gc();
        super.onDestroy();
    }

    /**
     * Writes width and height into the media row of the source URI, but only when a row exists and
     * has both columns; errors are logged.
     */
    private void updateWidthHeightDB(final int width, final int height) {

        /* This function updates WIDTH and HEIGHT of the image in MediaStore */

        ContentResolver cr = getContentResolver();
        if (null == cr) {
            Log.d(TAG, "updateWidthHeightDB()" + " null == cr");
        } else {
            Cursor c = null;
            try {
                c = cr.query(mImageFile.getUri(),
                        new String[] { MediaStore.Images.Media.WIDTH,
                                MediaStore.Images.Media.HEIGHT }, null, null,
                        null);
                if (c != null && c.moveToFirst()) {
                    Log.d(TAG, "updateWidthHeightDB()" + " WIDTH = " + width
                            + " HEIGHT = " + height);
                    int dbW = c.getColumnIndex(MediaStore.Images.Media.WIDTH);
                    int dbH = c.getColumnIndex(MediaStore.Images.Media.HEIGHT);
                    if (dbW >= 0 && dbH >= 0) {
                        ContentValues values = new ContentValues(2);
                        values.put(MediaStore.Images.Media.WIDTH, width);
                        values.put(MediaStore.Images.Media.HEIGHT, height);
                        cr.update(mImageFile.getUri(), values, null, null);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "updateWidthHeightDB()" + " e = " + e);
            } finally {
                try {
                    if (c != null) {
                        c.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks on a background thread whether the image is a burst, and enables or disables effect
     * preset 3 to match. Adapter refreshes are posted to the main thread, and a burst also starts
     * live-retouch pre-analysis.
     */
    private void getBurstZoeImageArray() {

        Thread burstThread = new Thread() {
            public void run() {
                if (mBurstImageFileHelper != null &&
                        mBurstImageFileHelper.identify(PhotoEnhancer.this)) {
                    mPresetStore.setEffectPresetEnabled(3, true);
                    mPresetStore.loadEffectGroupPreset(PhotoEnhancer.this);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mEffectsAdapter) {      // for safety
                                mEffectsAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    sendCameraBroadCast("com.htc.liveretouch.START_PREANALYSIS");
                } else {
                    mPresetStore.setEffectPresetEnabled(3, false);
                    mPresetStore.loadEffectGroupPreset(PhotoEnhancer.this);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mEffectsAdapter) {      // for safety
                                mEffectsAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        };
        burstThread.start();
    }

    /**
     * Applies the preset to the full-size original without a callback; the preview was rendered
     * separately.
     */
    private void applyEffectToOriginalImage(Preset preset) {
        if (mEffectController != null) {
            mEffectController.applyEffect(PhotoEnhancer.this, preset, EffectController.getOriginalRenderType(), null,
                    PEConst.RenderOptions.NORMAL, getEdiotrTimestamp());
        }
    }

    private void applyFrameAndPresetEffectToOriginalImage(Preset preset) {

        if (mEffectController != null) {
            mEffectController.applyEffect(PhotoEnhancer.this, preset, EffectController.getOriginalRenderType(), null,
                    PEConst.RenderOptions.NORMAL, getEdiotrTimestamp());
        }
    }

    /**
     * Registers two receivers: one for removable-storage events, whose data scheme is file, and
     * one for finish broadcasts from the edit sub-activities, accepted only from senders that hold
     * the edit permission.
     */
    private void registerReceiver() {

        if (mSDCardStatusReceiver == null) {
            mSDCardStatusReceiver = new BroadcastReceiver() {
                /**
                 * Handles system device hot plug events and check if the state is changed
                 */
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Check if image's location is available.
                    if (!PEUtils.checkFileInStorage(mImageFile.getFilePath())) {
                        // When the source's storage disappears, a dialog explains this, and any
                        // way of closing it finishes the editor.
                        LayoutInflater inflater = LayoutInflater.from(context);
                        View view = inflater.inflate(R.layout.specific_enhancer_dialog_savepreset_ask, null);
                        TextView text = (TextView) view.findViewById(R.id.dialogText);
                        HtcAlertDialog dlg = new HtcAlertDialog.Builder(context)
                                .setTitle(R.string.photo_enhancer_app_name)
                                .setIcon(null)
                                .setView(view)
                                .setPositiveButton(R.string.enhancer_comm_dl_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        PhotoEnhancer.this.finish();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        PhotoEnhancer.this.finish();
                                    }
                                })
                                .create();

                        dlg.setCanceledOnTouchOutside(false);
                        if (dlg != null) {
                            PEUtils.setFullScreenFlag(dlg);
                            text.setText(R.string.enhancer_comm_no_SD_card);
                            dlg.show();
                        }
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addDataScheme("file");
        registerReceiver(mSDCardStatusReceiver, filter);

        if (mGifReceiver == null) {
            mGifReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null)
                        return;

                    String action = intent.getAction();
                    if (null == action || action.isEmpty()) {
                        return;
                    }
                    // The GIF, face-morph and joint-capture pages finish this editor after passing
                    // their result on.
                    if (action
                            .equals("com.htc.photoenhancer.gif.finishpage") ||
                            "com.htc.photoenhancer.facemorph.finish".equals(action) || "com.htc.photoenhancer.jointcapture.finish".equals(action)) {
                        Log.d(TAG, "GifReceiver: "
                                + "FINISH_GIF_PAGE");
                        String filePath = intent
                                .getStringExtra("Extra_File_Path");
                        Log.d(TAG, "GifReceiver: filePath "
                                + filePath);
                        setResultToAlbum(intent);
                        PhotoEnhancer.this.finish();
                    } else if (action.equals("com.htc.photoenhancer.refocus.finish")
                            || action
                                    .equals("com.htc.photoenhancer.cutpaste.finish")) {
                        int shareMode = intent.getIntExtra("ShareMode", -1);
                        Log.d(TAG, "[onActivityResult]: shareMode:" + shareMode);
                        // Same share modes as onActivityResult, except that mode 0 always shares
                        // the source file.
                        if (shareMode != -1) {
                            if (shareMode == 0) {
                                Uri contentUri = Uri.parse(Uri.decode(Uri.fromFile(new File(mImageFile.getFilePath())).toString()));
                                shareViaDuoShare(contentUri, intent.getExtras());
                            } else if (shareMode == 1) {
                                setResultToAlbum(intent);
                                ShareViaManager.launchShareActivity(PhotoEnhancer.this, Uri.parse(intent.getStringExtra("uriString")), 17);
                                // Returning here keeps the editor open until the share screen's
                                // request 17 result arrives.
                                return;     // return here so wouldn't finish self
                            } else {
                                Log.d(TAG, "unknown share mode...");
                            }
                        }
                        setResultToAlbum(intent);
                        Log.d(TAG, "finish");
                        PhotoEnhancer.this.finish();
                    }
                }

                // Passes a sub-activity's successful result to this activity's caller: the action
                // carries uriString and all extras are copied. Any value other than RESULT_OK in
                // the result extra sets nothing.
                private void setResultToAlbum(Intent intent) {
                    if (intent == null) {
                        return;
                    }
                    Bundle b = intent.getExtras();
                    if (b != null) {
                        int result = b.getInt("result");
                        if (result == Activity.RESULT_OK) {
                            Intent i = new Intent();
                            i.setAction(b.getString("uriString"));
                            i.putExtras(b);
                            PhotoEnhancer.this.setResult(Activity.RESULT_OK, i);
                            Log.d(TAG, "setResult to Album");
                        }
                    }
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction("com.htc.photoenhancer.gif.finishpage");
        intentFilter.addAction("com.htc.photoenhancer.refocus.finish");
        intentFilter.addAction("com.htc.photoenhancer.cutpaste.finish");
        intentFilter.addAction("com.htc.photoenhancer.facemorph.finish");
        intentFilter.addAction("com.htc.photoenhancer.jointcapture.finish");
        registerReceiver(mGifReceiver, intentFilter, "com.htc.photoenhancer.permission.EDIT", null);
    }

    /**
     * Each receiver is nulled after unregistering, so a second call skips it.
     */
    private void unregisterReceiver() {
        if (mSDCardStatusReceiver != null) {
            unregisterReceiver(mSDCardStatusReceiver);
            mSDCardStatusReceiver = null;
        }

        if (mGifReceiver != null) {
            unregisterReceiver(mGifReceiver);
            mGifReceiver = null;
        }
    }

    /**
     * Fixes the requested orientation to the current one, using the display rotation to choose
     * normal or reverse.
     */
    private void lockScreenOrientation() {
        int cfgOri = getResources().getConfiguration().orientation;
        setRequestedOrientation(mapConfigurationOriActivityInfoOri(cfgOri));
    }

    /**
     * With false, the unlock waits 500 ms on the handler.
     */
    private void unlockScreenOrientation(boolean bImmediatelyUnlock) {
        if (bImmediatelyUnlock) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
        	handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            }, 500);
        }
    }

    /**
     * Maps configuration orientation plus display rotation to an ActivityInfo value by indexing
     * the array with (landscape ? 1 : 0) + rotation, mod 4. Landscape at ROTATION_0 gives index 1,
     * SCREEN_ORIENTATION_LANDSCAPE; portrait at ROTATION_180 gives index 2,
     * SCREEN_ORIENTATION_REVERSE_PORTRAIT.
     */
    private int mapConfigurationOriActivityInfoOri(int cfgOri) {
        final Display display = getWindowManager().getDefaultDisplay();
        int activityInfoOri;
        switch (display.getRotation())
        {
        case Surface.ROTATION_0:
        case Surface.ROTATION_180:
            activityInfoOri = cfgOri;
            break;
        case Surface.ROTATION_90:
        case Surface.ROTATION_270:
            // At 90 or 270 degrees the orientation is swapped before indexing, so a portrait
            // configuration counts as landscape.
            activityInfoOri = ( cfgOri == Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE );
            break;
        default:
            activityInfoOri = Configuration.ORIENTATION_LANDSCAPE;
            break;
        }
        int[] ori = { ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE };
        return ori[(((activityInfoOri==Configuration.ORIENTATION_LANDSCAPE ? 1 : 0) + display.getRotation())%4)];
    }

    /**
     * Fixed temp path for the drawing board, or null when the source is missing or the temp folder
     * can be neither found nor created.
     */
    private String getTempSavePreviewImagePath() {
        String ret = null;
        File originFile = new File(mImageFile.getFilePath());
        if (originFile.exists()) {
            File tempFolder = new File(PEConst.PH_TEMP_FOLDER_PATH);
            if (tempFolder.isDirectory() || tempFolder.mkdirs()) {
                ret = PEConst.PH_TEMP_FILE_TO_DRAW_PATH;
            }
        }
        return ret;
    }

    void launchGifCreator() {
        Log.d(TAG, "launchGifCreator");
        new LunchGifTask().execute();
    }

    /**
     * Fills the shared FrameController with frames from a Zoe file or from the burst list. It
     * returns false for other images, a missing Zoe file or an empty burst list, and clears old
     * frames first so a previous image's frames are not kept.
     */
    private boolean preloadGifFrame() {
        NewZoeImageFileHelper zoeImageHelper = mNewZoeImageFileHelper;
        if (zoeImageHelper != null && zoeImageHelper.identify()) {
            File imageFile = new File(mImageFile.getFilePath());
            if ( !imageFile.exists() )
                return false;

            Log.d(TAG, "new zoe: load frames start");
            FrameController.getInstance().clearAllFrames();
            FrameController.getInstance().addFrameByZoeFile(mImageFile.getFilePath());

            // hand the source URI to the singleton
            FrameController.getInstance().setSourceUri(mImageFile.getUri());
            FrameController.getInstance().loadDefaultCacheSize(getApplicationContext());
            Log.d(TAG, "new zoe: load frames end");
        } else if (mBurstImageFileHelper != null && mBurstImageFileHelper.identify(this)) {
            ArrayList<String> array = mBurstImageFileHelper.getFilePathList();
            if (array == null || array.isEmpty()) {
                return false;
            }
            Log.d(TAG, "burst: load frames start");
            FrameController.getInstance().clearAllFrames();
            FrameController.getInstance().addFrameByBurstFile(array);

            FrameController.getInstance().setSourceUri(mImageFile.getUri());
            FrameController.getInstance().loadDefaultCacheSize(getApplicationContext());
            Log.d(TAG, "burst: load frames end");
        } else {
            Log.w(TAG, "[launchGifCreator] unsupported file format");
            return false;
        }
        return true;
    }

    /**
     * Turns the named tip off in system settings and closes it if it is shown.
     */
    private void dismissQuicktipsInSystemSetting(String TIP_NAME) {
        ContentResolver resolver = this.getContentResolver();
        HtcWrapSettings.System.disableQuickTipFlag(resolver, TIP_NAME);
        dismissDuoQuickTips();
    }

    /**
     * Each launch method passes the source path and URI plus the request code that
     * onActivityResult expects. The dual-lens activities also get the controller key so they reach
     * this instance.
     */
    private void launchJointCaptureActivity() {
    	Intent intent = new Intent();
        intent.setClass(this, JointCaptureActivity.class);
        intent.putExtra("FilePath", mImageFile.getFilePath());
        intent.setData(mImageFile.getUri());
        startActivityForResult(intent, 1);
    }

    private void launchFaceFusionActivity(String tempFilePath) {
        Intent intent = new Intent();
        intent.setClass(this, FaceFusionActivity.class);
        intent.putExtra("FilePath", mImageFile.getFilePath());
        intent.putExtra("temp_file_path", tempFilePath);
        intent.setData(mImageFile.getUri());
        // Only an all-in-MP4 Zoe needs the frame index to find its photo.
        if (mNewZoeImageFileHelper.identify()) {
            intent.putExtra("zoeAllInMp4", mNewZoeImageFileHelper.identify());
            intent.putExtra("zoePhotoIndex", ((NewZoeImageFile) mImageFile).getZoeIndex());
        }
        startActivityForResult(intent, 7);
    }

    private void launchRefocusActivity() {
        Log.d(TAG, "launchRefocusActivity");
        Intent intent = new Intent();
        intent.setClass(this, RefocusActivity.class);
        intent.putExtra("FilePath", mImageFile.getFilePath());
        intent.putExtra("DualLenControllerKey", mDualLenControllerKey);
        intent.setData(mImageFile.getUri());
        startActivityForResult(intent, 1);
    }

    private void launchCutPasteActivity() {
        Log.d(TAG, "lunchCutPasteActivity");
        Intent intent = new Intent();
        intent.setClass(this, PasteActivity.class);
        intent.putExtra("launchMode","cut");
        intent.putExtra("FilePath", mImageFile.getFilePath());
        intent.putExtra("DualLenControllerKey", mDualLenControllerKey);
        intent.setData(mImageFile.getUri());
        startActivityForResult(intent, 2);
    }

    private void launch3DMacroActivity() {
        Log.d(TAG, "launch3DMacroActivity");
        Intent intent = new Intent();
        intent.setClass(this, Effect3DActivity.class);
        intent.putExtra("FilePath", mImageFile.getFilePath());
        intent.putExtra("DualLenControllerKey", mDualLenControllerKey);
        intent.putExtra("effect_type", 1);
        intent.setData(mImageFile.getUri());
        startActivityForResult(intent, 6);
    }

    private void launchStickersActivity() {
        Log.d(TAG, "launchStickersActivity");
        Intent intent = new Intent();
        intent.setClass(this, PasteActivity.class);
        intent.putExtra("launchMode",
                "insert_sticker");
        intent.putExtra("FilePath", mImageFile.getFilePath());
        intent.putExtra("DualLenControllerKey", mDualLenControllerKey);
        intent.setData(mImageFile.getUri());
        startActivityForResult(intent, 3);
    }

    private void launchBackGroundFiltersActivity() {
        Log.d(TAG, "launchBackGroundFiltersActivity");
        Intent intent = new Intent();
        intent.setClass(this, Effect3DActivity.class);
        intent.putExtra("FilePath", mImageFile.getFilePath());
        intent.putExtra("DualLenControllerKey", mDualLenControllerKey);
        intent.putExtra("effect_type", 0);
        intent.setData(mImageFile.getUri());
        startActivityForResult(intent, 5);
    }

    /**
     * Cancels the previous error toast, so only the newest one is shown.
     */
    private void show3DEffectErrorMsg(int mode)
    {
        if (null != mNAToast) {
            mNAToast.cancel();
        }
        mNAToast = PEUtils.show3DEffectErrorMsg(this, mode);
    }

    /**
     * Built once, on first use, by CutPasteEditor; it has an OK button only and cannot be
     * cancelled.
     */
    private HtcAlertDialog createCutPasteDialog() {
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
        builder.setTitle(R.string.cut_paste_tip_dialog_title)
                .setMessage(R.string.cut_paste_tip_dialog_body)
                .setCheckBox(this.getString(R.string.cut_paste_tip_dialog_checkbox_label),
                        false, mCutPasteCheckBoxListener, true)
                .setCancelable(false)
                .setPositiveButton(R.string.va_ok, mCutPasteDialogClickListener);
        return builder.create();
    }

    /**
     * Called on back in edit states, so renders still running for the abandoned edit are dropped
     * when they finish.
     */
    private void tickEditorTimestamp() {
        mEditorTimestamp = System.currentTimeMillis();
    }

    private long getEdiotrTimestamp() {
        return mEditorTimestamp;
    }

    /**
     * Finishes a successful save. Print sessions return at once; otherwise a toast is shown and
     * the file is scanned. After the scan a background runnable links the new entry to the source
     * and, when the source itself was overwritten, fixes its size, orientation, thumbnails and
     * dimensions; a UI runnable then sets the result, resets to unsaved and runs the save-type
     * follow-up.
     */
    private void onSaveSuccess(final String mDstFilePath) {
        Log.d (TAG, "handler_save_success");
        if (mIsPrintEdit) {
            dismissProgressDialog();
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        } else {
            // Show success message
            if (!TextUtils.isEmpty(mDstFilePath)) {
                String message = getResources().
                        getString(R.string.album_2d_saved_to_toast);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else {
                Log.d(TAG, "can not show toast because dstFilePath = " + mDstFilePath);
            }

            //*************** Trigger media scan
            Log.d(TAG, "Save success, start media scan...");
            MediaManager.scanFile(getBaseContext(), new String[]{mDstFilePath}, new String[] {"image/jpeg"}, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, final Uri uri) {
                    Log.d(TAG, "Media scan successfully...");
                    Log.d(TAG, "ExternalStorage Scanned " + path + ":");
                    Log.d(TAG, "ExternalStorage -> uri=" + uri);
                    Log.d(TAG, "ExternalStorage -> sourceUri=" + mImageFile.getUri());

                    mEffectController.runRunnable(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<Uri> uriList = new ArrayList<Uri>();
                            uriList.add(uri);
                            MediaManager.cloneSources(getBaseContext(), mImageFile.getUri(), uriList, null);

                            // Only an overwrite of the source needs its existing media row
                            // corrected.
                            if (mDstFilePath.equals(mImageFile.getFilePath())) {
                                try {
                                    ContentResolver cr = getContentResolver();
                                    // If the Content Resolver is not found, do no proceed.
                                    if (cr != null) {
                                        ContentValues values = new ContentValues();
                                        File newDstF = new File(mDstFilePath);
                                        // A missing file is recorded as size 1.
                                        long newDstFSize = newDstF.exists() ? newDstF.length() : 1;
                                        values.put(MediaStore.Images.Media.SIZE, newDstFSize);

                                        cr.update(mImageFile.getUri(), values, null, null);

                                        // Force the stored orientation to zero.
                                        PEUtils.updateOrientation(PhotoEnhancer.this,mImageFile.getUri(), 0);

                                        // Delete thumbnail
                                        // uri is a MediaManager uri, so convert it to a MediaProvider one.
                                        Uri androidUri = MediaManager.convertURI_MMPtoMP(uri);
                                        // parseId reads the trailing number of the URI as the row
                                        // id.
                                        long androidUriId = ContentUris.parseId(androidUri);
                                        Log.d(TAG, "androidUri = " + androidUri + ", id = " + androidUriId);

                                        // Clear the cached thumbnails of the image
                                        if (androidUri.toString().contains(
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                                            Log.d(TAG, "external");
                                            cr.delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "image_id=?",
                                                      new String[] { Long.toString(androidUriId) });
                                        } else if (androidUri.toString().contains(
                                                MediaStore.Images.Media.INTERNAL_CONTENT_URI.toString())) {
                                            Log.d(TAG, "internal");
                                            cr.delete(MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI, "image_id=?",
                                                      new String[] { Long.toString(androidUriId) });
                                        } else {
                                            Log.w(TAG, "CMD_DELETE_BACKUP, unknown uri");
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                //Update saved file resolution.
                                updateWidthHeightDB(
                                        mImageBufferController.getOriginalImageWidth(),
                                        mImageBufferController.getOriginalImageHeight());
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            //Set shoebox weight
                            PEUtils.sendShoeboxWeight(PhotoEnhancer.this, mImageFile.getUri(), uri);

                            //Dismiss Makeup suppresion.
                            mTipsHelp.doMakeupSuppression();

                            dismissProgressDialog();

                            Bundle bundle = new Bundle();
                            bundle.putString("filePath", mDstFilePath);
                            // Callers inside the album get the URI as the action plus the file
                            // path; other callers get it as data.
                            if (PEUtils.isCalledByHtcAlbum(PhotoEnhancer.this)) {
                                setResult(Activity.RESULT_OK, new Intent().setAction(uri.toString()).putExtras(bundle));
                            } else {
                                setResult(Activity.RESULT_OK, new Intent().setData(uri));
                            }

                            // Reset the effect to noChange.
                            resetToNoChange();

                            // Share wins over finish: type 11 shares, type 3 finishes, and 0x10
                            // alone returns to the landing page.
                            if ((nSaveType & 8) != 0) {
                                ShareViaManager.launchShareActivity(PhotoEnhancer.this, uri, 17);
                            } else if ((nSaveType & 1) != 0) {
                                finish();
                            } else if ((nSaveType & 0x10) != 0) {
                                navigateToLandingPage();
                            }

                            Log.d(TAG, "Send save end message by handler...");
                        }
                    });
                }
            });
        }
    }

    /**
     * Reports a failed save. Bit 1 still finishes the editor and 0x10 still returns to the landing
     * page.
     */
    private void onSaveFail() {
        dismissProgressDialog();

        String message = getResources().
                getString(R.string.gif_save_file_fail);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        if ((nSaveType & 1) != 0) {
            finish();
        } else if ((nSaveType & 0x10) != 0) {
            navigateToLandingPage();
        }
    }

    /**
     * Writes the current edit to a temp file for a SaveTempFileEditor; the editor in mTempEditor
     * resumes from onSaveOriginalFileDone. When no save starts, the editor is dropped and nothing
     * opens.
     */
    private void saveTempFile() {
        if (mImageFile.getFilePath() == null) {
            Log.e(TAG, "MENUITEM_SAVE: filePath is null");
            mTempEditor = null;
        } else if (!PEUtils.checkStorageFullWithToast(this, mImageFile.getFilePath())) {
            // Show progress dialog when saving
            myProgressDialog.show();
            mEffectController.saveTempOriginalFile(this, mImageFile);
        } else {
            mTempEditor = null;
        }
    }

    private void setGalleryDividerVisibliity(int visibility) {
    }

    /**
     * Attaches the full-screen drawer. Print sessions hide its button and get no listeners;
     * otherwise it wires item clicks, opening and the button, then picks the checked row: the
     * given index if valid, else the row of the initial category.
     */
    private void initializeDrawer(final ActionBarContainer actionContainer) {
        mSlidingMenu = DrawerCreator.createFullscreen(this, actionContainer);
        if (mIsPrintEdit) {
            mDrawerButton.setVisibility(View.GONE);
        } else {
            HtcListView listView = (HtcListView) mSlidingMenu.getMenu().findViewById(R.id.listview);
            listView.setOnItemClickListener(new OnDrawerItemClickListener());

            mSlidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
                @Override
                public void onOpen() {
                    mAutoShowDrawer = false;
                    // Opening the drawer brings back hidden controls.
                    if (!mSystemUiController.isVisible()) {
                        showHideControls();
                    }
                }
            });

            mSlidingMenu.attachToActivity(this, 0);
            mDrawerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAutoShowDrawer = false;
                    mSlidingMenu.toggle();
                }
            });

            // Determine to show drawer or open initial effect
            boolean drawerIndexOk = validateDrawerIndex(listView.getAdapter(), mInitDrawerIndex);
            // Computed before the index may be replaced, so a valid given index never auto-opens
            // the drawer.
            mAutoShowDrawer = isAutoShowDrawer(getIntent(), drawerIndexOk);
            if (!drawerIndexOk) {
                DrawerListData.Item category = getInitialCategory(getIntent());
                mInitDrawerIndex = findDrawerItem(listView.getAdapter(), category);
            }
            listView.setItemChecked(mInitDrawerIndex, true);
        }
    }

    /**
     * True only when no valid index was given, the caller is not the camera, the show-category
     * extra is not false and no edit mode was requested.
     */
    private boolean isAutoShowDrawer(Intent intent, boolean drawerIndexOk) {
        // Callers that turn off show_category or give an initial edit mode open their edit directly.
        return !drawerIndexOk
                && !"com.htc.camera".equals(intent.getStringExtra("com_htc_photoenhancer_key_caller_package"))
                && intent.getBooleanExtra("com_htc_photoenhancer_key_show_category", true)
                && mInitEditMode == 0;
    }

    /**
     * Chooses the drawer category: with redirect off, basic edits; otherwise effects when the
     * dual-lens controller started, else basic edits. Edit modes 1, 3 and 5 pick effects, touch up
     * and basic edits, and an unknown mode is logged and falls back to the first rule.
     */
    private DrawerListData.Item getInitialCategory(Intent intent) {
        if (mInitEditMode == 0) {
            return (!intent.getBooleanExtra("com_htc_photoenhancer_key_redirect", true))
                    ? DrawerListData.Item.BASIC_EDITS :
                    (mIsDualLensInited
                            ? DrawerListData.Item.EFFECTS
                            : DrawerListData.Item.BASIC_EDITS);
        } else {
            switch(mInitEditMode) {
            case 1:
                return DrawerListData.Item.EFFECTS;

            case 3:
                return DrawerListData.Item.TOUCH_UP;

            case 5:
                return DrawerListData.Item.BASIC_EDITS;

            default:
                Log.w(TAG, "Unknown edit mode: " + mInitEditMode + ", ignore it");
                break;
            }
        }
        return (!intent.getBooleanExtra("com_htc_photoenhancer_key_redirect", true))
                ? DrawerListData.Item.BASIC_EDITS :
                (mIsDualLensInited
                        ? DrawerListData.Item.EFFECTS
                        : DrawerListData.Item.BASIC_EDITS);
    }

    /**
     * Creates a gallery for a lazily built group, copying the filters gallery's layout params so
     * it sits in the same place.
     */
    private TwoWayGallery createTwoWayGallery() {
        TwoWayGallery twoWayGallery = new TwoWayGallery(this);
        RelativeLayout.LayoutParams layoutParamsSrc = (RelativeLayout.LayoutParams) mTwoWayGalleryFilters
                .getLayoutParams();
        RelativeLayout.LayoutParams layoutParamsClone = new RelativeLayout.LayoutParams(layoutParamsSrc);
        twoWayGallery.setLayoutParams(layoutParamsClone);
        twoWayGallery.setBackgroundResource(R.drawable.common_feed_gradient);
        twoWayGallery.setFocusable(false);
        twoWayGallery.setItemFocusable(false);
        twoWayGallery.setOnItemClickListener(galleryClick);

        return twoWayGallery;
    }

    /**
     * Refills preset group 9 from the recently-used list, filtered by the current effect flags and
     * show-but-disabled items. The group object itself is kept, so adapters reading it stay valid.
     */
    private void loadRecentlyUsedGroup() {
        Preset[] presets = mRecentlyUsed.getPresets(mPresetStore.getEffectGroupPresetFlag(),
                mPresetStore.getSupportItemShowAndDisable());
        PresetGroup recentlyUsedGroup = (PresetGroup) mPresetStore.getPresetById(9L);
        recentlyUsedGroup.clearPresets();
        for (Preset preset : presets) {
            recentlyUsedGroup.addPreset(preset);
        }
    }

    /**
     * Maps a drawer row to its preset group: recently used 9, basic edits 6, photo booth 7,
     * effects 5, touch up 8. Home and any other row give null.
     */
    private Preset getPresetFromDrawerPosition(int position) {
        HtcListView listView = (HtcListView) mSlidingMenu.getMenu().findViewById(R.id.listview);
        DrawerListAdapter drawerListAdapter = (DrawerListAdapter)listView.getAdapter();
        DrawerListData drawerListData = drawerListAdapter.getDrawerListData(position);
        DrawerListData.Item item = drawerListData.getItem();

        Preset preset = null;
        if (item == DrawerListData.Item.RECENTLY_USED) {
            preset = mPresetStore.getPresetById(9L);
        } else if (item == DrawerListData.Item.BASIC_EDITS) {
            preset = mPresetStore.getPresetById(6L);
        } else if (item == DrawerListData.Item.PHOTO_BOOTH) {
            preset = mPresetStore.getPresetById(7L);
        } else if (item == DrawerListData.Item.EFFECTS) {
            preset = mPresetStore.getPresetById(5L);
        } else if (item == DrawerListData.Item.TOUCH_UP) {
            preset = mPresetStore.getPresetById(8L);
        }
        return preset;
    }

    /**
     * Valid only when in range, not the home row and enabled.
     */
    private boolean validateDrawerIndex(ListAdapter adapter, int drawerIndex) {
        return (drawerIndex >= 0 && drawerIndex < adapter.getCount())
                && DrawerListData.Item.HOME.ordinal() != adapter.getItemId(drawerIndex) // Don't accept home item
                && adapter.isEnabled(drawerIndex); // Don't accept disabled item
    }

    public void navigateToLandingPage() {
        Intent intent = new Intent();
        intent.setClass(this, LandingPage.class);
        // CLEAR_TOP brings back an existing landing page instead of stacking a new one, and this
        // editor then finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Row whose item id equals the category's ordinal, or -1 when the adapter has none.
     */
    private int findDrawerItem(ListAdapter adapter, DrawerListData.Item drawerItemId) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == drawerItemId.ordinal()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Closes the drawer and acts once closing ends. Home asks the current state to handle back
     * first; other rows are ignored while DefaultState is current or when the row is already the
     * checked one.
     */
    private class OnDrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mSlidingMenu.showContent();
            if (id == DrawerListData.Item.HOME.ordinal()) {
                // If the state consumed back, for example to show the unsaved-changes dialog, the
                // checked row is restored instead of leaving.
                if (mCurrentState.onBackKeyPressed()) {
                    restoreCheckedItemOnClosed(parent);
                } else {
                    navigateToLandingPageOnClosed();
                }
            } else {
                if (mCurrentState == mDefaultState) {
                    Log.d(TAG, "OnDrawerItemClickListener: Still at DefaultState, don't change State here.");
                } else {
                    final Preset preset = getPresetFromDrawerPosition(position);
                    if (preset == null) {
                        Log.e(TAG, "OnDrawerItemClickListener: Can't get valid preset, PresetStore.load may not completed yet.");
                    } else if (position != mInitDrawerIndex) {
                        mInitDrawerIndex = position;
                        int textPrimaryResId = ((DrawerListAdapter) parent.getAdapter()).getDrawerListData(position).getTextPrimaryResId();
                        setTitle(textPrimaryResId);

                        openEditorByPresetOnClosed(preset);
                    }
                }
            }
        }

        private void navigateToLandingPageOnClosed() {
            mSlidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
                @Override
                public void onClosed() {
                    mSlidingMenu.setOnClosedListener(null);
                    navigateToLandingPage();
                }
            });
        }

        /**
         * Hides the gallery footer while the drawer closes and opens the editor only afterwards;
         * each closed listener removes itself so it runs once.
         */
        private void openEditorByPresetOnClosed(final Preset preset) {
            final View viewToHide = mGalleryFooterGroup;
            viewToHide.setVisibility(View.INVISIBLE);
            mSlidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
                @Override
                public void onClosed() {
                    mSlidingMenu.setOnClosedListener(null);
                    viewToHide.setVisibility(View.VISIBLE);
                    openEditor(preset);
                }
            });
        }

        private void restoreCheckedItemOnClosed(final AdapterView<?> parent) {
            mSlidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
                @Override
                public void onClosed() {
                    HtcListView listView = (HtcListView) parent;
                    listView.setItemChecked(mInitDrawerIndex, true);
                }
            });
        }
    }

    /**
     * Builds the action bar items that the states move in and out of the container. The search
     * container serves as the edit-mode bar that the drag states switch to.
     */
    @Override
    protected void setupActionBarInternal(final ActionBarContainer actionBarContainer) {
        mActionContainer = actionBarContainer;
        mActionContainer.setBackUpEnabled(true);
        mActionContainer.setBackUpOnClickListener(actionBarBackUpListener);

        mEditmodeContainer = mActionBar.getSearchContainer();
        mEditmodeContainer.setBackground(ActionBarUtil.getActionBarBackground(this,1));

        mEditActionTitleView = new ActionBarText(this);
        mEditmodeContainer.addCenterView(mEditActionTitleView);

        mActionItemSave = new ActionBarItemView(this);
        mActionItemSave.setIcon(R.drawable.icon_btn_done_dark);
        mActionItemSave.setEnabled(false);
        mActionItemSave.setContentDescription(getResources().getString(R.string.enhancer_comm_va_save)); //TalkBack
        mActionItemSave.setFocusable(false);
        mActionItemSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 3 sets bits 1 and 2: log, save, then finish.
                nSaveType = 3;
                save();
            }
        });

        mDrawerButton =  new ActionBarItemView(this);
        mDrawerButton.setIcon(R.drawable.icon_btn_list_view_dark);
        mDrawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSlidingMenu.toggle();
            }
        });

        mActionTitleView = new ActionBarText(this);
    }

    @Override
    public void setTitle(int resourceId) {
        setTitle(resourceId, 0);
    }

    @Override
    public void setTitle(CharSequence title) {
        setTitle(title, null);
    }

    /**
     * A secondary id of 0 hides the second line.
     */
    public void setTitle(int primaryResId, int secondaryResId) {
        mActionTitleView.setPrimaryText(primaryResId);
        if (secondaryResId == 0) {
            mActionTitleView.setSecondaryVisibility(View.GONE);
        } else {
            mActionTitleView.setSecondaryVisibility(View.VISIBLE);
            mActionTitleView.setSecondaryText(secondaryResId);
        }
    }

    /**
     * An empty or null secondary hides the second line.
     */
    public void setTitle(CharSequence primaryStr, CharSequence secondaryStr) {
        mActionTitleView.setPrimaryText((String) primaryStr);
        if (TextUtils.isEmpty(secondaryStr)) {
            mActionTitleView.setSecondaryVisibility(View.GONE);
        } else {
            mActionTitleView.setSecondaryVisibility(View.VISIBLE);
            mActionTitleView.setSecondaryText((String) secondaryStr);
        }
    }

    /**
     * Starts dirty, so each state builds its thumbnails on first entry.
     */
    private static class ThumbnailStatus {
        private boolean mDirty = true;

        public void setDirty(boolean isDirty) {
            mDirty = isDirty;
        }

        public boolean isDirty() {
            return mDirty;
        }
    }

    /**
     * Shown while a filter is dragged. enter swaps the action bar to the edit container with a
     * hint for default, new custom or existing custom filters, and exit swaps it back. Every drag
     * outcome exits and then re-enters the filter group.
     */
    private class FilterDragStartState extends State {

        private FilterDragStartState() {
            super();
        }

        public void enter(boolean isDefault, boolean isNewCustom) {
            super.enter();

            if (isDefault) {
                mEditActionTitleView.setPrimaryText(R.string.actionbar_text_drag_rearrange);
            } else {
                if (isNewCustom) {
                    mEditActionTitleView.setPrimaryText(R.string.actionbar_text_drag_custom);
                } else {
                    mEditActionTitleView.setPrimaryText(R.string.actionbar_text_drag_rearrange_remove_custom);
                }
            }       
            mActionBar.switchContainer();
        }

        @Override
        public void exit() {
            mActionBar.switchContainer();       
            
            if(mRelativeLayout!=null)
                mRelativeLayout.removeIndicator();            
        }
        
        @Override
        public void onDragEnd() {
            exit();
            mFilterGroupSelectedState.enter();
        }

        @Override
        public void onRearrange(long srcId, long targetId) {
            exit();
            mFiltersAdapter.rearrange(srcId, targetId);
            mFiltersAdapter.notifyDataSetChanged();
            mTwoWayGalleryFilters.getSelectedItemPosition();
            mFilterGroupSelectedState.enter();
        }

        @Override
        public void onDelete(long id) {
            exit();
            mFiltersAdapter.remove(id);
            mFiltersAdapter.notifyDataSetChanged();
            mFilterGroupSelectedState.enter();
        }
        
        /**
         * A drop onto the custom slot hides the filters gallery and opens the custom filter editor
         * with the chosen preset.
         */
        @Override
        public void onCustomFilterSelected(Preset selectedPreset) {
            exit();          
            mTwoWayGalleryFilters.setVisibility(View.INVISIBLE);
            mFiltersAdapter.notifyDataSetChanged();
            mCustomFilterSelectedState.enter(selectedPreset);
        }
    }
    
    /**
     * Drag state for items inside a custom filter. After each outcome it returns through
     * enterFromDragEnd, which keeps the custom filter being edited.
     */
    private class CustomFilterItemDragStartState extends State {

        private CustomFilterItemDragStartState() {
            super();
        }

        @Override
        public void enter() {
            super.enter();
            mEditActionTitleView.setPrimaryText(R.string.actionbar_text_drag_rearrange_remove);
            mEditActionTitleView.setSecondaryVisibility(View.GONE);
            mActionBar.switchContainer();
        }

        @Override
        public void exit() {
            mActionBar.switchContainer();
            
            if(mRelativeLayout!=null)
                mRelativeLayout.removeIndicator();
        }

        @Override
        public void onDragEnd() {
            exit();
            mCustomFilterSelectedState.enterFromDragEnd();                
        }

        @Override
        public void onRearrange(long srcId, long targetId) {
            exit();
            mCustomFilterAdapter.rearrange(srcId, targetId);
            mCustomFilterAdapter.notifyDataSetChanged();
            mCustomFilterSelectedState.enterFromDragEnd();
        }

        @Override
        public void onDelete(long id) {
            exit();
            mCustomFilterAdapter.remove(id);
            mCustomFilterAdapter.notifyDataSetChanged();
            mCustomFilterSelectedState.enterFromDragEnd();            
        }
    }

    /**
     * Root state for the touch-up category. It shares the effects gallery with
     * EffectGroupSelectedState by swapping in its own adapter on entry.
     */
    private class TouchUpGroupSelectedState extends State {

        private TouchUpGroupSelectedState() {
            super();
        }

        @Override
        public IMenuHelper getMenuHelper() {
            return mNormalMenuHelper;
        }

        @Override
        public boolean isRoot() {
            return true;
        }

        @Override
        public void enter() {
            super.enter();

            mSlidingMenu.setSlidingEnabled(true);

            mActionContainer.removeAllViews();            
            mActionContainer.addEndView(mActionItemSave);
            mActionContainer.addStartView(mDrawerButton);
            setTitle(R.string.retouch_effect_beautify);
            mActionContainer.addCenterView(mActionTitleView);
            setGalleryDividerVisibliity(View.VISIBLE);
            if (mTwoWayGalleryEffects.getAdapter() != mTouchupBeautyAdapter) {
                mTwoWayGalleryEffects.setAdapter(mTouchupBeautyAdapter);
            }
            mTwoWayGalleryEffects.setVisibility(View.VISIBLE);

            mToolBox.show();

            dismissDuoQuickTips();
        }

        @Override
        public void exit() {
            mSlidingMenu.setSlidingEnabled(false);

            setGalleryDividerVisibliity(View.INVISIBLE);
            mTwoWayGalleryEffects.setVisibility(View.INVISIBLE);
            
            mToolBox.close();
        }
    }

    /**
     * Crop screen used as the only editor for print sessions: zoom is off, the caller's minimum
     * size applies, and Done crops the preview and saves at once.
     */
    private class PrintCropState extends State {
        PresetStore.CropPreset mCropPreset = new PresetStore.PrintCropPreset();

        public PrintCropState() {
            super();
        }

        @Override
        public boolean isRoot() {
            return true;
        }

        @Override
        public void onDone() {
            Rect rect = mCropEngine.onCropDone();
            // Done does nothing if the crop engine gives no region.
            if (rect == null) {
                Log.e(TAG, "mCropEngine.onCropDone() returned null. do nothing");
                return;
            }
            mCropPreset.setCropRegion(rect);
            mEffectController.applyEffect(
                    PhotoEnhancer.this,
                    mCropPreset,
                    EffectController.getPreviewRenderType(),
                    new ApplyEffectCallback(PhotoEnhancer.this),
                    PEConst.RenderOptions.NORMAL,
                    getEdiotrTimestamp()
            );
            save();
        }

        @Override
        public void enter() {
            super.enter();

            mActionContainer.removeAllViews();
            mActionContainer.setBackUpEnabled(true);            
            setTitle(R.string.photo_enhancer_actionbar_back_btn_name_edit);
            mActionContainer.addCenterView(mActionTitleView);
            mActionContainer.addEndView(createDoneButton());

            mCropEngine.setZoomEnabled(false);
            if(mMinOutputX > 0 && mMinOutputY > 0) {
                mCropEngine.setMinCropSize(mMinOutputX, mMinOutputY);
            }
            mCropEngine.activate(mImageBufferController.getPreviewBitmap(), mEffectController);
            // The basic-edits gallery may not exist yet in a print session, so it is built here
            // the same way BasicEditsGroupSelectedState builds it.
            if (mTwoWayGalleryBasicEdits == null) {
                mTwoWayGalleryBasicEdits = createTwoWayGallery();
                mTwoWayGalleryBasicEdits.setAdapter(new BasicTwoWayGalleryAdapter(PhotoEnhancer.this, 6L));
                mGalleries.addView(mTwoWayGalleryBasicEdits);
            } else {
                mTwoWayGalleryBasicEdits.setVisibility(View.VISIBLE);
            }

            mToolBox.hide();
        }

        @Override
        public void exit() {
            mCropEngine.deactivate();
            mTwoWayGalleryBasicEdits.setVisibility(View.INVISIBLE);
        }

        private ActionBarItemView createDoneButton() {
            ActionBarItemView button = new ActionBarItemView(PhotoEnhancer.this);
            button.setIcon(R.drawable.icon_btn_done_dark);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onDone();
                }
            });

            return button;
        }
    }

    /**
     * Gets EffectController results, possibly off the main thread, and posts the UI work. When the
     * target has been collected, the result is dropped.
     */
    private static class EffectControllerCallback<Target extends PhotoEnhancer> extends AbsEffectControllerCallback<Target> {
        public EffectControllerCallback(Target target) {
            super(target);
        }
        
        @Override
        public void onStorePreviewRenderResultDone() {
            PhotoEnhancer target = getTarget(); 
            if(target != null) {
                // A stored render makes every thumbnail stale and the edited preview current
                // again, and marks the session unsaved.
                target.mThumbnailStatusList.setDirty(true);
                target.mShowNoEffectPreview = true;
                target.onSaveStateChanged(true);
            }
        }
        
        @Override
        public void onGenerateFrameThumbnailsDone() {
            final PhotoEnhancer target = getTarget();
            if(target != null)
                post(new Runnable() {    
                    @Override
                    public void run() {             
                        if(target.mFrameAdapter != null) target.mFrameAdapter.notifyDataSetChanged();
                    }
                });
        }             
        
        @Override
        public void onGenerateToolThumbnailsDone() {
            final PhotoEnhancer target = getTarget();
            if(target != null)
                post(new Runnable() {    
                    @Override
                    public void run() {
                        if(target.mToolsAdapter != null)
                            target.mToolsAdapter.notifyDataSetChanged();
                        if(target.mTwoWayGalleryPhotoBooth != null)
                            ((BaseAdapter) target.mTwoWayGalleryPhotoBooth.getAdapter()).notifyDataSetChanged();
                        if(target.mTwoWayGalleryRecentlyUsed != null)
                            ((BaseAdapter) target.mTwoWayGalleryRecentlyUsed.getAdapter()).notifyDataSetChanged();
                    }
                });
        }
        
        @Override
        public void onGenerateCropThumbnailsDone() {
            final PhotoEnhancer target = getTarget();
            if(target != null)
                post(new Runnable() {
                    @Override
                    public void run() {
                        if(target.mCropAdapter != null)
                            target.mCropAdapter.notifyDataSetChanged();
                    }
                });
        }        
         
        @Override
        public void onLoadPreviewDone(final boolean success, final Runnable postRunnable) {
            final PhotoEnhancer target = getTarget();
            if(target != null)
                post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed preview load leaves nothing to edit, so the editor closes after
                        // the warning.
                        if (!success) {
                            Toast.makeText(target, target.getString(R.string.warning_image_too_small), 250).show();
                            target.finish();
                            return;
                        }
            
                        if (target.mImageView != null) {
                            target.mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            target.mImageView.setImageBitmap(target.mImageBufferController.getPreviewBitmap());
                        }
                
                        // The runnable given to loadPreview runs after the new preview is shown.
                        if (postRunnable != null)
                            postRunnable.run();
                    }
                });
        }        
        
        @Override
        public void onRunRunnableDone(Runnable postRunnable) {
            post(postRunnable);
        }
        
        @Override
        public void onSaveOriginalFileDone(final boolean success, final String savedFilePath) {
            final PhotoEnhancer target = getTarget();
            if(target == null) return;

            // One save result serves two callers. A pending temp-save editor gets the path, or a
            // failure toast, and the normal save path is skipped; otherwise success or failure
            // handling runs.
            if(target.mTempEditor != null) {
                final SaveTempFileEditor editor = target.mTempEditor;
                target.mTempEditor = null;
                post(new Runnable() {
                    @Override
                    public void run() {
                        target.myProgressDialog.dismiss();
                        if (success) {
                            editor.onOpenInternal(target, savedFilePath);
                        } else {
                            Toast.makeText(target, target.getString(R.string.gif_save_file_fail), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                post(new Runnable() {    
                    @Override
                    public void run() {
                        if (success) {
                            target.onSaveSuccess(savedFilePath);
                        } else {
                            target.onSaveFail();
                        }
                    }
                });
            }
        }  
         
        @Override
        public void onGetNoEffectPreviewDone(final Bitmap bitmap) {
            final PhotoEnhancer target = getTarget();
            if(target != null)
                post(new Runnable() {    
                @Override
                public void run() {
                        target.mImageView.setImageBitmap(bitmap);
                    }
                });          
        }
        
        @Override
        public void onSaveTempPreviewSizeImageDone(final boolean success, final String savedFilePath) {
            PhotoEnhancer target = getTarget();
            if(target == null) return;

            // Goes through the handler as message 8 or 9, so the dialog shown for 1021 is
            // dismissed on the main thread.
            if (success){
                //success
                Message m = target.handler.obtainMessage(8);
                m.obj = savedFilePath;
                target.handler.sendMessage(m);
            }else{
                //failure
                target.handler.sendEmptyMessage(9);
            }
        }                
    }

    /**
     * Edit screen for a beauty preset the engine accepted. It records the preset in mBIRecorder,
     * builds a back-enabled bar with a Done button that stays disabled until a render finishes,
     * and returns to the saved back state on Done or Cancel.
     */
    private class BeautyApplicableState extends State {


        private State mStateToBack;
        private ActionBarItemView mDoneButton; 

        private BeautyApplicableState() {
            super();
        }

        public void enter(State back, Preset preset) {
            super.enter();
            if (PhotoEnhancer.this.mBIRecorder != null) {
                if (preset instanceof PresetStore.RedEyeRemovalPreset) {
                    PhotoEnhancer.this.mBIRecorder.add("red eye removal");
                } else if (preset instanceof PresetStore.SkinSmoothnessPreset) {
                    PhotoEnhancer.this.mBIRecorder.add("skin smoothness");
                } else if (preset instanceof PresetStore.FaceLightingPreset) {
                    PhotoEnhancer.this.mBIRecorder.add("lighting");
                } else if (preset instanceof PresetStore.FaceSmallerPreset) {
                    PhotoEnhancer.this.mBIRecorder.add("face contour");
                } else if (preset instanceof PresetStore.EyesEnlargerPreset) {
                    PhotoEnhancer.this.mBIRecorder.add("eye enhancer");
                } else if (preset instanceof PresetStore.EyesBrighteningPreset) {
                    PhotoEnhancer.this.mBIRecorder.add("eye brightening");
                } else if (preset instanceof PresetStore.AntiShinePreset) {
                    PhotoEnhancer.this.mBIRecorder.add("anti-shine");
                }
                PhotoEnhancer.this.mBIRecorder.writeLog(PhotoEnhancer.this);
            }
            
            mStateToBack = back;

            mActionContainer.removeAllViews();            
            mActionContainer.setBackUpEnabled(true);
            mActionContainer.setBackUpOnClickListener(actionBarBackUpListener);

            setTitle(preset.getNameResId());
            mActionContainer.addCenterView(mActionTitleView);

            mDoneButton = createDoneButton();
            mActionContainer.addEndView(mDoneButton);
        }

        private ActionBarItemView createDoneButton() {
            ActionBarItemView button = new ActionBarItemView(PhotoEnhancer.this);
            button.setIcon(R.drawable.icon_btn_next_dark);
            button.setEnabled(false);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onDone();
                }
            });
            
            return button;
        }
        
        @Override
        public void onPreviewRendered(boolean result) {
            if(mDoneButton != null)
                mDoneButton.setEnabled(result);
        }

        @Override
        public void exit() {
            mActionContainer.setBackUpEnabled(false);
            mDoneButton = null;
        }

        /**
         * Takes the engine's result as the new preview and stores it before deactivating the
         * engine with false, so the result is kept. Cancel deactivates with true and keeps the old
         * preview.
         */
        @Override
        public void onDone() {
            exit();

            mImageBufferController.setPreviewBitmap(mBeautyEngine.getResultBitmap());
            mImageView.setImageBitmap(mImageBufferController.getPreviewBitmap());

            mEffectController.storePreviewRenderResult();

            mBeautyEngine.deactivate(false);
            mStateToBack.enter();
        }

        @Override
        public void onCancel() {
            exit();
            mBeautyEngine.deactivate(true);
            mStateToBack.enter();
        }

        @Override
        public boolean onBackKeyPressed() {
            tickEditorTimestamp();
            onCancel();
            return true;
        }        
    }

    /**
     * Crop screen with one dirty flag for the crop thumbnails. Each entry resets the selection to
     * the first crop preset; CropEditor later changes it, and the engine's scale, through
     * setPreset.
     */
    private class CropGroupSelectedState extends State {
        private PresetGroup mCropsPreset;
        private Preset mSelectedPreset;
        private ThumbnailStatus mThumbnailStatus = mThumbnailStatusList.get();
        public void setPreset(Preset preset) {
            mSelectedPreset = preset;
            // The preset id is passed to the engine as the scale value.
            mCropEngine.changeScale((int) preset.getId());
            mTwoWayGalleryCrop.requestLayout();
        }

        public void setDirty(boolean dirty) {
            mThumbnailStatus.setDirty(dirty);
        }
        public boolean isDirty() {
            return mThumbnailStatus.isDirty();
        }

        @Override
        public void enter() {
            super.enter();
            if(mBIRecorder!=null) {
                mBIRecorder.add("crop");
                mBIRecorder.writeLog(PhotoEnhancer.this);
            }
            if (mCropsPreset == null) {
                mCropsPreset = (PresetGroup) mPresetStore.getPresetById(5003L);
            }
            mSelectedPreset = mCropsPreset.getPresetByPosition(0);
            if(isDirty()) {
                setDirty(false);
                mEffectController.generateCropThumbnails();
            }

            mActionContainer.removeAllViews();
            mActionContainer.setBackUpEnabled(true);
            mActionContainer.setBackUpOnClickListener(actionBarBackUpListener);
            PhotoEnhancer.this.setTitle(mCropsPreset.getNameResId());
            mActionContainer.addCenterView(mActionTitleView);
            mActionContainer.addEndView(createDoneButton());
            
            mCropEngine.activate(mImageBufferController.getPreviewBitmap(), mEffectController);
            mTwoWayGalleryCrop.setVisibility(View.VISIBLE);
            if (mTwoWayGalleryCrop.getAdapter() == null) {
                mTwoWayGalleryCrop.setAdapter(mCropAdapter);
            }

            mTwoWayGalleryCrop.setSelectionInt(0, true);
            mToolBox.hide();
        }
        @Override
        public void exit() {
            mActionContainer.setBackUpEnabled(false);
            mCropEngine.deactivate();
            mTwoWayGalleryCrop.setVisibility(View.INVISIBLE);
        }

        /**
         * A null region clears the selection, so nothing is applied and the state just goes back.
         * Otherwise the crop is rendered on the preview and stored, and the callback shows the
         * result and returns.
         */
        @Override
        public void onDone() {
            // save the result to mSelectedPreset
            exit();
            Rect cropRect = mCropEngine.onCropDone();
            if (cropRect!=null) {
                PresetStore.CropPreset cropPreset = (PresetStore.CropPreset) mSelectedPreset;
                cropPreset.setCropRegion(cropRect);
            } else {
            	mSelectedPreset = null; // to indicate the crop result is incorrect.
            }
            // apply effect
            if (mEffectController!=null && mSelectedPreset!=null) {
                Runnable callback = new Runnable() {
                    @Override
                    public void run() {
                        mImageBufferController.setPreviewBitmap(mBeingEditedPreviewBitmap);
                        mImageView.setImageBitmap(mImageBufferController.getPreviewBitmap());
                        changeState(getBack());
                    }
                };
                mEffectController.applyEffect(PhotoEnhancer.this, mSelectedPreset, EffectController.getPreviewRenderType(), new ApplyEffectCallback(PhotoEnhancer.this, callback), PEConst.RenderOptions.NORMAL, getEdiotrTimestamp());
                mEffectController.storePreviewRenderResult();
            } else {
                changeState(getBack());
            }
        }

        @Override
        public void onCancel(){
            changeState(getBack());
        }
        public boolean onBackKeyPressed() {
            tickEditorTimestamp();
            onCancel();
            return true;
        }

        private ActionBarItemView createDoneButton() {
            ActionBarItemView button = new ActionBarItemView(PhotoEnhancer.this);
            button.setIcon(R.drawable.icon_btn_next_dark);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CropGroupSelectedState.this.onDone();
                }
            });
            return button;
        }

    }

    /**
     * Custom filter editor. enter edits a copy of the preset, so Cancel leaves the stored filter
     * unchanged; enterFromDragEnd only marks this state current again after a drag, keeping the
     * copy already set.
     */
    private class CustomFilterSelectedState extends State {
        private ActionBarItemView mDoneButton;

        public void enterFromDragEnd() {
            super.enter();
            if(mBIRecorder!=null) {
                mBIRecorder.add("filters");
                mBIRecorder.writeLog(PhotoEnhancer.this);
            }
        }
        public void enter(Preset preset) {
            super.enter();
            Preset copy = preset.copy(); // make a copy for editting operation.

            mCustomFilterFragment.setPresetGroup(copy);
            mCustomFilterAdapter.setPreset(copy);

            mActionContainer.removeAllViews();
            mActionContainer.setBackUpEnabled(true);
            mActionContainer.setBackUpOnClickListener(actionBarBackUpListener);
            PhotoEnhancer.this.setTitle(R.string.filter_title, R.string.filter_sec_title);
            mActionContainer.addCenterView(mActionTitleView);

            mDoneButton = createDoneButton();
            mActionContainer.addEndView(mDoneButton);

            showFilterControlPanel(true);

            mCustomFilterAdapter.notifyDataSetChanged();
            if (mTwoWayGalleryCustomFilter.getAdapter() == null) {
                mTwoWayGalleryCustomFilter.setAdapter(mCustomFilterAdapter);
            }

            mTwoWayGalleryCustomFilter.resetOldSelectedPosition();
            mTwoWayGalleryCustomFilter.setSelectionInt(0, true);
            mTwoWayGalleryCustomFilter.setVisibility(View.VISIBLE);

            mToolBox.hide();
        }

        @Override
        public void exit() {
            mActionContainer.setBackUpEnabled(false);
            showFilterControlPanel(false);
            mTwoWayGalleryCustomFilter.setVisibility(View.INVISIBLE);
            mDoneButton = null;
        }

        /**
         * Stores the rendered preview, then applies the panel's preset to the original. Both Done
         * and Cancel return to the filter group rather than following the back link.
         */
        @Override
        public void onDone() {
            mImageBufferController.setPreviewBitmap(mBeingEditedPreviewBitmap);
            mImageView.setImageBitmap(mImageBufferController.getPreviewBitmap());
            if (mCustomFilterFragment != null) {
                Log.w(TAG, "Click mPresetFilterDoneBtn, applyEffectToOriginalImage");
                mEffectController.storePreviewRenderResult();
                Preset maskPreset = mCustomFilterFragment.getPreset();
                applyEffectToOriginalImage(maskPreset);
            } else {
                Log.w(TAG, "Click mPresetFilterDoneBtn, mFilterControlPanel is null");
            }
            exit();
            
            mFilterGroupSelectedState.enter(false);
        }

        @Override
        public void onCancel() {
            mImageView.setImageDrawable(new ScaleFastBitmapDrawble(getResources(),mImageBufferController.getPreviewBitmap()));
            exit();
            mFilterGroupSelectedState.enter(false);
        }

        @Override
        public void onDragStart(boolean enable, boolean isHideDragView) {
            mCustomFilterItemDragStartState.enter();
        }

        /**
         * Back cancels any drag, drops pending renders and the mBIRecorder list, then cancels the
         * edit.
         */
        public boolean onBackKeyPressed() {
            mRelativeLayout.cancelDrag();
            tickEditorTimestamp();
            mBIRecorder.clearRecordList();
            onCancel();
            return true;
        }

        @Override
        public void onPreviewRendered(boolean finished) {
            if(mDoneButton!=null) mDoneButton.setEnabled(finished);
        }

        @Override
        public void onSystemUiShow() {
            if (mCustomFilterFragment != null) {
                mCustomFilterFragment.show();
            }
        }

        @Override
        public void onSystemUiHide() {
            if (mCustomFilterFragment != null) {
                mCustomFilterFragment.hide();
            }
        }

        private ActionBarItemView createDoneButton() {
            ActionBarItemView button = new ActionBarItemView(PhotoEnhancer.this);
            button.setIcon(R.drawable.icon_btn_next_dark);
            button.setEnabled(false);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomFilterSelectedState.this.onDone();
                }
            });
            return button;
        }

    }

    /**
     * Rotate, flip and straighten screen; enter starts the GL view in the mode that matches preset
     * 5002, 5004 or 5005. Done copies the angle or flips from the engine into the preset, renders
     * the preview under the wait dialog, and only in the callback goes back and applies the same
     * preset to the original.
     */
    private class ToolSelectedState extends State {
        private Preset mPreset;
        private ActionBarItemView mDoneButton;

        public void setPreset(Preset preset) {
            mPreset = preset;
        }

        @Override
        public void enter() {
            super.enter();
            if (mBIRecorder != null) {
                if (mPreset instanceof PresetStore.RotatePreset)
                    mBIRecorder.add("rotate");
                else if (mPreset instanceof PresetStore.FlipPreset)
                    mBIRecorder.add("flip");
                else if (mPreset instanceof PresetStore.StraightenPreset)
                    mBIRecorder.add("straighten");
                mBIRecorder.writeLog(PhotoEnhancer.this);
            }
            mActionContainer.removeAllViews();

            mActionContainer.setBackUpEnabled(true);
            mActionContainer.setBackUpOnClickListener(actionBarBackUpListener);

            PhotoEnhancer.this.setTitle(mPreset.getNameResId());
            mActionContainer.addCenterView(mActionTitleView);

            mDoneButton = createDoneButton();
            mActionContainer.addEndView(mDoneButton);
            GLView.EnumGLViewMode type = GLView.EnumGLViewMode.UNKNOWN;
            if (mPreset.getId() == 5002L) {
                type = GLView.EnumGLViewMode.ROTATE;
            } else if (mPreset.getId() == 5004L) {
                type = GLView.EnumGLViewMode.FLIP;
            } else if (mPreset.getId() == 5005L) {
                type = GLView.EnumGLViewMode.STRAIGHTEN;
            }
            mMorphoEngine.startGL(type);
            mToolBox.hide();

        }

        @Override
        public void exit() {
            mActionContainer.setBackUpEnabled(false);
            mMorphoEngine.hideGL();
            mDoneButton = null;
        }

        @Override
        public void onDone() {
            // Disabled until the render callback runs, so a second tap cannot start another
            // render.
            if (mDoneButton!=null) mDoneButton.setEnabled(false);
            if (mPreset != null) {
                if (mPreset instanceof PresetStore.RotatePreset) {
                    ((PresetStore.RotatePreset) mPreset).setAngle(mMorphoEngine.getRotateAngle());
                }else if (mPreset instanceof PresetStore.FlipPreset) {
                    ((PresetStore.FlipPreset) mPreset).setHorizontal(mMorphoEngine.isHorizontalFlip());
                    ((PresetStore.FlipPreset) mPreset).setVertical(mMorphoEngine.isVerticalFlip());
                } else if (mPreset instanceof PresetStore.StraightenPreset) {
                    ((PresetStore.StraightenPreset) mPreset).setAngle(mMorphoEngine.getStraightenAngle());
                }
            }

            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    mImageBufferController.setPreviewBitmap(mBeingEditedPreviewBitmap);
                    mImageView.setImageBitmap(mImageBufferController.getPreviewBitmap());
                    changeState(getBack());
                    mEffectController.applyEffect(PhotoEnhancer.this, mPreset, EffectController.getOriginalRenderType(), null, PEConst.RenderOptions.NORMAL, getEdiotrTimestamp());
                    if ((null != myProgressDialog) && (myProgressDialog.isShowing())) {
                        myProgressDialog.dismiss();
                    }
                    if(mDoneButton!=null) mDoneButton.setEnabled(true);
                }
            };

            if (mEffectController!=null && mPreset!=null) {
                if ((null != myProgressDialog) && (!myProgressDialog.isShowing())) {
                    myProgressDialog.show();
                }
                mEffectController.applyEffect(PhotoEnhancer.this, mPreset, EffectController.getPreviewRenderType(), new ApplyEffectCallback(PhotoEnhancer.this, callback), PEConst.RenderOptions.NORMAL, getEdiotrTimestamp());
                mEffectController.storePreviewRenderResult();
            }
        }

        @Override
        public void onCancel() {
            changeState(getBack());
        }

        @Override
        public boolean onBackKeyPressed() {
            tickEditorTimestamp();
            onCancel();
            return true;
        }

        private ActionBarItemView createDoneButton() {
            ActionBarItemView button = new ActionBarItemView(PhotoEnhancer.this);
            button.setIcon(R.drawable.icon_btn_next_dark);
            button.setEnabled(false);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "done button pressed");
                    ToolSelectedState.this.onDone();
                }
            });
            return button;
        }

        @Override
        public void onPreviewRendered(boolean finished) {
            if(mDoneButton!=null) mDoneButton.setEnabled(finished);
        }

    }
    
    /**
     * Frame preview screen; the frame group opens it, and FrameEditor sets its preset. Done goes
     * back two states, past the frame group to the screen that opened the frame group.
     */
    private class FrameSelectedState extends State {
        private Preset mPreset;
        private ActionBarItemView mDoneButton;

        public void setPreset(Preset preset) {
            mPreset = preset;
            if (mDoneButton != null) {
                mDoneButton.setEnabled(false);
            }
        }

        @Override
        public void enter() {
            super.enter();
            if (mBIRecorder != null) {
                mBIRecorder.add("frames");
                mBIRecorder.writeLog(PhotoEnhancer.this);
            }
            mActionContainer.removeAllViews();

            mActionContainer.setBackUpEnabled(true);
            mActionContainer.setBackUpOnClickListener(actionBarBackUpListener);

            PhotoEnhancer.this.setTitle(R.string.actionbar_title_name_frames);
            mActionContainer.addCenterView(mActionTitleView);

            mDoneButton = createDoneButton();
            mActionContainer.addEndView(mDoneButton);

            setGalleryDividerVisibliity(View.VISIBLE);
            mTwoWayGalleryFrames.setVisibility(View.VISIBLE);
            mTwoWayGalleryFrames.setItemFocusable(true);
            mTwoWayGalleryFrames.setItemClickFlag(true);
            mTwoWayGalleryFrames.requestLayout();
            mToolBox.hide();
        }

        private ActionBarItemView createDoneButton() {
            ActionBarItemView button = new ActionBarItemView(PhotoEnhancer.this);
            button.setIcon(R.drawable.icon_btn_next_dark);
            button.setEnabled(false);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FrameSelectedState.this.onDone();
                }
            });
            return button;
        }

        @Override
        public void onPreviewRendered(boolean finished) {
            if(mDoneButton!=null) mDoneButton.setEnabled(finished);
        }

        @Override
        public void exit() {
            mActionContainer.setBackUpEnabled(false);
            setGalleryDividerVisibliity(View.INVISIBLE);
            mTwoWayGalleryFrames.setVisibility(View.INVISIBLE);
            mDoneButton = null;
        }

        @Override
        public void onDone() {
            exit();
            mImageBufferController.setPreviewBitmap(mBeingEditedPreviewBitmap);
            mImageView.setImageBitmap(mImageBufferController.getPreviewBitmap());
            mEffectController.storePreviewRenderResult();
            applyFrameAndPresetEffectToOriginalImage(mPreset);
            changeState(getBack().getBack());
        }

        @Override
        public void onCancel() {
            exit();
            mImageView.setImageDrawable(new ScaleFastBitmapDrawble(getResources(),mImageBufferController.getPreviewBitmap()));
            changeState(getBack());
        }

        public boolean onBackKeyPressed() {
            tickEditorTimestamp();
            onCancel();
            return true;
        }

    }

    /**
     * Tool list screen; it regenerates tool thumbnails on entry when a stored edit has made them
     * stale.
     */
    private class ToolGroupSelectedState extends State {

        private ThumbnailStatus mThumbnailStatus;

        private ToolGroupSelectedState() {
            super();
            mThumbnailStatus = mThumbnailStatusList.get();
        }

        public void setDirty(boolean dirty) {
            mThumbnailStatus.setDirty(dirty);
        }

        public boolean isDirty() {
            return mThumbnailStatus.isDirty();
        }

        @Override
        public void enter() {
            this.enter(false);
        }

        public void enter(boolean showIndicatorWithAnim) {
            super.enter();
            if (isDirty()) {
                setDirty(false);
                mEffectController.generateToolThumbnails();
            }

            mActionContainer.removeAllViews();
            mActionContainer.setBackUpEnabled(true);
            setTitle(R.string.main_footer_btn_name_transform);
            mActionContainer.addCenterView(mActionTitleView);

            setGalleryDividerVisibliity(View.VISIBLE);
            mTwoWayGalleryTools.setVisibility(View.VISIBLE);
            if (mTwoWayGalleryTools.getAdapter() == null) {
                mTwoWayGalleryTools.setAdapter(mToolsAdapter);
            }

            mToolBox.hide();
            dismissDuoQuickTips();
        }

        @Override
        public void exit() {
            mActionContainer.setBackUpEnabled(false);
            setGalleryDividerVisibliity(View.INVISIBLE);
            mTwoWayGalleryTools.setVisibility(View.INVISIBLE);
        }

        @Override
        public IMenuHelper getMenuHelper() {
            return mNormalMenuHelper;
        }
    }

    /**
     * Root state for basic edits; it builds its gallery for group 6 on first entry and adds it to
     * the gallery container.
     */
    private class BasicEditsGroupSelectedState extends State {

        private BasicEditsGroupSelectedState() {
            super();
        }

        @Override
        public boolean isRoot() {
            return true;
        }

        @Override
        public void enter() {
            super.enter();

            PhotoEnhancer.this.mSlidingMenu.setSlidingEnabled(true);
            mActionContainer.removeAllViews();
            mActionContainer.addEndView(mActionItemSave);
            mActionContainer.addStartView(mDrawerButton);
            setTitle(R.string.photo_enhancer_title_basic_edits);
            mActionContainer.addCenterView(mActionTitleView);

            setGalleryDividerVisibliity(View.VISIBLE);
            if (mTwoWayGalleryBasicEdits == null) {
                mTwoWayGalleryBasicEdits = createTwoWayGallery();
                mTwoWayGalleryBasicEdits.setAdapter(
                                    new BasicTwoWayGalleryAdapter(PhotoEnhancer.this, 6L));
                mGalleries.addView(mTwoWayGalleryBasicEdits);
            } else {
                mTwoWayGalleryBasicEdits.setVisibility(View.VISIBLE);
            }

            mToolBox.show();
            if (mDualLenStatus == 0) {
                showDuoQuickTips();
            }

        }

        @Override
        public void exit() {
            PhotoEnhancer.this.mSlidingMenu.setSlidingEnabled(false);

            setGalleryDividerVisibliity(View.INVISIBLE);
            mTwoWayGalleryBasicEdits.setVisibility(View.INVISIBLE);
            mToolBox.close();
        }

        @Override
        public IMenuHelper getMenuHelper() {
            return mNormalMenuHelper;
        }
    }

    /**
     * Root state for the photo booth category. It regenerates tool thumbnails through its own
     * dirty flag and builds its group-7 gallery on first entry.
     */
    private class PhotoBoothGroupSelectedState extends State {

        private ThumbnailStatus mThumbnailStatus;

        private PhotoBoothGroupSelectedState() {
            super();
            mThumbnailStatus = mThumbnailStatusList.get();
        }

        @Override
        public boolean isRoot() {
            return true;
        }

        @Override
        public void enter() {
            super.enter();
            if (mThumbnailStatus.isDirty()) {
                mThumbnailStatus.setDirty(false);
                mEffectController.generateToolThumbnails();
            }

            PhotoEnhancer.this.mSlidingMenu.setSlidingEnabled(true);
            mActionContainer.removeAllViews();
            mActionContainer.addEndView(mActionItemSave);
            mActionContainer.addStartView(mDrawerButton);
            setTitle(R.string.photo_enhancer_title_photo_booth);
            mActionContainer.addCenterView(mActionTitleView);

            setGalleryDividerVisibliity(View.VISIBLE);
            if (mTwoWayGalleryPhotoBooth == null) {
                mTwoWayGalleryPhotoBooth = createTwoWayGallery();
                mTwoWayGalleryPhotoBooth.setAdapter(
                                   new BasicTwoWayGalleryAdapter(PhotoEnhancer.this, 7L));
                mGalleries.addView(mTwoWayGalleryPhotoBooth);
            } else {
                mTwoWayGalleryPhotoBooth.setVisibility(View.VISIBLE);
            }

            mToolBox.show();
            if (mDualLenStatus == 0) {
                showDuoQuickTips();
            }
        }

        @Override
        public void exit() {
            PhotoEnhancer.this.mSlidingMenu.setSlidingEnabled(false);

            setGalleryDividerVisibliity(View.INVISIBLE);
            mTwoWayGalleryPhotoBooth.setVisibility(View.INVISIBLE);
            mToolBox.close();
        }

        @Override
        public IMenuHelper getMenuHelper() {
            return mNormalMenuHelper;
        }
    }

    /**
     * Filter list screen; it re-renders filter thumbnails on entry when stale and turns on
     * long-click dragging.
     */
    private class FilterGroupSelectedState extends State {

        private ThumbnailStatus mThumbnailStatus;

        private FilterGroupSelectedState() {
            super();
            mThumbnailStatus = mThumbnailStatusList.get();
        }

        public void setDirty(boolean dirty) {
            mThumbnailStatus.setDirty(dirty);
        }

        public boolean isDirty() {
            return mThumbnailStatus.isDirty();
        }

        @Override
        public void enter() {
            this.enter(false);
        }

        public void enter(boolean showIndicatorWithAnim) {
            super.enter();
            if (isDirty()) {
                setDirty(false);
                applyEffectToThumbnails();
            }

            mActionContainer.removeAllViews();
            mActionContainer.setBackUpEnabled(true);
            setTitle(R.string.actionbar_title_name_filters);
            mActionContainer.addCenterView(mActionTitleView);

            setGalleryDividerVisibliity(View.VISIBLE);
            mTwoWayGalleryFilters.setItemFocusable(false);
            mTwoWayGalleryFilters.setAcceptLongClick(true);
            mTwoWayGalleryFilters.setVisibility(View.VISIBLE);
            if (mTwoWayGalleryFilters.getAdapter() == null) {
                mTwoWayGalleryFilters.setAdapter(mFiltersAdapter);
            }
            mTwoWayGalleryFilters.requestLayout();
            mToolBox.hide();
            dismissDuoQuickTips();
        }

        @Override
        public void exit() {
            mActionContainer.setBackUpEnabled(false);
            setGalleryDividerVisibliity(View.INVISIBLE);
            mTwoWayGalleryFilters.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onCustomFilterSelected(Preset preset) {
            this.exit();
            mCustomFilterSelectedState.enter(preset);
        }

        @Override
        public void onDragStart(boolean isDefaultPreset, boolean isNewCustomFilter) {
            mFilterDragStartState.enter(isDefaultPreset, isNewCustomFilter);
        }

        @Override
        public IMenuHelper getMenuHelper() {
            return mNormalMenuHelper;
        }
    }

    /**
     * Screen for previewing a single filter. It reuses the filters gallery with item clicks and
     * focus on and long clicks off, and enables Done once a render finishes.
     */
    private class FilterSelectedState extends State {

        private Preset mPreset;

        private ActionBarItemView mDoneButton;

        public void setPreset(Preset preset) {
            mPreset = preset;
            if (mDoneButton != null) {
                mDoneButton.setEnabled(false);
            }
        }

        private FilterSelectedState() {
            super();
        }

        @Override
        public void enter() {
            super.enter();
            if (null != mBIRecorder) {
                mBIRecorder.add("filters");
                mBIRecorder.writeLog(PhotoEnhancer.this);
            }
            mActionContainer.removeAllViews();
            mActionContainer.setBackUpEnabled(true);
            mActionContainer.setBackUpOnClickListener(actionBarBackUpListener);
            setTitle(R.string.actionbar_title_name_filters);
            mActionContainer.addCenterView(mActionTitleView);
            mDoneButton = createDoneButton();
            mActionContainer.addEndView(mDoneButton);

            setGalleryDividerVisibliity(View.VISIBLE);
            mTwoWayGalleryFilters.setVisibility(View.VISIBLE);
            mTwoWayGalleryFilters.setItemFocusable(true);
            mTwoWayGalleryFilters.setAcceptLongClick(false);
            mTwoWayGalleryFilters.setItemClickFlag(true);
            mTwoWayGalleryFilters.requestLayout();
            mToolBox.hide();
        }

        private ActionBarItemView createDoneButton() {
            ActionBarItemView view = new ActionBarItemView(PhotoEnhancer.this);
            view.setIcon(R.drawable.icon_btn_next_dark);
            view.setEnabled(false);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onDone();
                }
            });

            return view;
        }

        @Override
        public void onPreviewRendered(boolean result) {
            if (null != mDoneButton) {
                mDoneButton.setEnabled(result);
            }
        }

        @Override
        public void exit() {
            mActionContainer.setBackUpEnabled(false);
            setGalleryDividerVisibliity(View.INVISIBLE);
            mTwoWayGalleryFilters.setAcceptLongClick(true);
            mTwoWayGalleryFilters.setVisibility(View.INVISIBLE);
            mDoneButton = null;
        }

        @Override
        public void onCustomFilterSelected(Preset preset) {
            this.exit();
            mCustomFilterSelectedState.enter(preset);
        }

        @Override
        public void onDone() {
            exit();
            mImageBufferController.setPreviewBitmap(mBeingEditedPreviewBitmap);
            mImageView.setImageBitmap(mImageBufferController.getPreviewBitmap());

            mEffectController.storePreviewRenderResult();
            applyFrameAndPresetEffectToOriginalImage(mPreset);

            // Done skips the filter group and returns to the screen that opened it.
            changeState(getBack().getBack());
        }

        @Override
        public void onCancel() {
            exit();
            mImageView.setImageDrawable(new ScaleFastBitmapDrawble(getResources(), mImageBufferController
                    .getPreviewBitmap()));
            changeState(getBack());
        }

        @Override
        public boolean onBackKeyPressed() {
            tickEditorTimestamp();
            this.onCancel();
            return true;
        }
    }

    /**
     * Frame list screen; it regenerates frame thumbnails on entry when stale.
     */
    private class FrameGroupSelectedState extends State {

        private ThumbnailStatus mThumbnailStatus;

        private FrameGroupSelectedState() {
            super();
            mThumbnailStatus = mThumbnailStatusList.get();
        }

        public void setDirty(boolean dirty) {
            mThumbnailStatus.setDirty(dirty);
        }

        public boolean isDirty() {
            return mThumbnailStatus.isDirty();
        }

        @Override
        public void enter() {
            this.enter(false);
        }

        public void enter(boolean showIndicatorWithAnim) {
            super.enter();
            if (isDirty()) {
                setDirty(false);
                mEffectController.generateFrameThumbnails();
            }

            mActionContainer.removeAllViews();
            mActionContainer.setBackUpEnabled(true);
            setTitle(R.string.actionbar_title_name_frames);
            mActionContainer.addCenterView(mActionTitleView);

            setGalleryDividerVisibliity(View.VISIBLE);
            mTwoWayGalleryFrames.setItemFocusable(false);
            mTwoWayGalleryFrames.setVisibility(View.VISIBLE);
            if (mTwoWayGalleryFrames.getAdapter() == null) {
                mTwoWayGalleryFrames.setAdapter(mFrameAdapter);
            }
            mTwoWayGalleryFrames.requestLayout();
            mToolBox.hide();
            dismissDuoQuickTips();
        }

        @Override
        public void exit() {
            mActionContainer.setBackUpEnabled(false);
            setGalleryDividerVisibliity(View.INVISIBLE);
            mTwoWayGalleryFrames.setVisibility(View.INVISIBLE);
        }

        @Override
        public IMenuHelper getMenuHelper() {
            return mNormalMenuHelper;
        }
    }

    /**
     * Root state for recently used presets. It fills group 9 only when its gallery does not exist
     * yet, since later updates come from AbsPhotoEnhancerEditor.open and onSaveStateChanged.
     */
    private class RecentlyUsedGroupSelectedState extends State {

        private ThumbnailStatus mThumbnailStatus;

        private RecentlyUsedGroupSelectedState() {
            super();
            mThumbnailStatus = mThumbnailStatusList.get();
        }

        @Override
        public boolean isRoot() {
            return true;
        }

        @Override
        public void enter() {
            super.enter();

            if (mTwoWayGalleryRecentlyUsed == null) {
                loadRecentlyUsedGroup();
            }

            // Tool thumbnails are generated only when the list holds a tool preset or the crop
            // group 5003.
            if (hasToolPreset() && mThumbnailStatus.isDirty()) {
                mThumbnailStatus.setDirty(false);
                mEffectController.generateToolThumbnails();
            }

            PhotoEnhancer.this.mSlidingMenu.setSlidingEnabled(true);
            mActionContainer.removeAllViews();
            mActionContainer.addEndView(mActionItemSave);
            mActionContainer.addStartView(mDrawerButton);
            setTitle(R.string.photo_enhancer_title_recently_used);
            mActionContainer.addCenterView(mActionTitleView);

            setGalleryDividerVisibliity(View.VISIBLE);
            if (mTwoWayGalleryRecentlyUsed == null) {
                mTwoWayGalleryRecentlyUsed = createTwoWayGallery();
                mTwoWayGalleryRecentlyUsed.setAdapter(
                                new BasicTwoWayGalleryAdapter(PhotoEnhancer.this, 9L));
                mGalleries.addView(mTwoWayGalleryRecentlyUsed);
            } else {
                mTwoWayGalleryRecentlyUsed.setVisibility(View.VISIBLE);
            }

            mToolBox.show();
            if (mDualLenStatus == 0) {
                showDuoQuickTips();
            }
        }

        @Override
        public void exit() {
            PhotoEnhancer.this.mSlidingMenu.setSlidingEnabled(false);

            setGalleryDividerVisibliity(View.INVISIBLE);
            mTwoWayGalleryRecentlyUsed.setVisibility(View.INVISIBLE);
            mToolBox.close();
        }

        @Override
        public IMenuHelper getMenuHelper() {
            return mNormalMenuHelper;
        }

        private boolean hasToolPreset() {
            PresetGroup recentlyUsed = (PresetGroup) mPresetStore
                    .getPresetById(9L);
            for (int i = 0; i < recentlyUsed.getCount(); i++) {
                Preset preset = recentlyUsed.getPresetByPosition(i);
                if (preset instanceof PresetStore.ToolPreset
                        || preset.getId() == 5003L) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Base of all screens. Each keeps a back link set by changeState, and every event method does
     * nothing unless overridden.
     */
    private abstract class State {

        private State mBack;

        /**
         * Exits this state, then enters the target, linking it back to this state only when the
         * target is not already on this state's back chain. From the filter group (back link:
         * effects) to filter selected the link is set; going back from filter selected to the
         * filter group finds it on the chain and keeps its link to effects.
         */
        public final void changeState(State state) {
            exit();
            // remember where we came from unless the target is already on the back chain
            for (State iter = this; iter != state; iter = iter.getBack()) {
                if (iter == null) {
                    state.mBack = this;
                    break;
                }
            }
            state.enter();
        }

        protected void enter() {
            // Invalidates the menu on first entry or when the helper differs from the previous
            // state's helper.
            if (mCurrentState == null ||
                    (mCurrentState != null && mCurrentState.getMenuHelper() != getMenuHelper())) {
                invalidateOptionsMenu();
            }
            mCurrentState = this;
        }

        public void exit() {

        }

        public void onStart() {

        }

        public boolean isRoot() {
            return false;
        }

        /**
         * A non-root state steps back; a root state with unsaved changes shows the completion
         * dialog; otherwise back is left to the activity.
         */
        public boolean onBackKeyPressed() {
            final boolean handled;

            if (!isRoot() && getBack() != null) {
                changeState(getBack());
                handled = true;
            } else if (isChangeUnsaved()) {
                mMyDialog.showCompleteActionDlg();
                handled = true;
            } else {
                handled = false;
            }

            return handled;
        }

        protected State getBack() {
            return mBack;
        }

        public void onBeautyApplicable() {
        }

        public void onBeautyInapplicable() {
        }

        public void onCustomFilterSelected(Preset preset) {
        }

        public void onDone() {
        }

        public void onCancel() {
        }

        public void onDragStart(boolean isDefault, boolean isNewCustom) {
        }

        public void onDragEnd() {
        }

        public void onRearrange(long fromPresetId, long toPresetId) {
        }

        public void onDelete(long presetId) {
        }

        public void onSystemUiShow() {
        }

        public void onSystemUiHide() {
        }

        public IMenuHelper getMenuHelper() {
            return null;
        }

        public void onPreviewRendered(boolean previewAvailable) {
        }
    }

    /**
     * Root state for effects. It swaps the effects adapter into the shared effects gallery and
     * shows the dual-lens tip when the image qualifies.
     */
    private class EffectGroupSelectedState extends State {

        @Override
        public boolean isRoot() {
            return true;
        }

        @Override
        public void enter() {
            super.enter();
            mSlidingMenu.setSlidingEnabled(true);

            mActionContainer.removeAllViews();
            mActionContainer.addEndView(mActionItemSave);
            mActionContainer.addStartView(mDrawerButton);
            setTitle(R.string.actionbar_title_name_effects);
            mActionContainer.addCenterView(mActionTitleView);

            setGalleryDividerVisibliity(View.VISIBLE);
            if (mTwoWayGalleryEffects.getAdapter() != mEffectsAdapter) {
                mTwoWayGalleryEffects.setAdapter(mEffectsAdapter);
            }
            mTwoWayGalleryEffects.setVisibility(View.VISIBLE);
            mToolBox.show();

            if (mDualLenStatus == 0) {
                showDuoQuickTips();
            }
        }

        @Override
        public void exit() {
            mSlidingMenu.setSlidingEnabled(false);
            setGalleryDividerVisibliity(View.INVISIBLE);
            mTwoWayGalleryEffects.setVisibility(View.INVISIBLE);
            mToolBox.close();
        }

        @Override
        public IMenuHelper getMenuHelper() {
            return mNormalMenuHelper;
        }
    }

    /**
     * Group editors move the current state to their group screen, and copy() returns a fresh
     * editor with no target.
     */
    public static class EffectGroupEditor extends AbsPhotoEnhancerEditor {

        @Override
        protected void onOpen(PhotoEnhancer target) {
            target.mCurrentState.changeState(target.mEffectGroupSelectedState);
        }

        @Override
        public IEditor copy() {
            return new EffectGroupEditor();
        }

    }

    public static class FilterGroupEditor extends AbsPhotoEnhancerEditor {

        @Override
        protected void onOpen(PhotoEnhancer target) {
            target.mCurrentState.changeState(target.mFilterGroupSelectedState);
        }

        @Override
        public IEditor copy() {
            return new FilterGroupEditor();
        }

    }

    public static class FrameGroupEditor extends AbsPhotoEnhancerEditor {

        @Override
        protected void onOpen(PhotoEnhancer target) {
            target.mCurrentState.changeState(target.mFrameGroupSelectedState);
        }

        @Override
        public IEditor copy() {
            return new FrameGroupEditor();
        }

    }

    /**
     * Opens the panel for a custom filter item without rendering, as long as the image is at least
     * 64x64.
     */
    public static class CustomFilterItemEditor extends AbsPhotoEnhancerEditor {
        @Override
        protected void onOpen(PhotoEnhancer target) {
        	Log.d(TAG, "FILTER: width = " + target.mImageBufferController.getPreviewImageWidth()
                    + " height = " + target.mImageBufferController.getPreviewImageHeight());

            if (!target.canApplyEffect(64, 64)) {
                Toast toast = Toast.makeText(target, R.string.warning_image_too_small, 250);
                int bottom = target.getResources()
                        .getDimensionPixelSize(R.dimen.enhancer_beauty_toast_margin_bottom);
                toast.setGravity(Gravity.CENTER | Gravity.BOTTOM, 0, bottom);
                toast.show();
            } else {
                Preset preset = getPreset();

                // do not update preview before show filtercontrolpanel
                int position = target.mCustomFilterAdapter.getPosition(preset.getId());
                target.showFilterControlPanel(true, position);
                target.mTwoWayGalleryCustomFilter.setItemClickFlag(true);
                target.mTwoWayGalleryCustomFilter.requestLayout();

            }
        }

        @Override
        public IEditor copy() {
            return new CustomFilterItemEditor();
        }
    }

    /**
     * Filter item editor: it previews the filter and enters the filter screen, except for preset
     * 3001, which opens the custom filter editor instead. Images under 64x64 only get a warning.
     */
    public static class FilterEditor extends AbsPhotoEnhancerEditor {

        @Override
        protected void onOpen(PhotoEnhancer target) {
        	Log.d(TAG, "EFFECTS: width = " + target.mImageBufferController.getPreviewImageWidth()
                    + " height = " + target.mImageBufferController.getPreviewImageHeight());

            if (!target.canApplyEffect(64, 64)) {
                Toast toast = Toast.makeText(target, R.string.warning_image_too_small, 250);
                int bottom = target.getResources()
                        .getDimensionPixelSize(R.dimen.enhancer_beauty_toast_margin_bottom);
                toast.setGravity(Gravity.CENTER | Gravity.BOTTOM, 0, bottom);
                toast.show();
            } else {
                Preset preset = getPreset();
                int id = (int) preset.getId();
                //do not preview when click add custom
                if (id != 3001) {
                    target.updateImageViewWithRendering(preset,
                            PEConst.RenderOptions.REMOVE_PREVIEW);
                    
                    target.mFilterSelectedState.setPreset(preset);
                    if (target.mCurrentState != target.mFilterSelectedState) {
                        target.mCurrentState.changeState(target.mFilterSelectedState);
                    }
                } else {
                    Log.d(TAG, "Click Add Custom");
                    target.bCustomPreset = true;
                    target.mCurrentState.onCustomFilterSelected(preset);
                }
            }
        }

        @Override
        public IEditor copy() {
            return new FilterEditor();
        }

    }

    /**
     * Renders the chosen frame on the preview and enters the frame screen, or only sets its preset
     * if that screen is already current.
     */
    public static class FrameEditor extends AbsPhotoEnhancerEditor {

        @Override
        protected void onOpen(PhotoEnhancer target) {
            
        	Log.d(TAG, "FRAMES: width = " + target.mImageBufferController.getPreviewImageWidth()
                    + " height = " + target.mImageBufferController.getPreviewImageHeight());

            if (!target.canApplyEffect(64, 64)) {
                Toast toast = Toast.makeText(target, R.string.warning_image_too_small, 250);
                int bottom = target.getResources()
                        .getDimensionPixelSize(R.dimen.enhancer_beauty_toast_margin_bottom);
                toast.setGravity(Gravity.CENTER | Gravity.BOTTOM, 0, bottom);
                toast.show();
            } else {
                Preset preset = getPreset();

                if (target.mEffectController != null) {
                    // preview the selected frame
                    target.mEffectController.applyEffect(target,
                            preset,
                            EffectController.getPreviewRenderType(),
                            new ApplyEffectCallback(target),
                            PEConst.RenderOptions.REMOVE_PREVIEW,
                            target.getEdiotrTimestamp());
                }

                target.mFrameSelectedState.setPreset(preset);
                if (target.mCurrentState != target.mFrameSelectedState) {
                    target.mCurrentState.changeState(target.mFrameSelectedState);
                }
            }
        }

        @Override
        public IEditor copy() {
            return new FrameEditor();
        }
    }

    /**
     * Selecting a crop ratio only updates the crop state; entering that state is done by
     * CropGroupEditor.
     */
    public static class CropEditor extends AbsPhotoEnhancerEditor {

        @Override
        protected void onOpen(PhotoEnhancer target) {
            target.mCropGroupSelectedState.setPreset(getPreset());
        }

        @Override
        public IEditor copy() {
            return new CropEditor();
        }

    }

    public static class CropGroupEditor extends AbsToolEditor {

        @Override
        protected void onOpenInternal(PhotoEnhancer target, Preset preset) {
            target.mCurrentState.changeState(target.mCropGroupSelectedState);
        }

        @Override
        public IEditor copy() {
            return new CropGroupEditor();
        }
    }

    public static class StraightenEditor extends AbsToolEditor {

        @Override
        public IEditor copy() {
            return new StraightenEditor();
        }
    }

    public static class FlipEditor extends AbsToolEditor {

        @Override
        public IEditor copy() {
            return new FlipEditor();
        }
    }

    public static class RotateEditor extends AbsToolEditor {

        @Override
        public IEditor copy() {
            return new RotateEditor();
        }
    }

    public static class DrawingEditor extends AbsToolEditor {

        /**
         * Sends 1021, which the handler answers by saving a preview-size temp image for the
         * drawing board.
         */
        @Override
        protected void onOpenInternal(PhotoEnhancer target, Preset preset) {
            // 1021: show the cut & paste alert
            target.handler.sendEmptyMessage(1021);
        }

        @Override
        public IEditor copy() {
            return new DrawingEditor();
        }

    }

    /**
     * Base for tool editors: it checks the 64x64 minimum, then by default opens ToolSelectedState
     * with the preset. Subclasses without an override, such as StraightenEditor, rely on this
     * default.
     */
    private static abstract class AbsToolEditor extends AbsPhotoEnhancerEditor {
        @Override
        protected void onOpen(PhotoEnhancer target) {
            
        	Log.d(TAG, "TRANSFORM: width = " + target.mImageBufferController.getPreviewImageWidth()
                    + " height = " + target.mImageBufferController.getPreviewImageHeight());

            if (!target.canApplyEffect(64, 64)) {
                Toast toast = Toast.makeText(target, R.string.warning_image_too_small, 250);
                int bottom = target.getResources()
                        .getDimensionPixelSize(R.dimen.enhancer_beauty_toast_margin_bottom);
                toast.setGravity(Gravity.CENTER | Gravity.BOTTOM, 0, bottom);
                toast.show();
            } else {
                Preset preset = getPreset();
                onOpenInternal(target, preset);
            }
        }

        protected void onOpenInternal(PhotoEnhancer target, Preset preset) {
            target.mToolSelectedState.setPreset(preset);
            target.mCurrentState.changeState(target.mToolSelectedState);
        }
    }

    public static class BeautyEditor extends AbsPhotoEnhancerEditor {
        /**
         * Opens the beauty flow only while the engine is not already active.
         */
        @Override
        public void onOpen(PhotoEnhancer target) {
            if (!target.mBeautyEngine.isActivate()) {
                Preset preset = getPreset();
                target.mBeautySelectedState.setPreset(preset);
                if (target.mCurrentState != target.mBeautySelectedState) {
                    target.mCurrentState.changeState(target.mBeautySelectedState);
                }
            }
        }

        @Override
        public IEditor copy() {
            return new BeautyEditor();
        }
    }

    /**
     * Shows the shape tip if its setting allows, then starts the color mask activity with the
     * source and the temp path; the builder is cleared once the activity starts.
     */
    public static class ShapeMaskEditor extends SaveTempFileEditor {
        @Override
        public IEditor copy() {
            return new ShapeMaskEditor();
        }

        @Override
        protected void onOpenInternal(final PhotoEnhancer target, final String tempPath) {
            if (TipDialog.shouldShowTip(target, "show_shape_tip")) {
                target.mTipDialogBuilder = new TipDialog.Builder(target, target.getFragmentManager(), "show_shape_tip");
                target.mTipDialogBuilder
                        .setCancelable(false)
                        .setImage(R.drawable.pe_landing_page_shapemask)
                        .setMessage(R.string.photo_enhancer_effect_shape_mask_tips)
                        .setButton(R.string.va_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                launchColorMaskActivity(target, tempPath);
                            }
                        })
                        .setCheckBoxMessage(R.string.cut_paste_tip_dialog_checkbox_label)
                        .show();
            } else {

                launchColorMaskActivity(target, tempPath);
            }
        }

        private void launchColorMaskActivity(final PhotoEnhancer target, final String tempPath) {
            Intent intent = new Intent();

            intent.setClass(target, ColorMaskActivity.class);

            intent.putExtra("FilePath", getTarget().mImageFile.getFilePath());
            intent.putExtra("temp_file_path", tempPath);
            intent.setData(target.mImageFile.getUri());
            target.startActivity(intent);

            target.mTipDialogBuilder = null;
        }
    }

    /**
     * Same tip-then-launch flow as ShapeMaskEditor, for the photo mask activity.
     */
    public static class PhotoMaskEditor extends SaveTempFileEditor {
        @Override
        public IEditor copy() {
            return new PhotoMaskEditor();
        }

        @Override
        protected void onOpenInternal(final PhotoEnhancer target, final String tempPath) {
            if (TipDialog.shouldShowTip(target, "show_photo_shape_tip")) {
                target.mTipDialogBuilder = new TipDialog.Builder(target, target.getFragmentManager(), "show_photo_shape_tip");
                target.mTipDialogBuilder
                        .setCancelable(false)
                        .setImage(R.drawable.pe_landing_page_photomask)
                        .setMessage(R.string.photo_enhancer_effect_photo_mask_tips)
                        .setButton(R.string.va_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                launchPhotoMaskActivity(target, tempPath);

                            }
                        })
                        .setCheckBoxMessage(R.string.cut_paste_tip_dialog_checkbox_label)
                        .show();
            } else {

                launchPhotoMaskActivity(target, tempPath);
            }
        }

        private void launchPhotoMaskActivity(final PhotoEnhancer target, final String tempPath) {
            Intent intent = new Intent();

            intent.setClass(target, PhotoMaskActivity.class);

            intent.putExtra("FilePath", getTarget().mImageFile.getFilePath());
            intent.putExtra("temp_file_path", tempPath);
            intent.setData(target.mImageFile.getUri());
            target.startActivity(intent);

            target.mTipDialogBuilder = null;
        }
    }

    /**
     * Same tip-then-launch flow, for the elements activity.
     */
    public static class ElementsEditor extends SaveTempFileEditor {
        @Override
        public IEditor copy() {
            return new ElementsEditor();
        }

        @Override
        protected void onOpenInternal(final PhotoEnhancer target, final String tempPath) {
            if (TipDialog.shouldShowTip(target, "show_element_tip")) {
                target.mTipDialogBuilder = new TipDialog.Builder(target, target.getFragmentManager(), "show_element_tip");
                target.mTipDialogBuilder
                        .setCancelable(false)
                        .setImage(R.drawable.pe_landing_page_elements)
                        .setMessage(R.string.pe_elements_tips)
                        .setButton(R.string.va_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                launchElementsActivity(target, tempPath);

                            }
                        })
                        .setCheckBoxMessage(R.string.cut_paste_tip_dialog_checkbox_label)
                        .show();

            } else {

                launchElementsActivity(target, tempPath);
            }
        }

        private void launchElementsActivity(final PhotoEnhancer target, final String tempPath) {
            Intent intent = new Intent();

            intent.setClass(target, ElementsActivity.class);

            intent.putExtra("FilePath", getTarget().mImageFile.getFilePath());
            intent.putExtra("temp_file_path", tempPath);
            intent.setData(target.mImageFile.getUri());
            target.startActivity(intent);

            target.mTipDialogBuilder = null;
        }
    }

    public static class RecentlyUsedGroupEditor extends AbsPhotoEnhancerEditor {

        @Override
        protected void onOpen(PhotoEnhancer target) {
            target.mCurrentState.changeState(target.mRecentlyUsedGroupSelectedState);
        }

        @Override
        public IEditor copy() {
            return new RecentlyUsedGroupEditor();
        }
    }

    public static class PhotoBoothGroupEditor extends AbsPhotoEnhancerEditor {

        @Override
        protected void onOpen(PhotoEnhancer target) {
            target.mCurrentState.changeState(target.mPhotoBoothGroupSelectedState);
        }

        @Override
        public IEditor copy() {
            return new PhotoBoothGroupEditor();
        }
    }

    public static class BasicEditsGroupEditor extends AbsPhotoEnhancerEditor {

        @Override
        protected void onOpen(PhotoEnhancer target) {
            target.mCurrentState.changeState(target.mBasicEditsGroupSelectedState);
        }

        @Override
        public IEditor copy() {
            return new BasicEditsGroupEditor();
        }
    }

    public static class ToolGroupEditor extends AbsPhotoEnhancerEditor {

        @Override
        protected void onOpen(PhotoEnhancer target) {
            target.mCurrentState.changeState(target.mToolGroupSelectedState);
        }

        @Override
        public IEditor copy() {
            return new ToolGroupEditor();
        }
    }

    /**
     * Base of every editor. It holds the activity weakly, so open() does nothing after the
     * activity is gone; after onOpen it records presets allowed in the recently-used list and
     * refreshes that gallery if it has been built.
     */
    private abstract static class AbsPhotoEnhancerEditor extends AbsEditor {
        private WeakReference<PhotoEnhancer> mWeakTarget;

        public void setTarget(PhotoEnhancer photoEnhancer) {
            mWeakTarget = new WeakReference<>(photoEnhancer);
        }

        public PhotoEnhancer getTarget() {
            return mWeakTarget.get();
        }

        @Override
        public void open() {
            if (mWeakTarget == null) {
                return;
            }
            PhotoEnhancer target = mWeakTarget.get();
            if (target == null) {
                return;
            }
            onOpen(target);

            if (getPreset().canAddToRecentlyUsed()) {
                getTarget().mRecentlyUsed.setUsedPreset(getPreset().getId());
                if (getTarget().mTwoWayGalleryRecentlyUsed != null)
                {
                    getTarget().loadRecentlyUsedGroup();
                    ((BaseAdapter)getTarget().mTwoWayGalleryRecentlyUsed.getAdapter()).notifyDataSetChanged();
                }
            }
        }

        protected abstract void onOpen(PhotoEnhancer target);
    }

    public static class LiveRetouchEditor extends AbsPhotoEnhancerEditor {
        public LiveRetouchEditor() {
            super();
        }

        /**
         * Live retouch needs at least 80x80 in both the preview and the original.
         */
        @Override
        public void onOpen(PhotoEnhancer target) {
            Log.d(TAG, "RETOUCH: width = " + target.mImageBufferController.getPreviewImageWidth() + " height = " + target.mImageBufferController.getPreviewImageHeight());
            if (!target.canApplyEffect(80, 80)) {
                Toast toast = Toast.makeText(target, R.string.warning_image_too_small, 250);
                int bottomMargin = target.getResources().getDimensionPixelSize(R.dimen.enhancer_beauty_toast_margin_bottom);
                toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, bottomMargin);
                toast.show();
            }
            else {
                Preset preset = getPreset();
                target.launchCameraTouchup(preset.getId());
            }

        }

        @Override
        public IEditor copy() {
            return new LiveRetouchEditor();
        }
    }

    public static class TouchUpGroupEditor extends AbsPhotoEnhancerEditor {
        public TouchUpGroupEditor() {
            super();
        }

        /**
         * Opens the touch-up group when the image is at least 80x80, and marks makeup as used.
         */
        @Override
        public void onOpen(PhotoEnhancer target) {
            Log.d(TAG, "RETOUCH: width = " + target.mImageBufferController.getPreviewImageWidth() + " height = " + target.mImageBufferController.getPreviewImageHeight());
            if (!target.canApplyEffect(80, 80)) {
                Toast toast = Toast.makeText(target, R.string.warning_image_too_small, 250);
                int bottomMargin = target.getResources().getDimensionPixelSize(R.dimen.enhancer_beauty_toast_margin_bottom);
                toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, bottomMargin);
                toast.show();
            }
            else {
                target.bUseMakeup = true;
                target.mCurrentState.changeState(target.mTouchUpGroupSelectedState);
            }

        }

        @Override
        public IEditor copy() {
            return new TouchUpGroupEditor();
        }
    }

    /**
     * Face fusion launcher with a tip dialog. Its "don't show again" choice is read from
     * preferences in setTarget and written back when OK is pressed.
     */
    public static class FaceFusionEditor extends SaveTempFileEditor {
        private boolean mShowFaceFusionDialog = true;
        private String mTempFilePath = null;

        private DialogInterface.OnClickListener mFaceFusionDialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                PhotoEnhancer photoEnhancer = getTarget();
                if (photoEnhancer != null) {
                    SharedPreferences sp = photoEnhancer.getSharedPreferences("PhotoEnhancer", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("show_face_fusion_dialog", mShowFaceFusionDialog);
                    editor.apply();

                    photoEnhancer.launchFaceFusionActivity(mTempFilePath);
                }

            }
        };

        private HtcCompoundButton.OnCheckedChangeListener mFaceFusionCheckBoxListener = new HtcCompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(HtcCompoundButton buttonView, boolean isChecked) {
                mShowFaceFusionDialog = !isChecked;
            }
        };

        public FaceFusionEditor() {
            super();
        }

        @Override
        public void setTarget(PhotoEnhancer photoEnhancer) {
            super.setTarget(photoEnhancer);
            mShowFaceFusionDialog = photoEnhancer.getSharedPreferences("PhotoEnhancer", Context.MODE_PRIVATE).getBoolean("show_face_fusion_dialog", true);
        }

        @Override
        public IEditor copy() {
            return new FaceFusionEditor();
        }

        @Override
        protected void onOpenInternal(PhotoEnhancer photoEnhancer, String tempPath) {
            mTempFilePath = tempPath;
            if (mShowFaceFusionDialog) {
                HtcAlertDialog.Builder dialogBuiler = new HtcAlertDialog.Builder(photoEnhancer);
                dialogBuiler.setTitle(R.string.photo_enhancer_effect_face_fusion)
                .setMessage(R.string.photo_enhancer_face_fusion_tip_dialog_content)
                .setCheckBox(photoEnhancer.getString(R.string.cut_paste_tip_dialog_checkbox_label), false, mFaceFusionCheckBoxListener, true)
                .setCancelable(false)
                .setPositiveButton(R.string.va_ok, mFaceFusionDialogClickListener);
                HtcAlertDialog dialog = dialogBuiler.create();
                PEUtils.setFullScreenFlag(dialog);
                dialog.show();
            } else {
                photoEnhancer.launchFaceFusionActivity(tempPath);
            }
        }
    }

    /**
     * Joint Capture
     */
    public static class JointCaptureEditor extends AbsPhotoEnhancerEditor {
        public JointCaptureEditor() {
            super();
        }

        @Override
        protected void onOpen(PhotoEnhancer target) {
            try {
                target.launchJointCaptureActivity();
            } catch (Exception e) {
                e.printStackTrace();
                target.show3DEffectErrorMsg(1000);
            }
        }

        @Override
        public IEditor copy() {
            return new JointCaptureEditor();
        }
    }

    public static class UfocusEditor extends AbsPhotoEnhancerEditor {
        public UfocusEditor() {
            super();
        }

        /**
         * Refocus runs only for dual-lens status 0; any other value is shown as an error.
         */
        @Override
        public void onOpen(PhotoEnhancer photoEnhancer) {
            if(photoEnhancer.mDualLenStatus == 0){
                photoEnhancer.launchRefocusActivity();
                photoEnhancer.dismissQuicktipsInSystemSetting("com.htc.photoenhancer.DuoQuickTips");
            }else{
                photoEnhancer.show3DEffectErrorMsg(photoEnhancer.mDualLenStatus);
            }
        }

        @Override
        public IEditor copy() {
            return new UfocusEditor();
        }
    }

    public static class CutPasteEditor extends AbsPhotoEnhancerEditor {
        public CutPasteEditor() {
            super();
        }

        /**
         * Cut and paste: with status 0 it shows the tip dialog if still wanted, otherwise it
         * launches directly.
         */
        @Override
        public void onOpen(PhotoEnhancer photoEnhancer) {
            if(photoEnhancer.mDualLenStatus == 0){
                if (photoEnhancer.mShowCutPasteDialog == true) {
                    if (photoEnhancer.mCutPasteDialog == null) {
                        photoEnhancer.mCutPasteDialog = photoEnhancer.createCutPasteDialog();
                    }
                    PEUtils.setFullScreenFlag(photoEnhancer.mCutPasteDialog);
                    photoEnhancer.mCutPasteDialog.show();
                } else {
                    photoEnhancer.launchCutPasteActivity();
                    photoEnhancer.dismissQuicktipsInSystemSetting("com.htc.photoenhancer.DuoQuickTips");
                }
            }else{
                photoEnhancer.show3DEffectErrorMsg(photoEnhancer.mDualLenStatus);
            }
        }

        @Override
        public IEditor copy() {
            return new CutPasteEditor();
        }
    }

    public static class StickerEditor extends AbsPhotoEnhancerEditor {
        public StickerEditor() {
            super();
        }

        @Override
        public void onOpen(PhotoEnhancer photoEnhancer) {
            if(photoEnhancer.mDualLenStatus == 0){
                photoEnhancer.launchStickersActivity();
                photoEnhancer.dismissQuicktipsInSystemSetting("com.htc.photoenhancer.DuoQuickTips");
            }else{
                photoEnhancer.show3DEffectErrorMsg(photoEnhancer.mDualLenStatus);
            }
        }

        @Override
        public IEditor copy() {
            return new StickerEditor();
        }
    }

    public static class ForegrounderEditor extends AbsPhotoEnhancerEditor {
        public ForegrounderEditor() {
            super();
        }

        @Override
        public void onOpen(PhotoEnhancer photoEnhancer) {
            if(photoEnhancer.mDualLenStatus == 0){
                photoEnhancer.launchBackGroundFiltersActivity();
                photoEnhancer.dismissQuicktipsInSystemSetting("com.htc.photoenhancer.DuoQuickTips");
            }else{
                photoEnhancer.show3DEffectErrorMsg(photoEnhancer.mDualLenStatus);
            }
        }

        @Override
        public IEditor copy() {
            return new ForegrounderEditor();
        }
    }

    public static class GifCreatorEditor extends AbsPhotoEnhancerEditor {
        public GifCreatorEditor() {
            super();
        }
        /**
         * The GIF creator loads frames first; see LunchGifTask.
         */
        @Override
        public void onOpen(PhotoEnhancer target) {
            target.launchGifCreator();
        }

        @Override
        public IEditor copy() {
            return new GifCreatorEditor();
        }
    }


    public static class DimensionPlusEditor extends AbsPhotoEnhancerEditor {
        public DimensionPlusEditor() {
            super();
        }

        @Override
        public void onOpen(PhotoEnhancer photoEnhancer) {
            if(photoEnhancer.mDualLenStatus == 0){
                photoEnhancer.launch3DMacroActivity();
                photoEnhancer.dismissQuicktipsInSystemSetting("com.htc.photoenhancer.DuoQuickTips");
            }else {
                photoEnhancer.show3DEffectErrorMsg(photoEnhancer.mDualLenStatus);
            }
        }

        @Override
        public IEditor copy() {
            return new DimensionPlusEditor();
        }
    }

    /**
     * Prismatic is started for a result (request 8), so its success finishes this editor; double
     * exposure below is started without one.
     */
    public static class PrismaticEditor extends SaveTempFileEditor {
        public PrismaticEditor() {
            super();
        }
        @Override
        protected void onOpenInternal(PhotoEnhancer photoEnhancer, String tempPath) {
            if (TipDialog.shouldShowTip(photoEnhancer, "show_prismatic_tip")) {
                photoEnhancer.mTipDialogBuilder = new TipDialog.Builder(photoEnhancer, photoEnhancer.getFragmentManager(), "show_prismatic_tip") ;
                photoEnhancer.mTipDialogBuilder
                        .setCancelable(false)
                        .setImage(R.drawable.pe_landing_page_prismatic)
                        .setMessage(R.string.photo_enhancer_effect_prismatic_tips)
                        .setButton(R.string.va_ok, new View.OnClickListener() {
                            public void onClick(View v) {
                                launchPrismaticActivity(photoEnhancer, tempPath);
                            }
                        })
                        .setCheckBoxMessage(R.string.cut_paste_tip_dialog_checkbox_label).show();
            } else {
                launchPrismaticActivity(photoEnhancer, tempPath);
            }
        }

        private void launchPrismaticActivity(PhotoEnhancer photoEnhancer, String tempPath) {
            Intent intent = new Intent();
            intent.setClass(photoEnhancer, PrismaticActivity.class);
            intent.putExtra("FilePath", getTarget().mImageFile.getFilePath());
            intent.putExtra("temp_file_path", tempPath);
            intent.setData(photoEnhancer.mImageFile.getUri());
            photoEnhancer.startActivityForResult(intent, 8);
            photoEnhancer.mTipDialogBuilder = null;
        }

        @Override
        public IEditor copy() {
            return new PrismaticEditor();
        }
    }

    public static class DoubleExposureEditor extends SaveTempFileEditor {
        public DoubleExposureEditor() {
            super();
        }
        @Override
        protected void onOpenInternal(PhotoEnhancer photoEnhancer, String tempPath) {
            if (TipDialog.shouldShowTip(photoEnhancer, "show_double_exposure_tip")) {
                photoEnhancer.mTipDialogBuilder = new TipDialog.Builder(photoEnhancer, photoEnhancer.getFragmentManager(), "show_double_exposure_tip");
                photoEnhancer.mTipDialogBuilder.setCancelable(false)
                .setImage(R.drawable.pe_landing_page_double_exposure)
                .setMessage(R.string.photo_enhancer_effect_double_exposure_tips)
                .setButton(R.string.va_ok, new View.OnClickListener() {
                    public void onClick(View v) {
                        launchDoubleExposureActivity(photoEnhancer, tempPath);
                    }
                })
                .setCheckBoxMessage(R.string.cut_paste_tip_dialog_checkbox_label).show();
            } else {
                launchDoubleExposureActivity(photoEnhancer, tempPath);
            }
        }

        private void launchDoubleExposureActivity(PhotoEnhancer photoEnhancer, String tempPath) {
            Intent intent = new Intent();
            intent.setClass(photoEnhancer, DoubleExposureActivity.class);
            intent.putExtra("FilePath", getTarget().mImageFile.getFilePath());
            intent.putExtra("temp_file_path", tempPath);
            intent.setData(photoEnhancer.mImageFile.getUri());
            photoEnhancer.startActivity(intent);
            photoEnhancer.mTipDialogBuilder = null;
        }

        @Override
        public IEditor copy() {
            return new DoubleExposureEditor();
        }
    }

    /**
     * Preview render callback. It posts itself, and the optional runnable after it, to the
     * handler; run() shows the result only when it was not cancelled, has a bitmap and carries the
     * current editor timestamp, and keeps a copy in mBeingEditedPreviewBitmap for Done.
     */
    private static class ApplyEffectCallback implements IApplyEffectCallback, Runnable {

        private FutureTask<Preset.IPresetResult> mResult;
        private WeakReference<PhotoEnhancer> mTarget;
        private Runnable mRunnable;

        public ApplyEffectCallback(PhotoEnhancer target, Runnable r) {
            this.mTarget = new WeakReference<PhotoEnhancer>(target);
            this.mRunnable = r;
        }

        public ApplyEffectCallback(PhotoEnhancer target) {
            this.mTarget = new WeakReference<PhotoEnhancer>(target);
        }

        @Override
        public void onApplyEffectCompleted(FutureTask<Preset.IPresetResult> result) {
            PhotoEnhancer target = this.mTarget.get();
            if (target != null && !target.isFinishing()) {
                this.mResult = result;
                target.handler.post(this);
                if (mRunnable != null) {
                    target.handler.post(mRunnable);
                }
            }
        }

        @Override
        public void run() {
            Log.d(TAG, "handler_success: " + "Preview");
            PhotoEnhancer target = this.mTarget.get();
            if (target == null || target.isFinishing()) {
                return;
            }

            if (mResult != null && !mResult.isCancelled()) {
                Preset.IPresetResult ret = null;
                try {
                    ret = mResult.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }

                if (ret == null) {
                    return ;
                }

                if (ret.getEidtorTimestamp() != target.getEdiotrTimestamp()) {
                    Log.d(TAG, "EditorTimestamp not matched");
                    return ;
                }

                Bitmap bitmap = ret.getBitmap();
                if (bitmap != null) {
                    target.mBeingEditedPreviewBitmap = ImageUtil.copyBitmap(bitmap, target.mBeingEditedPreviewBitmap);
                    target.mImageBufferController.getBitmapCache().cache(bitmap);
                    target.mImageView.setImageDrawable(null);
                    target.mImageView.setImageDrawable(new ScaleFastBitmapDrawble(target.getResources(), target.mBeingEditedPreviewBitmap));
                    // Done is enabled only when the controller has no message 2007 pending.
                    if (!target.mEffectController.hasMessages(2007)) {
                        target.mCurrentState.onPreviewRendered(true);
                    }
                }
            }
        }
    }

    /**
     * Filter thumbnail callback. It stores the bitmap on preset mPresetId in group 0 and updates
     * any visible filters-gallery item with that id; items off screen pick it up in setContent.
     */
    private static class ThumbnailApplyEffectCallback implements IApplyEffectCallback, Runnable {

        private FutureTask<Preset.IPresetResult> mResult;
        private WeakReference<PhotoEnhancer> mTarget;
        private long mPresetId;

        public ThumbnailApplyEffectCallback(PhotoEnhancer target, long presetId) {
            this.mTarget = new WeakReference<PhotoEnhancer>(target);
            this.mPresetId = presetId;
        }

        @Override
        public void onApplyEffectCompleted(FutureTask<Preset.IPresetResult> result) {
            PhotoEnhancer target = this.mTarget.get();
            if (target != null && !target.isFinishing()) {
                this.mResult = result;
                target.handler.post(this);
            }
        }

        @Override
        public void run() {
            PhotoEnhancer target = this.mTarget.get();
            if (target == null || target.isFinishing()) {
                return;
            }

            Log.d(TAG, "handler_success: " + "Thumbnail");
            if (mResult != null && !mResult.isCancelled()) {
                Preset.IPresetResult ret = null;
                try {
                    ret = mResult.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }

                if (ret == null) {
                    return ;
                }

                Bitmap bitmap = ret.getBitmap();
                if (bitmap != null) {
                    ((PresetGroup)target.mPresetStore.getPresetById(0L)).getPresetById(mPresetId).setThumbnail(bitmap);
                    for (int i = 0; i < target.mTwoWayGalleryFilters.getChildCount(); i++) {
                        View conterView = target.mTwoWayGalleryFilters.getChildAt(i);

                        if (conterView != null) {
                            BaseImageTextAdapter.ImageTextViewHolder imageTextViewHolder =
                                    (BaseImageTextAdapter.ImageTextViewHolder) conterView.getTag();
                            if (imageTextViewHolder != null && imageTextViewHolder.id == mPresetId) {
                                Log.d(TAG, "Set thumbnail image id = " + mPresetId);
                                imageTextViewHolder.mainImage.setImageBitmap(bitmap);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads GIF frames in the background behind the wait dialog and opens the trim screen only on
     * success.
     */
    private class LunchGifTask extends AsyncTask<Object, Object, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (myProgressDialog != null && !myProgressDialog.isShowing()) {
                myProgressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            return preloadGifFrame();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                Intent intent = new Intent();
                intent.setClass(PhotoEnhancer.this, GifTrimVideoActivity.class);
                startActivity(intent);
            } else {
                Log.d(TAG, "[LunchGifTask] lunch fail");
            }
            if (myProgressDialog != null && myProgressDialog.isShowing()) {
                myProgressDialog.dismiss();
            }
        }
    }

    /**
     * Gallery adapter for preset group mPresetId, read from mPresetStore on every call, so
     * reloaded groups show without a new adapter.
     */
    private class BasicTwoWayGalleryAdapter extends BaseImageTextAdapter {
        private long mPresetId;

        public BasicTwoWayGalleryAdapter(Context context, long presetId) {
            super(context);
            mPresetId = presetId;
        }

        @Override
        public int getCount() {
            return mPresetStore.getPresetById(mPresetId).getCount();
        }

        @Override
        public Object getItem(int position) {
            return ((PresetGroup) mPresetStore.getPresetById(mPresetId)).getPresetByPosition(position);
        }

        @Override
        public long getItemId(int position) {
            return ((Preset) getItem(position)).getId();
        }

        @Override
        protected void setContent(int position, BaseImageTextAdapter.ImageTextViewHolder holder) {
            Preset preset = (Preset) getItem(position);
            if (preset != null) {
                holder.preset = preset;
                holder.text.setText(preset.getNameResId());
                if (preset.hasIcon()) {
                    int drawableId = preset.getIconResId();
                    // Dual-lens presets are drawn disabled in the disable colour unless the status
                    // is 0; others use their icon.
                    if (mDualLenStatus == 0
                            || !(preset instanceof PresetStore.AbsDualLensPreset)) {
                        Drawable iconImageDrawable = ImageUtil.getEffectIconDrawable(getContext(), drawableId);
                        holder.mainImage.setImageDrawable(iconImageDrawable);
                    } else {
                        if (holder.text != null) {
                            holder.text.setEnabled(false);
                        }
                        holder.mainImage.setImageResource(drawableId);
                        holder.mainImage.setColorFilter(CustSkinnable.getColor_Disable(getContext()), PorterDuff.Mode.MULTIPLY);
                    }
                } else {
                    // Presets without an icon show their tool thumbnail, or the pre-render
                    // thumbnail until that exists.
                    Bitmap iconImageBitmap = null;
                    if (mImageBufferController != null) {
                        iconImageBitmap = mImageBufferController.getTransformThumbnails(preset.getId());
                        if (iconImageBitmap == null) {
                            iconImageBitmap = mImageBufferController.getPreRenderThumbnail();
                        }
                    }
                    holder.mainImage.setImageBitmap(iconImageBitmap);
                }
                // Preset 8004's label is one sp smaller in Taiwan and China locales: a 42 px label
                // at scaledDensity 3 is 14 sp and becomes 13 sp.
                if (preset.getId() == 8004L) {
                    Locale locale = PhotoEnhancer.this.getResources().getConfiguration().locale;
                    if (locale.equals(Locale.TAIWAN) || locale.equals(Locale.CHINA)) {
                        float textSize = pixelsToSp(PhotoEnhancer.this, holder.text.getTextSize());
                        holder.text.setTextSize(textSize - 1.0f);
                    }
                }
            } else {
                holder.preset = null;
            }
            holder.id = (int) getItemId(position);
        }

        private float pixelsToSp(Context context, float px) {
            float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
            return px / scaledDensity;
        }
    }

    /**
     * Frame gallery adapter over preset group 1. Frame thumbnails are indexed from 1, so position
     * 0 reads frame thumbnail 1.
     */
    class FrameAdapter extends BaseImageTextAdapter {
        public FrameAdapter(Context context) {
            super(context);
        }

        @Override
        public int getCount() {
            return mPresetStore.getPresetById(1L).getCount();
        }

        @Override
        public Object getItem(int position) {
            return ((PresetGroup) mPresetStore.getPresetById(1L)).getPresetByPosition(position);
        }

        @Override
        public long getItemId(int position) {
            return ((PresetGroup) mPresetStore.getPresetById(1L)).getPresetByPosition(position).getId();
        }

        @Override
        protected void setContent(int position, BaseImageTextAdapter.ImageTextViewHolder holder) {
            Preset preset = ((PresetGroup) mPresetStore.getPresetById(1L)).getPresetByPosition(position);
            if (preset != null) {
                holder.preset = preset;
                holder.text.setText(preset.getNameResId());
                Bitmap iconImageBitmap = null;
                if (mImageBufferController != null) {
                    iconImageBitmap = mImageBufferController.getFrameThumbnails(position+1);
                    if (iconImageBitmap == null) {
                        iconImageBitmap = mImageBufferController.getPreRenderThumbnail();
                    }
                }
                holder.mainImage.setImageBitmap(iconImageBitmap);
                holder.focusRect.setVisibility(View.VISIBLE);
            } else {
                holder.preset = null;
            }
            holder.id = (int) getItemId(position);
        }
    }

    /**
     * Crop ratio adapter over group 5003 inside group 2; a missing group gives no items.
     */
    class CropAdapter extends BaseImageTextAdapter {
        public CropAdapter(Context context){
            super(context);
        }
        @Override
        public int getCount() {
            PresetGroup cropPresetGroup = (PresetGroup) mPresetStore.getPreset(
                    2L, 5003L);
            if (cropPresetGroup == null)
                return 0;
            else
                return cropPresetGroup.getCount();
        }

        @Override
        public Object getItem(int position) {
            PresetGroup cropPresetGroup = (PresetGroup) mPresetStore.getPreset(
                    2L, 5003L);
            if (cropPresetGroup == null)
                return null;
            else
                return cropPresetGroup.getPresetByPosition(position);
        }

        @Override
        public long getItemId(int position) {
            PresetGroup cropPresetGroup = (PresetGroup) mPresetStore.getPreset(
                    2L, 5003L);
            if (cropPresetGroup == null)
                return -1;
            else
                return cropPresetGroup.getPresetIdByPosition(position);
        }

        @Override
        protected void setContent(int position,
                com.htc.photoenhancer.widget.BaseImageTextAdapter.ImageTextViewHolder holder) {
            Preset preset = (Preset) getItem(position);
            if (preset != null) {
                holder.preset = preset;
                holder.text.setText(preset.getNameResId());
            } else {
                holder.preset = null;
            }
            holder.mainImage.setImageBitmap(mImageBufferController.getCropThumbnails(position));
            holder.focusRect.setVisibility(View.VISIBLE);
            holder.id = (int) getItemId(position);
        }
    }

    /**
     * Adapter over the copy of the custom filter being edited; it stays empty until setPreset
     * receives a PresetGroup.
     */
    class CustomFilterAdapter extends BaseTwoLineTextAdapter {
        private PresetGroup mPresetGroup;

        public CustomFilterAdapter(Context context) {
            super(context);
        }

        public int getPosition(long presetId) {
            return (mPresetGroup == null) ? 0 : mPresetGroup.getPosition(presetId);
        }

        public void setPreset(Preset preset){
            if (preset != null && preset instanceof PresetGroup){
                mPresetGroup = (PresetGroup) preset;
            }
        }

        public void remove(long presetId) {
            if (mPresetGroup != null) {
                mPresetGroup.removePresetById(getContext(), presetId);
            }
        }

        public void rearrange(long fromPresetId, long toPresetId) {
            if (mPresetGroup != null) {
                mPresetGroup.rearrange(getContext(), fromPresetId, toPresetId);
            }
        }

        /**
         * Adds a copy of the chosen filter from group 3001, so edits do not change the filter
         * stored in that group.
         */
        public void add(long presetId) {
            Preset preset = mPresetStore.getPreset(0L,
                    3001L);
            if (preset != null && preset instanceof PresetGroup) {
                PresetGroup presetGroup = (PresetGroup) preset;
                preset = presetGroup.getPresetById(presetId);
                if (preset != null) {
                    mPresetGroup.addPreset(preset.copy());
                }
            }
        }

        @Override
        public int getCount() {
            return (mPresetGroup == null) ? 0 : mPresetGroup.getCount();
        }

        @Override
        public Object getItem(int position) {
            Log.d(TAG, "FilterAdapter getItem, position = " + position);
            return (mPresetGroup == null) ? null : mPresetGroup.getPresetByPosition(position);
        }

        @Override
        public long getItemId(int position) {
            long l = -1;
            if (mPresetGroup != null) {
                Preset p = (Preset) getItem(position);
                if (p != null) {
                    l = p.getId();
                }
            }
            return l;
        }

        @Override
        protected void setContent(int position, BaseTwoLineTextAdapter.TwoLineTextViewHolder holder) {
            Preset preset = (Preset) getItem(position);
            String textValue = mCustomFilterFragment.getPresetDisplayValue(preset,
                    0);
            this.updateHolderValue(holder, preset.getId(), textValue);

            holder.secondaryText.setText(preset.getNameResId());
            holder.id = (int) preset.getId();
            holder.preset = preset;
        }

        /**
         * Updates only the visible item with that id; items off screen refresh in setContent.
         */
        public void updateValue(long presetId, String textValue) {
            int n = mTwoWayGalleryCustomFilter.getChildCount();
            for (int i = 0; i < n; i++) {
                View view = mTwoWayGalleryCustomFilter.getChildAt(i);
                if (view.getTag() != null && view.getTag() instanceof BaseTwoLineTextAdapter.TwoLineTextViewHolder) {
                    BaseTwoLineTextAdapter.TwoLineTextViewHolder holder = (BaseTwoLineTextAdapter.TwoLineTextViewHolder) view.getTag();
                    if (holder.getId() == presetId) {
                        updateHolderValue(holder, presetId, textValue);
                        return;
                    }
                }
            }
        }

        private void updateHolderValue(BaseTwoLineTextAdapter.TwoLineTextViewHolder holder, long presetId, String textValue) {
            holder.primaryText.setText(textValue);
        }
    }

    /**
     * Filter gallery over group 0; remove and rearrange change that group in place.
     */
    class FiltersAdapter extends BaseImageTextAdapter {
        public FiltersAdapter(Context context) {
            super(context);
        }

        public void remove(long presetId) {
            PresetGroup presetGroup = (PresetGroup) mPresetStore.getPresetById(0L);
            if (presetGroup != null) {
                presetGroup.removePresetById(getContext(), presetId);
            }
        }

        public void rearrange(long fromPresetId, long toPresetId) {
            PresetGroup presetGroup = (PresetGroup) mPresetStore.getPresetById(0L);
            if (presetGroup != null) {
                presetGroup.rearrange(getContext(), fromPresetId, toPresetId);
            }
        }

        @Override
        public int getCount() {
            return mPresetStore.getPresetById(0L).getCount();
        }

        @Override
        public Object getItem(int position) {
            return ((PresetGroup) mPresetStore.getPresetById(0L)).getPresetByPosition(position);
        }

        @Override
        public long getItemId(int position) {
            return ((PresetGroup) mPresetStore.getPresetById(0L)).getPresetByPosition(position).getId();
        }

        @Override
        protected void setContent(int position, BaseImageTextAdapter.ImageTextViewHolder holder) {
            Preset preset = (Preset) getItem(position);
            if (preset != null) {
                holder.preset = preset;
                if (preset.getNameResId() != -1) {
                    holder.text.setText(preset.getNameResId());
                } else {
                    holder.text.setText(preset.getName(getContext()));
                }
                Bitmap thumbnail = preset.getThumbnail();
                if (thumbnail == null) {
                    holder.mainImage.setImageBitmap(mImageBufferController.getPreRenderThumbnail());
                } else {
                    holder.mainImage.setImageBitmap(thumbnail);
                }

                if (preset.getId() == 3001L) {
                    // The add-custom item gets a black overlay at alpha 0x66, about 40%.
                    int colour = Color.argb(0x66, 0, 0, 0);
                    holder.customImage.setBackgroundColor(colour);
                    holder.customImage.setVisibility(View.VISIBLE);
                } else {
                    holder.customImage.setVisibility(View.INVISIBLE);
                }
                holder.focusRect.setVisibility(View.VISIBLE);
                holder.id = (int) getItemId(position);
                Log.d(TAG, "ImageAdapter holder.id = " + holder.id);
            } else {
                holder.preset = null;
            }
        }
    }

    /**
     * Second half of startup, run after presets load. It builds the adapters, dialog and morpho
     * engine and shows the controls. It then opens the editor of the checked drawer row, or the
     * print crop screen, registers the receivers and loads the full-size original.
     */
    private class InitTaskUIRunnable implements Runnable {
        @Override
        public void run() {
            initGalleryAdapters();
            initFooterButtonOnClickListeners();
            relayout(orientation);
            if (mMyDialog == null) {
                mMyDialog = new MyDialog(PhotoEnhancer.this, mPresetStore, handler);
                if (mIsPrintEdit) {
                    mMyDialog.setShareEnabled(false);
                }
            }
            mImageView.setClickable(true);
            mImageView.setOnClickListener(imageViewListener);
            if (mMorphoEngine == null) {
                mMorphoEngine = new MorphoEngine(PhotoEnhancer.this, mImageBufferController,
                        mRelativeLayout, handler, mImageView);
            }
            mGalleries.setVisibility(View.VISIBLE);
            mGalleryFooterGroup.requestFitSystemWindows();
            mToolBoxLayout.setVisibility(View.VISIBLE);
            if(!mIsPrintEdit){
                if(mAutoShowDrawer){
                    mSlidingMenu.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again when the post runs, since a tap or a sliding change in
                            // between cancels the auto-open.
                            if(mAutoShowDrawer && mSlidingMenu.isSlidingEnabled()){
                                mSlidingMenu.showMenu();
                            }
                        }
                    });
                }

                HtcListView listView = (HtcListView) mSlidingMenu.getMenu().findViewById(R.id.listview);
                int drawerIndex = listView.getCheckedItemPosition();
                Preset preset = getPresetFromDrawerPosition(drawerIndex);
                openEditor(preset);
            }else{
                mCurrentState.changeState(new PrintCropState());
            }
            if (mTipsHelp == null) {
                mTipsHelp = new TipsHelp(PhotoEnhancer.this);
            }
            registerReceiver();
            mEffectController.loadOriginalFile(mImageFile);
        }
    }

    /**
     * First half of startup. It loads presets, gives the beauty engine the buffers and creates the
     * crop engine once. It then enables effect preset 3 for burst or untrimmed Zoe images and
     * starts live-retouch pre-analysis for them.
     */
    private class InitTaskBackgroundRunable implements Runnable{
        @Override
        public void run() {
            mPresetStore.load(PhotoEnhancer.this);
            mBeautyEngine.setImageBufferController(mImageBufferController);

            if (mCropEngine == null) {
                mCropEngine = new CropEngine(PhotoEnhancer.this, handler,
                        (CropEngine.CropView) PhotoEnhancer.this.findViewById(R.id.crop_image),
                        mImageBufferController, PhotoEnhancer.this.getActionBar(), imageViewListener);
            }
            if (!mNewZoeImageFileHelper.identify()) {
                getBurstZoeImageArray();
            } else {
                if (!mNewZoeImageFileHelper.isTrimmedZoe()) {
                    mPresetStore.setEffectPresetEnabled(3, true);
                    mPresetStore.loadEffectGroupPreset(PhotoEnhancer.this);
                    handler.post(new Runnable() {
                        public void run() {
                            if (mEffectsAdapter != null) {
                                mEffectsAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    sendCameraBroadCast("com.htc.liveretouch.START_PREANALYSIS");
                }
            }
        }
    }
}
