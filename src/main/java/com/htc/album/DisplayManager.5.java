package com.htc.album;
import android.graphics.Bitmap;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.htc.album.onlineAlbum.OnlinePhotosAdapter;
import com.htc.album.onlineItem.CachePhoto;
import com.htc.album.util.AlbumLayoutInterface;
import com.htc.album.widget.AlbumAdapterView;

/**
 *  A class that manage all kinds of different gallery layouts,
 *  includes Grid, Filmstrip and FullSCreen.
 *
 */
public class DisplayManager
implements
        View.OnClickListener,
        OnMenuCallback {

    public int mPreviousLayoutState;
    private MyGallery mGallery;// Gallery menu table
    private MyTableView mGridView;// Table grid view table
    AlbumLayoutInterface mTable;
    private LinearLayout mMainView;
    private RelativeLayout mParentView;
    private LinearLayout mConfirmBar;// Confirm bar
    public FullScreenView mFullScreen;
    private LinearLayout mTitle;// Title bar layout
    private TextView mTitleText;// Folder name
    private TextView mTitleIndicator;// Current position / total picture
    private RelativeLayout mGridTitleBar;
    private LinearLayout mMenuBar;// Menu bar
    /** Indicate all kinds of different layouts */
    public int currentLayout;// 20 filmstrip, 40 full screen
    private Animation filmEntryAni;
    private MenuManager mMenuManager;
    private CustomizationCommandBar mCustomizationCommandBar;
    private MainActivity mActivity;// Main Activity
    private int lastPos;
    /**
     * True from the start to the end of the filmstrip entry animations.
     */
    private boolean animationPlaying;
    /**
     * This flag is static, so it is shared by every DisplayManager. It suppresses counter updates
     * in the filmstrip.
     */
    public static boolean isDeleteModeFlag = false;

    private boolean backFromInnerActivity = false;

    private DrmManager.OnRenewRightListener mRenewRightListener;

    /**
     * Set the Context Menu for Local IImage
     */
    private void setupContextMenuForLocalImage(ContextMenu menu,
            ContextMenu.ContextMenuInfo menuInfo,
            ImageManager.IImage image, final int position) {
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][setupContextMenuForLocalImage]: Begin");
        if (image == null)
        {
            return;
        }
        // Thumbnail work and prefetching are paused while the menu is open. The filmstrip's
        // scroll-end and selection callbacks turn them back on.
        if (mActivity.mAdapter instanceof LocalPhotosAdapter)
        {
            ((LocalPhotosAdapter) mActivity.mAdapter).setThumbWorkerEnable(false);
        }
        mActivity.mAdapter.setPrefetchEnable(false);

        // Precondition: the adapter is a LocalPhotosAdapter. Any other adapter makes this cast
        // throw ClassCastException.
        LocalPhotosAdapter adapter = (LocalPhotosAdapter) mActivity.mAdapter;
        // A fresh view, built with no recycled view, serves as the source view when opening full
        // screen.
        final View child = adapter.getView(position, null, null);

        menu.setHeaderTitle(image.getDisplayName());
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = true;
                switch (item.getItemId()) {

                // Click "Play Slideshow"
                case R.id.menu_slideshow:
                    // The position is stored before returning false, because false leaves the item
                    // to the activity's own menu handling.
                    mActivity.mCurrentPosition = position;
                    return false;

                case R.id.menu_view_full:
                    startToView(position, child);
                    break;

                case R.id.menu_settings:
                    return false;

                default:
                    handled = false;
                    break;
                }
                // Ids not handled here fall through to MenuManager together with the pressed
                // position.
                if (!handled)
                {
                    handled = mMenuManager.onMenuSelected(item.getItemId(), position);
                }
                return handled;
            }

        };

        mMenuManager.createLocalIImageMenu(
                menu,
                adapter.getImageList(),
                position,
                mActivity.folderType,
                false,
                false,
                256,
                listener);

        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][setupContextMenuForLocalImage]: End");
    }

    /**
     * Set the Context menu for Online Photo
     */
    private void setupContextMenuForOnlinePhoto(ContextMenu menu,
            ContextMenu.ContextMenuInfo menuInfo,
            CachePhoto photo, final int position) {
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][setupContextMenuForOnlinePhoto]: Begin");
        if (photo == null)
        {
            return;
        }
        OnlinePhotosAdapter adapter = (OnlinePhotosAdapter) mActivity.mAdapter;
        final View child = adapter.getView(position, null, null);

        // Online photos are titled by their id.
        menu.setHeaderTitle(photo.getId());
        final CachePhoto targetPhoto = photo;
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = true;
                int nMenuID = item.getItemId();
                switch (nMenuID) {
                case R.id.menu_view_full:
                    startToView(position, child);
                    break;
                case R.id.menu_send_photo_link_by_email:
                case R.id.menu_comments:
                    mMenuManager.doMenuAction(nMenuID, targetPhoto);
                    break;
                default:
                    handled = false;
                    break;
                }
                if (!handled)
                {
                    handled = mMenuManager.onMenuSelected(item.getItemId(), position);
                }
                return handled;
            }
        };

        // Unhandled ids again fall through to MenuManager with the position.
        mMenuManager.createOnlinePhotoMenu(menu, adapter.getPhotos(), position,
        		4096,
                listener, 1);

        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][setupContextMenuForOnlinePhoto]: End");
    }

    private boolean ForceGalleryBeFocused() {
        if (mGallery == null) {
            return false;
        }

        // In touch mode a view can only take focus if it is focusable in touch mode. Returns false
        // when there is no gallery or focus is refused.
        if (mGallery.isInTouchMode()) {
            mGallery.setFocusableInTouchMode(true);
        } else {
            mGallery.setFocusable(true);
        }

        return mGallery.requestFocus();
    }

    public void changeToFilmstrip() {
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][changeToFilmstrip]: Begin");
        DrmManager.registerRenewRightListener(mRenewRightListener);
        MainActivity.sStopCBBitmap = false;
        mActivity.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
        // Reset MenuBar
        setupMenuBar(true);
        // This runs before currentLayout becomes 20, so the checks below against 40 mean the
        // layout being left was full screen.
        savePreviousLayoutState();

        // While this flag is set, the selection callback leaves the counter untouched, so it is
        // cleared on entering the filmstrip.
        isDeleteModeFlag = false;

        currentLayout = 20;
        mMainView.setVisibility(View.VISIBLE);
        if (mGridView != null) {
            mGridView.setVisibility(View.GONE);
        }

        if (mGallery != null) {
            mGallery.setVisibility(View.VISIBLE);
        }

        mTable = mGallery;// mTable Gallery menu table

        if (mTable != null) {
            lastPos = mActivity.mCurrentPosition;
            // coming back from full screen
            if (mPreviousLayoutState == 40
                    && mFullScreen != null) {
                mParentView.removeView(mFullScreen);
                lastPos = mFullScreen.getCurrPosition();
                mActivity.mCurrentPosition = lastPos;
                mFullScreen = null;
            }
            if (Constants.SCREEN_PORTRATE) {
                mTitle.setPadding(0, LayoutConstants.TITLE_PADDING_PORT,
                        0, 0);
                mTitle.setOrientation(LinearLayout.VERTICAL);
                mTitle.setGravity(Gravity.CENTER);
                mTable.setPadding(0,
                        LayoutConstants.TABLE_PADDING_PORT, 0, 0);
            } else {
                mTitle.setPadding(0, LayoutConstants.TITLE_PADDING_LAND,
                        0, 0);
                mTitle.setOrientation(LinearLayout.HORIZONTAL);
                mTitle.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                mTable.setPadding(0,
                        LayoutConstants.TABLE_PADDING_LAND, 0, 0);
            }
            mTable.invalidate();

            Window win = mActivity.getWindow();
            // The filmstrip shows the status bar, unlike full screen.
            win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // put before setChildLayoutFlag
            mActivity.mAdapter.setDefaultMaxHeight();
            mActivity.mAdapter.setChildLayoutFlag(20, 13);
            mTable.setVisibility(View.VISIBLE);

            mMenuBar.setVisibility(View.VISIBLE);
            mCustomizationCommandBar.doCustomize();
            mConfirmBar.setVisibility(View.GONE);

            mTitleText.setVisibility(View.VISIBLE);
            mTitleIndicator.setVisibility(View.VISIBLE);
            mTitle.setVisibility(View.VISIBLE);
            mGridTitleBar.setVisibility(View.GONE);
            // set title
            if (Constants.SCREEN_PORTRATE) {
                mTitle.setOrientation(LinearLayout.VERTICAL);
            } else {
                mTitle.setOrientation(LinearLayout.HORIZONTAL);
            }

            mTitleText.setText(checkFolderName(
                    mActivity.folderName, mTitleText, 0));
            int count = mActivity.mAdapter.getCount();
            // The counter is 1-based, e.g. index 4 of 12 shows 5 and 12. An empty list clears the
            // text instead of showing a position of zero.
            if (count > 0) {
                mTitleIndicator.setText(String.format(
                                mActivity
                                        .getString(R.string.tiltle_counter_with_slash),
                                mActivity.mCurrentPosition_backup + 1,
                                count));
            } else {
                mTitleIndicator.setText("");
            }
            if (Constants.CAPTURE_PREVIEW) {
                mMainView.setVisibility(View.INVISIBLE);
                mTitleText.setVisibility(View.INVISIBLE);
                mTitleIndicator.setVisibility(View.INVISIBLE);
            }
            // set the gallery to new images
            mTable.setAdapter(mActivity.mAdapter);
            if (mActivity.mAdapter instanceof OnlinePhotosAdapter) {
                ((OnlinePhotosAdapter) mActivity.mAdapter)
                        .setThumbCallback(true);
            }
            mTable.setNumColumns(1);
            mTable.setHorizontalSpacing(LayoutConstants
                    .getFilmstripPhotoSpacing());

            mTable.setOnItemSelectedListener(new AlbumAdapterView.OnItemSelectedListener() {
                /** Indicate the current selected view position*/
                int lastIndex = -1;

                /**
                 * Callback method to be invoked when an item in this
                 * AdapterView has been selected.
                 */
                @Override
                public void onItemSelected(AlbumAdapterView<?> parent,
                        View view, int position, long id) {
                    Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onItemSelected]: 1: " + position);
                    if (mTable != null
                            && mActivity.mAdapter != null
                            && mTable.getWidth() == mActivity.mScreenW) {
                        mActivity.mCurrentPosition = mTable
                                .getCenterChildPosition();
                        // Prefetch and touch run once per new position, not on repeated callbacks
                        // for the same item.
                        if (lastIndex != mActivity.mCurrentPosition) {
                            lastIndex = mActivity.mCurrentPosition;
                            mActivity.mAdapter.setPrefetchEnable(true);
                            mActivity.mAdapter.touch(lastIndex);
                        }
                    }

                    if (mActivity.mAdapter != null
                            && !(isDeleteModeFlag)) {
                        int count = mActivity.mAdapter.getCount();
                        if (count > 0) {
                            mTitleIndicator.setText(String.format(
                                            mActivity
                                                    .getString(R.string.tiltle_counter_with_slash),
                                            mActivity.mCurrentPosition + 1,
                                            count));
                        } else {
                            mTitleIndicator.setText("");
                        }
                    }
                }

                /**
                 * Callback method to be invoked when the selection
                 * disappears from this view.
                 */
                @Override
                public void onNothingSelected(AlbumAdapterView<?> parent) {
                }

                /** Notification that the scroll state has changed.
                 * @param parent reference to the AlbumAdapterView
                 *        that this listener is attached.
                 * @param scrollEnd whether the AlbumAdapterView has scrolled into a slot
                 */
                @Override
                public void onScrollStateChanged(
                        AlbumAdapterView<?> parent, boolean scrollEnd) {
                    // Caching in the prefetcher and the local thumbnail worker run only while the
                    // strip is at rest. Scrolling switches both off.
                    if (scrollEnd && mActivity.mAdapter != null) {
                        mActivity.mAdapter.onScrollEnd();
                    }
                    Constants.MAKE_CACHE_IN_PREFETCHER = scrollEnd;
                    if (mActivity.mAdapter instanceof LocalPhotosAdapter) {
                        ((LocalPhotosAdapter) mActivity.mAdapter).setThumbWorkerEnable(scrollEnd);
                    }
                    // Once scrolling ends, the gallery takes focus back so key input keeps going
                    // to it.
                    if (scrollEnd) {
                        ForceGalleryBeFocused();
                    }
                }
            });

            setContextMenuOnTable();

            mTable.setOnItemClickListener(new AlbumAdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AlbumAdapterView<?> parent, View view,
                        int position, long id) {
                    Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onItemClick]: " + position);
                    // Clicks do nothing while currentLayout is 25.
                    if (currentLayout != 25) {
                        displayContent(position, view);
                    }
                }

            });

            // camera shots folder not entered from full screen or an inner
            // activity: move to the last item
            if (mActivity.folderType
                    .equals("com.htc.HTCAlbum.CAMERA_SHOTS")
                    && !(backFromInnerActivity)
                    && mPreviousLayoutState != 40
                    && lastPos == 0) {
                // This jumps to the last item. With an empty adapter the index is -1.
                mActivity.mCurrentPosition = mActivity.mAdapter.getCount() - 1;
                lastPos = mActivity.mCurrentPosition;
                mTable.setSelection(lastPos);

                if (!(mActivity.camera_preview_done)) {
                    Log.w("DisplayManager",
                            "change to (Camera Shot)lastPos="
                                    + lastPos);

                    mTable.setSelection(lastPos);
                }
            }
            // display set as contact done
            if (MainActivity.SET_CONTACT
                    && MainActivity.ACTIVITY_SET_CONTACT_ICON) {
                Toast.makeText(mActivity,
                		R.string.msg_set_as_contact_done, Toast.LENGTH_LONG).show();
            }
            // Both flags are cleared whether or not the toast showed, so it appears at most once.
            MainActivity.ACTIVITY_SET_CONTACT_ICON = false;
            MainActivity.SET_CONTACT = false;
            mTable.invalidate();

            // Any exception in the return animations, such as a cast or null centre view, falls
            // back to the plain 500 ms filmstrip entry animation.
            try {
                // come from full screen view.
                if (mPreviousLayoutState == 40
                        && mActivity.mViewLocal) {
                    Log.w("DisplayManager",
                            "back from full screen change to mCurrentPosition="
                                    + mActivity.mCurrentPosition);
                    mTable.setSelection(mActivity.mCurrentPosition);

                    // These casts assume the local adapter and its image views. A failure lands in
                    // the catch below.
                    ImageWithCheckBox clickImg = (ImageWithCheckBox) mTable
                            .getCenterView();
                    ImageManager.IImage targetImg = (ImageManager.IImage) mActivity.mAdapter
                            .getItem(mActivity.mCurrentPosition);
                    Bitmap camCaptureBitmap = mActivity.mAdapter
                            .getBitmap(mActivity.mCurrentPosition);
                    // DRM items get the fixed size 999 instead of their real size. Either way the
                    // size is clamped to the screen below.
                    int pictureWidth = targetImg.isDrm() ? 999 : targetImg.getWidth();
                    int pictureHeight = targetImg.isDrm() ? 999 : targetImg.getHeight();

                    // Clamp to the screen. Example: a 2048 px wide picture on a 480 px screen
                    // becomes 480, and with a 160 px wide thumbnail bitmap the zoom starts at 3.0
                    // and shrinks to 1.0.
                    pictureWidth = pictureWidth < mActivity.mScreenW ? pictureWidth
                            : mActivity.mScreenW;
                    pictureHeight = pictureHeight < mActivity.mScreenH ? pictureHeight
                            : mActivity.mScreenH;

                    // Landscape scales by height and portrait by width, so the thumbnail starts at
                    // the size the picture had on screen.
                    float scaleRatio = !(Constants.SCREEN_PORTRATE)
                            ? pictureHeight / ((float) camCaptureBitmap.getHeight())
                            : pictureWidth / ((float) camCaptureBitmap.getWidth());
                    Log.d("ViewPos", "t = " + clickImg.getTop() + " b = "
                            + clickImg.getBottom() + " l = "
                            + clickImg.getLeft() + " r = "
                            + clickImg.getRight());
                    AnimationSet ani = new AnimationSet(true);
                    ani.setDuration(600L);
                    ani.setFillBefore(true);
                    // The view slides down from the notification bar height to its own place while
                    // the zoom runs.
                    Animation move = new TranslateAnimation(0.0F, 0.0F,
                            LayoutConstants.HEIGHT_NOTIFICATION_BAR, 0.0F);
                    move.setDuration(600L);
                    move.setFillBefore(true);
                    ani.addAnimation(move);

                    Animation zoom = new ScaleAnimation(scaleRatio, 1.0F,
                            scaleRatio, 1.0F, Animation.RELATIVE_TO_SELF,
                            0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                    zoom.setDuration(600L);
                    zoom.setFillBefore(true);
                    ani.addAnimation(zoom);

                    // animationPlaying is true only between the start and end of this animation.
                    ani.setAnimationListener(new Animation.AnimationListener() {
                                public void onAnimationEnd(
                                        Animation aniamtion) {
                                    animationPlaying = false;
                                }

                                public void onAnimationRepeat(
                                        Animation animation) {
                                }

                                public void onAnimationStart(
                                        Animation animation) {
                                    animationPlaying = true;
                                }
                            });

                    // The centre view shows the full bitmap first, so the zoom animates the
                    // picture that was on screen.
                    clickImg.setImageBitmap(camCaptureBitmap);
                    safeStartAnimation(clickImg, ani, 600, true);

                    mActivity.mAdapter.touch(mActivity.mCurrentPosition);

                } else if (!backFromInnerActivity
                        && mActivity.newCaptureFromCameraFlag
                        && !(mActivity.camera_preview_done)) {
                    Log.w("DisplayManager",
                            "Came from Camera and play the captured animation");

                    // The newest capture is taken to be the last item in the adapter.
                    int captureImgId = mActivity.mAdapter.getCount() - 1;
                    ImageManager.IImage targetImg = (ImageManager.IImage) mActivity.mAdapter
                            .getItem(captureImgId);
                    ImageView clickImg = (ImageView) mActivity.mAdapter
                            .getView(captureImgId, null, null);
                    Bitmap camCaptureBitmap = mActivity.mAdapter
                            .getBitmap(captureImgId);
                    int pictureWidth = targetImg.isDrm() ? 999 : targetImg.getWidth();
                    pictureWidth = pictureWidth < mActivity.mScreenW ? pictureWidth
                            : mActivity.mScreenW;
                    float scaleRatio = pictureWidth
                            / ((float) camCaptureBitmap.getWidth());
                    Animation zoom = new ScaleAnimation(scaleRatio, 1.0F,
                            scaleRatio, 1.0F, Animation.RELATIVE_TO_SELF,
                            0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                    zoom.setDuration(800L);
                    zoom.setFillBefore(true);
                    zoom.setAnimationListener(new Animation.AnimationListener() {
                                public void onAnimationEnd(
                                        Animation animation) {
                                    animationPlaying = false;
                                }

                                public void onAnimationRepeat(
                                        Animation animation) {
                                }

                                public void onAnimationStart(
                                        Animation animation) {
                                    // Setting camera_preview_done when the zoom starts keeps this
                                    // capture branch, which requires it false, from playing again.
                                    animationPlaying = true;
                                    if (mActivity != null) {
                                        mActivity.camera_preview_done = true;
                                    }
                                }
                            });
                    if (mActivity != null) {
                        // A preview_duration of -1 sends no message. Otherwise the delay is
                        // seconds times 1000 plus 600 ms, e.g. 2 gives 2600 ms.
                        if (mActivity.preview_duration != -1) {
                            Message msg = new Message();
                            msg.what = 32;
                            if (mActivity.mHandler != null) {
                                Log.i("AlbumMsg",
                                        "[changeToFilmstrip]send msg animation play");
                                mActivity.mHandler.sendMessageDelayed(
                                        msg, mActivity.preview_duration * 1000 + 600);
                            }
                        }
                        mActivity.mAdapter.touch(lastPos);
                    }
                    mTable.setSelection(lastPos);
                    clickImg.setImageBitmap(camCaptureBitmap);
                    safeStartAnimation(clickImg, zoom, 800, false);
                } else {
                	showFSAnim();
                }
            } catch (Exception e) {
                safeStartAnimation((View) mTable, filmEntryAni, 500, true);
            }
            // The flag is reset so the next entry is not treated as a return from an inner
            // activity.
            backFromInnerActivity = false;
            ForceGalleryBeFocused();
            Log.d("DisplayManager", "[HTCAlbum][DisplayManager][changeToFilmstrip]: End");
        }
    }

}
