/*
 * Keeps the last size floats in a ring buffer: add overwrites the oldest slot, average covers only
 * the slots filled so far, and getPrevious reads back by offset from the newest value.
 */
package com.htc.zeroediting.detector.segment;

public class FloatWindow2 {
    int index = -1;
    int size = 0;
    int count = 0;
    
    private float floats[];

    public FloatWindow2(int size) {
       this.size = size; 
       floats = new float[size];
    }
    
    /**
     * Divides by count until the buffer wraps, so empty slots do not dilute a partly filled
     * window.
     */
    public float average() {
        float ave = 0;
        for (int i = 0; i < size && i < count; i++) {
            ave += floats[i];
        }
        
        // For first half of window use count, not full size around 0 start.
        if (size < count) {
            return ave / size;
        }
        else {
            return ave / count;
        }
    }
    
    public void add(float f) {
        index++;
        
        if (index >= size) {
            index = 0;
        }

        floats[index] = f;
        count++;
    }
    
    /**
     * Offset 0 is the newest value, and offset size wraps back to it; getMiddle on size 21 asks
     * for offset 11.
     */
    public float getPrevious(int i) {
        if (i > size) {
            throw new IllegalArgumentException("offset must be <= size");
        }
        
        int idx = index - i;
        if (idx < 0) {
           idx = idx + size; 
        }
        
        return floats[idx];
    }
    
    public float getMiddle() {
        return getPrevious((size + 1) / 2);
    }
}
