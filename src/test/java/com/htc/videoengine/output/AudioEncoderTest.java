/*
 * Feeds PCM frames to the audio encoder node that writes an export file's audio track, with the
 * device encoder set up by the test fixture. The node accepts a frame split across several buffers
 * as long as their sizes add up to one frame. It refuses a partial frame with CommonException, and
 * end() completes the file. The second test checks that refused pushes do not use up the encoder's
 * input buffers, so a later whole frame still goes through.
 */
package com.htc.videoengine.output;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.htc.VideoEngineScript.script.ScriptInterpreter;
import com.htc.media.MediaEncoder;
import com.htc.videoengine.common.Common;
import com.htc.zeroediting.ZoeFixture;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The export's audio output: PCM frames pushed by the graph are encoded into the export file. */
@RunWith(RobolectricTestRunner.class)
public class AudioEncoderTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void wholeFramesReachTheFileAndAShortFrameIsRefused() throws Exception {
        ZoeFixture.deviceAudioEncoder();
        File file = new File(folder.getRoot(), "export.mp4");
        MediaEncoder encoder = new MediaEncoder(file.getPath(), 0);
        // The track is added from the script interpreter's default profile. The node's input
        // format, read below, gives the frame size that every push must total.
        AudioEncoder node = new AudioEncoder(encoder, encoder.addTrack(new ScriptInterpreter().getDefaultProfile(false)));
        encoder.start();
        int frame = node.getInputFormat().getFrameSize();
        for (int i = 0; i < 3; i++) {
            // a frame may come in pieces (the mixer's input buffers)
            node.push(i * 20000L, new ByteBuffer[] {ByteBuffer.allocate(frame / 2), ByteBuffer.allocate(frame - frame / 2)});
        }
        try {
            node.push(60000L, new ByteBuffer[] {ByteBuffer.allocate(frame / 2)});
            fail("half a frame was queued");
        } catch (Common.CommonException expected) {
        }
        // After end(), the file holds at least the bytes of the three accepted frames.
        node.end();
        assertTrue(file.length() >= 3 * frame);
    }

    /**
     * The timeout turns a push that waits forever for a free input buffer into a failure instead
     * of a hang.
     */
    @Test(timeout = 30000)
    public void refusedFramesLeaveTheEncoderItsBuffers() throws Exception {
        ZoeFixture.deviceAudioEncoder();
        File file = new File(folder.getRoot(), "export.mp4");
        MediaEncoder encoder = new MediaEncoder(file.getPath(), 0);
        AudioEncoder node = new AudioEncoder(encoder, encoder.addTrack(new ScriptInterpreter().getDefaultProfile(false)));
        encoder.start();
        int frame = node.getInputFormat().getFrameSize();
        // more refused frames than the encoder has input buffers
        for (int i = 0; i < 12; i++) {
            try {
                node.push(i * 20000L, new ByteBuffer[] {ByteBuffer.allocate(frame / 2)});
                fail("half a frame was queued");
            } catch (Common.CommonException expected) {
            }
        }
        // Timestamp 240000 follows the last refused one, 11 × 20000 = 220000.
        node.push(240000L, new ByteBuffer[] {ByteBuffer.allocate(frame)});
        node.end();
        assertTrue(file.length() >= frame);
    }
}
