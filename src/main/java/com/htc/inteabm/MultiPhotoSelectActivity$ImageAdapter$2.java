package com.htc.inteabm;

import android.view.View;

import com.htc.visual_search.g;

class MultiPhotoSelectActivity$ImageAdapter$2
  implements View.OnClickListener
{
  final MultiPhotoSelectActivity$ImageAdapter this$1;
  final int position;

  MultiPhotoSelectActivity$ImageAdapter$2(MultiPhotoSelectActivity$ImageAdapter adapter, int position)
  {
    this.this$1 = adapter;
    this.position = position;
  }

  /**
   * Same toggle as onItemClick, for taps on the checkbox itself. The first item on run zero and
   * the already positive prefix stay fixed, but the button count still refreshes.
   */
  public void onClick(View view)
  {
    if ((this.position != 0) || (this.this$1.this$0.mRun_num != 0))
    {
      if (this.position >= this.this$1.this$0.AllPositiveLabels.size())
      {
        this.this$1.mSparseBooleanArray.put(this.position, !this.this$1.mSparseBooleanArray.get(this.position));
        this.this$1.notifyDataSetChanged();
      }
      this.this$1.this$0.m_oBtnSave.setText(this.this$1.this$0.getString(g.button_finish, new Object[] { Integer.valueOf(this.this$1.this$0.mAllPositiveSelection.size() + this.this$1.getPosConunt()) }));
    }
  }
}
