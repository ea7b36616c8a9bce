package com.htc.photoenhancer.Gesture.GestureInfo;

/**
 * Ordinals follow declaration order, so inserting or reordering constants changes ordinal() and
 * compareTo(). The setType log lines print these constant names, so renaming one changes the logs.
 */
public enum GestureType {
    /**
     * Signals that the gesture type currently is none 
     */	
	NONE,
	/**
     * Signals that the gesture type currently is up 
     */
	UP,
	/**
     * Signals that the gesture type currently is down 
     */	
	DOWN,
	/**
     * Signals that the gesture type currently is moving 
     */	
	MOVING,
	/**
     * Signals that the gesture type currently is panning to left 
     */		
	PAN_LEFT,
	/**
     * Signals that the gesture type currently is panning to right 
     */	
	PAN_RIGHT,
	/**
     * Signals that the gesture type currently is panning to up 
     */	
	PAN_UP,
	/**
     * Signals that the gesture type currently is panning to down 
     */	
	PAN_DOWN,
	/**
     * Signals that the gesture type currently is zooming 
     */	
	ZOOM,
	/**
     * Signals that the gesture type currently is long pressing 
     */	
	LONG_PRESS,
	/**
     * Signals that the gesture type currently is entering selection mode 
     */	
	SELECTION,
	/**
     * Signals that the gesture type currently is circling 
     */	
	CIRCLE ,
	/**
     * Signals that the gesture type currently is flipping 
     */	
	FLIP,	
	/**
     * Signals that the gesture type currently is clicking 
     */		
	CLICK,
	/**
     * Signals that the gesture type currently is unknown 
     */	
	UNKNOW,
}
