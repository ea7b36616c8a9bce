/*
 * Serializes a list of ScriptItem objects into a pretty-printed UTF-8 JSON array with Gson's
 * JsonWriter, writing one object per item. Each item gets a "timestamp", an "effect" array and a
 * "transition" array. It also gets a "source" array when the transition has the TRANS_NONE bit,
 * and an "mpov" array when a command is set. Every component is a positional array whose length
 * depends on its type code, so a reader must decode by position.
 */
package com.htc.zeroediting.script.control;

import android.content.Context;

import com.google.gson.stream.JsonWriter;
import com.htc.zeroediting.script.component.MpovCommand;
import com.htc.zeroediting.script.component.ScriptItem;
import com.htc.zeroediting.script.component.Transition;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class ScriptComposer {
    private static final String TAG = "ScriptComposer";

    private Context mContext;
    private ArrayList<ScriptItem> mItems;

    public ScriptComposer(Context context, ArrayList<ScriptItem> items) {
        mContext = context;
        mItems = items;
    }

    public void compose(OutputStream out) throws Exception {
        // Closing the JsonWriter also flushes and closes the OutputStreamWriter and the caller's
        // stream. Without the close, buffered output could be lost.
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
        // The two-space indent makes the output multi-line instead of compact.
        writer.setIndent("  ");
        writeScriptItems(writer, mItems);
        writer.close();
    }

    private void writeScriptItems(JsonWriter writer, ArrayList<ScriptItem> scriptItems) throws Exception {
        writer.beginArray();
        // An empty list produces an empty JSON array.
        for (ScriptItem scriptItem : scriptItems) {
            writeScriptItem(writer, scriptItem);
        }
        writer.endArray();
    }

    private void writeScriptItem(JsonWriter writer, ScriptItem scriptItem) throws Exception {
        writer.beginObject();
        // Keys are written in this fixed order. The source and mpov keys may be absent, but when
        // present they always follow transition.
        writeTimeStamp(writer, scriptItem);
        writeEffect(writer, scriptItem);
        writeTransition(writer, scriptItem);
        writeMediaSource(writer, scriptItem);
        writeMpovCommand(writer, scriptItem);
        writer.endObject();
    }

    private void writeTimeStamp(JsonWriter writer, ScriptItem scriptItem) throws Exception {
        writer.name("timestamp").value(scriptItem.getTimeStamp());
    }

    private void writeEffect(JsonWriter writer, ScriptItem scriptItem) throws Exception {
        writer.name("effect");
        writer.beginArray();
        // Effect type 0 writes just [0]. Any other type writes eight values: type, duration, the
        // two ratios rounded to two decimals, then x1, y1, x2 and y2. For example, a start ratio
        // of 0.456 becomes Math.round(45.6) = 46, and then 0.46.
        switch (scriptItem.getEffect().mType) {
            case 0:
                writer.value(scriptItem.getEffect().mType);
                break;
            default:
                writer.value(scriptItem.getEffect().mType);
                writer.value(scriptItem.getEffect().mDuration);
                writer.value(Math.round(scriptItem.getEffect().mStartRatio * 100) / 100.0);
                writer.value(Math.round(scriptItem.getEffect().mEndRatio * 100) / 100.0);
                writer.value(scriptItem.getEffect().x1);
                writer.value(scriptItem.getEffect().y1);
                writer.value(scriptItem.getEffect().x2);
                writer.value(scriptItem.getEffect().y2);
                break;
        }
        writer.endArray();
    }

    private void writeTransition(JsonWriter writer, ScriptItem scriptItem) throws Exception {
        writer.name("transition");
        writer.beginArray();
        // A bare TRANS_NULL or TRANS_NONE writes only the type. Any other value, including
        // TRANS_FADE_IN | TRANS_NONE = 3, writes [type, in duration, out duration].
        switch (scriptItem.getTransition().mType) {
            case Transition.TRANS_NULL:
            case Transition.TRANS_NONE:
                writer.value(scriptItem.getTransition().mType);
                break;
            default:
                writer.value(scriptItem.getTransition().mType);
                writer.value(scriptItem.getTransition().mInDuration);
                writer.value(scriptItem.getTransition().mOutDuration);
                break;
        }
        writer.endArray();
    }

    private void writeMediaSource(JsonWriter writer, ScriptItem scriptItem) throws Exception {
        // This is a bit test, not an equality test. A type of 3 gives 3 & 1 = 1, so [source type,
        // importance] is written. A type of 2 omits the key. The media source must be non-null
        // whenever the bit is set.
        if ((scriptItem.getTransition().mType & Transition.TRANS_NONE) == Transition.TRANS_NONE) {
            writer.name("source");
            writer.beginArray();
            writer.value(scriptItem.getMediaSource().mType);
            writer.value(scriptItem.getMediaSource().mImportance);
            writer.endArray();
        }
    }

    private void writeMpovCommand(JsonWriter writer, ScriptItem scriptItem) throws Exception {
        // When no command is set, the "mpov" key is left out entirely.
        if (scriptItem.getMpovCommand() != null) {
            writer.name("mpov");
            writer.beginArray();
            // MPOV_NONE writes [0], MPOV_VIEW_PLAY writes [1, par0, par1], and MPOV_LAYOUT_NEW
            // writes [4, par0]. MPOV_VIEW_SET, MPOV_LAYOUT_ADD and any other value fall to the
            // default case and write seven values: the type and all six parameters.
            switch (scriptItem.getMpovCommand().mType) {
                case MpovCommand.MPOV_NONE:
                    writer.value(scriptItem.getMpovCommand().mType);
                    break;
                case MpovCommand.MPOV_VIEW_PLAY:
                    writer.value(scriptItem.getMpovCommand().mType);
                    writer.value(scriptItem.getMpovCommand().mPar0);
                    writer.value(scriptItem.getMpovCommand().mPar1);
                    break;
                case MpovCommand.MPOV_LAYOUT_NEW:
                    writer.value(scriptItem.getMpovCommand().mType);
                    writer.value(scriptItem.getMpovCommand().mPar0);
                    break;
                default:
                    writer.value(scriptItem.getMpovCommand().mType);
                    writer.value(scriptItem.getMpovCommand().mPar0);
                    writer.value(scriptItem.getMpovCommand().mPar1);
                    writer.value(scriptItem.getMpovCommand().mPar2);
                    writer.value(scriptItem.getMpovCommand().mPar3);
                    writer.value(scriptItem.getMpovCommand().mPar4);
                    writer.value(scriptItem.getMpovCommand().mPar5);
                    break;
            }
            writer.endArray();
        }
    }
}
