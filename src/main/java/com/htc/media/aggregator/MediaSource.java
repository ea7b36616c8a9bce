/*
 * Routes media requests by service name to a fixed set of service providers: a local file service
 * under "LocalFile" and a highlight service under "HtcHighlight". The constructor gives every
 * provider the same context, its map key as its service name, one shared request pool and, where
 * the provider takes one, a shared disk cache. Each public call looks the provider up by name and
 * throws NoSuchProviderException when the name is not registered, so callers must use one of those
 * two keys. authorize() registers a provider to receive later activity results, and destroy()
 * cancels all requests and then closes the providers, the pool and the cache.
 */
package com.htc.media.aggregator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;

import com.htc.media.aggregator.feed.Feed;
import com.htc.media.aggregator.feed.Item;
import com.htc.media.aggregator.feed.MediaDataLink;
import com.htc.media.aggregator.service.AuthorizeCallback;
import com.htc.media.aggregator.service.ContentDownloadableService;
import com.htc.media.aggregator.service.DiskCacheUser;
import com.htc.media.aggregator.service.RequestItem;
import com.htc.media.aggregator.service.RequestTaskPool;
import com.htc.media.aggregator.service.ServiceProvider;
import com.htc.media.aggregator.service.ServiceRequestCallback;
import com.htc.media.aggregator.service.SessionBasedService;
import com.htc.media.aggregator.service.htc.HighlightService;
import com.htc.media.aggregator.service.local.LocalFileService;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediaSource {

	/**
	 * Null when opening failed; otherwise one cache shared by every provider that implements
	 * DiskCacheUser, closed by destroy().
	 */
	private DiskLruCache mDiskCache;
	/**
	 * Upper bound for the disk cache in bytes (268435456 = 256 MiB), also used when the
	 * storage-based size comes out as zero.
	 */
	private static final int MAX_DISK_SIZE = 268435456;
	protected final static Logger LOG = Logger.getLogger(MediaSource.class.getName());
	private final HashMap<String, ServiceProvider> serviceMap = new HashMap<String, ServiceProvider>();
	/**
	 * Providers that have been through authorize(), each held once, in order of first
	 * authorization; onActivityResult forwards only to these.
	 */
	private final ArrayList<ServiceProvider> receivedActivityResultList = new ArrayList<ServiceProvider>();
	private Context context;
	/**
	 * Created once in the constructor and handed to every provider, so cancelling by scope here
	 * reaches requests from all services.
	 */
	private final RequestTaskPool reqeustPool;
	
	public enum REQUEST_SCOPE {
		GLOBAL(0), CONTNET_PROVIDER(1), PAGE(2);
		private final int cover;
	
		private REQUEST_SCOPE(int cover) {
			this.cover = cover;
		}
	
		public int getCover() {
			return this.cover;
		}
	
		/**
		 * Collects every scope whose cover is at least that of the given scope, in declaration
		 * order: GLOBAL (0) gives GLOBAL, CONTNET_PROVIDER, PAGE; PAGE (2) gives only PAGE.
		 */
		public static LinkedList<REQUEST_SCOPE> getCoverScopes(REQUEST_SCOPE scope) {
			LinkedList<REQUEST_SCOPE> scopes = new LinkedList<REQUEST_SCOPE>();
			for(REQUEST_SCOPE s : REQUEST_SCOPE.values()) {
				if(scope.cover <= s.cover) {
					scopes.add(s);
				}
			}
			return scopes;
		}
	}
		
	public MediaSource(Context context) {
		this.serviceMap.put("LocalFile", new LocalFileService());
		this.serviceMap.put("HtcHighlight", new HighlightService());
		this.context = context;
		this.reqeustPool = new RequestTaskPool(this.context);
		LOG.log(Level.INFO, "Create MediaSource, context = " + context);
		try {
			// try to allocate 1% of total storage for cache
			long diskCacheSize = Math.round(context.getCacheDir().getTotalSpace() * 0.01);
			if (diskCacheSize <= 0 || diskCacheSize > MAX_DISK_SIZE) {
				diskCacheSize = MAX_DISK_SIZE;
			}

			LOG.log(Level.INFO, "Allocate " + diskCacheSize + " bytes for disk cache");
			// The cache lives in its own subdirectory of the app cache directory, with application
			// version 0 and two values per entry.
			this.mDiskCache = DiskLruCache.open(new File(context.getCacheDir(), "videoHighlightDiskCache"), 0, 2, diskCacheSize);
		} catch (IOException e) {
			// disk cache open failed
			this.mDiskCache = null;
			LOG.log(Level.WARNING, null, e);
		}
		// Wiring runs after the cache is opened, so each DiskCacheUser receives either the open
		// cache or null, never an unset field.
		Iterator<String> iter = this.serviceMap.keySet().iterator();
		while (iter.hasNext()) {
			String name = iter.next();
			ServiceProvider sp = this.serviceMap.get(name);
			sp.setContext(context);
			sp.setServiceName(name);
			sp.setReqeustTaskPool(reqeustPool);
			if(sp instanceof DiskCacheUser) {
				((DiskCacheUser)sp).setDiskCache(mDiskCache);
			}
		}
	}

	/**
	 * Delegates to the shared pool, so one call covers requests from every provider; destroy()
	 * passes GLOBAL here.
	 */
	public void cancelRequestByScope(REQUEST_SCOPE reqeustScope) throws NoSuchProviderException, NoSuchMethodException {
		this.reqeustPool.cancelRequest(reqeustScope);
	}
	
	public RequestItem<Feed> request(String serviceName, Object target, int pageId, int pageSize, REQUEST_SCOPE requestScope, ServiceRequestCallback<Feed> callback, Object... userobjects) throws NoSuchProviderException, NoSuchMethodException {
		// An unknown name raises NoSuchProviderException before any provider code runs; the same
		// lookup is repeated in the other methods.
		ServiceProvider serviceProvider = this.serviceMap.get(serviceName);
		if(serviceProvider == null) {
			throw new NoSuchProviderException("Can not find service: " + serviceName);
		} else {
			return serviceProvider.request(target, pageId, pageSize, requestScope, callback, userobjects);
		}
	}
	
	public void authorize(String serviceName, AuthorizeCallback callback, Object... userObject) throws NoSuchProviderException {
		ServiceProvider serviceProvider = this.serviceMap.get(serviceName);
		if(serviceProvider == null) {
			throw new NoSuchProviderException("Can not find service: " + serviceName);
		} else {
			// Registers the provider before starting authorization, so an activity result that
			// arrives during the flow is already forwarded to it; the contains check keeps
			// repeated calls from sending a result twice.
			if(!this.receivedActivityResultList.contains(serviceProvider)) {
				this.receivedActivityResultList.add(serviceProvider);
			}
			serviceProvider.authorize(callback, userObject);
		}
	}
	
	public boolean initialize(String serviceName, Activity activity, Object... parameters) throws NoSuchProviderException {
		ServiceProvider serviceProvider = this.serviceMap.get(serviceName);
		if(serviceProvider == null) {
			throw new NoSuchProviderException("Can not find service: " + serviceName);
		} else {
			return serviceProvider.initialize(activity, parameters);
		}
	}

	@Deprecated
	public RequestItem<Bitmap> requestImage(MediaDataLink mediaDataLink, REQUEST_SCOPE requestScope, ServiceRequestCallback<Bitmap> callback, Object... userObjects) throws NoSuchProviderException, MalformedURLException {
		ServiceProvider serviceProvider = this.serviceMap.get(mediaDataLink.getServiceName());
		if(serviceProvider == null) {
			throw new NoSuchProviderException("Can not find service: " + mediaDataLink.getServiceName());
		} else {
			Point maxSize;
			// Chooses the size cap from the link's type: an Item.Thumbnail gets MAX_THUMBNAIL_SIZE
			// and any other link gets MAX_CONTENT_IMAGE_SIZE.
			if(mediaDataLink instanceof Item.Thumbnail) {
				maxSize = MediaAggregatorUtils.MAX_THUMBNAIL_SIZE;
			} else {
				maxSize = MediaAggregatorUtils.MAX_CONTENT_IMAGE_SIZE;
			}
			return serviceProvider.requestImage(mediaDataLink, maxSize, requestScope, callback, userObjects);
		}
	}
	
	public RequestItem<Bitmap> requestImage(MediaDataLink mediaDataLink, Point maxSize, REQUEST_SCOPE requestScope, ServiceRequestCallback<Bitmap> callback, Object... userObjects) throws NoSuchProviderException, MalformedURLException {
		// The provider is picked by the link's own service name, not by a name the caller passes.
		ServiceProvider serviceProvider = this.serviceMap.get(mediaDataLink.getServiceName());
		if(serviceProvider == null) {
			throw new NoSuchProviderException("Can not find service: " + mediaDataLink.getServiceName());
		} else {
			return serviceProvider.requestImage(mediaDataLink, maxSize, requestScope, callback, userObjects);
		}
	}
	
	/**
	 * Returns a request whose result is a StreamAdapter, a URI with optional headers, rather than
	 * decoded data.
	 */
	public RequestItem<StreamAdapter> requestStream(MediaDataLink mediaDataLink, Point maxSize, REQUEST_SCOPE requestScope, ServiceRequestCallback<StreamAdapter> callback, Object... userObjects) throws NoSuchProviderException, MalformedURLException {
		ServiceProvider serviceProvider = this.serviceMap.get(mediaDataLink.getServiceName());
		if(serviceProvider == null) {
			throw new NoSuchProviderException("Can not find service: " + mediaDataLink.getServiceName());
		} else {
			return serviceProvider.requestStream(mediaDataLink, maxSize, requestScope, callback, userObjects);
		}
	}
	
	public Object getServiceIconUrl(String serviceName) throws NoSuchProviderException, MalformedURLException {
		ServiceProvider serviceProvider = this.serviceMap.get(serviceName);
		if(serviceProvider == null) {
			throw new NoSuchProviderException("Can not find service: " + serviceName);
		} else {
			return serviceProvider.getProviderIconUrl();
		}
	}

	public RequestItem<Bitmap> requestImage(MediaDataLink mediaDataLink, PointF maxSize, REQUEST_SCOPE requestScope, ServiceRequestCallback<Bitmap> callback, Object... userObjects) throws NoSuchProviderException, MalformedURLException {
		// Rounds each float dimension to the nearest int, for example (99.5, 40.4) becomes
		// Point(100, 40).
		return this.requestImage(mediaDataLink, new Point(Math.round(maxSize.x), Math.round(maxSize.y)), requestScope, callback, userObjects);
	}
	
	public Context getContext() {
		return this.context;
	}
	/**
	 * Pushes the new context to every registered provider.
	 */
	public void setContext(Context ctx) {
		this.context = ctx;
		for(ServiceProvider sp : this.serviceMap.values()) {
			sp.setContext(this.context);
		}		
	}
	
	/**
	 * Teardown runs in order: cancel all requests, close each provider, close the pool, then close
	 * the disk cache. An exception from the cancel step jumps to the outer catch and skips every
	 * closing step after it.
	 */
	public void destroy() {
		try {
			this.cancelRequestByScope(REQUEST_SCOPE.GLOBAL);
			for(ServiceProvider sp : this.serviceMap.values()) {
				// The inner catch makes one provider's close failure log a warning without
				// stopping the remaining providers from closing.
				try {
					sp.close();
				} catch (Exception e) {
					LOG.log(Level.WARNING, null, e);
				}
			}
			this.reqeustPool.close();
			LOG.log(Level.INFO, "Close MediaSource");
			if(mDiskCache != null) {
				this.mDiskCache.close();
			}
		} catch (NoSuchProviderException e) {
			LOG.log(Level.WARNING, null, e);
		} catch (NoSuchMethodException e) {
			LOG.log(Level.WARNING, null, e);
		} catch (IllegalStateException le) {
			LOG.log(Level.WARNING, null, le);
		} catch (IOException e) {
			LOG.log(Level.WARNING, null, e);
		} catch (Throwable t) {
			LOG.log(Level.WARNING, null, t);
		}
	}

	/**
	 * Dispatches the received activity result to the services in the received-result list.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each activity result goes to all authorized providers, whatever its request code, so
		// each provider must ignore codes that are not its own.
		for(ServiceProvider s : this.receivedActivityResultList) {
			s.onActivityResult(requestCode, resultCode, data);
		}
	}

	public RequestItem<Uri> downloadContent(MediaDataLink mediaDataLink, File path, REQUEST_SCOPE requestScope, ServiceRequestCallback<Uri> callback, Object... userObjects) throws NoSuchProviderException, MalformedURLException {
		ServiceProvider serviceProvider = this.serviceMap.get(mediaDataLink.getServiceName());
		if(serviceProvider == null) {
			throw new NoSuchProviderException("Can not find service: " + mediaDataLink.getServiceName());
		} else if(serviceProvider instanceof ContentDownloadableService) {
			return ((ContentDownloadableService)serviceProvider).downloadContent(mediaDataLink, path, requestScope, callback, userObjects);
		} else {
			throw new IllegalArgumentException(mediaDataLink.getServiceName() + "'s content was not downlodable");
		}
	}
	
	public ServiceProvider getService(String serviceName) throws NoSuchProviderException {
		// Gives the caller the provider itself, for calls this class does not wrap.
		ServiceProvider serviceProvider = this.serviceMap.get(serviceName);
		if(serviceProvider == null) {
			throw new NoSuchProviderException("Can not find service: " + serviceName);
		} else {
			return serviceProvider;
		}
	}
	
	public boolean isSessionValid(String serviceName) throws NoSuchProviderException, MalformedURLException {
		ServiceProvider serviceProvider = this.serviceMap.get(serviceName);
		if(serviceProvider == null) {
			throw new NoSuchProviderException("Can not find service: " + serviceName);
		} else if(serviceProvider instanceof SessionBasedService) {
			return ((SessionBasedService)serviceProvider).isSessionValid();
		} else {
			throw new IllegalArgumentException(serviceName + "'s content was not downlodable");
		}
	}
}
