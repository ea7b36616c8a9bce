/*
 * Connects the controller's seek bar and its two time labels to the player. Calls from the player
 * set the maximum, the progress and the secondary progress and update the texts. Drags by the user
 * go out as events to the listener. Any of the three views can be missing from the parent, so each
 * method checks for null first. setMax should come before setProgress, because the current-time
 * text takes its hour format from the seek bar's maximum.
 */
package com.htc.zeroediting.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.htc.videohighlights.resources.R;

/**
 * The controller bar's seek bar with its current-time and duration texts. A drag by the user is
 * reported to the controller's listener: 3004 when it starts, 3005 while it moves, 3006 with the
 * position (ms, "key_int") when it ends.
 */
public class SeekbarArea implements SeekBar.OnSeekBarChangeListener {
    private final SeekBar mSeekBar;
    private final TextView mCurrentTime;
    private final TextView mDuration;
    /**
     * Null until setListener is called; drags still update the time text, but nothing is reported.
     */
    private ControllerListener mListener;

    public SeekbarArea(Activity activity, ViewGroup parent) {
        mSeekBar = (SeekBar) parent.findViewById(R.id.seekbar);
        mCurrentTime = (TextView) parent.findViewById(R.id.current_time);
        mDuration = (TextView) parent.findViewById(R.id.total_time);
        if (mSeekBar != null) {
            mSeekBar.setOnSeekBarChangeListener(this);
        }
    }

    public void setListener(ControllerListener listener) {
        mListener = listener;
    }

    /** As the controller's buttons: enable false greys the seek bar out and stops its input. */
    public void setGrayOut(boolean enable) {
        if (mSeekBar != null) {
            mSeekBar.setEnabled(enable);
            // A disabled bar is drawn at 40% opacity and an enabled one at full opacity.
            mSeekBar.setAlpha(enable ? 1f : 0.4f);
        }
    }

    public boolean isGrayOut() {
        // Gives the seek bar's enabled state, and false when the layout has no seek bar.
        return mSeekBar != null && mSeekBar.isEnabled();
    }

    /**
     * Unlike setGrayOut, this leaves the alpha as it is.
     */
    public void setEnabled(boolean enabled) {
        if (mSeekBar != null) {
            mSeekBar.setEnabled(enabled);
        }
    }

    public void setMax(int max) {
        if (mSeekBar != null) {
            mSeekBar.setMax(max);
        }
        if (mDuration != null) {
            // The hour format is chosen at a maximum of 3,600,000 ms (one hour) or more, so a clip
            // of 3,600,000 ms is shown with hours and one of 3,599,999 ms is not.
            mDuration.setText(Formatter.stringForTime(max, max >= 3600000));
        }
    }

    public void setProgress(int progress) {
        if (mSeekBar != null) {
            mSeekBar.setProgress(progress);
        }
        // The text is updated here directly, because onProgressChanged ignores changes the code
        // makes.
        showTime(progress);
    }

    public void setSecondaryProgress(int progress) {
        if (mSeekBar != null) {
            mSeekBar.setSecondaryProgress(progress);
        }
    }

    public void setDurationTextVisibility(int visibility) {
        if (mDuration != null) {
            mDuration.setVisibility(visibility);
        }
    }

    public void setCurrentTimeTextVisibility(int visibility) {
        if (mCurrentTime != null) {
            mCurrentTime.setVisibility(visibility);
        }
    }

    private void showTime(int progress) {
        if (mCurrentTime != null && mSeekBar != null) {
            // Uses the bar's current maximum, not the progress, so every position in a long clip
            // shows hours, for example 0 shown as 0:00:00.
            mCurrentTime.setText(Formatter.stringForTime(progress, mSeekBar.getMax() >= 3600000));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (mListener != null) {
            mListener.onEvent(3004, (Bundle) null);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made by setProgress are ignored here, so the listener hears only about drags.
        if (fromUser) {
            showTime(progress);
            if (mListener != null) {
                mListener.onEvent(3005, (Bundle) null);
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            // The position is read when the drag ends, in the same units that setMax used.
            bundle.putInt("key_int", seekBar.getProgress());
            mListener.onEvent(3006, bundle);
        }
    }
}
