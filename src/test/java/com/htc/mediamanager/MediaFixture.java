package com.htc.mediamanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.providers.media.MMPScanService;
import com.htc.mediamanager.providers.media.MediaManagerProvider;

import host.media.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part for the media manager's tests: a media folder with the given files, the media
 * store fed from it and the media manager's provider, after its first scan pass.
 */
public class MediaFixture {
    public static void setUp(Application app, File root, String... names) throws IOException, InterruptedException {
        for (String name : names) {
            photo(new File(root, "DCIM"), name);
        }
        // Granted as an install grants the manifest's permissions.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        System.setProperty("media", root.getAbsolutePath());
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.setupContentProvider(MediaManagerProvider.class, "mediamanager");
        // The provider asks its scan service for a first pass, as on a phone.
        Intent scan = shadowOf(app).getNextStartedService();
        Robolectric.buildService(MMPScanService.class, scan).create().startCommand(0, 1);
        // The pass ends with its broadcast, which is handed to the main thread: waited for, so that it does not
        // reach the next test.
        for (int i = 0; i < 200 && (count(app, null) < names.length || !scanFinishedSent(app)); i++) {
            Thread.sleep(50);
        }
    }

    private static boolean scanFinishedSent(Application app) {
        try {
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ("com.htc.intent.action.MMP_SCAN_FINISHED".equals(sent.getAction())) {
                    return true;
                }
            }
        } catch (java.util.ConcurrentModificationException readWhileSent) {
            // the scan thread added a broadcast while the list was read: the next poll reads it again
        }
        return false;
    }

    /** A photo file (three bytes) of this name in the folder, made as needed. */
    public static File photo(File folder, String name) throws IOException {
        folder.mkdirs();
        File photo = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {1, 2, 3});
        }
        return photo;
    }

    /** setUp, with the storage mounted and the media manager's service bound for the app's screens. */
    public static void setUpAndBind(Application app, File root, String... names) throws IOException, InterruptedException {
        setUp(app, root, names);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bindService(app);
    }

    /** Runs the main thread's posted work until done holds (for at most 10 s). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static int count(Application app, String where, String... args) {
        try (Cursor c = app.getContentResolver().query(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, new String[] {"_id"},
                where, args, null)) {
            return c == null ? -1 : c.getCount();
        }
    }

    public static long id(Application app, String name) {
        try (Cursor c = app.getContentResolver().query(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, new String[] {"_id"},
                "_display_name=?", new String[] {name}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /**
     * The media scanner's end, broadcast: the media manager's receiver starts its scan service, which runs. The
     * broadcast names no folder: Robolectric registers a manifest receiver with its actions only, without its data
     * scheme, so it matches no intent that carries data (a phone's names the scanned volume).
     */
    public static void scanFinished(Application app) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent scan = shadowOf(app).getNextStartedService();
        while (!MMPScanService.class.getName().equals(scan.getComponent().getClassName())) {
            scan = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(MMPScanService.class, scan).create().startCommand(0, 1);
    }

    /** The host binds the media manager's service (MMService) for the app's screens. */
    public static void bindService(Application app) {
        Intent bind = new Intent().setClassName(app, MMService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, MMService.class.getName()),
                Robolectric.buildService(MMService.class, bind).create().get().onBind(bind));
    }
}
