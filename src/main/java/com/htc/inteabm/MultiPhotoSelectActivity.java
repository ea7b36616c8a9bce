/*
 * Runs an interactive photo search that starts from one picked image and grows a set of matching
 * photos over several rounds. onCreate starts or checks the background indexing service and polls
 * it every 100 ms; once indexing is done, it loads every indexed path, time, id and feature vector
 * into parallel lists that share one position index, builds the learners and starts a search task.
 * Each Continue press records the round's ticked and unticked PickLabels for undo, computes a hit
 * rate for each engine and starts the next search. Back undoes one round from the rollback maps.
 * Finish, or a stop broadcast, hands the chosen positions to MultiPhotoStoreActivity.
 */
package com.htc.inteabm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.htc.inteabm.featuredb.AFeatureDBHelper;
import com.htc.inteabm.learner.AdaptiveLearner;
import com.htc.inteabm.learner.FaceLearner;
import com.htc.inteabm.learner.FirstRoundImageGenerator;
import com.htc.inteabm.learner.GeoInfoLearner;
import com.htc.inteabm.learner.PickLabel;
import com.htc.inteabm.learner.TimeLearner;
import com.htc.inteabm.mservice.BGScheduledService;
import com.htc.inteabm.mservice.BKMediaService;
import com.htc.inteabm.utils.KNN;
import com.htc.inteabm.utils.Utils;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.util.res.HtcResUtil;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcFooterTextButton;
import com.htc.lib1.cc.widget.HtcGridView;
import com.htc.visual_search.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import android.widget.ImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.inteabm.faceapp.FaceDBHelper;
import com.htc.inteabm.feature.FeatureProvider;
import com.htc.inteabm.feature.FeatureProvider.E_FEATURE_DB_HANDLE_TYPE;
import com.htc.inteabm.utils.MediaManagerStoreHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import java.util.Set;

public class MultiPhotoSelectActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * PickLabels shown in the grid for the current round; onClick reads EngineSet from it by grid
	 * index, and after onPostExecute the adapter's mSampleList is this same list object.
	 */
	ArrayList photoIds;
	private final String TAG = "MultiPhotoSelectActivity";
	/**
	 * Upper bound on candidates each finding procedure requests and on the size of the first-round
	 * grid built in LoadInformationTask.
	 */
	private final int MAX_GRID_ITEM_NUM = 21;
	private static final String BUNDLE_MSG = "msg";
	private static final int DLG_MSG = 0;
	private static final int DLG_PROG = 1;
	/**
	 * Keys for the three position lists and the tag type that startStoreActivity puts on the
	 * intent for MultiPhotoStoreActivity.
	 */
	public final static String SELECT_LIST = "select_list_int";
	public final static String RECOMMEND_LIST = "recommand_list_int";
	public final static String NEGATIVE_LIST = "negative_list_int";
	public final static String TAG_TYPE = "Tag_type";
	/**
	 * Optional int-array extra of image ids; onCreate converts each id to a list position and adds
	 * it to m_lstSel.
	 */
	public final static String EXTRA_FIELD_IDX = "init_img";
	public final static float CAN_FIND_IMG_THRESHOLD = -0.4f;

	ImageAdapter imageAdapter;
	ArrayList All_Exif_Time;
	/**
	 * onCreate sends this before it registers StopInstanceReceiver; any instance with that
	 * receiver registered then hands its results to the store activity.
	 */
	public final static String STOP_INSTANCE_BROADCAST = "com.htc.visual_search.STOP_INSTANCE";
	public final static String RELOAD_TABLE_BROADCAST = "com.htc.visual_search.RELOAD_FACELINKTABLE";

	/**
	 * Keyed by round number; onClick stores copies of that round's positive and negative
	 * PickLabels, and onBackPressed reads an entry and then sets it to null.
	 */
	SparseArray<ArrayList> RollBackPosSelectionMap;
	SparseArray<ArrayList> RollBackNegSelectionMap;
	/**
	 * PickLabels accepted as positive across rounds, added without duplicates in onClick; grid
	 * positions below its size are drawn checked and locked.
	 */
	ArrayList AllPositiveLabels;
	/**
	 * Integer list positions into All_image_ID, not PickLabels; the face, time and GPS procedures
	 * map them to image ids.
	 */
	ArrayList mAllPositiveSelection;
	ArrayList mAllNegativeSelection;
	/**
	 * This round's feedback, cleared and refilled from the adapter on each button press.
	 */
	private ArrayList EachRoundPos;
	private ArrayList EachRoundNeg;
	/**
	 * Selection list handed to the first ImgSearchTask; it holds the positions of the init_img ids
	 * (-1 for an id that is not indexed).
	 */
	ArrayList m_lstSel = null;
	private ImgSearchTask m_oTskSearch = null;
	HtcFooterTextButton m_oBtn = null;
	HtcFooterTextButton m_oBtnSave = null;
	HtcGridView oCond = null;
	Context mContext = null;
	long imgid;
	Uri imguri;

	/**
	 * Parallel to All_image_ID and All_Exif_Time: index i of each describes the same photo. They
	 * are static so getFullPathByImageId works without an instance.
	 */
	public static ArrayList All_File_Path;
	public static ArrayList All_image_ID;

	/**
	 * One feature row per list position, filled by LoadallNeeded; it is a 1x1 array when the
	 * database returns no rows.
	 */
	float[][] float_Allsampels;
	/**
	 * Lowered by one on each back press and floored at 0.
	 */
	int continue_not_found = 0;

	boolean no_more_img = false;
	FirstRoundImageGenerator fr = null;
	AdaptiveLearner adaptiveLearner = null;
	FaceLearner faceLearner = null;
	TimeLearner timeLearner = null;
	GeoInfoLearner geoInfoLearner = null;
	/**
	 * Round counter: 0 is the first grid, onClick raises it before each new search, and
	 * onBackPressed lowers it before restoring.
	 */
	int mRun_num = 0;
	ArrayList Discovered_photos;
	ArrayList Negative_photos;
	ArrayList Recommend_photos;
	ArrayList last_photoIds;
	private Intent oInt;
	/**
	 * Position of the picked image in All_image_ID; -1 when it is not indexed.
	 */
	int mInitImgID;
	/**
	 * Image-id sets that choose the indicator icon in ImageAdapter.getView.
	 */
	HashSet Zoelist;
	HashSet Panoramalist;
	HashSet Burstlist;
	/** Action Bar **/
	private ActionBarExt actionBarExt = null;
	private ActionBarText actionBarText = null;
	private ActionBarContainer actionBarContainer = null;
	private boolean exit_app = false;
	boolean reload_facelinktable = false;
	/**
	 * Set to 1 instead of 2 when the picked image has faces.
	 */
	public int stop_iteration = 2;
	/**
	 * Share of each engine's grid candidates that the user ticked; onClick recomputes them on each
	 * Continue.
	 */
	float face_hit_rate = 0.0f;
	float vima_hit_rate = 0.0f;
	float time_hit_rate = 0.0f;
	float gps_hit_rate = 0.0f;
	float alpha = 0.1f;
	/**
	 * Set by Finish so startStoreActivity keeps the current grid instead of restoring
	 * last_photoIds.
	 */
	private boolean user_finished = false;
	boolean skip_progress_dialog = false;
	boolean face_mode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The launching intent supplies the EXIT flag, the picked image's content uri as data, and
		// the optional init_img id array.
		oInt = getIntent();

		super.onCreate(savedInstanceState);
		reload_facelinktable = false;
		skip_progress_dialog = false;

		// With EXIT set nothing is built or registered; onResume finishes the activity and
		// onDestroy skips all teardown, so register and unregister calls stay paired.
		exit_app = oInt.getBooleanExtra("EXIT", false);
		if (exit_app) {

		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			sendBroadcast(new Intent(STOP_INSTANCE_BROADCAST));
			// The permission argument limits delivery to senders holding that permission.
			registerReceiver(reloadFaceLinkTable, new IntentFilter(RELOAD_TABLE_BROADCAST), "com.htc.studio.MOTIVATE_VISUAL_SEARCH", null);
			// Without a data uri there is no picked image. The receiver registered just above is
			// released here, and exit_app is set so onDestroy does not unregister it a second
			// time, which would throw IllegalArgumentException.
			if ((imguri = oInt.getData()) == null) {
				Toast.makeText(this, getString(R.string.toast_not_support_format), Toast.LENGTH_LONG).show();
				this.finish();
				unregisterReceiver(reloadFaceLinkTable);
				exit_app = true;
				return;
			}
			// parseId reads the numeric last path segment, so a uri ending in /42 gives imgid 42.
			imgid = ContentUris.parseId(imguri);
			RollBackPosSelectionMap = new SparseArray();
			RollBackNegSelectionMap = new SparseArray();
			mAllPositiveSelection = new ArrayList();
			mAllNegativeSelection = new ArrayList();
			All_File_Path = new ArrayList();
			All_Exif_Time = new ArrayList();
			EachRoundPos = new ArrayList();
			EachRoundNeg = new ArrayList();
			AllPositiveLabels = new ArrayList();

			initActionBar();
			mContext = this;
			setContentView(R.layout.vs_ac_image_grid);

			MyFrameLayout layout = (MyFrameLayout) findViewById(R.id.vs_frame);
			layout.addView(new View(mContext));
			layout.setInsetActionBar(true);
			layout.setInsetStatusBar(true);

			oCond = (HtcGridView) findViewById(R.id.grid_cond);
			oCond.setSelector(com.htc.inteabm.utils.Utils.getDrawableGridViewSelector(mContext));
			m_oBtn = (HtcFooterTextButton) findViewById(R.id.btn_search);
			m_oBtn.setText(HtcResUtil.toUpperCase(this, this.getString(R.string.va_continue)));
			m_oBtn.setOnClickListener(this);
			m_oBtnSave = (HtcFooterTextButton) findViewById(R.id.btn_save);
			m_oBtnSave.setText(HtcResUtil.toUpperCase(this, this.getString(R.string.button_finish)));
			m_oBtnSave.setOnClickListener(this);

			// Overwrites the label set above with the formatted count 0 ticked photos.
			m_oBtnSave.setText(this.getString(R.string.button_finish, 0));
			// Both buttons stay disabled until the grid exists; LoadInformationTask.onPostExecute
			// enables them.
			m_oBtn.setEnabled(false);
			m_oBtnSave.setEnabled(false);

			setInsetStatusBar(true);
			// Created on the main thread, so the polling runnable and its delayed reposts run
			// there too.
			CheckProgressHandler = new Handler();

			no_more_img = false;

			final Intent initintent = new Intent(this, BKMediaService.class);
			UniversalHtcProgressDialog = new HtcProgressDialog(mContext);
			UniversalHtcProgressDialog.setMessage(HtcResUtil.toUpperCase(mContext, mContext.getString(R.string.msg_finish_search_beg)));
			UniversalHtcProgressDialog.show();
			FeatureExtractHtcProgressDialog = new HtcProgressDialog(mContext);
			FeatureExtractHtcProgressDialog.setTitle(mContext.getString(R.string.title_feature_extract));
			FeatureExtractHtcProgressDialog.setMessage(mContext.getString(R.string.msg_indexing_photos));
			FeatureExtractHtcProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, HtcResUtil.toUpperCase(this, MultiPhotoSelectActivity.this.getString(R.string.button_ok)), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});

			FeatureExtractHtcProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Progress runs from 0 to the number of extraction tasks assigned at this moment.
			FeatureExtractHtcProgressDialog.setMax(BKMediaService.GetAssignedTask());
			FeatureExtractHtcProgressDialog.setCancelable(false);

			// When a scheduled background run is armed, the service is asked to cancel its alarm
			// while this activity uses the extractor.
			if (BGScheduledService.alarmset) {
				Intent intent = new Intent(mContext, BGScheduledService.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction("com.htc.visual_search.CANCEL_ALARM");
				startService(intent);
			}
			// The service is configured through its static setters only when it is not already
			// running: state reset, foreground mode, the picked uri and 4 extraction threads;
			// onPause later drops this to 1 thread.
			if (!BKMediaService.isBKServiceRunning(mContext)) {
				BKMediaService.resetAllStaticVar();
				BKMediaService.SetRegisterScreenOnReceiver(false);// decide whether to registerScreenONreceiver
				BKMediaService.SetForegroundService(true);
				BKMediaService.setSelectedImageUri(imguri);
				BKMediaService.SetExtractThreadCount(4);
				startService(initintent);
			}
			registerReceiver(StopInstanceReceiver, new IntentFilter(STOP_INSTANCE_BROADCAST));
			// Polls the service: first run is immediate, then every 100 ms until CheckValid
			// returns true.
			CheckProgressHandler.post(new Runnable() {
				@Override
				public void run() {
					// While database reading is done and extraction is running, the horizontal
					// dialog shows finished tasks out of assigned tasks.
					if ((BKMediaService.GetReadFromDBStatus() == BKMediaService.E_READFROM_DB_STATUS.FINISH) && (BKMediaService.GetExtractionStatus() == BKMediaService.E_EXTRACTION_STATUS.EXTRACTING)) {
						FeatureExtractHtcProgressDialog.setProgress(BKMediaService.GetFinishedTask());
						if (!FeatureExtractHtcProgressDialog.isShowing()) {
							FeatureExtractHtcProgressDialog.setMessage(mContext.getString(R.string.msg_indexing_photos));
							FeatureExtractHtcProgressDialog.show();
						}
					}

					boolean check = BKMediaService.CheckValid();

					if (!check) {
						// poll again until the service state is valid
						CheckProgressHandler.postDelayed(this, 100);
					} else {
						// When the state is valid but assigned work is still waiting, a second
						// startService call starts extraction.
						if (BKMediaService.GetAssignedTask() > 0 && BKMediaService.GetExtractionStatus() == BKMediaService.E_EXTRACTION_STATUS.WAITING) {
							Intent extractionintent = new Intent(MultiPhotoSelectActivity.this, BKMediaService.class);
							startService(extractionintent);
						}
						FeatureExtractHtcProgressDialog.dismiss();
						UniversalHtcProgressDialog.dismiss();
						// Only the third case, no work assigned with reading finished and
						// extraction exited, starts the search; a running extraction leaves the
						// activity idle, and any other state finishes it.
						if ((BKMediaService.GetReadFromDBStatus() == BKMediaService.E_READFROM_DB_STATUS.FINISH) && (BKMediaService.GetExtractionStatus() == BKMediaService.E_EXTRACTION_STATUS.EXTRACTING) && (BKMediaService.GetAssignedTask() > 0)) {
							// extraction has started in the background
						} else if (BKMediaService.isBKServiceRunning(mContext)) {
							// extraction is still running
						} else if (BKMediaService.GetAssignedTask() <= 0 && BKMediaService.GetReadFromDBStatus() == BKMediaService.E_READFROM_DB_STATUS.FINISH && BKMediaService.GetExtractionStatus() == BKMediaService.E_EXTRACTION_STATUS.EXIT) {
							// all photos are indexed
							LoadallNeeded();
							m_lstSel = new ArrayList();
							int param[] = null;
							Bundle extras = oInt.getExtras();
							if (extras != null && extras.containsKey(EXTRA_FIELD_IDX)) {
								param = extras.getIntArray(EXTRA_FIELD_IDX);
							}
							if (param != null) {
								for (int iparam : param) {
									// The cast makes the element a Long, so indexOf can match the
									// Long ids; an Integer never equals a Long, and an id that is
									// not indexed adds -1.
									m_lstSel.add(All_image_ID.indexOf((long) iparam));
									mInitImgID = All_image_ID.indexOf(imgid);
								}
							}

							// Cleared so onDestroy does not try to remove callbacks; this branch
							// does not repost the runnable.
							CheckProgressHandler = null;

							// Both thresholds come from default shared preferences, with
							// AdaptiveLearner's constants as fallbacks.
							int retFaceRecommendThres = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(Utils.FACE_RECOMMEND_THRES, AdaptiveLearner.DEFAULT_FACE_RECOMMEND_THRES);
							float retHitAccThres = PreferenceManager.getDefaultSharedPreferences(mContext).getFloat(Utils.SORT_HIT_ACC_THRES, AdaptiveLearner.DEFAULT_SORT_HIT_ACC_THRES);

							faceLearner = new FaceLearner(mContext, true);
							// The SVM learner is sized by the number of feature rows, which is 1
							// when the database was empty, and by the 21-item grid.
							adaptiveLearner = new AdaptiveLearner(float_Allsampels.length, MAX_GRID_ITEM_NUM, mContext);
							timeLearner = new TimeLearner();
							geoInfoLearner = new GeoInfoLearner(mContext);

							// The search task receives m_lstSel, which holds the positions of the
							// init_img ids.
							m_oTskSearch = new ImgSearchTask(MultiPhotoSelectActivity.this);
							m_oTskSearch.execute(m_lstSel);
						} else {
							finish();
						}
					}

				}
			});
		}
	}

	private void initActionBar() {
		// Puts a title and an up arrow in the custom action-bar container; the arrow calls
		// onBackPressed, so it undoes a round instead of leaving directly.
		actionBarExt = new ActionBarExt(this, getActionBar());
		actionBarContainer = actionBarExt.getCustomContainer();

		actionBarText = new ActionBarText(getApplicationContext());
		actionBarText.setPrimaryText(getString(R.string.title_activity_search));

		actionBarContainer.setBackUpEnabled(true);
		actionBarContainer.setBackUpOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		actionBarContainer.addView(actionBarText);
	}

	@Override
	protected void onStop() {
		// Cancelling with interrupt stops a running search when the activity leaves the screen.
		if (m_oTskSearch != null && m_oTskSearch.getStatus() == AsyncTask.Status.RUNNING) {
			m_oTskSearch.cancel(true);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Teardown runs only if onCreate got past the EXIT and missing-uri checks, because only
		// then are both receivers registered.
		super.onDestroy();
		if (exit_app) {

		} else {
			// Stops pending thumbnail loads and frees the memory cache.
			if (imageLoader != null && imageLoader.isInited()) {
				imageLoader.stop();
				imageLoader.clearMemoryCache();
			}
			if (CheckProgressHandler != null) CheckProgressHandler.removeCallbacksAndMessages(null);
			if (UniversalHtcProgressDialog != null) UniversalHtcProgressDialog.dismiss();
			if (FeatureExtractHtcProgressDialog != null) FeatureExtractHtcProgressDialog.dismiss();

			// If extraction is still running in a service that is not in foreground mode, the
			// service is stopped and a check-status broadcast is sent.
			if ((BKMediaService.GetExtractionStatus() == BKMediaService.E_EXTRACTION_STATUS.EXTRACTING)) {
				if (BKMediaService.isBKServiceRunning(mContext) && !BKMediaService.getIfForegroundService()) {
					final Intent initintent = new Intent(MultiPhotoSelectActivity.this, BKMediaService.class);
					stopService(initintent);
					Intent CheckStatus = new Intent();
					CheckStatus.setAction("com.htc.visual_search.INVOKE_CHECK_STATUS");
					sendBroadcast(CheckStatus);
				}
			}
			// These match the registerReceiver calls in onCreate.
			unregisterReceiver(reloadFaceLinkTable);
			unregisterReceiver(StopInstanceReceiver);
		}
	}

	@Override
	public void onBackPressed() {
		// Lowered first, so the rollback entries saved under the previous round number are read.
		// Example: after two Continue presses mRun_num is 2; Back makes it 1 and restores round 1.
		// From the first grid it becomes -1 and the activity closes.
		mRun_num--;// run_num will +1 after enter and use for store current round information
		if (mRun_num >= 0) {

			continue_not_found--;
			if (continue_not_found < 0) continue_not_found = 0;
			faceLearner.rollBack();

			adaptiveLearner.setRound(mRun_num);

			ArrayList<Integer> backup_negative_samples = new ArrayList();
			// Each map entry read here was stored by onClick for this round number; only list
			// positions are kept for the removals below.
			for (PickLabel lable : (ArrayList<PickLabel>) RollBackNegSelectionMap.get(mRun_num)) {
				backup_negative_samples.add(lable.List_postion);
			}

			ArrayList<Integer> backup_positive_samples = new ArrayList();
			for (PickLabel lable : (ArrayList<PickLabel>) RollBackPosSelectionMap.get(mRun_num)) {
				backup_positive_samples.add(lable.List_postion);
			}

			// Drop this round's positives from the accumulated positive labels
			for (int i = 0; i < backup_positive_samples.size(); i++) {
				if (AllPositiveLabels.size() > 0) AllPositiveLabels.remove(AllPositiveLabels.size() - 1);
			}

			// Later rounds remove only this round's positions; round 0 clears every accumulated
			// selection and the learner's skip list.
			if (mRun_num >= 1) {

				mAllNegativeSelection.removeAll(backup_negative_samples);
				mAllPositiveSelection.removeAll(backup_positive_samples);
				adaptiveLearner.removeNegativeSamples(backup_negative_samples);
				adaptiveLearner.removePositiveSamples(backup_positive_samples);
				adaptiveLearner.setImgRollBack(RollBackPosSelectionMap.get(mRun_num), RollBackNegSelectionMap.get(mRun_num));
				m_lstSel.removeAll(backup_positive_samples);
				ArrayList temp = new ArrayList();
				temp.addAll(RollBackPosSelectionMap.get(mRun_num));
				temp.addAll(RollBackNegSelectionMap.get(mRun_num));
				// Nulled so the same round cannot be restored twice.
				RollBackPosSelectionMap.put(mRun_num, null); // delete the map value
				RollBackNegSelectionMap.put(mRun_num, null);
				// The restored grid is that round's ticked and unticked labels minus those still
				// accepted; the accepted positives are then put at the head of the adapter list,
				// which keeps their cells locked.
				temp.removeAll(AllPositiveLabels);
				photoIds.clear();
				photoIds.addAll(temp);

				imageAdapter.mSampleList.addAll(0, AllPositiveLabels);
				imageAdapter.mSparseBooleanArray.clear();
				// On round 0 the picked image at position 0 is ticked again, matching the initial
				// state.
				if (mRun_num == 0) imageAdapter.mSparseBooleanArray.put(0, true);
				imageAdapter.notifyDataSetChanged();
			} else {
				mAllNegativeSelection.clear();
				mAllPositiveSelection.clear();
				adaptiveLearner.SetSkipList(new ArrayList());
				adaptiveLearner.getAllNegativeSelection().clear();
				adaptiveLearner.getAllPositiveSelection().clear();
				adaptiveLearner.setImgRollBack(RollBackPosSelectionMap.get(mRun_num), RollBackNegSelectionMap.get(mRun_num));
				m_lstSel.clear();
				ArrayList temp = new ArrayList();
				temp.addAll(RollBackPosSelectionMap.get(0));
				temp.addAll(RollBackNegSelectionMap.get(0));
				RollBackPosSelectionMap.put(0, null);
				RollBackNegSelectionMap.put(0, null);
				temp.removeAll(AllPositiveLabels);
				photoIds.clear();
				photoIds.addAll(temp);
				imageAdapter.mSampleList.addAll(0, AllPositiveLabels);
				imageAdapter.mSparseBooleanArray.clear();

				if (mRun_num == 0) imageAdapter.mSparseBooleanArray.put(0, true);
				imageAdapter.notifyDataSetChanged();

			}
			// Finish count = saved positions plus cells currently ticked.
			m_oBtnSave.setText(this.getString(R.string.button_finish, mAllPositiveSelection.size() + imageAdapter.getPosConunt()));
			// Scrolls to the first unlocked cell, just after the accepted positives.
			oCond.smoothScrollToPosition(AllPositiveLabels.size());
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// DLG_MSG is a cancelable alert and DLG_PROG an indeterminate progress dialog that cannot
		// be cancelled; both take their text from the "msg" bundle key, or "" when it is absent.
		Dialog oDlg = null;
		switch (id) {
		case DLG_MSG:
			AlertDialog.Builder oBldMsg = new AlertDialog.Builder(this);
			oBldMsg.setCancelable(true);
			oBldMsg.setMessage((args != null && args.containsKey(BUNDLE_MSG)) ? args.getCharSequence(BUNDLE_MSG) : "");
			oBldMsg.setIcon(android.R.drawable.ic_dialog_alert);
			oBldMsg.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			oDlg = oBldMsg.create();
			break;
		case DLG_PROG:
			HtcProgressDialog oPrgDlg = new HtcProgressDialog(this);
			// keep progress dialog
			oPrgDlg.setMessage((args != null && args.containsKey(BUNDLE_MSG)) ? args.getCharSequence(BUNDLE_MSG) : "");
			oPrgDlg.setIndeterminate(true);
			oPrgDlg.setCancelable(false);
			oDlg = oPrgDlg;
			break;
		default:
			oDlg = super.onCreateDialog(id, args);
			break;
		}
		return oDlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case DLG_MSG:
		case DLG_PROG:
			// The message is refreshed only for dialogs that are AlertDialog instances.
			if (dialog != null && dialog instanceof AlertDialog) {
				AlertDialog.class.cast(dialog).setMessage((args != null && args.containsKey(BUNDLE_MSG)) ? args.getCharSequence(BUNDLE_MSG) : "");
			}
			break;
		default:
			break;

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		switch (item.getItemId()) {
		// The home item goes through onBackPressed, so it also rolls back one round.
		case android.R.id.home:
			onBackPressed();
			isHandled = true;
			break;
		default:
			isHandled = super.onOptionsItemSelected(item);
			break;
		}
		return isHandled;
	}

	@Override
	public void onClick(View v) {
		// Both buttons share this handler: feedback is always collected and stored for undo, and
		// the button id then picks either the next search or finishing.
		EachRoundPos.clear();
		EachRoundNeg.clear();
		ArrayList f = new ArrayList();
		if (imageLoader != null) imageLoader.stop(); // normal stop
		// f receives the grid indexes of ticked cells, used below to count hits per engine.
		if (imageAdapter != null) imageAdapter.getFeedback(EachRoundPos, EachRoundNeg, f);

		// Copies are stored for rollback because EachRoundPos and EachRoundNeg are cleared at the
		// start of the next click.
		ArrayList TempEachRoundPos = new ArrayList();
		ArrayList TempEachRoundNeg = new ArrayList();
		TempEachRoundPos.addAll(EachRoundPos);
		TempEachRoundNeg.addAll(EachRoundNeg);
		// contains relies on PickLabel equality, so a label ticked again in a later round is not
		// added twice.
		for (PickLabel label : (ArrayList<PickLabel>) EachRoundPos) {
			if (AllPositiveLabels.contains(label)) {

			} else {
				AllPositiveLabels.add(label);

			}
		}

		RollBackPosSelectionMap.put(mRun_num, TempEachRoundPos);
		RollBackNegSelectionMap.put(mRun_num, TempEachRoundNeg);

		// The image cache is emptied on even-numbered rounds.
		if (mRun_num % 2 == 0) imageLoader.clearMemoryCache();// release memory
		if (v.getId() == R.id.btn_search) {

			if (oCond != null) oCond.setSelection(AllPositiveLabels.size() - 3);

			int engine_0_recall = 0;
			int engine_1_recall = 0;
			int engine_2_recall = 0;
			int engine_3_recall = 0;
			int engine_0_total = 0;
			int engine_1_total = 0;
			int engine_2_total = 0;
			int engine_3_total = 0;
			// Totals count, for each engine 0–3, the grid labels that carry it, skipping labels
			// whose EngineSet index 5 is set; LoadInformationTask gives the picked image the list
			// {5,0,1,2,3}.
			for (PickLabel label : (ArrayList<PickLabel>) photoIds) {
				if (label.EngineSet.get(5) == false) {
					if (label.EngineSet.get(0)) engine_0_total++;
					if (label.EngineSet.get(1)) engine_1_total++;
					if (label.EngineSet.get(2)) engine_2_total++;
					if (label.EngineSet.get(3)) engine_3_total++;
				}
			}

			// Recall counts only ticked cells. Any exception, such as an index outside photoIds,
			// is logged and the counts gathered so far are used.
			try {
				for (int iter : (ArrayList<Integer>) f) {
					if (((PickLabel) photoIds.get(iter)).EngineSet.get(5) == false) {
						if (((PickLabel) photoIds.get(iter)).EngineSet.get(0)) engine_0_recall++;
						if (((PickLabel) photoIds.get(iter)).EngineSet.get(1)) engine_1_recall++;
						if (((PickLabel) photoIds.get(iter)).EngineSet.get(2)) engine_2_recall++;
						if (((PickLabel) photoIds.get(iter)).EngineSet.get(3)) engine_3_recall++;
					}
				}
			} catch (Exception e) {
				Log.e(this.TAG, "Error", e);
			}

			// A zero total gives a rate of 0 instead of the NaN that 0/0 would give. Example: 8
			// grid labels carry engine 1 and 2 of them are ticked, so face_hit_rate = 2/8 = 0.25.
			if (engine_0_total > 0)
				vima_hit_rate = (float) engine_0_recall / (float) engine_0_total;
			else
				vima_hit_rate = 0.0f;

			if (engine_1_total > 0)
				face_hit_rate = (float) engine_1_recall / (float) engine_1_total;
			else
				face_hit_rate = 0.0f;

			if (engine_2_total > 0)
				time_hit_rate = (float) engine_2_recall / (float) engine_2_total;
			else
				time_hit_rate = 0.0f;

			if (engine_3_total > 0)
				gps_hit_rate = (float) engine_3_recall / (float) engine_3_total;
			else
				gps_hit_rate = 0.0f;

			// Raised before the task starts, so the rollback entries just stored stay under the
			// previous round number.
			mRun_num++;
			m_oTskSearch = new ImgSearchTask(MultiPhotoSelectActivity.this);
			// The task gets the live feedback lists, not the copies stored in the rollback maps.
			m_oTskSearch.execute(EachRoundPos, EachRoundNeg);
		} else if (v.getId() == R.id.btn_save) {
			// The round's positions are appended only if absent, so the accumulated lists keep
			// their order and hold no duplicates.
			for (PickLabel label : (ArrayList<PickLabel>) EachRoundPos) {
				if (mAllPositiveSelection.contains(label.List_postion)) {
				} else {
					mAllPositiveSelection.add(label.List_postion);
				}
			}
			for (PickLabel label : (ArrayList<PickLabel>) EachRoundNeg) {
				if (mAllNegativeSelection.contains(label.List_postion)) {
				} else {
					mAllNegativeSelection.add(label.List_postion);
				}
			}
			// The extras carry separate copies, so startStoreActivity can trim the accumulated
			// lists afterwards without changing what is sent; the recommend list is sent empty.
			Discovered_photos = new ArrayList();
			Discovered_photos.addAll(mAllPositiveSelection);

			Negative_photos = new ArrayList();
			Negative_photos.addAll(mAllNegativeSelection);

			Recommend_photos = new ArrayList();
			user_finished = true;
			startStoreActivity();
		}
	}

	/**
	 * Returns "" for a position outside All_File_Path, such as -1.
	 */
	String getFullPathById(int idx) {
		return (idx < MultiPhotoSelectActivity.All_File_Path.size() && idx >= 0) ? (String) MultiPhotoSelectActivity.All_File_Path.get(idx) : "";
	}

	/**
	 * Looks an image id up in All_image_ID and returns the path at the same position. The
	 * parameter is reused for that position; a null list or an unknown id gives "".
	 */
	public static String getFullPathByImageId(long idx) {
		String ret = "";
		if (MultiPhotoSelectActivity.All_image_ID == null) {
			ret = "";
		} else {
			idx = MultiPhotoSelectActivity.All_image_ID.indexOf(idx);
			ret = (idx >= 0 && idx < MultiPhotoSelectActivity.All_File_Path.size()) ? (String) MultiPhotoSelectActivity.All_File_Path.get((int) idx) : "";
		}
		return ret;
	}

	/**
	 * Replaces the static lists and the feature matrix wholesale. The -1 marker in HideIdList
	 * selects a query without an id list; otherwise the ids are joined with commas, so [3, 7, 9]
	 * becomes "3,7,9".
	 */
	final void LoadallNeeded() {
		// sql into struct

		ArrayList AllFilePath = new ArrayList();
		ArrayList AllExifTime = new ArrayList();
		ArrayList Allsampels = new ArrayList();
		ArrayList AllImageId = new ArrayList();
		AFeatureDBHelper dbhelper = new AFeatureDBHelper(this);
		if (!BKMediaService.HideIdList.contains((long) -1)) {
			StringBuilder inquary = new StringBuilder();
			for (int i = 0; i < BKMediaService.HideIdList.size(); i++) {
				if (i == BKMediaService.HideIdList.size() - 1) {
					inquary.append(BKMediaService.HideIdList.get(i));
				} else {
					inquary.append(BKMediaService.HideIdList.get(i) + ",");
				}
			}
			dbhelper.GetAllNeeded(AllFilePath, AllExifTime, AllImageId, Allsampels, inquary.toString());
		} else {
			dbhelper.GetAllNeeded(AllFilePath, AllExifTime, AllImageId, Allsampels, null);
		}
		All_File_Path = AllFilePath;
		All_Exif_Time = AllExifTime;
		All_image_ID = AllImageId;
		if (Allsampels.size() > 0) {
			// Row width comes from the first sample, but each row is then replaced by the returned
			// array itself, so the preallocated rows are discarded.
			this.float_Allsampels = new float[Allsampels.size()][((float[]) Allsampels.get(0)).length];
			for (int i = 0; i < Allsampels.size(); i++) {
				this.float_Allsampels[i] = ((float[]) Allsampels.get(i));
			}
		} else {
			// With no samples the matrix has one row, so float_Allsampels.length is 1, never 0.
			this.float_Allsampels = new float[1][1];
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Completes the EXIT path, where onCreate set nothing up.
		if (exit_app) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Extraction drops to 1 thread when the screen is left; onCreate asks for 4 only when it
		// starts the service.
		BKMediaService.SetExtractThreadCount(1);
	}

	/**
	 * Removes up to last_num entries from the tail and stops early when the list is empty.
	 */
	public void removeLastPositiveSamples(int last_num) {
		for (int i = 0; i < last_num; i++) {
			if (mAllPositiveSelection.size() > 0) {
				mAllPositiveSelection.remove(mAllPositiveSelection.size() - 1);
			}
		}
	}

	public void removeLastNegativeSamples(int last_num) {
		for (int i = 0; i < last_num; i++) {
			if (mAllNegativeSelection.size() > 0) {
				mAllNegativeSelection.remove(mAllNegativeSelection.size() - 1);
			}
		}
	}

	/**
	 * Undoes this activity's part of the last round so returning here resumes from before it: the
	 * round's counts are trimmed from the tails and its positives are removed from m_lstSel. The
	 * extras use the copies made earlier.
	 */
	public void startStoreActivity() {
		removeLastPositiveSamples(EachRoundPos.size());
		removeLastNegativeSamples(EachRoundNeg.size());
		m_lstSel.removeAll(EachRoundPos);

		// restore the previous round's images unless the user finished
		if (!user_finished) {
			imageAdapter.resetImages(last_photoIds);
			photoIds.clear();
			photoIds.addAll(last_photoIds);
		}

		// Reuses the launching intent, so its data uri and init_img extra travel with the three
		// position lists and tag type 0; CLEAR_TOP brings an existing store activity to the top.
		Intent _intent = getIntent();
		_intent.putIntegerArrayListExtra(SELECT_LIST, Discovered_photos);
		_intent.putIntegerArrayListExtra(RECOMMEND_LIST, Recommend_photos);
		_intent.putIntegerArrayListExtra(NEGATIVE_LIST, Negative_photos);
		_intent.putExtra(TAG_TYPE, 0);
		_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		_intent.setClass(this, MultiPhotoStoreActivity.class);
		startActivity(_intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

	}

	Handler CheckProgressHandler;
	HtcProgressDialog UniversalHtcProgressDialog;
	HtcProgressDialog FeatureExtractHtcProgressDialog;
	/**
	 * Marks that a face-link reload happened and, once a FaceLearner exists, has it reload its
	 * table at once.
	 */
	private BroadcastReceiver reloadFaceLinkTable = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			reload_facelinktable = true;
			if (faceLearner != null) {
				faceLearner.reloadTable();
			}
		}
	};

	/**
	 * Acts only after a first-round grid exists and while the activity is not finishing; it then
	 * hands the current results to the store activity without user_finished set.
	 */
	private BroadcastReceiver StopInstanceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!MultiPhotoSelectActivity.this.isFinishing() && m_lstSel != null && imageAdapter != null && last_photoIds != null) {
				Toast.makeText(MultiPhotoSelectActivity.this, getString(R.string.iteration_stop_msg), Toast.LENGTH_LONG).show();
				MultiPhotoSelectActivity.this.startStoreActivity();
			}

		}
	};

	/**
	 * The round's positives are split by engine 0: those that carry it train the SVM as positives,
	 * the rest go to QqNegative, which is not passed on. The round's negatives become the second
	 * training list.
	 */
	public ArrayList SvmFindingProcedure(ArrayList pos, ArrayList neg) {
		ArrayList Q1 = new ArrayList();
		ArrayList QqNegative = new ArrayList();
		ArrayList QqPositive = new ArrayList();

		for (PickLabel label : (ArrayList<PickLabel>) pos) {
			if (label.EngineSet.get(0))
				QqPositive.add(label.List_postion);
			else
				QqNegative.add(label.List_postion);
		}

		ArrayList lstSel_sec = new ArrayList();
		for (PickLabel label : (ArrayList<PickLabel>) neg) {
			lstSel_sec.add(label.List_postion);
		}

		ArrayList exclude_list = null;
		// Only on round 1, with a known picked image and more than ten rows per positive,
		// FarLinearSearch supplies 5 × positives indices relative to the picked image's vector as
		// an exclude list. Example: 3 positives in 1000 rows gives 15.
		if (mRun_num == 1 && mInitImgID >= 0 && float_Allsampels.length > 10 * QqPositive.size()) {
			exclude_list = new ArrayList();
			KNN knn = new KNN();
			float[] hard = float_Allsampels[mInitImgID];

			int ex_nei[] = knn.FarLinearSearch(float_Allsampels, hard, 5 * QqPositive.size()); // dynamic get pos_num
			int size = ex_nei.length;
			for (int i = 0; i < size; i++) {
				exclude_list.add(ex_nei[i]);
			}
			Log.i("MultiPhotoSelectActivity", "Vima uses fake negative samples:" + exclude_list.size());

		}
		// Saved positives become the skip list before training, retesting all images and taking
		// the top MAX_GRID_ITEM_NUM positions.
		adaptiveLearner.SetSkipList(mAllPositiveSelection);
		adaptiveLearner.trainSVM(QqPositive, lstSel_sec, exclude_list);
		adaptiveLearner.retestImages();
		Q1.addAll(adaptiveLearner.getMostPositive(MAX_GRID_ITEM_NUM));
		return Q1;
	}

	/**
	 * Converts saved positions to image ids, trains the face learner on them and maps its returned
	 * ids back to list positions; ids not in All_image_ID are dropped.
	 */
	public ArrayList FaceFindingProcedure() {
		ArrayList Q1 = new ArrayList();

		// Pack long array
		int selected_positive_imageid_num = mAllPositiveSelection.size();
		long positive_ids[] = new long[selected_positive_imageid_num];

		for (int i = 0; i < positive_ids.length; i++) {
			positive_ids[i] = (Long) All_image_ID.get((Integer) mAllPositiveSelection.get(i));
		}
		// Cleared first, so only the current positives are trained on.
		faceLearner.ClearIds();
		faceLearner.AddPositiveIds(positive_ids);
		faceLearner.Train();

		faceLearner.Predict();
		long MostRes[] = faceLearner.GetMostPositive(MAX_GRID_ITEM_NUM);

		if (MostRes != null) {
			Log.i(this.TAG, "FaceLearner GetMostPositRes total=" + MostRes.length);
			for (long resid : MostRes) {
				// indexOf gets a boxed Long, which matches the Long ids; -1 means the id is not
				// indexed.
				int pos = All_image_ID.indexOf(resid);

				if (pos != -1) {
					Q1.add(pos);
				}
			}
		} else {
			Log.e("MultiPhotoSelectActivity", "FaceLearner return null");
		}

		return Q1;
	}

	/**
	 * Same pattern as the face procedure, but positives and negatives are both passed and no clear
	 * call comes first. The results are mapped from image ids back to positions, and unknown ids
	 * are dropped.
	 */
	public ArrayList TimeFindingProcedure() {
		ArrayList Q1 = new ArrayList();

		// Pack long array
		int selected_positive_imageid_num = mAllPositiveSelection.size();
		int selected_negative_imageid_num = mAllNegativeSelection.size();
		long positive_ids[] = new long[selected_positive_imageid_num];
		long negative_ids[] = new long[selected_negative_imageid_num];

		for (int i = 0; i < positive_ids.length; i++) {
			positive_ids[i] = (Long) All_image_ID.get((Integer) mAllPositiveSelection.get(i));
		}
		for (int i = 0; i < negative_ids.length; i++) {
			negative_ids[i] = (Long) All_image_ID.get((Integer) mAllNegativeSelection.get(i));
		}
		timeLearner.AddPositiveIds(positive_ids);
		timeLearner.AddNegativeIds(negative_ids);
		timeLearner.Train();

		timeLearner.Predict();
		long MostRes[] = timeLearner.GetMostPositive(MAX_GRID_ITEM_NUM);

		if (MostRes != null) {
			for (long resid : MostRes) {
				int pos = All_image_ID.indexOf(resid);

				if (pos != -1) {
					Q1.add(pos);
				}
			}
		} else {
			Log.e("MultiPhotoSelectActivity", "TimeLearner return null");
		}

		return Q1;
	}

	/**
	 * Same pattern as the time procedure, using location: positive and negative ids go in, and the
	 * top 21 ids come back as positions.
	 */
	public ArrayList GPSFindingProcedure() {
		ArrayList Q1 = new ArrayList();

		// Pack long array
		int selected_positive_imageid_num = mAllPositiveSelection.size();
		int selected_negative_imageid_num = mAllNegativeSelection.size();
		long positive_ids[] = new long[selected_positive_imageid_num];
		long negative_ids[] = new long[selected_negative_imageid_num];

		for (int i = 0; i < positive_ids.length; i++) {
			positive_ids[i] = (Long) All_image_ID.get((Integer) mAllPositiveSelection.get(i));
		}
		for (int i = 0; i < negative_ids.length; i++) {
			negative_ids[i] = (Long) All_image_ID.get((Integer) mAllNegativeSelection.get(i));
		}
		geoInfoLearner.AddPositiveIds(positive_ids);
		geoInfoLearner.AddNegativeIds(negative_ids);
		geoInfoLearner.Train();

		geoInfoLearner.Predict();
		long MostRes[] = geoInfoLearner.GetMostPositive(MAX_GRID_ITEM_NUM);

		if (MostRes != null) {
			for (long resid : MostRes) {
				int pos = All_image_ID.indexOf(resid);

				if (pos != -1) {
					Q1.add(pos);
				}
			}
		} else {
			Log.e("MultiPhotoSelectActivity", "GeoInfoLearner return null");
		}

		return Q1;
	}

	/**
	 * Ranks engines 1–3 by how many accepted positives carry them, skipping labels with index 5.
	 * The starting values -1, -2 and -3 give unused engines fixed, distinct scores, and engine 0
	 * is held at -4. Example: 3 face labels and 1 time label give {1:3, 2:1, 3:-3, 0:-4}.
	 */
	public ArrayList reOrderResult(ArrayList order) {
		int engine_1_recall = -1;
		int engine_2_recall = -2;
		int engine_3_recall = -3;
		for (PickLabel label : (ArrayList<PickLabel>) AllPositiveLabels) {
			if (label.EngineSet.get(5) == false) {
				if (label.EngineSet.get(1)) {
					if (engine_1_recall < 0) engine_1_recall = 0;
					engine_1_recall++;
				}
				if (label.EngineSet.get(2)) {
					if (engine_2_recall < 0) engine_2_recall = 0;
					engine_2_recall++;
				}
				if (label.EngineSet.get(3)) {
					if (engine_3_recall < 0) engine_3_recall = 0;
					engine_3_recall++;
				}
			}
		}

		Map engine_Hit_Map = new HashMap();

		engine_Hit_Map.put(1, engine_1_recall);
		engine_Hit_Map.put(2, engine_2_recall);
		engine_Hit_Map.put(3, engine_3_recall);
		// engine 0 always ranks last
		engine_Hit_Map.put(0, -4);

		// Entries come back ordered by sortByComparator with the false flag; the keys are then
		// read in that order.
		engine_Hit_Map = com.htc.inteabm.utils.Utils.sortByComparator(engine_Hit_Map, false);

		Iterator it = engine_Hit_Map.keySet().iterator();
		ArrayList engine_Hit_Order = new ArrayList();
		while (it.hasNext()) {
			engine_Hit_Order.add(it.next());
		}
		// Candidates are grouped engine by engine in rank order. The LinkedHashSet keeps each
		// candidate in the first group it fits, and candidates carrying none of engines 0–3 are
		// dropped.
		LinkedHashSet before_order = new LinkedHashSet();

		for (int i = 0; i < engine_Hit_Order.size(); i++) {
			for (PickLabel single_order : (ArrayList<PickLabel>) order) {
				if (single_order.EngineSet.get((Integer) engine_Hit_Order.get(i))) {
					before_order.add(single_order);
				}
			}
		}

		order = new ArrayList();
		order.addAll(before_order);

		return order;
	}

    /**
     * On a failed thumbnail load the cell shows a centred warning icon on a frame; getView clears
     * the background and restores CENTER_CROP before the next load.
     */
    static class ThumbnailFailListener extends SimpleImageLoadingListener
    {
      final ImageAdapter adapter;
      final ImageView oImg;

      ThumbnailFailListener(ImageAdapter adapter, ImageView imageView)
      {
        this.adapter = adapter;
        this.oImg = imageView;
      }

      public void onLoadingFailed(String imageUri, View view, FailReason failReason)
      {
        this.oImg.setImageResource(R.drawable.icon_default_warning_light);
        this.oImg.setBackgroundResource(R.drawable.common_photo_frame);
        this.oImg.setScaleType(ImageView.ScaleType.CENTER);
      }
    }

    /**
     * Checkbox handler with the same rule as onItemClick: position 0 in round 0 (the picked image)
     * and cells below AllPositiveLabels.size() cannot be toggled, but the Finish count is
     * refreshed for any cell except the picked image.
     */
    static class CheckClickListener
      implements View.OnClickListener
    {
      final ImageAdapter adapter;
      final int position;

      CheckClickListener(ImageAdapter adapter, int position)
      {
        this.adapter = adapter;
        this.position = position;
      }

      public void onClick(View view)
      {
        if ((this.position != 0) || (this.adapter.activity.mRun_num != 0))
        {
          if (this.position >= this.adapter.activity.AllPositiveLabels.size())
          {
            this.adapter.mSparseBooleanArray.put(this.position, !this.adapter.mSparseBooleanArray.get(this.position));
            this.adapter.notifyDataSetChanged();
          }
          this.adapter.activity.m_oBtnSave.setText(this.adapter.activity.getString(R.string.button_finish, new Object[] { Integer.valueOf(this.adapter.activity.mAllPositiveSelection.size() + this.adapter.getPosConunt()) }));
        }
      }
    }

    /**
     * Backs the grid: mSampleList holds PickLabels and mSparseBooleanArray holds the tick state by
     * grid position. getFeedback reads only that array, not the checkbox views.
     */
    public static class ImageAdapter extends BaseAdapter
      implements AdapterView.OnItemClickListener
    {
      final MultiPhotoSelectActivity activity;
      Context mContext;
      LayoutInflater mInflater;
      ArrayList mSampleList;
      SparseBooleanArray mSparseBooleanArray;

      public ImageAdapter(MultiPhotoSelectActivity activity, Context context, ArrayList sampleList)
      {
        this.activity = activity;
        this.mContext = context;
        this.mInflater = LayoutInflater.from(this.mContext);
        this.mSparseBooleanArray = new SparseBooleanArray();
        this.mSampleList = new ArrayList();
        this.mSampleList.addAll(sampleList);
      }

      public int getCount()
      {
        return this.mSampleList.size();
      }

      /**
       * Returns null; callers use mSampleList directly.
       */
      public Object getItem(int position)
      {
        return null;
      }

      public long getItemId(int position)
      {
        return position;
      }

      /**
       * Each cell goes to exactly one list by its tick state; positiveIndexes receives the grid
       * position of each ticked cell.
       */
      public void getFeedback(ArrayList positiveList, ArrayList negativeList, ArrayList positiveIndexes)
      {
        for (int i = 0; i < this.mSampleList.size(); i++)
          if (this.mSparseBooleanArray.get(i))
          {
            positiveList.add(this.mSampleList.get(i));
            positiveIndexes.add(Integer.valueOf(i));
          }
          else
          {
            negativeList.add(this.mSampleList.get(i));
          }
      }

      /**
       * Counts ticks only within the current list size, so stale keys past the end are ignored.
       */
      public int getPosConunt()
      {
        int count = 0;
        for (int j = 0; j < this.mSampleList.size(); j++)
          if (this.mSparseBooleanArray.get(j))
            count++;
        return count;
      }

      /**
       * Reuses the row's holder from its tag and reloads the thumbnail only when the bound path
       * changed. It picks at most one indicator and draws accepted or initial cells as checked and
       * disabled.
       */
      public View getView(int position, View convertView, ViewGroup parent)
      {
        int listPosition = -1;
        View view = convertView;
        String path = "";
        if (view == null)
          view = this.mInflater.inflate(R.layout.vs_row_multiphoto_item, null);
        if (position < this.mSampleList.size())
          listPosition = ((PickLabel)this.mSampleList.get(position)).List_postion;
        if (listPosition >= 0)
          path = "file://" + this.activity.getFullPathById(listPosition);
        ImageAdapterDataSet dataSet;
        Object tag = view.getTag();
        if ((tag != null) && ((tag instanceof ImageAdapterDataSet)))
          dataSet = ImageAdapterDataSet.class.cast(tag);
        else
          dataSet = new ImageAdapterDataSet((ImageView)view.findViewById(R.id.imageView1), (HtcCheckBox)view.findViewById(R.id.checkBox1));
        // Indicator order is Zoe, then burst, then panorama. INVISIBLE hides the icon but keeps
        // its space in the row.
        ImageView indicatorView = (ImageView)view.findViewById(R.id.zoe);
        // On the first run the first item always carries the Zoe indicator on Zoe devices
        if (((BKMediaService.IsZoe()) || (BKMediaService.IsZoeV1())) && (position == 0) && (this.activity.mRun_num == 0))
        {
          indicatorView.setImageResource(R.drawable.icon_indicator_zoe_l);
          indicatorView.setVisibility(View.VISIBLE);
        }
        else if ((listPosition >= 0) && (this.activity.Zoelist.contains(MultiPhotoSelectActivity.All_image_ID.get(listPosition))))
        {
          indicatorView.setImageResource(R.drawable.icon_indicator_zoe_l);
          indicatorView.setVisibility(View.VISIBLE);
        }
        else if ((listPosition >= 0) && (this.activity.Burstlist.contains(MultiPhotoSelectActivity.All_image_ID.get(listPosition))))
        {
          indicatorView.setImageResource(R.drawable.icon_indicator_burst_shot_l);
          indicatorView.setVisibility(View.VISIBLE);
        }
        else if ((listPosition >= 0) && (this.activity.Panoramalist.contains(MultiPhotoSelectActivity.All_image_ID.get(listPosition))))
        {
          indicatorView.setImageResource(R.drawable.icon_indicator_panorama_plus_l);
          indicatorView.setVisibility(View.VISIBLE);
        }
        else
        {
          indicatorView.setVisibility(View.INVISIBLE);
        }
        // A recycled row already showing this path is not reloaded.
        if ((path == null) || (!path.equals(dataSet.m_szPath)))
        {
          ImageView imageView = dataSet.m_oImg;
          imageView.setBackground(null);
          imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
          this.activity.imageLoader.displayImage(path, dataSet.m_oImg, this.activity.options, new ThumbnailFailListener(this, imageView));
        }
        dataSet.m_oColo.setOnClickListener(new CheckClickListener(this, position));
        if (dataSet.m_oColo != null)
        {
          // Locked cells are drawn at alpha 204 of 255, about 80%, and cannot be unchecked; other
          // cells show the state stored in mSparseBooleanArray.
          if (((position == 0) && (this.activity.mRun_num == 0)) || (position < this.activity.AllPositiveLabels.size()))
          {
            dataSet.m_oImg.setImageAlpha(204);
            dataSet.m_oColo.setChecked(true);
            dataSet.m_oColo.setEnabled(false);
          }
          else
          {
            dataSet.m_oImg.setImageAlpha(255);
            dataSet.m_oColo.setEnabled(true);
            dataSet.m_oColo.setChecked(this.mSparseBooleanArray.get(position));
          }
        }
        dataSet.m_szPath = path;
        view.setTag(dataSet);
        return view;
      }

      /**
       * Returns whether the list was replaced. A null or empty new list with an empty current list
       * gives a new empty list and false; null against a non-empty list empties it and returns
       * true. Otherwise the caller's list itself is used, not a copy, only when the current list
       * lacks some of its items: current [a,b,c] and new [a,b] stay unchanged, while new [a,d]
       * replaces it.
       */
      public boolean resetImages(ArrayList sampleList)
      {
        boolean changed = false;
        if (((sampleList != null) && (!sampleList.isEmpty())) || ((this.mSampleList != null) && (!this.mSampleList.isEmpty())))
        {
          if (sampleList == null)
          {
            this.mSampleList = new ArrayList(1);
            changed = true;
          }
          else
          {
            if (this.mSampleList != null)
            {
              if (!this.mSampleList.containsAll(sampleList))
                changed = true;
            }
            else
            {
              changed = true;
            }
            if (changed)
              this.mSampleList = sampleList;
          }
        }
        else
        {
          this.mSampleList = new ArrayList(1);
        }
        return changed;
      }

      /**
       * Writes only when the stored state differs.
       */
      final void setPostionPositive(int position, boolean positive)
      {
        if (this.mSparseBooleanArray.get(position) != positive)
          this.mSparseBooleanArray.put(position, positive);
      }

      /**
       * Toggles a cell's tick unless it is the picked image in round 0 or an accepted positive,
       * then refreshes the Finish count.
       */
      public void onItemClick(AdapterView parent, View view, int position, long id)
      {
        if ((position != 0) || (this.activity.mRun_num != 0))
        {
          if (position >= this.activity.AllPositiveLabels.size())
          {
            this.mSparseBooleanArray.put(position, !this.mSparseBooleanArray.get(position));
            notifyDataSetChanged();
          }
          this.activity.m_oBtnSave.setText(this.activity.getString(R.string.button_finish, new Object[] { Integer.valueOf(this.activity.mAllPositiveSelection.size() + getPosConunt()) }));
        }
      }
    }

    /**
     * Row holder cached in the view tag; m_szPath is the last path bound, which lets getView skip
     * redundant loads.
     */
    static class ImageAdapterDataSet
    {
      protected HtcCheckBox m_oColo = null;
      protected ImageView m_oImg = null;
      protected String m_szPath = null;

      protected ImageAdapterDataSet(ImageView imageView, HtcCheckBox checkBox)
      {
        this.m_oImg = imageView;
        this.m_oColo = checkBox;
        this.m_szPath = null;
      }
    }

    /**
     * Loads the index, locates or adds the picked image, creates the learners and builds the first
     * grid of at most 21 PickLabels. On any failure it cancels and broadcasts the user-cancel
     * notification, and onCancelled then finishes the activity.
     */
    static class LoadInformationTask extends AsyncTask<Uri, Integer, Void> {

        final MultiPhotoSelectActivity activity;

    	LoadInformationTask (MultiPhotoSelectActivity instance) {
    		activity = instance;
    	}

    	protected Void doInBackground(Uri... uris) {
            // The load runs while holding FeatureProvider's shared lock.
            synchronized (FeatureProvider.dblocker)
            {
              activity.LoadallNeeded();
            }
            if (uris[0] == null)
            {
              cancel(true);
              activity.mContext.sendBroadcast(new Intent("com.htc.visual_search.USER_CANCEL_NOTIFICATION"));
              return null;
            }
            String path = MediaManagerStoreHelper.getFilePathFromContentUri(activity.mContext.getContentResolver(), uris[0]);
            String lower_path = path.toLowerCase();
            // .jpg and .png files are found by path. Otherwise, on IsZoe devices, the cover image
            // stands in: a cached copy of the temporary cover is evicted, and the cover's row
            // takes the picked image's id so later id lookups land on it. Other formats are
            // rejected.
            if ((lower_path.endsWith(".jpg")) || (lower_path.endsWith(".png"))){
            	activity.mInitImgID = MultiPhotoSelectActivity.All_File_Path.indexOf(path);
            }else if (BKMediaService.IsZoe()){
            	if (BKMediaService.getZoeCoverPath().contains("vs_TempCover.jpg")){
    	        	com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache("file://" + BKMediaService.getZoeCoverPath(), ImageLoader.getInstance().getDiscCache());
            	}

            	activity.mInitImgID = MultiPhotoSelectActivity.All_File_Path.indexOf(BKMediaService.getZoeCoverPath());
            	if (activity.mInitImgID >= 0) {
            		MultiPhotoSelectActivity.All_image_ID.set(activity.mInitImgID, activity.imgid);
            	}
            }else{
            	cancel(true);
            	activity.mContext.sendBroadcast(new Intent("com.htc.visual_search.USER_CANCEL_NOTIFICATION"));
                return null;
            }

            // An image that is not indexed is added only when skip_progress_dialog is set and
            // feature rows exist; otherwise the task cancels.
            if (activity.mInitImgID < 0){
            	if (!activity.skip_progress_dialog || activity.float_Allsampels.length <= 0) {
            		cancel(true);
            		activity.mContext.sendBroadcast(new Intent("com.htc.visual_search.USER_CANCEL_NOTIFICATION"));
            		return null;
            	}
            	/* Add this picture to db. */
            	float [] newsample = new float[activity.float_Allsampels[0].length];
            	long k = 0;
            	String newpath = MediaManagerStoreHelper.queryPath(activity.getContentResolver(), activity.imguri, null);
            	// newsample is filled with the image's features; a result of -2 or below is
            	// failure, and other values are stored in All_Exif_Time.
            	k = new FeatureProvider(activity.mContext, null, null, FeatureProvider.E_FEATURE_DB_HANDLE_TYPE.ADD_DB, null).ForceJoinSingleImageFeature(newpath, activity.imgid, newsample);
            	if (k <= -2) {
            		cancel(true);
                    activity.mContext.sendBroadcast(new Intent("com.htc.visual_search.USER_CANCEL_NOTIFICATION"));
                    return null;
            	}else{
            		// The three lists get one entry each, so they stay parallel, and the new
            		// entry's position becomes mInitImgID.
            		MultiPhotoSelectActivity.All_File_Path.add(newpath);
            		activity.All_Exif_Time.add(k);
            		MultiPhotoSelectActivity.All_image_ID.add(activity.imgid);
            		activity.mInitImgID = MultiPhotoSelectActivity.All_image_ID.size()-1;
            		if (newsample != null){
            			activity.float_Allsampels = Utils.append(activity.float_Allsampels, newsample);
            		}
            		if (BKMediaService.sync_skip_list != null){
            			BKMediaService.sync_skip_list.add(activity.imgid);
            		}
            		Log.i("MultiPhotoSelectActivity", "Force join path:" + newpath);
            	}
            }

            activity.fr = new FirstRoundImageGenerator(MultiPhotoSelectActivity.All_image_ID.size(), MultiPhotoSelectActivity.All_image_ID);

            // Init learners
            activity.faceLearner = new FaceLearner(activity.mContext, true);
            activity.faceLearner.Init();

            activity.timeLearner = new TimeLearner();
            activity.timeLearner.Init(MultiPhotoSelectActivity.All_image_ID, activity.All_Exif_Time);

            activity.geoInfoLearner = new GeoInfoLearner(activity.mContext);
            activity.geoInfoLearner.Init();

            /* Use face mode when the picked image has faces. */
            if (new FaceDBHelper(activity.mContext).getFaceInfoByImageId(activity.imgid).size() > 0){
            	activity.face_mode = true;
            	activity.stop_iteration = 1;
            }

            activity.Zoelist = new HashSet<Long>(MediaManagerStoreHelper.queryZoeV1andV2(activity.getContentResolver(),
                    MediaManagerStore.Files.EXTERNAL_CONTENT_URI));
            activity.Burstlist = new HashSet<Long>(MediaManagerStoreHelper.queryBurstCoverlist(activity.getContentResolver(),
                    MediaManagerStore.Files.EXTERNAL_CONTENT_URI));
            activity.Panoramalist = new HashSet<Long>(MediaManagerStoreHelper.queryPanoramapluslist(activity.getContentResolver(),
                    MediaManagerStore.Files.EXTERNAL_CONTENT_URI));

            // On these devices the picked image always gets the Zoe indicator.
            if (BKMediaService.IsZoe() || BKMediaService.IsZoeV1()){
            	activity.Zoelist.add(MultiPhotoSelectActivity.All_image_ID.get(activity.mInitImgID));
            }

            activity.last_photoIds = new ArrayList<PickLabel>();

            activity.photoIds = new ArrayList<PickLabel>();

            // The picked image always comes first, tagged with engines 5, 0, 1, 2 and 3.
            activity.photoIds.add(new PickLabel(activity.mInitImgID, new int[] { 5, 0, 1, 2, 3 }));

            // Four 21-entry candidate lists are merged in stages, from agreement of all four down
            // to pairs. Each PickLabel gets the engine indices whose lists produced it, and each
            // stage removes the ids it used from the *_set copies so later stages skip them.
            ArrayList<Integer> facelist = activity.fr.getFaceSamples(
            		21, activity.faceLearner, activity.mInitImgID, activity.imgid);
            ArrayList<Integer> timelist = activity.fr.getTimeSamples(
                    21, activity.timeLearner, activity.imgid);
            ArrayList<Integer> gpslist = activity.fr.getGpsSamples(
                    21, activity.geoInfoLearner, activity.imgid);
            ArrayList<Integer> knnlist = activity.fr.getkNNSamples(
                    21, activity.float_Allsampels, activity.mInitImgID);

            Set<Integer> storeIds_set = new LinkedHashSet<Integer>(facelist);
            Set<Integer> timelist_set = new LinkedHashSet<Integer>(timelist);
            Set<Integer> knnlist_set = new LinkedHashSet<Integer>(knnlist);
            Set<Integer> gpslist_set = new LinkedHashSet<Integer>(gpslist);

            Set<Integer> store_photoid = new LinkedHashSet<Integer>(facelist);

            store_photoid.retainAll(timelist_set);
            store_photoid.retainAll(knnlist_set);
            store_photoid.retainAll(gpslist_set);

            //first round
            for (int tmp : store_photoid) {
                activity.photoIds.add(new PickLabel(tmp, new int[] { 0, 1, 2, 3 }));

                storeIds_set.remove(tmp);
                knnlist_set.remove(tmp);
                timelist_set.remove(tmp);
                gpslist_set.remove(tmp);

            }

            Set<Integer> search_photoid = new LinkedHashSet<Integer>(knnlist);

            search_photoid.retainAll(timelist_set);
            Set<Integer> store_photoid1 = new LinkedHashSet<Integer>(facelist);

            store_photoid1.retainAll(search_photoid);

            for (int tmp : store_photoid1) {
                activity.photoIds.add(new PickLabel(tmp, new int[] { 0, 1, 2 }));

                storeIds_set.remove(tmp);
                knnlist_set.remove(tmp);
                timelist_set.remove(tmp);
            }

            Set<Integer> search_photoid2 = new LinkedHashSet<Integer>(knnlist);

            search_photoid2.retainAll(gpslist_set);
            Set<Integer> store_photoid2 = new LinkedHashSet<Integer>(facelist);

            store_photoid2.retainAll(search_photoid2);
            for (int tmp : store_photoid2) {
                activity.photoIds.add(new PickLabel(tmp, new int[] { 0, 1, 3 }));
                storeIds_set.remove(tmp);
                knnlist_set.remove(tmp);
                gpslist_set.remove(tmp);
            }

            // face, gps & time, no knn
            Set<Integer> store_photoid3 = new LinkedHashSet<Integer>(facelist);

            store_photoid3.retainAll(gpslist_set);
            Set<Integer> store_photoid4 = new LinkedHashSet<Integer>(timelist);

            store_photoid4.retainAll(store_photoid3);
            for (int tmp : store_photoid4) {
                activity.photoIds.add(new PickLabel(tmp, new int[] { 1, 2, 3 }));
                storeIds_set.remove(tmp);
                gpslist_set.remove(tmp);
                timelist_set.remove(tmp);
            }

            // knn, gps & time, no face
            Set<Integer> knn_photoid5 = new LinkedHashSet<Integer>(knnlist);

            knn_photoid5.retainAll(gpslist_set);
            Set<Integer> knn_photoid4 = new LinkedHashSet<Integer>(timelist);

            knn_photoid4.retainAll(knn_photoid5);
            for (int tmp : knn_photoid4) {
                activity.photoIds.add(new PickLabel(tmp, new int[] { 0, 2, 3 }));
                gpslist_set.remove(tmp);
                knnlist_set.remove(tmp);
                timelist_set.remove(tmp);
            }

            Set<Integer> store_photoidx = new LinkedHashSet<Integer>(facelist);

            store_photoidx.retainAll(knnlist_set);
            for (int tmp : store_photoidx) {
                activity.photoIds.add(new PickLabel(tmp, new int[] { 0, 1 }));
                storeIds_set.remove(tmp);
                knnlist_set.remove(tmp);
            }

            Set<Integer> store_photoidy = new LinkedHashSet<Integer>(facelist);

            store_photoidy.retainAll(timelist_set);
            for (int tmp : store_photoidy) {
                activity.photoIds.add(new PickLabel(tmp, new int[] { 1, 2 }));
                storeIds_set.remove(tmp);
                timelist_set.remove(tmp);
            }

            Set<Integer> search_photoidx = new LinkedHashSet<Integer>(knnlist);

            search_photoidx.retainAll(timelist_set);
            for (int tmp : search_photoidx) {
                activity.photoIds.add(new PickLabel(tmp, new int[] { 0, 2 }));
                timelist_set.remove(tmp);
                knnlist_set.remove(tmp);
            }

            Set<Integer> search_photoidy = new LinkedHashSet<Integer>(knnlist);

            search_photoidy.retainAll(gpslist_set);
            Set<Integer> store_photoidy2 = new LinkedHashSet<Integer>(knnlist);

            store_photoidy2.retainAll(search_photoidy);
            for (int tmp : store_photoidy2) {
                activity.photoIds.add(new PickLabel(tmp, new int[] { 0, 3 }));
                gpslist_set.remove(tmp);
                knnlist_set.remove(tmp);
            }

            Set<Integer> store_photoidz = new LinkedHashSet<Integer>(facelist);

            store_photoidz.retainAll(gpslist_set);
            Set<Integer> store_photoidz2 = new LinkedHashSet<Integer>(facelist);

            store_photoidz2.retainAll(store_photoidz);
            for (int tmp : store_photoidz2) {
                activity.photoIds.add(new PickLabel(tmp, new int[] { 1, 3 }));
                storeIds_set.remove(tmp);
                gpslist_set.remove(tmp);
            }

            Iterator<Integer> iter_s = storeIds_set.iterator();
            Iterator<Integer> iter_k = knnlist_set.iterator();
            int k = 0;
            // Remaining slots go first to face-only ids, then to knn-only ids, with k = remain −
            // klen. Example: 15 entries leave 6 slots; 10 face-only ids give klen 6 and k 0; 2
            // face-only ids give klen 2 and k 4.
            int remain = 21 - activity.photoIds.size();
            int klen = 0;
            if (storeIds_set.size() < remain) {
                klen = storeIds_set.size();
            } else {
                klen = remain;
            }

            // Split the remaining slots between face-only and knn-only picks
            while ((klen + k) < remain) {
                if (storeIds_set.size() > klen)
                    klen++;
                if ((klen + k) == remain)
                    break;
                k++;
                if ((klen + k) == remain)
                    break;
            }

            // The picked image is skipped without using a slot; a duplicate uses a slot but is not
            // added.
            while (iter_s.hasNext() && klen > 0) {
                int value = iter_s.next();
                if(value != activity.mInitImgID){
                	PickLabel pick = new PickLabel(value, new int[] { 1 });
                	if (!activity.photoIds.contains(pick))
                		activity.photoIds.add(pick);
                	klen--;
                }
            }

            if (!activity.face_mode){
    	        while (iter_k.hasNext() && k > 0) {
    	            int value = iter_k.next();
    	            if(value != activity.mInitImgID){
    	            	PickLabel pick = new PickLabel(value, new int[] { 0 });
    	            	if (!activity.photoIds.contains(pick))
    	            		activity.photoIds.add(pick);
    	            	k--;
    	            }
    	        }
            }

            // Trims from the end so at most 21 labels remain.
            while (activity.photoIds.size() > 21){
            	activity.photoIds.remove(activity.photoIds.size()-1);
            }
            // Snapshot of the first round that startStoreActivity restores when results are handed
            // off by the stop broadcast.
            activity.last_photoIds.addAll(activity.photoIds);
    		return null;
    	}

        protected void onPreExecute() {
            super.onPreExecute();
            activity.UniversalHtcProgressDialog.show();
        }
        protected void onProgressUpdate(Integer... values)
        {
          super.onProgressUpdate(values);
        }
        protected void onPostExecute(Void result)
        {
          super.onPostExecute(result);
      	  // The adapter starts empty, and resetImages then takes photoIds itself, so later edits
      	  // to photoIds show up in the grid.
      	  activity.m_lstSel = new ArrayList<Long>(MultiPhotoSelectActivity.All_File_Path.size());
          activity.imageAdapter = new ImageAdapter(activity, activity.mContext, new ArrayList<Long>());
          activity.oCond.setAdapter(activity.imageAdapter);
          activity.oCond.setOnItemClickListener(activity.imageAdapter);
          activity.imageAdapter.resetImages(activity.photoIds);

          if (activity.mInitImgID >= 0) {
    	      // 設定第一張為選取狀態
    	      activity.imageAdapter.mSparseBooleanArray.put(0, true);
          }
    	  // The label counts only the ticked picked image at this point.
    	  activity.m_oBtnSave.setText(activity.getString(R.string.button_finish, Integer.valueOf(activity.imageAdapter.getPosConunt())));

    	  activity.m_oBtn.setEnabled(true);
    	  activity.m_oBtnSave.setEnabled(true);
    	  // Hidden rather than dismissed; onDestroy dismisses it.
    	  activity.UniversalHtcProgressDialog.hide();
    	}
        protected void onCancelled()
        {
          super.onCancelled();
          // Every cancel path in doInBackground ends here with the unsupported-format toast and
          // finish.
          Toast.makeText(activity.mContext, activity.mContext.getString(R.string.toast_not_support_format), Toast.LENGTH_LONG).show();
          activity.finish();
        }
    }
}
