package com.htc.album.TabPluginDLNA;

import android.content.Context;

import com.htc.opensense2.widget.IndicatorImage;
import com.htc.opensense2.widget.SimpleGridLayout;

/**
 * Grid cell of a media server's directory: the medium's thumbnail once it is fetched.
 */
public class DLNAGridViewItem2D extends SimpleGridLayout<IndicatorImage> {
    public DLNAGridViewItem2D(Context context) {
        super(context);
    }

    @Override
    public IndicatorImage createIndicatorImage(Context context) {
        return new IndicatorImage(context);
    }
}
