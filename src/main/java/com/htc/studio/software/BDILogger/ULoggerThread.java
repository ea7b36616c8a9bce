package com.htc.studio.software.BDILogger;

import com.htc.studio.bdi.log.BDIPayload;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The background worker that sends out logs and requests the log policy.
 * Only used by BDILogger implementations.
 */

interface ULoggerThread {
    void addPolicyRequest();

    void dispatch();

    LinkedBlockingQueue<Runnable> getQueue();

    Thread getThread();

    /**
     * Receives the payload builder only after SimpleTracker has filled every tracker field.
     */
    void send(BDIPayload.Builder builder);
}
