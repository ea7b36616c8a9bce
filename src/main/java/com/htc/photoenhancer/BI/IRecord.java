/*
 * Contract for usage events that write themselves, with an id, to an HtcUPManager.
 */
package com.htc.photoenhancer.BI;

import com.htc.lib1.upm.HtcUPManager;

public interface IRecord {
    public void writeLog(HtcUPManager upManager, long id);
}
