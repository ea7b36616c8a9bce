// Stand-in for the HTC Zoe file library (lib1.media.zoe): reads the HTC data blocks that a Zoe JPEG carries.
package com.htc.lib1.media.zoe;

public interface IHtcData {
    int getCounts();
    long getOffset(int index);
    int getLength(int index);
}
