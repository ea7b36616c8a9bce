/*
 * Portrait editor, which ObjectRemovalEntry starts for orientation 1.
 */
package com.htc.liveretouch.objectremoval;

public class ObjectRemovalPortraitActivity extends ObjectRemovalActivity {

}
