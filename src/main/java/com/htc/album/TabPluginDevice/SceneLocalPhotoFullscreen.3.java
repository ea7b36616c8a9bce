package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.addons.SingleCollection;
import com.htc.album.helper.CameraFeatureManager;
import com.htc.album.helper.INfcSupport;
import com.htc.album.helper.MenuManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.lib1.cc.widget.HtcImageButton;
import com.htc.lib1.mediamanager.Collection;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.RenderThread;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.fullfilmview.FullFilmView;

/**
 * Full-screen viewer scene for local photos on a FullFilmView. It handles back navigation (scene
 * switch or activity finish) and the overlay button that marks burst, Zoe, dual-lens, raw and
 * slow-motion items.
 */
public class SceneLocalPhotoFullscreen extends CollectionBaseScene<FullFilmView>
    implements CameraFeatureManager.CameraFeatureQueryCallback,INfcSupport {


    private ViewGroup mContentTypeIndicator = null;
    private HtcImageButton mContentTypeButton1;

    @Override
    public void notifyDataChangedAt(int index) {
        if(null!=mMainView){
            // The cached thumbnail texture for this index is dropped before the base class handles
            // the change, so the new data is not drawn with the old texture.
            mMainView.onThumbnailTextureExpired(index);
        }
        super.notifyDataChangedAt(index);
    }

    @Override
    public boolean onBackPressed() {
        unlockAdapterIHT();
        if(mMainView == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onBackPressed] mMainView is null");
            return false;
        }
        RenderThread renderthread = mMainView.getRenderThread();
        if(renderthread != null){
            // Any pending forced rendering stop is cancelled so the view keeps drawing during the
            // unzoom or exit that follows.
            renderthread.cancelForceDisableRenderingBeforeTimeMillis();
        }
        // While zoomed, back only unzooms and a second back leaves. The press is consumed either
        // way; false is returned only when there is no main view.
        if(mMainView.isFullScreenAndZoomed()){
            mMainView.unzoomCenter();
        }else{
            onPostBackPressed(true);
        }
        return true;
    }

    protected void onPostBackPressed( boolean isBackKey ) {
        if(mSceneControl == null)  {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onPostBackPressed] mSceneControl is null");
            return;
        }

        Activity activity = mSceneControl.activityReference();
        if(activity == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onPostBackPressed] activity is null");
            return;
        }

        String action = null;
        Intent orgIntent = mSceneControl.activityIntent();
        if (orgIntent != null)
            action = orgIntent.getAction();

        boolean bIsFullScreen = mMainView.isFullScreen();
        if (!bIsFullScreen) {
            // Outside full screen, the scene transition animation is turned off before leaving.
            onDisableTransitionAnimation(true);
        }

        onLastViewItemUpdate();

        int nBackStackCount = mSceneControl.mfragmentReference().getFragmentManager().getBackStackEntryCount();
        int nSceneCount = mSceneControl.getSceneCount();
        boolean bIsFromCamera = "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action);


        // This is the only scene and the only back-stack entry, so the activity finishes without
        // setting a result.
        if(1 == nSceneCount && 1 == nBackStackCount) {
            if (Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onPostBackPressed]: exit 1");
            activity.finish();
        } else {
            Intent intent = new Intent();
            // The scene was opened from the camera as the single scene. A result is set only for a
            // restored activity, telling the caller to finish too.
            if(bIsFromCamera && 1 == nSceneCount) {
                    if (Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onPostBackPressed]: exit 2");
                if (orgIntent != null && orgIntent.getBooleanExtra("restore_is_activity_restore", false) == true) {
                    Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onPostBackPressed]: activity is restore");
                    intent.setAction(action);
                    intent.putExtra("restore_finish_activity", true);
                    activity.setResult(Activity.RESULT_OK, intent);
                }
                activity.finish();
            } else {
                if (Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onPostBackPressed]: " + nSceneCount + " : " + nBackStackCount);

                // Special handling to sync FullScreen last status when go back
                if(null!= orgIntent) onLastViewItemSyncIntent(orgIntent, intent);

                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        }
    }

    protected String getThumbnailSceneId() {
        return "SceneLocalPhotoThumbnail2D";

    }

    /**
     * A collection type starting with "collection_timeline" goes back to the timeline thumbnails.
     * A null or other type keeps the default scene.
     */
    protected String getThumbnailSceneId(String type) {
        String sceneId = getThumbnailSceneId();
        if (type != null && type.startsWith("collection_timeline")) {
            sceneId = "TimelineThumbnail2D";
        }
        return sceneId;
    }

    public void onBack() {
        if(mMainView == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onBack] mMainView is null");
        } else {
            RenderThread renderthread = mMainView.getRenderThread();
            if(renderthread != null){
                renderthread.cancelForceDisableRenderingBeforeTimeMillis();
            }
        }
        onPostBack();
    }

    protected void onPostBack() {
        onLastViewItemUpdate();
        if(mSceneControl == null) return;

        String action = null;
        Intent intent = mSceneControl.activityIntent();
        if(intent != null)
            action = intent.getAction();

        // For camera and folder launches, back switches to a thumbnail scene inside this activity
        // instead of finishing it. The bundle stays null, and the default scene is used, when
        // there is no adapter or collection.
        if("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action) || "com.htc.album.action.VIEW_FOLDER".equals(action) ) {
            Bundle bundle = null;
            String sceneId = getThumbnailSceneId();
            if(mAdapter != null) {
                // mAdapter is assumed to be a MediaListAdapter here.
                GalleryCollection gcoll = ((MediaListAdapter)mAdapter).getCollection();
                Collection coll = null;
                if (gcoll != null) {
                    coll = gcoll.getData();
                }
                if(coll != null) {
                    Log.d2("SceneLocalPhotoFullscreen", "Put collection for ui plugin");
                    bundle = new Bundle();
                    bundle.putParcelable("collection_data", coll);
                    // The position is turned 1-based. The intro animation runs only in landscape
                    // for the first five items: selected index 4 gives 5 and animates, index 5
                    // gives 6 and does not.
                    int first = mMainView.getSelectedItemPosition() + 1;
                    if(getOldOrientation() == Configuration.ORIENTATION_LANDSCAPE && first<=5) {
                        bundle.putBoolean("start_intro_animation", true);
                    } else {
                        bundle.putBoolean("start_intro_animation", false);
                    }
                    sceneId = getThumbnailSceneId(coll.getCollectionType());
                }
            }
            gotoFragment(bundle, sceneId, true);

            return;
        }

        Intent result = new Intent();

        if(intent != null)
            onLastViewItemSyncIntent(intent, result);

        mSceneControl.activityReference().setResult(Activity.RESULT_OK, result);
        mSceneControl.activityReference().finish();
    }

    /**
     * 20042 is posted to show and 20043 to hide. The opposite pending message is removed first, so
     * only the latest request takes effect.
     */
    private void showContentTypeIndicator(boolean bIsShow) {
        int toBeRemovedMessage, toBePostedMessage;
        if (bIsShow) {
            toBeRemovedMessage = 20043;
            toBePostedMessage = 20042;
        } else {
            toBeRemovedMessage = 20042;
            toBePostedMessage = 20043;
        }
        // cancel the pending opposite request
        onRemoveMessage(toBeRemovedMessage);

        // post the requested one
        onPostMessage(toBePostedMessage, null, 0);
    }

    private void updateLayoutParams(RelativeLayout.LayoutParams layoutParams, int orientation) {
        if(layoutParams == null) return;
        View footer = getFooterContainer();
        if(footer == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][updateLayoutParams]footer is null");
            return;
        }
        GalleryFooterBar<?> footerBar = getFooterBar();
        if(footerBar == null) return;
        int footerDisplayMode = footerBar.getDisplayMode();
        // Portrait footer mode 1, and landscape modes 0 and 1, are treated as not at the bottom.
        // The indicator then aligns to the parent bottom instead of sitting above the footer.
        // addRule with 0 clears that rule.
        boolean isFooterBarInTheBotttom = true;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait
            isFooterBarInTheBotttom = !(footerDisplayMode == 1);
        } else {
            // Landscape
           isFooterBarInTheBotttom = !(footerDisplayMode == 0 || footerDisplayMode == 1);
        }
        if(isFooterBarInTheBotttom) {
            layoutParams.addRule(RelativeLayout.ABOVE, footer.getId());
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        } else {
            layoutParams.addRule(RelativeLayout.ABOVE, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
    }

    /**
     * Falls back to portrait when the control, activity, resources or configuration is missing.
     */
    private int getConfigurationOrientation() {
        int orientation = Configuration.ORIENTATION_PORTRAIT;
        if(mSceneControl == null) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getConfigurationOrientation] mSceneControl is null ");
            return orientation;
        }
        Activity activity = mSceneControl.activityReference();
        if(activity == null) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getConfigurationOrientation] activity is null ");
            return orientation;
        }
        Resources resources = activity.getResources();
        if(resources == null) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getConfigurationOrientation] resources is null ");
            return orientation;
        }
        Configuration config = resources.getConfiguration();
        if(config == null) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getConfigurationOrientation] configuration is null ");
            return orientation;
        }
        orientation = config.orientation;
        return orientation;
    }


    // in UI thread
    private void showContentTypeIndicator_inUIThread(boolean bIsShow) {
        GalleryMedia img = getStartupImageForIndicator();
        showContentTypeIndicator_inUIThread(bIsShow, img);
    }

    private View.OnClickListener mBurstOnClickListener;
    private View.OnClickListener mZoePhotoOnClickListener;
    private View.OnClickListener mDuoLensPhotoOnClickListener;
    private CameraFeatureManager mCameraFeatureManager;


    private void showContentTypeIndicator_inUIThread(boolean bIsShow, GalleryMedia img) {
        // A hide request with no indicator yet created does nothing, so the layout is never
        // inflated just to be hidden.
        if (!bIsShow && null == mContentTypeIndicator) return;

        boolean bIsContPhto = false;
        boolean bIsSlowMoto = false;
        boolean bIsZoePhoto = false;
        boolean bIsSelfiePhoto = false;
        boolean bIsRawPhoto = false;
        boolean bIsDualLensPhoto = false;

        // A null item always forces a hide.
        if(null == img){
            bIsShow = false;
        }else{
            bIsContPhto = img.isBurstPhoto();
            bIsSlowMoto = img.isSlowMotion();
            bIsZoePhoto = img.isZoe();
            bIsSelfiePhoto = img.isSelfie();
            bIsRawPhoto = img.isRawShot();
            bIsDualLensPhoto = img.isDualLens();
        }

        // This decides whether the indicator shows. The flags above only pick the icon and the
        // click action.
        if(!needToshowContentTypeIndicator(img)){
            bIsShow = false;
        }

        ISceneDisplayControl sceneControl = mSceneControl;
        ViewGroup controlView = mContentTypeIndicator;
        //must initIndicatorLayout before we call updateLayoutParams and set visibility
        if(bIsShow && controlView == null)  {
            controlView = initIndicatorLayout(sceneControl);
            mContentTypeIndicator = controlView;
            if(controlView!=null){
                mContentTypeButton1 = (HtcImageButton) controlView.findViewById(R.id.fullscreen_button);
            }
        }


        boolean needBackgroundResource = true;
        boolean isBtnClickable = true;
        boolean needColorOn = false;
        int btnImageResId = 0;
        HtcImageButton contentTypeButton1 = mContentTypeButton1;

        View.OnClickListener viewOnClickListener = null;

        // Order sets priority when an item has several types: burst or selfie, then Zoe, then dual
        // lens, then raw, then slow motion. Selfie shares the burst action. Each listener is
        // created once and reused.
        if ( (bIsContPhto || bIsSelfiePhoto)) {
            if (null == mBurstOnClickListener){
                mBurstOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The indicator is hidden right after switching, so it does not stay over
                        // the new view.
                        switchToContinuousShot();
                        if (mContentTypeIndicator != null) {
                            mContentTypeIndicator.setVisibility(View.GONE);
                        }
                    }
                };
            }

            viewOnClickListener = mBurstOnClickListener;
            btnImageResId = R.drawable.icon_btn_expand_dark_l;
        } else if (bIsZoePhoto){

            if (null == mZoePhotoOnClickListener){
                mZoePhotoOnClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        switchToZoe();
                        if (mContentTypeIndicator != null) {
                            mContentTypeIndicator.setVisibility(View.GONE);
                        }
                    }
                };
            }

            viewOnClickListener = mZoePhotoOnClickListener;
            btnImageResId = R.drawable.icon_btn_expand_dark_l;
        } else if (bIsDualLensPhoto) {
            if (null == mDuoLensPhotoOnClickListener) {
                mDuoLensPhotoOnClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        launchDuoLensEditor();
                        if (mContentTypeIndicator != null) {
                            mContentTypeIndicator.setVisibility(View.GONE);
                        }
                    }
                };
            }

            viewOnClickListener = mDuoLensPhotoOnClickListener;

            btnImageResId = R.drawable.icon_btn_duo_cam_dark_l;
        } else if (bIsRawPhoto) {
            // Raw and slow-motion items get a plain badge: no background, not clickable, no
            // listener.
            needBackgroundResource = false;
            isBtnClickable = false;
            btnImageResId = R.drawable.icon_indicator_raw_xl;
        } else if (bIsSlowMoto){
            needBackgroundResource = false;
            isBtnClickable = false;
            btnImageResId = R.drawable.icon_indicator_slow_motion_xl;
        }


        // When no type matches, the button is set up with image id 0 and no listener.
        if(bIsShow){
            initContentTypeButton( contentTypeButton1, viewOnClickListener, needBackgroundResource, needColorOn,
                                    isBtnClickable, btnImageResId);
        }
        if(controlView!=null){
            updateLayoutParams((RelativeLayout.LayoutParams)controlView.getLayoutParams(), getConfigurationOrientation());
        }

        if (controlView != null) {
            if (true == bIsShow) {
                controlView.setVisibility(View.VISIBLE);
                showControlView(bIsShow);
            } else {
                controlView.setVisibility(View.GONE);
                // The control view is hidden with the indicator only when the control bar is
                // already hidden and the scene asks for this.
                if(!isControlBarShowing() && shouldHideControlViewWhileHidingControlBars()){
                    showControlView(bIsShow);
                }
            }
        }

    }

    private boolean needToshowContentTypeIndicator(GalleryMedia img) {
        if (null == img) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreenView][needToshowIndicator] img is null ");
            return false;
        }
        // Dual-lens items count only when the camera feature manager exists and reports the
        // duo-lens mode switch.
        if (img.isContinuousPhotoCover()
                || img.isSlowMotion()
                || img.isZoe()
                || img.isRawShot()
                || ((img.isDualLens()) && (null != mCameraFeatureManager) && mCameraFeatureManager.isCameraModeSwitchDuoLens())) {
            return true;
        }
        return false;
    }


    /**
     * Inflates the indicator into the scene's control view. It returns null if the control,
     * activity, root or inflater is missing.
     */
    private ViewGroup initIndicatorLayout(ISceneDisplayControl sceneDisplayControl){
        if (null == sceneDisplayControl){
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreenView][initIndicatorLayout] illegal parameters");
            return null;
        }

        ViewGroup controlView = null;

        final ISceneDisplayControl sceneControl = sceneDisplayControl;
        final ViewGroup root = sceneControl.controlView();
        final Activity activityRef = sceneControl.activityReference();

        if(activityRef == null || root == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreenView][initIndicatorLayout] activityRef or root is null ");
            return null;
        }
        LayoutInflater inflater = activityRef.getLayoutInflater();
        if(inflater == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreenView][initIndicatorLayout] inflater is null ");
            return null;
        }
        //inflate layout
        controlView = (ViewGroup) inflater.inflate(R.layout.specific_gallery_fullscreen_content_type_indicator, root, false);

        //modify width/height
        int indicatorWidth = LayoutConstants.getContinuousShotIndicatorWidth(activityRef);
        // The button is square, with both sides taken from the continuous-shot indicator width.
        int indicatorHeight = indicatorWidth;
        HtcImageButton indicatorButton1 = (HtcImageButton) controlView.findViewById(R.id.fullscreen_button);
        if(indicatorButton1 != null){
            ViewGroup.LayoutParams indicatorButtonParam = indicatorButton1.getLayoutParams();
            if(indicatorButtonParam!=null){
                indicatorButtonParam.width = indicatorWidth;
                indicatorButtonParam.height = indicatorHeight;
            }
        }

        //add to root
        root.addView(controlView);

        return controlView;

    }

    /**
     * Does nothing when the indicator is null or not attached to a ViewGroup.
     */
    private void removeContentTypeIndicatorViewFromParent(ViewGroup indicator) {
        if(indicator != null ){
            ViewParent parent = indicator.getParent();
            if(parent instanceof ViewGroup){
                ((ViewGroup)parent).removeView(indicator);
            }
        }
    }

    private void launchPanoramaViewer(){
        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launchPanoramaViewer] + ");

        // Each precondition failure only logs and returns.
        if(mSceneControl == null || mMainView == null || mAdapter == null) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launchPanoramaViewer] illegal parameter ! ");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if(activity == null) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launchPanoramaViewer] activity is null! ");
            return;
        }

        int indexContentTypeShowing = mMainView.getSelectedItemPosition();
        GalleryMedia img = ((MediaListAdapter)mAdapter).getItem(indexContentTypeShowing);
        if(img != null&&img.isPanoramaPlus()){
            boolean enableFrameCapture = true;
            GalleryCollection coll = ((MediaListAdapter)mAdapter).getCollection();
            // Frame capture is turned off when the item is shown in a SingleCollection.
            if(coll instanceof SingleCollection){
                enableFrameCapture = false;
            }
            MenuManager.launchPanoramaViewer(activity, img, enableFrameCapture);

        }else{
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launchPanoramaViewer] image is null or image is not isPanoramaPlus ");
            return;
        }
        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launchPanoramaViewer] -");

    }

    private void launch3DMacroViewer(){
        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launch3DMacroViewer] + ");

        if(mSceneControl == null || mMainView == null || mAdapter == null) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launch3DMacroViewer] illegal parameter ! ");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if(activity == null) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launch3DMacroViewer] activity is null! ");
            return;
        }

        // Uses the item at the current selection, like the panorama launcher.
        int indexContentTypeShowing = mMainView.getSelectedItemPosition();
        GalleryMedia img = ((MediaListAdapter)mAdapter).getItem(indexContentTypeShowing);
        if(img != null&&img.is3DMacro()){
            MenuManager.launch3DMacroViewer(activity, img);

        }else{
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launch3DMacroViewer] image is null or image is not is3DMacro ");
            return;
        }
        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launch3DMacroViewer] -");

    }

    /**
     * Only ever shows the indicator, and only for a dual-lens item while the view is not zoomed or
     * the control bar is showing. It never hides it. With no main view, only the control bar state
     * counts.
     */
    private void invalidateDuoLensIndicator(){
        GalleryMedia img = getStartupImageForIndicator();
        boolean bIsDualLensPhoto = false;
        if(null != img){
            bIsDualLensPhoto = img.isDualLens();
        }

        if(null != img && bIsDualLensPhoto){
            boolean controlBarShowing = (null != mMainView && !mMainView.isFullScreenAndZoomed())
                                            || isControlBarShowing();
            if(controlBarShowing){
                showContentTypeIndicator_inUIThread(true, img);
            }

        }
    }

}
