/*
 * Lets the user choose an existing album or create a new one, then adds the photos passed in the
 * launching intent to it. onCreate splits the serialized selection into local image ids and cloud
 * document ids. Once the media service binds, reQuery starts a grouping request whose results
 * arrive in batches through onCollectionListUpdate. They are turned into wrappers and handed to
 * the main-thread handler, which fills the adapter or, when there are no albums, opens the
 * new-album dialog. Tapping a row or confirming a name saves the selection, either through the
 * media manager or through AlbumTagHelper in a background task; both paths end in saveCompleted,
 * which broadcasts and closes the activity.
 */
package com.htc.imagematch.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.imagematch.AlbumCollectionWrapper;
import com.htc.imagematch.BaseAdapter;
import com.htc.imagematch.ImageInfoWrapper;
import com.htc.imagematch.MyFrameLayout;
import com.htc.imagematch.database.AlbumTagHelper;
import com.htc.imagematch.utils.StaticUtils;
import com.htc.imagematch.utils.Utils;
import com.htc.lib1.cc.util.res.HtcResUtil;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.visual_search.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the media manager's group-info listener from service connect until pre-disconnect;
 * its two callbacks are synchronized and pass their results to the main thread through mUIHandler
 * instead of touching views.
 */
public class AlbumPickerActivity extends BaseActivity implements MediaManager.onGroupInfoChangeListener{
	public static final String TAG = AlbumPickerActivity.class.getSimpleName();
	
	private HtcListView mListAlbum;
	private AlbumAdapter mAlbumAdapter;
	private ActionBarItemView mAddNewAlbumBtn;
	/**
	 * Media ids of the selected photos that are not cloud content, filled once in onCreate and
	 * read by both save paths.
	 */
	private List<Long> mSelectImageIds;
	/**
	 * Document ids of the selected cloud photos, kept apart because cloud items go through
	 * addToCollection_Cloud and are passed to AlbumTagHelper as docIds.
	 */
	private List<String> mSelectDocIds;
	/**
	 * Album rows built from the latest complete grouping result; while it is empty, the handler
	 * opens the new-album dialog and Cancel finishes the activity.
	 */
	private List<AlbumCollectionWrapper> mAlbumCollectionWrappers;
	private Handler mUIHandler;
	/**
	 * Collections gathered across the batches of one grouping request; a batch with mode 0
	 * replaces them.
	 */
	private List<Collection> mAllAlbumCollections;
	
	@Override
	protected void setupActionBarContainer(ActionBarContainer actionBarContainer) {
		ActionBarText actionBarText = new ActionBarText(getApplicationContext());
		actionBarText.setPrimaryText(getString(R.string.title_activity_picker));
		actionBarContainer.addView(actionBarText);
		mAddNewAlbumBtn = new ActionBarItemView(getApplicationContext());
		mAddNewAlbumBtn.setIcon(R.drawable.icon_btn_add_dark);
		mAddNewAlbumBtn.setPadding(23, 23, 23, 23);
		// The add button lets the user create an album even when existing albums are listed.
		mAddNewAlbumBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View newAlbumCollectionDialog) {
				showNewAlbumCollectionDialog();
			}
		});
		actionBarContainer.addRightView(mAddNewAlbumBtn);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_picker);
		// The loading dialog stays up until mUIHandler handles the first result message.
		mLoadingDialog.show();
		initView();
		
		// A missing extra makes the loop below throw, so this activity must be started with the
		// list that ImageStoreActivity puts under this key.
		List<ImageInfoWrapper> selectImageInfoWrappers = (ArrayList<ImageInfoWrapper>)getIntent().getSerializableExtra("intent.selected.photos");
		mSelectImageIds = new ArrayList<Long>();
		mSelectDocIds = new ArrayList<String>();
		// Each item goes to exactly one list: three local photos and one cloud photo give three
		// image ids and one doc id.
		for (ImageInfoWrapper imageInfoWrapper : selectImageInfoWrappers) {
			if (imageInfoWrapper.isCloudContent()) {
				mSelectDocIds.add(imageInfoWrapper.getDocId());
			} else {
				mSelectImageIds.add(imageInfoWrapper.getImageId());
			}
		}
		
		// Created empty here so the Cancel button and the status callback can call size() and
		// clear() before any result arrives.
		mAlbumCollectionWrappers = new ArrayList<AlbumCollectionWrapper>();
		// Bound to the main looper so adapter and dialog changes run on the UI thread; msg.what is
		// never read, so every message re-checks the current list.
		mUIHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// An empty result leaves nothing to pick, so the user is sent straight to naming a
				// new album.
				if (mAlbumCollectionWrappers.size() == 0) {
					showNewAlbumCollectionDialog();
				} else {
					if (mAlbumAdapter != null) {
						mAlbumAdapter.addAll(mAlbumCollectionWrappers);
					}
				}
				mLoadingDialog.hide();
				super.handleMessage(msg);
			}
		};
	}
	
	@Override
	protected boolean shouldBindMediaService() {
		return true;
	}
	
	@Override
	protected void onMediaServiceConnected() {
		super.onMediaServiceConnected();
		// The listener is set before reQuery starts grouping, so batches of the result reach this
		// activity.
		mMediaManager.setGroupInfoChangeListener(this);
		reQuery();
	}
	
	@Override
	protected void onMediaServicePreDisconnect() {
		super.onMediaServicePreDisconnect();
		// Cleared before the disconnect so grouping callbacks stop reaching this activity once the
		// manager goes away.
		mMediaManager.setGroupInfoChangeListener(null);
	}
	
	/**
	 * Mode 0 takes the delivered list as it is; any other mode adds it to the list kept from the
	 * earlier batches. The wrappers are rebuilt and posted only for the batch that ends at the
	 * last row.
	 */
	@Override
	public synchronized void onCollectionListUpdate(int nTaskId, ArrayList<Collection> collections, int mode, int level, Bundle extra) {
		// Trace: with 120 rows, a batch covering rows 0 to 49 with mode 0 replaces the list;
		// batches 50 to 99 and 100 to 119 with another mode append; only the last one, where 119
		// == 120 - 1, builds wrappers.
		List<Collection> allAlbumCollections = mAllAlbumCollections;
		if (mode == 0) {
			allAlbumCollections = collections;
		} else {
			if (allAlbumCollections == null) {
				allAlbumCollections = collections;
			} else {
				// Appends to the list kept from earlier batches, which may be the same list object
				// delivered with an earlier batch.
				allAlbumCollections.addAll(collections);
			}
		}
		mAllAlbumCollections = allAlbumCollections;
		
		int nEnd = extra.getInt("key_int_row_end");
		int nSize = extra.getInt("key_int_row_total_size");
		// Only the batch whose end row equals total size minus one triggers the rebuild; with a
		// total of 0 the end row would have to be -1.
		if (nEnd == (nSize-1)) {
			// The wrapper list is replaced rather than edited in place, and the handler reads the
			// new list later on the main thread.
			mAlbumCollectionWrappers = AlbumCollectionWrapper.makeListFrom(this, allAlbumCollections);
			mUIHandler.sendEmptyMessage(0);
		}
	}
	
	@Override
	public synchronized void onGroupStatusChanged(int nTaskId, int state, int level, Bundle extra) {
		// State 2004 empties the rows before posting, so the handler opens the new-album dialog;
		// state 2003 posts with the list unchanged; any other state is ignored.
		if (state == 2004) {
			mAlbumCollectionWrappers.clear();
			mUIHandler.sendEmptyMessage(0);
		} else if (state == 2003) {
			mUIHandler.sendEmptyMessage(0);
		}
	}
	
	private void initView() {
		MyFrameLayout myFrameLayout = (MyFrameLayout) findViewById(R.id.frame);
        myFrameLayout.addView(new View(this));
        myFrameLayout.setInsetActionBar(true);
        myFrameLayout.setInsetStatusBar(true);
		
        this.mAlbumAdapter = new AlbumAdapter(this);
        this.mListAlbum = (HtcListView) findViewById(R.id.list_album);
        this.mListAlbum.setSelector(Utils.getDrawableGridViewSelector(this));
        this.mListAlbum.setAdapter(this.mAlbumAdapter);
        // The adapter is also the click listener, so tapping a row saves straight into that album.
        this.mListAlbum.setOnItemClickListener(this.mAlbumAdapter);
	}
	
	protected void reQuery() {
		// Returns quietly while the service is unbound; onMediaServiceConnected calls this again
		// once it connects.
		if (mMediaManager == null) {
			return;
		}
		mLoadingDialog.show();
		int source = 0;
		// The source, search mode, group type and option values go to startGrouping unchanged;
		// results come back through onCollectionListUpdate and onGroupStatusChanged.
		int searchMode = 0x3FF;
		int groupType = 7;
		Bundle option = new Bundle();
		option.putBoolean("key_boolean_request_collection_name", true);
		option.putBoolean("key_boolean_enable_coverlist", true);
		option.putInt("key_integer_coverlist_size", 10);
		option.putBoolean("key_boolean_force_reload", false);

		option.putInt("KEY_INTEGER_ALBUMS_FILTER", 2);
		option.putInt("key_integer_service_type", 31);
		mMediaManager.startGrouping(source, searchMode, groupType, option);
	}
	
	/**
	 * A new dialog is built on each call; the name field starts with a default name that is fully
	 * selected on focus, so typing replaces it.
	 */
	private void showNewAlbumCollectionDialog() {
		HtcAlertDialog.Builder dialogBuilder = new HtcAlertDialog.Builder(this);
		dialogBuilder.setTitle(getString(R.string.title_new_collection_dialog));
		LayoutInflater layoutInflater = getLayoutInflater();
		View newAlbumCollectionDialog = layoutInflater.inflate(R.layout.dialog_add_new_album, null);
		dialogBuilder.setView(newAlbumCollectionDialog);
		final EditText editAlbumName = (EditText) newAlbumCollectionDialog.findViewById(R.id.edit_album_name);
		editAlbumName.setTextAppearance(this, R.style.button_primary_l);
		editAlbumName.setText(getString(R.string.edittext_new_album));
		editAlbumName.setSelectAllOnFocus(true);
		dialogBuilder.setPositiveButton(HtcResUtil.toUpperCase(this, getString(android.R.string.ok)), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String albumName = editAlbumName.getText().toString();
				// An empty name leaves the dialog open; a non-empty one starts a tag-table save
				// with the name as its only parameter.
				if (!TextUtils.isEmpty(albumName)) {
					SaveAlbumTagAsyncTask saveAlbumTagAsyncTask = new SaveAlbumTagAsyncTask(true);
					saveAlbumTagAsyncTask.execute(editAlbumName.getText().toString());
					dialog.dismiss();
				}
			}
		});
		dialogBuilder.setNegativeButton(HtcResUtil.toUpperCase(this, getString(android.R.string.cancel)), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With no existing album to fall back on, cancelling closes the whole activity
				// rather than returning to an empty list.
				if (mAlbumCollectionWrappers.size() == 0) {
					finish();
				} else {
					dialog.dismiss();
				}
			}
		});
		
		HtcAlertDialog newAlbumCollectionDialog1 = dialogBuilder.create();
		// The positive button is looked up in onShow, after the dialog has been created and shown,
		// and the enabling logic is wired there.
		newAlbumCollectionDialog1.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				final Button positiveButton = ((HtcAlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
				String albumName = editAlbumName.getText().toString();
				// The button starts disabled only if the field is empty when the dialog shows; the
				// default text normally leaves it enabled.
				if (TextUtils.isEmpty(albumName)) {
					positiveButton.setEnabled(false);
				}
				editAlbumName.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						// Each edit disables OK only for completely empty text, so a name made
						// only of spaces still enables it.
						if (s.toString().equals("")) {
							positiveButton.setEnabled(false);
						} else {
							positiveButton.setEnabled(true);
						}
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				});
			}
		});
		newAlbumCollectionDialog1.show();
	}
	
	/**
	 * Adds the selection to a media-manager collection on a worker thread; completion is taken not
	 * from the thread but from the next collection-change callback, which closes the activity.
	 */
	private void saveAlbumToMediaManager(final Collection collection) {
		mLoadingDialog.setMessage(getString(R.string.msg_updating));
		mLoadingDialog.show();
		// Registered before the thread starts so the change caused by the add is seen; the
		// listener unregisters itself after its first callback.
		mMediaManager.registerOnCollectionChangeListener(new MediaManager.onCollectionChangeListener() {
			@Override
			public void onCollectionChange() {
				saveCompleted();
				mMediaManager.unRegisterOnCollectionChangeListener();
			}
		});
		Thread saveThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Local and cloud ids are added in separate calls, and an empty list skips its
				// call, so a cloud-only selection makes only the cloud call.
				if (mSelectImageIds != null && mSelectImageIds.size() > 0) {
					mMediaManager.addToCollection(StaticUtils.toLongs(mSelectImageIds), collection, null);
				}
				if (mSelectDocIds != null && mSelectDocIds.size() > 0) {
					mMediaManager.addToCollection_Cloud(mSelectDocIds.toArray(new String[mSelectDocIds.size()]), collection, null);
				}
			}
		});
		saveThread.start();
	}
	
	private void saveCompleted() {
		// The broadcast reaches only receivers holding the media-manager permission; afterwards a
		// toast confirms the add and the activity closes with a fade.
		Intent intent = new Intent("com.htc.mediamanager.Intent.ACTION_GROUP_UPDATE_COMPLETED");
		sendBroadcast(intent, "com.htc.sense.permission.MEDIAMANAGER.ACCESS_MM");
		showToast(getString(R.string.vs_photos_added_to_album));
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * Writes the selection into AlbumTagHelper's table off the UI thread; the single parameter is
	 * a new album name when mNewAlbum is true and an existing album id otherwise.
	 */
	private class SaveAlbumTagAsyncTask extends AsyncTask<String, Void, Void> {
		
		private boolean mNewAlbum;
		
		public SaveAlbumTagAsyncTask(boolean newAlbum) {
			this.mNewAlbum = newAlbum;
		}

		@Override
		protected Void doInBackground(String... params) {
			final AlbumTagHelper albumTagHelper = new AlbumTagHelper(AlbumPickerActivity.this);
			// With no parameter nothing is written, but onPostExecute still runs saveCompleted.
			if (params.length > 0) {
				try {
					long[] mediaIds = null;
					String[] docIds = null;
					// Both lists are created in onCreate, so both arrays are built here; an empty
					// doc list gives a zero-length array from toArray.
					if (mSelectImageIds != null) {
						mediaIds = StaticUtils.toLongs(mSelectImageIds);
					}
					if (mSelectDocIds != null) {
						docIds = mSelectDocIds.toArray(new String[mSelectDocIds.size()]);
					}
					
					if (mNewAlbum) {
						String albumName = params[0];
						if (mSelectImageIds != null || mSelectDocIds != null) {
							albumTagHelper.addTagtoTable(albumName, mediaIds, docIds, 0);
						}
					} else {
						String albumId = params[0];
						if (mSelectImageIds != null || mSelectDocIds != null) {
							// Long.parseLong throws on an id that is not a number; that exception
							// lands in the catch below.
							albumTagHelper.addImageToExistTAG(Long.parseLong(albumId), mediaIds, docIds);
						}
					}
				} catch (Exception e) {
					
					// Any exception is only logged, without the throwable, and onPostExecute still
					// runs saveCompleted.
					Log.e(TAG, "Error on adding processing tags for images");
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			mLoadingDialog.setMessage(getString(R.string.msg_updating));
			mLoadingDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog is hidden before saveCompleted finishes the activity.
			mLoadingDialog.hide();
			saveCompleted();
		}
		
	}
	
	/**
	 * Lists album rows with a cover thumbnail, a name and a count, and decides as the row click
	 * listener which save path a row uses.
	 */
	private class AlbumAdapter extends BaseAdapter<AlbumCollectionWrapper> implements AdapterView.OnItemClickListener {

		private Context mContext;
		/**
		 * Scale type read from the first inflated image view and reapplied on every bind, because
		 * showErrorResource switches it to CENTER on views that are later recycled.
		 */
		private ImageView.ScaleType mImageScaleType;

		public AlbumAdapter(Context context) {
			super(context);
			mContext = context;
		}

		@Override
		public View getView(int position, View itemView, ViewGroup parent) {
			ImageView image;
			TextView textName;
			TextView textNumber;
			if (itemView == null) {
				itemView = LayoutInflater.from(mContext).inflate(R.layout.adapter_list_album, parent, false);
				image = (ImageView)itemView.findViewById(R.id.image);
				textName = (TextView)itemView.findViewById(R.id.text_name);
				textNumber= (TextView)itemView.findViewById(R.id.text_number);
				// Child views are cached as tags on the row, so recycled rows skip findViewById.
				itemView.setTag(R.id.image, image);
				itemView.setTag(R.id.text_name, textName);
				itemView.setTag(R.id.text_number, textNumber);
				// The image's own background is kept in its tag so that each bind can restore it
				// after showErrorResource has replaced it.
				image.setTag(R.id.image, image.getBackground());
				mImageScaleType = image.getScaleType();
			} else {
				image = (ImageView)itemView.getTag(R.id.image);
				textName = (TextView)itemView.getTag(R.id.text_name);
				textNumber= (TextView)itemView.getTag(R.id.text_number);
			}
			AlbumCollectionWrapper albumCollectionWrapper = getItem(position);
			image.setBackground((Drawable) image.getTag(R.id.image));
			image.setScaleType(mImageScaleType);
			
			// Shared failure handler that shows the warning icon; the local path also uses it for
			// its single retry.
			final SimpleImageLoadingListener loadingListener = new SimpleImageLoadingListener() {
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					super.onLoadingFailed(imageUri, view, failReason);
					ImageView smallImage = (ImageView)view;
					showErrorResource(smallImage);
				}
			};
			
			String coverPath = albumCollectionWrapper.getCoverPath();
			if (coverPath != null) {
				if (albumCollectionWrapper.isCoverPathCloudContent()) {
					mImageLoader.displayImage(coverPath, image, loadingListener);
				} else {
					final String imagePath = "file://" + coverPath;
					mImageLoader.displayImage(imagePath, image, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							ImageView smallImage = (ImageView)view;
							// A failed local cover whose URI contains _COVER is retried once with
							// every _COVER removed, so b_COVER.jpg becomes b.jpg; if that retry
							// fails too, the warning icon shows.
							if (imageUri.contains("_COVER")) {
								mImageLoader.displayImage(imageUri.replace("_COVER", ""), smallImage, loadingListener);
							} else {
								showErrorResource(smallImage);
							}
						}
					});
				}
			} else {
				// A row with no cover path gets the warning icon without any load attempt.
				showErrorResource(image);
			}

			textName.setText(albumCollectionWrapper.getName());
			// The total count is shown in parentheses, so 12 becomes (12).
			textNumber.setText("(" + String.valueOf(albumCollectionWrapper.getTotalCount()) + ")");
			return itemView;
		}
		
		private void showErrorResource(ImageView smallImage) {
			smallImage.setImageResource(R.drawable.icon_default_warning_light);
			smallImage.setBackgroundResource(R.drawable.common_photo_frame);
			smallImage.setScaleType(ImageView.ScaleType.CENTER);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			AlbumCollectionWrapper albumCollectionWrapper = getItem(position);
			// Rows of source type 2 are saved through the tag table, passing the id without its
			// first three characters; every other row goes to the media-manager collection.
			if (albumCollectionWrapper.getSourceType() == 2) {
				SaveAlbumTagAsyncTask saveAlbumTagAsyncTask = new SaveAlbumTagAsyncTask(false);
				saveAlbumTagAsyncTask.execute(albumCollectionWrapper.getId().substring(3));
			} else {
				saveAlbumToMediaManager(albumCollectionWrapper.getAlbumCollection());
			}
		}
	}
}
