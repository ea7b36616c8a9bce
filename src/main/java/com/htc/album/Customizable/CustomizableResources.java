package com.htc.album.Customizable;

import com.htc.album.R;

/**
 * Resources that a customization may swap.
 */
public class CustomizableResources {
    /** The play mark drawn over paused video and GIF frames. */
    public static int getVideoIndicatorResId() {
        return R.drawable.gallery_video_indicator;
    }
}
