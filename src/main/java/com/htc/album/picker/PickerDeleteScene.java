/*
 * A picker scene where the user selects media in one collection to delete or remove; the outcome
 * is handed back to the calling activity. onBindAdapter builds a DeleteManager over the adapter's
 * collection. onConfirm locks adapter updates and may first show a cloud-delete dialog;
 * deleteMedias then starts the delete, directly or through CheckBestThread for burst-shot and
 * selfie collections. Delete progress returns through DeleteListener, which posts message 5024,
 * while a refused burst delete posts 5033; onMessage turns either message into a result Intent and
 * finishes the activity. The shared flag mStartDeleting blocks item taps and the base cancel while
 * a delete is under way.
 */
package com.htc.album.picker;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.BurstShotCollection;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.helper.DeleteManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.util.pp.PPManager;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.widget.IndicatorImage;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;

import java.util.ArrayList;

public class PickerDeleteScene extends PickerMultiItemBaseScene {

    private static final String TAG = "PickerDeleteScene";

    /**
     * Created in onBindAdapter and null until then; onConfirm returns early while it is null, so
     * deleteMedias and CheckBestThread can use it without their own checks.
     */
    private DeleteManager mDeleteMgr = null;
    /**
     * Set before either delete path begins and again by onDeleteStart; cleared by the cancel and
     * end callbacks, or when CheckBestThread finds the delete not allowed.
     */
    private boolean mStartDeleting = false;
    /**
     * Stays true when onEnterScene gets no bundle; a bundle without the key makes getBoolean
     * return false, which hides the indicator.
     */
    private boolean mIsShowBestIndicator = true;
    /**
     * Set once a burst or selfie delete begins; it makes requestReloadAdapter return true and
     * makes the 5024 result carry the next cover id.
     */
    private boolean mIsBurstSelfieCollection = false;
    /**
     * Kept so onPause can cancel the cloud-delete dialog; reset on each scene entry.
     */
    private HtcAlertDialog mConfirmDialog;

    @Override
    public void onEnterScene(Bundle bundle) {
        if(bundle != null) {
            mIsShowBestIndicator = bundle.getBoolean("is_show_best_indicator");
        }
        mConfirmDialog = null;

        // Called before super.onEnterScene, so whatever it configures is already in place when the
        // base scene's entry runs.
        enableNoLimitForMaxPickCount();
        super.onEnterScene(bundle);
    }

    @Override
    protected IndicatorImage.INDICATOR_MODE getSceneIndicatorMode() {
        IndicatorImage.INDICATOR_MODE ret = IndicatorImage.INDICATOR_MODE.UNKNOW;
        // Burst-shot and selfie collections get BURST_DELETE_PICKER and any other type gets
        // DELETE_PICKER; without an adapter or collection the mode stays UNKNOW.
        if (mAdapter != null && ((MediaListAdapter)mAdapter).getCollection() != null) {
            final String collectionType = ((MediaListAdapter)mAdapter).getCollection().getType();
            if ("com.htc.HTCAlbum.BURST_SHOTS".equals(collectionType)
                || "com.htc.HTCAlbum.SELFIE".equals(collectionType)) {
                ret = IndicatorImage.INDICATOR_MODE.BURST_DELETE_PICKER;
            } else {
                ret = IndicatorImage.INDICATOR_MODE.DELETE_PICKER;
            }
        } else {
            Log.d(TAG, "[PickerDeleteScene][onBindAdapter]: mAdapter: " + mAdapter);
        }
        return ret;
    }

    @Override
    protected void onGridItem2DDataBindMedia(int dataIndex, IItemLayoutBinder item, GalleryMedia hm) {
        super.onGridItem2DDataBindMedia(dataIndex, item, hm);

        // Only the cover of a continuous-shot group is focused, and only while the best indicator
        // is enabled; every other item is explicitly unfocused, so focus reflects just the current
        // media.
        if (hm.isContinuousPhotoCover() && mIsShowBestIndicator) {
            item.setFocused(true);
        } else {
            item.setFocused(false);
        }
    }

    @Override
    public void onBindAdapter() {
        super.onBindAdapter();

        if (mSceneControl != null && mAdapter != null) {
            final Fragment fragment = mSceneControl.mfragmentReference();
            // The manager gets the fragment, collection and adapter plus a DeleteListener through
            // which it reports back; if this branch is skipped, mDeleteMgr stays null and
            // onConfirm refuses to proceed.
            mDeleteMgr = new DeleteManager(fragment, ((MediaListAdapter)mAdapter).getCollection(), (MediaListAdapter)mAdapter, new DeleteListener());
            invalidateControlBars();
        } else {
            Log.d(TAG, "[PickerDeleteScene][onBindAdapter]: mSceneControl or mAdapter is null!");
        }
    }

    @Override
    public void onUnbindAdapter() {
        // Any running delete is cancelled before the manager is released, and both happen before
        // the base scene unbinds the adapter.
        if (mDeleteMgr != null) {
            mDeleteMgr.cancelDeleteMedias();
            mDeleteMgr.release();
        }

        super.onUnbindAdapter();
    }

    @Override
    public String sceneIdentity() {
        return "PickerDeleteScene";
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel() rather than dismiss() fires the dialog's OnCancelListener, which unlocks
        // adapter updates again.
        if(mConfirmDialog != null) {
            mConfirmDialog.cancel();
        }
    }

    @Override
    protected String getConfirmText() {
        String ret = "";
        if (mSceneControl == null || mSceneControl.activityReference() == null) {
            Log.d(TAG, "[PickerDeleteScene][onEnterScene]: mSceneControl or activity is null!");
            return ret;
        }

        final MediaListAdapter adapter = (MediaListAdapter)mAdapter;
        if (adapter == null) {
            Log.d(TAG, "[getConfirmText]: adapter is null");
            return ret;
        }

        final GalleryCollection collection = adapter.getCollection();
        if (collection == null) {
            Log.d(TAG, "[getConfirmText]: collection is null");
            return ret;
        }

        // Collections that support removal get the remove label, others the delete label; any
        // missing prerequisite above yields an empty string.
        ret = (collection.supportRemove()) ? mSceneControl.activityReference().getString(R.string.gallery_comm_va_remove) : mSceneControl.activityReference().getString(R.string.menu_delete);
        return ret;
    }

    @Override
    protected void onConfirm() {
        // mDeleteMgr is checked here because deleteMedias and CheckBestThread use it unchecked.
        if (mSceneControl == null || mAdapter == null || mDeleteMgr == null) {
            Log.d(TAG, "[PickerDeleteScene][onConfirm]:mSceneControl or mAdapter or mDeleteMgr is null!");
            return;
        }
        final Activity activity = mSceneControl.activityReference();
        if (activity == null || activity.isFinishing()) {
            Log.d(TAG, "[PickerDeleteScene][onConfirm]:activity is null or finishing!");
            return;
        }

        final GalleryCollection collection = ((MediaListAdapter)mAdapter).getCollection();
        if (collection == null) {
            Log.d(TAG, "[PickerDeleteScene][onConfirm]: mAdapter.getCollection() is null!");
            return;
        }

        (((MediaListAdapter)mAdapter)).setLockUpdate(MediaListAdapter.LOCK_PURPOSE_LOCK, false);

        final PPManager ppMgr = new PPManager(activity);
        // The dialog appears only when the collection cannot remove and PPManager reports a login;
        // for example, a collection with supportRemove true deletes at once whatever the login
        // state.
        if (!(collection.supportRemove())
            && true == ppMgr.isLogin()) {
            mConfirmDialog = new HtcAlertDialog.Builder(activity)
                    .setTitle(R.string.gallery_cloud_delete_title)
                    .setMessage(R.string.gallery_cloud_delete_message)
                    .setPositiveButton(R.string.gallery_comm_dl_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int whichButton) {
                    // Confirming proceeds with the adapter still locked; the lock set above is
                    // released on the cancel paths and on the 5033 message.
                    deleteMedias();
                }
            })
            .setNegativeButton(R.string.gallery_comm_btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int whichButton) {
                    final MediaListAdapter adapter =  (MediaListAdapter)mAdapter;
                    if (adapter != null) {
                        // Backing out unlocks adapter updates, since no delete will follow.
                        adapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_NONE, false);
                    }
                    dlg.dismiss();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dlg) {
                    final MediaListAdapter adapter =  (MediaListAdapter)mAdapter;
                    if (adapter != null) {
                        adapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_NONE, false);
                    }
                }
            })
            .create();
            if (mConfirmDialog != null) {
                mConfirmDialog.show();
            }
        } else {
            deleteMedias();
        }
    }

    private void deleteMedias() {
        final MediaListAdapter adapter = (MediaListAdapter)mAdapter;
        if (adapter == null) {
            Log.w(TAG, "[PickerDeleteScene][deleteMedias]: adapter is null!");
            return;
        }

        final GalleryCollection collection = adapter.getCollection();
        if (collection == null) {
            Log.d(TAG, "[PickerDeleteScene][deleteMedias]: collection is null!");
            return;
        }

        final String collectionType = collection.getType();
        // The pick list taken here feeds only the plain delete path; the burst path reads the pick
        // list again inside CheckBestThread.
        final ArrayList<Integer> orgPickIndex = getPickIndexList(true);
        // Set before either branch starts, so item taps and the base cancel are blocked while the
        // background check runs too.
        mStartDeleting = true;
        if ("com.htc.HTCAlbum.BURST_SHOTS".equals(collectionType)
            || "com.htc.HTCAlbum.SELFIE".equals(collectionType)) {
            mIsBurstSelfieCollection = true;
            // The continuous-shot check runs off the UI thread; its result decides between
            // deleting and posting 5033.
            CheckBestThread checkBest = new CheckBestThread(mDeleteMgr, this);
            checkBest.execute();
        } else {
            mDeleteMgr.deleteMedias(orgPickIndex);
        }
    }

    @Override
    protected void onCancel() {
        // A running delete is cancelled first; while mStartDeleting is set the base cancel is
        // skipped and the scene is left to the listener's callbacks, which post 5024.
        if (mDeleteMgr != null && true == mDeleteMgr.isDeleting()) {
            mDeleteMgr.cancelDeleteMedias();
        }
        if (!mStartDeleting) {
            super.onCancel();
        }
    }

    @Override
    protected String getSceneActionBarTitle() {
        String path = "";
        if (mSceneControl == null) {
            Log.d(TAG, "[HTCAlbum][PickerDeleteScene][onUpdateActionBarTitle]: sceneControl is null");
            return path;
        }

        final Activity activity = mSceneControl.activityReference();
        if (activity == null) {
            Log.d(TAG, "[HTCAlbum][PickerDeleteScene][onUpdateActionBarTitle]: activity is null");
            return path;
        }

        final MediaListAdapter adapter = (MediaListAdapter)mAdapter;
        if (adapter == null) {
            Log.d(TAG, "[HTCAlbum][PickerDeleteScene][onUpdateActionBarTitle]: adapter is null");
            return path;
        }

        final GalleryCollection collection = adapter.getCollection();
        if (collection == null) {
            Log.d(TAG, "[HTCAlbum][PickerDeleteScene][onUpdateActionBarTitle]: collection is null");
            return path;
        }
        // The title prompt follows the same remove-or-delete choice as the confirm text, with an
        // empty string when any prerequisite is missing.
        path = (collection.supportRemove()) ? activity.getString(R.string.choose_photo_to_remove) : activity.getString(R.string.choose_photo_to_delete);
        return path;
    }

    @Override
    public boolean onBroadcastMediaDisconnected(Context context, Intent intent) {
        // A media disconnection is handled as a user cancel and reported as consumed.
        onCancel();
        return true;
    }

    @Override
    protected void onItemSelected(View view, int position) {
        // Taps are ignored during a delete because CheckBestThread reads the pick list again after
        // its check, so a change here would change what gets deleted.
        if (!mStartDeleting) {
            super.onItemSelected(view, position);
        }
    }

    @Override
    public boolean onCreateFragmentDialog(int dialogID, Bundle args) {
        boolean ret = false;
        // The delete manager gets the first chance at each dialog; the base scene handles only
        // those it declines.
        if (mDeleteMgr != null) {
            ret = mDeleteMgr.onCreateFragmentDialog(dialogID, args);
        }
        if (!ret) {
            ret = super.onCreateFragmentDialog(dialogID, args);
        }
        return ret;
    }

    @Override
    public boolean onDismissFragmentDialog(int dialogID) {
        boolean ret = false;
        // Same order as creation: manager first, then the base scene.
        if (mDeleteMgr != null) {
            ret = mDeleteMgr.onDismissFragmentDialog(dialogID);
        }
        if (!ret) {
            ret = super.onDismissFragmentDialog(dialogID);
        }
        return ret;
    }

    @Override
    public boolean onMessage(Message msg) {
        // Each missing reference falls back to the base handler, since a result cannot be set
        // without an activity.
        if (mSceneControl == null) {
            Log.d(TAG, "[PickerDeleteScene][onMessage]: mSceneControl is null!");
            return super.onMessage(msg);
        }
        final Fragment fragment = mSceneControl.mfragmentReference();
        if (fragment == null) {
            Log.d(TAG, "[PickerDeleteScene][onMessage]: fragment is null!");
            return super.onMessage(msg);
        }
        final Activity activity = fragment.getActivity();
        if (activity == null) {
            Log.d(TAG, "[PickerDeleteScene][onMessage]: activity is null!");
            return super.onMessage(msg);
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        final MediaListAdapter adapter = (MediaListAdapter)mAdapter;
        switch (msg.what) {
                // delete finished or cancelled
                case 5024:
                    bundle.putBoolean("return_can_not_delete", false);
                    if (mAdapter != null) {
                        bundle.putInt("return_delete_result", ((MediaListAdapter)mAdapter).getCount());
                    }
                    if (adapter != null) {
                        final GalleryCollection collection = adapter.getCollection();
                        ArrayList<GalleryMedia> deleteResult = collection.getDeletedList();
                        bundle.putParcelableArrayList(Intent.EXTRA_STREAM, deleteResult);
                        // Burst and selfie deletes also return the next cover id; the cast relies
                        // on such collections being BurstShotCollection instances.
                        if (mIsBurstSelfieCollection) {
                            bundle.putLong("continuous_shot_key_expanded_image_id",
                                    ((BurstShotCollection) collection).getNextCoverId());
                        }
                    }
                    intent.putExtras(bundle);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                    return true;
                // continuous shot cannot be deleted
                case 5033:
                    if (adapter != null) {
                        adapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_NONE, false);
                    }
                    bundle.putBoolean("return_can_not_delete", true);
                    intent.putExtras(bundle);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                    return true;
                default:
                    return super.onMessage(msg);
        }
    }

    /**
     * Static nested task holding the scene explicitly: doInBackground runs the check on a worker
     * thread and onPostExecute acts on the result on the UI thread.
     */
    private static class CheckBestThread extends AsyncTask<Boolean, Integer, Boolean> {

        DeleteManager mDeleteMgr;
        PickerDeleteScene mScene;
        public CheckBestThread(DeleteManager deleteMgr, PickerDeleteScene scene) {
            mDeleteMgr = deleteMgr;
            mScene = scene;
        }
        @Override
        protected Boolean doInBackground(Boolean... arg0) {
            // The pick list is read from the worker thread here; item taps are blocked by
            // mStartDeleting meanwhile.
            boolean bCanDelete = mDeleteMgr.checkDeleteContinuousShot(mScene.getPickIndexList(true));
            return bCanDelete;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs before the result is examined, on both the allowed and refused paths.
            mDeleteMgr.checkCommitChange();
            boolean bCanDelete = result;
            if (bCanDelete) {
                // Deletes the pick list as read now, not the list captured in deleteMedias.
                mScene.mDeleteMgr.deleteMedias(mScene.getPickIndexList(true));
            } else {
                mScene.onPostMessage(5033, null, 0);
                // Cleared after posting 5033 so the scene accepts taps and cancel again until that
                // message finishes the activity.
                mScene.mStartDeleting = false;
            }
        }
    }

    /**
     * Inner, non-static class, so the callbacks update the scene's own fields and post its
     * messages directly.
     */
    private class DeleteListener implements DeleteManager.DeleteCallbackListener{

        @Override
        public boolean requestReloadAdapter() {
            // The adapter reload is requested only for burst and selfie deletes.
            return mIsBurstSelfieCollection ? true : false;
        }

        @Override
        public void onDeleteCancel() {
            mStartDeleting = false;
            onPostMessage(5024, null, 0);
        }

        @Override
        public void onDeleteEnd() {
            mStartDeleting = false;
            // The pick list is cleared before 5024 is posted, so the finishing step sees no
            // selection left.
            clearPickList(true);
            onPostMessage(5024, null, 0);
        }

        @Override
        public void onDeleteStart() {
            // Keeps the flag set for deletes started by the manager itself, so taps and the base
            // cancel stay blocked.
            mStartDeleting = true;
        }

        @Override
        public void onDismissDeleteAll() {}

    }
}
