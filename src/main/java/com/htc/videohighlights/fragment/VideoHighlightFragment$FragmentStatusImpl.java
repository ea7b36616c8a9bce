package com.htc.videohighlights.fragment;

import com.htc.videohighlights.util.b;

import java.lang.ref.WeakReference;

final class VideoHighlightFragment$FragmentStatusImpl implements b {
    private final WeakReference mFragmentReference;

    public VideoHighlightFragment$FragmentStatusImpl(VideoHighlightFragment fragment) {
        // Holding the fragment weakly means this status object does not keep it alive.
        this.mFragmentReference = new WeakReference(fragment);
    }

    /**
     * Valid only while the fragment is still reachable and not marked destroyed. A collected
     * fragment counts as invalid.
     */
    public boolean isValid() {
        VideoHighlightFragment fragment = (VideoHighlightFragment) this.mFragmentReference.get();
        return fragment != null ? fragment.mDestroyed ^ true : false;
    }
}
