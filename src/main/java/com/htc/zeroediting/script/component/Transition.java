/*
 * Describes a transition as a bit-flag type code with separate in and out durations. getDuration
 * and setDuration choose the duration field by comparing the type with exact pairs made of one
 * transition flag OR-ed with TRANS_NONE: "in" style flags map to mInDuration, "out" style flags
 * map to mOutDuration, and any other type has no duration. ScriptComposer writes the type, and for
 * types other than bare TRANS_NULL or TRANS_NONE it writes both durations.
 */
package com.htc.zeroediting.script.component;

public class Transition {
    // TRANSITION TYPE
    public static final int TRANS_NULL              = 0x00000000;
    /**
     * Bit 0x1 is OR-ed with another flag in every pair that getDuration recognises, and
     * ScriptComposer.writeMediaSource tests this bit to decide whether to write the item's source.
     */
    public static final int TRANS_NONE              = 0x00000001;
    public static final int TRANS_FADE_IN           = 0x00000002;
    public static final int TRANS_PAUSE_FADE_OUT    = 0x00000004;
    public static final int TRANS_FADE_OUT          = 0x00000008;
    public static final int TRANS_ROTATION_IN       = 0x00000010;
    public static final int TRANS_ROTATION_OUT      = 0x00000020;
    public static final int TRANS_DISSOLVE_IN       = 0x00000040;
    public static final int TRANS_MPOV              = 0x00000080;
    public static final int TRANS_RESERVED_1        = 0x00000100;
    public static final int TRANS_RESERVED_2        = 0x00000200;
    public static final int TRANS_BLUR_IN           = 0x00000400;
    public static final int TRANS_WHITE_OUT         = 0x00000800;
    public static final int TRANS_WHITE_IN          = 0x00001000;
    public static final int TRANS_SLIDE_IN          = 0x00002000;
    public static final int TRANS_CIRCLE_IN         = 0x00004000;
    public static final int TRANS_TEARDOWN_IN       = 0x00008000;
    /**
     * Despite its name, the duration methods group this flag with the "in" types, so its duration
     * lives in mInDuration.
     */
    public static final int TRANS_OUTTEMPLATE       = 0x00080000;

    // SLIDE IN DIRECTION
    public static final int SLIDE_IN_PUSH_LEFT          = 0;
    /**
     * These are plain indices from 0 to 20, not bit flags, so they cannot be combined with OR.
     */
    public static final int SLIDE_IN_PUSH_RIGHT         = 1;
    public static final int SLIDE_IN_PUSH_DOWN          = 2;
    public static final int SLIDE_IN_PUSH_UP            = 3;
    public static final int SLIDE_IN_RESERVED_0         = 4;
    public static final int SLIDE_IN_SLIDE_LEFT         = 5;
    public static final int SLIDE_IN_SLIDE_RIGHT        = 6;
    public static final int SLIDE_IN_SLIDE_DOWN         = 7;
    public static final int SLIDE_IN_SLIDE_UP           = 8;
    public static final int SLIDE_IN_CROSS_ZOOM_IN      = 9;
    public static final int SLIDE_IN_CROSS_ZOOM_OUT     = 10;
    public static final int SLIDE_IN_WIPE_LEFT          = 11;
    public static final int SLIDE_IN_WIPE_RIGHT         = 12;
    public static final int SLIDE_IN_WIPE_UP            = 13;
    public static final int SLIDE_IN_WIPE_DOWN          = 14;
    public static final int SLIDE_IN_WIPE_CENTER_IN     = 15;
    public static final int SLIDE_IN_WIPE_CENTER_OUT    = 16;
    public static final int SLIDE_IN_BOX_SLIDE_LEFT     = 17;
    public static final int SLIDE_IN_BOX_SLIDE_RIGHT    = 18;
    public static final int SLIDE_IN_BOX_SLIDE_UP       = 19;
    public static final int SLIDE_IN_BOX_SLIDE_DOWN     = 20;

    /**
     * May hold several flags OR-ed together; only the exact combinations listed in getDuration
     * carry a duration.
     */
    public int mType;
    public int mInDuration;
    public int mOutDuration;

    /**
     * The default type TRANS_NULL matches no pair, so getDuration returns 0 for a default
     * instance.
     */
    public Transition() {
        mType = TRANS_NULL;
        mInDuration = 0;
        mOutDuration = 0;
    }

    public Transition(int transition_type, int in_duration, int out_duration) {
        mType = transition_type;
        mInDuration = in_duration;
        mOutDuration = out_duration;
    }

    // Only types combined with TRANS_NONE carry a duration
    public int getDuration() {
        // Uses exact equality. For example, TRANS_FADE_IN | TRANS_NONE is 0x3 and returns
        // mInDuration, while a bare TRANS_FADE_IN (0x2) returns 0. TRANS_FADE_OUT | TRANS_NONE is
        // 0x9 and returns mOutDuration. A type with three flags set, such as 0x43, matches nothing
        // and returns 0.
        if (mType == (TRANS_FADE_IN | TRANS_NONE) || mType == (TRANS_ROTATION_IN | TRANS_NONE)
            || mType == (TRANS_BLUR_IN | TRANS_NONE) || mType == (TRANS_WHITE_IN | TRANS_NONE)
            || mType == (TRANS_DISSOLVE_IN | TRANS_NONE) || mType == (TRANS_SLIDE_IN | TRANS_NONE)
            || mType == (TRANS_TEARDOWN_IN | TRANS_NONE) || mType == (TRANS_CIRCLE_IN | TRANS_NONE)
            || mType == (TRANS_OUTTEMPLATE | TRANS_NONE)) {
            return mInDuration;
        } else if (mType == (TRANS_PAUSE_FADE_OUT | TRANS_NONE) || mType == (TRANS_FADE_OUT | TRANS_NONE)
            || mType == (TRANS_ROTATION_OUT | TRANS_NONE) || mType == (TRANS_WHITE_OUT | TRANS_NONE)) {
            return mOutDuration;
        }
        return 0;
    }

    public void setDuration(int duration) {
        // Uses the same mapping as getDuration, so a value that is set is read back only while the
        // two lists stay identical. For a type that matches no pair, the call silently changes
        // nothing.
        if (mType == (TRANS_FADE_IN | TRANS_NONE) || mType == (TRANS_ROTATION_IN | TRANS_NONE)
            || mType == (TRANS_BLUR_IN | TRANS_NONE) || mType == (TRANS_WHITE_IN | TRANS_NONE)
            || mType == (TRANS_DISSOLVE_IN | TRANS_NONE) || mType == (TRANS_SLIDE_IN | TRANS_NONE)
            || mType == (TRANS_TEARDOWN_IN | TRANS_NONE) || mType == (TRANS_CIRCLE_IN | TRANS_NONE)
            || mType == (TRANS_OUTTEMPLATE | TRANS_NONE)) {
            mInDuration = duration;
        } else if (mType == (TRANS_PAUSE_FADE_OUT | TRANS_NONE) || mType == (TRANS_FADE_OUT | TRANS_NONE)
            || mType == (TRANS_ROTATION_OUT | TRANS_NONE) || mType == (TRANS_WHITE_OUT | TRANS_NONE)) {
            mOutDuration = duration;
        }
    }

    public Transition clone() {
        // All three fields are ints, so passing them to the constructor gives a complete copy.
        Transition ret = new Transition(this.mType, this.mInDuration, this.mOutDuration);
        return ret;
    }
}
