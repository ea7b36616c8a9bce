/*
 * Round-trip test of the feature content provider: a row inserted through the contract URI must
 * come back through the row URI that insert returns. The query also reads ash_modeler_state, which
 * the insert never sets, so the test checks that this column defaults to the OUT modeler state.
 */
package com.htc.imagematch.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeatureDBContentProviderTest {

    @Test
    public void insertedFeatureIsReadBackByItsUri() {
        // Registers the provider with Robolectric under this authority; without it, the resolver
        // would find no provider for CONTENT_URI.
        Robolectric.setupContentProvider(FeatureDBContentProvider.class, "com.htc.visual_search.provider");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("image_id", 42L);
        values.put("path", "/sdcard/DCIM/a.jpg");
        values.put("state", "NEW");
        Uri row = resolver.insert(FeatureDBContract.CONTENT_URI, values);
        assertNotNull(row);

        // The row URI alone, with no selection, must narrow the query to the inserted row.
        Cursor cursor = resolver.query(row, new String[] { "image_id", "path", "ash_modeler_state" }, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(42L, cursor.getLong(0));
        assertEquals("/sdcard/DCIM/a.jpg", cursor.getString(1));
        assertEquals(FeatureDBContract.ModelerState.OUT.toString(), cursor.getString(2));
        cursor.close();
    }
}
