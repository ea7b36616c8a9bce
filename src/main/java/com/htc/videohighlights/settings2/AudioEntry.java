/*
 * Plays an audio file or file descriptor through one MediaPlayer, limited to a begin and end
 * position in milliseconds. Starting playback posts a handler message that calls
 * updatePlayerPostion, which reports progress every 100 ms and pauses once the end bound is
 * reached. Play, pause, stop and progress events reach the OnEventListener as Bundles. A listener
 * must be set before playback starts, since every callback uses it directly. Once releaseMedia
 * runs, every playback method does nothing.
 */
package com.htc.videohighlights.settings2;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;

public class AudioEntry {

    /**
     * Set only after prepare succeeds and cleared by releaseMedia, so releaseMedia releases the
     * player at most once.
     */
    private boolean m_bIsInitialized = false;
    private String path_to_audio_file;
    private MediaPlayer mediaplayer;
    private int mBeginsec,mEndsec;
    private static final String LOG_TAG = "AudioEntry";
    
    /**
     * Bundle key for one of the EVENT_STATUS_* codes; EVENT_PROGRESS holds a position in
     * milliseconds.
     */
    public static String EVENT_STATUS = "EVENT_STATUS";
    public static final int EVENT_STATUS_PLAY = 101;
    public static final int EVENT_STATUS_PAUSE = 102;
    public static final int EVENT_STATUS_STOP = 103;
    
    public static String EVENT_PROGRESS   = "EVENT_PROGRESS";
    
    private OnEventListener mListener;
    
    /**
     * If setDataSource or prepare fails, the error is printed and the player released. The entry stays uninitialised
     * and every playback method does nothing.
     */
    public AudioEntry(String set_path_to_audio_file,int begin,int end)
    {
        path_to_audio_file = set_path_to_audio_file;
        
        mediaplayer = new MediaPlayer();
        
        // Bounds are in milliseconds, because they are compared with getCurrentPosition and passed
        // to seekTo.
        mBeginsec = begin;
        mEndsec   = end;
        Log.d(LOG_TAG," begin = " + begin + " end = " + end);
        try
        {
            mediaplayer.setDataSource(path_to_audio_file);
            mediaplayer.prepare();
             
            m_bIsInitialized = true;
        }catch (IllegalArgumentException e)
        {
            e.printStackTrace();
            mediaplayer.release();
        }catch (IllegalStateException e)
        {
            e.printStackTrace();
            mediaplayer.release();
        }catch (IOException e)
        {
            e.printStackTrace();
            mediaplayer.release();
        }
    }
    
    public AudioEntry(FileDescriptor fd)
    {
        // Both bounds stay 0 here until setMediaBoundary is called.
        mediaplayer = new MediaPlayer();
        try
        {
            mediaplayer.setDataSource(fd);
            mediaplayer.prepare();
             
            m_bIsInitialized = true;
        }catch (IllegalArgumentException e)
        {
            e.printStackTrace();
            mediaplayer.release();
        }catch (IllegalStateException e)
        {
            e.printStackTrace();
            mediaplayer.release();
        }catch (IOException e)
        {
            e.printStackTrace();
            mediaplayer.release();
        }
    }
    
    public void playMedia()
    {
        if(m_bIsInitialized)
        {
        	Log.d(LOG_TAG,"mediaplayer.getCurrentPosition() = " + mediaplayer.getCurrentPosition());
        	
        	
        	// Restarts from begin when the position is at or before begin, at or past end, or
        	// within one second of the track's end. With begin 5000 and end 20000, position 12000
        	// resumes in place, and position 20500 jumps back to 5000.
        	if(mediaplayer.getCurrentPosition() <= mBeginsec||
        		mediaplayer.getCurrentPosition() >= mEndsec||
        		Math.abs(mediaplayer.getCurrentPosition()-mediaplayer.getDuration())<1000)
        	{
        			Log.d(LOG_TAG,"mediaplayer stop and seek");
        			mediaplayer.seekTo(mBeginsec);
        	}

    		mediaplayer.start();
    		// Starts the progress polling loop on the handler's thread.
    		sendMessage();
    		callbackStatus(EVENT_STATUS_PLAY);
        }
    }
    
    public void pauseMedia()
    {
        if(m_bIsInitialized)
        {
            // Acts only while playing, so a repeated pause sends no second PAUSE event.
            if(mediaplayer.isPlaying())
            {
            	mediaplayer.pause();
            	
            	mhandler.removeCallbacks(r);
            	
            	callbackStatus(EVENT_STATUS_PAUSE);
            }
        }
    }
    
    public void stopMedia()
    {
        if(m_bIsInitialized)
        {
            if(mediaplayer.isPlaying())
            {
            	mediaplayer.stop();
            	try
            	{
            		// A stopped MediaPlayer must be prepared again before a later start in
            		// playMedia can work.
            		mediaplayer.prepare();
            	}catch (IOException e)
            	{
            		e.printStackTrace();
            	}

            	mhandler.removeCallbacks(r);
            	
            	callbackStatus(EVENT_STATUS_STOP);
            }
        }
    }
    
    public void releaseMedia()
    {
        if(m_bIsInitialized)
        {
        	// The flag is cleared first so any later call does nothing. Pending polls are removed
        	// before release so none of them reads the released player.
        	m_bIsInitialized = false;
        	mhandler.removeCallbacks(r);
        	mhandler.removeMessages(1);
            mediaplayer.release();
        }
        
    }
    
    public boolean isplayingMedia()
    {
    	if(!m_bIsInitialized)
    	{
    		return false;
    	}
    	return mediaplayer.isPlaying();
    }
    
    public void seekTo(int time_ms)
    {
        if(m_bIsInitialized)
        {
        	// Clamps into [begin, end]. With begin 5000 and end 20000, 25000 becomes 20000 and
        	// 1000 becomes 5000.
        	time_ms = Math.min(mEndsec,time_ms);
        	time_ms = Math.max(mBeginsec, time_ms);
        	mediaplayer.seekTo(time_ms);
        }
    }
    
    public void setMediaBoundary(int begin,int end)
    {
    	if(m_bIsInitialized)
        {		
    		Log.d(LOG_TAG,"setMediaBoundary begin = " + begin + " end " + end);
    		mBeginsec = begin;
			mEndsec = end;
			mediaplayer.seekTo(mBeginsec);
        }
    }
    
    /**
     * A Handler built with no Looper binds to the constructing thread's Looper, so an AudioEntry
     * must be created on a thread that has one, such as the UI thread.
     */
    private Handler mhandler = new Handler(){
    	
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		updatePlayerPostion();
    	};
    };
    
    Runnable r = new Runnable() {
        public void run() {
        	updatePlayerPostion();
         }
     };
     
     private void callbackStatus(int stat)
     {
    	 Bundle bundle ;
    	 bundle = new Bundle();
    	 bundle.putInt(EVENT_STATUS, stat);
    	 mListener.onEvent(bundle);
     }
     
     private void callbackProgress(int stat)
     {
    	 Bundle bundle ;
    	 bundle = new Bundle();
    	 bundle.putInt(EVENT_PROGRESS, stat);
    	 mListener.onEvent(bundle);
     }
     
     public void setOnErrorListener(MediaPlayer.OnErrorListener listener)
     {
    	 mediaplayer.setOnErrorListener(listener);
     }
     /**
      * Message code 1 is the one releaseMedia removes.
      */
     void sendMessage()
     {
    	 String buffer = "OK";
    	 Message message = mhandler.obtainMessage(1, buffer);
    	 mhandler.sendMessage(message);
     }

    void updatePlayerPostion()
    {
    	int current = 0;
    	// Drops any queued poll first, so only one poll is ever pending even when this runs from
    	// both the message and the runnable.
    	mhandler.removeCallbacks(r);
    	
    	current = mediaplayer.getCurrentPosition();
    	// With end 20000 and position 20040, this reports progress 20000, pauses, and sends PAUSE.
    	// Otherwise it reports the position and polls again 100 ms later.
    	if(current >= mEndsec)
    	{
    		callbackProgress(mEndsec);
    		mediaplayer.pause();
    		callbackStatus(EVENT_STATUS_PAUSE);
    	}else
    	{
    		callbackProgress(current);
    		mhandler.postDelayed(r, 100);
    	}
    }

     public interface OnEventListener{
    	 
    	 public void onEvent(Bundle bundle);
     }
     
     public void setCustomEventListener(OnEventListener eventListener)
     {
    	 mListener = eventListener;
     }
}
