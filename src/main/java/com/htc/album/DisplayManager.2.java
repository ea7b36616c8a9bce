package com.htc.album;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.htc.album.util.AlbumLayoutInterface;
import com.htc.album.util.PhotosAdapter;

public class DisplayManager implements View.OnClickListener, OnMenuCallback {

    Handler mHander;

    /**
     * The flag change is posted through mHander rather than applied directly, so it runs later on
     * that handler's thread. screenOn is final because the anonymous Runnable captures it.
     */
    private void setKeepScreenOn(final boolean screenOn) {
        mHander.post(new Runnable() {
            public void run() {
                if (screenOn) {
                    mActivity.getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    mActivity.getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    private int lastPos;
    public  int currentLayout;

    private MainActivity mActivity;

    private LinearLayout mMainView;
    private LinearLayout mMenuBar;
    private LinearLayout mTitle;
    private TextView mTitleText;
    private TextView mTitleIndicator;

    private View mOptionBar;
    private ImageButton mOptionViewAll;
    private ImageButton mOptionShare;
    private ImageButton mOptionDelete;
    private ImageButton mOptionCamera;
    private LinearLayout mConfirmBar;
    private Button mOptionConfirm;
    private Button mOptionCancel;
    private LinearLayout mShareBar;
    private Button mButtonNext;
    private Button mButtonCancel;

    AlbumLayoutInterface mTable;

    public FullScreenView mFullScreen;

    // Actions for ConfirmMenuBar
    private View.OnClickListener mListenerButtonConfirmOk;
    private View.OnClickListener mListenerButtonConfirmCancel;

    // Actions for ShareMenuBar
    private View.OnClickListener mListenerButtonShareNext;
    private View.OnClickListener mListenerButtonShareCancel;

    // Actions for OptionMenuBar
    private View.OnClickListener mListenerButtonOptionViewAll;
    private View.OnClickListener mListenerButtonOptionShare;
    private View.OnClickListener mListenerButtonOptionDelete;
    private View.OnClickListener mListenerButtonOptionCamera;

    /**
     * Hides menu_bar_f and binds the grid bars. The confirm and share bars start GONE, and the
     * option bar is left as the layout set it.
     */
    private void initGridViewMenuBar() {
        View temp = null;

        temp = findView(R.id.menu_bar_f);
        if (temp != null) {
            temp.setVisibility(View.GONE);
        }

        temp = findView(R.id.menu_bar_g);
        if (temp != null) {
            mMenuBar = (LinearLayout) temp;
        }

        temp = findView(R.id.option_menu_g);
        if (temp != null) {
            mOptionBar = temp;
        }
        temp = mOptionBar.findViewById(R.id.button_view_all);
        if (temp != null) {
            mOptionViewAll = (ImageButton) temp;
        }
        temp = mOptionBar.findViewById(R.id.button_share);
        if (temp != null) {
            mOptionShare = (ImageButton) temp;
        }
        temp = mOptionBar.findViewById(R.id.button_delete);
        if (temp != null) {
            mOptionDelete = (ImageButton) temp;
        }
        temp = mOptionBar.findViewById(R.id.button_camera);
        if (temp != null) {
            mOptionCamera = (ImageButton) temp;
        }

        temp = findView(R.id.confirm_menu_g);
        if (temp != null) {
            mConfirmBar = (LinearLayout) temp;
            mConfirmBar.setVisibility(View.GONE);
        }
        temp = mConfirmBar.findViewById(R.id.button_confirm_ok);
        if (null != temp) {
            mOptionConfirm = (Button) temp;
        }
        temp = mConfirmBar.findViewById(R.id.button_confirm_cancel);
        if (null != temp) {
            mOptionCancel = (Button) temp;
        }

        temp = findView(R.id.share_menu_g);
        if (null != temp) {
            mShareBar = (LinearLayout) temp;
            mShareBar.setVisibility(View.GONE);
        }
        // The share bar reuses the confirm bar's button ids. Its buttons must be looked up inside
        // mShareBar, since a lookup from the root would return the confirm bar's buttons.
        temp = mShareBar.findViewById(R.id.button_confirm_ok);
        if (null != temp) {
            mButtonNext = (Button) temp;
        }
        temp = mShareBar.findViewById(R.id.button_confirm_cancel);
        if (null != temp) {
            mButtonCancel = (Button) temp;
        }
    }

    /**
     * Run this after initGridViewMenuBar and after the listener fields are assigned. A button
     * bound while its listener field is still null gets a null listener, and buttons that were not
     * found are skipped.
     */
    private void initButtonActions() {
        if (mOptionViewAll != null) {
            mOptionViewAll.setOnClickListener(mListenerButtonOptionViewAll);
            mOptionViewAll.setImageResource(33686013);
        }
        if (mOptionShare != null) {
            mOptionShare.setOnClickListener(mListenerButtonOptionShare);
            mOptionShare.setImageResource(33686170);
        }
        if (mOptionDelete != null) {
            mOptionDelete.setOnClickListener(mListenerButtonOptionDelete);
            mOptionDelete.setImageResource(33685915);
        }
        if (mOptionCamera != null) {
            mOptionCamera.setOnClickListener(mListenerButtonOptionCamera);
            mOptionCamera.setImageResource(33685883);
        }

        if (null != mOptionConfirm) {
            mOptionConfirm.setOnClickListener(mListenerButtonConfirmOk);
            mOptionConfirm.setText(R.string.btn_confirm);
        }
        if (null != mOptionCancel) {
            mOptionCancel.setOnClickListener(mListenerButtonConfirmCancel);
            mOptionCancel.setText(R.string.btn_cancel);
        }
        if (null != mButtonNext) {
            mButtonNext.setOnClickListener(mListenerButtonShareNext);
            mButtonNext.setText(R.string.btn_share_next);
        }
        if (null != mButtonCancel) {
            mButtonCancel.setOnClickListener(mListenerButtonShareCancel);
            mButtonCancel.setText(R.string.btn_share_cancel);
        }
    }

    /**
     * Re-lays out the views of the current layout for the new configuration. Views are made
     * INVISIBLE rather than GONE, so they keep their size in the layout while hidden.
     */
    public void onConfigurationChanged(final Configuration newConfig) {
        switch (currentLayout) {
            case 10: // grid
            case 50: // multi pick
            case 60:
                if (null != this.mTable) {
                    if (Constants.SCREEN_PORTRATE) {
                        // Set the column count first, then request layout, then restore the
                        // selection, so the position is placed against the new column count.
                        this.mTable.setNumColumns(LayoutConstants.NUM_OF_ITEMS_IN_GRID_ONE_ROW_PORT);
                    } else {
                        this.mTable.setNumColumns(LayoutConstants.NUM_OF_ITEMS_IN_GRID_ONE_ROW_LAND);
                    }
                    this.mTable.requestLayout();
                    this.mTable.setSelection(mActivity.mCurrentPosition);
                }
                this.mMainView.setVisibility(View.INVISIBLE);
                this.mMenuBar.setVisibility(View.INVISIBLE);
                this.mTitle.setVisibility(View.INVISIBLE);
                if (null != this.mTable) {
                    Adapter adapter = mTable.getAdapter();
                    if(null != adapter && adapter instanceof PhotosAdapter && null != mActivity) {
                        ((PhotosAdapter)adapter).onConfigChange(mActivity.mScreenW, mActivity.mScreenH);
                    }
                    if (Constants.SCREEN_PORTRATE) {
                        this.mTable.setPadding(0, 0, 0, 0);
                    } else {
                        // The left side padding is one less than the right, e.g. a side padding of
                        // 10 gives 9 on the left and 10 on the right.
                        this.mTable.setPadding(LayoutConstants.TABLE_PADDING_GRID_SIDE - 1, 0, LayoutConstants.TABLE_PADDING_GRID_SIDE, 0);
                    }
                }
                // Remembers the position shown when the configuration changed.
                this.lastPos = mActivity.mCurrentPosition;
                break;
            case 20: // filmstrip
                if (Constants.SCREEN_PORTRATE) {
                    this.mTitle.setPadding(0, LayoutConstants.TITLE_PADDING_PORT, 0, 0);
                    this.mTitle.setOrientation(LinearLayout.VERTICAL);
                    this.mTitle.setGravity(Gravity.CENTER);
                    if (null != this.mTable) {
                        this.mTable.setPadding(0, LayoutConstants.TABLE_PADDING_PORT, 0, 0);
                    }
                } else {
                    this.mTitle.setPadding(0, LayoutConstants.TITLE_PADDING_LAND, 0, 0);
                    this.mTitle.setOrientation(LinearLayout.HORIZONTAL);
                    this.mTitle.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    if (null != this.mTable) {
                        this.mTable.setPadding(0, LayoutConstants.TABLE_PADDING_LAND, 0, 0);
                    }
                }
                this.mMainView.setVisibility(View.INVISIBLE);
                this.mMenuBar.setVisibility(View.INVISIBLE);
                this.mTitle.setVisibility(View.INVISIBLE);
                this.lastPos = mActivity.mCurrentPosition;
                break;
            case 40: // full screen
                if (null != this.mFullScreen) {
                    this.mFullScreen.onConfigurationChanged(newConfig);
                }
                break;
            case 70:
                this.mMainView.setVisibility(View.INVISIBLE);
                if (null != this.mOptionBar) {
                    this.mOptionBar.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                break;
        }
        // The activity is told of every configuration change, including layouts not handled above,
        // after the per-layout changes.
        this.mActivity.changedConfig(newConfig);
        if (this.currentLayout != 40) {
            orientationChangeAnimation();
        } else {
            // Alpha stays at 1, so the animation leaves opacity unchanged. It starts after 400 ms
            // and runs for 800 ms, ending at 1200 ms, the same value passed to safeStartAnimation.
            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 1f);
            alphaAnimation.setStartOffset(400L);
            alphaAnimation.setDuration(800L);
            safeStartAnimation(mFullScreen, alphaAnimation, 1200, false);
        }

        // Applied after the animation starts and for every layout, so these views stay hidden
        // while capturing a preview.
        if(Constants.CAPTURE_PREVIEW) {
            mMainView.setVisibility(View.INVISIBLE);
            mTitleText.setVisibility(View.INVISIBLE);
            mTitleIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds the menu on every call. The return value decides whether the menu is shown.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Reset the options menu
        menu.clear();
        boolean bPrepareResult = false;
        MenuItem mi = null;
        // Refresh (id 700, order 3) is offered only when not viewing local content and not in full
        // screen.
        if (!mActivity.mViewLocal && this.currentLayout != 40) {
            mi = menu.add(Menu.NONE, 700, 3, R.string.refresh);
            mi.setIcon(CustomizationMenuItem.getDrawableIcon_Sync());
        }
        switch (currentLayout) {
            case 10: // grid
                if (mTable != null) {
                    Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onPrepareOptionsMenu]: GridLayout");
                    bPrepareResult = mTable.onPrepareOptionsMenu(menu, false, mActivity.mViewLocal);
                }
                break;
            case 20: // filmstrip
                if (mTable != null) {
                    Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onPrepareOptionsMenu]: FilmstripLayout");
                    bPrepareResult = mTable.onPrepareOptionsMenu(menu, true, mActivity.mViewLocal);

                    if (null != mActivity && mActivity.mViewLocal) {
                        ImageManager.IImage currentImage = (ImageManager.IImage) mActivity.mAdapter.getItem(mActivity.mCurrentPosition);
                        // The show-on-map item is appended only if the filmstrip's own preparation
                        // succeeded and the current item is an image.
                        if (bPrepareResult && null != currentImage) {
                            // append the show-on-map item if the image has GPS info
                            boolean hasGPSInfo = MenuManager.hasGpsInfo(currentImage);

                            if (hasGPSInfo) {
                                mi = menu.add(1, 3, 3, R.string.menu_show_on_map);
                                if (null != mi){
                                    mi.setIcon(R.drawable.icon_menu_show_on_map);
                                }
                            }
                        }
                    }

                }
                break;
            case 40: // full screen
                if (mFullScreen != null) {
                    Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onPrepareOptionsMenu]: FullScreenLayout");
                    bPrepareResult = mFullScreen.onPrepareOptionsMenu(menu, false, mActivity.mViewLocal);
                }
                break;
            case 50: // multi pick
                // Select All appears unless every item is picked, and Unselect All appears unless
                // none is. With 5 items: 0 picked shows only Select All, 2 picked shows both, 5
                // picked shows only Unselect All. An empty adapter adds neither item, yet the
                // method still returns true.
                if (null != mActivity) {
                    int nTotalCount = mActivity.mAdapter.getCount();
                    if (nTotalCount > 0) {
                        int nPickedSize = mActivity.mAdapter.getPickList().size();

                        if (nPickedSize != nTotalCount) {
                            // Select All
                            mi = menu.add(1,
                                    1,
                                    1,
                                    34079036);
                            mi.setIcon(CustomizationMenuItem.getDrawableIcon_SelectAll());
                        }

                        if (nPickedSize != 0) {
                            // Unselect All
                            mi = menu.add(1,
                                    1,
                                    2,
                                    34079037);
                            mi.setIcon(CustomizationMenuItem.getDrawableIcon_UnSelectAll());
                        }
                    }
                }
                Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onPrepareOptionsMenu]: MultiPickLayout");
                bPrepareResult = true;
                break;
            default:
                // Other layouts show the menu only if something is visible, such as the refresh
                // item.
                bPrepareResult = menu.hasVisibleItems();
                break;
        }

        return bPrepareResult;
    }


}
