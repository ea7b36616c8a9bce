/*
 * A timeline list row for video highlights. It adds an edit button pinned to the row's
 * bottom-right corner and, when the debug view feature is on, an index label at the top-left. The
 * button shares the row's click listener, so both reach one handler, which receives the clicked
 * view. Button width and height are computed once in initial and reused in onLayout to place it.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustHtcStyleable;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.ListViewItem;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.util.GalleryMedia;

public class TimelineVideoHighlightsItem extends ListViewItem {
    private TimelineZoeEditorButton mZoeEditorButton = null;

    private int mZoeEditorWidth = 0;
    private int mZoeEditorHeight = 0;

    private TextView mDebugIndex = null;

    public TimelineVideoHighlightsItem(Context context) {
        super(context);
        if ( mUpperLayout != null ) {
            mUpperLayout.enableFooterShadow(true);
        }
        initial(context);
    }

    private void initial(Context context) {
        // modify related content description
        setContentDescription(context.getString(R.string.gallery_accessibility_description_button));

        mZoeEditorButton = new TimelineZoeEditorButton(context);
        mZoeEditorButton.setIconResource(R.drawable.icon_btn_edit_dark);
        // Width comes from the thumbnail button constant and height from the action bar size, so
        // the button matches the action bar height.
        mZoeEditorWidth = LayoutConstants.getThumbnailZeroButtonWidth(context);
        mZoeEditorHeight = CustHtcStyleable.getIntegerActionBarSize(context, 0);
        final ViewGroup.LayoutParams zoeEditorParam = new ViewGroup.LayoutParams(mZoeEditorWidth, mZoeEditorHeight);
        addView(mZoeEditorButton, zoeEditorParam);

        // add index view when debug
        if (CustFeatureItem.enableDebugView()) {
            mDebugIndex = new TextView(getContext());
            mDebugIndex.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
            mDebugIndex.setTextAppearance(getContext(), R.style.fixed_list_secondary_xxs);
            mDebugIndex.setTextColor(getContext().getResources().getColor(android.R.color.black));
            addView(mDebugIndex);
        }
    }

    @Override
    public int viewIdentity() {
        return 3;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);

        // mZoeEditorButton is only created in initial, which runs after the superclass
        // constructor, so a call made before then must skip it.
        if (mZoeEditorButton != null) {
            mZoeEditorButton.setOnClickListener(l);
        }
    }

    @Override
    public void bindMedia(Context context, int index, GalleryMedia gMedia, GalleryBitmapDrawable thumbnail) {
        super.bindMedia(context, index, gMedia, thumbnail);

        if (mDebugIndex != null) {
            // Refreshed on every bind so a recycled row shows its current index.
            mDebugIndex.setText(Integer.toString(index));
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mDebugIndex != null) {
            // A spec of 0 is UNSPECIFIED, so the label takes its natural text size; it is then
            // placed at the row's origin.
            mDebugIndex.measure(0, 0);
            mDebugIndex.layout(0, 0, mDebugIndex.getMeasuredWidth(), mDebugIndex.getMeasuredHeight());
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The button is repositioned only when the row's bounds change; coordinates are relative
        // to the row, so for a 720x400 row and a 120x100 button it spans (600,300) to (720,400).
        if (changed && mZoeEditorButton != null) {
            final int h = bottom - top;
            final int w = right - left;

            mZoeEditorButton.layout(w - mZoeEditorWidth, h - mZoeEditorHeight, w, h);
        }
    }
}
