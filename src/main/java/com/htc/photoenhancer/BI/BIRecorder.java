/*
 * Collects launch-item strings in memory through a lazily created singleton and sends them to
 * HtcUPManager when writeLog is called. add queues one Record per item. writeLog writes each
 * queued item as a "launch" value under "com.htc.photoenhancer" and "main", then empties the
 * queue, so an item is written once per flush. release clears the queue and drops the singleton,
 * so the next getInstance call builds a fresh recorder.
 */
package com.htc.photoenhancer.BI;

import android.content.Context;

import com.htc.lib1.upm.HtcUPManager;

import java.util.LinkedList;

public class BIRecorder {
    private static BIRecorder mRecorder = null;
    private LinkedList<Record> mRecordList = new LinkedList<Record>();
    private HtcUPManager mUPManager = null;
    
    
    private BIRecorder()
    {

    }
    
    public static BIRecorder getInstance()
    {
        if ( null == mRecorder )
        {
            synchronized (BIRecorder.class) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building a recorder.
                if ( null == mRecorder )
                {
                    mRecorder = new BIRecorder();
                }
            }
            
        }
        
        return mRecorder;
    }
    
    public void add( String item )
    {
        mRecordList.add( new Record(item) );
    }
    
    public void release()
    {
        if ( mRecordList != null )
        {
            // Pending items are discarded, not written.
            mRecordList.clear();
        }
        
        mRecorder = null;
    }
    
    public void writeLog( Context context )
    {
        if ( mRecordList==null || mRecordList.isEmpty() )
            return;
        
        // The manager is fetched with the first context passed in and reused by later flushes.
        if ( null == mUPManager )
            mUPManager = HtcUPManager.getInstance(context);
        
        if ( null != mUPManager )
        {
            for ( Record rec: mRecordList)
            {
                mUPManager.write("com.htc.photoenhancer",
                        "main",
                        null,
                        new String[] {"launch"},
                        new String[] {rec.getItem()});
            }
        }
        
        // The queue is cleared even when no manager was obtained, so those items are dropped and
        // not retried.
        clearRecordList();
    }
    
    public void clearRecordList()
    {
        if ( null != mRecordList )
            mRecordList.clear();
    }
}
