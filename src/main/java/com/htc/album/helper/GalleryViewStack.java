package com.htc.album.helper;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The gallery's views (activity + tab or fragment tag) entered per task, in order. purgeAll closes
 * every view still open in a task, e.g. before the camera's new photo opens in a fresh view.
 */
public class GalleryViewStack {
    private static final GalleryViewStack sInstance = new GalleryViewStack();

    private static class Entry {
        final WeakReference<Activity> activity;
        final int taskId;
        final String tag;

        Entry(Activity a, String t) {
            activity = new WeakReference<Activity>(a);
            taskId = a.getTaskId();
            tag = t;
        }
    }

    private final ArrayList<Entry> mStack = new ArrayList<Entry>();

    public static GalleryViewStack getInstance() {
        return sInstance;
    }

    public synchronized void enterViewStack(Activity activity, String tag) {
        if (activity != null) {
            mStack.add(new Entry(activity, tag));
        }
    }

    /** Removes the latest entry of this activity with this tag (a null tag matches a null tag). */
    public synchronized void leaveViewStack(Activity activity, String tag) {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Entry e = mStack.get(i);
            if (e.activity.get() == activity && (tag == null ? e.tag == null : tag.equals(e.tag))) {
                mStack.remove(i);
                return;
            }
        }
    }

    /** Finishes every activity entered in the task and forgets the task's entries. */
    public synchronized void purgeAll(int taskId) {
        for (Iterator<Entry> it = mStack.iterator(); it.hasNext();) {
            Entry e = it.next();
            if (e.taskId == taskId) {
                Activity a = e.activity.get();
                if (a != null && !a.isFinishing()) a.finish();
                it.remove();
            }
        }
    }
}
