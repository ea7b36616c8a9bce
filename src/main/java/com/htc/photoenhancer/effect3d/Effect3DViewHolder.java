/*
 * Groups the views and id of one effect entry in package-visible fields, with no behavior of its
 * own.
 */
package com.htc.photoenhancer.effect3d;

import android.widget.ImageView;
import android.widget.TextView;

public class Effect3DViewHolder {
	MultiplyView iconFront;
	ImageView iconImage;
	TextView text;
	TextView textSelected;
	int id;
	ImageView focusedOverlay;
}
