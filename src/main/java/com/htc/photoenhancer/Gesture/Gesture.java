package com.htc.photoenhancer.Gesture;

import android.graphics.PointF;

import com.htc.photoenhancer.Gesture.GestureListener.IGestureListener;
import com.htc.photoenhancer.Gesture.GestureListener.SimpleOnGestureListener;

import java.util.List;

/**
 * Holds the gesture interfaces that detectors pass as themselves, plus listener types bound to
 * them.
 */
public class Gesture {
	
	public interface ITrackGesture {

		/**
		 * Get all of the points of tracking.
		 * 
		 * @return A List of points
		 */
		List<PointF> getTrackPoints();
		
	}
	
	public interface IClickGesture {
		float getX();
		float getY();
	}

	/**
	 * Offsets are measured from the last move the listener accepted, or from DOWN for the first
	 * event, not from the start.
	 */
	public interface IMoveGesture {
		float getX();
		float getY();
		float getOffsetX();
		float getOffsetY();
	}

	public interface IZoomGesture {
		float getZoomFactor();
		/**
		 * 
		 * @return X value of the focus point
		 */
		float getFocusX();
		/**
		 * 
		 * @return Y value of the focus point
		 */
		float getFocusY();
	}

	/**
	 * The angle comes from the line between two pointers, measured against the slope stored at the
	 * last accepted event; it is not a running total.
	 */
	public interface IRotateGesture {
		/**
		 * 
		 * @return X value of the focus point
		 */
		float getFocusX();
		/**
		 * 
		 * @return Y value of the focus point
		 */
		float getFocusY();
		/**
		 * 
		 * @return angle in radians.
		 */
		double getRotateAngle();
		/**
		 * 
		 * @return angle in degrees.
		 */
		double getRotateAngleInDegree();
	}

	public interface IToolsFlipGesture {
		/**
		 * @return the flip angle in x-axis
		 */		
		float getFlipAngleX();
		/**
		 * @return the flip angle in y-axis
		 */		
		float getFlipAngleY();

		public enum FlipDirection{
			FLIP_HORIZONTAL,
			FLIP_VERTICAL,
			FLIP_UNKNOWN
		}
	}
	
	public interface IToolsRotateStraightenGesture {
		/**
		 * @return the rotate angle
		 */
		float getRotateAngle();
	}

	/**
	 * These accept every begin and reject every progress. Subclasses override only the callbacks
	 * they need.
	 */
	public static class SimpleOnClickGestureListener 
		extends SimpleOnGestureListener<IClickGesture> {}
	public static class SimpleOnMoveGestureListener 
		extends SimpleOnGestureListener<IMoveGesture> {}
	public static class SimpleOnZoomGestureListener 
		extends SimpleOnGestureListener<IZoomGesture> {}
	public static class SimpleOnRotateGestureListener 
		extends SimpleOnGestureListener<IRotateGesture> {}
	public static class SimpleOnTrackGestureListener 
		extends SimpleOnGestureListener<ITrackGesture> {}
	/**
	 * These only fix the type parameter of IGestureListener.
	 */
	public interface OnMoveGestureListener 
		extends IGestureListener<IMoveGesture> {}
	public interface OnToolsFlipGestureListener 
		extends IGestureListener<IToolsFlipGesture> {}
	public interface OnToolsRotateStraightenGestureListener 
		extends IGestureListener<IToolsRotateStraightenGesture> {}
}
