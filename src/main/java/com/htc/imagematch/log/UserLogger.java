/*
 * Turns search statistics into analytics events and hands them to the tracker of a shared
 * BDILogger obtained from the context. Modeler and ranker histories are each serialized by a Gson
 * JsonWriter into a JSON array string, and that string becomes a single event attribute. Result
 * events carry the iteration count and usage time as string attributes. Every event uses the
 * category "search", an empty label and value 0, and all sends go through one helper that reads
 * the tracker from the logger each time.
 */
package com.htc.imagematch.log;

import android.content.Context;

import com.google.gson.stream.JsonWriter;
import com.htc.imagematch.modeler.ModelerStat;
import com.htc.imagematch.search.RankerStat;
import com.htc.studio.software.BDILogger.BDILog;
import com.htc.studio.software.BDILogger.BDILogBuilder;
import com.htc.studio.software.BDILogger.BDILogger;
import com.htc.studio.software.BDILogger.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

public class UserLogger {
    /**
     * Category shared by every event built in this class.
     */
    public final String EVENT_CATEGORY = "search";
    private BDILogger mBDILogger;

    public UserLogger(Context context) {
        mBDILogger = BDILogger.getInstance(context);
    }

    /**
     * Returns false only for a null list. Otherwise the event action is the mType of the first
     * entry, so the list must hold at least one element, and the whole list is serialized into the
     * "model_history" attribute.
     */
    public boolean logModeler(List<ModelerStat> modelerStat) {
    	boolean send = false;

        if (modelerStat != null) {
            BDILog log = BDILogBuilder
                    .createEvent(EVENT_CATEGORY, modelerStat.get(0).mType, "", (long)0)
                    .addAttribute("model_history", getSerializedModelerString(modelerStat))
                    .build();

           send = send(log);
        }
        return send;
    }

    /**
     * A null list returns false and sends nothing; otherwise one event with action "ranker"
     * carries the serialized list as "ranker_history".
     */
    public boolean logRanker(List<RankerStat> rankerStat) {
    	boolean send = false;
        if (rankerStat == null)
        	send = false;

        else {
            BDILog log = BDILogBuilder
                    .createEvent(EVENT_CATEGORY, "ranker", "", (long)0)
                    .addAttribute("ranker_history", getSerializedRankerString(rankerStat))
                    .build();
            send = send(log);
        }
        return send;
    }

    /**
     * Numbers are stored as decimal strings, e.g. duration 1500 and 3 iterations give usage_time
     * "1500" and num_iteration "3".
     */
    public boolean logResults(long duration, int numIteration) {
        BDILog log = BDILogBuilder
                .createEvent(EVENT_CATEGORY, "result", "", (long)0)
                .addAttribute("num_iteration", Integer.valueOf(numIteration).toString())
                .addAttribute("usage_time", Long.valueOf(duration).toString())
                .build();

        return send(log);
    }

    public Tracker getTracker () {
        return mBDILogger.getTracker();
    }

    /**
     * Returns true whenever Tracker.send returns without throwing, since its outcome is not
     * inspected; callers' boolean therefore only separates this case from the null-list case.
     */
    private boolean send(BDILog log) {
        Tracker myTracker = mBDILogger.getTracker();
        myTracker.send(log);
        return true;
    }

    /*
    Example:
    [
        {
            "ranker_name": ...,
            "num_inputs": ...,
            "num_outputs": ...,
            "proctime": ...
        }
        ...
    ]
     */
    public String getSerializedRankerString(List<RankerStat> rankerStat) {
        // ret stays null unless the finally block reaches out.toString(), so null comes back only
        // if closing the byte stream throws.
        String ret = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The OutputStreamWriter encodes with the platform default charset, and out.toString()
        // decodes with the same default.
        JsonWriter jWriter = new JsonWriter(new OutputStreamWriter(out));
        try {
            jWriter.beginArray();
            for (RankerStat stat : rankerStat) {
                jWriter.beginObject();
                jWriter.name("ranker_name"); jWriter.value(stat.mRankerName);
                jWriter.name("num_inputs"); jWriter.value(stat.mNumInputs);
                jWriter.name("num_outputs"); jWriter.value(stat.mNumOutputs);
                jWriter.name("proctime"); jWriter.value(stat.mProcTime);
                jWriter.endObject();
            }
            jWriter.endArray();
            // flush pushes the characters buffered in the writers into out before its bytes are
            // read in the finally block.
            jWriter.flush();
        } catch (IOException e) {
            // On a write error the message is printed and the finally block still returns whatever
            // reached out, which may be an incomplete JSON array.
            System.err.println(e.getMessage());
        } finally {
            try {
                if (jWriter != null) {
                    jWriter.close();
                }
            } catch (IOException e) {
                // a failure to close the writer is ignored
            }
            try {
                if (out != null) {
                    out.close();
                    // Reading after close works because closing a ByteArrayOutputStream leaves its
                    // buffer intact; an empty list yields "[]".
                    ret = out.toString();
                }
            } catch (IOException e) {
                System.err.println(e.getMessage());
            }
        }
        return ret;
    }

    /*
    Example:
    [
        {
            "model_name": ...,
            "num_photos": ...,
            "num_positive": ...,
            "num_negative": ...,
            "num_candidate": ...,
            "proctime": ...
        }
        ...
    ]
     */
    public String getSerializedModelerString(List<ModelerStat> modelerStat) {
        String ret = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Same scheme as the ranker serializer: one object per entry with six fields, with the
        // text taken from out in the finally block after the writer is closed.
        JsonWriter jWriter = new JsonWriter(new OutputStreamWriter(out));
        try {
            jWriter.beginArray();
            for (ModelerStat stat : modelerStat) {
                jWriter.beginObject();
                jWriter.name("model_name"); jWriter.value(stat.mModelerName);
                jWriter.name("num_photos"); jWriter.value(stat.mNumPhotos);
                jWriter.name("num_positive"); jWriter.value(stat.mNumPositive);
                jWriter.name("num_negative"); jWriter.value(stat.mNumNegative);
                jWriter.name("num_candidate"); jWriter.value(stat.mNumCandidate);
                jWriter.name("proctime"); jWriter.value(stat.mProcTime);
                jWriter.endObject();
            }
            jWriter.endArray();
            jWriter.flush();
        } catch (IOException e) {
            System.err.println(e.getMessage());
        } finally {
            try {
                if (jWriter != null) {
                    jWriter.close();
                }
            } catch (IOException e) {
                System.err.println(e.getMessage());
            }
            try {
                if (out != null) {
                    out.close();
                    ret = out.toString();
                }
            } catch (IOException e) {
                System.err.println(e.getMessage());
            }
        }
        return ret;
    }
}
