package com.htc.videohighlights.fragment;

import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

/**
 * Runnable that resumes playback after a rotation, carrying the value of mChangeRotationId from
 * when it was created.
 */
class VideoHighlightFragment$22 extends SafeRunnable
{
    final VideoHighlightFragment fragment;
    final long rotationId;
    
    VideoHighlightFragment$22(final VideoHighlightFragment fragment, final b status, final long rotationId) {
        super(status);
        this.fragment = fragment;
        this.rotationId = rotationId;
    }
    
    @Override
    public void execute() {
        // Only resume if no newer rotation happened meanwhile
        if (this.rotationId == this.fragment.mChangeRotationId) {
            this.fragment.togglePlayPauseState(true, true);
        }
        // This is cleared in both cases. For example, a runnable made with id 3 that runs after a
        // rotation bumped the id to 4 does not resume, yet still ends the pending auto-play.
        this.fragment.mScheduleToAutoPlay = false;
    }
}
