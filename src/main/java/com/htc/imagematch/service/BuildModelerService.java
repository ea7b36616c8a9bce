/*
 * Starts the shared ImageSearchManager's build on the IntentService worker thread and turns each
 * build callback into a local broadcast. The search screen must call setImageSearchManager before
 * it starts the service, because onHandleIntent reads only that static field. If the field is
 * still null, the request finishes with no broadcasts at all. The listener is installed just
 * before build, so it is in place for that build's callbacks.
 */
package com.htc.imagematch.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.htc.imagematch.search.ImageSearchManager;

/**
 * Builds the search manager's modelers on a worker thread and tells the search screen how far it
 * got through local broadcasts (BUILD_START, BUILD_PROGRESS with the percentage, BUILD_DONE).
 */
public class BuildModelerService extends IntentService {
    public static final String ACTION_BUILD_START = "com.htc.imagematch.service.BUILD_START";
    public static final String ACTION_BUILD_PROGRESS = "com.htc.imagematch.service.BUILD_PROGRESS";
    public static final String ACTION_BUILD_DONE = "com.htc.imagematch.service.BUILD_DONE";
    public static final String EXTRA_KEY_PROGRESS_PERCENT = "extra.key.progress.precent";

    /** Handed over by the search screen before it starts the service. */
    private static ImageSearchManager sImageSearchManager;

    public static void setImageSearchManager(ImageSearchManager imageSearchManager) {
        sImageSearchManager = imageSearchManager;
    }

    public BuildModelerService() {
        super(BuildModelerService.class.getCanonicalName());
    }

    private void send(String action, int percent) {
        Intent intent = new Intent(action);
        // The receiver's IntentFilter must list CATEGORY_DEFAULT too, since a filter matches only
        // if it holds every category the intent carries.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A negative percent means no extra is added, which is why START and DONE pass -1.
        if (percent >= 0) intent.putExtra(EXTRA_KEY_PROGRESS_PERCENT, percent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The field is read once into a local, so a later setImageSearchManager call cannot switch
        // managers in the middle of this build.
        ImageSearchManager manager = sImageSearchManager;
        if (manager == null) return;
        manager.setOnBuildListener(new ImageSearchManager.OnBuildListener() {
            @Override
            public void onBuildStart() {
                send(ACTION_BUILD_START, -1);
            }

            @Override
            public void onBuildProgress(String modelerName, int numModelers, int percentage) {
                // Only the percentage is forwarded; the modeler name and count are dropped here.
                send(ACTION_BUILD_PROGRESS, percentage);
            }

            @Override
            public void onBuildDone() {
                send(ACTION_BUILD_DONE, -1);
            }
        });
        // IntentService handles one intent at a time, so repeated start requests build one after
        // another and never overlap.
        manager.build();
    }
}
