/*
 * Builds an action-bar title from an icon item and a text block, both created in init, then
 * forwards icon, text, click listener and enabled state to those two children. The icon item
 * starts non-clickable and non-focusable, and setEnabled switches its clickability together with
 * this layout's. Disabling dims the text to 20% opacity instead of hiding it.
 */
package com.htc.photoenhancer.effect3d;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;

public class Effect3DActionBarTitleView extends LinearLayout
{
  public Effect3DActionBarTitleView(Context context)
  {
    super(context);
    init();
  }

  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    setClickable(enabled);
    this.mItem.setEnabled(enabled);
    this.mItem.setClickable(enabled);
    if (enabled)
      this.mText.setAlpha(1.0F);
    else
      this.mText.setAlpha(0.2F);
  }

  public void setIconAndText(int iconResId, int textResId)
  {
    this.mItem.setIcon(iconResId);
    this.mText.setPrimaryText(textResId);
  }

  /**
   * The listener is attached to the icon item, not to this layout.
   */
  public void setOnClickListener(View.OnClickListener listener)
  {
    this.mItem.setOnClickListener(listener);
  }

  public void setSecondaryText(String text)
  {
    this.mText.setSecondaryText(text);
  }

  private void init()
  {
    setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
    this.mItem = new ActionBarItemView(getContext());
    this.mItem.setClickable(false);
    this.mItem.setFocusable(false);
    this.mText = new ActionBarText(getContext());
    // 8 is View.GONE, so the secondary line takes no space; setSecondaryText changes only the
    // text, never this visibility.
    this.mText.setSecondaryVisibility(8);
    addView(this.mItem);
    addView(this.mText);
  }

  private ActionBarItemView mItem;
  private ActionBarText mText;
}
