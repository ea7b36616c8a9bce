/*
 * Lists the media manager's albums and saves the search's chosen photos into the tapped album or
 * into a new one. onCreate builds the adapter and the main-thread handler and then connects the
 * media manager. Once the connection is up, ServiceStatus starts the grouping, and GroupListener
 * receives the album pages into mCollectionList. On the last page it builds videoCoverPath and
 * videoThumbnail, which hold one entry per album at the album's list position, and it asks the
 * handler to redraw the list. A tap or a new name starts a background task. That task turns the
 * chosen list positions into image ids through MultiPhotoSelectActivity's static lists, writes
 * them through TabManager, and closes the screen.
 */
package com.htc.inteabm.collecitonpicker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.htc.inteabm.BaseActivity;
import com.htc.inteabm.MultiPhotoSelectActivity;
import com.htc.inteabm.tagdb.TabManager;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.visual_search.R;

import java.util.ArrayList;
import java.util.List;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import com.htc.inteabm.utils.MediaManagerStoreHelper;
import com.htc.inteabm.utils.Utils;
import com.htc.lib1.media.zoe.HtcZoeExtractor;
import com.htc.lib1.media.zoe.IHtcData;
import java.io.File;
import java.io.IOException;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import com.htc.lib1.mediamanager.CoverImage;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import android.database.Cursor;
import android.os.AsyncTask;
import com.htc.lib1.cc.util.res.HtcResUtil;

/**
 * Puts the photos chosen on the search result screen into a tag album: the media manager's albums
 * are listed, a tap adds the photos to that album, and "New album" makes one from them. The
 * photos come as positions in the search's image list (PositivePhotos), with the rejected ones
 * (NegativePhotos) stored against the tag.
 */
public class MMCollectionPickerActivity extends BaseActivity {
    /**
     * Intent extra keys. Each extra is an Integer list of positions into
     * MultiPhotoSelectActivity's All_File_Path and All_image_ID lists, not a list of image ids.
     */
    public static final String PositivePhotos = "positive_photos";
    public static final String NegativePhotos = "negative_photos";

    Context mContext;
    TabManager tm;
    int tag_type;
    ArrayList Positive_photos;
    ArrayList Negative_photos;
    /**
     * The same list object as MultiPhotoSelectActivity.All_image_ID, not a copy, so the save
     * tasks' set() calls change the other activity's list too.
     */
    ArrayList All_image_ID;
    /**
     * Written by GroupListener and read by ImageAdapter; it stays null until the first page
     * arrives.
     */
    List mCollectionList;
    /**
     * videoCoverPath and videoThumbnail run in step with mCollectionList: entry i belongs to album
     * i, and an empty path or a null bitmap means there is none. The last page replaces both lists
     * with new ones.
     */
    ArrayList videoCoverPath = new ArrayList();
    ArrayList videoThumbnail = new ArrayList();
    /**
     * File names, relative to the files folder, of the cover JPGs extracted from Zoe videos.
     */
    ArrayList shouldRemovedFile = new ArrayList();
    HtcProgressDialog UniversalHtcProgressDialog;
    /**
     * Runs on the main looper, and any message only redraws the list, so listener callbacks can
     * ask for a redraw from whatever thread they run on.
     */
    Handler mUIhHandler;
    /**
     * Set only once the service connects, so onDestroy disconnects only a manager that actually
     * connected.
     */
    private MediaManager mMediaManager;
    private ImageAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        tm = new TabManager(this);
        Intent intent = getIntent();
        tag_type = intent.getIntExtra("Tag_type", 0);
        // getIntegerArrayListExtra gives null when the extra is missing, so the next two lines
        // fall back to empty lists and the tasks then save nothing for that side.
        Positive_photos = intent.getIntegerArrayListExtra(PositivePhotos);
        Negative_photos = intent.getIntegerArrayListExtra(NegativePhotos);
        if (Positive_photos == null) Positive_photos = new ArrayList();
        if (Negative_photos == null) Negative_photos = new ArrayList();
        // When the search activity's list was never filled, an empty list is used, and every
        // position then maps to id 0 in the save tasks.
        All_image_ID = MultiPhotoSelectActivity.All_image_ID != null ? MultiPhotoSelectActivity.All_image_ID : new ArrayList();
        // Not cancelable, so the user cannot dismiss it while a save task is writing. The tasks
        // hide it and onDestroy dismisses it.
        UniversalHtcProgressDialog = new HtcProgressDialog(this);
        UniversalHtcProgressDialog.setCancelable(false);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button newAlbum = new Button(this);
        newAlbum.setText(R.string.title_new_collection_dialog);
        newAlbum.setOnClickListener(v -> showNewAlbumDialog());
        layout.addView(newAlbum);
        ListView list = new ListView(this);
        mAdapter = new ImageAdapter(this);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this::onAlbumClick);
        // A height of 0 with weight 1 makes the list take all the space under the button.
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        // Built before connect() below, so it exists before any group callback can post to it.
        mUIhHandler = new Handler(Looper.getMainLooper(), (Message msg) -> {
            mAdapter.notifyDataSetChanged();
            return true;
        });

        // Kept in a local variable until onServiceConnected, because mMediaManager must stay null
        // until the service is usable.
        final MediaManager mediaManager = new MediaManager(this);
        mediaManager.setMMServiceStatusListener(new ServiceStatus(mediaManager));
        mediaManager.connect();
    }

    /** Starts listing the albums once the media manager is connected. */
    private class ServiceStatus implements MediaManager.onMMServiceStatusListener {
        private final MediaManager mManager;

        ServiceStatus(MediaManager manager) {
            mManager = manager;
        }

        @Override
        public void onServiceConnected() {
            // When the activity was destroyed before the connection came up, onDestroy found
            // mMediaManager null and disconnected nothing, so the manager is disconnected here and
            // no grouping starts.
            if (isDestroyed()) {
                mManager.disConnect();
                return;
            }
            mMediaManager = mManager;
            // The listener is set before startGrouping, so it is in place when the album pages
            // come back.
            mManager.setGroupInfoChangeListener(new GroupListener(MMCollectionPickerActivity.this));
            Bundle option = new Bundle();
            option.putBoolean("key_boolean_request_collection_name", true);
            option.putBoolean("key_boolean_enable_coverlist", true);
            option.putInt("KEY_INTEGER_ALBUMS_FILTER", 2);
            mManager.startGrouping(0, 0x3FF, 7, option);
        }

        @Override
        public void onServiceDisconnected() {
            // Cleared so that onDestroy does not call disConnect on a manager that is no longer
            // connected.
            mMediaManager = null;
        }

        @Override
        public void onServiceConnectionError(String errorReason) {
            mMediaManager = null;
        }
    }

    /** A tag album's id is its collection id without the three-letter prefix ("tag42" is 42). */
    private void onAlbumClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem returns null for a position past the current list, for example after the list
        // was cleared, and the tap is then ignored.
        Collection collection = (Collection) mAdapter.getItem(position);
        if (collection == null) return;
        // params[0] is the album name and params[1] the tag id digits, which SaveExistTagTask
        // parses with Long.parseLong. An id shorter than three characters makes substring throw
        // here.
        new SaveExistTagTask(this).execute(collection.getName(), collection.getId().substring(3));
    }

    private void showNewAlbumDialog() {
        final EditText name = new EditText(this);
        name.setHint(R.string.edittext_new_album);
        new HtcAlertDialog.Builder(this)
                .setTitle(R.string.title_new_collection_dialog)
                .setView(name)
                .setPositiveButton(R.string.button_ok, (DialogInterface dialog, int which) -> {
                    // An empty name closes the dialog without saving anything.
                    if (name.getText().length() > 0) {
                        new SaveNewTagTask(this).execute(name.getText().toString());
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create().show();
    }

    /**
     * Both save tasks end here, so a finished save always closes the picker.
     */
    void showSaveCompleteToast() {
        Toast.makeText(this, R.string.vs_photos_added_to_album, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mMediaManager != null) {
            mMediaManager.setGroupInfoChangeListener(null);
            mMediaManager.disConnect();
            mMediaManager = null;
        }
        // Dismissed here, while the tasks only hide it, so the window is released when the screen
        // goes away.
        UniversalHtcProgressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Static, holding the activity explicitly. Its methods are synchronized on the listener, so a
     * page and a status change never update mCollectionList at the same time.
     */
    static class GroupListener implements MediaManager.onGroupInfoChangeListener
    {
      final MMCollectionPickerActivity activity;

      GroupListener(MMCollectionPickerActivity activity)
      {
        this.activity = activity;
      }

      public synchronized void onCollectionListUpdate(int taskId, ArrayList collections, int start, int count, Bundle extras)
      {
        // A page starting at row 0 replaces the list. A later page is appended to the list held so
        // far, or taken as the list when none is held yet.
        if (start == 0) {
          this.activity.mCollectionList = collections;
        } else if (this.activity.mCollectionList == null) {
          this.activity.mCollectionList = collections;
        } else {
          // addAll grows the list object that came with an earlier page, so the adapter sees the
          // new rows at its next redraw.
          this.activity.mCollectionList.addAll(collections);
        }
        // Covers and thumbnails are built once the last row has arrived
        if (extras.getInt("key_int_row_end") == extras.getInt("key_int_row_total_size") - 1)
        {
          // Fresh lists are built rather than the old ones cleared. Until they are assigned, the
          // adapter keeps reading the old ones, and it checks their sizes before reading them.
          this.activity.videoCoverPath = new ArrayList();
          this.activity.shouldRemovedFile = new ArrayList();
          this.activity.videoThumbnail = new ArrayList();
          // Every branch below adds exactly one entry to videoCoverPath and one to videoThumbnail,
          // so both lists end with the size of mCollectionList and the index i lines up.
          int i = 0;
          while (i < this.activity.mCollectionList.size())
          {
            CoverImage cover = ((Collection)this.activity.mCollectionList.get(i)).getCover();
            // An album without a cover gets an empty path. That path fails the .mp4 test and goes
            // through queryIfVideo below.
            String dataPath = cover != null ? cover.getDataPath() : "";
            // The suffix is compared in lower case, so "clip.MP4" also counts as a video.
            if (dataPath.toLowerCase().endsWith(".mp4"))
            {
              if (MediaManagerStoreHelper.queryIfZoeV2byPath(this.activity.getContentResolver(), dataPath))
              {
                // A JPG next to the video with the same base name is used as the cover, for example
                // "clip.mp4" becomes "clip.jpg". Only the suffix is swapped, whatever its case.
                String jpgPath = dataPath.substring(0, dataPath.length() - 4) + ".jpg";
                if (!new File(jpgPath).exists())
                {
                  HtcZoeExtractor extractor = new HtcZoeExtractor();
                  // The extracted cover is named after the collection id, so each album keeps a
                  // single file in the files folder that later pages overwrite.
                  String coverFile = this.activity.mContext.getFilesDir().getAbsolutePath() + "/vs_" + ((Collection)this.activity.mCollectionList.get(i)).getId() + ".jpg";
                  try
                  {
                    extractor.setDataSource(dataPath);
                    // When the Zoe metadata names a cover index, that ZJPG entry is saved.
                    // Otherwise the first ZJPG entry is saved, if the video has any.
                    int coverIndex = extractor.extractHtcMetadataAsInt("ZCVR");
                    if (coverIndex > -1)
                    {
                      Utils.getJpgFileFromInputStream(coverFile, extractor.extractHtcDataByIndex("ZJPG", coverIndex));
                    }
                    else
                    {
                      IHtcData jpgInfo = extractor.extractHtcDataInformation("ZJPG");
                      if ((jpgInfo != null) && (jpgInfo.getCounts() > 0)) {
                        Utils.getJpgFileFromInputStream(coverFile, extractor.extractHtcDataByIndex("ZJPG", 0));
                      }
                    }
                    // The path is recorded even when no JPG was written. Loading it then fails,
                    // and the adapter falls back to videoThumbnail, which is null here.
                    this.activity.shouldRemovedFile.add("vs_" + ((Collection)this.activity.mCollectionList.get(i)).getId() + ".jpg");
                    this.activity.videoCoverPath.add(coverFile);
                    this.activity.videoThumbnail.add(null);
                  }
                  catch (IllegalArgumentException e)
                  {
                    // An empty cover path makes the adapter show the thumbnail or the warning icon
                    // instead.
                    e.printStackTrace();
                    this.activity.videoCoverPath.add("");
                    this.activity.videoThumbnail.add(null);
                  }
                  catch (IOException e)
                  {
                    e.printStackTrace();
                    this.activity.videoCoverPath.add("");
                    this.activity.videoThumbnail.add(null);
                  }
                }
                else
                {
                  this.activity.videoCoverPath.add(jpgPath);
                  this.activity.videoThumbnail.add(null);
                }
              }
              else
              {
                this.activity.videoCoverPath.add("");
                // Thumbnails are cached in the cache folder, one file per collection id, so a
                // video is decoded only the first time its album is listed.
                String thumbnailDir = this.activity.mContext.getCacheDir() + "/vs_VideoThumbnail/";
                File dir = new File(thumbnailDir);
                if (!dir.exists()) {
                  dir.mkdir();
                }
                String thumbnailPath = thumbnailDir + "/vs_" + ((Collection)this.activity.mCollectionList.get(i)).getId();
                if (!new File(thumbnailPath).exists())
                {
                  // A failed thumbnail adds null and writes no cache file, so the video is tried
                  // again on the next listing.
                  Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(dataPath, 1);
                  if (bitmap != null)
                  {
                    this.activity.videoThumbnail.add(bitmap);
                    Utils.saveBitmapToFile(thumbnailPath, bitmap);
                  }
                  else
                  {
                    this.activity.videoThumbnail.add(null);
                  }
                }
                else
                {
                  BitmapFactory.Options options = new BitmapFactory.Options();
                  // Cached thumbnails are decoded as RGB_565, which takes two bytes per pixel
                  // instead of four.
                  options.inPreferredConfig = Bitmap.Config.RGB_565;
                  Bitmap bitmap = BitmapFactory.decodeFile(thumbnailPath, options);
                  if (bitmap != null) {
                    this.activity.videoThumbnail.add(bitmap);
                  } else {
                    this.activity.videoThumbnail.add(null);
                  }
                }
              }
            }
            else
            {
              // The cover is not an .mp4 file, but the media store may still mark it as a video,
              // and then a cached thumbnail is made as for a non-Zoe video.
              this.activity.videoCoverPath.add("");
              if (MediaManagerStoreHelper.queryIfVideo(this.activity.getContentResolver(), dataPath))
              {
                String thumbnailDir = this.activity.mContext.getCacheDir() + "/vs_VideoThumbnail/";
                File dir = new File(thumbnailDir);
                if (!dir.exists()) {
                  dir.mkdir();
                }
                String thumbnailPath = thumbnailDir + "/vs_" + ((Collection)this.activity.mCollectionList.get(i)).getId();
                if (!new File(thumbnailPath).exists())
                {
                  Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(dataPath, 1);
                  if (bitmap != null)
                  {
                    this.activity.videoThumbnail.add(bitmap);
                    Utils.saveBitmapToFile(thumbnailPath, bitmap);
                  }
                  else
                  {
                    this.activity.videoThumbnail.add(null);
                  }
                }
                else
                {
                  BitmapFactory.Options options = new BitmapFactory.Options();
                  options.inPreferredConfig = Bitmap.Config.RGB_565;
                  Bitmap bitmap = BitmapFactory.decodeFile(thumbnailPath, options);
                  if (bitmap != null) {
                    this.activity.videoThumbnail.add(bitmap);
                  } else {
                    this.activity.videoThumbnail.add(null);
                  }
                }
              }
              else
              {
                this.activity.videoThumbnail.add(null);
              }
            }
            i += 1;
          }
          // Posted only after both lists are complete, so a redraw never sees them half built.
          this.activity.mUIhHandler.sendEmptyMessage(0);
        }
      }

      public synchronized void onGroupStatusChanged(int taskId, int status, int count, Bundle extras)
      {
        // Status 2004 empties the list in place and redraws, status 2003 only redraws, and any
        // other status is ignored.
        if (status == 2004)
        {
          if (this.activity.mCollectionList != null) {
            this.activity.mCollectionList.clear();
          }
          this.activity.mUIhHandler.sendEmptyMessage(0);
        }
        else if (status == 2003)
        {
          this.activity.mUIhHandler.sendEmptyMessage(0);
        }
      }
    }

    /**
     * Reads the activity's shared lists on every call, so a redraw message is all it needs to show
     * new data.
     */
    public static class ImageAdapter
      extends BaseAdapter
    {
      final MMCollectionPickerActivity activity;
      LayoutInflater mInflater = null;

      public ImageAdapter(MMCollectionPickerActivity activity)
      {
        this.activity = activity;
      }

      public int getCount()
      {
        if (this.activity.mCollectionList != null) {
          return this.activity.mCollectionList.size();
        }
        return 0;
      }

      public Object getItem(int position)
      {
        // A position past the list gives null, so stale positions after a clear or a shorter page
        // show nothing.
        if ((this.activity.mCollectionList != null) && (position < this.activity.mCollectionList.size())) {
          return this.activity.mCollectionList.get(position);
        }
        return null;
      }

      public long getItemId(int position)
      {
        return position;
      }

      public View getView(final int position, View convertView, ViewGroup parent)
      {
        Collection collection = (Collection)getItem(position);
        if (collection == null) {
          return null;
        }
        if (this.mInflater == null) {
          // Created on first use from the application context and reused for every row.
          this.mInflater = ((LayoutInflater)this.activity.getApplicationContext().getSystemService("layout_inflater"));
        }
        View view = convertView;
        // A recycled row is reused; only a missing one is inflated.
        if (convertView == null) {
          view = this.mInflater.inflate(R.layout.vs_collection_list_item, null);
        }
        final ImageView image = (ImageView)view.findViewById(R.id.image);
        TextView nameText = (TextView)view.findViewById(R.id.text);
        TextView countText = (TextView)view.findViewById(R.id.number);
        nameText.setText(collection.getName());
        nameText.setTextAppearance(this.activity.mContext, R.style.title_primary_s);
        // The color is set after setTextAppearance because the style would otherwise replace it. It is
        // opaque white.
        nameText.setTextColor(Color.WHITE);
        countText.setText("(" + String.valueOf(collection.getTotalCount()) + ")");
        countText.setTextAppearance(this.activity.mContext, R.style.source_label_m);
        countText.setTextColor(Color.WHITE);
        CoverImage cover = collection.getCover();
        String coverUri = "";
        if (cover != null) {
          coverUri = "file://" + cover.getDataPath();
        }
        // Every cover that is not an .mp4 file, including the empty one of an album without a
        // cover, is loaded by the image loader. On failure, the video thumbnail at the same
        // position is shown when there is one.
        if (!coverUri.toLowerCase().endsWith(".mp4"))
        {
          this.activity.imageLoader.displayImage(coverUri, image, this.activity.options, new SimpleImageLoadingListener()
          {
            public void onLoadingComplete(String imageUri, View loadedView, Bitmap loadedImage)
            {
              image.setScaleType(ImageView.ScaleType.CENTER_CROP);
              Animation fadeIn = AnimationUtils.loadAnimation(activity.mContext, R.anim.vs_fade_in);
              image.setAnimation(fadeIn);
              fadeIn.start();
            }

            public void onLoadingFailed(String imageUri, View loadedView, FailReason failReason)
            {
              Bitmap thumbnail = null;
              if (position < activity.videoThumbnail.size()) {
                thumbnail = (Bitmap)activity.videoThumbnail.get(position);
              }
              if (thumbnail != null)
              {
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageBitmap(thumbnail);
              }
            }
          });
        }
        else if (position < this.activity.videoCoverPath.size())
        {
          // A non-empty path is a cover JPG, either next to the Zoe video or extracted from it,
          // and it is loaded like an image cover.
          if (!((String)this.activity.videoCoverPath.get(position)).equals(""))
          {
            this.activity.imageLoader.displayImage("file://" + (String)this.activity.videoCoverPath.get(position), image, this.activity.options, new SimpleImageLoadingListener()
            {
              public void onLoadingComplete(String imageUri, View loadedView, Bitmap loadedImage)
              {
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Animation fadeIn = AnimationUtils.loadAnimation(activity.mContext, R.anim.vs_fade_in);
                image.setAnimation(fadeIn);
                fadeIn.start();
              }

              public void onLoadingFailed(String imageUri, View loadedView, FailReason failReason)
              {
                // Both lists get one entry for each collection, in step with each other, but a later
                // final page may have replaced them with shorter ones.
                Bitmap thumbnail = null;
                if (position < activity.videoThumbnail.size()) {
                  thumbnail = (Bitmap)activity.videoThumbnail.get(position);
                }
                if (thumbnail != null)
                {
                  image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                  image.setImageBitmap(thumbnail);
                }
              }
            });
          }
          else
          {
            // Without a cover JPG, the cached video thumbnail is shown cropped. With no thumbnail
            // either, the warning icon is shown unscaled.
            Bitmap thumbnail;
            if (position < this.activity.videoThumbnail.size()) {
              thumbnail = (Bitmap)this.activity.videoThumbnail.get(position);
            } else {
              thumbnail = null;
            }
            if (thumbnail != null)
            {
              image.setScaleType(ImageView.ScaleType.CENTER_CROP);
              image.setImageBitmap(thumbnail);
            }
            else
            {
              image.setScaleType(ImageView.ScaleType.CENTER);
              image.setImageResource(R.drawable.icon_default_warning_l);
            }
          }
        }
        return view;
      }
    }

    /**
     * Adds the chosen photos to an existing tag album. params[0] is the album name and params[1]
     * the tag id as text.
     */
    static class SaveExistTagTask
      extends AsyncTask<String, Integer, String[]>
    {
      final MMCollectionPickerActivity activity;

      SaveExistTagTask(MMCollectionPickerActivity activity)
      {
        this.activity = activity;
      }

      protected String[] doInBackground(String... params)
      {
        // Zoe shots take the id of their matching video when that video is a Zoe entry
        for (Integer position : (ArrayList<Integer>)this.activity.Positive_photos)
        {
          // Positions index the search's All_File_Path list. replace() swaps every ".jpg" in the
          // path, compared case-sensitively, with ".mp4".
          String path = (String)MultiPhotoSelectActivity.All_File_Path.get(position);
          if (path.contains("ZOE"))
          {
            String videoPath = path.replace(".jpg", ".mp4");
            Cursor cursor = MediaManagerStoreHelper.queryIdandHtctype(this.activity.getContentResolver(), videoPath);
            if (cursor != null) {
              try
              {
                if (cursor.getCount() > 0)
                {
                  cursor.moveToFirst();
                  int idIndex = cursor.getColumnIndex("_id");
                  int typeIndex = cursor.getColumnIndex("htc_type");
                  long id = cursor.getLong(idIndex);
                  if (cursor.getInt(typeIndex) == 1) {
                    // Overwrites the entry in the search activity's own id list, so the positive
                    // ids built below use the video's id.
                    this.activity.All_image_ID.set(position, Long.valueOf(id));
                  }
                }
              }
              catch (Exception e)
              {
                // Any failure while reading the cursor keeps the photo's original id and goes on
                // to the next photo.
                e.printStackTrace();
              }
              finally
              {
                cursor.close();
              }
            }
          }
        }
        // The id arrays keep the order and length of the position lists. A position past
        // All_image_ID gives id 0 rather than being dropped.
        long[] positiveIds = new long[this.activity.Positive_photos.size()];
        int j = 0;
        for (Integer position : (ArrayList<Integer>)this.activity.Positive_photos)
        {
          if (position.intValue() < this.activity.All_image_ID.size()) {
            positiveIds[j] = ((Long)this.activity.All_image_ID.get(position)).longValue();
          } else {
            positiveIds[j] = 0L;
          }
          j += 1;
        }
        long[] negativeIds = new long[this.activity.Negative_photos.size()];
        j = 0;
        for (Integer position : (ArrayList<Integer>)this.activity.Negative_photos)
        {
          if (position.intValue() < this.activity.All_image_ID.size()) {
            negativeIds[j] = ((Long)this.activity.All_image_ID.get(position)).longValue();
          } else {
            negativeIds[j] = 0L;
          }
          j += 1;
        }
        // The positive ids are written first and the negative ids are then stored against the same
        // tag id. A non-numeric params[1] throws NumberFormatException.
        this.activity.tm.addImageToExistTAG(Long.parseLong(params[1]), positiveIds);
        this.activity.tm.addNegTagtoTable(negativeIds, Long.parseLong(params[1]));
        return new String[] { params[0], String.valueOf(positiveIds.length) };
      }

      protected void onPostExecute(String[] result)
      {
        // Runs on the main thread after the save. It broadcasts the change and then finishes the
        // activity through showSaveCompleteToast.
        this.activity.UniversalHtcProgressDialog.hide();
        Utils.sendCollectionChangeBroadcast(this.activity.getApplicationContext());
        this.activity.showSaveCompleteToast();
      }

      protected void onPreExecute()
      {
        // Runs on the main thread before doInBackground, so the progress dialog is showing while
        // the save runs.
        this.activity.UniversalHtcProgressDialog.setMessage(HtcResUtil.toUpperCase(this.activity.mContext, this.activity.getString(R.string.msg_save_beg)));
        this.activity.UniversalHtcProgressDialog.show();
      }
    }

    /**
     * Creates a new tag album named params[0] from the chosen photos. It maps photo positions to
     * ids the same way as SaveExistTagTask.
     */
    static class SaveNewTagTask
      extends AsyncTask<String, Integer, Integer>
    {
      final MMCollectionPickerActivity activity;

      SaveNewTagTask(MMCollectionPickerActivity activity)
      {
        this.activity = activity;
      }

      protected Integer doInBackground(String... params)
      {
        // Zoe shots take the id of their matching video when that video is a Zoe entry
        for (Integer position : (ArrayList<Integer>)this.activity.Positive_photos)
        {
          String path = (String)MultiPhotoSelectActivity.All_File_Path.get(position);
          if (path.contains("ZOE"))
          {
            String videoPath = path.replace(".jpg", ".mp4");
            Cursor cursor = MediaManagerStoreHelper.queryIdandHtctype(this.activity.getContentResolver(), videoPath);
            if (cursor != null) {
              try
              {
                if (cursor.getCount() > 0)
                {
                  cursor.moveToFirst();
                  int idIndex = cursor.getColumnIndex("_id");
                  int typeIndex = cursor.getColumnIndex("htc_type");
                  long id = cursor.getLong(idIndex);
                  if (cursor.getInt(typeIndex) == 1) {
                    this.activity.All_image_ID.set(position, Long.valueOf(id));
                  }
                }
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
              finally
              {
                cursor.close();
              }
            }
          }
        }
        long[] positiveIds = new long[this.activity.Positive_photos.size()];
        int j = 0;
        for (Integer position : (ArrayList<Integer>)this.activity.Positive_photos)
        {
          if (position.intValue() < this.activity.All_image_ID.size()) {
            positiveIds[j] = ((Long)this.activity.All_image_ID.get(position)).longValue();
          } else {
            positiveIds[j] = 0L;
          }
          j += 1;
        }
        long[] negativeIds = new long[this.activity.Negative_photos.size()];
        j = 0;
        for (Integer position : (ArrayList<Integer>)this.activity.Negative_photos)
        {
          if (position.intValue() < this.activity.All_image_ID.size()) {
            negativeIds[j] = ((Long)this.activity.All_image_ID.get(position)).longValue();
          } else {
            negativeIds[j] = 0L;
          }
          j += 1;
        }
        // addTagtoTable returns the new tag's id, and the negative ids are stored against it. That
        // is why the negatives can only be written after the tag is created.
        long tagId = this.activity.tm.addTagtoTable(params[0], positiveIds, this.activity.tag_type);
        this.activity.tm.addNegTagtoTable(negativeIds, tagId);
        return null;
      }

      protected void onPostExecute(Integer result)
      {
        // The result is not used. The progress dialog is hidden and the picker closes as it does
        // after saving into an existing album.
        this.activity.UniversalHtcProgressDialog.hide();
        Utils.sendCollectionChangeBroadcast(this.activity.getApplicationContext());
        this.activity.showSaveCompleteToast();
      }

      protected void onPreExecute()
      {
        this.activity.UniversalHtcProgressDialog.setMessage(HtcResUtil.toUpperCase(this.activity.mContext, this.activity.getString(R.string.msg_save_beg)));
        this.activity.UniversalHtcProgressDialog.show();
      }
    }
}
