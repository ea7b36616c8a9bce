// Stand-in for the HTC common-services logger factory (com.htc.lib1.cs.logging.CommLoggerFactory): a logger tagged with
// the simple name of the class that asks for it.
package com.htc.lib1.cs.logging;

public class CommLoggerFactory {
    private final Class<?> mOwner;

    public CommLoggerFactory(Class<?> owner) {
        mOwner = owner;
    }

    public HtcLogger create() {
        return new HtcLogger(mOwner.getSimpleName());
    }
}
