/*
 * Task with no payload; getListener always returns null, so callers must handle a null listener.
 */
package com.htc.media.face.task;

import com.htc.media.face.FaceColorShifterListener;

public class EmptyTask extends Task {

    @Override
    public FaceColorShifterListener getListener() {
        return null;
    }
}
