/*
 * Runs one playback or export command on an IController as a Runnable. Each command first checks
 * the controller's current state and is skipped with a log line when that state would make it
 * redundant or out of order. Any exception thrown while the command runs is logged and reported to
 * the listener, if one was given, through onError with code 500.
 */
package com.htc.zeroediting.framework;

import com.android.media.videoeditor.VideoEditor;
import com.htc.videoengine.interfaces.IController;

import java.util.logging.Level;
import java.util.logging.Logger;

public class VideoEngineAsyncTask implements Runnable {
	protected static final Logger LOG = Logger.getLogger(VideoEngineAsyncTask.class.getName());
	
	
    // Command to execute
    public enum Command {
        PAUSE,          // Pause
        RELEASE,        // Release
        PREPARE,        // Prepare
        START,          // Start
        STOP,           // Stop
        RESUME,         // Resume
        SUSPEND,        // Suspend
        SEEK            // Seek
    };

    private final Command mCommand;
    private final IController mController;
    /**
     * Extra arguments; only SEEK reads one, a Long position in mParameters[0].
     */
    private final Object mParameters[];
    /**
     * May be null; errors are then only logged.
     */
    private final VideoEditor.PreviewProgressListener mListener;
    private final VideoEditor mVideoEditor;
    
    // Constructor
    public VideoEngineAsyncTask(VideoEditor videoEditor, IController controller, 
    		final VideoEditor.PreviewProgressListener listener, Command command, Object... parameters) {
        mController = controller;
        mCommand = command;
        mListener = listener;
        mVideoEditor = videoEditor;
        mParameters = parameters;
    }

    @Override
    public void run() {
    	LOG.log(Level.INFO, "Start to execute command: " + mCommand + ", state: " + mController.getState());

        try {
        switch (mCommand) {
            case PAUSE:
            	// Pause is skipped when the controller is already paused or is resuming.
            	if (!mController.getState().equals(IController.State.Paused)
            			&& !mController.getState().equals(IController.State.Resuming)) {
            		mController.pause();
            	}
            	else {
            		LOG.log(Level.INFO, "Ignore pause command: " + mController.getState());
            	}
            	break;
            case RELEASE:
            	mController.release();
            	break;
            case PREPARE:
            	// Prepare runs only from Initialized or Stopped.
            	if (mController.getState().equals(IController.State.Initialized)
            			|| mController.getState().equals(IController.State.Stopped)) {
            		mController.prepare();
            	}
            	else {
            		LOG.log(Level.INFO, "Ignore prepare command: " + mController.getState());
            	}
            	break;
            case START:
            	// Start is skipped when the controller is already started or is suspending.
            	if (!mController.getState().equals(IController.State.Started)
            			&& !mController.getState().equals(IController.State.Suspending)) {
                	mController.start();
            	}
            	else {
            		LOG.log(Level.INFO, "Ignore started command: " + mController.getState());
            	}
            	break;
            case STOP:
            	// Stop is skipped in any state that isStop counts as stopped, and while
            	// suspending.
            	if (!VideoEngineAsyncTask.isStop(mController)
            			&& !mController.getState().equals(IController.State.Suspending)) {
            		mController.stop();
                }
            	else {
            		LOG.log(Level.INFO, "Ignore stop command: " + mController.getState());
            	}
            	break;
            case RESUME:
            	// Resume runs only from Suspended.
            	if (mController.getState().equals(IController.State.Suspended)) {
            		mController.resume();
            	}
            	else {
            		LOG.log(Level.INFO, "Ignore resume command: " + mController.getState());
            	}
            	break;
            case SUSPEND:
            	// A start posted on prepare may have run before this suspend: a started export is
            	// paused first, as switchExportZeroSpeedStatus does for one that was started.
            	if (mController.getState().equals(IController.State.Started)) {
            		mController.pause();
            	}
            	// The state is read again here, so it reflects the possible pause above.
            	if (!mController.getState().equals(IController.State.Suspended)
            			&& !mController.getState().equals(IController.State.Suspending)) {
                	mController.suspend();
            	}
            	else {
            		LOG.log(Level.INFO, "Ignore suspend command: " + mController.getState());
            	}
            	break;
            case SEEK:
        		// Seek is skipped when the controller is stopped, suspending, preparing, prepared
        		// or already seeking; a missing or non-Long parameter throws and is reported
        		// through the catch below.
        		if (!VideoEngineAsyncTask.isStop(mController) &&
        				!mController.getState().equals(IController.State.Suspending)  &&
    					!mController.getState().equals(IController.State.Preparing) && 
    					!mController.getState().equals(IController.State.Prepared) && 
    					!mController.isSeeking()) {
        			mController.seekTo((Long) mParameters[0]);
            	}
        		else {
            		LOG.log(Level.INFO, "Ignore seek command: " + mController.getState());
        		}
            	break;
            default:
            	throw new IllegalArgumentException("Unknown command: " + mCommand);
        }
        } catch (Exception ex) {
        	LOG.log(Level.WARNING, null, ex);
        	// The error reaches a listener only when one was supplied.
        	if(mListener != null) {
                mListener.onError(mVideoEditor, 500);
            }
        }

        LOG.log(Level.INFO, "End to execute command: " + mCommand + ", state: " + mController.getState());
    }
    
    /**
     * Initialized and Idle count as stopped along with Stopped and Stopping, so STOP and SEEK are
     * skipped before the controller has been prepared.
     */
    public static boolean isStop(IController controller){
    	return controller.getState().equals(IController.State.Stopped)
    			|| controller.getState().equals(IController.State.Stopping)
    			|| controller.getState().equals(IController.State.Initialized)
    			|| controller.getState().equals(IController.State.Idle);
    }
}
