package com.htc.inteabm.collecitonpicker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;

import com.htc.inteabm.utils.MediaManagerStoreHelper;
import com.htc.inteabm.utils.Utils;
import com.htc.lib1.media.zoe.HtcZoeExtractor;
import com.htc.lib1.media.zoe.IHtcData;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Listener for paged collection results. Both callbacks are synchronized on this listener, so a
 * page update and a status change never run at the same time.
 */
class MMCollectionPickerActivity$9 implements MediaManager.onGroupInfoChangeListener
{
  final MMCollectionPickerActivity activity;
  
  MMCollectionPickerActivity$9(MMCollectionPickerActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * Pages build up mCollectionList. A page starting at 0 replaces the list with the delivered one,
   * and later pages are appended to it.
   */
  public synchronized void onCollectionListUpdate(int taskId, ArrayList collections, int start, int count, Bundle extras)
  {
    if (start == 0) {
      this.activity.mCollectionList = collections;
    } else if (this.activity.mCollectionList == null) {
      this.activity.mCollectionList = collections;
    } else {
      this.activity.mCollectionList.addAll(collections);
    }
    // Covers and thumbnails are built once the last row has arrived
    if (extras.getInt("key_int_row_end") == extras.getInt("key_int_row_total_size") - 1)
    {
      // The three lists are rebuilt from scratch after each final page. videoCoverPath and
      // videoThumbnail get exactly one entry per collection, so the adapter can read them by row
      // position.
      this.activity.videoCoverPath = new ArrayList();
      this.activity.shouldRemovedFile = new ArrayList();
      this.activity.videoThumbnail = new ArrayList();
      int i = 0;
      while (i < this.activity.mCollectionList.size())
      {
        String dataPath = ((Collection)this.activity.mCollectionList.get(i)).getCover().getDataPath();
        // The extension check ignores case, so ".MP4" also counts as a video cover.
        if (dataPath.toLowerCase().endsWith(".mp4"))
        {
          if (MediaManagerStoreHelper.queryIfZoeV2byPath(this.activity.getContentResolver(), dataPath))
          {
            // A JPG next to the video with the same base name is used as the cover, for example
            // "clip.mp4" becomes "clip.jpg". replace() changes every ".mp4" in the path, not only
            // the suffix.
            String jpgPath = dataPath.replace(".mp4", ".jpg");
            if (!new File(jpgPath).exists())
            {
              HtcZoeExtractor extractor = new HtcZoeExtractor();
              // The extracted cover goes to the app's files dir, keyed by collection id: id 42
              // gives "<filesDir>/vs_42.jpg".
              String coverFile = this.activity.mContext.getFilesDir().getAbsolutePath() + "/vs_" + ((Collection)this.activity.mCollectionList.get(i)).getId() + ".jpg";
              try
              {
                extractor.setDataSource(dataPath);
                // A negative ZCVR index means no cover frame is marked, so the first ZJPG entry is
                // used if there is one.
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
                // The name and path are recorded even when no ZJPG entry was written. The
                // adapter's load-failure callback then handles the missing file.
                this.activity.shouldRemovedFile.add("vs_" + ((Collection)this.activity.mCollectionList.get(i)).getId() + ".jpg");
                this.activity.videoCoverPath.add(coverFile);
                this.activity.videoThumbnail.add(null);
              }
              catch (IllegalArgumentException localIllegalArgumentException)
              {
                localIllegalArgumentException.printStackTrace();
                // "" means no cover. The adapter then uses the thumbnail or shows the warning
                // icon.
                this.activity.videoCoverPath.add("");
                this.activity.videoThumbnail.add(null);
              }
              catch (IOException localIOException)
              {
                localIOException.printStackTrace();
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
            // Plain videos get a frame thumbnail, cached under the cache dir so later updates
            // decode it from disk instead of the video.
            String thumbnailDir = this.activity.mContext.getCacheDir() + "/vs_VideoThumbnail/";
            File dir = new File(thumbnailDir);
            // mkdir creates only this last level, because the cache dir itself already exists.
            if (!dir.exists()) {
              dir.mkdir();
            }
            // thumbnailDir already ends in "/", so the path holds "//". java.io.File collapses the
            // duplicate separator.
            String thumbnailPath = thumbnailDir + "/vs_" + ((Collection)this.activity.mCollectionList.get(i)).getId();
            if (!new File(thumbnailPath).exists())
            {
              // Kind 1 is MediaStore's MINI_KIND thumbnail size.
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
              // RGB_565 uses half the memory of ARGB_8888 and drops alpha, which a video frame
              // does not need.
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
          // Non-mp4 covers are loaded straight from their path by the adapter. The "" entry only
          // keeps the lists aligned with the rows.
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
      // The UI handler is told to refresh only once covers and thumbnails exist for every row.
      this.activity.mUIhHandler.sendEmptyMessage(0);
    }
  }
  
  /**
   * Status 2004 empties the list before refreshing. 2003 only refreshes.
   */
  public synchronized void onGroupStatusChanged(int taskId, int status, int count, Bundle extras)
  {
    if (status == 2004)
    {
      this.activity.mCollectionList.clear();
      this.activity.mUIhHandler.sendEmptyMessage(0);
    }
    else if (status == 2003)
    {
      this.activity.mUIhHandler.sendEmptyMessage(0);
    }
  }
}
