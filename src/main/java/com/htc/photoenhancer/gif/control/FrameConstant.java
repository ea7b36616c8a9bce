/*
 * Lists the frame kinds; FrameFactory builds frames only for ZOE and BURST.
 */
package com.htc.photoenhancer.gif.control;

public class FrameConstant {

    public enum FrameType {
        FRAME_TYPE_UNKNOWN, FRAME_TYPE_PIC, FRAME_TYPE_ZOE, FRAME_TYPE_BURST
    }
}
