/*
 * Keeps at most one detector per detector class and feeds every touch event to all of them in the
 * order they were registered. Each listen method first drops any detector of that class, then adds
 * a new one only for a non-null listener, so passing null unregisters it. Zoom and rotate
 * registrations are linked: whenever either changes, the rotate detector is told whether a zoom
 * detector is also present, so it can demand a minimum angle before starting.
 */
package com.htc.photoenhancer.Gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.htc.photoenhancer.Gesture.Gesture.IClickGesture;
import com.htc.photoenhancer.Gesture.Gesture.IMoveGesture;
import com.htc.photoenhancer.Gesture.Gesture.IRotateGesture;
import com.htc.photoenhancer.Gesture.Gesture.IToolsFlipGesture;
import com.htc.photoenhancer.Gesture.Gesture.IToolsRotateStraightenGesture;
import com.htc.photoenhancer.Gesture.Gesture.ITrackGesture;
import com.htc.photoenhancer.Gesture.Gesture.IZoomGesture;
import com.htc.photoenhancer.Gesture.GestureListener.IGestureListener;

import java.util.ArrayList;

public class GestureHelper {
	protected interface IGestureDetector {
		void onTouchEvent(MotionEvent event);
	}
	
	private Context mContext;
	private ArrayList<IGestureDetector> mDetectors;
	
	public GestureHelper(Context context) {
		mContext = context;
		mDetectors = new ArrayList<IGestureDetector>();
	}

	public GestureHelper(View view) {
		this(view.getContext());
		// The touch listener returns false so the view's own handling still runs; making the view
		// clickable lets that handling consume ACTION_DOWN, so the view keeps receiving the rest
		// of the touch stream.
		view.setClickable(true);
		view.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				onTouchEvent(event);
				return false;
			}});
	}

	public void listenZoomGesture(IGestureListener<IZoomGesture> listener ) {
		removeDetectorAsType(ZoomGestureDetector.class);
		if (listener != null)
			mDetectors.add(new ZoomGestureDetector(mContext, listener));
		// Runs after the list changes so the rotate threshold matches the new set of detectors;
		// removing the zoom listener turns the threshold back off.
		checkToLimitRotatingSensitivity();
	}
	
	public void listenRotateGesture(IGestureListener<IRotateGesture> listener) {
		removeDetectorAsType(RotateGestureDetector.class);
		if (listener != null)
			mDetectors.add(new RotateGestureDetector(listener));
		checkToLimitRotatingSensitivity();
	}
	
	public void listenMoveGesture(IGestureListener<IMoveGesture> listener) {
		removeDetectorAsType(MoveGestureDetector.class);
		if (listener != null)
			mDetectors.add(new MoveGestureDetector(mContext, listener));
	}
	
	public void listenClickGesture(IGestureListener<IClickGesture> listener) {
		removeDetectorAsType(ClickGestureDetector.class);
		if (listener != null)
			mDetectors.add(new ClickGestureDetector(mContext, listener));
	}
	
	public void listenTrackGesture(IGestureListener<ITrackGesture> listener) {
		removeDetectorAsType(TrackGestureDetector.class);
		if (listener != null)
			mDetectors.add(new TrackGestureDetector(listener));
	}
	
	public void listenToolsFlipGesture(IGestureListener<IToolsFlipGesture> listener) {
		removeDetectorAsType(ToolsFlipGestureDetector.class);
		if (listener != null)
			mDetectors.add(new ToolsFlipGestureDetector(mContext, listener));
	}
	
	public void listenToolsRotateGesture(IGestureListener<IToolsRotateStraightenGesture> listener) {
		removeDetectorAsType(ToolsRotateGestureDetector.class);
		if (listener != null)
			mDetectors.add(new ToolsRotateGestureDetector(mContext, listener));
	}
	
	public void listenToolsStraightenGesture(IGestureListener<IToolsRotateStraightenGesture> listener) {
		removeDetectorAsType(ToolsStraightenGestureDetector.class);
		if (listener != null)
			mDetectors.add(new ToolsStraightenGestureDetector(mContext, listener));
	}

	public void onTouchEvent(MotionEvent event) {
		for(IGestureDetector detector : mDetectors) {
			detector.onTouchEvent(event);
		}
	}
	
	/**
	 * Turns on minimum-angle checking for the rotate detector only while a zoom detector is
	 * registered, so a rotation must pass the threshold before it can start; does nothing when no
	 * rotate detector exists.
	 */
	private void checkToLimitRotatingSensitivity() {
		RotateGestureDetector rotateDetector = null;
		boolean minAngleChecking = false;
		for(IGestureDetector detector : mDetectors) {
			if (detector instanceof RotateGestureDetector) {
				rotateDetector = (RotateGestureDetector) detector;
			} else if (detector instanceof ZoomGestureDetector) {
				minAngleChecking = true;
			}
		}
		if (rotateDetector!= null)
			rotateDetector.enableMinimunAngleChecking(minAngleChecking);
	}

	/**
	 * isInstance also matches subclasses of detectorType, and only the first match is removed. The
	 * loop must break right after removal, because continuing a for-each over an ArrayList it has
	 * just modified throws ConcurrentModificationException.
	 */
	private void removeDetectorAsType(Class<? extends IGestureDetector> detectorType) {
		for(IGestureDetector detector : mDetectors) {
			if (detectorType.isInstance(detector)) {
				mDetectors.remove(detector);
				break;
			}
		}
	}
}
