/*
 * Robolectric tests of face registration into the album tables, and of the broadcast that clears
 * its progress notification. The first test puts three feature rows into the feature provider and
 * runs the service's onHandleIntent directly. It then checks the register status, the album file
 * in the files dir, the tables held by TableIOHelper.INSTANCE and each row's face_modeler_state.
 * Two photos get nearly equal face vectors and one a distant vector, so the tables must group the
 * first two together and apart from the third.
 */
package com.htc.imagematch.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.google.protobuf.ByteString;
import com.htc.imagematch.Feature;
import com.htc.imagematch.database.FeatureDBContentProvider;
import com.htc.imagematch.database.FeatureDBContract;
import com.htc.imagematch.utils.TableIOHelper;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceRegisterServiceTest {

    /**
     * Inserts one feature row holding a single 176-byte face vector filled with the given byte,
     * packed as an IxdadexTag protobuf. It returns the new row id parsed from the inserted URI,
     * and that id is what the tables are keyed by.
     */
    private static long insertPhoto(ContentResolver resolver, String path, byte face) {
        byte[] feature = new byte[176];
        java.util.Arrays.fill(feature, face);
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("state", "NEW");
        values.put("ixdadex_tag", Feature.IxdadexTag.newBuilder()
                .addFeatures(ByteString.copyFrom(feature)).build().toByteArray());
        return ContentUris.parseId(resolver.insert(FeatureDBContract.CONTENT_URI, values));
    }

    @Test
    public void registersFacesIntoTablesAndMarksPhotosIn() {
        Robolectric.setupContentProvider(FeatureDBContentProvider.class, "com.htc.visual_search.provider");
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        // Fill values 10 and 12 differ little, while 200 is far from both.
        long first = insertPhoto(resolver, "/sdcard/a.jpg", (byte) 10);
        long same = insertPhoto(resolver, "/sdcard/b.jpg", (byte) 12);
        long other = insertPhoto(resolver, "/sdcard/c.jpg", (byte) 200);

        FaceRegisterService service = Robolectric.buildService(FaceRegisterService.class).create().get();
        // Calling onHandleIntent directly runs the registration on the test thread; idling the
        // main looper afterwards runs anything the service posted there before the asserts.
        service.onHandleIntent(new Intent(context, FaceRegisterService.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(FaceRegisterService.RegisterStatus.DONE, FaceRegisterService.getRegisterStatus());
        assertTrue(new File(context.getFilesDir(), "album").exists());
        HashMap<Long, HashMap<Integer, Float>> tables = TableIOHelper.INSTANCE.copyTables();
        // There is one entry per registered photo; the keys of the inner maps are compared, so
        // photos with similar faces must share the same keys.
        assertEquals(3, tables.size());
        assertEquals(tables.get(first).keySet(), tables.get(same).keySet());
        assertNotEquals(tables.get(first).keySet(), tables.get(other).keySet());

        Cursor cursor = resolver.query(FeatureDBContract.CONTENT_URI, new String[] { "face_modeler_state" }, null, null, null);
        assertEquals(3, cursor.getCount());
        while (cursor.moveToNext()) {
            // Every row the service handled must be marked IN.
            assertEquals(FeatureDBContract.ModelerState.IN.toString(), cursor.getString(0));
        }
        cursor.close();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification may remain once registration is done.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void faceRegisterDoneBroadcastClearsTheProgressNotification() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification under the service's id so the broadcast has something to clear.
        nm.notify(FaceRegisterService.NOTIFICATION_ID, new Notification.Builder(context).setContentTitle("x").build());

        // setPackage limits delivery to this app, where NotificationReceiver handles
        // ACTION_FACE_REGISTER_DONE.
        context.sendBroadcast(new Intent(NotificationReceiver.ACTION_FACE_REGISTER_DONE).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
