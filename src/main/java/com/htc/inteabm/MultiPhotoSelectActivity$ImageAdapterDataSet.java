package com.htc.inteabm;

import android.widget.ImageView;

import com.htc.lib1.cc.widget.HtcCheckBox;

/**
 * View holder cached in a row's tag. m_szPath is the last path bound and is null until the first
 * bind.
 */
class MultiPhotoSelectActivity$ImageAdapterDataSet
{
  protected HtcCheckBox m_oColo = null;
  protected ImageView m_oImg = null;
  protected String m_szPath = null;

  protected MultiPhotoSelectActivity$ImageAdapterDataSet(ImageView imageView, HtcCheckBox checkBox)
  {
    this.m_oImg = imageView;
    this.m_oColo = checkBox;
    this.m_szPath = null;
  }
}
