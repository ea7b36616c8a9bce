/*
 * Turns a JSON array of beat objects into BeatsScriptItem entries, read either from an open stream
 * or from a file path that is opened and handed to the stream parser. Each array element becomes
 * one item whose index is its array position and whose timestamp and type come from the element's
 * "timestamp" and "type" members. Items are appended to a list held by the parser, and that same
 * list is returned, so setScriptItemList decides which list later parses extend.
 */
package com.htc.zeroediting.detector;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class BeatsScriptParser {

    private static final String TAG = "BeatsScriptParser";

    private ArrayList<BeatsScriptItem> mItems = new ArrayList<BeatsScriptItem>();

    /**
     * Closes the given stream before returning. If the JSON is not an array, or an element lacks
     * "timestamp" or "type" (Gson's get then returns null), the calls throw and any items added
     * before that point stay in the list.
     */
    public List<BeatsScriptItem> parse(InputStream is) {
        JsonReader reader = null;

        JsonParser parser = new JsonParser();
        try {
            reader = new JsonReader(new BufferedReader(new InputStreamReader(
                    is, "UTF-8")));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        JsonElement el = parser.parse(reader);

        JsonArray array = el.getAsJsonArray();
        Log.d(TAG, "[Quill111] array.size() = " + array.size());
        for (int i = 0; i < array.size(); i++) {
            JsonObject jsonObject = array.get(i).getAsJsonObject();
            Log.d(TAG, "[Quill111] JsonObject = " + jsonObject);

            // The index restarts at zero on every call, even when the list already holds items
            // from an earlier parse.
            BeatsScriptItem item = new BeatsScriptItem(i);
            long timestamp = jsonObject.get("timestamp").getAsLong();
            int beatstype = jsonObject.get("type").getAsInt();
            Log.d(TAG, "[Quill111] timestamp = "+timestamp+" beatstype = "+beatstype);
            item.setTimeStamp(timestamp);
            item.setBeatsType(beatstype);
            mItems.add(item);
        }

        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mItems.size() == 0) {
        }
        return mItems;
    }

    public List<BeatsScriptItem> parse(String scriptname) {
        InputStream is = null;
        try {
            is = new FileInputStream(new File(scriptname));
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException("Script file not found: " + scriptname, e);
        }

        // The finally block closes the stream even when parsing throws; on success
        // parse(InputStream) has already closed it.
        try {
            return parse(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setScriptItemList(ArrayList<BeatsScriptItem> items){
       mItems = items;
    }
}
