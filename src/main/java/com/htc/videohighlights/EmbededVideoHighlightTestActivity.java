package com.htc.videohighlights;

import android.app.Activity;

/**
 * The video highlights test screen that zeroediting's VideoHighlightTestActivity names: a plain
 * screen; nothing in the app starts it.
 */
public class EmbededVideoHighlightTestActivity extends Activity {
}
