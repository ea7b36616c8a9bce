/*
 * Runs on a minimum-priority thread to delete project directories under the projects root that
 * belong to no video highlight collection, at most once a week. A marker file's modification time
 * records the last run. The thread then lists the root, gathers both collection lists, maps each
 * collection id to its SHA-512-named directory and deletes every other subdirectory. dispose sets
 * a flag that is checked between steps and before each deletion, so cleanup stops at the next
 * check. Exceptions are logged, and the end message is written in every case.
 */
package com.htc.zeroediting.service;

import android.content.Context;
import android.os.Bundle;

import com.htc.videohighlight.mediacollection.VHMediaCollectionManager;
import com.htc.videohighlight.mediacollection.VideoHighlightCollection;
import com.htc.zeroediting.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

class CleanUnusedProjectsExecutor extends Thread {
    final ApiService apiService;
    private final AtomicBoolean mDisposed = new AtomicBoolean(false);
    private final Context mContext;

    public CleanUnusedProjectsExecutor(ApiService apiService, Context context) {
        this.apiService = apiService;
        mContext = context;
        setPriority(Thread.MIN_PRIORITY); // use low priority to do this task
    }

    /**
     * Interrupting first can break the thread out of a blocking call, and the flag then stops the
     * remaining steps.
     */
    public void dispose() {
        interrupt();
        mDisposed.set(true);
    }

    @Override
    public void run() {
        try {
            File projectsRootDir = FileUtils.getProjectsRootDir(mContext);
            File lastCleanUpRecordFile = new File(projectsRootDir, "last_clean_up");

            // Example: if last_clean_up was modified at time T, runs before T + 604,800,000 ms are
            // skipped. Otherwise the marker is stamped with now before cleaning, so the next week
            // counts from this run even if it is disposed midway.
            if (lastCleanUpRecordFile.exists()) {
                final long now = System.currentTimeMillis();
                final long lastCleanUpTime = lastCleanUpRecordFile.lastModified();
                final long oneWeekInMS = 1000 * 60 * 60 * 24 * 7;
                final long nextCleanUpTime = lastCleanUpTime + oneWeekInMS;

                if (now < nextCleanUpTime) {
                    // don't clean up during by next week.
                    ApiService.LOG.log(Level.INFO, "Skip projects clean up");
                    return;
                } else {
                    lastCleanUpRecordFile.setLastModified(now);
                }
            } else {
                // A first run creates the marker, whose modification time starts the next week,
                // and goes on to clean; a failed creation is only logged.
                if (!lastCleanUpRecordFile.createNewFile())
                    ApiService.LOG.log(Level.INFO, "Creat last_clean_up failed!");
            }

            ApiService.LOG.log(Level.INFO, "Start to cleanup unused projects");

            VHMediaCollectionManager manager = new VHMediaCollectionManager(mContext);

            HashSet<File> usedProjectPaths = new HashSet<File>();
            File[] unusedProjectPaths = projectsRootDir.listFiles();
            if (mDisposed.get()) {
                return;
            }

            ArrayList<VideoHighlightCollection> manuallyCollections =
                    manager.getVideoHighlightCollectionList(1, 255, new Bundle());
            if (mDisposed.get()) {
                return;
            }

            ArrayList<VideoHighlightCollection> autoCollections =
                    manager.getVideoHighlightCollectionList(0, 255, new Bundle());

            if (!mDisposed.get()) {
                for (VideoHighlightCollection collection : manuallyCollections) {
                    // Directories are named by the SHA-512 hash of the collection id, so these
                    // File objects compare equal to the matching entries returned by listFiles.
                    usedProjectPaths.add(new File(projectsRootDir, FileUtils.hashStringBySHA512(collection.getId(), null)));
                }
                for (VideoHighlightCollection collection : autoCollections) {
                    usedProjectPaths.add(new File(projectsRootDir, FileUtils.hashStringBySHA512(collection.getId(), null)));
                }

                for (File file : unusedProjectPaths) {
                    if (mDisposed.get()) {
                        break;
                    }

                    // Plain files in the root, including the last_clean_up marker, are never
                    // deleted because only directories qualify.
                    if (!usedProjectPaths.contains(file) && file.isDirectory()) {
                        FileUtils.deleteDir(file);
                        ApiService.LOG.log(Level.INFO, "Delete unused project path: " + file);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            ApiService.LOG.log(Level.SEVERE, null, e);
        } catch (IOException e) {
            ApiService.LOG.log(Level.SEVERE, null, e);
        } catch (Throwable t) {
            ApiService.LOG.log(Level.SEVERE, null, t);
        }

        ApiService.LOG.log(Level.INFO, "End to cleanup unused projects");
    }
}
