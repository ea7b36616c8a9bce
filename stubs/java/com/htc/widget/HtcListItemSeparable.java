// Stand-in for the HTC platform widget library (com.htc.widget): a list item that tells the list where separators go.
package com.htc.widget;

public interface HtcListItemSeparable {
    boolean shouldDrawOnThis();

    boolean shouldSeparate(Object listitem);

    /** The section the item belongs to. */
    default int getSectId() {
        return 0;
    }

    default boolean startsBlack() {
        return false;
    }

    default boolean endsBlack() {
        return false;
    }
}
