/*
 * Plain holder for one item's views, id and checked flag, with no behaviour of its own.
 */
package com.htc.photoenhancer.gif;

import android.widget.ImageView;
import android.widget.TextView;

public class GifViewHolder
{
  GifMultiplyView iconFront;
  ImageView iconImage;
  int id;
  TextView text;
  TextView textSelected;
  boolean isChecked;
  ImageView checkedImage;
  ImageView focusedOverlay;
}
