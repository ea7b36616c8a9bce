/*
 * Base for online list adapters: a BaseAdapter that also receives data-center download callbacks
 * and must release its resources.
 */
package com.htc.album.onlineAlbum;

import android.widget.BaseAdapter;

import com.htc.album.onlineItem.DataCenterCallback;

public abstract class OnlineItemAdapter extends BaseAdapter implements DataCenterCallback {
    public abstract void releaseAllResources();
}
