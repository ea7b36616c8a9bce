/*
 * Holds one item string queued by BIRecorder until it is written.
 */
package com.htc.photoenhancer.BI;

public class Record {
    private String mItem = null;
    
    public Record(String item)
    {
        mItem = item;
    }
    
    public String getItem() {
        return mItem;
    }
}
