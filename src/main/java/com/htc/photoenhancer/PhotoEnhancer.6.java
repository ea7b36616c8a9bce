package com.htc.photoenhancer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.util.ActionBarUtil;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.SlidingMenu;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.photoenhancer.Effect.EffectController;
import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.Effect.PresetGroup;
import com.htc.photoenhancer.drawer.DrawerCreator;
import com.htc.photoenhancer.drawer.DrawerListAdapter;
import com.htc.photoenhancer.drawer.DrawerListData;
import com.htc.photoenhancer.imagefile.ImageFile;
import com.htc.photoenhancer.recentlyused.RecentlyUsed;
import com.htc.photoenhancer.utility.PresetStore;
import com.htc.photoenhancer.utility.SystemUiController;
import com.htc.photoenhancer.widget.TwoWayGallery;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PhotoEnhancer extends BaseActivity {
    private static final String TAG = PhotoEnhancer.class.getName();
    boolean mIsPrintEdit;
    private RecentlyUsed mRecentlyUsed;
    private ImageBufferController mImageBufferController;
    private boolean mAutoShowDrawer;
    private SystemUiController mSystemUiController;
    private HtcProgressDialog myProgressDialog;
    private boolean mIsDualLensInited = false;
    private TwoWayGallery mTwoWayGalleryFilters = null;
    private EffectController mEffectController = null;
    private SlidingMenu mSlidingMenu;
    private int mInitDrawerIndex = -1;
    private int nSaveType = 0;
    private ActionBarContainer mActionContainer = null;
    private ActionBarItemView mDrawerButton = null;
    private ActionBarText mActionTitleView = null;
    private ActionBarItemView mActionItemSave = null;
    private ActionBarContainer mEditmodeContainer = null;
    private ActionBarText mEditActionTitleView = null;
    private TipsHelp mTipsHelp = null;
    private int mInitEditMode = 0;
    private PresetStore mPresetStore = new PresetStore();;
    private ViewGroup mGalleryFooterGroup;
    private ImageFile mImageFile = null;
    private DefaultState mDefaultState = new DefaultState();
    private State mCurrentState = null;
    View.OnClickListener actionBarBackUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private void onSaveSuccess(final String mDstFilePath) {
        Log.d (TAG, "handler_save_success");
        // Print-edit returns RESULT_OK with the incoming intent and finishes at once: no toast, no
        // media scan, no database update.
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

                    // The first runnable holds the provider and database updates. The second sets
                    // the result, resets the effect and acts on nSaveType, which needs the scanned
                    // uri.
                    mEffectController.runRunnable(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<Uri> uriList = new ArrayList<Uri>();
                            uriList.add(uri);
                            MediaManager.cloneSources(getBaseContext(), mImageFile.getUri(), uriList, null);

                            // This branch runs only when the output overwrote the source file. The
                            // existing provider row for the source is then patched (size,
                            // orientation, thumbnails, dimensions) rather than relying on the scan
                            // alone.
                            if (mDstFilePath.equals(mImageFile.getFilePath())) {
                                try {
                                    ContentResolver cr = getContentResolver();
                                    // If the Content Resolver is not found, do no proceed.
                                    if (cr != null) {
                                        ContentValues values = new ContentValues();
                                        File newDstF = new File(mDstFilePath);
                                        // A missing file stores a size of 1, not 0, so the row
                                        // still gets a nonzero size.
                                        long newDstFSize = newDstF.exists() ? newDstF.length() : 1;
                                        values.put(MediaStore.Images.Media.SIZE, newDstFSize);

                                        cr.update(mImageFile.getUri(), values, null, null);

                                        // Force the stored orientation to zero.
                                        PEUtils.updateOrientation(PhotoEnhancer.this,mImageFile.getUri(), 0);

                                        // Delete thumbnail
                                        // uri is a MediaManager uri, so convert it to a MediaProvider one.
                                        Uri androidUri = MediaManager.convertURI_MMPtoMP(uri);
                                        // The thumbnail rows are keyed by the provider id, so the
                                        // id comes from the converted uri and not the scanned one.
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
                            // An album caller receives the uri as the intent action plus a
                            // "filePath" extra. Other callers receive it as the intent data.
                            if (PEUtils.isCalledByHtcAlbum(PhotoEnhancer.this)) {
                                setResult(Activity.RESULT_OK, new Intent().setAction(uri.toString()).putExtras(bundle));
                            } else {
                                setResult(Activity.RESULT_OK, new Intent().setData(uri));
                            }

                            // Reset the effect to noChange.
                            resetToNoChange();

                            // Flags are tested in this order and only the first match acts: 8
                            // shares the new uri, 1 finishes, 0x10 goes to the landing page. The
                            // save button sets 3, so bit 1 finishes the activity after a plain
                            // save.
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

    private void onSaveFail() {
        dismissProgressDialog();

        String message = getResources().
                getString(R.string.gif_save_file_fail);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        // Same flag order as on success, minus the share bit, so a failed save never opens
        // sharing.
        if ((nSaveType & 1) != 0) {
            finish();
        } else if ((nSaveType & 0x10) != 0) {
            navigateToLandingPage();
        }
    }

    private void saveTempFile() {
        if (mImageFile.getFilePath() == null) {
            Log.e(TAG, "MENUITEM_SAVE: filePath is null");
        } else if (!PEUtils.checkStorageFullWithToast(this, mImageFile.getFilePath())) {
            // Show progress dialog when saving
            myProgressDialog.show();
            mEffectController.saveTempOriginalFile(this, mImageFile);
        }
    }

    private void setGalleryDividerVisibliity(int visibility) {
    }

    private void initializeDrawer(final ActionBarContainer actionContainer) {
        mSlidingMenu = DrawerCreator.createFullscreen(this, actionContainer);
        // In print-edit the drawer button is hidden and no drawer listeners or initial selection
        // are set up.
        if (mIsPrintEdit) {
            mDrawerButton.setVisibility(View.GONE);
        } else {
            HtcListView listView = (HtcListView) mSlidingMenu.getMenu().findViewById(R.id.listview);
            listView.setOnItemClickListener(new OnDrawerItemClickListener());

            mSlidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
                @Override
                public void onOpen() {
                    // Any manual open cancels the automatic drawer, and reveals the controls if
                    // they were hidden.
                    mAutoShowDrawer = false;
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
            // Auto-show is decided from the validity of the index passed in, before a fallback
            // index replaces it below.
            mAutoShowDrawer = isAutoShowDrawer(getIntent(), drawerIndexOk);
            if (!drawerIndexOk) {
                DrawerListData.Item category = getInitialCategory(getIntent());
                // Can be -1 when the chosen category is not in the adapter.
                mInitDrawerIndex = findDrawerItem(listView.getAdapter(), category);
            }
            listView.setItemChecked(mInitDrawerIndex, true);
        }
    }

    private boolean isAutoShowDrawer(Intent intent, boolean drawerIndexOk) {
        // Callers that turn off show_category or give an initial edit mode open their edit directly.
        return !drawerIndexOk
                && !"com.htc.camera".equals(intent.getStringExtra("com_htc_photoenhancer_key_caller_package"))
                && intent.getBooleanExtra("com_htc_photoenhancer_key_show_category", true)
                && mInitEditMode == 0;
    }

    private DrawerListData.Item getInitialCategory(Intent intent) {
        // Modes 1, 3 and 5 map to a category. Mode 0 and unknown modes fall back to the same rule:
        // basic edits when redirect is false, otherwise effects only if dual lens is initialised.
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

    private TwoWayGallery createTwoWayGallery() {
        TwoWayGallery twoWayGallery = new TwoWayGallery(this);
        // The source params are copied into a new object, so the new gallery takes the same
        // RelativeLayout placement without sharing params with mTwoWayGalleryFilters. That view
        // must already carry RelativeLayout params.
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
     * Preset 9 must be a PresetGroup. It is cleared first so reloading replaces the list instead
     * of appending duplicates.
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
     * Maps a drawer position to a preset id: 9 recently used, 6 basic edits, 7 photo booth, 5
     * effects, 8 touch up. Any other item, such as home, gives null.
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
     * An index is accepted only if it is in range, is not the home item and is enabled.
     */
    private boolean validateDrawerIndex(ListAdapter adapter, int drawerIndex) {
        return (drawerIndex >= 0 && drawerIndex < adapter.getCount())
                && DrawerListData.Item.HOME.ordinal() != adapter.getItemId(drawerIndex) // Don't accept home item
                && adapter.isEnabled(drawerIndex); // Don't accept disabled item
    }

    public void navigateToLandingPage() {
        Intent intent = new Intent();
        intent.setClass(this, LandingPage.class);
        // CLEAR_TOP drops any activities above an existing LandingPage. finish() then removes this
        // activity too.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Matches on item id compared with the enum ordinal. Returns -1 when nothing matches.
     */
    private int findDrawerItem(ListAdapter adapter, DrawerListData.Item drawerItemId) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == drawerItemId.ordinal()) {
                return i;
            }
        }
        return -1;
    }

    private class OnDrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Closing the drawer comes first. Each follow-up action is deferred to its onClosed
            // listener so it runs after the close animation.
            mSlidingMenu.showContent();
            if (id == DrawerListData.Item.HOME.ordinal()) {
                // Home is consumed by the current state's back handling when it returns true. The
                // drawer check is then put back on the current index instead of leaving.
                if (mCurrentState.onBackKeyPressed()) {
                    restoreCheckedItemOnClosed(parent);
                } else {
                    navigateToLandingPageOnClosed();
                }
            } else {
                // Drawer choices are ignored while still in the default state.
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
                    // The listener removes itself so it fires only for this one close.
                    mSlidingMenu.setOnClosedListener(null);
                    navigateToLandingPage();
                }
            });
        }

        private void openEditorByPresetOnClosed(final Preset preset) {
            final View viewToHide = mGalleryFooterGroup;
            // The footer stays hidden until the drawer has closed and the editor is opened.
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
        // Save starts disabled and the surrounding code must enable it.
        mActionItemSave.setEnabled(false);
        mActionItemSave.setContentDescription(getResources().getString(R.string.enhancer_comm_va_save)); //TalkBack
        mActionItemSave.setFocusable(false);
        mActionItemSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

    public void setTitle(int primaryResId, int secondaryResId) {
        mActionTitleView.setPrimaryText(primaryResId);
        // A secondary id of 0 hides the secondary line.
        if (secondaryResId == 0) {
            mActionTitleView.setSecondaryVisibility(View.GONE);
        } else {
            mActionTitleView.setSecondaryVisibility(View.VISIBLE);
            mActionTitleView.setSecondaryText(secondaryResId);
        }
    }

    /**
     * Both values are cast to String, so callers must pass String instances. An empty or null
     * secondary hides the secondary line.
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
     * Every status handed out by get() is kept, so setDirty marks all of them at once. New
     * statuses start dirty.
     */
    private static class ThumbnailStatusList {
        private ArrayList<ThumbnailStatus> mList = new ArrayList<ThumbnailStatus>();

        public ThumbnailStatus get() {
            ThumbnailStatus status = new ThumbnailStatus();
            mList.add(status);
            return status;
        }

        public void setDirty(boolean isDirty) {
            for (ThumbnailStatus status: mList) {
                if (status != null) {
                    status.setDirty(isDirty);
                }
            }
        }
    }

    /**
     * The activity is held weakly so the thread does not keep it alive. If it was collected before
     * run(), nothing is deleted.
     */
    public static class DeleteCacheThread extends Thread {
        private WeakReference<Activity> mActivity;
        public DeleteCacheThread(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void run() {
            Activity activity = mActivity.get();
            if (activity != null) {
                try {
                    File f = new File(PEUtils.getCachePath(activity));
                    // Only an existing directory is cleared. The cache directory itself is removed
                    // as well.
                    if (f != null && f.isDirectory()) {
                        deleteDir(f);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Depth-first: children are deleted before their parent, and the first failure stops the
         * walk, leaving the remaining entries in place. A plain file skips the loop and is deleted
         * directly.
         */
        private static boolean deleteDir(File dir) {
            if (dir != null && dir.isDirectory()) {
                String[] children = dir.list();
                for (int i=0; i<children.length; i++) {
                    Log.d("JJ", "delete dir children: " + children[i]);
                    boolean success = deleteDir(new File(dir, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }
            // Delete self
            Log.d("JJ", "delete dir");
            return dir.delete();
        }
    }
}
