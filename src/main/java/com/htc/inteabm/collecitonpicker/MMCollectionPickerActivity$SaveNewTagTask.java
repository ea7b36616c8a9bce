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
 * Creates a new tag from the selected photos and records the rejected ones against it, off the UI
 * thread.
 */
class MMCollectionPickerActivity$SaveNewTagTask
  extends AsyncTask<String, Integer, Integer>
{
  final MMCollectionPickerActivity activity;
  
  MMCollectionPickerActivity$SaveNewTagTask(MMCollectionPickerActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * params[0] is the new tag's name. The tag type comes from the activity.
   */
  protected Integer doInBackground(String... params)
  {
    // Zoe shots take the id of their matching video when that video is a Zoe entry
    for (Integer position : (ArrayList<Integer>)this.activity.Positive_photos)
    {
      String path = (String)MultiPhotoSelectActivity.All_File_Path.get(position);
      if (path.contains("ZOE"))
      {
        String videoPath = path.replace(".jpg", ".mp4");
        // The matching video path is found by replacing every ".jpg" in the photo path.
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
    // The tag must be created first, because its returned id is what the negative entries are
    // stored under.
    long tagId = this.activity.tm.addTagtoTable(params[0], positiveIds, this.activity.tag_type);
    this.activity.tm.addNegTagtoTable(negativeIds, tagId);
    return null;
  }
  
  protected void onPostExecute(Integer result)
  {
    // hide() keeps the dialog so it can be shown again for the next save.
    this.activity.UniversalHtcProgressDialog.hide();
    Utils.sendCollectionChangeBroadcast(this.activity.getApplicationContext());
    this.activity.showSaveCompleteToast();
  }
  
  protected void onPreExecute()
  {
    this.activity.UniversalHtcProgressDialog.setMessage(HtcResUtil.toUpperCase(this.activity.mContext, this.activity.getString(g.msg_save_beg)));
    this.activity.UniversalHtcProgressDialog.show();
  }
}
