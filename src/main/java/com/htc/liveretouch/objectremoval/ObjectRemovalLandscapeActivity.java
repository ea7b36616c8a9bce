/*
 * Landscape editor, which ObjectRemovalEntry starts for orientation 0.
 */
package com.htc.liveretouch.objectremoval;

public class ObjectRemovalLandscapeActivity extends ObjectRemovalActivity {

}
