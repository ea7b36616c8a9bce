/*
 * Media controller for video playback that changes key handling. The menu key is consumed and
 * ignored, and with an HDMI connection the back key finishes the attached ViewVideo instead of
 * reaching the base controller.
 */
package com.htc.album;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;

class VideoMediaController extends HtcMediaController {

	protected	ViewVideo		mVideioView;
	
	public VideoMediaController(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

    public VideoMediaController(Context context, boolean useF) {
        super(context, useF);
    }

    public VideoMediaController(Context context) {
        super(context);
    }
    
    public VideoMediaController(Context context, int s) {
        super(context,s);
    }
    
    /**
     * Until a view is set, the HDMI back-key path is skipped and back goes to the superclass.
     */
    public void SetViewVideo(ViewVideo view)
    {
    	mVideioView = view;
    }
    
	public boolean dispatchKeyEvent(KeyEvent event) {
	    int keyCode = event.getKeyCode();
	    if (	keyCode ==  KeyEvent.KEYCODE_MENU ) 
		{
			Log.i("MediaController", "do nothing for menu key");
			return true;
		} 
	    else if ( (null != mVideioView) &&
	    		  (keyCode ==  KeyEvent.KEYCODE_BACK) &&
	    		  HdmiAlbumLib.GetMgr().IsHdmiConnection() )
	    {
	    	mVideioView.finish();
	    	return true;
	    }
	    
	    return super.dispatchKeyEvent(event);
	}

}
