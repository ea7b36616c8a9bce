/*
 * Rebuilds the current media collection from ids carried in an Intent off the main thread. If its
 * item count differs from the one FragmentInput holds, it swaps the new one in and reloads the
 * main page. The fragment is held weakly, so each phase first checks that it still exists and does
 * nothing further when it is gone.
 */
package com.htc.videohighlights.util;

import android.content.Intent;
import android.os.AsyncTask;

import com.htc.videohighlight.mediacollection.VHMediaCollectionManager;
import com.htc.videohighlight.mediacollection.VideoHighlightCollection;
import com.htc.videohighlights.fragment.FragmentInput;
import com.htc.videohighlights.fragment.MainPageFragment;

import java.lang.ref.WeakReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateCollectionAsyncTask extends AsyncTask<Void, Void, VideoHighlightCollection> {

  protected static final Logger LOG = Logger.getLogger(UpdateCollectionAsyncTask.class.getName());

  /**
   * Weak so the running task doesn't keep a closed fragment from being collected.
   */
  private final WeakReference<MainPageFragment> mVideoHighlightFragmentReference;

  private final Intent mIntent;

  public UpdateCollectionAsyncTask(MainPageFragment videoHighlightFragment, Intent intent) {
    mVideoHighlightFragmentReference = new WeakReference<MainPageFragment>(videoHighlightFragment);
    mIntent = intent;
  }

  @Override
  protected VideoHighlightCollection doInBackground(Void... params) {
    VideoHighlightCollection videoCollection = null;
    MainPageFragment videoHighlightFragment = mVideoHighlightFragmentReference.get();
    if (videoHighlightFragment != null) {
      VHMediaCollectionManager mediaCollectionManager = new VHMediaCollectionManager(videoHighlightFragment.getPackageContext());
      // The source type defaults to -1 when absent; type and id must both be present, or no lookup
      // runs and null is returned.
      int sourceType = mIntent.getIntExtra("collection_source_type", -1);
      String collection_type = mIntent.getStringExtra("collection_type");
      String collection_id = mIntent.getStringExtra("collection_id");

      if (collection_type != null && collection_id != null) {
        videoCollection =
            mediaCollectionManager.getVideoHighlightCollection(sourceType, collection_type, collection_id, null);
      } else {
        LOG.log(Level.INFO, "No collection information in intent: " + mIntent);
      }
    } else {
      LOG.log(Level.WARNING, "Fragment was null in doInBackground()");
    }
    return videoCollection;
  }

  @Override
  protected void onPostExecute(VideoHighlightCollection videoCollection) {
    VideoHighlightCollection currentCollection = FragmentInput.getCurrent().getCollection();
    MainPageFragment videoHighlightFragment = mVideoHighlightFragmentReference.get();
    // If any of the three is null the update is skipped, and the same warning is logged whichever
    // one it is.
    if (currentCollection != null && videoHighlightFragment != null && videoCollection != null) {
      // Only total counts are compared: 12 items now against 14 loaded triggers a reload, while
      // equal counts are treated as unchanged.
      if (currentCollection.getTotalCount() != videoCollection.getTotalCount()) {
        FragmentInput.getCurrent().setCollection(videoCollection);
        // The new collection is also written back into the Intent, so later reads of
        // collection_data from it see the update.
        mIntent.putExtra("collection_data", videoCollection);
        videoHighlightFragment.reloadProject();
        LOG.log(Level.INFO, "Current collection's contents were changed: " + videoCollection);
      } else {
        LOG.log(Level.INFO, "No content changes in current collection: " + videoCollection);
      }
    } else {
      LOG.log(Level.WARNING, "Fragment was null in onPostExecute(): " + videoHighlightFragment);
    }
  }

}
