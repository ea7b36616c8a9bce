/*
 * Declares four constants: LEFT, MIDDLE, RIGHT and NONE.
 */
package com.htc.facefusion;

enum FACEREGION {
    LEFT,
    MIDDLE,
    RIGHT,
    NONE
}
