/*
 * Fills a fixed list of caller-supplied targets with feed items taken from several services,
 * splitting the targets as evenly as it can among the service descriptors. load() uses each
 * descriptor once: it takes a share of the queued targets and requests a feed page, passing that
 * share along as the request's user object. When a feed arrives, each item that has a thumbnail is
 * bound to the next target through the DataSetter, and an image request for its first thumbnail
 * follows. Unfilled targets and targets whose requests failed go back to the queue, and load()
 * runs again so they are offered to the descriptors that remain.
 */
package com.htc.media.aggregator;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.htc.media.aggregator.feed.Feed;
import com.htc.media.aggregator.feed.Item;
import com.htc.media.aggregator.feed.MediaDataLink;
import com.htc.media.aggregator.service.RequestItem;
import com.htc.media.aggregator.service.ServiceRequestCallback;

import java.net.MalformedURLException;
import java.security.NoSuchProviderException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MixContentManager<T> {

	protected static final Logger LOG = Logger.getLogger(MixContentManager.class.getName());

	/**
	 * Consumed by load(): each descriptor is removed when used, so once the list is empty, targets
	 * returned to the queue stay there.
	 */
	private final LinkedList<ServiceDescriptor> serviceDescriptors = new LinkedList<ServiceDescriptor>();
	/**
	 * Targets still waiting for content; filled in the constructor and refilled by the callbacks
	 * on failure or leftover.
	 */
	private final LinkedBlockingQueue<T> targetItems = new LinkedBlockingQueue<T>();
	private final MixContentManager<T>.FeedCallback feedCallback = new FeedCallback();
	private final MixContentManager<T>.ImageCallback imageCallback = new ImageCallback();
	private final DataSetter<T> dataSetter;
	private final MediaSource mediaSource;
	
	public MixContentManager(MediaSource mediaSource, List<ServiceDescriptor> serviceDescriptors, List<T> targetItems, DataSetter<T> dataSetter) {
		this.mediaSource = mediaSource;
		this.serviceDescriptors.addAll(serviceDescriptors);
		this.targetItems.addAll(targetItems);
		this.dataSetter = dataSetter;
	}

	public synchronized void load() {

		// Share per descriptor, rounded up, recomputed on each load() from the current counts: 7
		// targets and 3 descriptors give 3, so the shares are 3, 3 and 1.
		int size = (int)Math.ceil((double)this.targetItems.size() / (double)this.serviceDescriptors.size());

		while(this.serviceDescriptors.size() > 0 && this.targetItems.size() > 0) {
			ServiceDescriptor serviceDescriptor = serviceDescriptors.remove();
			LinkedList<T> list = new LinkedList<T>();
			// The size check stops the last descriptor from polling an empty queue, which is why
			// the final share can be smaller.
			for(int j = 0 ; j < size && this.targetItems.size() > 0 ; j++) {
				T t = this.targetItems.poll();
				if(t != null) {
					list.add(t);
				}
			}

			try {
				// Page 0 with page size equal to the share, so the feed has room for one item per
				// target; the share list travels as the first user object.
				mediaSource.request(serviceDescriptor.getServiceName(), 
						serviceDescriptor.getParameter(), 0, size, MediaSource.REQUEST_SCOPE.GLOBAL, this.feedCallback, list);
			} catch (NoSuchProviderException e) {
				MixContentManager.LOG.log(Level.WARNING, null , e);
				// Each lookup failure returns the share to the queue, but the descriptor has
				// already been removed and is not retried.
				this.targetItems.addAll(list);
			} catch (NoSuchMethodException e) {
				MixContentManager.LOG.log(Level.WARNING, null , e);
				this.targetItems.addAll(list);
			}

		}
	}
	
	private final class FeedCallback implements ServiceRequestCallback<Feed> {

		@Override
		public void onLoad(RequestItem<Feed> item, Feed result) {
			Object o = item.getUserObjects()[0];
			List<Item> items = result.getItems();
			if(o instanceof List) {
				List<T> targets = (List<T>)o;
				for(int i = 0 ; i < items.size() && targets.size() > 0 ; i++) {
					Item it = items.get(i);
					// Items without thumbnails are skipped without using up a target.
					if(it.getMedia().getThumbnails().size() > 0) {
						T t = targets.remove(0);
						MixContentManager.this.dataSetter.setItem(it, t);
						try {
							// The target is passed as the user object so ImageCallback can find
							// which target the bitmap belongs to.
							MixContentManager.this.mediaSource.requestImage(
									(MediaDataLink)it.getMedia().getThumbnails().get(0), dataSetter.getImageSize(t, 0), MediaSource.REQUEST_SCOPE.GLOBAL, 
									MixContentManager.this.imageCallback, t);
						} catch (NoSuchProviderException e) {
							MixContentManager.LOG.log(Level.WARNING, null , e);
							MixContentManager.this.targetItems.add(t);
						} catch (MalformedURLException e) {
							MixContentManager.LOG.log(Level.WARNING, null , e);
							MixContentManager.this.targetItems.add(t);
						}
					}
				}
				// Targets this feed could not fill return to the queue, and the next load() hands
				// them to a remaining descriptor.
				MixContentManager.this.targetItems.addAll(targets);
			}

			MixContentManager.this.load();
		}

		@Override
		public void onError(RequestItem<Feed> item, Exception exception) {
			Object o = item.getUserObjects()[0];
			if(o instanceof List) {
				List<T> items = (List<T>)o;
				// A failed feed gives its whole share back to the queue before load() is retried.
				MixContentManager.this.targetItems.addAll(items);
			}
			MixContentManager.this.load();
		}

		@Override
		public void onCancel(RequestItem<Feed> item) {
			// A cancelled feed request only logs; its share is not returned to the queue.
			MixContentManager.LOG.log(Level.INFO, "The request was canceled");
		}
	}

	private final class ImageCallback implements ServiceRequestCallback<Bitmap> {
		@Override
		public void onLoad(RequestItem<Bitmap> item, Bitmap result) {
			@SuppressWarnings("unchecked")
			T t = (T)item.getUserObjects()[0];
			// Thumbnail index 0 matches the first-thumbnail request made in FeedCallback.
			MixContentManager.this.dataSetter.setThumbnail(t, 0, result);
		}

		@Override
		public void onError(RequestItem<Bitmap> item, Exception exception) {
			// On image failure the target, already given its item data, is queued again for
			// another service.
			MixContentManager.this.targetItems.add((T)item.getUserObjects()[0]);
			MixContentManager.this.load();
		}

		@Override
		public void onCancel(RequestItem<Bitmap> item) {

		}
	}

	/**
	 * Implemented by the caller to write content into a target; getImageSize sets the bitmap size
	 * that is requested.
	 */
	public interface DataSetter<T> {

		public void setItem(Item item, T target);

		public void setThumbnail(T target, int index, Bitmap thumbnail);

		public PointF getImageSize(T target, int index);
	}

	/**
	 * The parameter is passed as the target of the feed request; the title defaults to "".
	 */
	public static class ServiceDescriptor {
		private final String serviceName;
		private final Object parameter;
		private final String title;
		public ServiceDescriptor(String serviceName, Object parameter, String title) {
			this.serviceName = serviceName;
			this.parameter = parameter;
			this.title = title;
		}

		public ServiceDescriptor(String serviceName, Object parameter) {
			this(serviceName, parameter, "");
		}

		public ServiceDescriptor(String serviceName) {
			this(serviceName, null, "");
		}

		public String getServiceName() {
			return this.serviceName;
		}

		public Object getParameter() {
			return this.parameter;
		}

		public String getTitle() {
			return this.title;
		}
	}
}
