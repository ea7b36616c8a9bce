/*
 * Runnable that starts a GetCoverThumbnailByPathAsyncTask for the given path. It passes the
 * highlight view's current width and height in a Bundle, under the keys cover_bitmap_width and
 * cover_bitmap_height.
 */
package com.htc.videohighlights.fragment;

import android.os.Bundle;

import com.htc.videohighlights.util.GetCoverThumbnailByPathAsyncTask;
import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

class VideoHighlightFragment$21 extends SafeRunnable
{
    final VideoHighlightFragment fragment;
    final String path;
    
    VideoHighlightFragment$21(final VideoHighlightFragment fragment, final b status, final String path) {
        super(status);
        this.fragment = fragment;
        this.path = path;
    }
    
    @Override
    public void execute() {
        final Bundle bundle = new Bundle();
        // The sizes are read when execute runs. Before layout, a view's getWidth and getHeight
        // return 0.
        bundle.putInt("cover_bitmap_width", this.fragment.mHighLightView.getWidth());
        bundle.putInt("cover_bitmap_height", this.fragment.mHighLightView.getHeight());
        new GetCoverThumbnailByPathAsyncTask(this.fragment.getActivity(), this.fragment, this.path).execute(new Bundle[] { bundle });
    }
}
