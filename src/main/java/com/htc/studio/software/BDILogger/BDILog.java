package com.htc.studio.software.BDILogger;

import com.htc.studio.bdi.log.BDIPayload;

/**
 * A log ready to send through a Tracker; the tracker completes its payload.
 */
public class BDILog {
    private final BDIPayload.Builder mPayload;

    BDILog(BDIPayload.Builder payload) {
        mPayload = payload;
    }

    BDIPayload.Builder getPayload() {
        return mPayload;
    }
}
