package com.htc.album;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.album.base.graphics.ScaleFastBitmapDrawble.ScaleFastType;
import com.htc.album.util.AbstractPhotosAdapter;
import com.htc.album.util.AlbumLayoutInterface;
import com.htc.album.util.BitmapUtil;
import com.htc.album.util.MapperHelper;
import com.htc.app.HtcProgressDialog;
import java.util.ArrayList;

public class DisplayManager implements View.OnClickListener, OnMenuCallback {

    private static final String TAG = "DisplayManager";

    private MainActivity mActivity;

    private MyGallery mGallery;
    private Button mButtonNext;
    private LinearLayout mMainView;
    private TextView mGridTitleText;
    private TextView mGridTitleShadow;
    private MyTableView mGridView;

    private boolean canEnterScatter = true;
    private boolean animationPlaying;

    private SelectAllTask mSelectAllTask;

    public interface DisplayComponent {
        boolean onPrepareOptionsMenu(final Menu menu, boolean enableShortcutItems, final boolean isLessThanOnePhoto);
    }

    AlbumLayoutInterface mTable;

    Handler mHander;

    public void captureFakeUI() {
        BitmapUtil.captureFakeUI(mMainView, "mainactivity_fake_bg");
    }

    /**
     * Thumbnail creation paused in onMenuDeleteStart is resumed here. The cache is cleared before
     * touching newPos so stale entries are not reused.
     */
    @Override
    public void onMenuDeleteEnd(ImageManager.IImage item, int deletePos, int newPos, boolean ret) {
        // enable the icon creation
        ((LocalPhotosAdapter)mActivity.mAdapter).pauseThumbnailCreation(false);

        // Invalidate previous caches.
        ((LocalPhotosAdapter)mActivity.mAdapter).clearCache();

        ((LocalPhotosAdapter)mActivity.mAdapter).touch(newPos);

        // Adapter notification and mode change run on the UI thread. afterDeleteAll is called only
        // once the adapter reports no items.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ((LocalPhotosAdapter)mActivity.mAdapter).notifyDataSetChanged();
                normalmode();
                if (mActivity.mAdapter.getCount() <= 0) {
                    afterDeleteAll();
                }
            }
        });
    }

    @Override
    public boolean onMenuDeleteStart(ImageManager.IImage item) {
        // disable the icon creation.
        // WARNING: make sure to restore it in error process.
        ((LocalPhotosAdapter)mActivity.mAdapter).pauseThumbnailCreation(true);
        // Cache files for both 20 and 10 are removed before the item changes, so no old cached
        // image survives it.
        MapperHelper.removeCacheFiles(item, 20);
		MapperHelper.removeCacheFiles(item, 10);
        return true;
    }

    @Override
    public Bitmap onMenuDrmThumbnailShow(ImageManager.IImage imageItem) {
        return null;
    }

    @Override
    public Bitmap onMenuShowThumbnail(ImageManager.IImage imageItem) {
        return null;
    }

    @Override
    public void onMenuRenameEnd(int position, ImageManager.IImage item, String destFullPath) {
        ((LocalPhotosAdapter)mActivity.mAdapter).pauseThumbnailCreation(false);
    }

    @Override
    public void onMenuRenameStart(int position, ImageManager.IImage item) {
        // disable the icon creation.
        ((LocalPhotosAdapter)mActivity.mAdapter).pauseThumbnailCreation(true);
        MapperHelper.removeCacheFiles(item, 20);
        MapperHelper.removeCacheFiles(item, 10);
    }

    @Override
    public void onMenuRotateEnd(final int position, final ImageManager.IImage item, boolean ret) {
        Log.i(TAG, "[onMenuRotateEnd]");

        LocalPhotosAdapter adapter = null;
        if (mActivity.mAdapter instanceof LocalPhotosAdapter) {
            adapter = (LocalPhotosAdapter) mActivity.mAdapter;
        }
        // Rotation updates are applied only for a LocalPhotosAdapter. Any other adapter is logged
        // and left as is.
        if (adapter == null) {
            Log.e(TAG, "there is no adapter to do onMenuRotateEnd");
            return;
        }

        // enable icon creation.
        adapter.pauseThumbnailCreation(false);

        // invalid old item cache
        adapter.cacheModified(position);

        // Final copy so the UI-thread runnable can use the adapter.
        final LocalPhotosAdapter adp = adapter;
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Update is required for current item.
                adp.removeBitmapFromView(position);
                adp.notifyDataSetChanged();
                adp.setPrefetchEnable(true);
                adp.touch(position);
                adp.setThumbWorkerForSingleTask(position);
            }
        });
    }

    @Override
    public boolean onMenuRotateStart(int position, ImageManager.IImage item) {
        // disable the icon creation.
        // WARNING: make sure to restore it in error process.
        Log.i(TAG, "[onMenuRotateStart]");
        ((LocalPhotosAdapter)mActivity.mAdapter).pauseThumbnailCreation(true);
        MapperHelper.removeCacheFiles(item, 20);
        MapperHelper.removeCacheFiles(item, 10);
        return true;
    }

    private class HideFilm implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            // If the view or table is gone by the time the animation ends, only the playing flag
            // is reset so later animations are not blocked.
            if (mMainView == null || mTable == null) {
                animationPlaying = false;
                return;
            }
            if (null != mGallery) {
                mGallery.setVisibility(View.GONE);
                mGallery.setAdapter(null);
            }
            // mTable is cleared before switching. Other code such as SelectAllTask.onPostExecute
            // treats null as no table to update.
            mTable = null;
            changeToGrid();
            animationPlaying = false;
            FullScreenAnimationView.OnAnimationEnd(ScaleFastType.HIDEFILM);
        }

        @Override
        public void onAnimationStart(Animation animation) {
            animationPlaying = true;
            FullScreenAnimationView.OnAnimationStart(ScaleFastType.HIDEFILM);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    private class HideGrid implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            if (mMainView == null || mTable == null) {
                animationPlaying = false;
                return;
            }
            if (null != mGallery) {
                mGallery.setVisibility(View.VISIBLE);
            }
            // The grid adapter is detached before moving to the filmstrip.
            mGridView.setAdapter(null);
            mTable = null;
            changeToFilmstrip();
            animationPlaying = false;
            FullScreenAnimationView.OnAnimationEnd(ScaleFastType.HIDEGRID);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            animationPlaying = true;
            FullScreenAnimationView.OnAnimationStart(ScaleFastType.HIDEGRID);
        }
    }

    private class FullScreenAnimationReturnListener implements Animation.AnimationListener{
        @Override
        public void onAnimationEnd(Animation animation) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
            // Only the exact value "GRID_VIEW" returns to the grid. A missing or any other value
            // returns to the filmstrip.
            String defaultView = sp.getString("DEFAULT_VIEW", "FILMSTRIP");
            if (defaultView.equals("GRID_VIEW"))
            {
            	changeToGrid();
            }else {
            	changeToFilmstrip();
            }            
            // Scatter is allowed again only once the return from full screen has finished.
            canEnterScatter = true;
            animationPlaying = false;
            FullScreenAnimationView.OnAnimationEnd(ScaleFastType.FULLSCREENRET);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            animationPlaying = true;
            // The fullscreen window flag is cleared at the start, so the return animation plays
            // with the normal window layout.
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            FullScreenAnimationView.OnAnimationStart(ScaleFastType.FULLSCREENRET);
        }
    }

    private class FullScreenAnimationListener implements Animation.AnimationListener {
        public FullScreenAnimationListener() {
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            changeToFullScreen(true);
            animationPlaying = false;

            if (mActivity != null) {
                mActivity.setWindowGlanceBackground(false, false);
            }
            FullScreenAnimationView.OnAnimationEnd(ScaleFastType.FULLSCREEN);
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationStart(Animation arg0) {
            animationPlaying = true;
            FullScreenAnimationView.OnAnimationStart(ScaleFastType.FULLSCREEN);
        }
    }

    /**
     * Stores every item of the given adapters in their pick lists off the UI thread while a
     * cancelable progress dialog is shown. The result is the sum of the pick-list sizes.
     */
    private class SelectAllTask extends AsyncTask<AbstractPhotosAdapter<?, ?>, Integer, Long> {

        boolean mCancel = false;
        HtcProgressDialog mProgressDlg;
        AbstractPhotosAdapter<?, ?>[] mAdapters;

        public void doCancel() {
        	Log.d(TAG, "SeelctAllTask.doCancel.");
            // cancel(true) returns false when the task has already finished or cannot be
            // cancelled. The flag is set then so a doInBackground still running stops at its next
            // item, and onPostExecute skips the UI update.
            boolean bRet = cancel(true);
            if (!bRet) {
                mCancel = true;
                Log.d(TAG, "cancel SelectAllTask fail.");
            }
        }

        @Override
        protected void onCancelled() {
        	super.onCancelled();
        	Log.d(TAG, "SelectAllTask.onCancelled");
        	// Cancelling undoes any picks stored so far, closes the dialog and lets a new
        	// SelectAllTask be created.
        	mCancel = true;
            deSelectAll();
            dismissDlg();
            mSelectAllTask = null;
        }

        private void dismissDlg() {
            if (mProgressDlg != null) {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);

            Log.d(TAG, "SelectAllTask.onPostExecute");

            dismissDlg();
            mSelectAllTask = null;

            // The dialog is already dismissed and the task reference cleared before this check. A
            // cancelled task, or one whose table was torn down by a view switch, still ends here
            // but changes no checkboxes or title.
            if (mCancel || mTable == null) {
                return;
            }

            int pos = 0;
            int nChildCount = mTable.getChildCount();
            for (int i = 0; i < nChildCount; i++) {
                pos = i;
                if (null == mTable) {
                    return;
                }
                // Only the child views currently in the table are checked here. The rest of the
                // selection lives in the adapter's pick list.
                ImageWithCheckBox child = (ImageWithCheckBox) mTable.getChildAt(pos);
                child.setChecked(true);
            }
            String stitle;
            if (mActivity.mMediaType == 16)
            	stitle = (String) mActivity.getText(R.string.select_videos);
            else
            	stitle = (String) mActivity.getText(R.string.select_photos);
            if (mActivity.mAdapter != null) {
                ArrayList<Integer> list = mActivity.mAdapter.getPickList();
                if (list != null) {
                    mGridTitleText.setText(checkFolderName(stitle, mGridTitleText, list.size()));
                    mGridTitleShadow.setText(checkFolderName(stitle, mGridTitleShadow, list.size()));
                    mTable.invalidate();
                    mButtonNext.setEnabled(true);
                    mButtonNext.setFocusable(true);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.d(TAG, "SelectAllTask.onPreExecute");

            mProgressDlg = new com.htc.app.HtcProgressDialog(mActivity);

            // Cancelling the dialog posts this message to the handler.
            Message mesg = new Message();
            mesg.setTarget(mHander);
            mesg.what = 824;
            mProgressDlg.setCancelMessage(mesg);
            mProgressDlg.setCancelable(true);

            String loggingStr = mActivity.getText(R.string.wait).toString();
            mProgressDlg.setMessage(loggingStr);
            mProgressDlg.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.d(TAG, "SelectAllTask.onProgressUpdate");
        }

        @Override
        protected Long doInBackground(AbstractPhotosAdapter<?, ?>... mAdaptor) {
            Log.d(TAG, "SelectAllTask.doInBackground");

            if (mCancel) {
                return 0L;
            }

            // A null array or a null first adapter ends the task with 0 and picks nothing.
            if (null == mAdaptor || null == mAdaptor[0]) {
                Log.e(TAG, "mAdaptor is null");
                return 0L;
            }

            int nCount = 0;
            mAdapters = mAdaptor;
            for (AbstractPhotosAdapter<?, ?> adapter : mAdaptor) {
                int count = adapter.getCount();
                for (int i = 0; i < count; ++i) {
                	if (mCancel) {
                		return (long)nCount;
                	}
                	// A null pick list ends the whole task, not just this adapter, returning the
                	// count gathered before it.
                	if (adapter.getPickList() == null) {
                		return (long)nCount;
                	}
                    adapter.storePickIndex(i, true, false);
                }
                // The count is added per adapter after its loop, so it reflects the pick-list
                // size. For example, adapters with 5 and 3 picked entries give 8.
                nCount += adapter.getPickList().size();
            }
            return (long)nCount;
        }
    }
}
