/*
 * Builds three feed Items with 640x480 media content and passes them to AssetsLoader.toFeedItem: a
 * JPEG, an MP4 with favorite 0x40 and a Matroska video. The call also gets an empty
 * LongSparseArray, a one-element int array, a content URI and two output lists. The returned feed
 * keeps only the first two items as contents, in input order. The covers and selects lists are
 * filled as side outputs of the same call.
 */
package com.htc.assetsloader;

import static org.junit.Assert.assertEquals;

import android.util.LongSparseArray;

import com.htc.assetsloader.LocalImageVideoAssetsLoader.FeedItem;
import com.htc.media.aggregator.feed.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A collection's media items become the highlight editor's feed, as the editor back end's load task asks for it. */
@RunWith(RobolectricTestRunner.class)
public class AssetsLoaderTest {

    /**
     * Each item gets one media content with the given MIME type and a fixed 640x480 size.
     */
    private static Item item(long id, String link, String mimeType, int favorite) {
        Item item = new Item();
        item.setId(id);
        item.setLink(link);
        item.setFavorite(favorite);
        Item.Media.Content content = item.getMedia().new Content();
        content.setType(mimeType);
        content.setWidth(640);
        content.setHeight(480);
        item.getMedia().addContent(content);
        return item;
    }

    @Test
    public void playableItemsBecomeTheFeedWithTheirCoversAndSelections() {
        List<Item> collection = Arrays.asList(item(1, "/sdcard/DCIM/IMG_1.jpg", "image/jpeg", 0),
                item(2, "/sdcard/DCIM/VID_2.mp4", "video/mp4", 0x40),
                item(3, "/sdcard/DCIM/VID_3.mkv", "video/x-matroska", 0));
        List<FeedItem> covers = new ArrayList<FeedItem>();
        List<FeedItem> selects = new ArrayList<FeedItem>();

        FeedItem feed = AssetsLoader.toFeedItem(RuntimeEnvironment.getApplication(), collection, new LongSparseArray<Item>(),
                new int[] { 2 }, new String[] { "content://media/external/images/media/1" }, covers, selects,
                null, null, null, null, false);

        List<FeedItem> contents = feed.getContentsArrayList();
        // The Matroska item does not become content; only the JPEG and the MP4 remain.
        assertEquals(2, contents.size());
        assertEquals("/sdcard/DCIM/IMG_1.jpg", contents.get(0).getLink());
        assertEquals(0, contents.get(0).getDataType());
        assertEquals(1, contents.get(1).getDataType());
        // The favorite-flagged video gets priority 18 | 1, which is 19.
        assertEquals(18 | 1, contents.get(1).getPriorityType());
        // The MP4 becomes the cover, and the JPEG becomes the selection.
        assertEquals("/sdcard/DCIM/VID_2.mp4", covers.get(0).getLink());
        assertEquals("/sdcard/DCIM/IMG_1.jpg", selects.get(0).getLink());
    }
}
