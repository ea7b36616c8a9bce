/*
 * Reads a JSON effect profile in the layout EffectProfileComposer writes. It fills Choice arrays
 * for transitions and for overlay layers 0 to 2, plus one blending style per layer. parse must run
 * before getChoice or getBlendingStyle, which only return the fields parse fills; before parsing
 * they give null and 0. Each root entry is processed in order and writes into the same fields, so
 * a later entry replaces what an earlier one set for the same list or layer.
 */
package com.htc.zeroediting.generator;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.htc.zeroediting.script.component.Effect;
import com.htc.zeroediting.script.component.Transition;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EffectProfileParser {
    private static final String LOGTAG = "EffectProfileParser";
    private final String mZeroTheme;
    /**
     * Null until parse finds a non-empty list; each list is replaced as a whole and never appended
     * to.
     */
    private Choice[] mTransitionCandidates;
    private Choice[] mLayer0Candidates;
    private Choice[] mLayer1Candidates;
    private Choice[] mLayer2Candidates;
    private int mLayer0BleningStyle;
    private int mLayer1BleningStyle;
    private int mLayer2BleningStyle;

    public EffectProfileParser(String zTheme) {
        mZeroTheme = zTheme;
        mTransitionCandidates = null;
        mLayer0Candidates = null;
        mLayer1Candidates = null;
        mLayer2Candidates = null;
        mLayer0BleningStyle = 0;
        mLayer1BleningStyle = 0;
        mLayer2BleningStyle = 0;
    }

    public void parse(InputStream is) throws Exception {
        JsonParser parser = new JsonParser();
        // The stream is read as UTF-8 to match the composer. It is not closed here, so the caller
        // keeps ownership.
        JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(is, "UTF-8")));
        // The root must be a JSON array; an object or primitive root makes getAsJsonArray throw
        // IllegalStateException.
        JsonArray rootArray = parser.parse(reader).getAsJsonArray();
        for(int cnt = 0 ; cnt < rootArray.size() ; ++cnt) {
            JsonObject rootObject = rootArray.get(cnt).getAsJsonObject();
            // themeName is required: a missing key makes get return null, and the chained
            // getAsString then throws NullPointerException. The value is only logged.
            String zeroTheme = rootObject.get("themeName").getAsString();
            Log.d(LOGTAG, "[MPARSER] zeroTheme = " + zeroTheme);
            JsonElement arrayElement = rootObject.get("transitions");
            if(arrayElement != null) { // Parse transitionArray
                // A non-array value makes getAsJsonArray throw before the check below. An empty
                // array keeps any transitions from an earlier entry.
                JsonArray tempArray = arrayElement.getAsJsonArray();
                if(tempArray == null || tempArray.isJsonArray() == false) {
                    Log.d(LOGTAG, "[MPARSER] Wrong FORMAT!!!");
                }
                else if(tempArray.size() > 0) {
                    mTransitionCandidates = new Choice[tempArray.size()];
                    for(int i = 0 ; i < tempArray.size() ; ++i) {
                        JsonObject tranObject = tempArray.get(i).getAsJsonObject();
                        // All four keys are required. For example, type 3, par0 500, par1 400 and
                        // weighting 2 become Choice(Transition(3, 500, 400), 2).
                        int transitionType = tranObject.get("transitionType").getAsInt();
                        int transitionPar0 = tranObject.get("transitionParameter0").getAsInt();
                        int transitionPar1 = tranObject.get("transitionParameter1").getAsInt();
                        int transitionWeighting = tranObject.get("transitionWeighting").getAsInt();
                        Transition tempTransition = new Transition(transitionType, transitionPar0, transitionPar1);
                        Choice tempChoice = new Choice(tempTransition, transitionWeighting);
                        mTransitionCandidates[i] = tempChoice;
                    }
                }
            } 
            arrayElement = rootObject.get("layers");
            if(arrayElement != null) { // Parse layerArray
                JsonArray tempArray = arrayElement.getAsJsonArray();
                if(tempArray == null || tempArray.isJsonArray() == false || tempArray.size() <= 0) {
                    // An empty layers array ends this root entry and leaves every layer field as
                    // it was.
                    continue;
                }
                for(int i = 0 ; i < tempArray.size() ; ++i) {
                    JsonObject layerObject = tempArray.get(i).getAsJsonObject();
                    // Ids other than 0, 1 or 2 are still read, including their textures, but their
                    // results are stored nowhere.
                    int layerId = layerObject.get("layerID").getAsInt();
                    if(layerId == 0) {
                        mLayer0BleningStyle = layerObject.get("layerBledingStyle").getAsInt();
                    }
                    else if(layerId == 1) {
                        mLayer1BleningStyle = layerObject.get("layerBledingStyle").getAsInt();
                    }
                    else if(layerId == 2) {
                        mLayer2BleningStyle = layerObject.get("layerBledingStyle").getAsInt();
                    }
                    // "layerTexture" is required. The blending style above is stored even when
                    // this array is empty, and in that case the layer keeps its earlier
                    // candidates.
                    JsonArray textureArray = layerObject.get("layerTexture").getAsJsonArray();
                    if(textureArray != null && textureArray.isJsonArray() && 
                            textureArray.size() > 0) {
                        Choice[] tempChoiceArray = new Choice[textureArray.size()];
                        for(int j = 0 ; j < textureArray.size() ; ++j) {
                            JsonObject textureObject = textureArray.get(j).getAsJsonObject();
                            int textureName = textureObject.get("textureName").getAsInt();
                            int textureBlending = textureObject.get("textureBlending").getAsInt();
                            int textureOpacity = textureObject.get("textureOpacity").getAsInt();
                            int textureWeighting = textureObject.get("textureWeighting").getAsInt();
                            // Layer id and texture name go in as the third and fourth constructor
                            // arguments, which the composer reads back as layer id and texture
                            // name; the remaining arguments other than opacity are fixed constants
                            // for every texture.
                            Effect tempEffect = new Effect(8192, 0, 
                                    layerId, textureName, textureOpacity, 0, 0, 0);
                            Choice tempChoice = new Choice(tempEffect, textureWeighting);
                            tempChoiceArray[j] = tempChoice;
                        }
                        if(layerId == 0) {
                            mLayer0Candidates = tempChoiceArray;
                        }
                        else if(layerId == 1) {
                            mLayer1Candidates = tempChoiceArray;
                        }
                        else if(layerId == 2) {
                            mLayer2Candidates = tempChoiceArray;
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps fixed ids to lists: 1000 gives transitions, and 1100 to 1102 give layers 0 to 2. Any
     * other id, or a list that was never parsed, yields null. The internal array itself is
     * returned, so changes made by the caller show up in later calls.
     */
    public Choice[] getChoice(int choiceId) {
        Choice[] retChoice = null;
        switch(choiceId) {
            case 1000:
                retChoice = mTransitionCandidates;
                break;
            case 1100:
                retChoice = mLayer0Candidates;
                break;
            case 1101:
                retChoice = mLayer1Candidates;
                break;
            case 1102:
                retChoice = mLayer2Candidates;
                break;
        }
        return retChoice;
    }

    /**
     * Returns -1 for a layer id outside 0 to 2, and 0 for a valid layer whose style was never
     * parsed.
     */
    public int getBlendingStyle(int LayerID){
        int retBC = -1;
        switch(LayerID){
        case 0:
            retBC = mLayer0BleningStyle;
            break;
        case 1:
            retBC = mLayer1BleningStyle;
            break;
        case 2:
            retBC = mLayer2BleningStyle;
            break;
        }
        return retBC;
    }
}
