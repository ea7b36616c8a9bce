/*
 * Plays a video file as a visual source through MediaSource and keeps a count of live decoder
 * instances, shared by all instances, for logging. The count rises when prepare or resume runs,
 * and falls in release, releaseAsync and suspend, but only when a media source exists at that
 * moment.
 */
package com.htc.videoengine.source;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import com.htc.media.MediaSource;
import com.htc.media.interfaces.IMediaSource;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoSource extends VisualSourceImp {

	// number of video codec instances currently alive
	private static AtomicInteger mInstantCount = new AtomicInteger();

	@Override
	public void prepare(long timecode) {
		// Counted before super.prepare runs, so the increment happens even if preparation then
		// fails.
		int count = mInstantCount.incrementAndGet();
		Log.d("VideoEngine", "VideoSource codec init, count:" + count);
		super.prepare(timecode);
	}

	@Override
	public void releaseAsync() {
		synchronized (mLock) {
			// Checked under mLock before the parent runs, so only a source that holds a media
			// source at this point lowers the count.
			if (mMediaSource != null) {
				int count = mInstantCount.decrementAndGet();
				Log.d("VideoEngine", "VideoSource (" + this.getName() + ", "
				        + this.getID() + ", " + mMediaSource.hashCode()
				        + ") codec release async, count: " + count);
			}
		}
		super.releaseAsync();
	}

	@Override
	public void release() {
		synchronized (mLock) {
			if (mMediaSource != null) {
				int count = mInstantCount.decrementAndGet();
				Log.d("VideoEngine", "VideoSource (" + this.getName() + ", "
				        + this.getID() + ", " + mMediaSource.hashCode()
				        + ") codec release sync, count: " + count);
			}
		}
		super.release();
	}

	@Override
	public void resume() throws Exception {
		super.resume();
		// Incremented only after super.resume returns, so a resume that throws leaves the count
		// unchanged.
		int count = mInstantCount.incrementAndGet();
		Log.d("VideoEngine", "VideoSource codec init, count:" + count);
	}

	@Override
	public void suspend() throws Exception {
		synchronized (mLock) {
			if (mMediaSource != null) {
				int count = mInstantCount.decrementAndGet();
				Log.d("VideoEngine", "VideoSource (" + this.getName() + ", "
				        + this.getID() + ", " + mMediaSource.hashCode()
				        + ") codec release sync, count: " + count);
			}
		}
		super.suspend();
	}

	@Override
	protected IMediaSource createSource(SurfaceTexture surfaceTexture)
	        throws IOException {
		// Zero is passed for both integer arguments, and the Surface routes decoded frames into
		// the SurfaceTexture's texture.
		return MediaSource.create(mPath, 0, 0, new Surface(surfaceTexture));
	}

	public void setSeekTimeout(long timeout) {
		// Writes the inherited field directly, without taking mLock.
		this.mSeekTimeout = timeout;
	}

	@Override
	public boolean isCriticalResource() {
		return true;
	}
}
