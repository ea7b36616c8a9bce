/*
 * Drives the manager only through its callback. The copy helper sets the operation type, seek
 * options and sources, starts the operation and polls until onFileOperationEnd delivers a code and
 * bundle. The tests cover a plain copy, a copy that hits a name clash and a missing source, and
 * the save-frame operation that writes one still from a clip.
 */
package com.htc.album.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A copy reports success, or a partial failure with the files it could not copy (the grid's error dialog and rescan rest on it). */
@RunWith(RobolectricTestRunner.class)
public class FileOperationManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * result starts at −1 as "not finished"; the one-element arrays let the anonymous callback
     * store the code and bundle. The helper polls up to 1000 × 10 ms with looper idling and
     * returns −1 if no end arrives.
     */
    private int copy(FileOperationManager.PROCESS_TYPE type, ArrayList<Uri> sources, File target, Bundle[] extra) throws Exception {
        final int[] result = {-1};
        FileOperationManager manager = new FileOperationManager(RuntimeEnvironment.getApplication(),
                new FileOperationManager.IFileOperationManagerCallBack() {
                    public void onFileOperationBegin(FileOperationManager.PROCESS_TYPE type) {
                    }

                    public void onFileOperationEnd(FileOperationManager.PROCESS_TYPE type, int code, Bundle data) {
                        result[0] = code;
                        extra[0] = data;
                    }
                });
        manager.setOperationType(type);
        // Seek index 1 is set on every call; only the save-frame test depends on it.
        manager.setZoeSeekIndexAndisZoeMP4V2(1, true);
        manager.setSourceUriList(sources);
        manager.doCopyMoveOperation(target.getPath());
        for (int i = 0; i < 1000 && result[0] == -1; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void copyReportsSuccessOrThePartialFailure() throws Exception {
        File photo = folder.newFile("IMG_1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {1, 2, 3});
        }
        File target = new File(folder.getRoot(), "Copies");
        ArrayList<Uri> sources = new ArrayList<Uri>();
        sources.add(Uri.fromFile(photo));
        Bundle[] extra = new Bundle[1];

        // The target folder does not exist before the first copy.
        assertEquals(FileOperationManager.RESULT_SUCCESS, copy(FileOperationManager.PROCESS_TYPE.TYPE_COPY, sources, target, extra));
        assertTrue(new File(target, "IMG_1.jpg").exists());

        // This file is never created, so copying it must fail.
        File missing = new File(folder.getRoot(), "gone.jpg");
        sources.add(Uri.fromFile(missing));
        assertEquals(FileOperationManager.RESULT_PARTIAL_FAIL, copy(FileOperationManager.PROCESS_TYPE.TYPE_COPY, sources, target, extra));
        // The second copy finds IMG_1.jpg taken and stores IMG_1_1.jpg; the failed source is
        // listed under "error_files".
        assertTrue(new File(target, "IMG_1_1.jpg").exists());
        assertEquals(missing.getPath(), extra[0].getStringArrayList("error_files").get(0));
    }

    @Test
    public void saveFrameWritesTheZoeVideosStillAtTheSeekIndex() throws Exception {
        File clip = folder.newFile("VIDEO_1.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // an "ftyp" box, then the Zoe's two stills ("ZJPG" blocks)
            out.write(new byte[] {0, 0, 0, 8, 'f', 't', 'y', 'p', 'Z', 'J', 'P', 'G', 0, 0, 0, 1, 7, 'Z', 'J', 'P', 'G', 0, 0, 0, 2, 8, 9});
        }
        ArrayList<Uri> sources = new ArrayList<Uri>();
        sources.add(Uri.fromFile(clip));
        File target = new File(folder.getRoot(), "Frames");
        assertEquals(FileOperationManager.RESULT_SUCCESS, copy(FileOperationManager.PROCESS_TYPE.TYPE_SAVE_FRAME, sources, target, new Bundle[1]));
        // Seek index 1 picks the second still, so the saved frame must hold only the trailing
        // bytes {8, 9}.
        assertArrayEquals(new byte[] {8, 9}, Files.readAllBytes(new File(target, "VIDEO_1_frame.jpg").toPath()));
    }
}
