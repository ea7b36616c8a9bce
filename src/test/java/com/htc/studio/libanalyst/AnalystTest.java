package com.htc.studio.libanalyst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The burst pre-analysis as the retouch screens run it: session, frames, still period. */
@RunWith(RobolectricTestRunner.class)
public class AnalystTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private List<String> frames(int n) throws Exception {
        List<String> files = new ArrayList<>();
        for (int i = 0; i < n; i++) files.add(folder.newFile("f" + i + ".jpg").getPath());
        return files;
    }

    @Test
    public void stillPeriodCoversTheBurst() throws Exception {
        Analyst analyst = new Analyst();
        int session = analyst.Initialize();
        assertTrue(analyst.SetFrames(session, frames(4)));
        FrameInfo info = analyst.FindStillPeriod(session, Arrays.asList(2));
        assertEquals(StudioErrorCode.NO_ERROR, info.error);
        assertEquals(Arrays.asList(0, 1, 2, 3), info.frames);
        analyst.Finish(session);
    }

    @Test
    public void missingFrameFailsAndMustHaveOutsideIsReported() throws Exception {
        Analyst analyst = new Analyst();
        int session = analyst.Initialize();
        List<String> files = frames(2);
        files.add(folder.getRoot() + "/missing.jpg");
        assertFalse(analyst.SetFrames(session, files));
        assertTrue(analyst.SetFrames(session, files.subList(0, 2)));
        assertEquals(StudioErrorCode.NOT_CONTAIN_MUST_HAVE, analyst.FindStillPeriod(session, Arrays.asList(5)).error);
        analyst.Finish(session);
    }
}
