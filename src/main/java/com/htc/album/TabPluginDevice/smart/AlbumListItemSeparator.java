/*
 * A list separator row that shows one line of text: the display name of the media bound to it,
 * with no thumbnail. Its height comes from the separator dimension less twice the grid spacing.
 * Its bitmap-release and parent-removal callbacks do nothing.
 */
package com.htc.album.TabPluginDevice.smart;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.b;
import com.htc.album.i;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.widget2d.a.e;

public class AlbumListItemSeparator extends RelativeLayout implements e
{
    /**
     * Stays null if the context was null at construction; every method checks it before use.
     */
    private TextView mLeftText = null;

    public AlbumListItemSeparator(Context context)
    {
        super(context);
        initialize();
    }

    private void initialize()
    {
        Context context = getContext();
        if (context != null)
        {
            // The same M1 margin is used on the left and right of the text.
            int left = LayoutConstants.getDimenM1(context);
            int right = left;
            int gridSpacing = LayoutConstants.getCommonGridSpacing(context);
            RelativeLayout.LayoutParams layoutParams0 = null;
            layoutParams0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams0.leftMargin = left;
            layoutParams0.rightMargin = right;
            
            mLeftText = new TextView(context);
            mLeftText.setSingleLine();
            mLeftText.setTextAppearance(context, i.fixed_separator_primary_m);
            addView(mLeftText, layoutParams0);

            // E.g. a separator dimension of 60 pixels and a grid spacing of 8 give a row height of
            // 44.
            int height = context.getResources().getDimensionPixelSize(b.gallery_height_of_separator) - gridSpacing * 2;
            this.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
            this.setGravity(Gravity.CENTER_VERTICAL);
        }
    }

    @Override
    public void bindMedia(Context context, int position, GalleryMedia galleryMedia,
            GalleryBitmapDrawable shareDrawable)
    {
        if (mLeftText != null && galleryMedia != null) {
            // Null media leaves the previous text in place; only reset clears it.
            mLeftText.setText(galleryMedia.getDisplayName());
        }
    }

    @Override
    public void reset()
    {
        if (mLeftText != null) {
            mLeftText.setText(null);
        }
    }

    @Override
    public void removeFromParent()
    {
        
    }

    @Override
    public View getMainView()
    {
        return this;
    }

    @Override
    public int viewIdentity()
    {
        return 2;
    }

    @Override
    public void onBitmapReleased() {
    }
}
