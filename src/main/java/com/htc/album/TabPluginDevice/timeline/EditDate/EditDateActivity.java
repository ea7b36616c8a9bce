/*
 * Lets the user pick a day and sets the date taken of one item, or of every item of a collection,
 * to that day. Each launcher goes through start, which puts the collection and any item or bundle
 * into the intent and starts this screen for a result. onCreate builds a date picker with a done
 * button, and the button calls onDone. onDone refuses days in the future, then writes the date
 * either straight away or after the media manager has expanded the collection. applyDate does the
 * writes and builds the result intent.
 */
package com.htc.album.TabPluginDevice.timeline.EditDate;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.opensense2.album.util.GalleryMedia;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Sets the date taken of one item, or of every item of a collection (as the media manager expands it), to a
 * picked day. Results: RESULT_OK with the changed items ("key_edit_date_result_gallery_medias")
 * and the collection ("key_edit_date_result_collection_type"/"_id"); 3 for a day in the future
 * (nothing changed); RESULT_CANCELED.
 */
public class EditDateActivity extends Activity {
    private static final String TAG = "EditDateActivity";
    static final String KEY_COLLECTION = "key_edit_date_collection";
    static final String KEY_MEDIA = "key_selected_media";
    /**
     * Kept apart from RESULT_OK (-1) and RESULT_CANCELED (0) so the caller can tell a refused
     * future day from success or cancel.
     */
    public static final int RESULT_FUTURE_DATE = 3;

    private DatePicker mDatePicker = null;

    /** Edits the date of the whole collection. */
    public static void launch(Activity activity, GalleryCollection collection, int requestCode) {
        start(activity, collection, null, null, requestCode);
    }

    /** Edits the date of one item of the collection. */
    public static void launch(Activity activity, GalleryCollection collection, GalleryMedia media, boolean fromFullscreen, int requestCode) {
        start(activity, collection, media, null, requestCode);
    }

    /** Edits the date of the item the bundle names ("key_selected_media"), else of the collection. */
    public static void launchWithSinglePicker(Activity activity, int requestCode, GalleryCollection collection, Bundle bundle) {
        start(activity, collection, null, bundle, requestCode);
    }

    /**
     * A null activity or collection starts nothing. The bundle goes in first, so the collection
     * and item put in afterwards replace same-named bundle entries. With no item given, a
     * "key_selected_media" entry from the bundle stays and selects that single item.
     */
    private static void start(Activity activity, GalleryCollection collection, GalleryMedia media, Bundle bundle, int requestCode) {
        if (activity == null || collection == null) {
            Log.w(TAG, "[launch] no activity or collection");
            return;
        }
        Intent intent = new Intent(activity, EditDateActivity.class);
        if (bundle != null) intent.putExtras(bundle);
        intent.putExtra(KEY_COLLECTION, collection);
        if (media != null) intent.putExtra(KEY_MEDIA, media);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mDatePicker = new DatePicker(this);
        root.addView(mDatePicker);
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> onDone());
        root.addView(done);
        setContentView(root);
    }

    void onDone() {
        Calendar day = Calendar.getInstance();
        // Midnight of the picked day in local time. Today passes the check because its midnight
        // has already gone by; tomorrow fails it.
        day.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(), 0, 0, 0);
        if (day.getTimeInMillis() > System.currentTimeMillis()) {
            setResult(RESULT_FUTURE_DATE);
            finish();
            return;
        }
        // Noon of the day, capped at now. Picking today at 09:00 gives the current moment, because
        // noon is still ahead. Picking yesterday gives yesterday at 12:00, so the date taken never
        // lies in the future.
        day.set(Calendar.HOUR_OF_DAY, 12);
        final long date = Math.min(day.getTimeInMillis(), System.currentTimeMillis());
        final GalleryCollection collection = getIntent().getParcelableExtra(KEY_COLLECTION);
        // A single item, or no collection at all, needs no expansion. applyDate then writes only
        // that item, or nothing when neither is present.
        if (getIntent().getParcelableExtra(KEY_MEDIA) != null || collection == null) {
            setResult(RESULT_OK, applyDate(date, null));
            finish();
            return;
        }
        // a collection's items are the media manager's (an event is no folder)
        final MediaManager manager = new MediaManager(this);
        // The listener is set before connect below, so the connection is always reported. The
        // expand result disconnects, then answers with the expanded items and finishes.
        manager.setMMServiceStatusListener(new MediaManager.onMMServiceStatusListener() {
            public void onServiceConnected() {
                manager.setExpandResultListener(new MediaManager.onExpandResultListener() {
                    public void onExpandResult(int taskId, ArrayList<MediaObject> items, int mode, Bundle extras) {
                        manager.disConnect();
                        setResult(RESULT_OK, applyDate(date, items));
                        finish();
                    }

                    public void onCollectionUpdated(int taskId, Collection c, Bundle extras) {
                    }

                    public void onExpandStatusChanged(int taskId, int state, Bundle extras) {
                    }
                });
                // The collection's own media manager data is used when it has some. Otherwise the
                // manager looks the collection up by source type, type and id.
                Collection data = collection.getData() != null ? collection.getData()
                        : manager.getCollection(collection.getSourceType(), collection.getType(), collection.getId(), null);
                manager.expand(data, collection.getSupportedMediaTypes(), null);
            }

            public void onServiceDisconnected() {
            }

            // If the connection fails, no date has been written, so the screen answers
            // RESULT_CANCELED.
            public void onServiceConnectionError(String errorReason) {
                Log.w(TAG, "[onDone] " + errorReason);
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        manager.connect();
    }

    /**
     * Rereads the collection and item from the intent. A single item takes precedence over the
     * expanded items. Only rows whose update reports at least one changed row go into the result
     * list, which may be empty.
     */
    private Intent applyDate(long dateTaken, ArrayList<MediaObject> items) {
        Intent intent = getIntent();
        GalleryCollection collection = intent.getParcelableExtra(KEY_COLLECTION);
        GalleryMedia media = intent.getParcelableExtra(KEY_MEDIA);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
        ArrayList<GalleryMedia> changed = new ArrayList<GalleryMedia>();
        if (media != null && media.getUri() != null) {
            if (getContentResolver().update(media.getUri(), values, null, null) > 0) changed.add(media);
        } else if (items != null) {
            for (MediaObject item : items) {
                GalleryMedia m = new GalleryMedia(item);
                if (m.getUri() != null && getContentResolver().update(m.getUri(), values, null, null) > 0) changed.add(m);
            }
        }
        Intent result = new Intent();
        result.putParcelableArrayListExtra("key_edit_date_result_gallery_medias", changed);
        // The collection's type and id let the caller find the span the edited items belonged to.
        if (collection != null) {
            result.putExtra("key_edit_date_result_collection_type", collection.getType());
            result.putExtra("key_edit_date_result_collection_id", collection.getId());
        }
        return result;
    }
}
