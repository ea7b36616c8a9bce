/*
 * Receives results of SQL-backed aggregator requests and routes them by the shape of each
 * request's user objects. A two-element Integer/Boolean request is a highlight rank query: its
 * items are published to the service's highlight rank map and tag, and threads waiting on
 * mLoadingEditorBySqlLock are woken. A longer request is a media list load, which is handed to the
 * service as a MediaListLoadTask. Loads whose request id is below mAssetsLoaderRequestID are
 * ignored, while errors and cancels still wake highlight rank waiters with an empty map.
 */
package com.htc.zeroediting.service;

import android.util.LongSparseArray;

import com.htc.media.aggregator.feed.Feed;
import com.htc.media.aggregator.feed.Item;
import com.htc.media.aggregator.service.RequestItem;
import com.htc.media.aggregator.service.ServiceRequestCallback;

import java.util.Arrays;
import java.util.logging.Level;

final class LoadProjectBySqlCallback implements ServiceRequestCallback {
    final ApiService apiService;
    LoadProjectBySqlCallback(ApiService apiService) {
        this.apiService = apiService;
    }

    public void onLoad(RequestItem requestItem, Object feed) {
        onLoad(requestItem, (Feed) feed);
    }

    /**
     * Two or fewer objects must be exactly Integer then Boolean. More than two must have Integer,
     * String, String at indexes 0 to 2 and an Integer at index 7. Anything else throws
     * IllegalArgumentException, so NONE is never returned.
     */
    private LoadProjectBySqlFeed checkUserObjects(RequestItem requestItem) {
        if(requestItem.getUserObjects().length<=2) {
            if(requestItem.getUserObjects().length>=2
                    && requestItem.getUserObjects()[0] instanceof Integer
                    && requestItem.getUserObjects()[1] instanceof Boolean) {
                return LoadProjectBySqlFeed.HIGHLIGHT_RANK;
            } else {
                throw  new IllegalArgumentException("Unknow user objects: " + Arrays.toString(requestItem.getUserObjects()));
            }
        } else {
            if(requestItem.getUserObjects().length>=7
                    && requestItem.getUserObjects()[0] instanceof Integer
                    && requestItem.getUserObjects()[1] instanceof String
                    && requestItem.getUserObjects()[2] instanceof String
                    && requestItem.getUserObjects()[7] instanceof Integer) {
                return  LoadProjectBySqlFeed.MEDIA_LIST;
            } else {
                throw  new IllegalArgumentException("Unknow user objects: " + Arrays.toString(requestItem.getUserObjects()));
            }
        }
    }

    public void onLoad(RequestItem requestItem, Feed feed) {
        final Object[] params = requestItem.getUserObjects();
        final LoadProjectBySqlFeed type = checkUserObjects(requestItem);
        final int requestId = (Integer) (params[0]);

        // Loads from requests older than the current loader id are dropped without waking anyone.
        if (requestId >= apiService.mAssetsLoaderRequestID)
        {
            if(LoadProjectBySqlFeed.HIGHLIGHT_RANK.equals(type))
            {
                LongSparseArray highlightRankMap = new LongSparseArray();
                StringBuilder list = new StringBuilder();
                int i = 0;

                // Only the first 20 item ids go into the tag, each followed by ';', so ids 5 and 9
                // give "5;9;"; the map holds every item keyed by id.
                for (final Item item : feed.getItems()) {
                    if(i<20)
                    {
                        list.append(item.getId());
                        list.append(';');
                        i++;
                    }

                    highlightRankMap.put(item.getId(), item);
                }

                apiService.mHighlightRankTag = list.toString();
                // Java monitors are reentrant, so the nested synchronized in
                // wakeUpWaitHighlightRankThread does not block.
                synchronized (apiService.mLoadingEditorBySqlLock) {
                    wakeUpWaitHighlightRankThread(highlightRankMap);
                }
            }
            else if (LoadProjectBySqlFeed.MEDIA_LIST.equals(type))
            {
                MediaListLoadTask mediaListLoadTask = new MediaListLoadTask(this, feed, params);
                try {
                    // An interrupt while posting is only logged, and that media list is then not
                    // loaded.
                    apiService.post(mediaListLoadTask);
                }catch (InterruptedException interruptedException)
                {
                   ApiService.LOG.log(Level.WARNING, null, interruptedException);
                }

            }
        }

    }

    /**
     * The map is published and waiters are notified under the same lock, so woken threads see the
     * new map.
     */
    private void wakeUpWaitHighlightRankThread(LongSparseArray highlightRankMap)
    {
        synchronized (apiService.mLoadingEditorBySqlLock) {
            apiService.mHighlightRankMap = highlightRankMap;
            apiService.mLoadingEditorBySqlLock.notifyAll();
        }
    }

    public void onError(RequestItem requestItem, Exception exception) {
        final LoadProjectBySqlFeed type = checkUserObjects(requestItem);
        if(LoadProjectBySqlFeed.HIGHLIGHT_RANK.equals(type))
        {
            // An empty map still wakes waiters, so a failed query does not leave them blocked.
            wakeUpWaitHighlightRankThread(new LongSparseArray());
        }

        ApiService.LOG.log(Level.WARNING, "Error to load project by SQL", exception);
    }

    public void onCancel(RequestItem requestItem) {

        final LoadProjectBySqlFeed type = checkUserObjects(requestItem);
        if(LoadProjectBySqlFeed.HIGHLIGHT_RANK.equals(type))
        {
            wakeUpWaitHighlightRankThread(new LongSparseArray());
        }

        ApiService.LOG.log(Level.INFO, "Cancel creating project thumbnail");
    }
}
