/*
 * Base for queued jobs; its constructor calls the overridable prepare hook.
 */
package com.htc.mediamanager.cloud;

public abstract class SyncCloudRunnable {
    public SyncCloudRunnable() {
        prepare();
    }
    public void prepare(){};
    public abstract void run();
}
