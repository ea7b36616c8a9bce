package com.htc.album;
import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import com.htc.album.ImageManager.IImage;
import com.htc.album.onlineItem.CachePhoto;
import com.htc.album.uploadEditor.UploadEditorActivity;
import com.htc.album.util.AlbumLayoutInterface;
import com.htc.album.util.EmptyAlbumAdapter;
import com.htc.album.widget.AlbumAdapterView;
import com.htc.app.HtcProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DisplayManager implements
        View.OnClickListener,
        OnMenuCallback {

    public FullScreenView mFullScreen;
    public int mPreviousLayoutState;
    private Button mButtonNext;
    AlbumLayoutInterface mTable;
    public boolean FLAG_REJECT_TOUCH_EVENT;
    Animation filmExitAni;
    Animation gridExitAni;

    public static boolean isDeleteModeFlag = false;
    private boolean animationPlaying;
    private boolean exitPickerWhenBack;
    private boolean isGroundBar;
    private int SET_AS_TYPE = 0;
    private MainActivity mActivity;
    Handler mHander;

    public static HashMap<Integer, ImageWithCheckBox> deleteView;
    private ArrayList<Integer> deleteList;
    public int currentLayout;

    public void onButtonShareNext() {
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onButtonShareNext]: ");

        // The stored default view picks the state to go back to: 10 for grid, 20 otherwise. These
        // match the layout codes used to choose the exit animation in onButtonViewAll.
        if (PreferenceManager.getDefaultSharedPreferences(mActivity).getString("DEFAULT_VIEW", "FILMSTRIP")
                .equals("GRID_VIEW")) {
            mPreviousLayoutState = 10;
        } else {
            mPreviousLayoutState = 20;
        }
        ArrayList<Integer> shareIndexList = mActivity.mAdapter.getPickList();
        if (shareIndexList != null && shareIndexList.size() > 0) {
            if (mActivity.mSharedIntent != null) {
                String pkgName = mActivity.mSharedIntent.getComponent().getPackageName();
                if (pkgName.equals("com.htc.android.mail")) { // Send mail one by one
                    Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onClick]: " + "com.htc.android.mail");
                    ArrayList<String> shardObjList = new ArrayList<String>(shareIndexList.size());

                    for (int i = 0; i < shareIndexList.size(); i++) {
                        Integer sharedIndex = shareIndexList.get(i);
                        IImage sharedObjective = (IImage)mActivity.mAdapter.getItem(sharedIndex);
                        if (sharedObjective != null) {
                            String dataPath = sharedObjective.getDataPath();
                            if (dataPath != null) {
                                // Items with no data path are left out, so the mail may carry
                                // fewer files than were picked.
                                shardObjList.add(dataPath);
                            }
                        }
                    }
                    mActivity.mSharedIntent.setAction(Intent.ACTION_SEND);
                    mActivity.mSharedIntent.putStringArrayListExtra("multiple_files", shardObjList);
                    mActivity.startActivity(mActivity.mSharedIntent);
                    // The intent is dropped once it is started, so a later pick cannot reuse it.
                    mActivity.mSharedIntent = null;
                }
                else if (pkgName.equals("com.htc.socialnetwork.facebook")
                        || pkgName.equals("com.htc.socialnetwork.flickr")) { // transfer to upload editorActivity
                    Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onClick]: " + "com.htc.providers.uploads");

                    // The picked items go to UploadEditorActivity through the static
                    // Constants.temp list. It is cleared first so items from an earlier share are
                    // not sent again.
                    if (Constants.temp != null) { // clear prev list
                        Constants.temp.clear();
                    } else {
                        Constants.temp = new ArrayList<IImage>(shareIndexList.size());
                    }

                    for (int i = 0; i < shareIndexList.size(); i++) {
                        Integer sharedIndex = shareIndexList.get(i);
                        IImage sharedObjective = (IImage)mActivity.mAdapter.getItem(sharedIndex);
                        if (sharedObjective != null && Constants.temp != null) {
                            Constants.temp.add(sharedObjective);
                        }
                    }
                    final Intent editor = new Intent();
                    editor.setAction(Intent.ACTION_MAIN);
                    editor.setClass(mActivity, UploadEditorActivity.class);
                    editor.putExtra("shareIntent", mActivity.mSharedIntent);
                    mActivity.startActivity(editor);
                    mActivity.mSharedIntent = null;
                    Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onClick]: End");
                }
                else {
                    if (mActivity.mSharedIntent.getAction().equals(
                            "htc.intent.action.SEND_MULTIPLE")) {
                        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onClick]: " + "htc.intent.action.SEND_MULTIPLE");
                        java.util.ArrayList<Bundle> outputList = new java.util.ArrayList<Bundle>(
                                shareIndexList.size());
                        IImage sharedObject = null;
                        for (int i = 0; i < shareIndexList.size(); i++) {
                            Bundle bundle = new Bundle();
                            sharedObject = (IImage)mActivity.mAdapter.getItem(shareIndexList.get(i));
                            Uri data = Uri.fromFile(new File(sharedObject.getDataPath()));
                            bundle.putParcelable("uri", data);
                            bundle.putString("mimeType", sharedObject.getMimeType());
                            outputList.add(bundle);
                        }
    
                        mActivity.mSharedIntent.setAction("htc.intent.action.SEND_MULTIPLE");
                        // The intent type comes from the last picked item only, even when items
                        // differ in mime type.
                        mActivity.mSharedIntent.setType(sharedObject.getMimeType());
                        mActivity.mSharedIntent.putParcelableArrayListExtra("data", outputList);
                        mActivity.startActivity(mActivity.mSharedIntent);
                        mActivity.mSharedIntent = null;
                    }
                    else if (mActivity.mSharedIntent.getAction().equals(
                            "android.intent.action.SEND_MULTIPLE")) {
                        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onClick]: " + "android.intent.action.SEND_MULTIPLE");
                        int flag = 0x0;
                        int FLAG_IMAGE = 0x1;
                        int FLAG_VIDEO = 0x2;
                        ArrayList<Parcelable> list = new ArrayList<Parcelable>();
                        for (int i = 0; i < shareIndexList.size(); i++) {
                            IImage sharedObject = (IImage)mActivity.mAdapter.getItem(shareIndexList.get(i));
                            // For a DRM item sent to Bluetooth, the raw data path is parsed as the
                            // Uri. Every other item uses its content Uri.
                            if (sharedObject.isDrm() && pkgName.equals("com.android.bluetooth")) {
                                list.add(Uri.parse(sharedObject.getDataPath()));
                            }
                            else {
                                list.add(sharedObject.fullSizeImageUri());
                            }
                            flag |= (sharedObject.isVideo() ? FLAG_VIDEO : FLAG_IMAGE);
                        }
    
                        mActivity.mSharedIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
                        String s = (flag == FLAG_IMAGE ? "image/*" :
                            (flag == FLAG_VIDEO ? "video/*" : "*/*"));
                        mActivity.mSharedIntent.setType(s);
                        mActivity.startActivity(mActivity.mSharedIntent);
                        mActivity.mSharedIntent = null;
                    }
                    else {
                        Log.e("DisplayManager", "All multiple picker mode doesn't match!");
                    }
                }
            }else{
                // Mark the picked images as favorites
                if (SET_AS_TYPE == 10) {
                    
                    final ArrayList<IImage> list = new ArrayList<IImage>(shareIndexList.size());
                    for (int i = 0; i < shareIndexList.size(); i++) {
                        Integer sharedIndex = shareIndexList.get(i);
                        IImage sharedObjective = (IImage)mActivity.mAdapter.getItem(sharedIndex);
                        if (sharedObjective != null) {
                            list.add(sharedObjective);
                        }
                    }
                    final HtcProgressDialog dialog = new HtcProgressDialog(mActivity);
                    Message msg1 = new Message();
                    msg1.setTarget(mHander);
                    msg1.what = 823;
                    // Cancelling the dialog sends message 823 to mHander. Only the shared
                    // STOP_SIGN flag can stop the worker thread.
                    dialog.setCancelMessage(msg1);
                    dialog.setCancelable(true);
                    String loggingStr1 = mActivity.getText(R.string.wait).toString();
                    dialog.setMessage(loggingStr1);
                    
                    dialog.show();
                    // Reset before the worker starts, so a cancel left over from an earlier run
                    // does not end this one at once.
                    STOP_SIGN = false;
                    mSetAsFavoriteDialog = dialog;
                    Thread loadingTh = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Iterator<IImage> iterator = list.iterator();
                            IImage curImage;

                            while (iterator.hasNext()) {
                                curImage = iterator.next();
                                // STOP_SIGN is checked before each item and again just before the
                                // update, so a cancel stops the worker between items. Updates
                                // already written stay written.
                                if (STOP_SIGN)
                                    return;

                                Uri uri = curImage.fullSizeImageUri();

                                final String key = "favorite";
                                ContentValues values = new ContentValues();
                                values.put(key, 1);
                                
                                if (STOP_SIGN)
                                    return;

                                try {
                                    mActivity.getContentResolver().update(uri, values, null, null);
                                } catch (UnsupportedOperationException ex) {
                                    stopSDCardOperation();
                                    clearAdapterFromViewGroup();
                                    Log.e("DisplayManager", ex.getMessage());
                                }
                            }

                            // The dialog and toast must be handled on the UI thread. They are
                            // skipped if the user already cancelled, since the dialog is then
                            // gone.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!STOP_SIGN) {
                                        dialog.dismiss();
                                        Toast.makeText(mActivity, R.string.save_my_favorite_success,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    });
                    loadingTh.setName("SetAsFavorite");
                    loadingTh.start();
                }
                // These run right after the thread starts, without waiting for it. The picker
                // closes while the favorites are still being written.
                SET_AS_TYPE = 0;
                exitPicker();
            }
        }

        // This runs on every path, even when nothing was picked, so the picker state is always
        // reset.
        mActivity.mSharedIntent = null;
        mActivity.mSharedApInfo = null;
        mActivity.isPicker = false;
        // After a share, Share Cancel and Back finish the activity instead of only leaving the
        // picker.
        exitPickerWhenBack = true;
    }
    
    protected boolean STOP_SIGN;
	HtcProgressDialog mSetAsFavoriteDialog;

    private void setContextMenuOnTable() {
        mTable.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                // No context menu while flinging, in delete mode, or in layouts 60 and 50. Those
                // are the layouts where Back leaves the picker.
                if (mTable.isFlinging()
                        || isDeleteModeFlag || currentLayout == 60
                        || currentLayout == 50) {
                    return;
                }

                int pos = ((AlbumAdapterView.AdapterContextMenuInfo)menuInfo).position;
                // The adapter holds IImage items for local albums and CachePhoto items otherwise.
                // The cast must match mViewLocal.
                if (mActivity.mViewLocal) {
                    IImage image = (IImage)mActivity.mAdapter.getItem(pos);
                    setupContextMenuForLocalImage(menu, menuInfo, image, pos);
                } else {
                    CachePhoto photo = (CachePhoto)mActivity.mAdapter.getItem(pos);
                    setupContextMenuForOnlinePhoto(menu, menuInfo, photo, pos);
                }
            }
        });
    }

    private void deSelectAll(){
        Log.d("DisplayManager", "deSelectAll");
        if(mActivity.mAdapter != null){
            if(mActivity.mAdapter.getPickList() != null)
                mActivity.mAdapter.getPickList().clear();
            
            if(mTable != null){
                int size = mTable.getChildCount();
                String titleText;
                for(int i=0;i<size;i++){
                    // Every visible child is taken to be an ImageWithCheckBox. Any other child
                    // type throws here.
                    ImageWithCheckBox view = (ImageWithCheckBox)mTable.getChildAt(i);
                    view.setChecked(false);
                }
                
                // Media type 16 gets the video prompt. Any other value gets the photo prompt.
                if(mActivity.mMediaType == 16){
                    titleText = (String) mActivity.getText(R.string.select_videos);
                }
                else{
                    titleText = (String) mActivity.getText(R.string.select_photos);
                }
                mGridTitleText.setText(checkFolderName(titleText,mGridTitleText,0));
                mGridTitleShadow.setText(checkFolderName(titleText,mGridTitleText,0));
                // With the pick list empty, Next stays off until something is picked again.
                mButtonNext.setEnabled(false);
                mButtonNext.setFocusable(false);
                mTable.invalidate();
            }
        }
    }

    private SelectAllTask mSelectAllTask;
    private Button mOptionConfirm;
    private TextView mGridTitleShadow;
    private TextView mGridTitleText;

    private void doSelectAll() {
        Log.d("DisplayManager", "select all");
        // Only one select-all task may run. A second call while mSelectAllTask is set only logs an
        // error.
        if (mSelectAllTask != null) {
            Log.e("DisplayManager", "the mSelectAllTask should be null!!");
        } else {
            mSelectAllTask = new SelectAllTask();
            mSelectAllTask.execute(mActivity.mAdapter);
       }
    }

    public void onButtonViewAll() {
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onButtonViewAll]: View All");

        savePreviousLayoutState();

        // An album with nothing in it has nowhere to go back to, so the activity just ends.
        if (mActivity.mAdapter instanceof EmptyAlbumAdapter) {
            mActivity.finish();
            return;
        }

        Animation an = null;
        switch (currentLayout) {
            case 10:
                an = gridExitAni;
                break;
            case 20:
                an = filmExitAni;
                break;
        }
        // Only layouts 10 and 20 have an exit animation. Other layouts, or a missing table, go on
        // at once.
        if (an == null || mTable == null)
            goCollectionOrFinish();
        else {
            an.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation arg0) {
                    goCollectionOrFinish();
                    animationPlaying = false;
                }

                public void onAnimationRepeat(Animation arg0) {
                }

                public void onAnimationStart(Animation arg0) {
                    // While animationPlaying is true, key, touch and trackball events are all
                    // swallowed. This keeps the user from acting during the transition.
                    animationPlaying = true;
                }
            });
            safeStartAnimation((View) mTable, an, 500, true);
        }
    }

    public void onButtonShareItem() {
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onButtonShareItem]: ");

        shareItems();
    }

    public void onButtonDelete() {
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onButtonDelete]: ");

        deletemode();
    }

    public void onButtonCamera() {
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onButtonCamera]: ");

        goToCamera("press camera button");
    }

    public void onButtonConfirmOK() {
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onButtonConfirmOK]: ");
    
        // Confirm is disabled first so a second tap cannot start the delete screen twice.
        mOptionConfirm.setEnabled(false);
        mOptionConfirm.setFocusable(false);
    
        ((View)mTable).setVisibility(View.GONE);
    
        // The adapter is handed over through a static field, not the intent. It must be a
        // LocalPhotosAdapter or the cast fails.
        DeleteMediaActivity.sLocalPhotosAdapter = (LocalPhotosAdapter)mActivity.mAdapter;
    
        Intent delIntent = new Intent(mActivity, DeleteMediaActivity.class);
        delIntent.putIntegerArrayListExtra("delete_list", deleteList);
    
        mActivity.startActivity(delIntent);
    }

    public void onButtonConfirmCancel() {
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onButtonConfirmCancel]: ");

        // The adapter restores the views marked for deletion before normal mode returns.
        mActivity.mAdapter.recoverUIFromDeleteMode(deleteList, deleteView, mTable);
        normalmode();
    }

    public void onButtonShareCancel() {
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onButtonShareCancel]: ");
        
        // Before any share has been sent, Cancel only leaves the picker. After one, it ends the
        // activity as cancelled.
        if (!exitPickerWhenBack) {
            exitPicker();
        } else {
            mActivity.setResult(Activity.RESULT_CANCELED);
            mActivity.finish();
        }
    }

    /**
     * Clicks are not acted on here; this only logs.
     */
    public void onClick(View v) {
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onClick]: Begin");
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onClick]: End");
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes the key, so Back does nothing during an animation.
        if (animationPlaying)
            return true;
        
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // In layout 40, the full-screen view gets Back first. If it does not consume it, the
            // event falls through to the checks below.
            if (currentLayout == 40) {
                if (mFullScreen != null) {
                    if (mFullScreen.dispatchKeyEvent(event)) {
                        return true;
                    }
                }
            } else {
                // Back leaves the picker first, then delete mode, before it can leave the screen.
                if (!exitPickerWhenBack && (currentLayout == 60 || currentLayout == 50)) {
                    exitPicker();
                    return true;
                } else if (isDeleteModeFlag) {
                    mActivity.mAdapter.recoverUIFromDeleteMode(deleteList, deleteView, mTable);
                    normalmode();
                    return true;
                }
            }
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // When opened from a collection or with a service type, Back goes through
            // goCollectionOrFinish rather than the default handling.
            if (mActivity.getIntent().getBooleanExtra("call_MainActivity_from_collection", false)
                    || mActivity.getIntent().getStringExtra("servicetype") != null) {
                goCollectionOrFinish();
                return true;
            }
        }
        return mActivity.defaultKeyEvent(event);
    }

    public boolean dispatchTouchEvent(MotionEvent m) {
        boolean resultOfTouch;
        if (animationPlaying || FLAG_REJECT_TOUCH_EVENT) {
            resultOfTouch = true;
        } else {
            if (currentLayout == 40 && mFullScreen != null) {
                resultOfTouch = mFullScreen.dispatchTouchEvent(m);
            } else {
                Display display = ((WindowManager)mActivity.getSystemService(Service.WINDOW_SERVICE))
                        .getDefaultDisplay();
                // This marks touches in the bottom band of the display. For example, with a
                // display 800 high and a bar of 100, only y above 700 counts.
                isGroundBar = (m.getY() > (display.getHeight() - LayoutConstants.HEIGHT_GROUND_BAR)) ? true : false;
                resultOfTouch = mActivity.defaultTouchEvent(m);
            }
        }
        return resultOfTouch;
    }

    public boolean dispatchTrackballEvent(MotionEvent ev) {
        boolean result;
        // Trackball input never counts as a ground bar touch.
        isGroundBar = false;
        if (animationPlaying || FLAG_REJECT_TOUCH_EVENT)
            result = true;
        else if (currentLayout == 40 && mFullScreen != null)
            result = mFullScreen.dispatchTrackballEvent(ev);
        else
            result = false;
        return result;
    }
}
