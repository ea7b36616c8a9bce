/*
 * Declares a concrete activity that inherits all its behaviour unchanged from
 * EmbededVideoHighlightTestActivity.
 */
package com.htc.zeroediting;

import com.htc.videohighlights.EmbededVideoHighlightTestActivity;

public class VideoHighlightTestActivity extends EmbededVideoHighlightTestActivity {

}
