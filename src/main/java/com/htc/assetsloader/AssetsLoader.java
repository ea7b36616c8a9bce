/*
 * Turns media feed Items into a FeedItem list for editing, dropping unsupported or unknown-type
 * media and tagging each kept wrapper with priority, order, rank, collaboration and depth
 * information. toFeedItem walks the Items once, adds each wrapper to a result container, and
 * gathers cover and selected wrappers into sparse arrays keyed by wrapper index. Zoe image and
 * video pairs noted during that walk are then looked up in the MediaStore files table by
 * getZoeVideosFromDatabase. That method appends the partner entries and may swap them into the
 * cover and selection arrays before those arrays are copied to the caller's lists. Static path
 * tests recognise Zoe, outro and free-add clips, and a static 3D flag, set once at class load,
 * decides whether the depth bit is cleared from each Item.
 */
package com.htc.assetsloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.htc.media.aggregator.feed.Item;
import com.htc.videohighlights.util.HtcCustomizationManager;
import com.htc.zero.library.collaborate.CollaborateEvent;
import com.htc.zero.library.collaborate.Collaborator;
import com.htc.zero.library.collaborate.MediaItem;
import com.htc.zeroediting.mediafilter.MediaFilter;
import com.htc.zeroediting.mediafilter.SupportCode;
import com.htc.zeroediting.util.FileUtils;
import com.htc.zeroediting.util.SystemUtils;
import com.htc.zeroediting.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AssetsLoader {
    /**
     * Group 1 keeps everything up to and including "_ZOE", so "/DCIM/IMAG0012_ZOE0003.jpg" yields
     * "/DCIM/IMAG0012_ZOE", and toFeedItem appends "VIDEO.mp4" to it to name the paired video.
     */
    public static final Pattern ZOE_PATTERN = Pattern.compile("(.*IMAG\\d+_ZOE)\\d+.*");
    /**
     * Unlike ZOE_PATTERN, no digits are needed after "_ZOE", so "/DCIM/IMAG0012_ZOE.mp4" matches;
     * isZoeVideo uses it.
     */
    public static final Pattern ZOE_VIDEO_PATTERN = Pattern.compile("(.*IMAG\\d+_ZOE).*");
    /**
     * Needs "ZOE_" directly followed by one digit somewhere in the path, such as
     * "/DCIM/ZOE_1a.jpg".
     */
    public static final Pattern ZOE_IMAGE_PATTERN = Pattern.compile("(.*ZOE_\\d).*");

    protected static final Logger LOG = Logger.getLogger(AssetsLoader.class.getName());

    /**
     * Read for each Item in toFeedItem; when false, the depth bit is cleared from the Item before
     * any other check.
     */
    public static boolean mIsSupport3DEffect = false;
    /**
     * Replaced on every toFeedItem call and not null after one; only the value 256 is tested, and
     * it is compared with the depth bit.
     */
    public static HashSet<Integer> mExcludeDatabaseFlags = null;

    static {
        // Off HTC devices, 3D support stays false without asking SystemUtils.
        if (!HtcCustomizationManager.isHTCDevice()) {
            LOG.log(Level.INFO, "IS_HTC_DEVICE = false, support 3d = false");
            mIsSupport3DEffect = false;
        } else {
            mIsSupport3DEffect = SystemUtils.isSupport3DEffect();
        }
    }

    /**
     * True only when the path matches ZOE_VIDEO_PATTERN, ends in ".mp4" in any letter case, and
     * the file exists on disk; the regex and suffix checks run first, so the disk is touched only
     * for candidates.
     */
    public static boolean isZoeVideo(String link) {
        Matcher matcher = ZOE_VIDEO_PATTERN.matcher(link);
        boolean result = false;
        if (matcher.matches() && link.toLowerCase(Locale.getDefault()).endsWith(".mp4"))
            if (new File(link).exists())
                result = true;
        return result;
    }

    /**
     * Runs the same three checks as isZoeVideo, but with ZOE_IMAGE_PATTERN and a ".jpg" suffix.
     */
    public static boolean isNewZoeFormatImage(String link) {
        Matcher matcher = ZOE_IMAGE_PATTERN.matcher(link);
        boolean result = false;
        if (matcher.matches() && link.toLowerCase(Locale.getDefault()).endsWith(".jpg"))
            if (new File(link).exists())
                result = true;
        return result;
    }

    /**
     * An exact, case-sensitive string match against the outro clip path, with no normalising of
     * separators.
     */
    public static boolean isOutroClip(String link) {
        boolean result = false;
        String outroClipPath = FileUtils.getOutroClipPath();
        if (outroClipPath.equals(link)) {
            result = true;
        }
        return result;
    }
    /**
     * Builds the expected path from the project folder, e.g. "/proj" gives
     * "/proj/snapshoot_free.jpg", and compares it exactly with link.
     */
    public static boolean isFreeAddClip(String projectPath, String link) {
        boolean result = false;
        String freeAddImagePath = projectPath + File.separatorChar + "snapshoot_free.jpg";
        if (freeAddImagePath.equals(link)) {
            result = true;
        }
        return result;
    }

    /**
     * Fills coverFeeditemList and selectFeeditemList as side effects and returns the container of
     * all kept wrappers. itemList and rankItemMap must be non-null, and startId, endId and the ids
     * in selectId must parse as longs when present. Cover and select matches are made by Item id.
     * Zoe pairs found here are resolved against the MediaStore only after every Item has been
     * wrapped.
     */
    public static LocalImageVideoAssetsLoader.FeedItem toFeedItem(Context context, List<Item> itemList, LongSparseArray<Item> rankItemMap,
            int[] coverIds, String[] selectId, List<LocalImageVideoAssetsLoader.FeedItem> coverFeeditemList, List<LocalImageVideoAssetsLoader.FeedItem> selectFeeditemList,
            String startId, String endId, CollaborateEvent collaborateEvent, HashSet<Integer> excludeDatabaseFlags, boolean isGenerateRemix) {
        final double start = ViewUtils.getSeconds();
        // Acts as the container that every kept wrapper and every Zoe partner is added to.
        LocalImageVideoAssetsLoader.FeedItem result = new LocalImageVideoAssetsLoader.FeedItem(context, 0);
        // Post-incremented for each wrapper, so the first wrapper gets -1, the next 0, and so on;
        // wrappers dropped later for an unknown type still use up an index.
        int index = -1;
        HashSet<Long> coverIdSet = new HashSet<Long>();
        HashSet<Long> selectIdSet = new HashSet<Long>();
        SparseArray<LocalImageVideoAssetsLoader.FeedItem> coverItems = new SparseArray<LocalImageVideoAssetsLoader.FeedItem>();
        SparseArray<LocalImageVideoAssetsLoader.FeedItem> selectItems = new SparseArray<LocalImageVideoAssetsLoader.FeedItem>();
        HashMap<String, ZoeItem> zoeFeedItems = new HashMap<String, ZoeItem>();
        // A malformed start or end id throws here, before any Item is read.
        Long startIdLong = startId != null ? Long.parseLong(startId) : null;
        Long endIdLong = endId != null ? Long.parseLong(endId) : null;
        List<HashMap<String, MediaItem>> ceMaps = new ArrayList<HashMap<String, MediaItem>>();
        int ceOwnerIndex = -1;
        ArrayList<MediaItem> remixAllList = new ArrayList<MediaItem>();
        HashMap<String, MediaItem> remixSelectedMap = new HashMap<String, MediaItem>();
        // Stored in the static field, so the value outlives this call.
        if (excludeDatabaseFlags != null)
            mExcludeDatabaseFlags = excludeDatabaseFlags;
        else
            mExcludeDatabaseFlags = new HashSet<Integer>();
        if (selectId != null && selectId.length > 0) {
            for (String oneId : selectId) {
                try {
                    if (oneId != null) {
                        int lastIndex = oneId.lastIndexOf("/");
                        if (lastIndex >= 0) {
                            selectIdSet.add(Long.parseLong(oneId.substring(lastIndex + 1)));
                        }
                    }
                } catch (Throwable e) {
                    LOG.log(Level.WARNING, null, e);
                }
            }
        }

        // Remix mode needs the flag and an empty parsed selection, so one valid select id turns it
        // off.
        boolean isGenRemix = isGenerateRemix && selectIdSet.size() <= 0 ? true : false;
        LOG.log(Level.INFO, "isGenRemix: " + isGenRemix);

        if (coverIds != null) {
            for (int id : coverIds) {
                coverIdSet.add((long)id);
            }
        }

        if (collaborateEvent != null) {
            List<Collaborator> collaborators = collaborateEvent.getCollaborators();
            ceMaps.clear();
            ceOwnerIndex = -1;
            if (collaborators != null && collaborators.size() > 0) {
                HashMap<String, MediaItem> aCeMap = null;
                // Only collaborators with a non-empty share list get a map, so a map's position in
                // ceMaps counts just those collaborators, and ceOwnerIndex uses that same
                // position.
                for (int i = 0; i < collaborators.size(); i++) {
                    aCeMap = new HashMap<String, MediaItem>();
                    Collaborator c = collaborators.get(i);
                    List<MediaItem> itemList1 = c.getShareList();
                    if (itemList1 != null && itemList1.size() > 0) {
                        if (c.isAccountOwner())
                            ceOwnerIndex = ceMaps.size();
                        for (MediaItem mi : itemList1) {
                            // Keyed by path, so a path listed twice in one share list keeps the
                            // later MediaItem.
                            aCeMap.put(mi.getPath(), mi);
                            // Items with a null path are put in the map but kept out of the remix
                            // pool.
                            if (isGenRemix && mi.getPath() != null) {
                                remixAllList.add(mi);
                            }
                        }
                        ceMaps.add(aCeMap);
                    }
                }
            }
        }

        if (isGenRemix) {
            // The pool is put in random order and its first 16 paths are kept; with 10 shared
            // items, all 10 are kept. Without collaborators the map stays empty, and in remix mode
            // every Item is then skipped.
            Collections.shuffle(remixAllList);
            for(int j = 0; j < remixAllList.size() && j < 16; j++){
                remixSelectedMap.put(remixAllList.get(j).getPath(), remixAllList.get(j));
            }
        }

        for (Item item : itemList) {
            if (isGenRemix && !remixSelectedMap.containsKey(item.getLink())) {
                continue;
            }
            if (!mIsSupport3DEffect) {
                remove3DHtcType(item);
            }
            Item highlightRankItem = rankItemMap.get(item.getId());
            List<Item.Thumbnail> wrappedThumnails = item.getMedia().getThumbnails();
            List<Item.Media.Content> wrappedContents = item.getMedia().getContents();

            // deal with collaborators.
            if (collaborateEvent != null && ceMaps != null && ceMaps.size() > 0) {
                HashMap<String, MediaItem> aCeMap = null;
                // Every map is checked, so when several collaborators share the same path, the
                // last match sets the type. setHtcType replaces the whole value, so the Item's
                // earlier bits are dropped; other type strings leave the value untouched.
                for (int i = 0; i < ceMaps.size(); i++) {
                    aCeMap = ceMaps.get(i);
                    MediaItem mi = aCeMap.get(item.getLink());
                    if (mi != null) {
                        LOG.log(Level.INFO, "ETester aCeMap mi type = " + mi.getItemType());
                        if ("zoe".equals(mi.getItemType())) {
                            item.setHtcType(1);
                        } else if ("panorama".equals(mi.getItemType())) {
                            item.setHtcType(8);
                        }else if ("3d_macro".equals(mi.getItemType())){
                            item.setHtcType(64);
                        }
                    }
                }
            }

            // Runs after the collaborator type overwrite, so the filter sees the updated type.
            if (MediaFilter.getSupportCode(item) != SupportCode.IS_SUPPORT) {
                LOG.log(Level.INFO, "item is filter by MediaFilter: " + item.getLink());
                continue;
            }
            LocalImageVideoAssetsLoader.FeedItem mediaObjectWrapper = new LocalImageVideoAssetsLoader.FeedItem(context, index++);

            // With no content entry, duration, size and data type are left as the new wrapper
            // holds them.
            if (!wrappedContents.isEmpty()) {
                Item.Media.Content wrappedContent = wrappedContents.get(0);
                mediaObjectWrapper.setDuration(wrappedContent.getDuration());
                // Width and height are truncated to int.
                mediaObjectWrapper.setSize(new Point((int)wrappedContent.getWidth(), (int)wrappedContent.getHeight()));
                String mimeType = wrappedContent.getType();
                mediaObjectWrapper.setMimeType(mimeType);
                if (mimeType != null) {
                    mimeType = mimeType.toLowerCase(Locale.getDefault());
                    // A substring test on the lowered MIME type, so "image/jpeg" gives 0 and
                    // "video/mp4" gives 1; anything else, or null, gives -1, and the Item is
                    // dropped just below.
                    if (mimeType.contains("image")) {
                        mediaObjectWrapper.setDataType(0);
                    } else if (mimeType.contains("video")) {
                        mediaObjectWrapper.setDataType(1);
                    } else {
                        mediaObjectWrapper.setDataType(-1);
                        LOG.log(Level.WARNING, "Unknow content type: " + mimeType + " for " + item.getLink());
                    }
                } else {
                    mediaObjectWrapper.setDataType(-1);
                    LOG.log(Level.WARNING, "Unknow content type: " + mimeType + " for " + item.getLink());
                }
            }

            if (mediaObjectWrapper.getDataType() == -1) {
                continue;
            }
            mediaObjectWrapper.setLink(item.getLink());
            mediaObjectWrapper.setName(item.getTitle());
            mediaObjectWrapper.setPubDate(item.getPubdate());
            mediaObjectWrapper.setOrientation(item.getOrientation());
            // Favorite bit 0x80 outranks bit 0x40, and either one skips the htcType checks in the
            // last branch.
            if ((item.getFavorite() & 0x80) == 0x80) {
                mediaObjectWrapper.addPriorityType(178);
                try {
                    if (mediaObjectWrapper.getLink() != null) {
                        // Pairs this image with its video: a link like ".../IMAG0012_ZOE0003.jpg"
                        // is keyed by ".../IMAG0012_ZOEVIDEO.mp4".
                        Matcher matcher = ZOE_PATTERN.matcher(mediaObjectWrapper.getLink());
                        if (matcher.matches()) {
                            ZoeItem zoeItem = new ZoeItem(mediaObjectWrapper, matcher.group(1) + "VIDEO.mp4");
                            zoeFeedItems.put(zoeItem.getItemPath(), zoeItem);
                        }
                    }
                } catch (Throwable e){
                    LOG.log(Level.WARNING, null, e);
                }
            } else if ((item.getFavorite() & 0x40) == 0x40) {
                mediaObjectWrapper.addPriorityType(18);
            } else {
                // htcType bit 1 wins over the duo-effect bits 0x40 and 0x80, and only one of these
                // three is applied.
                if ((item.getHtcType() & 1) == 1) {
                    mediaObjectWrapper.addPriorityType(81);

                    // the Zoe video is paired with the image of the same name
                    try {
                        if (mediaObjectWrapper.getLink() != null) {
                            // Every "mp4" in the path is replaced, so "/DCIM/clip.mp4" becomes
                            // "/DCIM/clip.jpg", the still paired with this video.
                            String originZoeVideoLink = mediaObjectWrapper.getLink().replace("mp4", "jpg");
                            ZoeItem zoeItem = new ZoeItem(mediaObjectWrapper, originZoeVideoLink);
                            zoeFeedItems.put(zoeItem.getItemPath(), zoeItem);
                        }
                    }catch (Throwable e){
                        LOG.log(Level.WARNING, null, e);
                    }
                } else if ((item.getHtcType() & 0x40) == 0x40) {
                    mediaObjectWrapper.setDuoEffectType(1);
                } else if ((item.getHtcType() & 0x80) == 0x80) {
                    mediaObjectWrapper.setDuoEffectType(2);
                }
            }

            // Flag 256 has the same value as bit 0x100, which is tested next; when 3D support is
            // off, that bit was already cleared, so the depth map flag is 0.
            boolean excludeDepthFlag = mExcludeDatabaseFlags.contains(256);
            LOG.log(Level.INFO, "excludeDepthFlag=" + excludeDepthFlag);
            if (!excludeDepthFlag && (item.getHtcType() & 0x100) == 0x100){
                mediaObjectWrapper.setDualLensDepthMap(1);
            }else{
                mediaObjectWrapper.setDualLensDepthMap(0);
            }

            // Favorite bit 1 adds its priority on top of whatever the branches above chose.
            if ((item.getFavorite() & 1) == 1) {
                mediaObjectWrapper.addPriorityType(4096);
            }

            if (wrappedThumnails.size() > 0) {
                mediaObjectWrapper.setThumbnail(wrappedThumnails.get(0));
            }
            // The rank is the duration of the rank Item's first content, or 0 when it has none,
            // and it is written back onto the source Item.
            if (highlightRankItem != null) {
                List<Item.Media.Content> highlightRankContent = highlightRankItem.getMedia().getContents();
                if (highlightRankContent.size() > 0) {
                    mediaObjectWrapper.setHighlightRank(highlightRankContent.get(0).getDuration());
                } else {
                    mediaObjectWrapper.setHighlightRank(0.0d);
                }
                item.setRank(mediaObjectWrapper.getHighlightRank());
            } else {
                mediaObjectWrapper.setHighlightRank(0.0d);
            }
            // Order 1 marks the start Item, 2 the end Item, 3 an Item that is both, and 0 any
            // other; e.g. start "5", end "5" and Item 5 give 3.
            if (startIdLong != null && startIdLong.equals(item.getId())) {
                if (endIdLong != null && startIdLong.equals(endIdLong)) {
                    mediaObjectWrapper.setOrder(3);
                } else {
                    mediaObjectWrapper.setOrder(1);
                }
            } else if (endIdLong != null && endIdLong.equals(item.getId())) {
                if (startIdLong != null && startIdLong.equals(endIdLong)) {
                    mediaObjectWrapper.setOrder(3);
                } else {
                    mediaObjectWrapper.setOrder(2);
                }
            } else {
                mediaObjectWrapper.setOrder(0);
            }

            // The first map holding this link decides: the owner's map gives -1, and any other map
            // gives its position in ceMaps.
            mediaObjectWrapper.setCollaborationId(-1);
            if (ceMaps != null && ceMaps.size() > 0) {
                for (int i = 0; i < ceMaps.size(); i++) {
                    HashMap<String, MediaItem> aCeMap = ceMaps.get(i);
                    if (aCeMap.get(mediaObjectWrapper.getLink()) != null) {
                        if (ceOwnerIndex != i) {
                            mediaObjectWrapper.setCollaborationId(i);
                        } else {
                            mediaObjectWrapper.setCollaborationId(-1);
                        }
                        break;
                    }
                }
            }
            // Keyed by wrapper index, so the sparse arrays iterate in the order the wrappers were
            // made.
            if (coverIdSet.contains(item.getId())) {
                coverItems.put(mediaObjectWrapper.getIndex(), mediaObjectWrapper);
            }
            if (selectIdSet.contains(item.getId())) {
                selectItems.put(mediaObjectWrapper.getIndex(), mediaObjectWrapper);
            }
            result.add(mediaObjectWrapper);
        }

        double startRetrieveDatabase = ViewUtils.getSeconds();
        // Must run before the copy below, because it can replace cover and selection entries with
        // their Zoe partners.
        if (zoeFeedItems.size() > 0) {
            getZoeVideosFromDatabase(context, zoeFeedItems, result, coverItems, selectItems);
        }
        LOG.log(Level.INFO, "Spend " + (ViewUtils.getSeconds() - startRetrieveDatabase) + " to retrieve ZoeVideo list");

        int key = 0;
        // keyAt walks keys in ascending order, so the caller's lists follow wrapper order.
        for (int i = 0; i < coverItems.size(); i++) {
            key = coverItems.keyAt(i);
            LocalImageVideoAssetsLoader.FeedItem item = coverItems.get(key);
            if (item != null) {
                coverFeeditemList.add(item);
            }
        }
        for (int i = 0; i < selectItems.size(); i++) {
            key = selectItems.keyAt(i);
            LocalImageVideoAssetsLoader.FeedItem item = selectItems.get(key);
            if (item != null) {
                selectFeeditemList.add(item);
            }
        }

        final double end = ViewUtils.getSeconds();
        LOG.log(Level.INFO, "Spend " + (end - start) + " to generate FeedItem list");
        return result;
    }

    /**
     * Runs one MediaStore query for all partner paths at once, builds a wrapper for each returned
     * row and appends it to feedItems. It copies rank, order, collaboration id and the 4096
     * priority from the wrapper that recorded the pair. Failures are logged, and a failure inside
     * a row skips only the rest of that row.
     */
    private static void getZoeVideosFromDatabase(Context context, HashMap<String, ZoeItem> zoeFeedItems,
            LocalImageVideoAssetsLoader.FeedItem feedItems, SparseArray<LocalImageVideoAssetsLoader.FeedItem> coverItems,
            SparseArray<LocalImageVideoAssetsLoader.FeedItem> selectItems) {
        if (zoeFeedItems == null || zoeFeedItems.size() == 0)
            return;
        Cursor cursor = null;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            String[] projection = {
                    "_id",
                    "datetaken",
                    "date_modified",
                    "date_added",
                    "_display_name",
                    "_data",
                    "width",
                    "height",
                    "mime_type",
                    "duration"
            };
            StringBuilder queryString = new StringBuilder();
            // Adds one "_data = ?" clause and one argument per partner path, e.g. two paths give
            // "_data = ? OR _data = ?".
            String[] itemPaths = new String[zoeFeedItems.size()];
            int index = 0;
            for (ZoeItem zoeItem : zoeFeedItems.values()) {
                if (queryString.length() > 0) {
                    queryString.append(" OR ");
                }
                queryString.append("_data").append(" = ?");
                itemPaths[index++] = zoeItem.getItemPath();
            }
            final Uri files = MediaStore.Files.getContentUri("external");
            cursor = context.getContentResolver().query(files, projection, queryString.toString(), itemPaths, null);
            LocalImageVideoAssetsLoader.FeedItem zoeVideoItem = null;
            while (cursor.moveToNext()) {
                try {
                // The wrapper's index is the MediaStore _id, which the size repair below uses to
                // find the row.
                zoeVideoItem = new LocalImageVideoAssetsLoader.FeedItem(context, cursor.getInt(cursor.getColumnIndex("_id")));
                zoeVideoItem.setName(cursor.getString(cursor.getColumnIndex("_display_name")));
                // datetaken is in milliseconds, while date_modified and date_added are in seconds,
                // so each fallback multiplies by 1000; e.g. 12 seconds becomes 12000.
                long date = cursor.getLong(cursor.getColumnIndex("datetaken"));
                if (date <= 0) {
                    date = cursor.getLong(cursor.getColumnIndex("date_modified")) * 1000;
                }
                if (date <= 0) {
                    date = cursor.getLong(cursor.getColumnIndex("date_added")) * 1000;
                }
                zoeVideoItem.setPubDate(new Date(date));
                zoeVideoItem.setMimeType(cursor.getString(cursor.getColumnIndex("mime_type")));
                Point size = new Point(cursor.getInt(cursor.getColumnIndex("width")), cursor.getInt(cursor.getColumnIndex("height")));
                zoeVideoItem.setSize(size);
                zoeVideoItem.setLink(cursor.getString(cursor.getColumnIndex("_data")));
                // The stored duration is in milliseconds and is kept here in seconds, so 4500
                // becomes 4.5.
                zoeVideoItem.setDuration(cursor.getDouble(cursor.getColumnIndex("duration")) * 0.001d);

                // Rows whose path is not a partner key still get a wrapper and are appended, just
                // without the copied values.
                ZoeItem zoeItem = zoeFeedItems.get(zoeVideoItem.getLink());
                if (zoeItem != null) {
                    zoeVideoItem.setHighlightRank(zoeItem.getFeedItem().getHighlightRank());
                    zoeVideoItem.setOrder(zoeItem.getFeedItem().getOrder());
                    zoeVideoItem.setCollaborationId(zoeItem.getFeedItem().getCollaborationId());
                    if ((zoeItem.getFeedItem().getPriorityType() & 4096) == 4096) {
                        zoeVideoItem.addPriorityType(4096);
                    }
                    // A partner replaces a cover entry only when the recorded wrapper was a cover.
                    // It replaces a selection entry only when the partner is not a .jpg, so a
                    // selected video is never swapped for its still.
                    if (coverItems.get(zoeItem.getFeedItem().getIndex()) != null) {
                        coverItems.put(zoeItem.getFeedItem().getIndex(), zoeVideoItem);
                    }
                    if (selectItems.get(zoeItem.getFeedItem().getIndex()) != null && !zoeVideoItem.getLink().toLowerCase(Locale.ENGLISH).endsWith(".jpg")) {
                        selectItems.put(zoeItem.getFeedItem().getIndex(), zoeVideoItem);
                    }
                }
                // If the mime type read from the cursor is null, this throws. The catch inside the
                // loop then skips this row, and the remaining rows are still read.
                String mimeType = zoeVideoItem.getMimeType();
                mimeType = mimeType.toLowerCase(Locale.getDefault());
                // Partners typed as images get priority 210 and videos get 49; a partner of
                // unknown type still stays in the list with data type -1.
                if (mimeType.contains("image")) {
                    zoeVideoItem.setDataType(0);
                    zoeVideoItem.addPriorityType(210);
                } else if (mimeType.contains("video")) {
                    zoeVideoItem.setDataType(1);
                    zoeVideoItem.addPriorityType(49);
                } else {
                    zoeVideoItem.setDataType(-1);
                    LOG.log(Level.WARNING, "Unknow content type: " + mimeType);
                }
                feedItems.add(zoeVideoItem);
                LOG.log(Level.INFO, "Locate ZoeVideo from database: " + zoeVideoItem.getLink());
                // The wrapper is already appended, so a failure while parsing the file leaves it
                // in the list without the database update.
                if (size.x <= 0 || size.y <= 0) {
                    ContentValues values = new ContentValues();
                    LOG.log(Level.WARNING, "Illegal dimension, query metadata from MediaMetadataRetriever: " + size);
                    fillFeedItemByParsingFile(mediaMetadataRetriever, zoeVideoItem);
                    size = zoeVideoItem.getSize();
                    values.put("mime_type", zoeVideoItem.getMimeType());
                    values.put("width", size.x);
                    values.put("height", size.y);
                    // The duration goes back in milliseconds, and the row is matched by the _id
                    // kept as the wrapper index.
                    values.put("duration", zoeVideoItem.getDuration() * 1000.0d);
                    int count = context.getContentResolver().update(MediaStore.Files.getContentUri("external"), values, "_id = ?", new String[]{
                            Integer.toString(zoeVideoItem.getIndex())
                    });
                    if (count <= 0) {
                        LOG.log(Level.WARNING, "Faile to update ZoeVideo info: id = " + zoeVideoItem.getIndex() + ", link = " + zoeVideoItem.getLink());
                    }
                }
                } catch (Exception e) {
                    LOG.log(Level.WARNING, null, e);
                }
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, null, e);
        } finally {
            // Release is wrapped on its own, so the cursor is still closed if it throws.
            try {
                mediaMetadataRetriever.release();
            } catch (java.io.IOException e) {
                LOG.log(Level.WARNING, "Fail to release the retriever", e);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Reads duration, MIME type and video size from the file itself; a duration of "4500" ms
     * divided by 1000 gives 4.5 seconds. A missing or non-numeric value throws, and the caller's
     * per-row catch handles it.
     */
    private static void fillFeedItemByParsingFile(MediaMetadataRetriever mediaMetadataRetriever, LocalImageVideoAssetsLoader.FeedItem zoeVideoItem) {
        mediaMetadataRetriever.setDataSource(zoeVideoItem.getLink());
        zoeVideoItem.setDuration(Double.parseDouble(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / TimeUnit.SECONDS.toMillis(1));
        zoeVideoItem.setMimeType(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
        zoeVideoItem.setSize(new Point(Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)), Integer.parseInt(mediaMetadataRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))));
    }

    /**
     * Clears only bit 0x100, e.g. 0x101 becomes 0x001; a null Item is ignored.
     */
    public static void remove3DHtcType(Item item) {
        if(item == null){
            return;
        }
        int depthInfo = 0x100;
        item.setHtcType(item.getHtcType() & (~depthInfo));
    }

    /**
     * Links a wrapper to the path of its Zoe partner file; that path is the map key used to match
     * database rows back to the wrapper.
     */
    private static class ZoeItem {
        private final LocalImageVideoAssetsLoader.FeedItem feedItem;
        private final String itemPath;

        public ZoeItem(LocalImageVideoAssetsLoader.FeedItem item, String originItemPath) {
            this.feedItem = item;
            this.itemPath = originItemPath;
        }

        public LocalImageVideoAssetsLoader.FeedItem getFeedItem() {
            return feedItem;
        }

        public String getItemPath() {
            return itemPath;
        }
    }
}
