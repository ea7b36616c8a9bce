package com.htc.album.mapview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import com.htc.mediamanager.MMService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Test input: photos with GPS positions in the host's media store, and the media manager over them. */
public final class LocatedPhotos {
    private LocatedPhotos() {
    }

    /**
     * Writes each photo { name, latitude, longitude [, colour] } (EXIF rationals, north and east; blue unless a colour
     * is named), each a second newer than the one before, and starts the media manager.
     */
    @SuppressWarnings("unchecked")
    public static Application inMediaStore(String[]... photos) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // installed as the manifest asks: the media manager may read the photos
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File media = new File(app.getCacheDir(), "media");
        media.mkdirs();
        long newest = System.currentTimeMillis();
        for (int i = 0; i < photos.length; i++) {
            String[] p = photos[i];
            File f = new File(media, p[0]);
            Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            b.eraseColor(p.length > 3 ? Color.parseColor(p[3]) : Color.BLUE);
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, p[1]);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, p[2]);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
            exif.saveAttributes();
            f.setLastModified(newest - 1000L * (photos.length - 1 - i));
        }
        System.setProperty("media", media.getPath());
        Robolectric.setupContentProvider((Class<? extends ContentProvider>) Class.forName("host.media.MediaStoreProvider"), "media");
        Robolectric.setupContentProvider((Class<? extends ContentProvider>) Class.forName("com.htc.mediamanager.providers.media.MediaManagerProvider"), "mediamanager");
        // the host runs the services the media manager starts (its scan of the media store) and
        // hands the media manager service's binder to whoever binds it
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
            Robolectric.buildService(cls, started).create().startCommand(0, 1);
        }
        Intent bind = new Intent().setClassName(app, MMService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MMService.class),
                Robolectric.setupService(MMService.class).onBind(bind));
        return app;
    }
}
