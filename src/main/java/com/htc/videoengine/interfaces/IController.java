/*
 * Playback controller contract: it is initialised with an IInterpreter, then driven through
 * prepare, start, pause, seek, suspend, resume, stop and release, while its state is read through
 * getState and events are reported to listeners installed by setters. AnalysisInfo is a plain
 * holder of counters and TimeInfo lists for visual and audio timing statistics. Position and
 * duration are returned as longs.
 */
package com.htc.videoengine.interfaces;

import java.util.ArrayList;
import java.util.Comparator;

public interface IController {
	/**
	 * Lifecycle states, where transitional states (Preparing, Suspending, Resuming, Stopping) sit
	 * beside their settled counterparts; getState returns one of these.
	 */
	enum State {
		Idle,
		Initialized,
		Preparing,
		Prepared,
		Started,
		Paused,
		Suspending,
		Suspended,
		Resuming,
		Stopping,
		Stopped,
		PlaybackCompleted,
		End,
		Error,
	}

	/**
	 * Because it is declared inside an interface, this class is implicitly public and static, so
	 * it can be created without a controller. All fields are public and mutable, and the counters
	 * start at zero.
	 */
	public class AnalysisInfo {
		public int		mPlaybackCount = 0;

		/**
		 * One named timing sample holding a name, a timecode and a time; only mTime takes part in
		 * ordering.
		 */
		public static class TimeInfo {
			public String				mName = "";
			public long					mTimecode = 0;
			public long					mTime = 0;

			/**
			 * Orders samples by mTime in ascending order and returns the sign of the difference,
			 * instead of casting it to int, because a long difference cast to int could lose its
			 * sign. For example, mTime 5 against 3 gives diff 2 and returns 1, so the first sample
			 * sorts after the second; equal times return 0.
			 */
			public static final Comparator<TimeInfo> Comparator = new Comparator<TimeInfo>() {
				public int compare(TimeInfo lhs, TimeInfo rhs) {
					long diff = lhs.mTime - rhs.mTime;
					return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
				}
			};
		}

		//============ Vidual ==============
		public int		mVisualRunCount = 0;
		public int		mVisualDropFrameCount = 0;
		public int		mVisualPullCount = 0;
		public int		mVisualNotReadyCount = 0;
		public int		mVisualRunDelayCount = 0;
		public int		mVisualRunDelayedCount = 0;

		public long		mVisualTotalRunTime = 0;
		public long		mVisualMaxRunTime = 0;
		/**
		 * Starts at Long.MAX_VALUE while the maxima start at zero, so a running minimum compared
		 * against it would be replaced by the first real sample.
		 */
		public long		mVisualMinRunTime = Long.MAX_VALUE;

		public long		mVisualMaxScheduleTime = 0;
		public long		mVisualMaxSourcePullTime = 0;
		public long		mVisualMaxTransformTime = 0;

		/**
		 * The 10 is only an initial capacity; an ArrayList grows beyond it.
		 */
		public ArrayList<TimeInfo> mVisualPrepareInfo = new ArrayList<TimeInfo>(10);
		public ArrayList<TimeInfo> mVisualSeekInfo = new ArrayList<TimeInfo>(10);
		public ArrayList<TimeInfo> mVisualReleaseInfo = new ArrayList<TimeInfo>(10);
		public ArrayList<TimeInfo> mVisualScheduleInfo = new ArrayList<TimeInfo>(10);

		public ArrayList<TimeInfo> mVisualMaxPullInfo = new ArrayList<TimeInfo>(10);
		public ArrayList<TimeInfo> mVisualMaxTransformInfo = new ArrayList<TimeInfo>(10);
		public ArrayList<TimeInfo> mVisualMaxRunInfo = new ArrayList<TimeInfo>(10);

		//=============== Audio ===============
		public int		mAudioRunCount = 0;
		public int		mAudioDropFrameCount = 0;
		public int		mAudioPullCount = 0;
		public int		mAudioNotReadyCount = 0;

		public long		mAudioTotalRunTime = 0;
		public long		mAudioMaxRunTime = 0;
		public long		mAudioMinRunTime = Long.MAX_VALUE;

		public long		mAudioMaxScheduleTime = 0;
		public long		mAudioMaxSourcePullTime = 0;
		public long		mAudioMaxTransformTime = 0;

		public ArrayList<TimeInfo> mAudioPrepareInfo = new ArrayList<TimeInfo>(10);
		public ArrayList<TimeInfo> mAudioSeekInfo = new ArrayList<TimeInfo>(10);
		public ArrayList<TimeInfo> mAudioReleaseInfo = new ArrayList<TimeInfo>(10);
		public ArrayList<TimeInfo> mAudioScheduleInfo = new ArrayList<TimeInfo>(10);

		public ArrayList<TimeInfo> mAudioMaxPullInfo = new ArrayList<TimeInfo>(10);
		public ArrayList<TimeInfo> mAudioMaxTransformInfo = new ArrayList<TimeInfo>(10);
		public ArrayList<TimeInfo> mAudioMaxRunInfo = new ArrayList<TimeInfo>(10);
	};


	/**
	 * Member interfaces of an interface are implicitly public and static, so leaving out public
	 * here and on the other listeners changes nothing.
	 */
	interface OnPreparedListener {
		public void onPrepared(IController controller);
	}

	interface OnSeekCompleteListener {
		public void onSeekComplete(IController controller);
	}

	public interface OnProgressListener {
		public void onProgress(IController controller, long currentPosition, int bufferPercentage);
	}

	public interface OnErrorListener {
		public void onError(IController controller, Exception error);
	}

	public interface OnCompletionListener {
		public void onCompletion(IController controller);
	}

	public interface OnStoppedListener {
		public void onStopped(IController controller);
	}

	public interface OnDurationChangeListener {
		public void onDurationChange(IController controller, long duration);
	}

	interface OnResumedListener {
		public void onResumed(IController controller);
	}

	public interface OnSuspendedListener {
		public void onSuspended(IController controller);
	}

	void init(IInterpreter interpreter) throws Exception;
	boolean isPlaying();
	boolean isSeeking();
	/**
	 * Its parameter is named in milliseconds, whereas the interpreter and source-node time
	 * parameters are named second or seconds.
	 */
	void seekTo(long msec) throws Exception;
	void start() throws Exception;
	void stop() throws Exception;
	void prepare() throws Exception;
	/**
	 * Declares no checked exception, unlike most of the other lifecycle calls.
	 */
	void release();
	void pause() throws Exception;
	void resume() throws Exception;
	long getCurrentPosition();
	long getDuration() throws Exception;
	void setOnPreparedListener(OnPreparedListener listener);
	void setOnSeekCompleteListener(OnSeekCompleteListener listener);
	void setOnProgressListener(OnProgressListener listener);
	void setOnErrorListener(OnErrorListener listener);
	void setOnCompletionListener(OnCompletionListener listener);
	void setOnStoppedListener(OnStoppedListener listener);
	void setOnDurationChangeListener(OnDurationChangeListener listener);
	void setOnResumedListener(OnResumedListener listener);
	void suspend() throws Exception;
	void setOnSuspendedListener(OnSuspendedListener listener);
	State getState();
	void setMute(boolean mute) throws Exception;
}
