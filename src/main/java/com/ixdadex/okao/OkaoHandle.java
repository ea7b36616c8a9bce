package com.ixdadex.okao;

/**
 * Base of the okao objects that own a native instance; 0 means none (never made or deleted).
 */
public abstract class OkaoHandle {
    protected long okaoHandle = 0;

    public long getOkaoHandle() {
        return okaoHandle;
    }
}
