package com.htc.imagematch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image view of the visual search; what it shows is told by a ResourceInfo's path. */
public class EnhancedImageView extends ImageView {

    /** Where an image comes from: the file path of the photo. */
    public interface ResourceInfo {
        String getResourcePath();
    }

    public EnhancedImageView(Context context) {
        super(context);
    }

    public EnhancedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
