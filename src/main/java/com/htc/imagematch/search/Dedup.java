package com.htc.imagematch.search;

import com.google.common.base.Strings;
import com.htc.imagematch.ImageLearnerProto.ImageInfo;
import com.htc.imagematch.database.DedupHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dedup {

    private static final Logger LOG = LoggerFactory.getLogger(Dedup.class);
    private DedupHelper mDedupHelper;

    public Dedup(DedupHelper dedupHelper) {
        mDedupHelper = dedupHelper;
    }

    /**
     * Returns entries of imageInfos grouped by dedup hash, keeping local copies over cloud ones.
     * If either list is null, the result is an empty list.
     */
    public List<ImageInfo> removeDuplicates(List<ImageInfo> posImageInfos, List<ImageInfo> imageInfos) {
        List<ImageInfo> results;

        if (posImageInfos == null || imageInfos == null) {
            results = new ArrayList<ImageInfo>();
            return results;
        }

        long startTime = System.currentTimeMillis();

        Map<String, Long> hash1Map = new HashMap<String, Long>();
        try {
            // Positives and candidates are merged so the hash lookup runs once for both.
            List<ImageInfo> combinedInfos = new ArrayList<ImageInfo>();
            combinedInfos.addAll(posImageInfos);
            combinedInfos.addAll(imageInfos);
            hash1Map = getHash1(combinedInfos);
        } catch (Exception e) {
            // On failure the map stays empty. Every item then falls into case 1 and is kept as
            // unique.
            LOG.error("Error on getting hash1 codes", e);
        }

        long endTime = System.currentTimeMillis();
        LOG.debug("PROFILE Dedup getHash1 runtime: {}", endTime - startTime);

        // get the hash1 for all the positives, get the list of hash1s
        startTime = System.currentTimeMillis();
        Set<Long> positiveHash1Set = new HashSet<Long>();
        for (ImageInfo posImageInfo : posImageInfos) {
            String inforKey = getInforKey(posImageInfo);
            if (!Strings.isNullOrEmpty(inforKey) && hash1Map.containsKey(inforKey)) {
                Long hash1 = hash1Map.get(inforKey);
                // -1 means no hash is known, so such positives cannot suppress anything.
                if (-1 != hash1) {
                    positiveHash1Set.add(hash1);
                }
            }
        }
        endTime = System.currentTimeMillis();
        LOG.debug("PROFILE Dedup positiveHashSet runtime: {}", endTime - startTime);

        // for each item in the list, there are a few scenarios on whether to put this item in the map.
        // 1) its hash1 does not exist in hash1Map, then put it in the map and use a negative number as its key.
        // 2) its hash1 exists in hash1Map and doesn't exist in the positiveHash1Set, or it's from local,
        //    then add it to the collection kept in the map for that hash1
        // 3) its hash1 exists in hash1Map and exists in the positiveHash1Set and it's from cloud, then skip this item.
        startTime = System.currentTimeMillis();
        Map<Long, ImageInfoCollection> map = new HashMap<Long, ImageInfoCollection>();
        // Starts below the -1 marker and counts down, so each unhashed item gets its own group
        // key.
        long notExistHash1Counter = -2;
        for (ImageInfo imageInfo : imageInfos) {
            // Stays -1 unless a hash is found for this item's key.
            Long hash1 = (long) -1;

            String inforKey = getInforKey(imageInfo);
            if (!Strings.isNullOrEmpty(inforKey) && hash1Map.containsKey(inforKey)) {
                hash1 = hash1Map.get(inforKey);
            }

            // An item whose hash matches a positive and that has a doc id fits neither branch, so
            // it is dropped.
            if (-1 == hash1) {
                // case 1)
                ImageInfoCollection iiCollection = new ImageInfoCollection();
                iiCollection.add(imageInfo);
                map.put(notExistHash1Counter, iiCollection);
                --notExistHash1Counter;
            } else if (!positiveHash1Set.contains(hash1) ||
                    Strings.isNullOrEmpty(imageInfo.getDocId())) {
                // case 2)
                ImageInfoCollection iiCollection = map.get(hash1);
                if (iiCollection == null) {
                    iiCollection = new ImageInfoCollection();
                }
                iiCollection.add(imageInfo);
                map.put(hash1, iiCollection);
            }

            // The limit counts groups, not items, and is checked after inserting. A group can
            // return several local copies, so the result can exceed 20.
            if (map.size() >= 20) {
                break;
            }

        }
        endTime = System.currentTimeMillis();
        LOG.debug("PROFILE Dedup positiveHashSet runtime: {}", endTime - startTime);

        results = new ArrayList<ImageInfo>();
        // HashMap iteration order applies, so the output does not keep the input order.
        for (ImageInfoCollection imageInfoCollection : map.values()) {
            results.addAll(imageInfoCollection.getAllLocalImageInfos());
        }

        return results;
    }

    public Set<String> filterDocIdsFromMMCloudDB(Set<String> docIdSet) {
        return mDedupHelper.filterDocIdsFromMMCloudDB(docIdSet);
    }

    public Set<String> filterDocIdsFromPPCloudDB(Set<String> docIdSet) {
        return mDedupHelper.filterDocIdsFromPPCloudDB(docIdSet);
    }

    /**
     * Keys follow the same doc-id-before-path rule as getInforKey, so the later lookups hit. Items
     * with neither are not queried.
     */
    private Map<String, Long> getHash1(List<ImageInfo> imageInfoList) {
        Set<String> pathSet = new HashSet<String>();
        Set<String> docIdSet = new HashSet<String>();

        for (ImageInfo imageInfo : imageInfoList) {
            String path = imageInfo.getPath();
            String docId = imageInfo.getDocId();

            // prefer the cloud doc id; fall back to the local path
            if (!Strings.isNullOrEmpty(docId)) {
                docIdSet.add(docId);
            } else if (!Strings.isNullOrEmpty(path)) {
                pathSet.add(path);
            }
        }

        Map<String, Long> hash1Map = mDedupHelper.getLocalDedupHash1Map(pathSet);
        // Cloud hashes overwrite local ones on equal keys. The local map must be mutable because
        // putAll writes into it.
        hash1Map.putAll(mDedupHelper.getCloudDedupHash1Map(docIdSet));
        return hash1Map;
    }

    /**
     * Uses the doc id, or the path when the doc id is null or empty. Returns null or empty when
     * both are missing, which callers check.
     */
    private String getInforKey(ImageInfo imageInfo) {
        String path = imageInfo.getPath();
        String docId = imageInfo.getDocId();

        if (Strings.isNullOrEmpty(docId)) {
            docId = path;
        }
        return docId;
    }

    private class ImageInfoCollection {
        private List<ImageInfo> imageInfos;
        private int highestPriorityIndex;

        public ImageInfoCollection() {
            imageInfos = new ArrayList<ImageInfo>();
            highestPriorityIndex = 0;
        }

        public void add(ImageInfo imageInfo) {
            imageInfos.add(imageInfo);

            // Only a null doc id moves the index, to the last such item. Otherwise it stays on the
            // first item added.
            if (imageInfo.getDocId() == null) {
                highestPriorityIndex = imageInfos.size() - 1;
            }
        }

        public ImageInfo getHighestPriorityImageInfo() {
            if (imageInfos == null || imageInfos.size() <= 0) {
                return null;
            }

            return imageInfos.get(highestPriorityIndex);
        }

        /**
         * if there is a local version image result, we prioritize it.
         * otherwise, we'll select the highest priority image and return it
         */
        public List<ImageInfo> getAllLocalImageInfos() {
            List<ImageInfo> ret = new ArrayList<ImageInfo>();
            if (imageInfos == null || imageInfos.size() <= 0) {
                return ret;
            }

            // first: get all local versions images
            for (ImageInfo info : imageInfos) {
                if (Strings.isNullOrEmpty(info.getDocId())) {
                    ret.add(info);
                }
            }

            // no local version images
            if (ret.isEmpty()) {
                // Reached only when every entry has a doc id, so the index is still 0 and the
                // first entry added is returned.
                ret.add(getHighestPriorityImageInfo());
            }

            return ret;
        }
    }
}
