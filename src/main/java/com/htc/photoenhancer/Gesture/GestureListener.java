package com.htc.photoenhancer.Gesture;

public class GestureListener {

	/**
	 * A detector calls begin once, then progress for each event, then end once. Progress and end
	 * follow only if begin returned true.
	 */
	public interface IGestureListener<DetectorInterface> {

		/**
		 * Invoke when gesture begins.
		 * @param gesture
		 * @return
		 * - true means the gesture can be started.
		 * - false means the gesture is not on target.
		 */
		boolean onGestureBegin(DetectorInterface gesture);
		
		/**
		 * Return true to accept the event as the new reference point. With false the old point is
		 * kept, so the next delta includes this one.
		 */
		boolean onGestureProgress(DetectorInterface gesture);

		void onGestureEnd(DetectorInterface gesture);
	}

	static class SimpleOnGestureListener<DetectorInterface> 
		implements IGestureListener<DetectorInterface> {
		@Override
		public boolean onGestureProgress(DetectorInterface gesture) {
			return false;
		}
		@Override
		public boolean onGestureBegin(DetectorInterface gesture) {
			return true;
		}
		@Override
		public void onGestureEnd(DetectorInterface gesture) {
		}
	}
}
