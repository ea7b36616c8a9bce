/*
 * Starts a media scan of the saved file as a JPEG; the scan's completion finishes the activity.
 */
package com.htc.photoenhancer.effect3d;

class OnSaveCompletedRunnable implements Runnable {
	final EffectHandler handler;
	private String mSavePath;

	public OnSaveCompletedRunnable(EffectHandler parent,
			String savePath) {
		handler = parent;
		mSavePath = savePath;
	}

	@Override
	public void run() {
		handler.activity.scanFile(mSavePath, "image/jpeg");
	}
}
