/*
 * Base type for face tasks; each subclass supplies its listener, which may be null.
 */
package com.htc.media.face.task;

import com.htc.media.face.FaceColorShifterListener;

public abstract class Task {

    public abstract FaceColorShifterListener getListener();

}
