package com.htc.photoenhancer.Gesture;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.htc.photoenhancer.Gesture.GestureInfo.GestureInfoBase;

import java.util.LinkedList;

/**
 *********************************************************************
 * 
 *       GestureControlManager
 *       
 *       Gesture event listener, deliver gesture event to gesture callback listeners.
 *
 ********************************************************************
*/
public class GestureControlManager
{
	private static String TAG = "GestureControlManager" ;
	//static var
	private static GestureControlManager  m_InstanceGestureControlMgr = null ;
	
	private Context m_context ;
	
	private ScaleGestureDetector m_ScaleGestureDetecor ;
	private GestureDetector m_GestureDetecor ;
	private GestureTrackingListener m_GestureTrackingListener ;
	
    private LinkedList<GestureControlCallback> m_ListCallback = new LinkedList<GestureControlCallback>() ;
    private GestureTrackingCallback m_GestureTrackingCallback ;


    private GestureControlManager()
	{
	    Log.v(TAG,"GestureControlManager") ;
	}

    /**
     * enableScalueGestureDetector : initialize scale gesture detector.
     *                                     Scale gestures are not recognized by the
     *                                     GestureDetector, so a ScaleGestureDetector is
     *                                     created here to deliver zoom signals to the
     *                                     current gesture tracking listener.
     * 
     * @return: no return
     * @param: context 
     */
     public void enableScalueGestureDetector(Context context)
     {
       m_context = context ;       
       // Uses the current tracking listener, so call this after regGestureControlManagerCallback.
       // A later registration builds a new listener that this scale detector does not follow.
       m_ScaleGestureDetecor = new ScaleGestureDetector(m_context, m_GestureTrackingListener);
     }
     
    /**
     * GetInstance of gesture manager class.
     *
     * @params
     * @return: Gesture Manager
     */
     public static GestureControlManager getInstance()
    {
        Log.d(TAG, "[getInstance]");
        if(null == m_InstanceGestureControlMgr)
        {
            // The second check inside the lock keeps two threads that both saw null from each
            // creating an instance.
            synchronized(GestureControlManager.class) 
            {
                if(null == m_InstanceGestureControlMgr)
                {
                    m_InstanceGestureControlMgr = new GestureControlManager();
                }
            }
        }
        
        return m_InstanceGestureControlMgr;
    }
    
    /**
     * Feed a touch event to the scale and gesture detectors.
     * 
     * Detected gestures are delivered through the gesture tracking
     * listener to the registered callback listeners.
     *
     * @params: event
     * @return: always true
     */
    public boolean setTouchEvent(MotionEvent event)
    {       
        // The scale detector sees every event first. Both detectors can be null before
        // registration and after unregistration, and then the event is dropped.
        if( m_ScaleGestureDetecor != null )            
            m_ScaleGestureDetecor.onTouchEvent(event);
        
        if( m_GestureDetecor != null )
        {
            m_GestureDetecor.onTouchEvent(event);
            // GestureDetector has no up callback, so ACTION_UP is passed to the tracking listener
            // here to finish the gesture.
            switch(event.getAction())
            {
                case MotionEvent.ACTION_UP:

                    if( m_GestureTrackingListener != null ) 
                         m_GestureTrackingListener.onUp(event);
                    break;
            }
        }
        
        // Reports the event as consumed even when no detector is set.
        return true;
    }    
       
    /**
     * Add call back listener.
     * 
     * Creates a new gesture detector and tracking listener; gestures
     * detected by them are delivered to the registered listeners.
     *
     * @params: callback : 
     * @return: N/A
     */
    public void regGestureControlManagerCallback(GestureControlCallback callback)
    {
        Log.v(TAG, "regGestureControlManagerCallback  ");
        
        // Every registration replaces the listener and gesture detector, so shared gesture state
        // and press mode start over.
        m_GestureTrackingListener = new GestureTrackingListener();
        m_GestureDetecor = new GestureDetector(m_GestureTrackingListener);
        // This one tracking callback fans every gesture out to all registered callbacks.
        m_GestureTrackingCallback = 
                            new GestureTrackingCallback()
        {
            public void onMovingUpdate(GestureInfoBase gestureInfo)
            {
                fireGestureInfoUpdate(gestureInfo);
            }
            
            public void onGestureFinished(GestureInfoBase gestureInfo)
            {
                fireGestureFinished(gestureInfo);
            }
        };
        
        // A null callback still replaces the listener and detector, but the new listener gets no
        // tracking callback, so no gesture is reported.
        if( null != callback ) {
            if ( m_ListCallback != null )
                m_ListCallback.add(callback);
            
            m_GestureTrackingListener.regGestureTrackingCallback(m_GestureTrackingCallback);
        }        
    }    

    /**
     * Remove call back listener
     */
    public void unregGestureControlManagerCallback(GestureControlCallback callback)
    {
        Log.d(TAG, "unregGestureControlManagerCallback");
        if( null != callback )
        {
            if( m_ListCallback != null )
                m_ListCallback.remove(callback);
            
            // Removing any one callback stops detection for all the others. Registering again
            // rebuilds only the gesture detector; the scale detector needs
            // enableScalueGestureDetector again.
            m_GestureDetecor = null;
            m_ScaleGestureDetecor = null;
            
            if( m_GestureTrackingListener != null)
                m_GestureTrackingListener.unregGestureTrackingCallback(m_GestureTrackingCallback);
        }
    }

    final void fireGestureInfoUpdate(GestureInfoBase gestureInfo)
    {
        Log.v(TAG, "fireGestureInfoUpdate");
        // Callbacks run in registration order. The list is copied once, so a callback added during
        // the loop is not called in this pass.
        LinkedList<GestureControlCallback> list = new LinkedList<GestureControlCallback>(m_ListCallback);
        int count = list.size();
        for (int i = 0; i < count; i++) 
        {
            GestureControlCallback callback = list.get(i);
            callback.OnUpdate(gestureInfo);
        }
    }

    final void fireGestureFinished(GestureInfoBase gestureInfo)
    {
        Log.v(TAG, "fireGestureFinished");
        LinkedList<GestureControlCallback> list = new LinkedList<GestureControlCallback>(m_ListCallback);
        int count = list.size();
        for (int i = 0; i < count; i++) 
        {
            GestureControlCallback callback = list.get(i);
            callback.OnFinished(gestureInfo);
        }
    }
}
