/*
 * Runs a full-screen, swipeable viewer for one group of local media items, and leaves the
 * thumbnail strip's show/hide rule to each concrete subclass through showThumbnailList. Touches,
 * key presses, zoom, scroll and image-change callbacks from the FullFilmView listeners are not
 * handled where they arrive: they post message codes to the scene's handler, and onMessage applies
 * them later. The control bars and the thumbnail strip are linked by a pending auto-hide message
 * (20028), which several paths cancel and post again to restart or skip the timer. mSelectedItem
 * holds the current index and feeds the action bar's "n/total" title.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.RenderThread;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.fullfilmview.FullFilmViewPreparator;
import com.htc.sunny2.view.SView;
import com.htc.sunny2.widget.fullfilmview.ImageGetterPreparatorImpl;

public abstract class SceneLocalMediaGroupBase extends CollectionBaseScene<FullFilmView> {
    private final boolean DEBUG = Constants.DEBUG;
    protected ImageGetterPreparatorImpl mFullFilmViewPreparator = null;
    /**
     * Zero-based index of the image being shown; setPosition and onScrollStateIDLE update it.
     */
    protected int mSelectedItem;
    /**
     * While false, the secondary title is a single space instead of the "n/total" count.
     */
    protected boolean mIsBindAdapter = false;
    protected boolean mIsShowThumbListView = false;
    /**
     * Stays ORIENTATION_UNKNOWN until the first configuration change stores newConfig.orientation.
     */
    protected int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    /**
     * Hidden before any scene switch so the thumbnail strip does not stay visible during the
     * transition.
     */
    protected ViewGroup mHorizontalListViewParent = null;

    protected abstract void showThumbnailList(boolean isShow);

    /**
     * Runs on the UI thread from FullscreenZoomListener.onEnterImageIRT; its return value is
     * stored as that listener's previous index, so this version, which returns nIndexPrev, keeps
     * that index unchanged.
     */
    protected int onEnterImageIHT(int nIndexPrev, int nIndexNext) {
        if (DEBUG) {
            Log.d("SceneLocalMediaGroupBase", "[onEnterImageIHT]: begin");
        }
        return nIndexPrev;
    }

    @Override
    public void onNewAdapter(Bundle extras) {
        if(DEBUG) Log.d("SceneLocalMediaGroupBase", "[onNewAdapter] + ");
        super.onNewAdapter(extras);
        // The options menu is only invalidated when a scene control exists; a missing one is
        // logged and the rest of the method is skipped.
        onPostMessage(10020, null, 600);
        ISceneDisplayControl sceneControl = mSceneControl;
        if (sceneControl == null) {
            Log.w("SceneLocalMediaGroupBase", "[onNewAdapter]sceneControl is null");
            return;
        }
        sceneControl.invalidateOptionsMenuUponDataBind();
    }

    public boolean onEnableActionBarBackButton() {
        return true;
    }

    public boolean onBackPressed() {
        Log.d("SceneLocalMediaGroupBase", "onBackPressed");
        // When the image is zoomed in full screen, the first back press only unzooms and is
        // reported as handled. Otherwise back is left unhandled so the scene can leave.
        if (mMainView.isFullScreenAndZoomed()) {
            Log.d("SceneLocalMediaGroupBase", "onBackPressed 0");
            mMainView.unzoomCenter();
        } else {
            onPostBackPressed();
            return false;
        }
        return true;
    }

    protected void onPostBackPressed() {
        Log.d("SceneLocalMediaGroupBase", "onPostBackPressed");
        // Transition animation is turned off only when leaving from a non-full-screen view.
        boolean bIsFullScreen = mMainView.isFullScreen();
        if (!bIsFullScreen) {
            onDisableTransitionAnimation(true);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mOrientation = newConfig.orientation;
        // The layout changes with orientation, so the strip's last requested visibility is applied
        // again.
        showThumbnailList(mIsShowThumbListView);
        Log.d("SceneLocalMediaGroupBase", "[HTCAlbum][SceneLocalPhotoZoeFrames][onConfigurationChanged]: ...");
    }

    /**
     * Returns true for every code handled here; any other code is passed to the superclass and its
     * result is returned.
     */
    public boolean onMessage(Message message) {
        boolean handled = true;
        switch (message.what) {
        
        case 5023:
            gotoFullscreen();
            break;
        case 5021: // resume rendering
            // The render thread is resumed only once it reports ready, and the forced
            // rendering-disable window is cancelled first.
            RenderThread rt = mMainView.getRenderThread();
            if(rt != null && rt.isRenderThreadReady() ) {
                rt.cancelForceDisableRenderingBeforeTimeMillis();
                rt.resumeThread();
            }
            break;
        case 5022:
            gotoPrevious();
            break;
        case 20028: // auto-hide the on-screen bars
            hideControlBars();
            showThumbnailList(false);
            break;
        case 20040:
            showThumbnailList(true);
            break;
        case 20041:
            showThumbnailList(message.arg1==1);
            break;
        case 20045: // decode in extreme quality
            // The check is repeated on the handler side, so a queued request still needs a live
            // activity and a full-HD or larger screen.
            if((mSceneControl!=null) && (mSceneControl.activityReference()!=null)) {
                Context context = mSceneControl.activityReference().getApplicationContext();
                if (LayoutConstants.isFULLHDOrHigher(context)){
                    onDecodeExtremeQuality(message);
                }
            }
            break;
        case 20055: // show the on-screen bars with auto-hide
            if (isControlBarShowing()) {
                if(DEBUG) Log.d("SceneLocalMediaGroupBase", "[onMessage][REQUEST_SHOW_AUTOHIDE_ONSCREEN_BAR] ControlBar is showing, skip.");
            } else {
                // Restarts the auto-hide timer: a pending strip-show and the old auto-hide are
                // removed before a new auto-hide is posted with delay 5000, and then the bars are
                // shown.
                onRemoveMessage(20040);
                onRemoveMessage(20028);
                onPostMessage(20028, null, 5000);
                showControlBar(false);
            }
            break;
        case 20303: // scroll state changed
            onScrollStateChange(message);
            break;
        default:
            handled = super.onMessage(message);
            break;
        }
        return handled;
    }

    protected void gotoPrevious() {
        if (mSceneControl != null) {
            if (mHorizontalListViewParent != null) {
                mHorizontalListViewParent.setVisibility(View.GONE);
            }
            mSceneControl.gotoPreviousScene();
        }
    }

    protected void gotoFullscreen() {
        if (mSceneControl != null) {
            if (mHorizontalListViewParent != null) {
                mHorizontalListViewParent.setVisibility(View.GONE);
            }
            mSceneControl.gotoScene(null, "SceneLocalPhotoFullscreen", true);
        }
    }
    
    protected boolean isFileCachable() {
        return true;
    }
    
    public boolean enableProgressLoading() {
        return true;
    }

    /**
     * Returns null when there is no adapter. For example, with mSelectedItem 2 and 10 items in the
     * adapter, the title is "3/10".
     */
    public String onUpdateActionBarSecondaryTitle() {
        String countInfo = null;
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (adapter == null) {
            Log.w("SceneLocalMediaGroupBase", "[onUpdateActionBarSecondaryTitle]adapter is null");
            return countInfo;
        }
        if (mIsBindAdapter) {
            countInfo = (mSelectedItem+1) + "/" + adapter.getCount();
        } else {
            countInfo = " ";
        }
        return countInfo;
    }

    /**
     * Positions outside 0..count-1 are rejected with a log. For example, with 5 items, position 5
     * leaves the selection unchanged.
     */
    protected void setPosition(int position) {
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (adapter == null) {
            Log.w("SceneLocalMediaGroupBase", "[setPosition]adapter is null");
            return;
        }
        FullFilmView rootView = mMainView;
        if (rootView == null) {
            Log.w("SceneLocalMediaGroupBase", "[setPosition]mainView is null");
            return;
        }
        if (position < 0 || position >= adapter.getCount()) {
            Log.e("SceneLocalMediaGroupBase", "[setPosition]out of bound");
            return;
        }
        mSelectedItem = position;
        rootView.setSelection(mSelectedItem);
        ISceneDisplayControl sceneControl = mSceneControl;
        if (sceneControl != null) {
            sceneControl.invalidateOptionsMenu();
        }
    }

    /**
     * Maps gestures to bar visibility: the start of a zoom or leaving an image hides the bars and
     * the strip at once, and entering an image may start an extreme-quality decode.
     */
    protected class FullscreenZoomListener implements FullFilmView.IImagePanAndZoomListener {
        private int mIndex = -1;

        public void onPanBeginIRT() {
        }

        public void onPanEndIRT() {
        }

        public void onZoomBeginIRT(boolean isRecover) {
            // A recovering zoom does not hide the bars; only a zoom the user starts does.
            if (true != isRecover) {
                onRemoveMessage(20040);
                onPostMessage(20028, null, 0);
                Log.d("SceneLocalMediaGroupBase", "[HtcAlbum][FullscreenZoomListener][onZoomBeginIRT]:  ");
            }
        }

        public void onZoomEndIRT(boolean isRecover) {
        }

        public void onAlignBeginIRT() {
        }

        public void onAlignEndIRT() {
        }

        public void onImageBoundsUpdateIRT(int index, int l, int t, int r, int b, float zoomMuliti) {
        }

        public void onFlingBeginIRT() {
        }

        public void onFlingEndIRT() {
        }

        /**
         * The previous-index update is handed to the UI thread, and the rest of this method runs
         * on the calling thread. Nothing runs if the scene control or activity is missing or the
         * activity is finishing.
         */
        public void onEnterImageIRT(final int indexNext) {
            if (DEBUG) {
                Log.d("SceneLocalMediaGroupBase", "[onEnterImageIRT] + ");
            }
            ISceneDisplayControl sceneControl = mSceneControl;
            if (sceneControl != null) {
                Activity activity = sceneControl.activityReference();
                if (activity != null && !activity.isFinishing()) {
                    int nIndex = indexNext;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // mIndex is only written inside this Runnable, on the UI thread.
                            mIndex=onEnterImageIHT(mIndex, nIndex);
                        }
                    });
                    ImageGetterPreparatorImpl fullFilmViewPreparator = mFullFilmViewPreparator;
                    if (fullFilmViewPreparator != null && (fullFilmViewPreparator instanceof FullFilmViewPreparator)) {
                        ((FullFilmViewPreparator) fullFilmViewPreparator).resetStopHQDecodeSincePurge();
                    }
                    if (LayoutConstants.isFULLHDOrHigher(activity)){
                        // indexNext is posted as the message payload; onDecodeExtremeQuality
                        // compares it with the current selection before decoding.
                        onPostMessage(20045, indexNext, 0);
                    }
                    if (DEBUG) {
                        Log.d("SceneLocalMediaGroupBase", "[onEnterImageIRT] - ");
                    }
                }
            }

        }

        public void onLeaveImageIRT(int index, int indexNext) {
            onRemoveMessage(20040);
            onPostMessage(20028, null, 0);
        }
    }

    protected class OnKeyEventClickListener implements FullFilmView.OnKeyEventClickListener {
        public void handleKeyEventIHT(int keyCode) {
            // Only the D-pad up and down keys react, and only while the control bar is hidden.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // The pending 20041 is removed so a queued strip-visibility change cannot undo the
                // strip shown here.
                onRemoveMessage(20028);
                if (!isControlBarShowing()) {
                    Handler mH = getHandler();
                    if (mH != null) {
                        mH.removeMessages(20041);
                    }
                    showThumbnailList(true);
                    toggleControlBarsVisibility();
                }
            }
        }

        public void onKeyEventClickIRT(int keyCode, int index) {
        }
    }

    protected class ViewScrollStateChangedListener implements FullFilmView.OnScrollListener {
        public void onScrollStateChanged(FullFilmView view, int scrollState) {
            // The scroll state is handled on the scene handler: onScrollStateChange reads it back
            // from message.obj.
            onPostMessage(20303, scrollState, 0);
        }

        public void onScroll(FullFilmView view, int index) {
        }
    }

    /**
     * State 0 runs the idle handling and state 2 runs the scroll handling; other states do
     * nothing.
     */
    protected void onScrollStateChange(Message message) {
        int scrollState = ((Integer) message.obj).intValue();
        if (scrollState == 0) {
            onScrollStateIDLE();
        } else if (scrollState == 2) {
            onScrollStateScroll();
        }
    }

    protected void onScrollStateScroll() {
        if (DEBUG) {
            Log.d("SceneLocalMediaGroupBase", "[onScrollStateScroll] + ");
        }
        // Scrolling cancels a pending strip-show and hides the bars and the strip without delay.
        onRemoveMessage(20040);
        onPostMessage(20028, null, 0);
        if (DEBUG) {
            Log.d("SceneLocalMediaGroupBase", "[onScrollStateScroll] - ");
        }
    }

    protected void onScrollStateIDLE() {
        if (DEBUG) {
            Log.d("SceneLocalMediaGroupBase", "[onScrollStateIDLE] + ");
        }
        ISceneDisplayControl sceneControl = mSceneControl;
        if (sceneControl != null) {
            sceneControl.invalidateOptionsMenu();
        }
        // When scrolling stops, the selected index is read back from the view so the title and
        // menu match the image shown.
        FullFilmView uRoot = mMainView;
        if (uRoot != null) {
            int position = uRoot.getSelectedItemPosition();
            mSelectedItem = position;
        }
        if (DEBUG) {
            Log.d("SceneLocalMediaGroupBase", "[onScrollStateIDLE] - ");
        }
    }

    /**
     * Toggles the bars, then sends 20041 so the strip follows: the argument true (bars were
     * showing) sends arg1 0 and hides the strip, and false sends arg1 1 and shows it. Any earlier
     * 20041 still queued is removed first.
     */
    protected void showControlBar(boolean isControlBarShowing) {
        toggleControlBarsVisibility();
        Handler mH = getHandler();
        mH.removeMessages(20041);
        mH.sendMessage(mH.obtainMessage(20041, isControlBarShowing ? 0:1, 0));
    }

    /**
     * Always cancels the auto-hide. A call from options-menu preparation stops there, and any
     * other call toggles the bars based on whether they are showing now.
     */
    protected void doSimulateScreenTouched(int index, boolean isFromOnPrepareOptionsMenu) {
        onRemoveMessage(20028);
        if (!isFromOnPrepareOptionsMenu) {
            showControlBar(isControlBarShowing());
        }
    }

    protected class OnItemClickListener implements FullFilmView.OnItemClickListener {

        public void onItemClick(SView view, int index) {
            doSimulateScreenTouched(index, false);
        }

    }
    
    /**
     * A request is dropped unless its index still equals the selected position, so a decode for an
     * image already swiped past does not run. A failure from the preparator is only logged.
     */
    protected void onDecodeExtremeQuality(Message message){
        FullFilmView rootView = mMainView;
        ImageGetterPreparatorImpl fullFilmViewPreparator = mFullFilmViewPreparator;
        if (rootView != null && fullFilmViewPreparator != null ) {
            int index = (Integer)message.obj;
            if (index == rootView.getSelectedItemPosition()){
                boolean flag = fullFilmViewPreparator.setExtremeQualityItemIndex(index);
                if (!flag) {
                    Log.w("SceneLocalMediaGroupBase", "[onDecodeExtremeQuality] setExtremeQualityItemIndex fail.");
                }
            }
        }
    }

    protected boolean defaultControlBarOn() {
        return true;
    }

    public boolean enableFullScreen() {
        return true;
    }

    /**
     * Returns null when the scene control or its activity is missing.
     */
    public GalleryFooterBar onCreateFooterBar(int id) {
        Log.w("SceneLocalMediaGroupBase", "[onCreateFooterBar] + ");
        ISceneDisplayControl sceneControl = mSceneControl;
        if (sceneControl == null) {
            Log.w("SceneLocalMediaGroupBase", "[onCreateFooterBar]: sceneControl is null");
            return null;
        }
        Activity activity = sceneControl.activityReference();
        if (activity == null) {
            Log.w("SceneLocalMediaGroupBase", "[onCreateFooterBar]: activity is null");
            return null;
        }
        GalleryFooterBar mFooterBar = GalleryFooterBar.makeFooter(activity, 1);
        mFooterBar.setBackgroundStyleMode(8);
        return mFooterBar;
    }


    public boolean requestFooterBar() {
        return true;
    }

    @Override
    public int getEnvironmentRenderOrder() {
        return 5;
    }
    
    @Override
    protected int getDLNAOutputIndex() {
        // The DLNA output follows the image currently selected in the main view.
        return mMainView.getSelectedItemPosition();
    }

    public void onBubblePopped() {
        // Cancels a pending auto-hide so the bars stay on screen.
        getHandler().removeMessages(20028);
    }

    public void onDMRSelected(String uuid, String friendlyName, int deviceType) {
        // Only renderer types that DLNAHelper reports as supported switch the output device.
        if ( DLNAHelper.isSupportedDLNARenderer(deviceType))
            onDMRChanged(uuid);
    }
    
    @Override
    protected boolean isForwardActivityResultToDMC() {
        return true;
    }
}
