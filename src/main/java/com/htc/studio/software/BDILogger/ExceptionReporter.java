package com.htc.studio.software.BDILogger;

/**
 * Logs an uncaught exception as an event, asks for the logs to be sent, then hands the exception
 * on to the handler that was installed before.
 */
class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker mTracker;
    private final ULoggerServiceManager mServiceManager;
    private final Thread.UncaughtExceptionHandler mOriginalHandler;

    ExceptionReporter(Tracker tracker, ULoggerServiceManager serviceManager, Thread.UncaughtExceptionHandler originalHandler) {
        mTracker = tracker;
        mServiceManager = serviceManager;
        mOriginalHandler = originalHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        mTracker.send(BDILogBuilder.createEvent("_exception", "uncaught", ex.getClass().getName(), null)
                .addAttribute("thread", thread.getName())
                .build());
        mServiceManager.dispatch();
        if (mOriginalHandler != null) {
            mOriginalHandler.uncaughtException(thread, ex);
        }
    }
}
