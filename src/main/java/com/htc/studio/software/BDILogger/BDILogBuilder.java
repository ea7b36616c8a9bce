/*
 * Collects one event log in a BDIPayload builder: createEvent sets the category, action, label and
 * count, the add methods then append attributes or set the timing, and build() wraps that same
 * builder, not a copy, in a BDILog for a tracker to complete.
 */
package com.htc.studio.software.BDILogger;

import com.htc.studio.bdi.log.Attribute;
import com.htc.studio.bdi.log.BDIPayload;

import java.util.ArrayList;

/**
 * Builds an event log: category, action, optional label and count, then timing and attributes.
 */
public class BDILogBuilder {
    private final BDIPayload.Builder mPayload = new BDIPayload.Builder();

    private BDILogBuilder() {
        // Starts an empty attribute list so that addAttribute can append to it without a null
        // check.
        mPayload.attribute(new ArrayList<Attribute>());
    }

    public static BDILogBuilder createEvent(String category, String action, String label, Long count) {
        BDILogBuilder builder = new BDILogBuilder();
        builder.mPayload.category(category).action(action).label(label).count(count);
        return builder;
    }

    public BDILogBuilder addAttribute(String key, String value) {
        mPayload.attribute.add(new Attribute.Builder().key(key).value(value).build());
        return this;
    }

    /** Duration in milliseconds. */
    public BDILogBuilder addTiming(long timing) {
        mPayload.timing(timing);
        return this;
    }

    public BDILog build() {
        return new BDILog(mPayload);
    }
}
