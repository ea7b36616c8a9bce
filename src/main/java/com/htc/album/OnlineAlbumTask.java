/*
 * Implements PhotoJob by starting downloads of online photos and reporting each result through a
 * Handler. load asks the OnlineDataCenter for the photo at an index in the CachePhoto array, once
 * per index, and passes the index in a Bundle. The data center then calls onDCDLfinished or
 * onDCDLError with that Bundle. Both post the same message, and only an error clears the index so
 * it can be requested again.
 */
package com.htc.album;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.htc.album.onlineAlbum.OnlineDataCenter;
import com.htc.album.onlineItem.CachePhoto;
import com.htc.album.onlineItem.DataCenterCallback;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

class OnlineAlbumTask implements PhotoJob, DataCenterCallback
{

    /**
     * Indexes already requested; an index stays here after a successful download, so load never
     * fetches it twice.
     */
    private ArrayList<Integer> mRequestedPos;
    private OnlineDataCenter mDataCenter;
    private CachePhoto mOnlinePhotos[];
    protected static final int STOP_PRE_FETCH_FLAG = 0x80000000;
    protected LinkedBlockingQueue<Integer> preFetchQueue = new LinkedBlockingQueue<Integer>();
    private static final String TAG = "Online";
    private Handler mHandler;

    OnlineAlbumTask(OnlineDataCenter od, CachePhoto op[], Handler hl)
    {
        mOnlinePhotos = op;
        mDataCenter = od;
        mHandler = hl;
        mRequestedPos = new ArrayList<Integer>();
    }

    public void load(int pos)
    {
        // Integer equality is by value, so a repeated pos is ignored.
        if(!mRequestedPos.contains(new Integer(pos)))
        {
            Log.d("Online", (new StringBuilder()).append("request download pos ").append(pos).toString());
            mRequestedPos.add(new Integer(pos));
            Bundle b = new Bundle();
            // The index rides in the Bundle because the callbacks get no other way to know which
            // item finished.
            b.putInt("itemIndex", pos);
            // pos must be a valid index into mOnlinePhotos, or this throws
            // ArrayIndexOutOfBoundsException.
            mDataCenter.downloadPhotobyUrl(mOnlinePhotos[pos].getUrl(), this, b);
        }
    }

    public void remove(int row)
    {
    }

    public void onDCDLError(Exception e, Bundle options)
    {
        int itemInd = options.getInt("itemIndex");
        Log.e("Online", (new StringBuilder()).append("download error ").append(itemInd).toString());
        // Passing an Integer picks remove(Object), which drops the value, not the element at that
        // index.
        mRequestedPos.remove(new Integer(itemInd));
        if(mHandler != null)
        {
            // what is 1, arg1 is the item index and arg2 is -1; success and failure post the same
            // message.
            mHandler.sendMessage(Message.obtain(mHandler, 1, itemInd, -1));
        }
    }

    public void onDCDLfinished(CachePhoto op, String path, Bundle options)
    {
        int itemInd = options.getInt("itemIndex");
        // The thumb flag defaults to true when the options lack it, and it is only logged.
        boolean isThumb = options.getBoolean("itemThumb", true);
        Log.i("Online", (new StringBuilder()).append("download finish ").append(itemInd).append(" is thumb ").append(isThumb).toString());
        if(mHandler != null)
        {
            mHandler.sendMessage(Message.obtain(mHandler, 1, itemInd, -1));
        }
    }

    public boolean downloading(int ind)
    {
        return mRequestedPos.contains(new Integer(ind));
    }
}
