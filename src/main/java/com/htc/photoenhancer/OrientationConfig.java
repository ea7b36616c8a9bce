/*
 * Shifts an orientation step by the UI offset and adds 4 when the result is negative, so -1
 * becomes 3; the inverse returns (4 - that) % 4, so 1 gives 3.
 */
package com.htc.photoenhancer;

public class OrientationConfig {
    private static int mUIOrientation = 0;
    
    public static int diffOrientationWithScreen(int o){
        int orientation = o + mUIOrientation;
        if(orientation>=0){
            return orientation;
        }
        else{
            return orientation+4;
        }
    }
    public static int diffOrientationWithScreen_Inverse(int o){
        return (4-diffOrientationWithScreen(o))%4;
    }
}
