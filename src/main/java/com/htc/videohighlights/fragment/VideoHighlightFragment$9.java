/*
 * Forwards list item clicks unchanged to the fragment's onItemClick, reaching the fragment through
 * the weak reference passed at construction rather than the strong fragment field.
 */
package com.htc.videohighlights.fragment;

import android.view.View;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;

class VideoHighlightFragment$9 implements AdapterView.OnItemClickListener {
    final VideoHighlightFragment fragment;
    final WeakReference weakreferenceFragment;

    VideoHighlightFragment$9(VideoHighlightFragment fragment, WeakReference weakReference) {
        this.fragment = fragment;
        this.weakreferenceFragment = weakReference;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((VideoHighlightFragment) this.weakreferenceFragment.get()).onItemClick(parent, view, position, id);
    }
}
