/*
 * A list cell that draws a cover thumbnail stretched to its bounds, with an upper layout for the
 * title and a type indicator and a press selector drawn over the children. The mode fixed at
 * construction decides the parts: every mode but 2 gets the upper layout, click handling and
 * selector, and mode 0 also gets a context-menu button and long-click handling. bindMedia and
 * onBitmapUpdate hand it a GalleryBitmapDrawable and a corrupt flag. onDraw then draws the bitmap,
 * or else the background plus a corrupt icon. Clicks report the stored position to the scene, and
 * reset or bitmap release drop the drawable.
 */
package com.htc.album.TabPluginDevice.smart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustHtcStyleable;
import com.htc.album.c;
import com.htc.album.d;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.lib1.cc.widget.HtcImageButton;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ListItemUtil;
import com.htc.opensense2.widget.ListItemUpperLayout;
import com.htc.opensense2.widget.SimpleImageLayout;
import com.htc.sunny2.frameworks.base.interfaces.aj;
import com.htc.sunny2.widget2d.gridview.ResForThumbnail;
import com.htc.sunny2.widget2d.listview.ListViewBase;

public class ListViewItem extends SimpleImageLayout implements View.OnClickListener,
        View.OnLongClickListener
{
    private static final String TAG = "ListViewItem";

    /**
     * Corrupt-file icon decoded once, by the first item built with a context, and then shared by
     * all items.
     */
    private static Bitmap mBmpFileCorrupt = null;

    /**
     * Index in the whole list, set through setPosition and sent with clicks and context-menu
     * requests.
     */
    private int mPosition = 0;
    private int mMode = 0;
    private aj mScene = null;
    private Context mContext = null;
    private Drawable mDrawableSelector = null;
    private HtcImageButton mContextMenuImage = null;
    private int mMenuWidth = 0;
    private int mMenuHeight = 0;

    private GalleryBitmapDrawable mDrawable = null;
    private Drawable mDrawableBackground = null;
    /**
     * Destination rectangle for the thumbnail, set to the item's bounds in onLayout; the bitmap is
     * scaled into it.
     */
    private Rect mRect = new Rect();
    /**
     * Makes onDraw add the corrupt icon, and only while there is no usable drawable.
     */
    private boolean mIsFileCorrupt = false;
    
    protected ListItemUpperLayout mUpperLayout = null; 

    public ListViewItem(Context context, int mode)
    {
        super(context, true);

        mContext = context;
        mMode = mode;
        init(context);
    }

    protected void init(Context context)
    {
        // A ViewGroup skips onDraw by default, which would leave the thumbnail and background
        // undrawn.
        setWillNotDraw(false);

        if (context == null) {
            Log.w(TAG, "[ListViewItem][init] : Context null");
        } else {
            if (mBmpFileCorrupt == null) {
                mBmpFileCorrupt = BitmapFactory.decodeResource(context.getResources(),
                        ResForThumbnail.indicatorCorruptImageLargeForFeed());
            }

            // mode 2: separator item, no upper layout or selector
            if (2 != mMode)
            {
                mUpperLayout = new ListItemUpperLayout(context);
                this.addView(mUpperLayout);

                this.setFocusable(true);
                this.setOnClickListener(this);

                // grid view: press/selected state
                mDrawableSelector = CustHtcStyleable.getDrawableGridViewSelector(context);
            }

            // mode 0: item with a context menu button
            if (mMode == 0)
            {
                this.setOnLongClickListener(this);
                Drawable image = context.getResources().getDrawable(c.icon_btn_more_dark);
                if (image != null) {
                    // The menu button is sized to the icon's minimum size; a missing icon leaves
                    // it 0 by 0.
                    mMenuWidth = image.getMinimumWidth();
                    mMenuHeight = image.getMinimumHeight();
                }
                ViewGroup.LayoutParams menuParams = new ViewGroup.LayoutParams(mMenuWidth,
                        mMenuHeight);
                mContextMenuImage = new HtcImageButton(context);
                mContextMenuImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view)
                    {
                        launchContextMenu();
                    }
                });
                mContextMenuImage.setIconDrawable(image);
                mContextMenuImage.setFocusable(false);
                this.addView(mContextMenuImage, menuParams);
            }

            // grid view: background
            mDrawableBackground = context.getResources().getDrawable(com.htc.album.Customizable.c.D());
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (canvas != null)
        {
            // A drawable that is missing or reports corruption falls back to the background; the
            // corrupt icon is added only when the bound cover was marked corrupt.
            if (mDrawable == null || mDrawable.isCorrupt())
            {
                if (mDrawableBackground != null) {
                    mDrawableBackground.draw(canvas);
                }

                if (mIsFileCorrupt)
                {
                    drawIconInTheCenter(canvas, mBmpFileCorrupt);
                }
            } else
            {
                Bitmap bmp = mDrawable.getBitmap();
                // A null or recycled bitmap is skipped, so only the children and selector are
                // drawn.
                if (bmp != null && !bmp.isRecycled())
                {
                    canvas.drawBitmap(bmp, null, mRect, null);
                }
            }
        }
    }

    private void drawIconInTheCenter(Canvas canvas, Bitmap icon)
    {
        if (canvas != null && icon != null)
        {
            int viewW = this.getWidth();
            int viewH = this.getHeight();
            // E.g. a 200x160 view and a 64x64 icon give l = 68 and t = 48; an icon larger than the
            // view gets negative offsets and is clipped.
            int l = (viewW - icon.getWidth()) / 2;
            int t = (viewH - icon.getHeight()) / 2;

            canvas.drawBitmap(icon, l, t, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The upper layout is then forced to exactly the item's size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        if (mUpperLayout != null)
        {
            mUpperLayout.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
                );
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // Child positions and drawable bounds are recomputed only when the size or position
        // changed; otherwise the previous ones stand.
        if (changed)
        {
            int h = bottom - top;
            int w = right - left;

            if (mUpperLayout != null)
            {
                mUpperLayout.layout(0, 0, w, h);
            }

            if (mContextMenuImage != null)
            {
                // ListItemUtil derives the button's rectangle from the item and icon sizes; a null
                // result leaves the button where it was.
                Rect rm = ListItemUtil.getContextMenuRect(mContext, w, h, mMenuWidth, mMenuHeight);
                if (rm != null)
                {
                    mContextMenuImage.layout(rm.left, rm.top, rm.right, rm.bottom);
                }
            }

            if (mDrawableBackground != null)
            {
                mDrawableBackground.setBounds(0, 0, w, h);
            }

            if (mDrawableSelector != null)
            {
                mDrawableSelector.setBounds(0, 0, w, h);
            }

            // update the bitmap drawing rect
            mRect.set(0, 0, w, h);
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        // Lets the selector follow the pressed and focused state, and redraws so the change shows.
        if (mDrawableSelector != null && mDrawableSelector.isStateful())
        {
            mDrawableSelector.setState(this.getDrawableState());
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Drawn after the children, so the selector lies over the upper layout.
        super.dispatchDraw(canvas);

        if (mDrawableSelector != null)
        {
            mDrawableSelector.draw(canvas);
        }
    }

    protected void setGalleryBitmapDrawable(GalleryBitmapDrawable drawable)
    {
        // Passing the held drawable again changes nothing; otherwise the new drawable is marked
        // bound before the old one is marked unbound, so a drawable's bound flag is set while this
        // item holds it.
        if (mDrawable != drawable)
        {
            if (drawable != null) {
                drawable.setBound(true);
            }
            GalleryBitmapDrawable tmp = mDrawable;
            mDrawable = drawable;
            if (tmp != null) {
                tmp.setBound(false);
            }
        }
    }

    public void setPosition(int position)
    {
        mPosition = position;
    }

    public void setSunnySceneReference(aj scene)
    {
        mScene = scene;
    }

    @Override
    public void onClick(View v)
    {
        if (Constants.DEBUG) {
            Log.d2(TAG, "[ListViewItem][onClick] : ", mPosition);
        }

        if (mScene != null) {
            // Posts only when a scene is set; message 5020 carries the list position as its first
            // argument.
            mScene.onPostMessage(5020, mPosition, 0);
        }
    }

    @Override
    public boolean onLongClick(View v)
    {
        return this.launchContextMenu();
    }

    /**
     * Shared by the long-click handler and the menu button; it returns true even with no scene or
     * parent, so a long click is always consumed.
     */
    final boolean launchContextMenu()
    {
        if (mScene != null)
        {
            if (Constants.DEBUG) {
                Log.d2(TAG, "[ListViewItem][launchContextMenu] : ", mPosition);
            }

            // (1) store the position to mScene
            Object scene = mScene.getMainView();
            // The position is stored on the scene's main view before the menu is shown, and only
            // when that view is a ListViewBase.
            if (scene instanceof ListViewBase)
            {
                ((ListViewBase) scene).setContextMenuPosition(mPosition);
            }

            // (2) launch context-menu
            ViewParent parent = this.getParent();
            // The menu is shown only while the item is attached to a parent.
            if (parent != null)
            {
                this.showContextMenu();
            }
        }
        return true;
    }

    protected String getSecondaryText(CoverMedia cover)
    {
        // Returns null, so the upper layout gets no secondary text unless this method is
        // overridden.
        String text = null;
        return text;
    }
    
    public void onBitmapUpdate(GalleryMedia galleryMedia, GalleryBitmapDrawable shareDrawable)
    {
        // The corrupt flag changes only for cover media; for other media the earlier value stays.
        if (galleryMedia instanceof CoverMedia) {
            mIsFileCorrupt = ((CoverMedia) galleryMedia).isCorrupted();
        }

        this.setGalleryBitmapDrawable(shareDrawable);

        invalidate();
    }

    @Override
    public void bindMedia(Context context, int position, GalleryMedia galleryMedia,
            GalleryBitmapDrawable drawable)
    {
        super.bindMedia(context, position, galleryMedia, drawable);

        // Only cover media with a context get the thumbnail, title, type and visibility; other
        // media get just the inherited binding.
        if (context != null && galleryMedia instanceof CoverMedia)
        {
            CoverMedia cover = (CoverMedia) galleryMedia;
            // track whether the cover file is corrupt
            mIsFileCorrupt = cover.isCorrupted();

            // (1) Set drawable(thumbnail)
            this.setGalleryBitmapDrawable(drawable);

            // (2) Set upper: Title + secondaryText
            if (2 != mMode && mUpperLayout != null && cover.getCollection() != null)
            {
                mUpperLayout.setText(cover.getCollection().getDisplayName(), getSecondaryText(cover));

                // (3) Set type
                if (2 == cover.getCollection().getSourceType() ||
                    4 == cover.getCollection().getSourceType()){
                    mUpperLayout.setType(1);    
                } else {
                    mUpperLayout.setType(0);
                }
            }

            // (4) Set visibility
            if (this.getVisibility() != View.VISIBLE)
            {
                this.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void reset()
    {
        super.reset();
        // Clearing the drawable also marks it unbound, so the item draws its background until new
        // media is bound.
        setGalleryBitmapDrawable(null);
        if (mUpperLayout != null) {
            mUpperLayout.reset();
        }

        // reset to invalid state
        mIsFileCorrupt = false;
    }

    @Override
    public void removeFromParent()
    {
        super.removeFromParent();

        // Removes the last-screen image and the video playback view from the custom layer when
        // they are present.
        ViewGroup layer = super.getCustomLayer();
        if (layer != null)
        {
            // last screen
            View lastScreen = layer.findViewById(d.image_last_screen);
            if (lastScreen != null)
            {
                layer.removeView(lastScreen);
            }

            // play back video
            View video = layer.findViewById(d.playback_texture_view);
            if (video != null)
            {
                layer.removeView(video);
            }
        }
    }

    @Override
    public void onBitmapReleased() {
        super.onBitmapReleased();
        // Drops the drawable, so onDraw falls back to the background and, if the flag is set, the
        // corrupt icon.
        this.setGalleryBitmapDrawable(null);
    }

}
