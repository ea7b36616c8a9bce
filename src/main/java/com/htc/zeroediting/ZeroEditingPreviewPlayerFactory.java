package com.htc.zeroediting;

import android.content.Context;

/**
 * Creates preview players; ZeroEditingPreviewPlayerLoader instantiates the implementation by name.
 */
public interface ZeroEditingPreviewPlayerFactory {
    ZeroEditingPreviewPlayerInterface getPreviewPlayer(Context context);
}
