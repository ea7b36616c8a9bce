/*
 * Binds MMService through its AIDL stub after MediaFixture has put two photos and a video in a
 * fresh DCIM folder and run a first scan, then drives the service only through that interface.
 * Results that arrive through listeners are awaited by sleeping and idling the main looper in a
 * bounded loop. Album membership lives in the c_album text column, which some tests write straight
 * through the provider with inAlbum before calling the service.
 */
package com.htc.mediamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.IMediaCollectionManager;
import com.htc.lib1.mediamanager.IonGroupInfoChangeListener;
import com.htc.lib1.mediamanager.IonSearchResultListener;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.providers.media.MediaManagerProvider;
import com.htc.mediamanager.retriever.utils.IDGenerator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The media manager service as a client binds it: collections by source type, and its change broadcast. */
@RunWith(RobolectricTestRunner.class)
public class MMServiceTest {
    /**
     * Each test gets a new root folder, so the files and database rows of one test do not leak
     * into the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application mApp;
    private IMediaCollectionManager mService;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Two images and one video: the grouping test expects a collection counting all 3.
        MediaFixture.setUp(mApp, folder.getRoot(), "IMG_1.jpg", "IMG_2.jpg", "VID_1.mp4");
        MMService service = Robolectric.buildService(MMService.class).create().get();
        // asInterface on the binder that onBind returns gives an in-process proxy, so each call
        // below runs the service's code on the test thread.
        mService = IMediaCollectionManager.Stub.asInterface(service.onBind(new Intent()));
    }

    @Test
    public void groupsAlbumsForItsClient() throws Exception {
        final List<Collection> received = new ArrayList<Collection>();
        // A one-element array lets the anonymous listener write the state, since a captured local
        // must be final.
        final int[] lastState = {0};
        mService.setGroupInfoChangeListener("client", new IonGroupInfoChangeListener.Stub() {
            @Override
            public void onGroupStatusChanged(int taskId, int state, int level, Bundle extras) {
                lastState[0] = state;
            }

            @Override
            public void onCollectionListUpdate(int taskId, List<Collection> list, int mode, int level, Bundle extras) {
                // Locked because the callback may run on another thread than the test; clear then
                // addAll keeps only the latest list.
                synchronized (received) {
                    received.clear();
                    received.addAll(list);
                }
            }
        });
        Bundle extras = new Bundle();
        extras.putInt("key_integer_service_type", 1);
        extras.putInt("key_int_task_id", 7);
        // startGrouping hands back the task id given under key_int_task_id, here 7.
        assertEquals(7, mService.startGrouping("client", 0, 1023, 0, extras));
        // Waits at most 400 × 25 ms, about 10 s, idling the main looper each round so posted
        // callbacks run, and stops as soon as state 2003 arrives.
        for (int i = 0; i < 400 && lastState[0] != 2003; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2003, lastState[0]);
        int items = 0;
        synchronized (received) {
            for (Collection c : received) {
                // Every returned collection must have source type 0, and the largest total count
                // must be 3, so at least one collection holds every fixture file.
                assertEquals(0, c.getSourceType());
                items = Math.max(items, c.getTotalCount());
            }
        }
        assertEquals(3, items);
    }

    @Test
    public void virtualAlbumTakesItemsAndTheChangeIsBroadcast() throws Exception {
        Collection album = mService.createCollection(4, "collection_album_user", "Trip", 0, null);
        assertNotNull(album);
        long[] ids = {MediaFixture.id(mApp, "IMG_1.jpg"), MediaFixture.id(mApp, "IMG_2.jpg")};
        // addToCollection returns how many items it added: both photos.
        assertEquals(2, mService.addToCollection(ids, album, null));
        boolean broadcast = false;
        // Any broadcast sent so far with the group-update action sets the flag; |= keeps it true
        // once found.
        for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
            broadcast |= "com.htc.mediamanager.Intent.ACTION_GROUP_UPDATE_COMPLETED".equals(sent.getAction());
        }
        assertTrue(broadcast);
        // Read back by id rather than trusting the returned object, so name and image count come
        // from storage.
        Collection reread = mService.getCollection(4, "collection_album_user", album.getId(), null);
        assertEquals("Trip", reread.getName());
        assertEquals(2, reread.getImageCount());
    }

    @Test
    public void deletingAnAlbumLeavesTheAlbumWhoseIdHoldsItsId() throws Exception {
        // Album ids are text, and "14" contains "4": deleting album 4 must not touch the item
        // whose c_album is "14".
        inAlbum("IMG_1.jpg", "14");
        inAlbum("IMG_2.jpg", "4");
        // Built locally, not by createCollection: only its type string, id "4" and source type 4
        // identify the album.
        Collection album = new Collection("collection_album_user", "4", "Four");
        album.setSourceType(4);
        assertEquals(1, mService.deleteCollection(album, null, null));
        assertEquals(1, MediaFixture.count(mApp, "c_album=?", "14"));
        assertEquals(0, MediaFixture.count(mApp, "c_album=?", "4"));
    }

    @Test
    public void anItemOfAlbum14JoinsAlbum4() throws Exception {
        inAlbum("IMG_1.jpg", "14");
        Collection album = new Collection("collection_album_user", "4", "Four");
        album.setSourceType(4);
        mService.addToCollection(new long[] {MediaFixture.id(mApp, "IMG_1.jpg")}, album, null);
        // The item keeps album 14 and gains 4, so c_album becomes the ";"-joined list "14;4"; the
        // "4" inside "14" is not taken as existing membership.
        assertEquals(1, MediaFixture.count(mApp, "c_album=?", "14;4"));
    }

    @Test
    public void aServiceTagTakesNoItemsOfTheUserTagOfItsName() throws Exception {
        // A user tag and a service tag share the name "Beach"; only the user tag is given an item.
        Collection user = mService.createCollection(5, "collection_cloudtag_user", "Beach", 0, null);
        mService.addToCollection(new long[] {MediaFixture.id(mApp, "IMG_1.jpg")}, user, null);
        Collection service = mService.createCollection(5, "collection_cloudtag_service", "Beach", 0, null);
        // The user tag's where arguments have one entry, its item; the service tag's have none, so
        // the same name does not pull in the user tag's item.
        assertEquals(1, mService.getWhereParameters(user, 1023, null).getStringArray("key_files_args").length);
        assertEquals(0, mService.getWhereParameters(service, 1023, null).getStringArray("key_files_args").length);
    }

    /**
     * Sets c_album of the named file's row directly through the Files URI, bypassing the service.
     */
    private void inAlbum(String name, String albumId) {
        ContentValues v = new ContentValues();
        v.put("c_album", albumId);
        mApp.getContentResolver().update(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, v, "_id=?",
                new String[] {String.valueOf(MediaFixture.id(mApp, name))});
    }

    @Test
    public void twoDevicesMakeDifferentAlbumIdsAtOneTime() {
        // Both ids use the same timestamp, so any difference must come from the device id.
        long now = System.currentTimeMillis();
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The provider is set up again after each ANDROID_ID change, before the id is made.
        Robolectric.setupContentProvider(MediaManagerProvider.class, "mediamanager");
        String first = IDGenerator.genTimebaseID(null, now);
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "3c1f0a7be2d94406");
        Robolectric.setupContentProvider(MediaManagerProvider.class, "mediamanager");
        assertNotEquals(first, IDGenerator.genTimebaseID(null, now));
    }

    @Test
    public void searchFindsCollectionsByName() throws Exception {
        final List<Collection> found = new ArrayList<Collection>();
        final int[] state = {0};
        // Unlike the grouping listener, results are appended rather than replaced, so the count
        // below covers every result callback.
        mService.setSearchResultListener("client", new IonSearchResultListener.Stub() {
            @Override
            public void onSearchStatusChanged(int taskId, int s, Bundle extras) {
                state[0] = s;
            }

            @Override
            public void onSearchResult(int taskId, List<Collection> result, int tagType, Bundle extras) {
                synchronized (found) {
                    found.addAll(result);
                }
            }
        });
        // The lowercase fragment "dci" must match exactly one collection, the DCIM folder the
        // fixture filled.
        mService.search("client", "dci", new Bundle());
        // Same bounded wait as above, until the search status reaches 2.
        for (int i = 0; i < 400 && state[0] != 2; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, found.size());
        assertEquals("DCIM", found.get(0).getName());
    }

    @Test
    public void unknownSourcesAndNamelessAlbumsGiveNothing() throws Exception {
        // Source type 9 gives no collection, an empty album name creates none, and the name update
        // request is refused.
        assertNull(mService.getCollection(9, "collection_album_user", "x", null));
        assertNull(mService.createCollection(4, "collection_album_user", "", 0, null));
        assertFalse(mService.requestUpdateCollectionName("client", 1, 0, null));
    }
}
