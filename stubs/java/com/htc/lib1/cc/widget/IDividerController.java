// Stand-in for the HTC platform widget library (lib1.cc.widget).
package com.htc.lib1.cc.widget;

public interface IDividerController {
    int DIVIDER_TYPE_NORMAL = 0;
    int DIVIDER_TYPE_NONE = 1;
    int getDividerType(int position);
}
