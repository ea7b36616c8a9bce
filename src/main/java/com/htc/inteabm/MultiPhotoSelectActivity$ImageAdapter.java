package com.htc.inteabm;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.htc.inteabm.learner.PickLabel;
import com.htc.inteabm.mservice.BKMediaService;
import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.visual_search.c;
import com.htc.visual_search.d;
import com.htc.visual_search.e;
import com.htc.visual_search.g;

import java.util.ArrayList;

/**
 * Grid adapter over PickLabel samples. Positions below AllPositiveLabels.size(), and position 0 on
 * the first run, are locked as positive. mSparseBooleanArray keeps the user's toggles for the
 * rest, keyed by adapter position.
 */
public class MultiPhotoSelectActivity$ImageAdapter extends BaseAdapter
  implements AdapterView.OnItemClickListener
{
  final MultiPhotoSelectActivity this$0;
  Context mContext;
  LayoutInflater mInflater;
  ArrayList mSampleList;
  SparseBooleanArray mSparseBooleanArray;

  public MultiPhotoSelectActivity$ImageAdapter(MultiPhotoSelectActivity activity, Context context, ArrayList sampleList)
  {
    this.this$0 = activity;
    this.mContext = context;
    this.mInflater = LayoutInflater.from(this.mContext);
    this.mSparseBooleanArray = new SparseBooleanArray();
    // Copies the list, so later changes to the caller's list do not alter the grid.
    this.mSampleList = new ArrayList();
    this.mSampleList.addAll(sampleList);
  }

  public int getCount()
  {
    return this.mSampleList.size();
  }

  public Object getItem(int position)
  {
    return null;
  }

  public long getItemId(int position)
  {
    return position;
  }

  /**
   * Splits every sample by its flag, and unset positions count as negative. The three lists are
   * appended to, not cleared.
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
   * Counts set flags only within the current list size. Flags at higher positions are ignored.
   */
  public int getPosConunt()
  {
    int count = 0;
    for (int j = 0; j < this.mSampleList.size(); j++)
      if (this.mSparseBooleanArray.get(j))
        count++;
    return count;
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    // -1 means no sample at this position, which leaves path empty.
    int listPosition = -1;
    View view = convertView;
    String path = "";
    if (view == null)
      view = this.mInflater.inflate(e.vs_row_multiphoto_item, null);
    if (position < this.mSampleList.size())
      listPosition = ((PickLabel)this.mSampleList.get(position)).List_postion;
    if (listPosition >= 0)
      path = "file://" + this.this$0.getFullPathById(listPosition);
    MultiPhotoSelectActivity$ImageAdapterDataSet dataSet;
    // Reuses the holder cached on a recycled row instead of looking the views up again.
    Object tag = view.getTag();
    if ((tag != null) && ((tag instanceof MultiPhotoSelectActivity$ImageAdapterDataSet)))
      dataSet = (MultiPhotoSelectActivity$ImageAdapterDataSet)MultiPhotoSelectActivity$ImageAdapterDataSet.class.cast(tag);
    else
      dataSet = new MultiPhotoSelectActivity$ImageAdapterDataSet((ImageView)view.findViewById(d.imageView1), (HtcCheckBox)view.findViewById(d.checkBox1));
    // Indicator order is Zoe, then burst, then panorama. INVISIBLE (4) hides the icon but keeps
    // its space in the row.
    ImageView indicatorView = (ImageView)view.findViewById(d.zoe);
    // On the first run the first item always carries the Zoe indicator on Zoe devices
    if (((BKMediaService.IsZoe()) || (BKMediaService.IsZoeV1())) && (position == 0) && (this.this$0.mRun_num == 0))
    {
      indicatorView.setImageResource(c.icon_indicator_zoe_l);
      indicatorView.setVisibility(0);
    }
    else if ((listPosition >= 0) && (this.this$0.Zoelist.contains(MultiPhotoSelectActivity.All_image_ID.get(listPosition))))
    {
      indicatorView.setImageResource(c.icon_indicator_zoe_l);
      indicatorView.setVisibility(0);
    }
    else if ((listPosition >= 0) && (this.this$0.Burstlist.contains(MultiPhotoSelectActivity.All_image_ID.get(listPosition))))
    {
      indicatorView.setImageResource(c.icon_indicator_burst_shot_l);
      indicatorView.setVisibility(0);
    }
    else if ((listPosition >= 0) && (this.this$0.Panoramalist.contains(MultiPhotoSelectActivity.All_image_ID.get(listPosition))))
    {
      indicatorView.setImageResource(c.icon_indicator_panorama_plus_l);
      indicatorView.setVisibility(0);
    }
    else
    {
      indicatorView.setVisibility(4);
    }
    // Skips loading when this view already shows the same path, avoiding repeated loads for an
    // unchanged row.
    if ((path == null) || (!path.equals(dataSet.m_szPath)))
    {
      ImageView imageView = dataSet.m_oImg;
      this.this$0.imageLoader.displayImage(path, dataSet.m_oImg, this.this$0.options, new MultiPhotoSelectActivity$ImageAdapter$1(this, imageView));
    }
    dataSet.m_oColo.setOnClickListener(new MultiPhotoSelectActivity$ImageAdapter$2(this, position));
    if (dataSet.m_oColo != null)
    {
      if (((position == 0) && (this.this$0.mRun_num == 0)) || (position < this.this$0.AllPositiveLabels.size()))
      {
        // Locked items show at alpha 204 of 255 (80%), with a checked, disabled box.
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
    // Stored so the next bind of this view can skip an unchanged image.
    dataSet.m_szPath = path;
    view.setTag(dataSet);
    return view;
  }

  /**
   * Takes the new list only if it holds an element missing from the current one, and returns
   * whether it did. A subset or reordering is ignored. Null or empty input empties the list. Flags
   * in mSparseBooleanArray stay as they were.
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
   * Writes only when the flag differs, so setting false on an unset position adds no entry.
   */
  final void setPostionPositive(int position, boolean positive)
  {
    if (this.mSparseBooleanArray.get(position) != positive)
      this.mSparseBooleanArray.put(position, positive);
  }

  /**
   * Toggles unlocked positions only, then sets the button to the earlier selections plus the
   * current checks. For example, 3 earlier plus 2 here shows 5.
   */
  public void onItemClick(AdapterView parent, View view, int position, long id)
  {
    if ((position != 0) || (this.this$0.mRun_num != 0))
    {
      if (position >= this.this$0.AllPositiveLabels.size())
      {
        this.mSparseBooleanArray.put(position, !this.mSparseBooleanArray.get(position));
        notifyDataSetChanged();
      }
      this.this$0.m_oBtnSave.setText(this.this$0.getString(g.button_finish, new Object[] { Integer.valueOf(this.this$0.mAllPositiveSelection.size() + getPosConunt()) }));
    }
  }
}
