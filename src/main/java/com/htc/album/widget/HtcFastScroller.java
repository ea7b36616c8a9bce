package com.htc.album.widget;

/** The fast-scroll thumb of the older gallery's lists. */
public class HtcFastScroller {
}
