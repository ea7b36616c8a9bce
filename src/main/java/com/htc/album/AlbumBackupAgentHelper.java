/*
 * Registers no backup helpers in onCreate, so the agent backs up and restores nothing.
 */
package com.htc.album;

import android.app.backup.BackupAgentHelper;

public class AlbumBackupAgentHelper extends BackupAgentHelper {
	@Override
	public void onCreate() {
	}

}
