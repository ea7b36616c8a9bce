/*
 * Exercises two background workers. An IterationDecodeTask wrapping a CacheItem is queued on a
 * paused IterationTaskThread and must not run until resumeThread is called; it then decodes a
 * 300x200 PNG into a 64x64 cache bitmap and reports its task index through onTaskEnd. A
 * SimpleThreadTask whose background step sets mPaused is posted one job while the main looper is
 * pumped, and the job body must run exactly once.
 */
package com.htc.sunny2.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each test starts its own worker and ends it, through release or quit, before its last asserts.
 */
@RunWith(RobolectricTestRunner.class)
public class IterationTaskThreadTest {

    @Test
    public void aQueuedDecodeTaskEndsWithItsThumbnailAtTheTargetSize() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "frame.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CacheItem item = new CacheItem(CacheItem.IOTYPE.PUSH, 10, f.getPath(), f.lastModified(), (int) f.length(), 3);
        item.mTargetWidth = 64;
        // The target size is set on the item after it is built. The 300x200 source comes back as
        // exactly 64x64, so the asserts below show that aspect ratio is not kept.
        item.mTargetHeight = 64;
        final CountDownLatch ended = new CountDownLatch(1);
        // Starts at -2 so that a 0 or -1 left by some other path cannot pass the index check by
        // chance.
        final int[] endedIndex = {-2};
        IterationDecodeTask task = new IterationDecodeTask();
        task.setTaskIndex(3);
        task.setCacheItem(item);
        task.setCallbackListener(new IterationTask.TaskCallbackListener() {
            public void onTaskStart(IterationTask t) {
            }

            public void onTaskEnd(Bundle extra, IterationTask t) {
                endedIndex[0] = t.getTaskIndex();
                ended.countDown();
            }

            public void onTaskCancel(IterationTask t) {
            }
        });
        IterationTaskThread thread = new IterationTaskThread("test");
        thread.beginThread();
        // The pause comes before addTask so that the task is queued into a thread that is already
        // paused; adding it first could let it start at once.
        thread.pauseThread();
        thread.addTask(task);
        // paused: nothing runs until resumed
        assertEquals(false, ended.await(200, TimeUnit.MILLISECONDS));
        thread.resumeThread();
        // Ten seconds bounds the wait for the real decode once the thread is resumed.
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        thread.release();

        assertEquals(3, endedIndex[0]);
        assertTrue(item.isDecodeSuccess);
        assertEquals(64, item.mCacheBmp.getWidth());
        assertEquals(64, item.mCacheBmp.getHeight());
    }

    @Test
    public void aTaskThatEndsWhilePausedRunsOnce() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        SimpleThreadTask<String, String> thread = new SimpleThreadTask<String, String>(new Handler(Looper.getMainLooper())) {
            protected String doInBackground(String param, Bundle bundle) {
                runs.incrementAndGet();
                // Setting mPaused inside the job makes it finish while the thread counts as
                // paused. The final count checks that this does not cause the job to run a second
                // time.
                mPaused = true;
                return param;
            }

            protected void onPreExecute(String param) {
            }

            protected void onPostExecute(String res, Bundle bundle) {
            }

            protected void onCancelled(String res) {
            }
        };
        thread.start();
        thread.postTask("one");
        // Twenty rounds of idling the main looper and sleeping 20 ms, about 400 ms in all, give
        // the worker time to run, post its result and show any rerun.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        thread.quit();
        assertEquals(1, runs.get());
    }
}
