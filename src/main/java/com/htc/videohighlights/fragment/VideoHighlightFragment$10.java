/*
 * Item-click listener that passes every onItemClick, with all four arguments unchanged, to the
 * fragment obtained from the weak reference rather than through the strong fragment field.
 */
package com.htc.videohighlights.fragment;

import android.view.View;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;

class VideoHighlightFragment$10 implements AdapterView.OnItemClickListener
{
    final VideoHighlightFragment fragment;
    final WeakReference weakReferenceFragment;
    
    VideoHighlightFragment$10(final VideoHighlightFragment fragment, final WeakReference weakReferenceFragment) {
        this.fragment = fragment;
        this.weakReferenceFragment = weakReferenceFragment;
    }
    
    @Override
    public void onItemClick(final AdapterView adapterView, final View view, final int n, final long n2) {
        ((VideoHighlightFragment)weakReferenceFragment.get()).onItemClick(adapterView, view, n, n2);
    }
}
