/*
 * Drives an iterative photo-matching screen: starting from one or more entry images, it lets the
 * user pick matches over repeated learning rounds and then hands the chosen photos to a store
 * screen. onResume keeps starting local feature extraction until init() runs, and init() resolves
 * the intent's URIs into entry wrappers on a background task. That task's result builds an
 * ImageSearchManager and starts or attaches to BuildModelerService, whose BUILD_DONE broadcast
 * launches the first learning round and the cloud feature task. Each round pushes its input list
 * onto mLearningIterationStates, and Back pops that stack to restore the previous grid. Finish
 * records the selection in search history and opens ImageStoreActivity.
 */
package com.htc.imagematch.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.htc.imagematch.CloudFeatureAsyncTask;
import com.htc.imagematch.ImageInfoWrapper;
import com.htc.imagematch.ImageLearnerProto;
import com.htc.imagematch.LocalFeatureExtractAsyncTask;
import com.htc.imagematch.MyFrameLayout;
import com.htc.imagematch.database.AndroidDedupHelper;
import com.htc.imagematch.database.AndroidFeatureHelper;
import com.htc.imagematch.database.DedupHelper;
import com.htc.imagematch.database.FeatureDBHelper;
import com.htc.imagematch.database.FeatureDBHelperUtils;
import com.htc.imagematch.database.FeatureHelper;
import com.htc.imagematch.database.MediaManagerStoreHelper;
import com.htc.imagematch.database.PhotoPlatformDBHelperUtils;
import com.htc.imagematch.feature.IxdadexFeatureScorer;
import com.htc.imagematch.modeler.Modeler;
import com.htc.imagematch.modeler.ModelerBuilder;
import com.htc.imagematch.search.Dedup;
import com.htc.imagematch.search.DistanceRanker;
import com.htc.imagematch.search.ImageSearchManager;
import com.htc.imagematch.service.BuildModelerService;
import com.htc.imagematch.utils.FeatureExtractHelper;
import com.htc.imagematch.utils.SearchHistoryTableHelper;
import com.htc.imagematch.utils.StaticUtils;
import com.htc.imagematch.utils.TableIOHelper;
import com.htc.imagematch.utils.Utils;
import com.htc.lib1.cc.util.res.HtcResUtil;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcFooterTextButton;
import com.htc.lib1.cc.widget.HtcGridView;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.lib1.mediamanager.ServiceObject;
import com.htc.visual_search.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageSelectActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = ImageSelectActivity.class.getSimpleName();

	/**
	 * Created in initBuildModelerService and registered with LocalBroadcastManager; it unregisters
	 * itself on BUILD_DONE, and onDestroy also unregisters it through releaseBuildModeler.
	 */
	private BuildModelerReceiver mBuildModelerReceiver;
	/**
	 * Kept so onStop can cancel a round that is still running.
	 */
	private LearningAsyncTask mLearningAsyncTask;
	private ImageAdapter mImageAdapter;

	// view component
	private HtcGridView mGridPhoto;
	private HtcFooterTextButton mBtnContinue;
	private HtcFooterTextButton mBtnFinish;

	// iteration info
	private Stack<List<ImageInfoWrapper>> mLearningIterationStates;
	private int mMaxIterations;

	// ImageSearchManager
	private ImageSearchManager mImageSearchManager;

	// local db
	private Set<Long> mZoeList;
	/**
	 * These id sets are filled once in init() and passed to every source classification, both for
	 * entry images and for each round's output.
	 */
	private Set<Long> mBurstList;
	private Set<Long> mPanoramaList;

	/**
	 * Started by onResume until init() has run; onPause cancels it and drops the reference so the
	 * next resume starts a new one.
	 */
	private LocalFeatureExtractAsyncTask mLocalFeatureExtractAsyncTask;
	/**
	 * Single-thread executor, so queued cloud feature tasks run one after another; onDestroy shuts
	 * it down.
	 */
	private ExecutorService mExecutorService;
	private CloudFeatureAsyncTask mCloudFeatureAsyncTask;

	// lifecycle handle for asynctask
	private boolean isPaused;
	/**
	 * Set only by init(); once true, onResume no longer starts local extraction. isPaused makes
	 * init() do nothing while the activity is paused.
	 */
	private boolean isInit;

	@Override
	protected void setupActionBarContainer(ActionBarContainer actionBarContainer) {
		super.setupActionBarContainer(actionBarContainer);

		ActionBarText actionBarText = new ActionBarText(getApplicationContext());
		actionBarText.setPrimaryText(getString(R.string.title_activity_search));
		actionBarContainer.addView(actionBarText);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image_select);

		// Created here because initCloudFeatureAsyncTask submits to it and onDestroy calls
		// shutdown on it unconditionally.
		mExecutorService = Executors.newSingleThreadExecutor();

		// The adapter is also the grid's item click listener, so a tap updates both the selection
		// and the Finish label.
		mImageAdapter = new ImageAdapter(this);

		mGridPhoto = (HtcGridView) findViewById(R.id.grid_photo);
		mGridPhoto.setSelector(Utils.getDrawableGridViewSelector(this));
		mGridPhoto.setAdapter(mImageAdapter);
		mGridPhoto.setOnItemClickListener(mImageAdapter);

		mBtnContinue = (HtcFooterTextButton) findViewById(R.id.btn_continue);
		mBtnContinue.setText(HtcResUtil.toUpperCase(this, getString(R.string.button_continue)));
		mBtnContinue.setOnClickListener(this);

		mBtnFinish = (HtcFooterTextButton) findViewById(R.id.btn_finish);
		// The Finish label shows the selected count, starting at 0; the ImageAdapter overrides
		// rewrite it after clicks and list changes.
		mBtnFinish.setText(HtcResUtil.toUpperCase(this, getString(R.string.button_finish, 0)));
		mBtnFinish.setOnClickListener(this);

		// Both buttons stay disabled until the first learning round ends and restoreUI enables
		// them.
		mBtnContinue.setEnabled(false);
		mBtnFinish.setEnabled(false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		isPaused = false;

		// extract local features until the activity has been initialized
		if (!isInit) {
			// A new task is built on every resume before initialization, because onPause cancels
			// and discards the previous one.
			mLocalFeatureExtractAsyncTask = new LocalFeatureExtractAsyncTask(this);
			mLocalFeatureExtractAsyncTask.execute();
		}
	}

	@Override
	protected void onPause() {
		// Set before the extraction task is cancelled, so a later init() call returns without
		// doing anything.
		isPaused = true;

		if (mLocalFeatureExtractAsyncTask != null) {
			// cancel(true) may interrupt the background thread; the field is cleared so onResume
			// can tell that a new task is needed.
			mLocalFeatureExtractAsyncTask.cancel(true);
			mLocalFeatureExtractAsyncTask = null;
		}

		super.onPause();
	}

	/**
	 * Does nothing while paused. Otherwise it marks the activity initialized, shows the loading
	 * dialog, resets the round stack, loads the id sets and starts InitImageInfoWrapperAsyncTask
	 * on the intent's images.
	 */
	public void init() {
		/*
		 * Start from one given image id, get the similar photos from the library
		 */
		if (!isPaused) {
			isInit = true;
			// restoreUI hides the dialog after the first learning round; until then the build
			// progress messages appear in it.
			mLoadingDialog.show();

			MyFrameLayout frameLayout = (MyFrameLayout) findViewById(R.id.frame);
			frameLayout.addView(new View(this));
			frameLayout.setInsetActionBar(true);
			frameLayout.setInsetStatusBar(true);

			/*
			 * Initialize iteration state
			 */
			mLearningIterationStates = new Stack<List<ImageInfoWrapper>>();
			mMaxIterations = 1;

			// Each media store query result is copied into a HashSet so that source classification
			// can look up ids quickly.
			mZoeList = new HashSet<Long>(MediaManagerStoreHelper.queryZoeV1andV2(getContentResolver(), MediaManagerStore.Files.EXTERNAL_CONTENT_URI));
			mBurstList = new HashSet<Long>(MediaManagerStoreHelper.queryBurstCoverlist(getContentResolver(), MediaManagerStore.Files.EXTERNAL_CONTENT_URI));
			mPanoramaList = new HashSet<Long>(MediaManagerStoreHelper.queryPanoramapluslist(getContentResolver(), MediaManagerStore.Files.EXTERNAL_CONTENT_URI));

			// Start AsyncTask for starting image search
			Intent intent = getIntent();
			InitImageInfoWrapperAsyncTask task = new InitImageInfoWrapperAsyncTask();
			// A "UriList" extra takes precedence over the intent data. A null list falls back to
			// the single data URI, which must have a last path segment because that segment is
			// later parsed as an image id or a doc id. An empty list finishes the activity without
			// a message.
			ArrayList<String> uriStringList = intent.getStringArrayListExtra("UriList");
			if (uriStringList == null) {
				Uri entryImageUri = intent.getData();
				if ((entryImageUri != null) && (entryImageUri.getLastPathSegment() != null)) {
					task.execute(entryImageUri);
				} else {
					showToast(getString(R.string.toast_not_support_format));
					finish();
				}
			} else {
				if (uriStringList.isEmpty()) {
					// no images are selected
					finish();
				} else {
					// For example, two URI strings become a two-element Uri array and are passed
					// to the task as varargs.
					Uri[] uriList = new Uri[uriStringList.size()];
					for (int i = 0; i < uriStringList.size(); i++) {
						uriList[i] = Uri.parse(uriStringList.get(i));
					}
					task.execute(uriList);
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Only a running round is cancelled. Its onCancelled calls restoreUI, and onPostExecute
		// does not run, so nothing is pushed onto the stack.
		if ((mLearningAsyncTask != null) && (mLearningAsyncTask.getStatus() == AsyncTask.Status.RUNNING)) {
			mLearningAsyncTask.cancel(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		/*
		 * Stop building modeler service
		 */
		releaseBuildModeler();

		/*
		 * Stop cloud feature task
		 */
		releaseCloudFeature();
		// The cloud task has already been cancelled above, and shutdown stops the executor from
		// accepting new tasks.
		mExecutorService.shutdown();

		TableIOHelper.INSTANCE.nullifyTables();
	}

	@Override
	public void onBackPressed() {
		// The stack holds each completed round's input list. With more than one entry, Back pops
		// the latest and shows it again. For example, after three rounds two Backs go back to the
		// first round's input, and the third Back clears the stack and leaves. The first round's
		// input, the entry images alone, is never shown again.
		if (mLearningIterationStates != null && mLearningIterationStates.size() > 1) {
			List<ImageInfoWrapper> imageInfoWrapper = mLearningIterationStates.pop();
			mImageAdapter.addAll(imageInfoWrapper);

			// Scrolls the grid to the position given by the adapter's locked selection count.
			mGridPhoto.smoothScrollToPosition(mImageAdapter.getLockSelectionCount());
		} else {
			if (mLearningIterationStates != null) {
				mLearningIterationStates.clear();
			}
			super.onBackPressed();
		}
	}

	@Override
	protected boolean shouldBindMediaService() {
		return true;
	}

	@Override
	public void onClick(View v) {
		if (mImageLoader != null) {
			mImageLoader.stop();
		}
		// The stack exists here because the buttons are enabled only after a learning round, and
		// rounds start only after init(). The memory cache is cleared when the stack size is even:
		// 0, 2, 4 and so on.
		int iterations = mLearningIterationStates.size();
		if (iterations % 2 == 0) {
			// Try to clear some memory
			mImageLoader.clearMemoryCache();
		}
		if (v.getId() == R.id.btn_continue) {
			// Continue feeds all current items, with the user's marks, into another round. Finish
			// sends the same list to startStoreActivity.
			startLearning(mImageAdapter.getAllItems());

		} else if (v.getId() == R.id.btn_finish) {
			startStoreActivity(mImageAdapter.getAllItems());

		}
	}

	/**
	 * Builds the search pipeline over the local feature database: three named modelers, a distance
	 * ranker using the Ixdadex scorer, dedup, and the cloud service filter map. It then hands the
	 * manager to the modeler-building service.
	 */
	private void initImageSearchManager(List<ImageInfoWrapper> initImageInfoWrappers, Map<Integer, Boolean> serviceTypeFilterMap) {
		FeatureHelper featureHelper = new AndroidFeatureHelper(new FeatureDBHelper(this));
		DedupHelper dedupHelper = new AndroidDedupHelper(this);

		String internalPath = getFilesDir().getAbsolutePath();
		File centroidFile = new File(internalPath + "/centroidfile.raw");
		// The centroid file is copied from the raw resource only when it is absent, so an existing
		// file in internal storage is kept. The modelers receive the same internal path.
		if (!centroidFile.exists()) {
			Log.w(TAG, "centroidfile.raw does not exist, copy file from raw folder");
			Utils.writeRawToFile(this, R.raw.centroidfile, centroidFile);
		}

		String[] modelNames = new String[] { "Face", "AsymmetricHash", "SearchHistory" };

		Modeler[] models = new ModelerBuilder().setModelerNames(modelNames).setFeatureHelper(featureHelper).setPath(internalPath).newBuilder();

		mImageSearchManager = new ImageSearchManager(featureHelper, models, new DistanceRanker(featureHelper, new IxdadexFeatureScorer()),
				new Dedup(dedupHelper), serviceTypeFilterMap);

		initBuildModelerService(mImageSearchManager, initImageInfoWrappers);
	}

	private void initBuildModelerService(ImageSearchManager imageSearchManager, List<ImageInfoWrapper> initImageInfoWrappers) {
		// The manager is set on the service class before startService, so the service has it when
		// it starts. If the service is already running, it keeps the manager it already has, and
		// only the receiver below is registered.
		if (!Utils.isServiceRunning(this, BuildModelerService.class.getName())) {
			Intent intent = new Intent(this, BuildModelerService.class);
			BuildModelerService.setImageSearchManager(imageSearchManager);
			startService(intent);
		}
		// The receiver keeps the entry wrappers until BUILD_DONE, when they become the first
		// round's input.
		mBuildModelerReceiver = new BuildModelerReceiver(initImageInfoWrappers);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.htc.imagematch.service.BUILD_START");
		intentFilter.addAction("com.htc.imagematch.service.BUILD_PROGRESS");
		intentFilter.addAction("com.htc.imagematch.service.BUILD_DONE");
		// Adding the default category lets broadcasts that carry it still match this filter.
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(mBuildModelerReceiver, intentFilter);
	}

	private void releaseBuildModeler() {
		if (mBuildModelerReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mBuildModelerReceiver);
		}

	}

	private void initCloudFeatureAsyncTask() {
		// A new cloud task starts only when there is none yet or the last one has finished; a
		// pending or running task is left alone.
		if (mCloudFeatureAsyncTask == null || mCloudFeatureAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			mCloudFeatureAsyncTask = new CloudFeatureAsyncTask(ImageSelectActivity.this);
			mCloudFeatureAsyncTask.executeOnExecutor(mExecutorService);
		}
	}

	private void releaseCloudFeature() {
		// Only a task in the RUNNING state is cancelled.
		if (mCloudFeatureAsyncTask != null && mCloudFeatureAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
			mCloudFeatureAsyncTask.cancel(true);
		}
	}

	private void startLearning(List<ImageInfoWrapper> imageInfoWrappers) {
		mLearningAsyncTask = new LearningAsyncTask();
		mLearningAsyncTask.execute(imageInfoWrappers);
	}

	private void startStoreActivity(List<ImageInfoWrapper> imageInfoWrappers) {
		// Only positive wrappers are passed on; if there are none, the user gets a toast and stays
		// on this screen.
		ArrayList<ImageInfoWrapper> selectImageInfoWrappers = ImageInfoWrapper.getPositiveImageInfoWrappers(imageInfoWrappers, false);

		if ((selectImageInfoWrappers != null) && (selectImageInfoWrappers.size() > 0)) {

			/*
			 * Update search history
			 */
			SearchHistoryTableHelper searchHistoryTableHelper = new SearchHistoryTableHelper(getFilesDir().getAbsolutePath());
			List<Long> collection = new ArrayList<Long>();
			for (ImageInfoWrapper info : selectImageInfoWrappers) {
				// Wrappers with id -1 are left out of the search history but still go to the store
				// screen.
				if (info.getId() != -1) {
					collection.add(info.getId());
				}
			}
			searchHistoryTableHelper.addUserCollection(collection);

			Intent intent = new Intent(this, ImageStoreActivity.class);
			// An ArrayList argument resolves to the Serializable overload of putExtra.
			intent.putExtra("intent.selected.photos", selectImageInfoWrappers);
			startActivity(intent);

			// fade between this activity and the ImageStoreActivity
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

			// Finishing here means Back from the store screen does not come back to this
			// selection.
			finish();
		} else {
			showToast(getString(R.string.toast_no_selected_images));
		}
	}

	/**
	 * Maps each doc id returned by the media manager to its thumbnail path. A doc id with no
	 * returned object has no key, so get returns null for it. A repeated doc id keeps the last
	 * path put.
	 */
	private Map<String, String> getCloudThumbnailPathMap(String[] docIds) {
		List<MediaObject> mediaObjects = mMediaManager.getMediaObjectsByDocIds(docIds);
		Map<String, String> thumbnailPathMap = new HashMap<String, String>();
		for (MediaObject mediaObject : mediaObjects) {
			String thumbnailPath = mediaObject.getThumbnailPath();
			thumbnailPathMap.put(mediaObject.getDocId(), thumbnailPath);
		}
		return thumbnailPathMap;
	}

	private class InitImageInfoWrapperAsyncTask extends AsyncTask<Uri, Integer, List<ImageInfoWrapper>> {
		/**
		 * Filled in the background and read in onPostExecute. It stays null when the first URI is
		 * null.
		 */
		private Map<Integer, Boolean> mServiceTypeFilterMap;

		@Override
		protected List<ImageInfoWrapper> doInBackground(Uri... params) {
			List<ImageInfoWrapper> imageInfoWrappers;
			// Only the first parameter is checked here. A null first URI yields an empty list,
			// while later null URIs are skipped one by one.
			if (params[0] == null) {
				imageInfoWrappers = new ArrayList<ImageInfoWrapper>();
			} else {
				mServiceTypeFilterMap = getServiceTypeFilterMap();
				Log.i(TAG, "mServiceTypeFilterMap: " + mServiceTypeFilterMap.toString());
				imageInfoWrappers = new ArrayList<ImageInfoWrapper>();
				for (Uri uri : params) {
					if (uri == null) {
						continue;
					}
					List<ImageInfoWrapper> wrappers = getInitImageInfoWrappers(uri);
					// A null result means no feature row id could be found, so that URI adds
					// nothing.
					if (wrappers == null) {
						continue;
					}
					for (ImageInfoWrapper wrapper : wrappers) {
						int serviceType = StaticUtils.getServiceTypeFromDocId(wrapper.getDocId());
						// A wrapper with an empty doc id or a negative service type counts as
						// local and is always kept. A cloud wrapper is dropped only when the map
						// holds true for its type. For example, type 3 with {3: true} is skipped,
						// while {3: false} or no key for 3 keeps it.
						if (TextUtils.isEmpty(wrapper.getDocId()) || serviceType < 0) {
							// local photo
							imageInfoWrappers.add(wrapper);
						} else {
							if (mServiceTypeFilterMap != null && mServiceTypeFilterMap.containsKey(serviceType)
									&& mServiceTypeFilterMap.get(serviceType)) {
								continue;
							} else {
								imageInfoWrappers.add(wrapper);
							}
						}
					}
				}
			}
			return imageInfoWrappers;
		}

		@Override
		protected void onPostExecute(List<ImageInfoWrapper> imageInfoWrappers) {
			super.onPostExecute(imageInfoWrappers);

			// A non-empty list goes on to build the search manager, and BUILD_DONE later starts
			// the first round with it. An empty list shows the no-face toast and finishes.
			if ((imageInfoWrappers != null) && (imageInfoWrappers.size() > 0)) {
				initImageSearchManager(imageInfoWrappers, mServiceTypeFilterMap);
			} else {
				if (imageInfoWrappers == null) {
					showToast(getString(R.string.toast_face_feature_not_ready));
				} else {
					showToast(getString(R.string.toast_no_face_detected));
				}
				finish();
			}
		}

		/**
		 * Returns an empty map when the media service is not connected or getServices returns
		 * null. Service object types 2, 4, 8 and 16 are stored under keys 2, 3, 4 and 6, the
		 * service types compared in doInBackground. Other types are ignored, and a repeated type
		 * keeps the last isFiltered value.
		 */
		public Map<Integer, Boolean> getServiceTypeFilterMap() {
			Map<Integer, Boolean> result = new HashMap<Integer, Boolean>();
			if (isMediaServiceConnected()) {
				ArrayList<ServiceObject> serviceObjects = mMediaManager.getServices(31, null);
				if (serviceObjects != null) {
					// map media service types to the service types used in doc ids
					for (ServiceObject serviceObject : serviceObjects) {
						switch (serviceObject.getType()) {
							case 2:
								result.put(2, serviceObject.isFiltered());
								break;
							case 4:
								result.put(3, serviceObject.isFiltered());
								break;
							case 8:
								result.put(4, serviceObject.isFiltered());
								break;
							case 16:
								result.put(6, serviceObject.isFiltered());
								break;
						}
					}
				}
			}
			return result;
		}

		/**
		 * Construct ImageInfo from one learner set {NONE}
		 */
		private List<ImageInfoWrapper> getInitImageInfoWrappers(Uri entryImageUri) {
			// get related image info
			FeatureDBHelper dbHelper = new FeatureDBHelper(ImageSelectActivity.this);
			// If this segment parses as a long it is treated as a local image id; otherwise it is
			// treated as a doc id.
			String imageIdOrDocId = entryImageUri.getLastPathSegment();
			// The source is classified from the id string and the three sets before any database
			// lookup.
			ImageInfoWrapper.ImageSource imageSource = ImageInfoWrapper.getImageSourceFromStringID(imageIdOrDocId, mZoeList, mBurstList, mPanoramaList);
			long entryId;

			// check if it can be converted to a local image id
			try {
				// An existing feature row is reused; only when the lookup returns -1 is local
				// extraction run. Whatever extraction returns is used as the row id.
				long entryImageId = Long.parseLong(imageIdOrDocId);

				// try to retrieve feature by id from local db
				entryId = dbHelper.queryIdWithImageIdLocal(entryImageId);

				// try features
				if (-1 == entryId) {
					FeatureExtractHelper featureExtractHelper = new FeatureExtractHelper(ImageSelectActivity.this);
					entryId = featureExtractHelper.extractImageLocal(entryImageId);
				}

			} catch (NumberFormatException e) {
				// A doc id is resolved in up to three steps: the local database, export of the
				// platform's cloud feature, and then extraction from the cloud thumbnail.
				String entryDocId = imageIdOrDocId;

				// try to retrieve feature by id from local db
				entryId = dbHelper.queryIdWithDocId(entryDocId);

				if (-1 == entryId) {
					// first get the cloud feature from platform
					// then insert into local db
					entryId = PhotoPlatformDBHelperUtils.exportCloudFeatureToFeatureDB(ImageSelectActivity.this, entryDocId);

					// check if cloud feature is valid
					if (((entryId == -1) || (entryId == 0)) && isMediaServiceConnected()) {

						// The flag passed to extraction is true when export returned -1 and false
						// when it returned 0.
						boolean isImageInfoExisted = (entryId == -1);

						// try extracting feature from cloud and insert into local db
						FeatureExtractHelper featureExtractHelper = new FeatureExtractHelper(ImageSelectActivity.this);

						Map<String, String> thumbnailPathMap = getCloudThumbnailPathMap(new String[] { entryDocId });
						// The path is null when the media manager returned no object for this doc
						// id; it is passed on as it is.
						String thumbnailPath = thumbnailPathMap.get(entryDocId);

						entryId = featureExtractHelper.extractImageCloud(mImageLoader, entryDocId, thumbnailPath, isImageInfoExisted);
					}
				}
			}
			// entryId -1 turns into a null result, which the caller skips.
			return getInitImageInfoWrappers(entryId, imageSource);
		}

		/**
		 * Construct ImageInfo from one learner set {NONE}
		 * 
		 * @param entryId id of the entry image in the feature db, -1 if none
		 * @return the entry image wrappers, or null if entryId is -1
		 */
		private List<ImageInfoWrapper> getInitImageInfoWrappers(long entryId, ImageInfoWrapper.ImageSource imageSource) {

			// Returns null for -1, an empty list when the row has no Ixdadex tag bytes, and
			// otherwise a single wrapper flagged as learner set NONE.
			ImageLearnerProto.ImageInfo entryImageInfo = null;
			final List<ImageInfoWrapper> imageInfoWrappers;

			FeatureDBHelper dbHelper = new FeatureDBHelper(ImageSelectActivity.this);

			if (entryId != -1) {
				imageInfoWrappers = new ArrayList<ImageInfoWrapper>();

				ImageLearnerProto.ImageInfo.Builder builder = ImageLearnerProto.ImageInfo.newBuilder();

				// id
				builder.setId(entryId);
				// learner set
				builder.addLearnerSet(ImageLearnerProto.ImageInfo.Learner.NONE);

				Cursor cursor = null;
				List<Long> ids = new ArrayList<Long>();
				ids.add(entryId);

				try {
					// Queries only this row, with a projection for image id, doc id, path and the
					// tag data.
					cursor = dbHelper.getCursorWithIds(FeatureDBHelperUtils.Projections.IMAGEID_DOCID_PATH_OMRONTAG.toStrings(), ids);

					// If no row comes back, or the query throws, the builder keeps only id and
					// learner set, and a wrapper is still built from it below.
					if (null != cursor && cursor.moveToFirst()) {
						// Query specific column from database.
						final long entryImageId = FeatureDBHelperUtils.getImageID(cursor);
						final String entryImagePath = FeatureDBHelperUtils.getPath(cursor);
						final String entryImgDocId = FeatureDBHelperUtils.getDocId(cursor);

						// The tag bytes are read here only to check that they are present.
						byte[][] topTags = FeatureDBHelperUtils.getIxdadexFeaturesByte(cursor, false);

						if ((null != topTags) && (topTags.length > 0)) {

							// image id
							builder.setImageId(entryImageId);

							// path
							if (null != entryImagePath) {
								builder.setPath(entryImagePath);
							}
							// docId
							if (null != entryImgDocId) {
								builder.setDocId(entryImgDocId);
							}
						} else {
							// An entry with no Ixdadex tags is left out by returning an empty list.
							// The finally block still closes the cursor.
							return imageInfoWrappers;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

				// image info
				entryImageInfo = builder.build();
				// The one entry wrapper forms the whole list for this URI.
				ImageInfoWrapper imageInfoWrapper = new ImageInfoWrapper(entryImageInfo, true, false, imageSource);
				imageInfoWrappers.add(imageInfoWrapper);

			} else {
				imageInfoWrappers = null;
			}

			return imageInfoWrappers;
		}
	}

	/**
	 * Runs one learning round. The input list is kept in a field so onPostExecute can push it onto
	 * the stack, and mNoOutput passes the empty-result case from the background thread to the UI
	 * thread.
	 */
	private class LearningAsyncTask extends AsyncTask<List<ImageInfoWrapper>, Integer, List<ImageInfoWrapper>> {
		private List<ImageInfoWrapper> mInputImageInfoWrappers;
		private boolean mNoOutput;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog and disabled buttons block new clicks while the round runs; restoreUI
			// lifts both on completion or cancellation.
			mLoadingDialog.show();

			mBtnContinue.setEnabled(false);
			mBtnFinish.setEnabled(false);
		}

		@Override
		protected void onPostExecute(List<ImageInfoWrapper> outputImageInfoWrappers) {
			super.onPostExecute(outputImageInfoWrappers);

			restoreUI();

			// With no results, the output list goes straight to the store step, which shows a
			// toast and stays here if nothing positive remains. No state is pushed in that case.
			if (mNoOutput) {
				showToast(getString(R.string.toast_no_more_matching));
				startStoreActivity(outputImageInfoWrappers);
			} else {
				// The input is pushed before the grid changes, so Back can restore exactly what
				// was shown before this round.
				mLearningIterationStates.add(mInputImageInfoWrappers);

				// update max iterations
				mMaxIterations = Math.max(mMaxIterations, mLearningIterationStates.size() + 1);

				mImageAdapter.addAll(outputImageInfoWrappers);

				// Posted so the scroll runs after the grid has taken the new items.
				mGridPhoto.post(new Runnable() {
					@Override
					public void run() {
						// The grid scrolls so that the item three before the selected count sits
						// at the top; with 10 selected, item 7 is shown first.
						mGridPhoto.smoothScrollToPositionFromTop(mImageAdapter.getSelectedCount() - 3, 0);
					}
				});
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			restoreUI();
		}

		@Override
		protected List<ImageInfoWrapper> doInBackground(List<ImageInfoWrapper>... params) {
			List<ImageInfoWrapper> imageInfoWrappers;
			// Cleared on each run, so the flag reflects only this round's query.
			mNoOutput = false;
			if (params.length > 0 && params[0] != null) {
				mInputImageInfoWrappers = params[0];
				// The stack of earlier inputs is passed along with the current list to build the
				// learner input.
				ImageLearnerProto.ImageLearnerInput imageLearnerInput = ImageInfoWrapper.toImageLearnerInput(mInputImageInfoWrappers, mLearningIterationStates);

				/*
				 * Learning loop "query" method: to iterate the learner set for getting more positive and negative images
				 */
				ImageLearnerProto.ImageLearnerOutput imageLearnerOutput = mImageSearchManager.query(imageLearnerInput);

				// The output wrappers are still built when the count is zero, so the store step
				// receives the input merged with the empty output.
				if (imageLearnerOutput.getResultImagesCount() <= 0) {
					mNoOutput = true;
				}

				imageInfoWrappers = ImageInfoWrapper.toOutputImageInfoWrappers(mInputImageInfoWrappers, imageLearnerOutput, mZoeList, mBurstList,
						mPanoramaList);

				/*
				 * try to load cloud thumbnails first (for cloud images only)
				 */
				if (isMediaServiceConnected()) {
					// Without a connected media service, wrappers keep whatever thumbnail path
					// they already had.
					setCloudThumbnailPath(imageInfoWrappers);
				}
			} else {
				imageInfoWrappers = null;
			}
			return imageInfoWrappers;
		}

		/**
		 * Collects every non-empty doc id into one media manager query, then sets a thumbnail only
		 * where the map has a path. Local images find no key and are left unchanged.
		 */
		private void setCloudThumbnailPath(List<ImageInfoWrapper> outputImageInfoWrappers) {
			List<String> docIds = new ArrayList<String>();
			for (ImageInfoWrapper imageInfoWrapper : outputImageInfoWrappers) {
				String docId = imageInfoWrapper.getDocId();
				if (!TextUtils.isEmpty(docId)) {
					docIds.add(docId);
				}
			}
			Map<String, String> thumbnailPathMap = getCloudThumbnailPathMap(docIds.toArray(new String[docIds.size()]));
			for (ImageInfoWrapper imageInfoWrapper : outputImageInfoWrappers) {
				String docId = imageInfoWrapper.getDocId();
				String thumbnailPath = thumbnailPathMap.get(docId);
				if (thumbnailPath != null) {
					imageInfoWrapper.setThumbnailPath(thumbnailPath);
				}
			}
		}

		/**
		 * Uses hide rather than dismiss, so the same dialog can be shown again for the next round.
		 */
		private void restoreUI() {
			mLoadingDialog.hide();

			mBtnContinue.setEnabled(true);
			mBtnFinish.setEnabled(true);
		}
	}

	private class ImageAdapter extends com.htc.imagematch.ImageAdapter {
		public ImageAdapter(Context context) {
			// The image loader comes from the base activity and is read here, during onCreate
			// after super.onCreate.
			super(context, ImageSelectActivity.this.mImageLoader);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			super.onItemClick(parent, view, position, id);

			// update the selected count
			mBtnFinish.setText(HtcResUtil.toUpperCase(ImageSelectActivity.this, getString(R.string.button_finish, mImageAdapter.getSelectedCount())));
		}

		@Override
		public void addAll(List<ImageInfoWrapper> list) {
			super.addAll(list);

			// update the selected count
			mBtnFinish.setText(HtcResUtil.toUpperCase(ImageSelectActivity.this, getString(R.string.button_finish, mImageAdapter.getSelectedCount())));
		}
	}

	/**
	 * Turns the modeler service's broadcasts into loading dialog messages. On BUILD_DONE it starts
	 * the first learning round with the entry wrappers given to its constructor.
	 */
	public class BuildModelerReceiver extends BroadcastReceiver {
		private List<ImageInfoWrapper> mImageInfoWrappers;

		public BuildModelerReceiver(List<ImageInfoWrapper> imageInfoWrappers) {
			mImageInfoWrappers = imageInfoWrappers;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.htc.imagematch.service.BUILD_START".equals(action)) {
				mLoadingDialog.setMessage(getString(R.string.msg_building));

			} else if ("com.htc.imagematch.service.BUILD_PROGRESS".equals(action)) {

				// The extra key is used exactly as spelled; a missing value reads as 0 percent.
				int percent = intent.getIntExtra("extra.key.progress.precent", 0);
				mLoadingDialog.setMessage(String.format(getString(R.string.msg_building_num), percent));
			} else if ("com.htc.imagematch.service.BUILD_DONE".equals(action)) {
				mLoadingDialog.setMessage(getString(R.string.msg_please_wait));
				// The round's onPreExecute shows the dialog again, and its completion enables the
				// buttons for the first time.
				startLearning(mImageInfoWrappers);
				// Unregistering here means a later BUILD_DONE cannot start another first round;
				// the cloud feature task starts only after the build is done.
				LocalBroadcastManager.getInstance(ImageSelectActivity.this).unregisterReceiver(mBuildModelerReceiver);
				initCloudFeatureAsyncTask();
			}
		}
	}
}
