/*
 * Checks that SearchHistoryModeler, built from the collections users saved through
 * SearchHistoryTableHelper in the same directory, offers as candidates the photos kept together
 * with the query photo. Each candidate is scored by how often it was kept with that photo.
 */
package com.htc.imagematch.modeler;

import static org.junit.Assert.assertEquals;

import com.htc.imagematch.utils.ImageCollection;
import com.htc.imagematch.utils.SearchHistoryTableHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryModelerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void photosKeptWithTheQueryAreCandidatesScoredByConfidence() {
        String path = folder.getRoot().getAbsolutePath();
        SearchHistoryTableHelper history = new SearchHistoryTableHelper(path);
        // Photo 1 is kept with 2 in both of its collections and with 3 in one of them; 5 and 6
        // never appear alongside 1.
        history.addUserCollection(Arrays.asList(1L, 2L, 3L));
        history.addUserCollection(Arrays.asList(1L, 2L));
        history.addUserCollection(Arrays.asList(5L, 6L));

        SearchHistoryModeler modeler = new SearchHistoryModeler(path);
        modeler.build();
        ModelerInput input = new ModelerInput();
        input.currPosImgs = new ImageCollection(1L);
        Map<Long, Float> scores = new HashMap<>();
        for (ModelerOutput.OutputInfo info : modeler.retrieve(input).getCandidates()) {
            scores.put(info.getId(), info.getScore());
        }

        // Worked numbers: photo 1 is in two collections, photo 2 shares both (2/2 = 1.0) and photo
        // 3 shares one (1/2 = 0.5). Photos 5 and 6 and the query photo itself are absent, which
        // leaves two entries.
        assertEquals(2, scores.size());
        assertEquals(1.0f, scores.get(2L), 1e-6);
        assertEquals(0.5f, scores.get(3L), 1e-6);
    }
}
