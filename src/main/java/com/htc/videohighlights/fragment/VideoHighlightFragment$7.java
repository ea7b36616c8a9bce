/*
 * Handler-run task that loads the default cover. It reads event value 5 from the current
 * FragmentInput as a cover image, then starts an async thumbnail task for that image's path, sized
 * to the highlight view's current width and height, with the fragment as the task's second
 * argument.
 */
package com.htc.videohighlights.fragment;

import android.os.Bundle;
import android.util.Log;

import com.htc.videohighlight.mediacollection.VideoHighlightCoverImage;
import com.htc.videohighlights.util.GetCoverThumbnailByPathAsyncTask;
import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

import java.util.logging.Level;

class VideoHighlightFragment$7 extends SafeRunnable {
    final VideoHighlightFragment fragment;

    VideoHighlightFragment$7(VideoHighlightFragment fragment, b fragmentStatus) {
        super(fragmentStatus);
        this.fragment = fragment;
    }

    public void execute() {
        // Any failure, including a value of another type, is logged and ignored; a null value
        // simply skips the load.
        try {
            VideoHighlightCoverImage cover_img = (VideoHighlightCoverImage) FragmentInput.getCurrent().getEventValue(5);
            if (cover_img != null) {
                Bundle params = new Bundle();
                params.putInt("cover_bitmap_width", this.fragment.mHighLightView.getWidth());
                params.putInt("cover_bitmap_height", this.fragment.mHighLightView.getHeight());
                VideoHighlightFragment.LOG.log(Level.INFO, "Get cover file call GetCoverThumbnailAsyncTask");
                new GetCoverThumbnailByPathAsyncTask(this.fragment.getActivity(), this.fragment, cover_img.getDataPath()).execute(new Bundle[]{params});
            }
        } catch (Exception e) {
            Log.d("VideoHighlightFragment", "loadDefaultCover fail !! " + e);
        }
    }
}
