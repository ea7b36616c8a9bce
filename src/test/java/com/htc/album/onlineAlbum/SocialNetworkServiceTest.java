/*
 * Drives SocialNetworkService through its AIDL binder interface, the same way a bound client
 * would. The download test registers a callback and requests a local file: URL through
 * downloadPhotobyUrl. It then waits on a latch that either callback releases, and checks the
 * reported path and the copied bytes. The second test checks getAlbums with no signed-in account
 * and the start/stop album loader calls.
 */
package com.htc.album.onlineAlbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.htc.album.onlineItem.CacheAlbum;
import com.htc.album.onlineItem.CachePhoto;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialNetworkServiceTest {

    /**
     * onBind returns the service's binder, and Stub.asInterface wraps it as the interface.
     */
    private IDataCenterService bind(SocialNetworkService service) {
        return IDataCenterService.Stub.asInterface(service.onBind(new Intent(IDataCenterService.class.getName())));
    }

    @Test
    public void downloadByUrlLandsInThePhotoCacheAndReportsItsPath() throws Exception {
        SocialNetworkService service = Robolectric.buildService(SocialNetworkService.class).create().get();
        IDataCenterService dc = bind(service);
        final String[] reported = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        dc.registerCallback(new IDataCenterServiceCallBack.Stub() {
            public void onDCDLfinished(CachePhoto photo, String path, Bundle extras) {
                reported[0] = path;
                done.countDown();
            }

            // The error callback also counts down, so a failed download ends the wait early;
            // reported[0] then stays null and the path assertion fails instead of timing out.
            public void onDCDLError(Bundle extras) {
                done.countDown();
            }
        });
        File source = File.createTempFile("online", ".jpg");
        byte[] bytes = "a small online photo".getBytes("UTF-8");
        Files.write(source.toPath(), bytes);
        // A file: URL lets the download run without a network.
        String url = source.toURI().toURL().toString();

        Bundle data = new Bundle();
        data.putString("download_key", url);
        // A return of -1 counts as a refused request.
        assertTrue(dc.downloadPhotobyUrl("flickr", url, null, data) != -1);
        assertTrue(done.await(10, TimeUnit.SECONDS));

        // The expected location is the cache directory joined with the file name that
        // OnlineAlbumHelper derives from the service name and the URL.
        String expected = OnlineAlbumHelper.getCachePath(service) + OnlineAlbumHelper.getImageFileName(service, "flickr", url);
        assertEquals(expected, reported[0]);
        assertArrayEquals(bytes, Files.readAllBytes(new File(expected).toPath()));
    }

    @Test
    public void accountCallsWithoutSignInGiveOneErrorElementAndAlbumLoadersStartOnce() throws Exception {
        SocialNetworkService service = Robolectric.buildService(SocialNetworkService.class).create().get();
        IDataCenterService dc = bind(service);

        List<CacheAlbum> albums = dc.getAlbums("facebook", "me");
        assertEquals(1, albums.size());
        // With no sign-in, the list holds a single element that carries error code 890 instead of
        // album data.
        assertEquals(890, albums.get(0).getErrorCode());

        List<CachePhoto> none = new ArrayList<CachePhoto>();
        // Starting the same album twice returns true and then false; stopping it likewise returns
        // true once and then false.
        assertTrue(dc.startLoadingAlbum("facebook", "a1", none));
        assertFalse(dc.startLoadingAlbum("facebook", "a1", none));
        assertTrue(dc.stopLoadingAlbum("facebook", "a1"));
        assertFalse(dc.stopLoadingAlbum("facebook", "a1"));
    }
}
