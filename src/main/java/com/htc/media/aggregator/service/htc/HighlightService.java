/*
 * Service provider that answers feed requests with highlight ranks read from the Shoebox rank
 * content provider; image, stream and search requests are not served here. request() turns a
 * Bundle (collection and seed ids) or a string-array key into a HighlightRequest, whose
 * constructor runs the ranked query at once and keeps the cursor. The request is then handed to
 * the task pool. Later, process() pages through that cursor and builds a Feed of items carrying
 * each row's id and rank, closing the cursor when done. The context and task pool must be set
 * before request() is called.
 */
package com.htc.media.aggregator.service.htc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.htc.media.aggregator.MediaSource;
import com.htc.media.aggregator.StreamAdapter;
import com.htc.media.aggregator.feed.Feed;
import com.htc.media.aggregator.feed.Item;
import com.htc.media.aggregator.feed.MediaDataLink;
import com.htc.media.aggregator.service.AuthorizeCallback;
import com.htc.media.aggregator.service.RequestItem;
import com.htc.media.aggregator.service.RequestTaskPool;
import com.htc.media.aggregator.service.ServiceProvider;
import com.htc.media.aggregator.service.ServiceRequestCallback;
import com.htc.videohighlight.mediacollection.VideoHighlightCollection;
import com.htc.videohighlights.fragment.FragmentInput;
import com.htc.zero.Shoebox;

import java.net.MalformedURLException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HighlightService implements ServiceProvider {
	
	protected static final Logger LOG = Logger.getLogger(HighlightService.class.getName());

	/**
	 * Bundle keys read by request(). COLLECTION_KEY holds a VideoHighlightCollection, and
	 * SEEDS_KEY holds a long[] of seed ids.
	 */
	public static final String COLLECTION_KEY = "collection";
	public static final String SEEDS_KEY       = "seeds";

	protected Context context;
	protected String serviceName;
	protected RequestTaskPool taskPool;
	
	/**
	 * Immutable holder for content-resolver query arguments. The array getters return copies, so
	 * callers cannot change the stored arrays, and a null selectionArgs is returned as null.
	 */
	public static class SqlQueryParams {
		private final String[] projection;
		private final String selection;
		private final String[] selectionArgs;
		private final String sort;
		
		public SqlQueryParams(String[] projecttion, String selection, String[] selectionArgs, String sort){
			this.projection = projecttion;
			this.selection = selection;
			this.selectionArgs = selectionArgs;
			this.sort = sort;
		}

		public String[] getProjection() {
			return Arrays.copyOf(projection, projection.length);
		}

		public String getSelection() {
			return selection;
		}

		public String[] getSelectionArgs() {
			return selectionArgs != null ? Arrays.copyOf(selectionArgs, selectionArgs.length):null;
		}

		public String getSort() {
			return sort;
		}
		
	}	
	/**
	 * A Bundle key yields a collection-and-seed query. A String[] of two or more elements yields a
	 * query for the current fragment input, and extra elements are ignored. Any other key,
	 * including null, throws IllegalArgumentException. The query runs on the calling thread while
	 * the request is constructed, before it is queued in the pool set by setReqeustTaskPool.
	 */
	@Override
	public RequestItem<Feed> request(Object reqeustKey, int pageId, int pageSize, MediaSource.REQUEST_SCOPE reqeustScope, ServiceRequestCallback<Feed> callback, Object... userobjects) throws NoSuchMethodException {
		RequestItem<Feed> request = null;
		
		if (reqeustKey instanceof Bundle) {
			final Bundle bundle = (Bundle)reqeustKey;
			request = new HighlightRequest(reqeustScope, RequestItem.PRIORITY.MEDIA_LIST, callback, 
						(VideoHighlightCollection)bundle.get(COLLECTION_KEY), 
						bundle.getLongArray(SEEDS_KEY),  pageId, pageSize, userobjects);  
		} else if (reqeustKey instanceof String[] && ((String[])reqeustKey).length >= 2) {
			request = new HighlightRequest(reqeustScope, RequestItem.PRIORITY.MEDIA_LIST, callback, 
					((String[])reqeustKey)[0], ((String[])reqeustKey)[1], pageId, pageSize, userobjects);  
		} else {
			throw new IllegalArgumentException("Unknown argument: "+reqeustKey);
		}
        	
		taskPool.request(request);
		return request;
	}

	@Override
	public boolean initialize(Activity activity, Object... userObject) {
		return true;
	}

	@Override
	public void authorize(AuthorizeCallback callback, Object... userObjects) {
	}
	
	
	@Override
	public boolean isSearchSupported(Object reqeustKey) {
		return true;
	}

	/**
	 * Returns null without queuing anything.
	 */
	@Override
	public RequestItem<Feed> search(Object reqeustKey, String keyword, int pageId, int pageSize, MediaSource.REQUEST_SCOPE reqeustScope, ServiceRequestCallback<Feed> callback, Object... userobjects)
			throws NoSuchMethodException {
		return null;
	}

	/**
	 * Image requests are rejected with a RuntimeException whatever the arguments.
	 */
	@Override
	public RequestItem<Bitmap> requestImage(MediaDataLink mediaDataLink, Point size, MediaSource.REQUEST_SCOPE requestScope, ServiceRequestCallback<Bitmap> request, Object... userObjects) throws NoSuchProviderException, MalformedURLException {
		throw new RuntimeException("Not supported");
	}

	@Override
	public RequestItem<StreamAdapter> requestStream(MediaDataLink mediaDataLink, Point size, MediaSource.REQUEST_SCOPE requestScope, ServiceRequestCallback<StreamAdapter> request, Object... userObjects) throws NoSuchProviderException, MalformedURLException {
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Must be called before request(), which queues each new request in this pool.
	 */
	@Override
	public void setReqeustTaskPool(RequestTaskPool pool) {
		this.taskPool = pool;
	}

	/**
	 * Both request constructors query through this context. If it is unset, the query fails inside
	 * their try blocks and the feed comes back empty.
	 */
	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	@Override
	public String getServiceName() {
		return serviceName;
	}
	
	/**
	 * Feed request whose ranked cursor is opened in the constructor and consumed once by
	 * process(), which also closes it. pageId and pageSize select the slice of rows returned.
	 */
	private final class HighlightRequest extends RequestItem<Feed> {
		private Cursor cursor = null;
		private int pageId;
		private int pageSize;

		public HighlightRequest(MediaSource.REQUEST_SCOPE scope, PRIORITY priority,
				ServiceRequestCallback<Feed> callback,
				String collectionType, String collectionId, int pageId, int pageSize, Object... userobjects) {
			super(scope, priority, callback, userobjects);
			String GroupType = null;
			String GroupID = null;
			
			// Group type and id come from the current FragmentInput. They are used only in the
			// highlight-only branch below and in the log line.
			GroupType = FragmentInput.getCurrent().getGroupType();
			GroupID = FragmentInput.getCurrent().getGroupID();
			
			final String[] projection = {
					"_id",
					"rank"};
			
        		LOG.log(Level.INFO, " EOPTag GroupType = "+GroupType+" GroupID = "+GroupID);
            this.pageId = pageId;
            this.pageSize = pageSize;

			try {

				// Outside a prism event, the query targets the rank provider's memory path with
				// recommend and no collection filter. Otherwise it restricts ranks to the current
				// group, highlights only. Both sort by rank, highest first.
				if (!FragmentInput.getCurrent().isPrismEvent() ){
					final Uri uri = Uri.parse(Shoebox.Rank.CONTENT_URI + "/memory?recommend");
					LOG.log(Level.INFO, "Create rank uri = "+uri.toString());
					LOG.log(Level.INFO, "Start to create ZERO db cursor");
					cursor = HighlightService.this.context.getContentResolver().query(uri, projection, null, null, "rank DESC");
					LOG.log(Level.INFO, "End to create ZERO db cursor");
				}else{
					final Uri uri = Shoebox.Rank.rankUri()
			            .withCollection(GroupType, GroupID)
			            .highlightOnly()
			            .build();
					LOG.log(Level.INFO, "Start to create ZERO db cursor");
					cursor = HighlightService.this.context.getContentResolver().query(uri, projection, null, null, "rank DESC");
					LOG.log(Level.INFO, "End to create ZERO db cursor");
				}
			} catch (Exception excp) {
				LOG.log(Level.SEVERE, "FIx me: The Highlightrank's API was not working", excp);
				cursor = null;
			}
		}
		
		public HighlightRequest(MediaSource.REQUEST_SCOPE scope, PRIORITY priority,
				ServiceRequestCallback<Feed> callback, VideoHighlightCollection collection, long[] seeds, int pageId, int pageSize, Object... userobjects) {
			super(scope, priority, callback, userobjects);
			final String[] projection = {
					"_id",
					"rank"
			};
			// Seeds are boxed one by one into a Long[], the form withSeed takes.
			final Long[] seedlongs = new Long[seeds.length];
            this.pageId = pageId;
            this.pageSize = pageSize;
			try {
				for (int i=0; i<seeds.length; ++i){
					seedlongs[i] = seeds[i];
				}
				Uri uri;

				// Album collections are queried with collection type "0" and all others with "1".
				// Both are scoped to the collection id and the seeds.
				if(FragmentInput.isAlbumCollection(collection.getCollectionType())) {
					uri = Shoebox.Rank.rankUri()
			            .withCollection(Integer.toString(0), collection.getId())
			            .withSeed(seedlongs)
			            .highlightOnly()
			            .build();
				} else {
					uri = Shoebox.Rank.rankUri()
				        .withCollection(Integer.toString(1), collection.getId())
				        .withSeed(seedlongs)
				        .highlightOnly()
				        .build();
				}
				LOG.log(Level.INFO, "Create rank uri = "+uri.toString());
				cursor = HighlightService.this.context.getContentResolver().query(uri, projection, null, null, "rank DESC");
			} catch (Exception excp) {
				LOG.log(Level.SEVERE, "FIx me: The Highlightrank's API was not working", excp);
				cursor = null;
			}
		}
		
		@Override
		protected void process() throws InterruptedException {
			Exception excp = null;
			try {
				Feed feed = new Feed();
				if (cursor != null) {
                	// Position just before the first row of the requested page
                	cursor.moveToPosition((pageId * pageSize) - 1);

                    feed.setRefresh(new Date());
                    feed.setTitle("Htc Highlight");
                    // The total count covers every ranked row in the cursor, not just this page.
                    feed.setTotalCount(cursor.getCount());
                	// Reads at most pageSize rows, or all remaining rows when pageSize is
                	// negative, and stops early on cancel. Example: pageId 2 with pageSize 10
                	// positions at 19, so rows 20 to 29 are returned. pageId 0 with pageSize -1
                	// positions at -1 and returns every row.
                	for (int j = 0; cursor.moveToNext() && (pageSize < 0 || j < pageSize) && !canceled.get(); j++) {
                		Item item = new Item();
                		item.setServiceName(HighlightService.this.serviceName);
                        item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        Item.Media media = item.getMedia();
                        Item.Media.Content content = media.new Content();
                        // The rank score is carried in the content's duration field, and each
                        // row's _id becomes the item id.
                        content.setDuration(cursor.getDouble(cursor.getColumnIndex("rank")));
                        media.addContent(content);
                    	feed.addItem(item);
                	}
                	
				} else {
                	LOG.log(Level.WARNING, "No highlight rank provider");
				}
				
				// A canceled request posts nothing, not even the partially built feed.
				if (!canceled.get()) {
					postOnLoad(feed);				
				}
			} catch (Exception e) {
				excp = e;
			} finally {
            	// The cursor is closed whether or not the page was built, and nothing reopens it.
            	if (cursor != null) {
            		cursor.close();
            	}
            }
			
			if (excp != null) {
				LOG.log(Level.WARNING, null, excp);
				if (!canceled.get())
					postOnError(excp);
			}
		}

		/**
		 * Only logs. Nothing is interrupted, and the cursor is closed by process().
		 */
		@Override
		protected void forceClose() {
           	Log.d("HightlightService", " forceClose ++ ");
		}
    }

	@Override
	public Object getProviderIconUrl() {
		return null;
	}

	@Override
	public void close() {
	}
}
