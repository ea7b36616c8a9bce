/*
 * Answers dedup lookups with fixed values. The first dedup hash of an image id is the id itself, a
 * doc id lookup gives -1, both existence checks return true, and both set queries return a new
 * empty set.
 */
package com.htc.imagematch.database;

import java.util.HashSet;
import java.util.Set;

public class MockDedupHelper implements DedupHelper 
{
    @Override
    public long queryDedupHash1WithImageId(long id) {
        return id;
    }

    @Override
    public long queryDedupHash1WithDocId(String docId) {
        return -1;
    }

    @Override
    public boolean isPathFoundInMMDb(String path) {
        return true;
    }

    @Override
    public boolean isDocIdFoundInPPDb(String docId) {
        return true;
    }

    @Override
    public Set<String> checkDocIdsInPPDb(Set<String> docIds) {
        return new HashSet<String>();
    }

    @Override
    public Set<String> getDocIdSet() {
        return new HashSet<String>();
    }

}
