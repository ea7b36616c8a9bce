/*
 * Declares four operations over a set of document-id strings: two return a filtered id set, and
 * two return id-to-long maps.
 */
package com.htc.imagematch.database;

import java.util.Map;
import java.util.Set;

public interface DedupHelper {
    public Set<String>           filterDocIdsFromMMCloudDB(Set<String> inputDocIds);
    public Set<String>           filterDocIdsFromPPCloudDB(Set<String> inputDocIds);
    public Map<String, Long>     getLocalDedupHash1Map(Set<String>  inputDocIds);
    public Map<String, Long>     getCloudDedupHash1Map(Set<String> inputDocIds);
}
