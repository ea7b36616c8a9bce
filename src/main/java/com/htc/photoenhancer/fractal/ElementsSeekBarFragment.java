/*
 * Inflates a layout holding an intensity seek bar, wraps its root view in an EnhancerSeekBar, lays
 * it out for the current orientation and hands it to a registered listener. The listener must be
 * set before the view is created to get the callback, and getEnhancerSeekBar returns null until
 * onCreateView has run.
 */
package com.htc.photoenhancer.fractal;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.photoenhancer.R;
import com.htc.photoenhancer.widget.EnhancerSeekBar;

public class ElementsSeekBarFragment extends Fragment {

    public interface OnCreateViewListener {
        void onCreateView(EnhancerSeekBar enhancerSeekBar);
    }

    private EnhancerSeekBar mEnhancerSeekBar;
    private OnCreateViewListener mOnCreateViewListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.specific_enhancer_elements_seekbar, container, false);

        View root = view.findViewById(R.id.intensitySeekBar);
        mEnhancerSeekBar = new EnhancerSeekBar(root);

        // Any orientation other than portrait, including undefined, is laid out as landscape.
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        mEnhancerSeekBar.relayout(root.getLayoutParams(), isPortrait);

        if (mOnCreateViewListener != null) {
            mOnCreateViewListener.onCreateView(mEnhancerSeekBar);
        }

        return view;
    }

    public void setOnCreateViewListener(OnCreateViewListener listener) {
        mOnCreateViewListener = listener;
    }

    public EnhancerSeekBar getEnhancerSeekBar() {
        return mEnhancerSeekBar;
    }
}
