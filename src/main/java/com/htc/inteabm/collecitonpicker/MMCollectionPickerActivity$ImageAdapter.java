package com.htc.inteabm.collecitonpicker;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.CoverImage;
import com.htc.visual_search.a;
import com.htc.visual_search.c;
import com.htc.visual_search.d;
import com.htc.visual_search.e;
import com.htc.visual_search.h;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Grid adapter whose rows read mCollectionList, videoCoverPath and videoThumbnail at the same
 * position.
 */
public class MMCollectionPickerActivity$ImageAdapter
  extends BaseAdapter
{
  final MMCollectionPickerActivity activity;
  LayoutInflater mInflater = null;
  
  public MMCollectionPickerActivity$ImageAdapter(MMCollectionPickerActivity activity)
  {
    this.activity = activity;
  }
  
  public int getCount()
  {
    // No list yet means no rows.
    if (this.activity.mCollectionList != null) {
      return this.activity.mCollectionList.size();
    }
    return 0;
  }
  
  public Object getItem(int position)
  {
    if ((this.activity.mCollectionList != null) && (position < this.activity.mCollectionList.size())) {
      return this.activity.mCollectionList.get(position);
    }
    return null;
  }
  
  public long getItemId(int position)
  {
    // The id is the position, so ids change whenever the list changes.
    return position;
  }
  
  public View getView(final int position, View convertView, ViewGroup parent)
  {
    Collection collection = (Collection)getItem(position);
    if (collection == null) {
      return null;
    }
    if (this.mInflater == null) {
      // The inflater is looked up once and reused for every row.
      this.mInflater = ((LayoutInflater)this.activity.getApplicationContext().getSystemService("layout_inflater"));
    }
    View view = convertView;
    if (convertView == null) {
      view = this.mInflater.inflate(e.vs_collection_list_item, null);
    }
    final ImageView image = (ImageView)view.findViewById(d.image);
    TextView nameText = (TextView)view.findViewById(d.text);
    TextView countText = (TextView)view.findViewById(d.number);
    nameText.setText(collection.getName());
    nameText.setTextAppearance(this.activity.mContext, h.title_primary_s);
    // The color is set after setTextAppearance because the style would otherwise replace it. -1 is
    // opaque white.
    nameText.setTextColor(-1);
    // Shown as, for example, "(12)".
    countText.setText("(" + String.valueOf(collection.getTotalCount()) + ")");
    countText.setTextAppearance(this.activity.mContext, h.source_label_m);
    countText.setTextColor(-1);
    CoverImage cover = collection.getCover();
    // A collection without a cover keeps "", which does not end in ".mp4", so it goes through the
    // image loader.
    String coverUri = "";
    if (cover != null) {
      coverUri = "file://" + cover.getDataPath();
    }
    // Non-mp4 covers load directly. If loading fails, the row falls back to any cached video
    // thumbnail.
    if (!coverUri.toLowerCase().endsWith(".mp4"))
    {
      this.activity.imageLoader.displayImage(coverUri, image, this.activity.options, new SimpleImageLoadingListener()
      {
        public void onLoadingComplete(String imageUri, View loadedView, Bitmap loadedImage)
        {
          image.setScaleType(ImageView.ScaleType.CENTER_CROP);
          Animation fadeIn = AnimationUtils.loadAnimation(activity.mContext, a.vs_fade_in);
          image.setAnimation(fadeIn);
          fadeIn.start();
        }
        
        public void onLoadingFailed(String imageUri, View loadedView, FailReason failReason)
        {
          Bitmap thumbnail = null;
          // The thumbnail list is filled only after the final page, so position may be past its
          // end.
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
      if (!((String)this.activity.videoCoverPath.get(position)).equals(""))
      {
        this.activity.imageLoader.displayImage("file://" + (String)this.activity.videoCoverPath.get(position), image, this.activity.options, new SimpleImageLoadingListener()
        {
          public void onLoadingComplete(String imageUri, View loadedView, Bitmap loadedImage)
          {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Animation fadeIn = AnimationUtils.loadAnimation(activity.mContext, a.vs_fade_in);
            image.setAnimation(fadeIn);
            fadeIn.start();
          }
          
          public void onLoadingFailed(String imageUri, View loadedView, FailReason failReason)
          {
            // Both lists get one entry for each collection, in step with each other.
            Bitmap thumbnail = (Bitmap)activity.videoThumbnail.get(position);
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
          // CENTER keeps the warning icon at its own size instead of cropping it.
          image.setScaleType(ImageView.ScaleType.CENTER);
          image.setImageResource(c.icon_default_warning_l);
        }
      }
    }
    return view;
  }
}
