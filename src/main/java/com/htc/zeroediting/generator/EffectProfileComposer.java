/*
 * Serializes a theme's transition and overlay-layer candidates into the JSON profile layout that
 * EffectProfileParser reads back. compose wraps the stream in a UTF-8 JsonWriter and descends
 * through nested private writers. The output is a one-element root array holding an object with
 * themeName, an optional transitions array, and a layers array of up to three layer objects, each
 * with its texture list. All input comes from fields set in the constructor, and writing never
 * changes them.
 */
package com.htc.zeroediting.generator;

import com.google.gson.stream.JsonWriter;
import com.htc.zeroediting.script.component.Effect;
import com.htc.zeroediting.script.component.Transition;

import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class EffectProfileComposer {
    private static final String LOGTAG = "EffectProfileComposer";
    private final String mZeroTheme;
    /**
     * Each candidate is expected to hold a Transition or null; any other payload is written as an
     * empty JSON object.
     */
    private final Choice[] mTransitionCandidates;
    /**
     * Layer arrays must hold Effect payloads; a null or empty array leaves that layer out of the
     * output.
     */
    private final Choice[] mLayer0Candidates;
    private final Choice[] mLayer1Candidates;
    private final Choice[] mLayer2Candidates;
    private int mLayer0BlendingStyle;
    private int mLayer1BlendingStyle;
    private int mLayer2BlendingStyle;
    
    public EffectProfileComposer(String zTheme, Choice[] transitionCandiates, 
            Choice[] layer0, Choice[] layer1, Choice[] layer2,
            int layer0Blending, int layer1Blending, int layer2Blending) {
        mLayer0BlendingStyle = 0;
        mLayer1BlendingStyle = 0;
        mLayer2BlendingStyle = 0;
        mZeroTheme = zTheme;
        mTransitionCandidates = transitionCandiates;
        mLayer0Candidates = layer0;
        mLayer1Candidates = layer1;
        mLayer2Candidates = layer2;

        mLayer0BlendingStyle = layer0Blending;
        mLayer1BlendingStyle = layer1Blending;
        mLayer2BlendingStyle = layer2Blending;
    }
    
    /**
     * Closing the writer flushes the buffered text and also closes the given stream, so the caller
     * cannot write to it afterwards.
     */
    public void compose(OutputStream os) throws Exception {
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.setIndent("  ");
        writeEffectSetting(writer);
        writer.close();
    }
    
    private void writeEffectSetting(JsonWriter writer) throws Exception {
        writer.beginArray();
        writeEffectSettingObject(writer);
        writer.endArray();
    }
    
    private void writeEffectSettingObject(JsonWriter writer) throws Exception {
        writer.beginObject();
        writeThemeName(writer);
        // A null or empty list omits the "transitions" key entirely rather than writing an empty
        // array; the parser treats a missing key as no transitions.
        if(mTransitionCandidates != null && mTransitionCandidates.length > 0) {
            writeTransitionArray(writer);
        }
        writeOverlayLayerArray(writer);
        writer.endObject();
    }
    
    private void writeThemeName(JsonWriter writer) throws Exception {
        writer.name("themeName").value(mZeroTheme); // themeName
    }

    private void writeTransitionArray(JsonWriter writer) throws Exception {
        writer.name("transitions");
        writer.beginArray();
        for (int cnt = 0; cnt < mTransitionCandidates.length; ++cnt) {
            writeTransitionObject(writer, mTransitionCandidates[cnt]);
        }
        writer.endArray();
    }
    
    private void writeTransitionObject(JsonWriter writer, Choice transitionChoice) throws Exception {
        writer.beginObject();
        // The type and the in and out durations are written as type and the two parameters; the
        // parser hands the values back to the Transition constructor in the same order.
        if(transitionChoice.getObject() instanceof Transition) {
            writer.name("transitionType").value(((Transition)transitionChoice.getObject()).mType);
            writer.name("transitionParameter0").value(((Transition)transitionChoice.getObject()).mInDuration);
            writer.name("transitionParameter1").value(((Transition)transitionChoice.getObject()).mOutDuration);
            writer.name("transitionWeighting").value(transitionChoice.getWeight()); 
        }
        else if(transitionChoice.getObject() == null) {
            writer.name("transitionType").value(0);
            writer.name("transitionParameter0").value(0);
            writer.name("transitionParameter1").value(0);
            writer.name("transitionWeighting").value(transitionChoice.getWeight());
        }
        writer.endObject();
    }

    private void writeOverlayLayerArray(JsonWriter writer) throws Exception {
        writer.name("layers");
        writer.beginArray();
        if(mLayer0Candidates != null && mLayer0Candidates.length > 0) {
            writeLayerObject(writer, mLayer0Candidates, 0);
        }
        if(mLayer1Candidates != null && mLayer1Candidates.length > 0) {
            writeLayerObject(writer, mLayer1Candidates, 1);
        }
        if(mLayer2Candidates != null && mLayer2Candidates.length > 0) {
            writeLayerObject(writer, mLayer2Candidates, 2);
        }
        writer.endArray();
    }
    
    /**
     * The written layerID comes from the first candidate's effect rather than from LayerID, so the
     * array must be non-empty and its first entry must hold an Effect. LayerID only selects which
     * blending style to emit.
     */
    private void writeLayerObject(JsonWriter writer, Choice[] layerChoiceArray, int LayerID) throws Exception {
        writer.beginObject();
        // The layer id is stored in the effect's start ratio
        writer.name("layerID").value((int) ((Effect)layerChoiceArray[0].getObject()).mStartRatio);
        // The key spelling "layerBledingStyle" must stay identical to the key the parser reads. A
        // LayerID outside 0 to 2 writes no style key.
        if(LayerID == 0) {
            writer.name("layerBledingStyle").value(mLayer0BlendingStyle);
        }
        else if(LayerID == 1) {
            writer.name("layerBledingStyle").value(mLayer1BlendingStyle);
        }
        else if(LayerID == 2) {
            writer.name("layerBledingStyle").value(mLayer2BlendingStyle);
        }
        writeOverlayTextureArray(writer, layerChoiceArray);
        writer.endObject();
    }
    
    private void writeOverlayTextureArray(JsonWriter writer, Choice[] layerChoiceArray) throws Exception {
        writer.name("layerTexture");
        writer.beginArray();
        // Each candidate becomes one texture object, in array order.
        for (int cnt = 0; cnt < layerChoiceArray.length; ++cnt) {
            writeOverlayTextureObject(writer, layerChoiceArray[cnt]);
        }
        writer.endArray();
    }
    
    private void writeOverlayTextureObject(JsonWriter writer, Choice layerChoice) throws Exception {
        writer.beginObject();
        // Only Effect payloads are written; anything else yields an empty object.
        if(layerChoice.getObject() instanceof Effect) {
            // The texture name is stored in the effect's end ratio
            writer.name("textureName").value((int) ((Effect)layerChoice.getObject()).mEndRatio);
            // Blending and opacity are written as the fixed values 100 and 75 for every texture,
            // not read from the effect.
            writer.name("textureBlending").value(100);
            writer.name("textureOpacity").value(75);
            writer.name("textureWeighting").value(layerChoice.getWeight());
        }
        writer.endObject();
    }
}
