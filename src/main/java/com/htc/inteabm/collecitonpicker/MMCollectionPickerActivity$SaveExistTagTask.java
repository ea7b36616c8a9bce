package com.htc.inteabm.collecitonpicker;

import android.database.Cursor;
import android.os.AsyncTask;

import com.htc.inteabm.MultiPhotoSelectActivity;
import com.htc.inteabm.utils.MediaManagerStoreHelper;
import com.htc.inteabm.utils.Utils;
import com.htc.lib1.cc.util.res.HtcResUtil;
import com.htc.visual_search.g;

import java.util.ArrayList;

/**
 * Adds the selected photos to an existing tag and records the rejected ones against it, off the UI
 * thread.
 */
class MMCollectionPickerActivity$SaveExistTagTask
  extends AsyncTask<String, Integer, String[]>
{
  final MMCollectionPickerActivity activity;
  
  MMCollectionPickerActivity$SaveExistTagTask(MMCollectionPickerActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * params[1] is the tag id and must parse as a long. params[0] is passed back in the result.
   */
  protected String[] doInBackground(String... params)
  {
    // Zoe shots take the id of their matching video when that video is a Zoe entry
    for (Integer position : (ArrayList<Integer>)this.activity.Positive_photos)
    {
      // All_File_Path and All_image_ID share the same positions.
      String path = (String)MultiPhotoSelectActivity.All_File_Path.get(position);
      if (path.contains("ZOE"))
      {
        // replace() changes every ".jpg" in the path, not only the suffix.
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
                // This changes the activity's list in place, so the swapped id outlasts this task.
                this.activity.All_image_ID.set(position, Long.valueOf(id));
              }
            }
          }
          catch (Exception localException)
          {
            localException.printStackTrace();
          }
          finally
          {
            // The cursor is closed in finally, even when reading it throws.
            cursor.close();
          }
        }
      }
    }
    // Ids follow the order of Positive_photos. A position past the end of All_image_ID becomes 0.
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
    this.activity.tm.addImageToExistTAG(Long.parseLong(params[1]), positiveIds);
    this.activity.tm.addNegTagtoTable(negativeIds, Long.parseLong(params[1]));
    return new String[] { params[0], String.valueOf(positiveIds.length) };
  }
  
  protected void onPostExecute(String[] result)
  {
    // hide() keeps the dialog so it can be shown again for the next save.
    this.activity.UniversalHtcProgressDialog.hide();
    Utils.sendCollectionChangeBroadcast(this.activity.getApplicationContext());
    this.activity.showSaveCompleteToast();
  }
  
  protected void onPreExecute()
  {
    // Runs on the UI thread before doInBackground starts.
    this.activity.UniversalHtcProgressDialog.setMessage(HtcResUtil.toUpperCase(this.activity.mContext, this.activity.getString(g.msg_save_beg)));
    this.activity.UniversalHtcProgressDialog.show();
  }
}
