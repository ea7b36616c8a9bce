/*
 * Checks MediaFilter.getSupportCode on feed items, each holding one media content of a given mime
 * type and size. Videos up to ResolutionFilter's supported size pass, larger ones and unknown
 * types are rejected, photos pass at any size, and an item with no content counts as an unknown
 * type.
 */
package com.htc.zeroediting.mediafilter;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import com.htc.media.aggregator.feed.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaFilterTest {
    private static Item item(String mimeType, long width, long height) {
        Item item = new Item();
        item.setLink("/sdcard/DCIM/clip");
        Item.Media.Content content = item.getMedia().new Content();
        content.setType(mimeType);
        content.setWidth(width);
        content.setHeight(height);
        item.getMedia().addContent(content);
        return item;
    }

    @Test
    public void playableVideosAndPhotosPassAndTheRestIsLeftOut() {
        Point max = ResolutionFilter.getSupportedResolution();
        assertEquals(SupportCode.IS_SUPPORT, MediaFilter.getSupportCode(item("video/mp4", max.x, max.y)));
        // An upper-case type passes too, so the type match ignores case.
        assertEquals(SupportCode.IS_SUPPORT, MediaFilter.getSupportCode(item("VIDEO/3GPP", 640, 480)));
        assertEquals("photos pass whatever their size", SupportCode.IS_SUPPORT, MediaFilter.getSupportCode(item("image/jpeg", 8000, 6000)));
        assertEquals(SupportCode.UNKNOWN_MIME_TYPE, MediaFilter.getSupportCode(item("video/x-matroska", 640, 480)));
        // Two pixels over on each side is enough to exceed the supported resolution.
        assertEquals(SupportCode.UNSUPPORT_RESOLUTION, MediaFilter.getSupportCode(item("video/mp4", max.x + 2, max.y + 2)));
        assertEquals("no content", SupportCode.UNKNOWN_MIME_TYPE, MediaFilter.getSupportCode(new Item()));
    }
}
