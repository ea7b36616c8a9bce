/*
 * Dismisses the activity's progress dialog when EffectHandler's delayed message runs.
 */
package com.htc.photoenhancer.effect3d;

 class hideProgressingRunnable implements Runnable {

	final EffectHandler handler;
	 hideProgressingRunnable(EffectHandler parent) {
		 handler = parent;
	}

	@Override
	public void run() {
		handler.activity.hideProgressingDialog();
	}
}
