/*
 * Abstract ExteriorListAdapter that exposes the CacheAlbum array mAlbums as its items and gives
 * subclasses a data handler bound to the main looper. Count and items are read straight from the
 * array, while item IDs, order keys and separation keys are fixed. onDataUpdateNotify queues
 * delayed messages on that handler, which forwards them to onMessageHandler. That method is empty
 * here, so a subclass must override it to act on any message.
 */
package com.htc.album.SocialNetworkManager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.htc.album.onlineAlbum.Album2BitmapMapper;
import com.htc.album.onlineAlbum.OnlineDataCenter;
import com.htc.album.onlineItem.CacheAlbum;
import com.htc.album.onlineItem.DataCenterCallback;
import com.htc.album.onlineItem.PhotoDownloadStatusListener;
import com.htc.opensense.plugin.ExteriorListAdapter;
import com.htc.opensense.plugin.ItemViewProxy;

public abstract class AdapterBaseSocialNetworkPlugin
              extends ExteriorListAdapter
              implements NotifyBaseData,
                           PhotoDownloadStatusListener,
                           DataCenterCallback {

    private static final String LOG_TAG = AdapterBaseSocialNetworkPlugin.class.getName();

    protected Intent mIntent = null;    
    protected OnlineDataCenter mDataCenter = null;
    protected CacheAlbum[] mAlbums = null;
    protected Album2BitmapMapper mMapper = null;

    public AdapterBaseSocialNetworkPlugin(Context hostContext, Context pluginContext) {
        super(hostContext, pluginContext);
    }

    public int getCount() {
        // A null album array yields 0, so the list is empty until a subclass assigns mAlbums.
        int nCount = 0;
        if( mAlbums != null )
            nCount = mAlbums.length;

        return nCount;
    }

    public Object getItem(int pos) {
        Object obj = null;
        // There is no bounds check, so a position outside the array throws
        // ArrayIndexOutOfBoundsException.
        if( mAlbums != null )
            obj = mAlbums[pos];
        
        return obj;
    }

    public long getItemId(int pos) {
        // Every item reports ID 0, so IDs cannot tell albums apart.
        return 0x0;
    }

    public Comparable getItemOrderKey(int pos) {
        return null;
    }

    public Object getItemSeparationKey(int pos) {
        return null;
    }

    public ItemViewProxy getItemViewProxy(int position) {
        // Returned as obtained, with nothing set on it here.
        ItemViewProxy itemView = ItemViewProxy.obtain();
        return itemView;
    }

    public boolean isSorted()
    {
        // Always reports the items as sorted.
        return true;
    }

    protected void syncServiceID(int nServiceID) {
        ;
    }

    protected int getServiceID()
    {
        // Always 0; syncServiceID ignores its argument, so nothing stored here changes this.
        return 0;
    }

    protected void setItemRequest(Object obj){
        // Any non-Intent object throws ClassCastException; getItemRequest returns whatever was
        // stored, null by default.
        mIntent = (Intent)obj;
    }

    protected Object getItemRequest(){
        return mIntent;
    }

    public abstract void syncServiceData();
    public abstract void resetServiceData();
    public abstract void syncListItem(Object[] value);
    public abstract void onSyncListComplete();
    public abstract void onSyncPhotoComplete();
    public abstract void onErrorConnection();
    public abstract void onErrorNoList();

    /**
     * Bound to the main looper, so onMessageHandler runs on the main thread.
     */
    private Handler mHandlerData = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            onMessageHandler( msg );
        }
    };

    /**
     * Ignores its argument; getDataHandler always returns the handler created above.
     */
    public void setDataHandler(Handler hHandler) {
        
    }
    
    public Handler getDataHandler() {
        return mHandlerData;
    }

    public void onDataUpdateNotify(int message, Object objBundle, int delayTime) {
        if (mHandlerData != null) {
            // delayTime is in milliseconds, measured from this call.
            mHandlerData.sendMessageDelayed( mHandlerData.obtainMessage(message, objBundle), delayTime );
        }
    }

    /**
     * Discards every message unless a subclass overrides it.
     */
    public void onMessageHandler(Message msg) {
    }
}
