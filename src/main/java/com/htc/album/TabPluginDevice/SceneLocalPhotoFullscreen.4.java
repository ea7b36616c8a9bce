package com.htc.album.TabPluginDevice;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.TabPluginDevice.timeline.EditDate.EditDateActivity;
import com.htc.album.addons.SingleCollection;
import com.htc.album.helper.CameraFeatureManager;
import com.htc.album.helper.INfcSupport;
import com.htc.album.helper.MenuManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.ControlBarContainer;
import com.htc.album.modules.ui.widget.DrmFileNameBar;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.lib1.cc.widget.HtcImageButton;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.sunny2.fullfilmview.FullFilmView;

/**
 * Fullscreen film view over a local media collection. The action bar shows the album name and the
 * current position, the options menu depends on the selected media, and DRM media gets a file-name
 * bar.
 */
public class SceneLocalPhotoFullscreen extends CollectionBaseScene<FullFilmView> implements CameraFeatureManager.CameraFeatureQueryCallback, INfcSupport {
    private DrmFileNameBar mDrmFileNameBar;

    private boolean mDrmDecoded;
    private boolean mSkipHideControlBarFlow;
    private boolean mIsFromGridView;

    private int mStartupIndex;
    private int mOriginalDegree;

    private boolean mIsRotated;

    private GalleryMedia mRotateImage;

    private GalleryMedia mCompareGalleryMedia;

    /**
     * A null button only logs. Clickable and focusable always change together. A background
     * resource of 0 clears the background. A null listener leaves any existing listener in place.
     */
    private static void initContentTypeButton(HtcImageButton contentTypeButton, View.OnClickListener listener, boolean bBackgroundResource, boolean bColorOn,
            boolean bSetClickable, int contentTypeButtonImageResourceId) {
        if (null != contentTypeButton) {
            contentTypeButton.setClickable(bSetClickable);
            contentTypeButton.setFocusable(bSetClickable);
            contentTypeButton.setImageResource(contentTypeButtonImageResourceId);

            if (bBackgroundResource) {
                contentTypeButton.setBackgroundResource(CustSkinnable.getDrawable_GalleryBtnLeft());
            } else {
                contentTypeButton.setBackgroundResource(0);
            }

            if (null != listener) {
                contentTypeButton.setOnClickListener(listener);
            }

            contentTypeButton.setColorOn(bColorOn);
        } else {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreenView][initContentTypeButton] illegal parameters");
        }
    }

    @Override
    public String adapterIdentity() {
        return "MediaListAdapter";
    }

    /**
     * mStartupIndex is used once, then reset to -1; later calls follow the current selection. A
     * SingleCollection always yields null.
     */
    protected GalleryMedia getStartupImageForIndicator() {
        GalleryMedia startupImage = null;

        MediaListAdapter galleryAdapter = (MediaListAdapter) mAdapter;
        FullFilmView gallerySlot = (FullFilmView) mMainView;

        if (galleryAdapter != null && gallerySlot != null) {
            if (!(galleryAdapter.getCollection() instanceof SingleCollection)) {
                if (mStartupIndex != -1) {
                    startupImage = galleryAdapter.getItem(mStartupIndex);
                    mStartupIndex = -1;
                } else {
                    startupImage = galleryAdapter.getItem(gallerySlot.getSelectedItemPosition());
                }
            }
        }
        return startupImage;
    }

    @Override
    protected boolean defaultControlBarOn() {
        return false;
    }

    @Override
    public boolean enableFullScreen() {
        return true;
    }

    /**
     * mSkipHideControlBarFlow suppresses exactly one hide and is cleared here, so the next
     * fullscreen entry hides the bars again.
     */
    @Override
    public final void onEnterFullscreenMode() {
        if (null != actionBar() && null != mControlBarMgr) {
            if (mSkipHideControlBarFlow) {
                mSkipHideControlBarFlow = false;
            } else {
                mControlBarMgr.hideControlBars();
            }
        }
    }

    /**
     * Show drm file name bar.
     *
     * @param bIsShow status of drm file name bar.
     * @param bForce if true, the bar is hidden even when it would otherwise stay visible.
     */
    private void showDrmFileNameBar(final boolean bIsShow, final boolean bForce) {
        // Posted rather than run directly, so creation and visibility changes happen on the
        // handler's thread after the current call returns.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                doShowDrmFileNameBar(bIsShow, bForce);
            }
        });
    }

    /**
     * The bar is created once and reused. Layout params are set before addView so the first attach
     * already has the right rules. If controlView() is null, the bar is created but never
     * attached, and later calls do not retry, since the field is no longer null.
     */
    private void doShowDrmFileNameBar(boolean bIsShow, boolean bForce) {
        if (null == mDrmFileNameBar) {
            if (null == mSceneControl) {
                return;
            }

            Activity curActivity = mSceneControl.activityReference();
            if (null == curActivity) {
                return;
            }

            mDrmFileNameBar = new DrmFileNameBar(3, curActivity,
                    R.layout.specific_gallery_onscreen_bar_drm);

            final ImageView topDiv = (ImageView) mDrmFileNameBar.getView(R.id.onscreen_bar_drm_top_divider);
            if (topDiv != null) {
                topDiv.setBackgroundResource(R.drawable.common_b_div);
            }

            final ViewGroup parent = mSceneControl.controlView();
            if (null != parent) {
                updateDrmFileNameBarLayoutParams(curActivity.getResources().getConfiguration());
                parent.addView(mDrmFileNameBar.getRootView(), mDrmFileNameBar.getLayoutParams());
            }
        }

        if (mDrmFileNameBar == null || mAdapter == null) {
            return;
        }

        final GalleryMedia mediaAtCurrentIndex = ((MediaListAdapter) mAdapter).getItem(((FullFilmView) mMainView).getSelectedItemPosition());
        // Showing is unconditional for DRM media. Hiding happens only when the content is decoded,
        // the DRM type is 1 (treated here as forward-locked), or the caller forces it; otherwise
        // the bar stays visible.
        if (mediaAtCurrentIndex != null && mediaAtCurrentIndex.isDrm()) {
            if (bIsShow) {
                mDrmFileNameBar.setVisibility(View.VISIBLE);
            } else {
                boolean isForwardLockedFile = false;
                // The cast relies on isDrm() media being ImageManager.DrmMedia.
                final ImageManager.DrmMedia drmMediaAt = (ImageManager.DrmMedia) mediaAtCurrentIndex;
                if (drmMediaAt.getDrmType() == 1) {
                    isForwardLockedFile = true;
                }

                if (mDrmDecoded || isForwardLockedFile || bForce) {
                    mDrmFileNameBar.setVisibility(View.GONE);
                }
            }
        } else {
            // No DRM media at the current index, so hide the DRM file name bar.
            mDrmFileNameBar.setVisibility(View.GONE);
        }
    }

    /**
     * Anchors the DRM bar relative to the footer. Portrait keeps the footer at the bottom unless
     * displayMode is 1; other orientations move it aside for displayMode 0 or 1. Example:
     * landscape with displayMode 0 puts the bar LEFT_OF the footer, aligned to the parent bottom.
     */
    private void updateDrmFileNameBarLayoutParams(Configuration configuration) {
        if (mDrmFileNameBar != null && configuration != null) {
            ControlBarContainer footer = getFooterContainer();
            if (footer == null) {
                return;
            }

            GalleryFooterBar<?> footerBar = getFooterBar();
            if (footerBar == null) {
                return;
            }

            boolean isFooterBarInTheBottom = true;

            final int displayMode = footerBar.getDisplayMode();
            final int orientation = configuration.orientation;

            try {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (displayMode == 1) {
                        isFooterBarInTheBottom = false;
                    }
                } else {
                    if (displayMode == 0 || displayMode == 1) {
                        isFooterBarInTheBottom = false;
                    }
                }

                RelativeLayout.LayoutParams lp = mDrmFileNameBar.getLayoutParams();

                // Both rule sets are written every time. A RelativeLayout rule set to anchor 0 is
                // cleared, which keeps a rule from the previous orientation from sticking.
                if (isFooterBarInTheBottom) {
                    lp.addRule(RelativeLayout.ABOVE, footer.getId());
                    lp.addRule(RelativeLayout.LEFT_OF, 0);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                } else {
                    lp.addRule(RelativeLayout.ABOVE, 0);
                    lp.addRule(RelativeLayout.LEFT_OF, footer.getId());
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }
            } catch (Exception e) {
                Log.w("SceneLocalPhotoFullscreen", "[updateDrmFileNameBarLayoutParams] exception: " + e);
            }
        }
    }

    @Override
    public String onUpdateActionBarTitle() {
        String strTitle = null;
        MediaListAdapter albumAdapter = (MediaListAdapter) mAdapter;
        if (null == albumAdapter) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullScreen][onUpdateActionBarTitle]adapter is null");
        } else {
            GalleryCollection collection = ((MediaListAdapter) mAdapter).getCollection();
            if (collection != null) {
                strTitle = collection.getDisplayName();
            }
        }
        return strTitle;
    }

    @Override
    public String onUpdateActionBarSecondaryTitle() {
        String strTitle = null;
        MediaListAdapter albumAdapter = (MediaListAdapter) mAdapter;
        if (null == albumAdapter) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullScreen][onUpdateActionBarSecondaryTitle]adapter is null");
        } else {
            GalleryCollection collection = ((MediaListAdapter) mAdapter).getCollection();
            if (collection != null) {
                // The selected position is zero-based. Example: position 0 of 12 photos shows
                // "1/12".
                strTitle = ((FullFilmView) mMainView).getSelectedItemPosition() + 1 + "/" + collection.getPhotoCount();
            }
        }
        return strTitle;
    }

    @Override
    public boolean onEnableActionBarBackButton() {
        return true;
    }

    /**
     * The adapter is unlocked before leaving, so the previous scene does not inherit the lock.
     */
    @Override
    public boolean onActionBackPressedOverride() {
        unlockAdapterIHT();
        onBack();
        return true;
    }

    /**
     * The menu is cleared after super, so only items added here remain. The DRM bar's text is
     * refreshed each time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();

        if (!(((MediaListAdapter) mAdapter).getCollection() instanceof SingleCollection)) {
            if (CustFeatureItem.enableChinaSenseCustomization()) {
                onPreparePhoneOptionsMenuForChinaSense(menu);
            } else {
                onPreparePhoneOptionsMenu(menu);
            }
        }

        if (null != mDrmFileNameBar && null != mAdapter && null != mMainView) {
            final GalleryMedia mediaAtCurrentIndex = ((MediaListAdapter) mAdapter)
                    .getItem(((FullFilmView) mMainView).getSelectedItemPosition());
            if (null != mediaAtCurrentIndex && mediaAtCurrentIndex.isDrm()) {

                final String strDrmTitle = mediaAtCurrentIndex.getDisplayName();
                mDrmFileNameBar.setText(R.id.onscreen_bar_drm_txt_1x1, strDrmTitle);
            }
        }

        return false;
    }

    /**
     * This variant offers only the camera item, but still records the current media so selection
     * handling can resolve it.
     */
    private void onPreparePhoneOptionsMenuForChinaSense(Menu menu) {
        if (null == mSceneControl || null == mSceneControl.activityReference()) {
            Log.e("SceneLocalPhotoFullscreen", "[onPreparePhoneOptionsMenuForChinaSense]can't get context");
            return;
        }

        Activity activity = mSceneControl.activityReference();
        activity.getApplicationContext();
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (null == adapter) {
            Log.e("SceneLocalPhotoFullscreen", "[onPreparePhoneOptionsMenuForChinaSense]can't get adapter");
            return;
        }

        int pos = ((FullFilmView) mMainView).getSelectedItemPosition();
        GalleryMedia image = adapter.getItem(pos);
        if (null == image) {
            Log.e("SceneLocalPhotoFullscreen", "[onPreparePhoneOptionsMenuForChinaSense]can't get image at index " + pos);
            return;
        }

        synchronized (mCompareGalleryMedia) {
            mCompareGalleryMedia.update(image);
        }

        {
            // Camera button
            MenuItem item = menu.add(Menu.NONE, 3, 0, R.string.header_bar_camera);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(CustSkinnable.getDrawable_Camera_Dark_Rest());
            }
        }

        if (image.isCorrupted()) {
        }
    }

    protected void onPreparePhoneOptionsMenu(Menu menu) {
        if (null == mSceneControl || null == mSceneControl.activityReference()) {
            Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onPreparePhoneOptionsMenu]can't get context");
            return;
        }

        Activity activity = mSceneControl.activityReference();
        Context context = activity.getApplicationContext();
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (null == adapter) {
            Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onPreparePhoneOptionsMenu]can't get adapter");
            return;
        }

        int pos = ((FullFilmView) mMainView).getSelectedItemPosition();
        GalleryMedia image = adapter.getItem(pos);
        if (null == image) {
            Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onPreparePhoneOptionsMenu]can't get image at index " + pos);
            return;
        }

        // WMV DRM media is never offered for sharing, even when it reports itself as sharable.
        boolean isWMDrm = "video/x-wmv-drm".equals(image.getMimeType());
        boolean isSharable = (image.isSharable() && !isWMDrm);
        if (isSharable) {
            {
                MenuItem item = menu.add(Menu.NONE, 1, 0, R.string.footer_bar_share);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(CustSkinnable.getDrawable_Share_Dark_Rest());
                }
            }

        }

        {   // Camera button
            MenuItem item = menu.add(Menu.NONE, 3, 0, R.string.header_bar_camera);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(CustSkinnable.getDrawable_Camera_Dark_Rest());
            }
        }

        // Corrupted media gets only share and camera.
        if (image.isCorrupted()) {
            // a corrupted file gets no further items
        } else {
            GalleryCollection collection = adapter.getCollection();
            if (null == collection) {
                return;
            }

            // Record the media this menu is built for, so onOptionsItemSelected can find it again
            // by identity rather than by position.
            synchronized (mCompareGalleryMedia) {
                mCompareGalleryMedia.update(image);
            }

            // Each set bit in exclusion hides one item; items are added only while their bit is
            // clear.
            int exclusion = makeMoreMenuExclusion(image, collection, context);

            // For still images this and the check below are complementary: with 0x1 clear, media
            // output is added here when 0x40000 is set and below when it is clear. So images
            // always get it, but videos get it only when 0x40000 is set.
            if (0 == (exclusion & 0x1) && 0 != (exclusion & 0x40000)) {
                DLNAHelper.addMediaOutputButton(context, menu);
            }

            boolean canSetFavorite = MenuManager.canSetFavorite(image, collection);
            if (canSetFavorite) {
                menu.add(Menu.NONE, 28, 0, R.string.gallery_menu_my_favorite);
            }

            // Set-as applies only to still images that are not Zoe.
            if (!image.isVideo() && 0 == (exclusion & 0x4) && !image.isZoe()) {
                menu.add(Menu.NONE, 7, 0, R.string.footer_bar_setas);
            }

            if (0 == (exclusion & 0x1000000)) {
                menu.add(Menu.NONE, 71, 0, R.string.gallery_menu_add_to_album);
            }

            if (0 == (exclusion & 0x20000000)) {
                menu.add(Menu.NONE, 101, 0, R.string.gallery_menu_add_tags);
            }

            if (image.supportVisualSearch(context)) {
                menu.add(Menu.NONE, 91, 0, R.string.gallery_menu_visual_search);
            }

            if (collection.supportEditDate()) {
                if (0 == (exclusion & 0x10000000)) {
                    menu.add(Menu.NONE, 98, 0, R.string.gallery_edit_date);
                }
            }

            if (image.isVideo()) {
                if (0 == (exclusion & 0x100000)) {
                    menu.add(Menu.NONE, 62, 0, R.string.gallery_comm_va_move_to);
                }
                if (0 == (exclusion & 0x200000)) {
                    menu.add(Menu.NONE, 63, 0, R.string.menu_copy_to);
                }
                // Unlike the image branch, videos also need stored coordinates before map is
                // offered.
                if (0 == (exclusion & 0x400) && image.hasLatLong()) {
                    menu.add(Menu.NONE, 27, 0, R.string.footer_bar_show_on_map);
                }
                if (0 == (exclusion & 0x40)) {
                    menu.add(Menu.NONE, 11, 0, R.string.footer_bar_details);
                }
            } else {
                if (0 == (exclusion & 0x100000)) {
                    menu.add(Menu.NONE, 62, 0, R.string.gallery_comm_va_move_to);
                }
                if (0 == (exclusion & 0x200000)) {
                    menu.add(Menu.NONE, 63, 0, R.string.menu_copy_to);
                }

                // Print shares the 0x40000 bit with media output, so excluding one excludes both
                // in this branch.
                if (0 == (exclusion & 0x40000)) {
                    if (0 == (exclusion & 0x1)) {
                        DLNAHelper.addMediaOutputButton(context, menu);
                    }
                    menu.add(Menu.NONE, 18, 0, R.string.gallery_menu_google_cloud_print);
                }

                if (0 == (exclusion & 0x400)) {
                    menu.add(Menu.NONE, 27, 0, R.string.footer_bar_show_on_map);
                }
                if (0 == (exclusion & 0x20)) {
                    menu.add(Menu.NONE, 103, 0, R.string.meun_rotate);
                }
                if (0 == (exclusion & 0x80)) {
                    menu.add(Menu.NONE, 12, 0, R.string.footer_bar_protection_info);
                }
                if (0 == (exclusion & 0x40)) {
                    menu.add(Menu.NONE, 11, 0, R.string.footer_bar_details);
                }

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (null == mSceneControl) {
            if (Constants.DEBUG) {
                Log.w("SceneLocalPhotoFullscreen", "[onOptionsItemSelected] can't get SceneControl");
            }
            return false;
        }

        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            if (Constants.DEBUG) {
                Log.w("SceneLocalPhotoFullscreen", "[onOptionsItemSelected] can't get activity");
            }
            return false;
        }

        // Per the log, lifecycle state 7 is treated as destroyed, so no action runs then.
        if (activity.isFinishing() || mSceneControl.activityLifeCycle() == 7) {
            if (Constants.DEBUG) {
                Log.w("SceneLocalPhotoFullscreen", "[onOptionsItemSelected] the activity is Finishing or destroyed");
            }
            return false;
        }

        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (null == mMainView || null == adapter) {
            return false;
        }

        // The menu may have been built before the list changed, so look up the media recorded in
        // mCompareGalleryMedia; if it is still found (index > -1), that index replaces the
        // selected position, so the action hits the item the menu was prepared for.
        int pos = ((FullFilmView) mMainView).getSelectedItemPosition();
        GalleryMedia image = adapter.getItem(pos);
        synchronized (mCompareGalleryMedia) {
            int posAfterUpdate = adapter.getMediaIndex(mCompareGalleryMedia);
            if (posAfterUpdate > -1) {
                pos = posAfterUpdate;
                image = adapter.getItem(pos);
            }
        }

        if (null == image) {
            Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onOptionsItemSelected]can't get image at index " + pos);
            return false;
        }

        // Items in group 12345 are consumed here without running any action.
        if (item.getGroupId() == 12345) {
            Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onOptionsItemSelected] should use share via activity");
            return true;
        }

        switch (item.getItemId()) {
        case 1:
            onShare(activity, image);
            break;

        case 3:
            onCamera();
            break;

        case 28:
            onHighlight(pos, image);
            break;

        // Move and copy report their own result instead of the default true.
        case 62:
            return onMove(pos, image);

        case 63:
            return onCopy(pos, image);

        case 101:
            onAddTag(image, activity);
            break;

        case 91:
            AlbumLauncher.gotoVisualSearch(activity, image.getUri());
            break;

        case 98:
            // 5225 is the request code for the edit-date launch.
            EditDateActivity.launch(activity, adapter.getCollection(), image, false, 5225);
            break;

        case 71:
            // This assumes the adapter's collection is an AlbumCollection.
            startVirtualOperation(10001, (AlbumCollection) adapter.getCollection(), image);
            break;

        case 27:
            onShowOnMap(pos, image);
            break;

        case 7:
            onSetAs(pos, image);
            break;

        case 18:
            onPrint(pos, image);
            break;

        case 12:
            onProtectionInfo(pos, image);
            break;

        case 11:
            onDetails(pos, image);
            break;

        case 78:
            onMediaOutput();
            break;

        default:
            break;
        }

        return true;
    }

    /**
     * Restores the original degree only when id is a valid adapter index. The rotate state is
     * cleared in every case, so a failed reset is not retried.
     */
    private void resetRotateDegree(int id) {
        if (mIsRotated) {
            MediaListAdapter adapter = (MediaListAdapter) mAdapter;
            if (null != adapter && id >= 0 && id < adapter.getCount()) {
                updateMainViewAndAdapterForImageRotate(adapter, mOriginalDegree, id, false);
            } else {
                Log.d("SceneLocalPhotoFullscreen", "[resetRotateDegree] fail to reset rotate, id=" + id + " adapter=" + adapter);
            }

            mIsRotated = false;
            mOriginalDegree = 0;
            mRotateImage = null;
        }
    }

    /**
     * Animation is kept only when the thumbnail scene exists, that is, when this scene was entered
     * from the grid. Pending message 20028 is dropped on every call.
     */
    @Override
    public boolean onPrepareAnimation(int nAnimState) {
        boolean bResult = super.onPrepareAnimation(nAnimState);

        mIsFromGridView = mSceneControl.isSceneExist(getThumbnailSceneId());
        if (!mIsFromGridView) {
            bResult = false;
        }

        if (Constants.DEBUG) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onPrepareAnimation]2: " + sceneIdentity() + " : " + bResult);
        }
        onRemoveMessage(20028);
        return bResult;
    }
}
