package com.htc.album.AlbumIntro.widgets;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.lib1.cc.widget.HtcFooter;

/**
 * A page of the gallery's intro. A page builds its own view; one with a footer bar fills it with
 * its buttons.
 */
public abstract class IntroPageFragmentBase extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public abstract boolean enableFooterBar();

    public abstract void onUpdateFooterButton(HtcFooter footer);
}
