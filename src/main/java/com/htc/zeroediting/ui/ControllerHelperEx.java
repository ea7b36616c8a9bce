package com.htc.zeroediting.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.htc.videohighlights.fragment.picker.ThemeMapping;
import com.htc.videohighlights.resources.R;

/**
 * The player's controller bar for a fragment: builds the controller (mode 1: the full one) in the
 * given container and hands its events on to the fragment's listener, the play button as
 * EV_ON_HIT and a theme picked in its list as EV_SELECT_THEME with the theme's name.
 */
public class ControllerHelperEx {
    public static final int EV_ON_HIT = 3001;
    public static final int EV_SELECT_THEME = 3002;
    public static final int EV_APPLY_TO_ALL = 3003;
    public static final int EV_RESTORE_RECENT_MUSIC = 3005;
    public static final int EV_ON_SAVE = 3006;

    private static final int BUTTON_PLAY = 800;

    private final IControllerInterface mController;
    private ControllerListener mListener;

    public ControllerHelperEx(Activity activity, ViewGroup container, int mode) {
        mController = new VpControllerFull(activity, container);
        mController.setListener(new ControllerListener() {
            @Override
            public boolean onEvent(int what, Bundle data) {
                if (mListener == null) {
                    return false;
                }
                if (what == 3012) {
                    mListener.onEvent(EV_ON_HIT, (Object) null);
                    return true;
                }
                if (what == 3018 && data != null) {
                    Object[] theme = ThemeMapping.getThemeInfoByIndex(data.getInt("key_int"));
                    mListener.onEvent(EV_SELECT_THEME, theme[ThemeMapping.THEME_NAME]);
                    return true;
                }
                return mListener.onEvent(what, data);
            }
        });
    }

    public void setListener(ControllerListener listener) {
        mListener = listener;
    }

    public void setThemeAdapter(ListAdapter adapter) {
        mController.setThemeAdapter(adapter);
    }

    public void setTheme(int position) {
        mController.setTheme(position);
    }

    public boolean isThemeListShown() {
        return mController.isThemeListShown();
    }

    public void dismissThemeList() {
        mController.dismissThemeList();
    }

    public void setOrientation(int orientation) {
        mController.setOrientation(orientation);
    }

    public boolean isShowing() {
        return mController.isShowing();
    }

    public void show() {
        mController.show();
    }

    public void hide() {
        mController.hide();
    }

    /** Shows the pause icon while playing, else the play icon. */
    public void setPlayButtonIcon(boolean playing) {
        mController.setButtonIcon(BUTTON_PLAY, playing ? R.drawable.icon_btn_pause_dark_s : R.drawable.icon_btn_play_dark_s);
    }

    /** paramType 901 sets the seek bar's length, 902 its position, 903 its secondary position (ms). */
    public void updateSeekBar(int paramType, int value) {
        mController.setSeekBarParam(paramType, value);
    }

    public void setControllerEnable(int controlId, boolean enable) {
        mController.setEnable(controlId, enable);
    }
}
