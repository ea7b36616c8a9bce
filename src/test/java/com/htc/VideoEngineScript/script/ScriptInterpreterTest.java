/*
 * Builds a script of two image clips with muted music and three cut commands, hands it to a
 * ScriptInterpreter, and plays it through a Controller. The tests check that the interpreter
 * reports the script's duration and that the controller gets to Prepared with no error reported.
 * One variant uses an older theme and one gives the first clip a dual-lens Foregrounder effect.
 * The interpreter must be filled and marked complete with notifyScriptComplete before a surface is
 * set and the controller is started.
 */
package com.htc.VideoEngineScript.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.htc.videoengine.Controller;
import com.htc.videoengine.interfaces.IController;
import com.htc.videoengine.interfaces.IInterpreter;
import com.htc.zeroediting.ZeroTheme;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The highlight back end hands a script to the interpreter and plays it through the controller. */
@RunWith(RobolectricTestRunner.class)
public class ScriptInterpreterTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A plain 64×48 JPEG filled with one colour, so image decoding has a real file to read.
     */
    private String image(String name) throws Exception {
        File f = folder.newFile(name);
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getPath();
    }

    private static ProjectScript.MediaItem imageItem(String path, int position) {
        ProjectScript.MediaItem mi = new ProjectScript.MediaItem();
        mi.type = "HtcMediaImageItem";
        mi.filename = path;
        mi.id = "item" + position;
        mi.clipPosition = position;
        // Both clips last 2,000,000, so two clips make the 4,000,000 total that the tests check.
        mi.endTime = mi.duration = 2000000;
        return mi;
    }

    private static ProjectScript.ScriptCommand cut(long timestamp) {
        ProjectScript.ScriptCommand cmd = new ProjectScript.ScriptCommand();
        cmd.timestamp = timestamp;
        // No transition, so each command is a hard cut.
        cmd.transitionId = ScriptDefinition.TransitionId.None.getValue();
        return cmd;
    }

    private ScriptInterpreter script(boolean foregrounder) throws Exception {
        ScriptInterpreter interpreter = new ScriptInterpreter();
        interpreter.setResourcesPath(folder.getRoot().getPath());
        ProjectScript.AudioTrack music = new ProjectScript.AudioTrack();
        // A muted track, so no audio file is needed to prepare.
        music.muted = true;
        interpreter.addAudioTrack(music);
        ArrayList<ProjectScript.MediaItem> items = new ArrayList<>();
        items.add(imageItem(image("a.jpg"), 0));
        if (foregrounder) {
            ProjectScript.MediaItem.DualProperty dual = new ProjectScript.MediaItem.DualProperty();
            // Says the image carries a depth map; without it the Foregrounder effect would have no
            // depth data.
            dual.containDepthMap = true;
            dual.dualLenEffectType = ProjectScript.MediaItem.DualProperty.DUAL_LEN_EFFECT_TYPE.Foregrounder;
            dual.dualLenEffectSubtype = 1;
            items.get(0).dualProperty = dual;
        }
        items.add(imageItem(image("b.jpg"), 1));
        interpreter.addMediaItems(items);
        ArrayList<ProjectScript.ScriptCommand> cmds = new ArrayList<>();
        cmds.add(cut(0));
        // Cuts at 0, 2,000,000 and 4,000,000 mark where the two clips start and where the script
        // ends.
        cmds.add(cut(2000000));
        cmds.add(cut(4000000));
        interpreter.addScriptCommands(cmds);
        // Marks the script as finished, after which getDuration is read in the tests.
        interpreter.notifyScriptComplete();
        return interpreter;
    }

    @Test
    public void scriptBecomesTimelineAndPreparesInTheController() throws Exception {
        ScriptInterpreter interpreter = script(false);
        assertEquals(4000000, interpreter.getDuration());
        prepare(interpreter);
    }

    @Test
    public void olderThemeWithoutColorTemplatePrepares() throws Exception {
        ScriptInterpreter interpreter = script(false);
        // Picks a theme that has no colour template, to check that preparing still works without
        // one.
        interpreter.setHTCThemeName(ZeroTheme.ZERO_THEME_POLARIS);
        prepare(interpreter);
    }

    @Test
    public void dualLensCutPreparesWithItsForegrounderNode() throws Exception {
        prepare(script(true));
    }

    private void prepare(ScriptInterpreter interpreter) throws Exception {
        // A 320×180 output surface gives the controller somewhere to render.
        interpreter.setSurface(new Surface(new SurfaceTexture(1)), 320, 180);
        Controller controller = new Controller();
        AtomicReference<Exception> error = new AtomicReference<>();
        // Errors can come from other threads, so the listener keeps the last one for checking
        // after the wait.
        controller.setOnErrorListener((c, e) -> error.set(e));
        controller.init((IInterpreter) interpreter);
        controller.prepare();
        // Sources are prepared on the schedule threads; the state turns Prepared when all are.
        for (int i = 0; i < 200 && controller.getState() == IController.State.Preparing; i++) {
            Thread.sleep(50);
        }
        // The state and error are checked together, so a prepare that fails is not taken for a
        // slow one.
        assertNull(error.get());
        assertEquals(IController.State.Prepared, controller.getState());
        assertEquals(4000000, controller.getDuration());
        controller.release();
    }
}
