/*
 * Shows the given string resource as a long toast.
 */
package com.htc.photoenhancer.effect3d;

import android.widget.Toast;

class ShowToastRunnable implements Runnable {
	final EffectHandler handler;

	private int mStringResId;

	public ShowToastRunnable(EffectHandler parent,
			int stringResId) {
		handler = parent;
		mStringResId = stringResId;
	}

	@Override
	public void run() {
		Toast.makeText(handler.activity, mStringResId, Toast.LENGTH_LONG).show();
	}
}
