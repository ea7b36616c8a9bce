/*
 * Base list item view that shows a media bitmap with a full-size upper overlay layout and, for
 * corrupted cover media, a centred warning icon. bindMedia and onBitmapUpdate set the drawable and
 * the corrupt flag, onDraw paints the icon when the flag is set, and reset clears it. The overlay
 * is created in the constructor and sized to the item in onMeasure and onLayout.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.widget.IndicatorImage;
import com.htc.opensense2.widget.ListItemUpperLayout;
import com.htc.opensense2.widget.SimpleImageLayout;

public abstract class ListViewItem extends SimpleImageLayout<IndicatorImage>{
	
	/**
	 * Shared by all items; it is decoded once, on the first init that gets a non-null context.
	 */
	private static android.graphics.Bitmap mBmpFileCorrupt = null;
	
	/**
	 * Taken from CoverMedia.isCorrupted on bind or update, and cleared by reset.
	 */
	private boolean mIsFileCorrupt = false;

    protected ListItemUpperLayout mUpperLayout = null;


	public ListViewItem(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// With a null context, neither the icon nor the upper layout is created, which is why
		// later code null-checks mUpperLayout.
		if(context == null) {
			Log.w("ListViewItem", "[ListViewItem][init] : Context null");
			return;
		}
		
		if(mBmpFileCorrupt == null) {
			mBmpFileCorrupt = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_default_warning_l);
		}
		
		mUpperLayout = new ListItemUpperLayout(context);
		this.addView(mUpperLayout);
	}

	@Override
	protected boolean requestCustomLayer() {
		return true;
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(canvas == null) {
			return;
		}
		if(mIsFileCorrupt) {
			drawIconInTheCenter(canvas, mBmpFileCorrupt);
		}
		
		
	}
	
	private void drawIconInTheCenter(Canvas canvas, Bitmap bitmapIcon) {
		if(canvas == null || bitmapIcon == null) {
			return;
		}
		// Integer division happens before the float conversion; for example a 200 px item with a
		// 75 px icon gives (200 - 75) / 2 = 62.
		float x = (getWidth() - bitmapIcon.getWidth())/2;
		float y = (getHeight() - bitmapIcon.getHeight())/2;
		canvas.drawBitmap(bitmapIcon, x, y, null);
	}
	
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The overlay is measured to exactly the size the parent offered this item.
		if(mUpperLayout != null) {
			mUpperLayout.measure(
					MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY) 
					);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The overlay is laid out again only when the item's bounds change.
		if(changed) {
			
			int height = bottom - top;
			int width = right - left;
			
			if(mUpperLayout != null) {
				mUpperLayout.layout(0, 0, width, height);
			}
			
		}
	}
	
	@Override
	public void onBitmapUpdate(GalleryMedia media,
			GalleryBitmapDrawable drawable) {
		// Media that is not a CoverMedia leaves the previous corrupt flag in place.
		if(media instanceof CoverMedia) {
			CoverMedia coverMedia = (CoverMedia) media;
			mIsFileCorrupt = coverMedia.isCorrupted();
		}
		setGalleryBitmapDrawable(drawable, true);
		invalidate();
	}

	@Override
	public void bindMedia(Context context, int index, GalleryMedia media,
			GalleryBitmapDrawable drawable) {
		// Only CoverMedia is bound here; for other media the drawable and visibility are left
		// unchanged.
		if(media instanceof CoverMedia) {
			CoverMedia coverMedia = (CoverMedia) media;
			mIsFileCorrupt = coverMedia.isCorrupted();
 			setGalleryBitmapDrawable(drawable, true);
			if(getVisibility() != View.VISIBLE) {
				setVisibility(View.VISIBLE);
			}
			
		}
	}

	@Override
	public void reset() {
		super.reset();
		if(mUpperLayout != null) {
			mUpperLayout.reset();
		}
		mIsFileCorrupt = false;
	}
	
	@Override
    public void removeFromParent() {
        // Removes the last-screen image and playback texture views from the custom layer that
        // requestCustomLayer enables.
        ViewGroup playbackLayer = super.getCustomLayer();

        if (playbackLayer != null) {
            View view = playbackLayer.findViewById(R.id.image_last_screen);
            if (view != null) {
            	playbackLayer.removeView(view);
            }
            
            view = playbackLayer.findViewById(R.id.playback_texture_view);
            if (view != null) {
            	playbackLayer.removeView(view);
            }
        }
    }

	@Override
	public IndicatorImage createIndicatorImage(Context context) {
		// No indicator image is created for list items.
		return null;
	}
}
