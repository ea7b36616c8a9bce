package com.htc.drawingboard.drawing;

/**
 * Subclasses DrawActivity without adding or overriding anything, so it behaves identically.
 */
public class LandScapeDrawActivity extends DrawActivity {

}
