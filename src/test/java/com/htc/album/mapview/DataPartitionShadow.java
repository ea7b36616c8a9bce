package com.htc.album.mapview;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The host's data partition: on this host the app's data lives under Robolectric's folder, not /data. */
@Implements(Environment.class)
public class DataPartitionShadow extends ShadowEnvironment {
    @Implementation
    protected static File getDataDirectory() {
        return RuntimeEnvironment.getApplication().getFilesDir().getParentFile();
    }
}
