package com.htc.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlbumBackupAgentHelperTest {

    @Test
    public void theAppsBackupAgentIsCreatedFromTheManifest() throws Exception {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        assertEquals(AlbumBackupAgentHelper.class.getName(), info.backupAgentName);
        @SuppressWarnings("unchecked")
        Class<AlbumBackupAgentHelper> cls = (Class<AlbumBackupAgentHelper>) Class.forName(info.backupAgentName);
        assertNotNull(Robolectric.buildBackupAgent(cls).create().get());
    }
}
