// Stand-in for the HTC user agreement library (lib1.useragree): the user's answer (1: agreed, 0: declined).
package com.htc.lib1.useragree;

public interface OnUserClickListener {
    void onUserClick(int buttonId);
}
