/*
 * Keeps a fixed number of slots, each holding a flux value, a time, an integer flag and an energy,
 * written in ring order by add. Callers look back by offset from the newest slot, average the
 * filled slots, or scan a physical slot range for the best unflagged entry, scored as four times
 * the flux plus the energy. Flags 1 and 2 mark entries as used and exclude them from the max
 * searches. setMaxIndex records a chosen slot that KeepRemaining later uses to drop everything up
 * to it, and CopyToMe mirrors another window's slots.
 */
package com.htc.zeroediting.detector;

import android.util.Log;

// Class to maintain a sliding window of values

class FloatWindow {

    private static final int APPLY_TRANSITION = 1;
    private static final int APPLY_EFFECT = 2;
    /**
     * Slot of the newest entry; it is -1 until the first add moves it to 0.
     */
    int index = -1;
    int size = 0;
    private float []floats;
    private long times [];
    private int flags [];
    private float energys [];
    private static final int FLUX_RATIO = 4;

    private int index_max = -1;

    /**
     * Total adds since construction or clear. It keeps growing past size, and KeepRemaining leaves
     * it unchanged.
     */
    int count = 0;
    public FloatWindow(int size) {
        this.size = size;
        floats = new float[size];
        times  = new long[size];
        flags  = new int[size];
        energys = new float[size];
    }

    /**
     * With count 5 in a 19-slot window this returns the sum of slots 0 to 4 divided by 5. Once
     * count exceeds 19 it divides all 19 slots by 19, and with count 0 it divides zero by zero,
     * giving NaN.
     */
    public float average() {
        float avg = 0;
        for (int i = 0 ; i < size ;  i++ ) {
           if(i < count)
            avg += floats[i];
        }
        if(size < count)
            return avg / size;
        else
            return avg / count;
    }

    // Adds a new value to the window
    public void add(float value, long time, int flag , float enr) {
        // Advancing before writing lets index start at -1 and always name the slot just filled.
        index++;
        if (index >= size ) {
            index = 0;
        }
        floats[index] = value;
        times[index] = time;
        flags[index] = flag;
        energys[index] = enr;
        count++;
    }
    // Returns the value from 'offset' frames ago
    public float getPreviousValue(int offset) {
        if (offset > size) {
            throw new IllegalArgumentException("offset must be <= size");
        }
        // Offset 0 is the newest entry. With size 19, index 3 and offset 10, i is -7 and wraps to
        // slot 12.
        int i = index - offset;
        if (i < 0 ) {
            i += size;
        }
        return floats[i];
    }
    // Returns the time from 'offset' frames ago
    public float getPreviousTime(int offset) {
        if (offset > size) {
            throw new IllegalArgumentException("offset must be <= size");
        }
        int i = index - offset;
        if (i < 0 ) {
            i += size;
        }
        return times[i];
    }
    public float getMiddleValue() {
        return getPreviousValue((size + 1) / 2);
    }
    public float getMiddleTime() {
        return getPreviousTime((size + 1) / 2);
    }
    /**
     * Reads physical slot size-1, which is the newest entry only when index equals size-1.
     */
    public float getLast() {
        return floats[size -1];
    }
    public void clear() {
        reset();
        index = -1;
        count = 0;
        }
    private void reset() {
        for (int i = 0 ; i < size ;  i++ ) {
            floats[i] = 0;
            times[i] = 0;
            // Cleared slots get flag -1, while a newly constructed window starts with flag 0; both
            // count as unflagged in the searches.
            flags[i] = -1;
            energys[i] = 0;
        }
    }

    // Weighted flux plus energy
    public float getValue(int index)
    {
        return floats[index] * FLUX_RATIO + energys[index];
    }
    public float getVr(int index)
    {
        return floats[index];
    }


    public float getEnergy(int index)
    {
        return energys[index];
    }
    public long getTime(int index)
    {
        return times[index];
    }
    public int getFlag(int index)
    {
        return flags[index];
    }

    public void setFlag(int index , int flag)
    {
        flags[index] = flag;
    }

    /**
     * Looks only at slot 0's flux, so the window counts as empty whenever that slot is zero,
     * whatever the other slots hold.
     */
    public boolean isEmpty()
    {
        if(floats[0] == 0)
            return  true;
        else
            return  false;
    }

    /**
     * The best starts at 0 and ties pass the >= test, so a later equal slot wins. Zeroed slots
     * score 0 and still qualify, so -1 comes back only when every slot is flagged 1 or 2 or scores
     * below zero.
     */
    public int findMaxValue()
    {
        float maxvalue = 0;
        int maxindex = -1;

        for (int i = 0 ; i < size ;  i++ ) {
            float value = floats[i] * 4 + energys[i];
            if((value >= maxvalue)&&(flags[i] != APPLY_TRANSITION)&&(flags[i] != APPLY_EFFECT))
            {
                maxvalue = value;
                maxindex = i;
            }
            else
                continue;
        }
        return maxindex;
    }

    //search value from index
    public int findMaxValue(int index)
    {
        float maxvalue = 0;
        int maxindex = -1;

        for (int i = index ; i < size ;  i++ ) {
            float value = floats[i] * 4 + energys[i];
            if((value >= maxvalue)&&(flags[i] != APPLY_TRANSITION)&&(flags[i] != APPLY_EFFECT))
            {
                maxvalue = value;
                maxindex = i;
            }
            else
                continue;
        }
        return maxindex;
    }

    /**
     * Same scoring over the half-open physical range from index up to endindex, with no
     * wrap-around.
     */
    public int findMaxValue(int index,int endindex)
    {
        float maxvalue = 0;
        int maxindex = -1;

        for (int i = index ; i < endindex ;  i++ ) {
            float value = floats[i] * 4 + energys[i];
            if((value >= maxvalue)&&(flags[i] != APPLY_TRANSITION)&&(flags[i] != APPLY_EFFECT))
            {
                maxvalue = value;
                maxindex = i;
            }
            else
                continue;
        }
        return maxindex;
    }

    /**
     * Scores by energy alone with a strict comparison, so ties keep the earlier slot and a range
     * with no positive unflagged energy gives -1.
     */
    public int findMaxEnergy(int index,int endindex)
    {
        float maxEnegry = 0;
        int maxindex = -1;

        for (int i = index ; i < endindex ;  i++ ) {
            if((energys[i] > maxEnegry)&&(flags[i] != APPLY_TRANSITION)&&(flags[i] != APPLY_EFFECT))
            {
                maxEnegry = energys[i];
                maxindex = i;
            }
            else
                continue;
        }
        return maxindex;
    }
    public void setMaxIndex(int index)
    {
        index_max = index;
    }

    public int getMaxIndex()
    {
        return index_max;
    }

    public int getCurIndex(){
        return index;
    }

    //keep the value in the back of index (index + 1 ~ end)
    public void KeepRemaining()
    {
        int index_this = 0;

        // Clears the whole window when nothing lies after the recorded max slot or when index is
        // 0.
        if(((index_max+1) > size)||((index_max+1) > index)||(index == 0))
        {
            clear();
            return;
        }

        //do actual copy here
        for(int i = index_max+ 1; i <= index ;i++)
        {
            // With index 7 and index_max 4, slots 5 to 7 move to slots 0 to 2, the rest are
            // blanked, and index becomes 2.
            floats[i - (index_max+1)] = floats[i];
            times[i - (index_max+1)] = times[i];
            flags[i - (index_max+1)] = flags[i];
            energys[i - (index_max+1)] = energys[i];
            index_this ++;
        }

        for(int i = index_this; i < size ;i++)
        {
            floats[i ] = 0;
            times[i ] = 0;
            flags[i ] = -1;
            energys[i ] = 0;
        }

        index = index_this -1;


        return;
    }
    public void printInfo() {
        for (int i = 0 ; i < size ;  i++ ) {
            Log.d("FloatWindow", "[Marlo][beat][window] Index = "+i+" Time = "+times[i]+" Value = " + floats[i] + " Energy = "+ energys[i] + " Flag = " + flags[i]);
        }
    }

    /**
     * Loops over this window's size, so FW must have at least as many slots. count is not copied,
     * so average keeps this window's own count.
     */
    public void CopyToMe(FloatWindow FW){
        for (int i = 0; i < size; i++) {
            floats[i] = FW.getVr(i);
            times[i] = FW.getTime(i);
            flags[i] = FW.getFlag(i);
            energys[i] = FW.getEnergy(i);
        }
        index = FW.getCurIndex();
        index_max = FW.getMaxIndex();
    }

}
