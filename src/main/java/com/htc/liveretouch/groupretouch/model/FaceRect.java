/*
 * Holds a face rectangle plus a flag marking the face as fake, which defaults to false; the
 * rectangle is stored by reference.
 */
package com.htc.liveretouch.groupretouch.model;

import android.graphics.Rect;

public class FaceRect {

	private Rect mRect;
	private boolean mIsFake = false;

	public FaceRect(Rect rect){
		setRect(rect);
	}
	
	public FaceRect(Rect rect, boolean isFake){
		setRect(rect);
		setFake(isFake);
	}
	
	public Rect getRect() {
		return mRect;
	}
	public void setRect(Rect rect) {
		this.mRect = rect;
	}
	public boolean isFake() {
		return mIsFake;
	}
	public void setFake(boolean isFake) {
		this.mIsFake = isFake;
	}
}
