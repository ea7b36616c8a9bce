// Stand-in for the HTC backup library's HtcBackupAgent (lib1.frisbee): the platform's BackupAgent.
package com.htc.lib1.frisbee;

import android.app.backup.BackupAgent;

public abstract class HtcBackupAgent extends BackupAgent {
}
