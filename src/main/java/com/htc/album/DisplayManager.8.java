package com.htc.album;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.GIFImageParser;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.htc.album.util.AbstractPhotosAdapter;
import com.htc.album.util.AlbumLayoutInterface;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handles clicks on album items and switches between layouts. currentLayout holds one of the codes
 * handled in orientationChangeAnimation (10, 20, 40, 50, 60, 70); other values get no bar handling
 * there.
 */
public class DisplayManager implements View.OnClickListener, OnMenuCallback {
    private MainActivity mActivity;
    private LinearLayout mMainView;
    private TextView mTitleIndicator, mTitleText;

    AlbumLayoutInterface mTable;
    private LinearLayout mTitle;
    private LinearLayout mMenuBar;
    private boolean animationPlaying;

    public int currentLayout;
    private LinearLayout mConfirmBar;
    private Button mButtonNext;
    private Button mButtonCancel;
    private LinearLayout mShareBar;
    private View mOptionBar;
    private Button mOptionConfirm;

    private ArrayList<Integer> deleteList;
    /**
     * Static, so the delete selection and mode outlive this instance. deleteView is keyed by
     * adapter position and is kept in step with deleteList.
     */
    public static HashMap<Integer, ImageWithCheckBox> deleteView;
    public static boolean isDeleteModeFlag = false;

    private boolean isGroundBar;

    private boolean backFromInnerActivity = false;

    private boolean exitPickerWhenBack;

    private TextView mGridTitleText, mGridTitleShadow;

    public FullScreenView mFullScreen;

    /**
     * One parser is shared by all instances. SetData replaces its content, so frameCount only
     * describes the file set most recently.
     */
    public static GIFImageParser sGIFParser = new GIFImageParser();

    /**
     * Clears the shared picker data before restoreAdapter. Only an exact "GRID_VIEW" preference
     * selects the grid; a missing value falls back to "FILMSTRIP".
     */
    public void exitPicker() {
        Log.d("DisplayManager", "exitPicker");
        mActivity.mSharedIntent = null;
        mActivity.mSharedApInfo = null;

        mActivity.isPicker = false;
        exitPickerWhenBack = true;
        mActivity.restoreAdapter();
        if (mActivity.mAdapter != null) {
            mActivity.mAdapter.setPickMode(0);
        }

        mOptionBar.setVisibility(View.VISIBLE);
        mConfirmBar.setVisibility(View.GONE);
        mShareBar.setVisibility(View.GONE);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        if (pref.getString("DEFAULT_VIEW", "FILMSTRIP").equals("GRID_VIEW")) {
            mGridTitleText.setText(checkFolderName(mActivity.folderName,mGridTitleText, mActivity.mAdapter.getCount()));
            mGridTitleShadow.setText(checkFolderName(mActivity.folderName,mGridTitleShadow, mActivity.mAdapter.getCount()));
            changeToGrid();
        } else {
            // The counter is 1-based: position 0 of 12 items shows 1 and 12.
            mTitleIndicator.setText(String.format(mActivity
                    .getString(R.string.tiltle_counter_with_slash),
                    mActivity.mCurrentPosition + 1, mActivity.mAdapter.getCount()));
            changeToFilmstrip();
        }
    }

    /**
     * The fade starts after 400 ms and runs 800 ms, ending at 1200 ms, the value passed to
     * safeStartAnimation.
     */
    private void orientationChangeAnimation() {
        AlphaAnimation settle = new AlphaAnimation(0.0f, 1.0f);
        settle.setStartOffset(400);
        settle.setDuration(800);
        switch (currentLayout) {
            case 10:
                if (DisplayManager.isDeleteModeFlag) {
                    mConfirmBar.setVisibility(View.VISIBLE);
                }
                resetTable(settle);
                oriChangeAnim(mMenuBar, settle);
                break;
            case 20:
                mTitle.setVisibility(View.VISIBLE);
                safeStartAnimation(mTitle, settle, 1200, false);
                if (isDeleteModeFlag) {
                    mConfirmBar.setVisibility(View.VISIBLE);
                }
                resetTable(settle);
                oriChangeAnim(mMenuBar, settle);
                break;
            case 40:
                safeStartAnimation(mFullScreen, settle, 1200, false);
                break;
            case 50:
                mConfirmBar.setVisibility(View.GONE);
                mShareBar.setVisibility(View.VISIBLE);
                mButtonNext.setVisibility(View.VISIBLE);
                mButtonCancel.setVisibility(View.VISIBLE);
                resetTable(settle);
                oriChangeAnim(mMenuBar, settle);

                break;
            case 60:
                resetTable(settle);
                oriChangeAnim(mMenuBar, settle);
                break;

            case 70:
                oriChangeAnim(mOptionBar, settle);
                break;
            default:
                break;
        }

    }

    /**
     * The bar starts one bar-height lower and slides up to rest. For example, a 60 px bar starts
     * 60 px down. The 200 ms offset plus the 500 ms duration gives the 700 passed below. With a
     * null bar, only the main view fades in.
     */
    private void oriChangeAnim(View groundBar, AlphaAnimation settle) {
        TranslateAnimation ajust = new TranslateAnimation(0.0f, 0.0f,
                groundBar == null ? 0.0f : groundBar.getBottom() - groundBar.getTop(), 0.0f);
        ajust.setStartOffset(200);
        ajust.setDuration(500);
        mMainView.setVisibility(View.VISIBLE);
        safeStartAnimation(mMainView, settle, 1200, false);
        if (groundBar != null) {
            groundBar.setVisibility(View.VISIBLE);
            safeStartAnimation(groundBar, ajust, 700, false);
        }
    }

    /**
     * Returns before attaching the listener when there is no activity or adapter. The title gets
     * count 0. Grid titles get the adapter count, except in picker mode.
     */
    private void resetTable(Animation settle) {
        if (mActivity == null || mActivity.mAdapter == null)
            return;
        mTitleText.setText(checkFolderName(mActivity.folderName,mTitleText, 0));
        if (!mActivity.isPicker) {
            int count = mActivity.mAdapter == null ? -1 : mActivity.mAdapter.getCount();
            if (mGridTitleText != null) {
                mGridTitleText.setText(checkFolderName(mActivity.folderName, mGridTitleText,count));
            }
            if (mGridTitleShadow != null) {
                mGridTitleShadow.setText(checkFolderName(mActivity.folderName,
                        mGridTitleShadow, count));
            }
        }

        // animationPlaying is true for the length of the fade. At the end, the table is laid out
        // again; without a table, only the flag is cleared.
        settle.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                if (mTable == null) {
                    animationPlaying = false;
                    return;
                }
                mTable.requestLayout();
                mMainView.forceLayout();
                animationPlaying = false;

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationStart(Animation animation) {
                animationPlaying = true;

            }

        });
    }

    /**
     * The range check applies to the incoming viewId only. A position taken from the tag is used
     * as is.
     */
    private void displayContent(int viewId, View clickView) {
        if (viewId < 0 || viewId > (mActivity.mAdapter.getCount() - 1) || clickView == null) {
            return;
        }

        // the view's tag may carry a newer position in its third slot
        int newPosition = -1;
        if (clickView.getTag() instanceof int[]) {
            int[] arrayInt = (int[]) clickView.getTag();
            newPosition = arrayInt[2];
        }
        // A tag value of -1, or one equal to viewId, leaves viewId unchanged.
        boolean replaced = newPosition != -1 && viewId != newPosition;

        if (replaced) {
            viewId = newPosition;
        }

        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][displayContent]"
                + ": position: " + viewId + " replaced: " + replaced);

        // While isGroundBar is set, clicks are logged and then ignored.
        if (isGroundBar) {
            return;
        }

        // In layout 20, tapping an item other than the current one only toggles its delete mark
        // and never opens it. Every other tap first updates mCurrentPosition.
        if (currentLayout == 20
                && (mActivity.mCurrentPosition != viewId)) {
            // A marked item is unmarked and zoomed back to full size from 0.85 (layout 20) or 0.7.
            // An unmarked item is marked and shrunk. The pivot is the view's centre.
            if (isDeleteModeFlag && deleteList != null) {
                if (deleteList.contains(viewId)) {
                    ((ImageWithCheckBox) clickView).setMakeDelete(false);
                    DeleteAnimation mZoom = new DeleteAnimation(currentLayout == 20 ? 0.85f
                            : 0.7f, 1.0f, 0.5f, 1.0f, clickView.getWidth() / 2, clickView.getHeight() / 2,
                            true, 800, true, true);
                    DisplayManager.this.safeStartAnimation(clickView, mZoom, 800, true);

                    // Boxing with new Integer makes this remove(Object), which removes the value;
                    // remove(int) would remove the element at index viewId instead.
                    deleteList.remove(new Integer(viewId));
                    deleteView.remove(viewId);
                } else {
                    ((ImageWithCheckBox) clickView).setMakeDelete(true);
                    DeleteAnimation mZoom = new DeleteAnimation(1.0f, currentLayout == 20 ? 0.85f
                            : 0.7f, 1.0f, 0.5f, clickView.getWidth() / 2,
                            clickView.getHeight() / 2, true, 800, true, true);
                    DisplayManager.this.safeStartAnimation(clickView, mZoom, 800, true);

                    deleteList.add(viewId);
                    deleteView.put(viewId, (ImageWithCheckBox) clickView);
                }
                // Shows the selected count over the total, e.g. 3 and 20.
                mTitleIndicator.setText(String.format(mActivity
                        .getString(R.string.tiltle_counter), deleteList.size(),
                        mActivity.mAdapter.getCount()));
                mGridTitleText.setText(checkFolderName(mActivity
                        .getString(R.string.choose_photo_to_delete), mGridTitleText, deleteList
                        .size()));
                mGridTitleShadow.setText(checkFolderName(mActivity
                        .getString(R.string.choose_photo_to_delete), mGridTitleText, deleteList
                        .size()));
                // Confirm stays disabled while nothing is selected.
                if (deleteList.size() == 0) {
                    mOptionConfirm.setEnabled(false);
                    mOptionConfirm.setFocusable(false);
                } else {
                    mOptionConfirm.setEnabled(true);
                    mOptionConfirm.setFocusable(true);
                }
            }
        } else {
            mActivity.mCurrentPosition = viewId;

            if (isDeleteModeFlag && deleteList != null) {
                if (deleteList.contains(viewId)) {
                    ((ImageWithCheckBox) clickView).setMakeDelete(false);
                    
                    DeleteAnimation mZoom = new DeleteAnimation(currentLayout == 20 ? 0.85f
                            : 0.7f, 1.0f, 0.5f, 1.0f, clickView.getWidth() / 2, clickView.getHeight() / 2,
                            true, 800, true, true);
                    DisplayManager.this.safeStartAnimation(clickView, mZoom, 800, true);

                    deleteList.remove(new Integer(viewId));
                    deleteView.remove(viewId);
                } else {
                    ((ImageWithCheckBox) clickView).setMakeDelete(true);
                    DeleteAnimation mZoom = new DeleteAnimation(1.0f, currentLayout == 20 ? 0.85f
                            : 0.7f, 1.0f, 0.5f, clickView.getWidth() / 2,
                            clickView.getHeight() / 2, true, 800, true, true);
                    DisplayManager.this.safeStartAnimation(clickView, mZoom, 800, true);

                    deleteList.add(viewId);
                    deleteView.put(viewId, (ImageWithCheckBox) clickView);
                }
                mTitleIndicator.setText(String.format(mActivity
                        .getString(R.string.tiltle_counter), deleteList.size(),
                        mActivity.mAdapter.getCount()));
                mGridTitleText.setText(checkFolderName(mActivity
                        .getString(R.string.choose_photo_to_delete), mGridTitleText, deleteList
                        .size()));
                mGridTitleShadow.setText(checkFolderName(mActivity
                        .getString(R.string.choose_photo_to_delete), mGridTitleText, deleteList
                        .size()));
                if (deleteList.size() == 0) {
                    mOptionConfirm.setEnabled(false);
                    mOptionConfirm.setFocusable(false);
                } else {
                    mOptionConfirm.setEnabled(true);
                    mOptionConfirm.setFocusable(true);
                }
            } else {
                startToView(viewId, clickView);
            }

        }
    }

    private View mStartChildView;
    private int mStartPosition;

    /**
     * mStartChildView and mStartPosition are set only while a DRM message is pending. Either
     * callback clears them again.
     */
    private void startToView(int viewId, View clickView) {
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][startToView]: Begin");
        mStartChildView = null;
        mStartPosition = -1;
        if (mActivity.mViewLocal) {
            ImageManager.IImage selectedImage = (ImageManager.IImage) mActivity.mAdapter.getItem(viewId);
            if(selectedImage != null) {
            	// A corrupted item returns here, before the position is saved below.
            	if(selectedImage.isCorrupted()){
            		return;
            	}
            }
            boolean enterToDrmControl ;
            // DRM type 1 opens like a normal item. Other DRM types go through DrmManager. On the
            // non-DRM branch the flag is always false.
            if( selectedImage.isDrm()){
            	if( (((ImageManager.DrmMedia) selectedImage).getDrmType())==1){
            		enterToDrmControl = false;
            	}else{
            		enterToDrmControl = true;
            	}
            }else{
            	enterToDrmControl = selectedImage.isDrm();
            }
            if ( enterToDrmControl) {
                Bundle bundle = new Bundle();
                bundle.putInt("click_pos", mActivity.mCurrentPosition);            
                // The state is read before updateDrmState so that resetDrmView can compare old and
                // new. A new state of -1 shows no message.
                int originState = ((ImageManager.DrmMedia) selectedImage).getDrmStateWithoutDialog();
                int newState = ((ImageManager.DrmMedia) selectedImage).updateDrmState(false);
                resetDrmView(viewId, originState, newState, (ImageWithCheckBox) clickView, (ImageManager.DrmMedia) selectedImage);
                if (newState != -1) {
                	mStartChildView = clickView;
                    mStartPosition = viewId;
                    DrmManager.showMessage(mActivity, newState, selectedImage, new DrmManager.OnDrmItemClickListener() {
                                @Override
                                public void onDrmItemClick(int drmType) {
                                	mStartChildView = null;
                                    mStartPosition = -1;
                                    if (selectedImage != null && selectedImage.isDrm()) {
                                        removeCBBeforeChange();
                                        // Type 0 opens an image: a GIF with more than one frame
                                        // goes to GifPlayer by URI with the drm flag, anything
                                        // else opens full screen with the list views hidden. Type
                                        // 1 plays as video.
                                        if (drmType == 0) {
                        					if(selectedImage.getMimeType()
                        							.equals("image/gif") && ((ImageManager.DrmMedia) selectedImage).getFrameCount()>1){
                        						Intent intent = new Intent(Intent.ACTION_VIEW);
                        						intent.setClass(mActivity.getApplicationContext(), GifPlayer.class);
    											intent.setData(selectedImage.fullSizeImageUri());
    											intent.putExtra("drm", true);
    											mActivity.startActivity(intent);
                        					}else{
                        						if (mMainView != null) {
                                                    mMainView.setVisibility(View.GONE);
                                                }
                        					    if (mTitleText != null) {
                        					        mTitleText.setVisibility(View.INVISIBLE);
                                                }
                                                if (mTitleIndicator != null) {
                                                    mTitleIndicator.setVisibility(View.INVISIBLE);
                                                }
                                                if (mMenuBar != null) {
                                                    mMenuBar.setVisibility(View.INVISIBLE);
                                                }
                                                if (mTable != null) {
                                                    mTable.setVisibility(View.INVISIBLE);
                                                }
                        						changeToFullScreen(true);
                        					}                                
                                        } else if (drmType == 1) {
                                            playVideo(selectedImage);
                                        }
                                    }
                                }
								@Override
								public boolean onCancel() {
									mStartChildView = null;
									mStartPosition = -1;
									return true;
								}
                            });
                }
            } else {
            	if(selectedImage instanceof ImageManager.VideoObject){
            		playVideo(selectedImage);
            	}else{
                    // The parser is fed before the MIME check, so every non-video item is parsed.
                    sGIFParser.SetData(selectedImage.getDataPath());
					if(selectedImage.getMimeType().equals("image/gif") && sGIFParser.frameCount()>1){
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setClass(mActivity.getApplicationContext(), GifPlayer.class);
						intent.putExtra("path", selectedImage.getDataPath());
						mActivity.startActivity(intent);
					}else{
                		// Catches video items that are not VideoObject instances.
                		if(selectedImage.isVideo()){
                			playVideo(selectedImage);
                		}else{ 
                			removeCBBeforeChange();
                			fullScreenAnimationProcess(selectedImage, clickView,viewId);
                		}
                	}        	
            	}                    
            }
        } else {
            // When the view is not local, the item always opens full screen without the DRM or GIF
            // checks.
            removeCBBeforeChange();
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (mMainView != null) {
                mMainView.setVisibility(View.GONE);
            }
            if (mTable != null) {
                mTable.setVisibility(View.INVISIBLE);
            }
            mActivity.mCurrentPosition = viewId;
            changeToFullScreen(true);

        }

        // Saves the position after each open. commit writes synchronously. In the DRM path this
        // runs before the dialog is answered.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("position", mActivity.mCurrentPosition);
        editor.commit();
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][startToView]: End");
    }

    /**
     * Moving from a non-zero state to 0 decodes the bitmap again. A non-zero state in local view
     * drops the cached bitmap and marks the decode as failed so the cell redraws.
     */
    private void resetDrmView(int viewId, int originState, int newState, ImageWithCheckBox child,
            ImageManager.DrmMedia selectedImage) {
        if (originState != 0 && newState == 0) {
            mActivity.updateBitmapAndView(viewId, child);
        } else if (mActivity.mViewLocal && newState != 0) {
            AbstractPhotosAdapter<?, ?> adapter = mActivity.mAdapter;
            if (adapter != null && adapter instanceof LocalPhotosAdapter) {
                ((LocalPhotosAdapter) adapter).removeBitmapFromView(viewId);
            }
            child.setDrmDecodedSuccess(false);
            child.invalidate();
        }
    }

    /**
     * The launcher extra is 1 for layout 10, 2 for layout 20, and 0 otherwise.
     * backFromInnerActivity is set only for layouts 10 and 20. The result arrives with request
     * code 0.
     */
    private void playVideo(ImageManager.IImage selectedImage) {
        Uri uri;
        uri = selectedImage.fullSizeImageUri();
        removeCBBeforeChange();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setClass(mActivity.getApplicationContext(), ViewVideo.class);
        intent.putExtra("landscape", true);

        switch (currentLayout) {
            case 10:
                backFromInnerActivity = true;
                intent.putExtra("launcher", 1);
                break;
            case 20:
                backFromInnerActivity = true;
                intent.putExtra("launcher", 2);
                break;
            default:
                intent.putExtra("launcher", 0);
                break;
        }
        
        mActivity.startActivityForResult(intent, 0);
    }

}
