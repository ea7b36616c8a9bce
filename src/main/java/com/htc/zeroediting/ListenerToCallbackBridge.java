package com.htc.zeroediting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns each listener call into a Message whose what is an ON_*_COMMAND value, with arguments in
 * its data Bundle under the *_PARAM keys. The Message goes to the Handler.Callback synchronously
 * on the calling thread, with no Handler queue involved.
 */
public class ListenerToCallbackBridge implements ZeroEditingPreviewPlayerListenerV2 {

	protected final static Logger LOG = Logger.getLogger(ListenerToCallbackBridge.class.getName());

	/** The Command for onError by handleMessage() */
	protected static final int ON_ERROR_COMMAND = 0;

	/** The Command for onLoad by handleMessage() */
	protected static final int ON_LOAD_COMMAND = 1;

	/** The Command for onStart by handleMessage() */
	protected static final int ON_START_COMMAND = 2;

	/** The Command for onStop by handleMessage() */
	protected static final int ON_STOP_COMMAND = 3;

	/** The Command for onDurationFinished by handleMessage() */
	protected static final int ON_DURATION_FINISHED_COMMAND = 4;

	/** The Command for onCallback by handleMessage() */
	protected static final int ON_CALLBACK_COMMAND = 5;

	/** The Command for onSetAspectRatio by handleMessage() */
	protected static final int ON_SET_RATIO_COMMAND = 6;

	/** The Command for onProgress by handleMessage() */
	protected static final int ON_PROGRESS_COMMAND = 7;

	/** The Command for onMusicTime by handleMessage() */
	protected static final int ON_MUSIC_TIME_COMMAND = 8;

	/** The key of error code by handleMessage() */
	protected static final String ERROR_CODE_PARAM = "ERROR_CODE_PARAM";

	/** The key of Render Ratio by handleMessage() */
	protected static final String RATIO_PARAM = "RATIO_PARAM";

	/** The key of Callback type by handleMessage() */
	protected static final String TYPE_PARAM = "TYPE_PARAM";

	/**
	 * Key of the nested Bundle passed through from onCallback.
	 */
	protected static final String BUNDLE_PARAM = "BUNDLE_PARAM";

	/**
	 * Key of the playback position in milliseconds, stored as a long, so it must be read with
	 * getLong.
	 */
	protected static final String PROGRESS_PARAM = "PROGRESS_PARAM";

	/** The key of Music Start Time by handleMessage() */
	protected static final String MUSIC_START_PARAM = "MUSIC_START_PARAM";

	/** The key of Music End Time by handleMessage() */
	protected static final String MUSIC_END_PARAM = "MUSIC_END_PARAM";

	private final Handler.Callback mCallback;

	public ListenerToCallbackBridge(Handler.Callback callback) {
		mCallback = callback;
	}

	/**
	 * With a null callback the event is logged and dropped, so listener methods never throw for a
	 * missing callback.
	 */
	private void sendMessage(Message msg) {
		if (mCallback != null) {
			mCallback.handleMessage(msg);
		} else {
			LOG.log(Level.WARNING, "mCallback was null");
		}
	}
	
	public Handler.Callback getCallback() {
		return mCallback;
	}

	@Override
	public void onLoad() {
		Message msg = Message.obtain();
		msg.what = ON_LOAD_COMMAND;
		sendMessage(msg);
	}

	@Override
	public void onSetAspectRatio(int ratio) {
		Message msg = Message.obtain();
		msg.what = ON_SET_RATIO_COMMAND;

		// getData() creates the message's Bundle on first use, so the values written here travel
		// with the message.
		Bundle data = msg.getData();
		data.putInt(RATIO_PARAM, ratio);

		sendMessage(msg);
	}

	@Override
	public void onError(int errorCode) {
		Message msg = Message.obtain();
		msg.what = ON_ERROR_COMMAND;

		Bundle data = msg.getData();
		data.putInt(ERROR_CODE_PARAM, errorCode);

		sendMessage(msg);
	}

	@Override
	public void onStart() {
		Message msg = Message.obtain();
		msg.what = ON_START_COMMAND;
		sendMessage(msg);
	}

	@Override
	public void onStop() {
		Message msg = Message.obtain();
		msg.what = ON_STOP_COMMAND;
		sendMessage(msg);
	}

	@Override
	public void onDurationFinished() {
		Message msg = Message.obtain();
		msg.what = ON_DURATION_FINISHED_COMMAND;
		sendMessage(msg);
	}

	@Override
	public int onCallback(int type, Bundle args) {
		Message msg = Message.obtain();
		msg.what = ON_CALLBACK_COMMAND;

		Bundle data = msg.getData();
		data.putInt(TYPE_PARAM, type);
		data.putBundle(BUNDLE_PARAM, args);

		sendMessage(msg);

		// Always reports SUCCESS, because handleMessage's boolean result is ignored.
		return ZeroEditingPreviewPlayerInterface.SUCCESS;
	}

	@Override
	public void onProgress(long ms) {
		Message msg = Message.obtain();
		msg.what = ON_PROGRESS_COMMAND;

		Bundle data = msg.getData();
		data.putLong(PROGRESS_PARAM, ms);

		sendMessage(msg);
	}

	@Override
	public void onMusicTime(long musicStartMs, long musicEndMs) {
		Message msg = Message.obtain();
		msg.what = ON_MUSIC_TIME_COMMAND;

		Bundle data = msg.getData();
		// Both music times are longs in milliseconds and must be read with getLong.
		data.putLong(MUSIC_START_PARAM, musicStartMs);
		data.putLong(MUSIC_END_PARAM, musicEndMs);

		sendMessage(msg);
	}
}
