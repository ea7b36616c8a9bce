/*
 * Turns the callbacks of Android's GestureDetector and ScaleGestureDetector into gesture info
 * records, each with a type and points, and passes them to one registered tracking callback.
 * Ongoing gestures go out through onMovingUpdate. The end of a gesture goes out through
 * onGestureFinished from onUp, which is not a detector callback and must be called by the owner
 * when the finger lifts. Down, scroll, fling and up share one record, so points build up in it
 * until onDown or a confirmed tap replaces it. A long press toggles a press mode that decides
 * whether flings are reported.
 */
package com.htc.photoenhancer.Gesture;

import android.graphics.PointF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.htc.photoenhancer.Gesture.GestureInfo.GestureInfoBase;
import com.htc.photoenhancer.Gesture.GestureInfo.GestureInfoClick;
import com.htc.photoenhancer.Gesture.GestureInfo.GestureInfoNone;
import com.htc.photoenhancer.Gesture.GestureInfo.GestureInfoZoom;
import com.htc.photoenhancer.Gesture.GestureInfo.GestureType;

public class GestureTrackingListener implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener
{
    private String TAG = "GestureTrackingListener";

    /**
     * Shared gesture record. onDown and onSingleTapConfirmed create it, onScroll and onFling
     * update it in place, and onUp reports it. The other handlers create it lazily if none exists
     * yet.
     */
    private GestureInfoBase m_GestureInfoBase;    
    /**
     * Single receiver of all reports. While it is null, gestures are still tracked but nothing is
     * delivered.
     */
    private GestureTrackingCallback m_TrackingCallback ;
    /**
     * When false, each handler still reports but sets the type NONE instead of the detected type.
     */
    private boolean m_bIsGestureDetectedEnabled = true ;
    /**
     * Toggled by each long press. Fling reports are sent only while it is SELECTION, and
     * unregistering resets it to SELECTION.
     */
    private GestureType m_PressMode = GestureType.SELECTION ;
    
    /**
     * True from onScaleBegin until the first in-progress onScale report, so only the first zoom
     * update of a pinch is flagged as the root point.
     */
    private boolean mIsRootScalePoint;
    
    /**
     * Ends the current gesture by retyping the shared record as UP and sending it through
     * onGestureFinished, keeping the points gathered since onDown.
     */
    public void onUp(MotionEvent e)
    {
        Log.v(TAG, "onUp");
        
        if( m_GestureInfoBase == null )
            m_GestureInfoBase = new GestureInfoNone();
        
        m_GestureInfoBase.setType( m_bIsGestureDetectedEnabled ? 
                                    GestureType.UP : GestureType.NONE );
        
        if( null != m_TrackingCallback  )
            m_TrackingCallback.onGestureFinished(m_GestureInfoBase);
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        Log.v(TAG, "onDown");

        //Get points number
        int pointerCnt = e.getPointerCount();
        Log.v(TAG, "onTouchEvent pointerCnt = " + pointerCnt);
        
        // Each new touch starts a fresh record and drops the points of the previous gesture.
        m_GestureInfoBase = new GestureInfoNone();
        m_GestureInfoBase.clean();
        // Only a single-pointer down is reported; otherwise the fresh record is kept but nothing
        // is sent.
        if (pointerCnt == 1)
        {
            Log.v(TAG, "e.getX() = "+e.getX()+"e.getY() = "+e.getY());
            m_GestureInfoBase.setType(m_bIsGestureDetectedEnabled ? GestureType.DOWN : GestureType.NONE);
            // The second point is Float.MIN_VALUE on both axes, the smallest positive float, since
            // one finger gives only one position.
            m_GestureInfoBase.Add(new PointF(e.getX(), e.getY()),
                                  new PointF(Float.MIN_VALUE, Float.MIN_VALUE));
                                  
            if( null != m_TrackingCallback  )
                m_TrackingCallback.onMovingUpdate(m_GestureInfoBase);        
        }

        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        Log.v(TAG, "onFling");

        // Without both events no travel can be measured, so the fling is ignored.
        if( e1 == null || e2 == null ) 
            return false;
        
        if( m_GestureInfoBase == null )
            m_GestureInfoBase = new GestureInfoNone();

        // The type starts as FLIP and is replaced by a direction only when travel along the
        // dominant axis is more than 50 pixels.
        m_GestureInfoBase.setType( m_bIsGestureDetectedEnabled ? 
                                    GestureType.FLIP : GestureType.NONE );
        
        m_GestureInfoBase.Add(new PointF(e2.getX(), e2.getY()), 
                              new PointF(Float.MIN_VALUE, Float.MIN_VALUE));
        
        // Direction comes from total travel between the down and the final event, not from
        // velocity. For example, dx = -80 and dy = 30 give abs(dx) >= abs(dy) and dx < -50, so
        // PAN_LEFT, while dx = 40 and dy = 10 stay FLIP.
        float distanceX = e2.getX() - e1.getX();
        float distanceY = e2.getY() - e1.getY();
        if(Math.abs(distanceX) >= Math.abs(distanceY))
        {
            if (distanceX > 50 || distanceX < -50)
            {
                if (distanceX > 0)
                {
                    Log.v(TAG, "right");

                    m_GestureInfoBase.setType(m_bIsGestureDetectedEnabled ? 
                                               GestureType.PAN_RIGHT : GestureType.NONE );
                }
                else if (distanceX <= 0)
                {
                    Log.v(TAG, "left");

                    m_GestureInfoBase.setType(m_bIsGestureDetectedEnabled ? 
                                               GestureType.PAN_LEFT : GestureType.NONE );
                }
            }
        }
        else
        {
            if (distanceY > 50 || distanceY < -50)
            {
                if (distanceY > 0)
                {
                    Log.v(TAG, "down");

                    m_GestureInfoBase.setType(m_bIsGestureDetectedEnabled ? 
                                               GestureType.PAN_DOWN : GestureType.NONE );
                    
                }
                else if (distanceY <= 0)
                {
                    Log.v(TAG, "up");

                    m_GestureInfoBase.setType(m_bIsGestureDetectedEnabled ? 
                                                GestureType.PAN_UP : GestureType.NONE);
                }
            }
        }

        if( e2.getPointerCount() == 1)
        {
            // Only report the fling for a single finger in selection mode
            if( m_PressMode == GestureType.SELECTION && 
                (null != m_TrackingCallback) ){

                m_TrackingCallback.onMovingUpdate(m_GestureInfoBase);
            }
        }
        
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
        // A long press builds its own click record and leaves the shared one alone, so the points
        // gathered since onDown remain for onUp.
        GestureInfoClick gestureInfo = new GestureInfoClick();
        gestureInfo.clean();
        gestureInfo.setType( m_bIsGestureDetectedEnabled ? GestureType.LONG_PRESS : GestureType.NONE);
        gestureInfo.setClickPosition(e.getX(), e.getY());
        
        // Each long press flips the mode, so the first enters LONG_PRESS and the second returns to
        // SELECTION. The new mode travels with the report.
        m_PressMode = (m_PressMode == GestureType.LONG_PRESS) ? 
                              GestureType.SELECTION : GestureType.LONG_PRESS;
        
        gestureInfo.setPressMode(m_PressMode);
        if( null != m_TrackingCallback  )
            m_TrackingCallback.onMovingUpdate(gestureInfo);

        Log.v(TAG, "onLongPress");
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {        
        if( m_GestureInfoBase == null )
            m_GestureInfoBase = new GestureInfoNone();

        int pointCount = e2.getPointerCount();

        // A single finger is a drag. The detector's scroll distance is the change since the
        // previous event (previous minus current position). It is stored, and the current position
        // is appended with no second point.
        if( pointCount == 1)
        {
            m_GestureInfoBase.setDistanceXY(distanceX, distanceY);
            m_GestureInfoBase.setType(m_bIsGestureDetectedEnabled ? 
                                       GestureType.MOVING : GestureType.NONE );
            m_GestureInfoBase.Add(new PointF(e2.getX(0), e2.getY(0)), null);
            
            if( null != m_TrackingCallback  )
                m_TrackingCallback.onMovingUpdate(m_GestureInfoBase);
        }
        else
        {
            // ZOOM
            m_GestureInfoBase.setType( m_bIsGestureDetectedEnabled ? 
                                        GestureType.ZOOM : GestureType.NONE );
            
            // With two or more pointers, only the first two are appended as a pair and reported as
            // ZOOM.
            m_GestureInfoBase.Add(new PointF(e2.getX(0), e2.getY(0)),
                                  new PointF(e2.getX(1), e2.getY(1)));

            if( null != m_TrackingCallback  )
                m_TrackingCallback.onMovingUpdate(m_GestureInfoBase);
        }
                
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
        Log.v(TAG, "onShowPress");
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        // Returning false leaves single taps to onSingleTapConfirmed, which fires only once no
        // double tap follows.
        return false;        
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e)
    {
        Log.v(TAG, "onDoubleTapEvent");
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e)
    {
        Log.v(TAG, "onDoubleTap");
        // Double taps are consumed without any report, and the detector then sends no single-tap
        // confirmation for them.
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) 
    {
        Log.v(TAG, "onSingleTapConfirmed");
        ///handle for click
        m_GestureInfoBase = new GestureInfoClick();
        GestureInfoClick gestureInfoClick = (GestureInfoClick) m_GestureInfoBase;
        gestureInfoClick.clean();
        gestureInfoClick.setType(m_bIsGestureDetectedEnabled ? GestureType.CLICK : GestureType.NONE);        
        gestureInfoClick.setClickPosition(e.getX(), e.getY());
        
        if( null != m_TrackingCallback  )
            m_TrackingCallback.onMovingUpdate(gestureInfoClick);

        return true;
    }

    // callback API
    public void regGestureTrackingCallback(GestureTrackingCallback callback)
    {
        // Only one callback is kept, so a second registration replaces the first.
        m_TrackingCallback = callback ;
    }

    public void unregGestureTrackingCallback(GestureTrackingCallback callback)
    {
        // The argument is not compared, so any registered callback is dropped.
        if ( null != m_TrackingCallback )
        {
            m_TrackingCallback = null ;
        }
        
        m_PressMode = GestureType.SELECTION;
    }
    
    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        Log.d(TAG, "onScale:");
        
        // Each report carries the scale change since the previous event, not since the pinch
        // began. For example, a span going from 200 to 220 gives 1.1.
        if( detector.isInProgress())
        {
            GestureInfoZoom gestureInfoZoom = new GestureInfoZoom();
            gestureInfoZoom.setType( m_bIsGestureDetectedEnabled ? GestureType.ZOOM : GestureType.NONE );
            gestureInfoZoom.setFocusXY( detector.getFocusX(), detector.getFocusY());
            
            gestureInfoZoom.setIsRootScalePoint( mIsRootScalePoint );
            gestureInfoZoom.setScaleFactor( detector.getScaleFactor() );
            
            if( null != m_TrackingCallback )
                m_TrackingCallback.onMovingUpdate(gestureInfoZoom);
            
            mIsRootScalePoint = false;
        }
        
        // Returning true makes the detector take the current span as the base for the next factor.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        Log.d(TAG, "onScaleBegin:");
        mIsRootScalePoint = true;
        // Returning true lets the detector go on sending onScale events for this pinch.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        Log.d(TAG, "onScaleEnd:");
    }

}
