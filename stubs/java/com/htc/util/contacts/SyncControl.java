// Stand-in for the HTC contacts sync control (com.htc.util.contacts): holds back and releases a sync provider's syncs; this host runs no contact syncs, so there is nothing pending to start.
package com.htc.util.contacts;

import java.util.HashMap;
import java.util.Map;

public class SyncControl {
    private static final Map<String, SyncControl> sControls = new HashMap<String, SyncControl>();
    private final Map<String, Boolean> mCancelled = new HashMap<String, Boolean>();

    public static synchronized SyncControl getSyncControl(String name) {
        SyncControl c = sControls.get(name);
        if (c == null) {
            c = new SyncControl();
            sControls.put(name, c);
        }
        return c;
    }

    public void setCancel(String authority, boolean cancel) {
        mCancelled.put(authority, cancel);
    }

    public void removeAutoCancel() {
        mCancelled.clear();
    }

    public void startPendingSync() {
    }
}
