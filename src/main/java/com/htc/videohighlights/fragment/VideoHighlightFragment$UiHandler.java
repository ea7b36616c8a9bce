package com.htc.videohighlights.fragment;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.logging.Level;

/**
 * Holds the fragment only weakly, so pending messages do not keep it alive. If it has been
 * collected, the message is dropped and logged.
 */
class VideoHighlightFragment$UiHandler extends Handler
{

    public void handleMessage(Message message)
    {
        VideoHighlightFragment videofragment = (VideoHighlightFragment)mVideoHighlightFragmentReference.get();
        
        if (videofragment != null)
        {
            switch (message.what)
            {
            // Unknown message codes are ignored.
            default:
                break;
            case 1:
            	Log.d("VideoHighlightFragment", "[UIHandler]: UI_ACTION_SHOW_CONTROLLER");
            	videofragment.mControllerMgr.showController();
            	videofragment.setHideDecoration(false);
                break;
            case 2:
                // The controller is not hidden while the theme list is shown. Decoration is hidden
                // only if hideController reports that it actually hid.
                if (!videofragment.mControllerHelper.isThemeListShown()) {
                	Log.d("VideoHighlightFragment", "[UIHandler]: UI_ACTION_HIDE_CONTROLLER");
	            	if(videofragment.mControllerMgr.hideController()) {
	            		videofragment.setHideDecoration(true);
	            	}
                }
                break;
            case 3:
            	Log.d("VideoHighlightFragment", "[UIHandler]: UI_ACTION_SHOW_AND_LOCK_CONTROLLER");
            	videofragment.mControllerMgr.showAndLockController();
            	break;
            case 4:
            	Log.d("VideoHighlightFragment", "[UIHandler]: UI_ACTION_SHOW_AND_UNLOCK_CONTROLLER");
            	videofragment.mControllerMgr.showAndUnlockController();
            	break;
            }
            
        }
        else
		{
			VideoHighlightFragment.LOG.log(Level.INFO, "VideoHighlightFragment was null in UiHandler.handleMessage()");
		}
    }

    private final WeakReference mVideoHighlightFragmentReference;

    public VideoHighlightFragment$UiHandler(VideoHighlightFragment videofragment)
    {
        mVideoHighlightFragmentReference = new WeakReference(videofragment);
    }
}
