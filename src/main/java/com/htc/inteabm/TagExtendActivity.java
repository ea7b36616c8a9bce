/*
 * Lets the user grow an existing photo tag with suggested photos. It waits for background feature
 * extraction, loads the feature database, then learns from the tag's positive and negative photos
 * to propose new ones. onCreate starts or reuses the extraction service and polls its status. Once
 * extraction is past, FeatrueDatabaseLoader calls mAfterFeatureLoad, which starts
 * LoadInformationTask, which in turn starts FinalRoundImgSearchTask; that task fills the grid
 * through ImageAdapter with the new suggestions first, all pre-checked, and the tag's current
 * photos after them. Saving passes the checked and unchecked suggestions to ExtendTagTask, which
 * writes them to the tag tables and closes the activity.
 */
package com.htc.inteabm;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.htc.inteabm.featuredb.AFeatureDBHelper;
import com.htc.inteabm.featuredb.FeatrueDatabaseLoader;
import com.htc.inteabm.featuredb.FeatrueDatabaseLoader.AfterFeatureLoad;
import com.htc.inteabm.learner.AdaptiveLearner;
import com.htc.inteabm.learner.FaceLearner;
import com.htc.inteabm.mservice.BGScheduledService;
import com.htc.inteabm.mservice.BKMediaService;
import com.htc.inteabm.mservice.BKMediaService.E_EXTRACTION_STATUS;
import com.htc.inteabm.tagdb.ImageTabInfo;
import com.htc.inteabm.tagdb.TabManager;
import com.htc.inteabm.tagdb.TagInfo;
import com.htc.inteabm.utils.IdPathPair;
import com.htc.inteabm.utils.KNN;
import com.htc.inteabm.utils.MediaManagerStoreHelper;
import com.htc.inteabm.utils.Utils;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.util.res.HtcResUtil;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcFooterTextButton;
import com.htc.lib1.cc.widget.HtcGridView;
import com.htc.lib1.media.zoe.HtcZoeExtractor;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.visual_search.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Each stage stores its output in fields that the next stage reads, partly from AsyncTask
 * background threads, so the stages only work in their chained order: feature load,
 * LoadInformationTask, FinalRoundImgSearchTask, then the optional ExtendTagTask.
 */
public class TagExtendActivity extends BaseActivity {
    private static final String TAG = "TagExtendActivity";
    /**
     * Save-button label format, which puts one space before the formatted text.
     */
    private static final String FMT_TIT = " %s";

    /**
     * Offset of the tag number inside the TAG_ID extra. For "TAG1", substring(3) gives "1", which
     * parseInt turns into tag id 1.
     */
    private final int tag_id_pos = 3;
    public static String DB_TAG_ID = "db_tag_id";

    /**
     * Passed to AdaptiveLearner when features load, while it is still 0. It is set to the grid's
     * item count only when the search finishes.
     */
    int MAX_COND = 0;
    HtcGridView oCond;
    HtcFooterTextButton m_oBtnSave = null;
    Context mContext = null;

    private ActionBarExt actionBarExt = null;
    private ActionBarText actionBarText = null;
    private ActionBarContainer actionBarContainer = null;

    /**
     * Default only; onCreate replaces it with the TAG_ID extra before any task parses it.
     */
    String form_tag_id = "TAG1";
    /**
     * A grid index i names media id All_image_ID.get(i) and file All_File_Path[i]; the tasks and
     * the adapter use the same index into both.
     */
    ArrayList All_image_ID;
    String[] All_File_Path;
    float[][] flaot_Allsampels;
    AdaptiveLearner adaptiveLearner = null;
    FaceLearner faceLearner = null;
    /**
     * Tag rows (ImageTabInfo) read from the tag tables for this tag.
     */
    ArrayList AllPositivePhotos;
    ArrayList AllNegativePhotos;
    /**
     * Grid indexes of the tag's current photos, plus negated media ids for entries from the Zoe
     * list; these are appended after the new suggestions in the grid.
     */
    ArrayList AllPositivePhotoId;
    ArrayList AllNegativePhotoId;
    /**
     * Number of new suggestions at the head of the grid. Only these positions show a checkbox and
     * take part in the save.
     */
    int new_add_photo_size = 0;

    FeatrueDatabaseLoader fl;
    /**
     * Filled from the adapter's check state when Save is pressed, then read by ExtendTagTask.
     */
    ArrayList lstPosSelect;
    ArrayList lstNegSelect;

    Handler CheckProgressHandler;

    HtcProgressDialog FeatureExtractHtcProgressDialog;
    HtcProgressDialog UniversalProgressDialog;
    ArrayList zoelist;
    /**
     * Media ids of burst covers and Panorama+ photos, kept in sets for fast lookup while the
     * result list is scanned.
     */
    HashSet Burstlist;
    HashSet Panoramalist;
    /**
     * Offsets into AllPositivePhotos of photos found in the Zoe v1 query.
     */
    ArrayList zoeV1position;
    /**
     * Grid positions that get a burst or panorama badge, filled by FinalRoundImgSearchTask.
     */
    ArrayList burst_indicator_position;
    ArrayList panorama_indicator_position;

    /**
     * Distance threshold and neighbour count for the nearest-neighbour fallback. The learner
     * returns at most MAX_NUM ids, and at most UPDATE_SEARCH_INPUT_SIZE query entries feed the
     * fallback.
     */
    float knnThreshold = 2.0f;
    private final int KNN_SEARCH_SIZE = 1;
    private final int MAX_NUM = 20;
    private final int UPDATE_SEARCH_INPUT_SIZE = 30;
    /**
     * Maps a Zoe media id to the JPEG cover shown for it in the grid.
     */
    HashMap videoCoverPath;
    /**
     * Names of cover files written to the app's files directory, which onDestroy deletes together
     * with their disk-cache entries.
     */
    ArrayList shouldRemovedFile = null;
    /**
     * Count of new suggestions in the result list before the existing photos are appended; getView
     * uses it to locate the existing-photo block.
     */
    int orisize = 0;

    ImageAdapter imageAdapter = null;

    /**
     * Runs once the feature database is loaded. It copies the loader's samples, ids and paths into
     * fields, prepares the adaptive learner and starts LoadInformationTask for the tag number.
     */
    AfterFeatureLoad mAfterFeatureLoad = new AfterFeatureLoad() {
        @Override
        public void runAfterFeatureLoad() {
            flaot_Allsampels = fl.getAllSampleFeatures();
            All_image_ID = fl.getAllImageIDs();
            All_File_Path = fl.getPath();
            // If any of the three arrays is missing there is nothing to search, so the user sees a
            // toast and the activity closes.
            if (All_File_Path == null || All_image_ID == null || flaot_Allsampels == null) {
                Toast.makeText(mContext, mContext.getString(R.string.toast_no_more_photo),
                        Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            adaptiveLearner = new AdaptiveLearner(All_File_Path.length, MAX_COND,
                    TagExtendActivity.this);
            adaptiveLearner.setAllSamples(flaot_Allsampels);
            adaptiveLearner.setDescriptors();
            adaptiveLearner.setIndices();
            // The learner is marked loaded before LoadInformationTask starts, because that task
            // waits on this flag before it does anything.
            adaptiveLearner.setFeatureLoaded(true);
            LoadInformationTask task = new LoadInformationTask();
            task.execute(Integer.parseInt(form_tag_id.substring(tag_id_pos)));
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Intent intent = getIntent();
        oCond = null;
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Asks other instances to close. This activity registers its own receiver for the same
        // action only further down in onCreate.
        sendBroadcast(new Intent("com.htc.visual_search.STOP_INSTANCE"));

        // Blocking, non-cancelable dialog that stays up while features load and the search runs;
        // FinalRoundImgSearchTask hides it.
        UniversalProgressDialog = new HtcProgressDialog(this);
        UniversalProgressDialog.setMessage(HtcResUtil.toUpperCase(this,
                getString(R.string.msg_finish_search_beg)));
        UniversalProgressDialog.setCancelable(false);
        UniversalProgressDialog.show();

        initActionBar();
        mContext = this;
        zoeV1position = new ArrayList();
        burst_indicator_position = new ArrayList();
        panorama_indicator_position = new ArrayList();

        setContentView(R.layout.vs_ac_image_store_grid);
        final MyFrameLayout layout = (MyFrameLayout) findViewById(R.id.vs_store_frame);
        layout.addView(new View(mContext));
        layout.setInsetActionBar(true);
        layout.setInsetStatusBar(true);
        setInsetStatusBar(true);

        oCond = (HtcGridView) findViewById(R.id.grid_cond2);
        oCond.setSelector(Utils.getDrawableGridViewSelector(mContext));
        m_oBtnSave = (HtcFooterTextButton) findViewById(R.id.tag_btn_save);
        m_oBtnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no new suggestions there is nothing to write, so Save just closes the
                // screen.
                if(new_add_photo_size > 0)
                {
                    //Get Feedback
                    lstPosSelect = new ArrayList();
                    lstNegSelect = new ArrayList();
                    // Stops pending image loads and frees memory before the save task starts.
                    imageLoader.stop();
                    imageLoader.clearMemoryCache();
                    imageAdapter.getFeedback(lstPosSelect, lstNegSelect);
                    ExtendTagTask task = new ExtendTagTask();
                    task.execute(Integer.parseInt(form_tag_id.substring(tag_id_pos)));
                }
                else
                {
                    finish();
                }
            }
        });

        faceLearner = new FaceLearner(mContext, true);
        AllPositivePhotoId = new ArrayList();
        AllNegativePhotoId = new ArrayList();
        form_tag_id = intent.getStringExtra("TAG_ID");
        CheckProgressHandler = new Handler();
        Intent serviceIntent = new Intent(this, BKMediaService.class);
        // Determinate progress dialog for feature extraction, shown by the polling runnable only
        // while the service reports EXTRACTING.
        FeatureExtractHtcProgressDialog = new HtcProgressDialog(mContext);
        FeatureExtractHtcProgressDialog.setTitle(mContext.getString(R.string.title_feature_extract));
        FeatureExtractHtcProgressDialog.setMessage(mContext.getString(R.string.msg_indexing_photos));
        FeatureExtractHtcProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                HtcResUtil.toUpperCase(this, getString(R.string.button_ok)),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The OK button ends the wait. It lowers extraction to two threads, stops
                        // the polling and loads the feature database at once.
                        BKMediaService.SetExtractThreadCount(2);
                        CheckProgressHandler.removeCallbacksAndMessages(null);
                        FeatureExtractHtcProgressDialog.hide();
                        fl = new FeatrueDatabaseLoader(TagExtendActivity.this, mAfterFeatureLoad, true);
                        fl.LoadFeatureDB(false);
                    }
                });
        FeatureExtractHtcProgressDialog
                .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        FeatureExtractHtcProgressDialog.setMax(BKMediaService.GetAssignedTask());
        FeatureExtractHtcProgressDialog.setCancelable(false);
        // When the background scheduler's alarm is set, it is asked to cancel it.
        if (BGScheduledService.alarmset) {
            Intent BgUpdate = new Intent(mContext, BGScheduledService.class);
            BgUpdate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BgUpdate.setAction("com.htc.visual_search.CANCEL_ALARM");
            startService(BgUpdate);
        }

        // A fresh service start resets its static state and runs it in the foreground with four
        // extraction threads. If the service is already running, its current settings are left as
        // they are.
        if (!BKMediaService.isBKServiceRunning(mContext)) {
            BKMediaService.resetAllStaticVar();
            BKMediaService.SetForegroundService(true);
            BKMediaService.SetRegisterScreenOnReceiver(false);
            BKMediaService.SetExtractThreadCount(4);
            startService(serviceIntent);

        }
        this.registerReceiver(StopInstanceReceiver, new IntentFilter("com.htc.visual_search.STOP_INSTANCE"));

        // Polls the service's static status on the main thread until extraction is over, then
        // loads the feature database.
        CheckProgressHandler.post(new Runnable() {
            @Override
            public void run() {
                // During INIT, SCANNING, DELETING or JOINING, or while HideIdList is still empty,
                // it checks again after 100 ms.
                if (BKMediaService.GetExtractionStatus() == E_EXTRACTION_STATUS.INIT
                        || BKMediaService.GetExtractionStatus() == E_EXTRACTION_STATUS.SCANNING
                        || BKMediaService.GetExtractionStatus() == E_EXTRACTION_STATUS.DELETING
                        || BKMediaService.GetExtractionStatus() == E_EXTRACTION_STATUS.JOINING
                        || BKMediaService.HideIdList.size() == 0) {
                    CheckProgressHandler.postDelayed(this, 100);
                } else {
                    // While extracting, it refreshes the bar from the assigned and finished task
                    // counts and checks again after one second.
                    if (BKMediaService.GetExtractionStatus() == E_EXTRACTION_STATUS.EXTRACTING) {
                        FeatureExtractHtcProgressDialog.setMax(BKMediaService.GetAssignedTask());
                        FeatureExtractHtcProgressDialog.setProgress(BKMediaService
                                .GetFinishedTask());
                        FeatureExtractHtcProgressDialog.show();
                        UniversalProgressDialog.hide();
                        CheckProgressHandler.postDelayed(this, 1000);
                    } else {
                        // Any other status means extraction is not running, so the loader starts
                        // and mAfterFeatureLoad continues the chain.
                        FeatureExtractHtcProgressDialog.hide();
                        UniversalProgressDialog.show();
                        fl = new FeatrueDatabaseLoader(TagExtendActivity.this, mAfterFeatureLoad, true);
                        fl.LoadFeatureDB(false);
                    }
                }
            }
        });
    }

    /**
     * Builds a custom action bar with the result title and a back button that goes through
     * onBackPressed.
     */
    private void initActionBar()
    {
        actionBarExt = new ActionBarExt(this, getActionBar());
        actionBarContainer = actionBarExt.getCustomContainer();
        actionBarText = new ActionBarText(this);
        actionBarText.setPrimaryText(getString(R.string.title_query_result));
        actionBarContainer.setBackUpEnabled(true);
        actionBarContainer.setBackUpOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        actionBarContainer.addView(actionBarText);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases everything onCreate set up: the image loader's work, pending polls, both
        // dialogs and the STOP_INSTANCE receiver.
        if (imageLoader != null && imageLoader.isInited()) {
            imageLoader.stop();
            imageLoader.clearMemoryCache();
        }
        if (CheckProgressHandler != null)
            CheckProgressHandler.removeCallbacksAndMessages(null);
        if (UniversalProgressDialog != null)
            UniversalProgressDialog.dismiss();
        if (FeatureExtractHtcProgressDialog != null)
            FeatureExtractHtcProgressDialog.dismiss();
        this.unregisterReceiver(StopInstanceReceiver);

        // Deletes the Zoe cover files this screen extracted. Each deletion also removes the
        // disk-cache entry that the image loader keyed by that file's URI.
        if(shouldRemovedFile != null && shouldRemovedFile.size() > 0)
        {
            String uri;
            Iterator<String> it = (Iterator<String>)shouldRemovedFile.iterator();
            String mName;
            while(it.hasNext()){
                mName = it.next();
                mContext.deleteFile(mName);
                uri  = "file://" + mContext.getFilesDir().getAbsolutePath() + "/" + mName;
                DiskCacheUtils.removeFromCache(uri, imageLoader.getDiscCache());
            }
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Returns "" for any id outside All_File_Path, negative ids included. getView relies on this
     * to spot Zoe entries.
     */
    String getFullPathById(int id) {
        String szRet = "";
        if ((id < All_File_Path.length) && (id >= 0)) {
            szRet = All_File_Path[id];
        }
        return szRet;
    }

    /**
     * Grid adapter over a list of sample values, which are grid indexes or negated Zoe media ids.
     * It also owns the check state of the new suggestions and handles taps on grid cells.
     */
    public class ImageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        Context mContext = null;
        LayoutInflater mInflater = null;
        ArrayList mSampleList = null;
        /**
         * Check state keyed by grid position, not by sample value; a missing key reads as false.
         */
        SparseBooleanArray mSparseBooleanArray;

        /**
         * Replaces the list only when it gains ids it did not already hold, and clears all checks
         * in every case. For example, current [1,2,3] with new [2,3] keeps the list and returns
         * false; if both lists are null or empty, it sets an empty list and returns false.
         */
        public boolean resetImages(ArrayList lstImgId) {
            boolean bRet = false;

            if ((!((lstImgId == null) || (lstImgId.isEmpty()))) || (!((mSampleList == null) || (mSampleList.isEmpty())))) {
                if (lstImgId == null) {
                    mSampleList = new ArrayList(1);
                    bRet = true;
                } else {
                    if (mSampleList != null) {
                        bRet = !mSampleList.containsAll(lstImgId);
                    } else {
                        bRet = true;
                    }

                    if (bRet) {
                        mSampleList = lstImgId;
                    }
                }
            } else {
                mSampleList = new ArrayList(1);
            }

            mSparseBooleanArray.clear();
            return bRet;
        }

        public ImageAdapter(Context ctx, ArrayList lstImgId) {
            mContext = ctx;
            mInflater = LayoutInflater.from(mContext);
            mSparseBooleanArray = new SparseBooleanArray();
            // Copies the given ids into a list of its own, so later changes to the caller's list
            // do not reach the grid.
            mSampleList = new ArrayList();
            mSampleList.addAll(lstImgId);
        }

        /**
         * Splits every position by its check state: checked values go to result and unchecked new
         * results to unselect, both in grid order.
         */
        public void getFeedback(ArrayList result, ArrayList unselect) {
            int position;
            for (position = 0; position < mSampleList.size(); position++) {
                if(mSparseBooleanArray.get(position)){
                    result.add(mSampleList.get(position));
                } else if (position < new_add_photo_size) {
                    unselect.add(mSampleList.get(position));
                }
            }
        }

        @Override
        public int getCount() {
            return mSampleList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds one cell. It loads the thumbnail, sets the badge and binds the checkbox. A
         * recycled view keeps an ImageAdapterDataSet in its tag.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int nFullPathId = -1;
            String mFullPath = null;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.vs_row_multiphotostore_item, null);
            }
            // The value is cast to Integer, so mSampleList must only hold Integers.
            nFullPathId = (Integer)mSampleList.get(position);
            mFullPath = "file://" + getFullPathById(nFullPathId);
            final Object oRet = convertView.getTag();
            ImageAdapterDataSet oAdapterDataSet = null;

            if (oRet != null) {
                if (oRet instanceof ImageAdapterDataSet) {
                    oAdapterDataSet = ImageAdapterDataSet.class.cast(oRet);
                }
            }
            if (oAdapterDataSet == null) {
                oAdapterDataSet = new ImageAdapterDataSet(
                        (ImageView) convertView.findViewById(R.id.imageView1),
                        (HtcCheckBox) convertView.findViewById(R.id.checkBox1));
            }

            ImageView ivNewMarkImage = (ImageView) convertView.findViewById(R.id.zoe);
            // The image is reloaded only when the cell's remembered path differs, which avoids
            // flicker when a cell is bound again to the same item.
            if (!((mFullPath != null) && (mFullPath.equals(oAdapterDataSet.m_szPath)))) {
                final ImageView imageView = oAdapterDataSet.m_oImg;
                imageView.setBackground(null);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (mFullPath.equals("file://"))
                {
                    //ZOE
                    ivNewMarkImage.setVisibility(View.VISIBLE);
                    String mVideoCoverPath = (String) videoCoverPath.get((long)(((Integer)mSampleList.get(position)).intValue()*-1));
                    String mFile = "file://" + mVideoCoverPath;
                    // If the cover fails to load, the cell shows the default warning icon centred
                    // inside a photo frame.
                    imageLoader.displayImage(mFile, oAdapterDataSet.m_oImg, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {
                            imageView.setImageResource(R.drawable.icon_default_warning_light);
                            imageView.setBackgroundResource(R.drawable.common_photo_frame);
                            imageView.setScaleType(ImageView.ScaleType.CENTER);
                        }
                    });

                }
                else
                {
                    if (zoeV1position != null)
                    {
                        if(zoeV1position.size() > 0)
                        {
                            // Subtracting orisize turns a position in the existing-photo block
                            // into an offset compared with zoeV1position. With 5 suggestions, grid
                            // position 7 checks offset 2.
                            if(zoeV1position.contains(position - orisize)){
                                ivNewMarkImage.setImageResource(R.drawable.icon_indicator_zoe_l);
                                ivNewMarkImage.setVisibility(View.VISIBLE);
                            } else if(burst_indicator_position.contains(position)) {
                                ivNewMarkImage.setImageResource(R.drawable.icon_indicator_burst_shot_l);
                                ivNewMarkImage.setVisibility(View.VISIBLE);
                            } else if(panorama_indicator_position.contains(position)) {
                                ivNewMarkImage.setImageResource(R.drawable.icon_indicator_panorama_plus_l);
                                ivNewMarkImage.setVisibility(View.VISIBLE);
                            } else {
                                ivNewMarkImage.setVisibility(View.INVISIBLE);
                            }

                            imageLoader.displayImage(mFullPath, oAdapterDataSet.m_oImg, options, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {
                                    imageView.setImageResource(R.drawable.icon_default_warning_light);
                                    imageView.setBackgroundResource(R.drawable.common_photo_frame);
                                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                                }
                            });
                        }
                        else
                        {
                            if(burst_indicator_position.contains(position)) {
                                ivNewMarkImage.setImageResource(R.drawable.icon_indicator_burst_shot_l);
                                ivNewMarkImage.setVisibility(View.VISIBLE);
                            } else if(panorama_indicator_position.contains(position)) {
                                ivNewMarkImage.setImageResource(R.drawable.icon_indicator_panorama_plus_l);
                                ivNewMarkImage.setVisibility(View.VISIBLE);
                            } else {
                                ivNewMarkImage.setVisibility(View.INVISIBLE);
                            }
                            imageLoader.displayImage(mFullPath, oAdapterDataSet.m_oImg, options, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {
                                    imageView.setImageResource(R.drawable.icon_default_warning_light);
                                    imageView.setBackgroundResource(R.drawable.common_photo_frame);
                                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                                }
                            });
                        }
                    }

                }
            }

            // Tapping the checkbox flips the check for this position. It then recounts the checked
            // items and updates the Save label, for example "SAVE (3)".
            oAdapterDataSet.m_oColo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean bChecked = mSparseBooleanArray.get(position);
                    mSparseBooleanArray.put(position, !bChecked);
                    notifyDataSetChanged();

                    //Get Feedback
                    ArrayList resultList = new ArrayList();
                    ArrayList unselect = new ArrayList();
                    imageAdapter.getFeedback(resultList, unselect);
                    m_oBtnSave.setText(HtcResUtil.toUpperCase(mContext, String.format(FMT_TIT,
                                    getString(R.string.button_save_num, resultList.size()))));
                }

            });
            // The checkbox appears only for new suggestions; the tag's existing photos hide it
            // with GONE, so it takes no space.
            if ((!((oAdapterDataSet.m_oColo == null) || (position >= new_add_photo_size)))) {
                oAdapterDataSet.m_oColo.setChecked(mSparseBooleanArray.get(position));
                oAdapterDataSet.m_oColo.setVisibility(View.VISIBLE);
            } else {
                oAdapterDataSet.m_oColo.setVisibility(View.GONE);
            }

            // Stores the path bound to this view so the next bind can skip an unchanged image.
            oAdapterDataSet.m_szPath = mFullPath;
            convertView.setTag(oAdapterDataSet);
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView arg0, View arg1, int position, long arg3) {
            if (position < new_add_photo_size) {
                boolean bChecked = mSparseBooleanArray.get(position);
                mSparseBooleanArray.put(position, !bChecked);
                notifyDataSetChanged();

                //Get Feedback
                ArrayList resultList = new ArrayList();
                ArrayList unselect = new ArrayList();
                imageAdapter.getFeedback(resultList, unselect);
                m_oBtnSave.setText(HtcResUtil.toUpperCase(mContext, String.format(FMT_TIT,
                        getString(R.string.button_save_num, resultList.size()))));
            }
        }
    }

    /**
     * View holder kept in a cell's tag. It holds the image, the checkbox and the path last loaded
     * into the image.
     */
    static class ImageAdapterDataSet {
        protected HtcCheckBox m_oColo = null;
        protected ImageView m_oImg = null;
        protected String m_szPath = null;

        protected ImageAdapterDataSet(final ImageView oImg, final HtcCheckBox oColo) {
            m_oImg = oImg;
            m_oColo = oColo;
            m_szPath = null;
        }
    }

    /**
     * Closes this screen when another instance sends STOP_INSTANCE.
     */
    private BroadcastReceiver StopInstanceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.htc.visual_search.STOP_INSTANCE".equals(intent.getAction())) {
                finish();
            }
        }
    };

    /**
     * Saves the user's choice for the tag whose number is passed as the argument. Checked
     * suggestions are added to it, unchecked suggestions are stored as negatives, and then empty
     * tags are deleted.
     */
    class ExtendTagTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            UniversalProgressDialog.setMessage(HtcResUtil.toUpperCase(
                    TagExtendActivity.this, getString(R.string.msg_save_beg)));
            UniversalProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Integer... arg) {
            TabManager obj = new TabManager(TagExtendActivity.this);
            ArrayList poslstLastIDs = new ArrayList<Integer>();

            // Only non-negative values are kept, which drops the negated zoe ids. The rest are grid
            // indexes mapped to media ids through All_image_ID.
            for (Integer i : (ArrayList<Integer>) lstPosSelect) {
                if (i >= 0)
                    poslstLastIDs.add(i);
            }
            long[] poslstLastIDLong = new long[poslstLastIDs.size()];

            for (int i = 0; i < poslstLastIDs.size(); i++) {
                // The cast to int unboxes the stored Integer index, and All_image_ID.get turns it
                // into the media id stored in the tag table.
                poslstLastIDLong[i] = (long) All_image_ID.get((int) poslstLastIDs.get(i));
            }

            ArrayList neglstLastIDs = new ArrayList<Integer>();

            for (Integer i : (ArrayList<Integer>) lstNegSelect) {
                if (i >= 0)
                    neglstLastIDs.add(i);
            }
            long[] neglstLastIDLong = new long[neglstLastIDs.size()];

            for (int i = 0; i < neglstLastIDs.size(); i++) {
                neglstLastIDLong[i] = (long) All_image_ID.get((int) neglstLastIDs.get(i));
            }

            // Positive ids go into the existing tag. The unchecked ones are written as negatives
            // for the same tag, so later searches can exclude them.
            obj.addImageToExistTAG(arg[0].intValue(), poslstLastIDLong);
            obj.addNegTagtoTable(neglstLastIDLong, arg[0].intValue());

            // The cleanup below scans every tag in the table, not only the one being extended.
            ArrayList<TagInfo> lst = obj.getAllTagInfo();

            // Drop tags that no longer hold any image
            for (TagInfo tabs : lst) {
                if (obj.getAllImageidByTagId(tabs.id).size() == 0) {
                    obj.deleteTagById(tabs.id);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Reports the save, closes the screen and broadcasts a collection change.
            String mMessage = String.format(mContext.getResources().getString(
                    R.string.vs_photos_added_to_album));
            Toast.makeText(mContext, mMessage, Toast.LENGTH_SHORT).show();

            finish();
            Utils.sendCollectionChangeBroadcast(getApplicationContext());
            UniversalProgressDialog.hide();
        }
    }

    /**
     * Gathers the tag's photos and maps them onto grid indexes. It also records which media are
     * Zoe, burst or Panorama+ and prepares cover images for the Zoe videos.
     */
    class LoadInformationTask extends AsyncTask<Integer, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            faceLearner.Init();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // Spins, logging each pass, until the learner reports its features loaded;
            // runAfterFeatureLoad sets that flag before starting this task.
            while (adaptiveLearner.isFeatureLoaded() != true) {
                Log.i(TAG, "Feature still loading...");
                continue;
            }

            ArrayList<Long> zoeV1 = MediaManagerStoreHelper.queryZoeV1(mContext.getContentResolver(), MediaManagerStore.Files.EXTERNAL_CONTENT_URI);
            StringBuilder strBuilder = new StringBuilder();
            TabManager objTabMgr = new TabManager(mContext);

            AllPositivePhotos = objTabMgr.getAllImageInfoByTagId(params[0].intValue());
            AllNegativePhotos = objTabMgr.getAllNegImageInfoByTagId(params[0].intValue());

            // Builds a comma-separated media-id list for the Zoe path query. For ids 5, 9 and 12
            // it gives "5,9,12", with no trailing comma.
            for (int k = 0; k < AllPositivePhotos.size(); k++) {
                long mediaID = ((ImageTabInfo) AllPositivePhotos.get(k)).media_provider_id;
                if (k == AllPositivePhotos.size() - 1) {
                    strBuilder.append(mediaID);
                } else {
                    strBuilder.append(mediaID+",");
                }

                // Stores the offset k inside AllPositivePhotos, which getView later compares with
                // grid position minus orisize.
                if(zoeV1.contains(mediaID)){
                    zoeV1position.add(k);
                }
            }
            zoelist = MediaManagerStoreHelper.queryZoeidPathList(mContext.getContentResolver(),
                    strBuilder.toString());
            Burstlist = new HashSet(MediaManagerStoreHelper.queryBurstCoverlist(mContext.getContentResolver(),
                    MediaManagerStore.Files.EXTERNAL_CONTENT_URI));
            Panoramalist = new HashSet(MediaManagerStoreHelper.queryPanoramapluslist(mContext.getContentResolver(),
                    MediaManagerStore.Files.EXTERNAL_CONTENT_URI));

            // Only entries whose path ends in ".mp4" get a cover. A sibling file with ".jpg" in
            // place of ".mp4" is used if it exists; otherwise a JPEG is pulled out of the video
            // into the files directory.
            if (zoelist.size() > 0) {
                videoCoverPath = new HashMap();
                shouldRemovedFile = new ArrayList();
                for (int j = 0; j < zoelist.size(); j++) {
                    String CurrentPath = ((IdPathPair) zoelist.get(j)).path;
                    if (CurrentPath.toLowerCase().endsWith(".mp4")) {
                        String mJpgCoverPath = CurrentPath.replace(".mp4", ".jpg");
                        if (!new File(mJpgCoverPath).exists()) {
                            HtcZoeExtractor m_oHtcZoeExtractor = new HtcZoeExtractor();
                            // The loop index j makes each extracted cover's file name unique
                            // within one run.
                            String mFile = mContext.getFilesDir().getAbsolutePath()+"/vs_updatezeocover"+j +".jpg";
                            try {
                                m_oHtcZoeExtractor.setDataSource(CurrentPath);
                                // Uses the JPEG picked by the ZCVR cover index when that index is
                                // 0 or more. Otherwise it uses the first ZJPG entry, if any.
                                int mCoverIndex = m_oHtcZoeExtractor.extractHtcMetadataAsInt("ZCVR");
                                if (mCoverIndex > -1) {
                                    Utils.getJpgFileFromInputStream(mFile,
                                            m_oHtcZoeExtractor.extractHtcDataByIndex("ZJPG", mCoverIndex));
                                } else {
                                    com.htc.lib1.media.zoe.IHtcData jpgInfo = m_oHtcZoeExtractor.extractHtcDataInformation("ZJPG");
                                    if (jpgInfo != null && jpgInfo.getCounts() > 0) {
                                        Utils.getJpgFileFromInputStream(mFile,
                                                m_oHtcZoeExtractor.extractHtcDataByIndex("ZJPG", 0));
                                    }
                                }
                                // The file is recorded for deletion and mapped even when neither
                                // branch wrote it; in that case the grid shows the warning image
                                // when loading fails.
                                shouldRemovedFile.add("vs_updatezeocover"+j +".jpg");
                                videoCoverPath.put(((IdPathPair) zoelist.get(j)).id, mFile);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            videoCoverPath.put(((IdPathPair) zoelist.get(j)).id, mJpgCoverPath);
                        }
                    }
                }
            }

            for (ImageTabInfo obj : (ArrayList<ImageTabInfo>) AllPositivePhotos) {
                // Photos that are missing from the feature index get no grid index.
                int index = All_image_ID.indexOf(obj.media_provider_id);
                if (index != -1) {
                    AllPositivePhotoId.add(index);
                }
                // Zoe videos are kept as negated media ids
                for(IdPathPair idpairObj : (ArrayList<IdPathPair>)zoelist){
                    if(idpairObj.id == obj.media_provider_id){
                        AllPositivePhotoId.add((int)idpairObj.id * -1);
                    }
                }
            }

            // Negative photos are kept only when they have a grid index, so the negative list
            // never holds negated ids.
            for (ImageTabInfo obj : (ArrayList<ImageTabInfo>) AllNegativePhotos) {
                int index = All_image_ID.indexOf(obj.media_provider_id);
                if (index != -1) {
                    AllNegativePhotoId.add(index);
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            FinalRoundImgSearchTask task = new FinalRoundImgSearchTask();
            // Starts the search with the positive list (grid indexes plus negated Zoe ids) and the
            // negative grid indexes.
            task.execute(AllPositivePhotoId, AllNegativePhotoId);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

    }

    /**
     * Finds new candidate photos for the tag. It returns [query array, result array, 0], where the
     * result array lists new suggestions first and then the current positives.
     */
    class FinalRoundImgSearchTask extends AsyncTask<ArrayList, Integer, Object[]> {

        @Override
        protected void onPreExecute() {
            UniversalProgressDialog.show();
        }

        @Override
        protected Object[] doInBackground(ArrayList... params) {
            // Returns null when the two lists are missing or the task was cancelled.
            if ((params == null) || (params.length < 2)) {
                return null;
            }
            ArrayList<Integer> query = params[0];
            ArrayList<Integer> negativeQuery = params[1];
            if (isCancelled()) {
                return null;
            }

            ArrayList resultList = new ArrayList();
            ArrayList queryIds = new ArrayList();
            // Only non-negative values are used as indexes into All_image_ID, so negated zoe ids are
            // skipped.
            for (Integer q : query) {
                if (q >= 0)
                    queryIds.add(q);
            }
            long[] queryLong = new long[queryIds.size()];
            // Sized to the whole negative list, which holds only non-negative grid indexes.
            long[] negQueryLong = new long[negativeQuery.size()];
            boolean userClassifer = false;

            for (int i = 0; i < queryLong.length; i++) {
                queryLong[i] = (long) All_image_ID.get((int) queryIds.get(i));
                // Notes whether any positive photo has a user count of more than zero; if so, the
                // nearest-neighbour fallback below is skipped.
                if (faceLearner.getUserCount(queryLong[i]) > 0 && userClassifer == false) {
                    userClassifer = true;
                }
            }

            for (int j = 0; j < negQueryLong.length; j++) {
                negQueryLong[j] = (long) All_image_ID.get((int) negativeQuery.get(j));
            }
            // The learner is cleared, given the positive and negative media ids, trained and run
            // before it is asked for its top ids.
            faceLearner.ClearIds();
            faceLearner.AddPositiveIds(queryLong);
            faceLearner.AddNegativeIds(negQueryLong);
            faceLearner.Train();
            faceLearner.Predict();

            long mIds[] = faceLearner.GetMostPositive(MAX_NUM);

            if (mIds != null) {
                for (long mId : mIds) {
                    int index = All_image_ID.indexOf(mId);
                    // Keeps only ids with a grid index that are not already tag photos.
                    if (index != -1 && !AllPositivePhotoId.contains(index)) {
                        resultList.add(index);
                    }
                }
            }

            // Fall back to a feature-based nearest neighbour search
            if (resultList.isEmpty() && userClassifer == false) {
                // Runs only when the learner produced nothing new and no positive photo has a user
                // count.
                float mDescriptors[][];
                ArrayList<float[]> descriptorsAL = new ArrayList<float[]>();
                AFeatureDBHelper objDBHelper = new AFeatureDBHelper(mContext);
                objDBHelper.GetVIMAFeatures(descriptorsAL);
                // Every row is sized from the first descriptor's length.
                mDescriptors = new float[descriptorsAL.size()][descriptorsAL.get(0).length];
                for (int i = 0; i < descriptorsAL.size(); i++) {
                    mDescriptors[i] = descriptorsAL.get(i);
                }
                int index = 0;
                // Up to 30 query entries are used, and negated Zoe ids count toward the 30 even
                // though they yield no neighbours.
                for (Integer i : query) {
                    if (index >= UPDATE_SEARCH_INPUT_SIZE)
                        break;
                    index++;
                    ArrayList y = getkNNSamples(KNN_SEARCH_SIZE, mDescriptors, i, AllPositivePhotoId, resultList);
                    for (Integer j : (ArrayList<Integer>) y) {
                        if (isCancelled()) {
                            break;
                        }
                        // Adds each neighbour only if it is not already a result, a tag photo or a
                        // negative.
                        if (!resultList.contains(j) && !AllPositivePhotoId.contains(j) && !negativeQuery.contains(j)) {
                            resultList.add(j);
                        }
                    }
                }
            }

            // Records how many new suggestions there are before the current positives are appended
            // after them.
            orisize = resultList.size();
            resultList.addAll(AllPositivePhotoId);

            // Badge positions refer to the combined list. If entry 3 is a valid index whose media
            // id is in Burstlist, position 3 gets the burst badge; a burst match wins over
            // Panorama+.
            if(Burstlist != null){
                int pos = 0;
                for (Integer i : (ArrayList<Integer>) resultList)
                {
                    if(i >= 0 && i < All_image_ID.size()){
                        if(Burstlist.contains(All_image_ID.get(i))){
                            burst_indicator_position.add(pos);
                        } else if (Panoramalist.contains(All_image_ID.get(i))){
                            panorama_indicator_position.add(pos);
                        }
                    }
                    pos++;
                }
            }

            Object[] result = new Object[3];
            // onPostExecute reads only result[1]; the other two slots are just filled in.
            result[0] = query.toArray(new Integer[query.size()]);
            result[1] = resultList.toArray(new Integer[resultList.size()]);
            result[2] = 0;
            return result;
        }

        /**
         * Returns up to size neighbour indexes of one grid index from a linear search with the
         * distance threshold. The search excludes the given lists, and the result leaves out the
         * query index itself and any duplicates.
         */
        public ArrayList getkNNSamples(int size, float[][] mDescriptors, int currentId,
                ArrayList excludeList, ArrayList results) {
            ArrayList returnIDs = new ArrayList();
            KNN mknn = new KNN();
            Integer[] knnIDs;
            // Negated Zoe ids have no descriptor row, so they yield an empty list.
            if (currentId < 0)
                return returnIDs;
            // The grid index is used directly as the row into the descriptor matrix.
            knnIDs = mknn.LinearSearchWithBreak(mDescriptors, mDescriptors[currentId], size,
                    knnThreshold, excludeList, results);
            for (int j : knnIDs) {

                if (j != currentId && !returnIDs.contains(j)) {
                    returnIDs.add(j);
                }
                if (returnIDs.size() >= size)
                    break;
            }
            return returnIDs;
        }

        /**
         * Fills the grid with the search result, pre-checks every new suggestion and sets the Save
         * label and toast to match.
         */
        @Override
        protected void onPostExecute(Object[] result) {
            List queryIds = Arrays.asList(Integer[].class.cast(result[1]));
            MAX_COND = queryIds.size();

            ArrayList lst2 = new ArrayList<Integer>();
            lst2.addAll(queryIds);
            imageAdapter = new ImageAdapter(mContext, lst2);
            oCond.setAdapter(imageAdapter);
            oCond.setOnItemClickListener(imageAdapter);

            // New suggestions are the result size minus the current positives. For example, 25
            // entries with 8 positives gives 17 new suggestions, which are positions 0 to 16.
            new_add_photo_size = queryIds.size() - AllPositivePhotoId.size();
            for (int i = 0; i < new_add_photo_size; i++)
                imageAdapter.mSparseBooleanArray.put(i, true);
            m_oBtnSave.setText(HtcResUtil.toUpperCase(mContext,
                            String.format(FMT_TIT, getString(R.string.button_save_num, new_add_photo_size))));
            // With no new suggestions, the button reads OK and its click only closes the screen.
            if (new_add_photo_size == 0) {
                Toast.makeText(mContext, mContext.getString(R.string.toast_no_more_photo),
                        Toast.LENGTH_LONG).show();
                m_oBtnSave.setText(HtcResUtil.toUpperCase(mContext,mContext.getString(R.string.button_ok)));
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.toast_update_more_photo),
                        Toast.LENGTH_LONG).show();
            }
            // Hides the blocking dialog that has been shown since onCreate.
            UniversalProgressDialog.hide();
        }
    }
}
