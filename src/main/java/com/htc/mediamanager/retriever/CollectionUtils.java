package com.htc.mediamanager.retriever;

import com.htc.lib1.mediamanager.Collection;

import java.text.Collator;
import java.util.Comparator;

/**
 * Names of the media manager's bit masks and source types for its logs, the level mapping for
 * name lookups and the collection order by name.
 */
public class CollectionUtils {
    private static final String[] MEDIA_TYPE_NAMES = {
        "IMAGE", "IMAGE_ZOE", "IMAGE_BURST", "IMAGE_PANORAMA", "VIDEO", "VIDEO_ZOE", "VIDEO_SLOW_MOTION",
        "VIDEO_HIGHLIGHT", "ONLINE_IMAGE", "ONLINE_VIDEO"
    };
    private static final String[] SERVICE_TYPE_NAMES = {"LOCAL", "FACEBOOK", "FLICKR", "DROPBOX", "GOOGLE_DRIVE"};
    private static final String[] SOURCE_TYPE_NAMES = {"ALBUM", "TIMELINE", "TAG", "LOCATION", "VIRTUAL_ALBUM", "CLOUD_TAG"};

    private static String bits(int mask, String[] names) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            if ((mask & (1 << i)) != 0) {
                sb.append(sb.length() == 0 ? "" : "|").append(names[i]);
            }
        }
        return mask + "(" + sb + ")";
    }

    public static String getMediatypePrintString(int mediaType) {
        return bits(mediaType, MEDIA_TYPE_NAMES);
    }

    public static String getServiceTypePrintString(int serviceType) {
        return bits(serviceType, SERVICE_TYPE_NAMES);
    }

    public static String getSourceTypePrintString(int sourceType) {
        return sourceType >= 0 && sourceType < SOURCE_TYPE_NAMES.length ? SOURCE_TYPE_NAMES[sourceType] : "UNKNOWN(" + sourceType + ")";
    }

    /**
     * The name level of a collection level: timeline levels (0 moment, 1 day, 2 month, 3 year) and
     * location levels name their collections at that level; the other sources have one level, 0.
     */
    public static int mappingLevel(int sourceType, int level) {
        return (sourceType == 1 || sourceType == 3) ? level : 0;
    }

    /** By name in the locale's order; unnamed collections last. */
    public static final Comparator<Collection> COMPARATOR_BY_NAME_ASC = new Comparator<Collection>() {
        private final Collator mCollator = Collator.getInstance();

        public int compare(Collection a, Collection b) {
            String na = a.getName();
            String nb = b.getName();
            if (na == null || nb == null) {
                return na == null ? (nb == null ? 0 : 1) : -1;
            }
            return mCollator.compare(na, nb);
        }
    };
}
