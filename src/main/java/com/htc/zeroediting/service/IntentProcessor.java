/*
 * A named worker thread that first prepares shared resources and then serves as the service's
 * serial request loop. Under a file lock it sets the play/export flags, checks resources and
 * extracts the expansion file. It then takes intents from its queue and passes each to
 * processIntent until quit sets the disposed flag. On shutdown it processes a few pending dispatch
 * intents and runs the commands left in the executor queue, releasing any BlockedRunnable waiters.
 * Callers add work with submit, may withdraw it with cancel before it is taken, and stop the
 * thread with quit.
 */
package com.htc.zeroediting.service;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.htc.zeroediting.ZeroParams;
import com.htc.zeroediting.ZeroPerformance;
import com.htc.zeroediting.resources.ZeroEditingPublicResource;
import com.htc.zeroediting.util.ExpansionFileUtils;
import com.htc.zeroediting.util.FileUtils;
import com.htc.zeroediting.util.SystemUtils;
import com.htc.zeroediting.util.ViewUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

class IntentProcessor extends Thread {
    final ApiService apiService;
    final AtomicBoolean mThreadBasedServiceDisposed = new AtomicBoolean(false);
    private LinkedBlockingQueue mExecutorQueue  = null;
    final BlockingQueue mIntentQueue = new LinkedBlockingQueue();

    public IntentProcessor(ApiService apiService, String purpose)
    {
        super(new StringBuilder().append("IntentProcessor-").append(purpose).toString());
        this.apiService = apiService;
    }

    /**
     * Must be set before the loop ends for the final drain to see the queue; when it is left null
     * the drain is skipped.
     */
    public void setExecutorQueue(LinkedBlockingQueue executorQueue) {
        this.mExecutorQueue = executorQueue;
    }

    public void run()
    {
        double time1 = ViewUtils.getSeconds();
        ApiService.LOG.log(Level.INFO, new StringBuilder().append("IntentProcessor").append(getName()).append(" was started").toString());
        ZeroPerformance.getGlobal().addTimeStamp("IntentProcessor.run");

        apiService.lockFile = new File(FileUtils.getExternalRootDir(), ".lock");
        File file = apiService.lockFile.getParentFile();

        apiService.lockFile.exists();

        if (!file.exists()) {
            file.mkdirs();
        }
        try {
            // Held across the whole setup and released in the finally block even when a check
            // throws.
            FileUtils.enterAccessFileSection(apiService.lockFile, 10.0D, true);
            ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME = SystemUtils.HARDWARE_SUPPORT_PLAY_EXPORT_AT_SAME_TIME();
            // Export is cancelled on pause exactly when the hardware cannot play and export at the
            // same time.
            ZeroParams.CANCEL_EXPORT_ON_PAUSE = !ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME;
            Log.d("ApiService", "PLAY_EXPORT_AT_THE_SAME_TIME = " + ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME);
            Log.d("ApiService", "CANCEL_EXPORT_ON_PAUSE = " + ZeroParams.CANCEL_EXPORT_ON_PAUSE);
            ZeroPerformance.getGlobal().addTimeStamp("IntentProcessor.checkResources.start");
            // Check resources
            ApiService.LOG.log(Level.INFO, "checkResources");
            ZeroEditingPublicResource.checkResources(apiService);
            ApiService.LOG.log(Level.INFO, "Spend " + (ViewUtils.getSeconds() - time1) + " seconds to check resources");

            final double time2 = ViewUtils.getSeconds();
            ZeroPerformance.getGlobal().addTimeStamp("IntentProcessor.unzipobb.start");
            boolean isResourceUpdate = ExpansionFileUtils.checkAndExtractObb(apiService) == ExpansionFileUtils.SuccessCode.EXTRACT_SUCCESS;
            ZeroPerformance.getGlobal().addTimeStamp("IntentProcessor.unzipobb.end");
            ApiService.LOG.log(Level.INFO, "Spend " + (ViewUtils.getSeconds() - time2) + " seconds to validateXAPKZipFiles");
            ApiService.LOG.log(Level.INFO, "Spend " + (ViewUtils.getSeconds() - time1) + " seconds to check all resources, mResourcesUpdated="+isResourceUpdate);
            // When the expansion file was newly extracted, the videoeditor.xml of every project
            // directory is deleted; other entries in the projects root are left alone.
            if(isResourceUpdate)
            {
                final File projectsRoot = FileUtils.getProjectsRootDir(apiService);
                for(final File project : projectsRoot.listFiles())
                {
                    if(project.isDirectory())
                    {
                        final File xmlFile = new File(project, "videoeditor.xml");
                        xmlFile.delete();
                    }
                }
            }
            ZeroPerformance.getGlobal().addTimeStamp("IntentProcessor.checkResources.end");
        } catch (FileNotFoundException e) {
            ApiService.LOG.log(Level.WARNING, null, e);
        } catch (IOException e) {
            ApiService.LOG.log(Level.WARNING, null, e);
        } catch (PackageManager.NameNotFoundException e) {
            ApiService.LOG.log(Level.WARNING, null, e);
        } catch (InterruptedException e) {
            ApiService.LOG.log(Level.WARNING, null, e);
        } finally {
            FileUtils.exitAccessFileSection(apiService.lockFile);
        }


        // Loop it !!!
        while (!mThreadBasedServiceDisposed.get()) {
            try {
                apiService.processIntent((Intent) mIntentQueue.take());
            } catch (InterruptedException e) {
                ApiService.LOG.log(Level.INFO, "Terminating " + getName());
            }
        }

        Intent intent;
        // Only pending dispatch intents whose op extra is -2, 8 or 21 are processed here; all
        // others are dropped, including those with no op, which read as -1.
        while (!ApiService.THREAD_BASED_READY_TO_DISPATCH_INTENT_QUEUE.isEmpty()) {
            intent = ApiService.THREAD_BASED_READY_TO_DISPATCH_INTENT_QUEUE.poll();
            if (intent == null)
                break;
            switch (intent.getIntExtra("op", -1)) {
                case -2:
                    apiService.processIntent(intent);
                    break;
                case 8:
                    apiService.processIntent(intent);
                    break;
                case 21:
                    apiService.processIntent(intent);
                    break;
            }
        }

        // Last check
        if (mExecutorQueue != null) {
            ApiService.LOG.log(Level.INFO, "Last check executor queue:" + mExecutorQueue.size());
            // Remaining commands run on this thread. A BlockedRunnable is told of success with
            // null or of failure with the throwable, so threads in waitForExecution are released
            // either way.
            while (!mExecutorQueue.isEmpty()) {
                Runnable command = (Runnable) mExecutorQueue.poll();
                if (command != null) {
                    try {
                        command.run();
                    } catch (final Throwable t) {
                        if (command instanceof BlockedRunnable)
                            ((BlockedRunnable) command).executionDone(t);
                        continue;
                    }

                    if (command instanceof BlockedRunnable)
                        ((BlockedRunnable) command).executionDone(null);
                }
            }
        }

        ApiService.LOG.log(Level.INFO, new StringBuilder().append("IntentProcessor").append(getName()).append(" was stop").toString());
    }

    public void submit(Intent intent) {
        mIntentQueue.add(intent);
    }

    /**
     * Returns false once the loop has already taken the intent.
     */
    public boolean cancel(Intent intent) {
        // Only intents that have not been taken yet can be cancelled
        return mIntentQueue.remove(intent);
    }

    /**
     * The flag is set before the wake-up intent is queued, so the loop sees it after take returns.
     * The join then waits at most 1000 ms and does not confirm that the thread ended.
     */
    public void quit() {

        mThreadBasedServiceDisposed.set(true);

        if (isAlive()) {
            try {
                mIntentQueue.add(ApiService.mIntentPool.get(apiService, ApiService.class));
                if (isAlive())
                    join(TimeUnit.SECONDS.toMillis(1l));
            } catch (InterruptedException e) {
                ApiService.LOG.log(Level.INFO, "Join " + getName() + " was interrupted");
            }
        }
    }
}
