/*
 * Extends Fragment so that Fragment.instantiate can build it by class name, and getPreviewPlayer
 * returns a new player on each call, ignoring the context.
 */
package com.htc.zeroediting;

import android.app.Fragment;
import android.content.Context;

public class ZeroEditingPreviewPlayerFactoryImpl extends Fragment implements ZeroEditingPreviewPlayerFactory {
    @Override
    public ZeroEditingPreviewPlayerInterface getPreviewPlayer(Context context) {
        return new ZeroEditingPreviewPlayerImpl();
    }
}
