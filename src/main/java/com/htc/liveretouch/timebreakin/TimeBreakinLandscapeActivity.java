/*
 * Empty subclass of TimeBreakinActivity; every behaviour is inherited unchanged.
 */
package com.htc.liveretouch.timebreakin;

public class TimeBreakinLandscapeActivity extends TimeBreakinActivity {

}
