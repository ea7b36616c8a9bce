/*
 * Builds a fixed-height grid item entirely in code. A full-size cover image sits under a gradient
 * frame, the frame holds two text lines stacked from the bottom, and a context-menu button can be
 * added at the bottom right. The three drawables and the menu frame width are static, loaded by
 * the first constructor call that can, and shared by every later instance. The frame width depends
 * on the orientation at that first call. Callers move the cover between three states: a loading
 * state, a warning icon, and a decoded bitmap. The photo-frame background shows only in the first
 * two.
 */
package com.htc.album.mapview.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.album.mapview.util.ParameterUtil;
import com.htc.albummapview.R;
import com.htc.lib1.cc.widget.HtcImageButton;

public class LocationLayout extends RelativeLayout
{
	// Width of the context menu button frame, computed once from the screen size.
	private static int sContextMenuItemFrameWidth = 0;

	private ImageView mCover;
	private TextView mFirstLineDescription;
	private TextView mSecondLineDescription;
	/**
	 * These Drawable objects are shared across all instances and set directly as backgrounds and
	 * images.
	 */
	private static Drawable sLocationItemBackgroundDrawable;
	private static Drawable sLocationItemCommonFeedDrawable;
	private static Drawable sWarningDrawable;

	public LocationLayout(final Context context,
			              final boolean isContextMenuSupported)
	{
		super(context);
		// Must run before initializeLayout, because the text frame takes
		// sLocationItemCommonFeedDrawable as its background; if it were still null, the frame
		// would get none.
		initializeStaticImages(context);
		if (isContextMenuSupported)
		{
			// Sets the static width before inflateContextMenuButtonFrame reads it inside
			// initializeLayout.
			initializeContextMenuFrameWidth(context);
		}
		initializeLayout(context,
				         isContextMenuSupported);
	}

	private void initializeStaticImages(final Context context)
	{
		// With a null context or null resources the static drawables stay null, and a later
		// constructor with a valid context will load them.
		if (context != null)
		{
			final Resources resources = context.getResources();
			if (resources != null)
			{
				if (sLocationItemBackgroundDrawable == null)
				{
					sLocationItemBackgroundDrawable = resources.getDrawable(R.drawable.common_photo_frame);
				}

				if (sLocationItemCommonFeedDrawable == null)
				{
					sLocationItemCommonFeedDrawable = resources.getDrawable(R.drawable.common_feed_gradient);
				}
				
				if (sWarningDrawable == null)
				{
					sWarningDrawable = resources.getDrawable(R.drawable.icon_default_warning_l);
				}
			}
		}
	}

	private void initializeContextMenuFrameWidth(final Context context)
	{
		if (context != null)
		{
			if (sContextMenuItemFrameWidth == 0)
			{
				final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
				// Portrait uses the screen width and landscape uses heightPixels.
				if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					// Example: a 1080 px wide portrait screen gives (int)(1080 * 0.147) = 158 px.
					sContextMenuItemFrameWidth = (int) (displayMetrics.widthPixels * 0.147);
				}
				else
				{
					sContextMenuItemFrameWidth = (int) (displayMetrics.heightPixels * 0.147);
				}
			}
		}
	}

	/**
	 * Shows the photo frame with an empty cover while a decode is pending. mCover is always
	 * assigned by the constructor before this can be called.
	 */
	public void switchToDefaultLoadingIcon()
	{
		setBackground(sLocationItemBackgroundDrawable);
		mCover.setScaleType(ImageView.ScaleType.CENTER);
		mCover.setImageBitmap(null);
	}
	
	public void switchToCorruptedIcon()
	{
		setBackground(sLocationItemBackgroundDrawable);
		mCover.setScaleType(ImageView.ScaleType.CENTER);
		mCover.setImageDrawable(sWarningDrawable);
	}

	public void setCover(final Bitmap cover)
	{
		// Clears the frame background so it does not show behind a real photo; the other two
		// states set it again.
		setBackground(null);
		mCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mCover.setImageBitmap(cover);
	}

	public void setFirstLineDescription(final String description)
	{
		mFirstLineDescription.setText(description);
	}

	public void setSecondLineDescription(final String description)
	{
		mSecondLineDescription.setText(description);
	}

	private void initializeLayout(final Context context,
				                  final boolean isContextMenuSupported)
	{
		// Despite its name, this creates nothing: it gives this view AbsListView layout params of
		// list item height. That is the same height LocationGridView uses for its 70 percent
		// visibility ratio.
		RelativeLayout parent = inflateRelativeLayout(context,
									                  this);
		ImageView cover = inflateCoverImageView(context);
		RelativeLayout frame = inflateFrameRelativeLayout(context);
		// The second line is created first because the first line is positioned ABOVE it by its
		// generated id.
		TextView secondLineDescription = inflateSecondLineDescription(context);
		TextView firstLineDescription = inflateFirstLineDescription(context,
									                                secondLineDescription.getId());

		// RelativeLayout draws children in the order they are added, so the cover goes in first
		// and the frame and text draw over it.
		parent.addView(cover);
		parent.addView(frame);
		
		frame.addView(secondLineDescription);
		frame.addView(firstLineDescription);

		if (isContextMenuSupported)
		{
			RelativeLayout buttonFrame = inflateContextMenuButtonFrame(context);
			HtcImageButton optionsImageButton = inflateContextMenuButton(context);

			buttonFrame.addView(optionsImageButton);
			frame.addView(buttonFrame);
		}

		mCover = cover;
		mFirstLineDescription = firstLineDescription;
		mSecondLineDescription = secondLineDescription;
	}
	
	private RelativeLayout inflateRelativeLayout(final Context context,
			                                     final RelativeLayout relativeLayout)
	{
		final int itemHeight = ParameterUtil.getListItemHeight(context);
		relativeLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				                                                    itemHeight));
		return relativeLayout;
	}
	
	private ImageView inflateCoverImageView(final Context context)
	{
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
									                              LayoutParams.MATCH_PARENT));
		return imageView;
	}

	private RelativeLayout inflateFrameRelativeLayout(final Context context)
	{
		RelativeLayout relativeLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
																	                LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relativeLayout.setLayoutParams(layoutParams);
		relativeLayout.setBackground(sLocationItemCommonFeedDrawable);
		return relativeLayout;
	}

	private TextView inflateSecondLineDescription(final Context context)
	{
		TextView textView = new TextView(context);
		// A generated, unique id lets the ABOVE rule in inflateFirstLineDescription find this
		// view.
		int secondLineDescriptionViewId = View.generateViewId();
		textView.setId(secondLineDescriptionViewId);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
		                                                              			    LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		textView.setTextAppearance(context,
							       R.style.fixed_info_primary_s);
		// The second line sits margin_m above the bottom edge, and both lines share the margin_l
		// left indent.
		int bottomMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_m);
		int leftMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_l);
		layoutParams.bottomMargin = bottomMargin;
		layoutParams.leftMargin = leftMargin;
		textView.setLayoutParams(layoutParams);
		return textView;
	}

	private TextView inflateFirstLineDescription(final Context context,
			                                     int secondLineAnchorViewId)
	{
		TextView textView = new TextView(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
																			       LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ABOVE,
						     secondLineAnchorViewId);
		textView.setTextAppearance(context,
						           R.style.fixed_darklist_primary_s);
		int leftMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_l);
		layoutParams.leftMargin = leftMargin;
		textView.setLayoutParams(layoutParams);
		return textView;
	}

	private RelativeLayout inflateContextMenuButtonFrame(final Context context)
	{
		RelativeLayout relativeLayout = new RelativeLayout(context);
		// Uses the static width, which the constructor computes before this runs whenever the
		// context menu is supported.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(sContextMenuItemFrameWidth,
																			       LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.bottomMargin = context.getResources().getDimensionPixelOffset(R.dimen.spacing);
		relativeLayout.setLayoutParams(layoutParams);
		return relativeLayout;
	}

	private HtcImageButton inflateContextMenuButton(final Context context)
	{
		HtcImageButton imageButton = new HtcImageButton(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
																		              LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// A focusable child in an AbsListView item keeps the item itself from receiving clicks, so
		// focus is turned off on the button.
		imageButton.setFocusable(false);
		imageButton.setImageResource(R.drawable.icon_btn_more_dark);
		imageButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping the button opens this item's context menu through the standard View
				// context-menu path.
				LocationLayout.this.showContextMenu();
			}
		});
		imageButton.setLayoutParams(layoutParams);
		return imageButton;
	}
}
