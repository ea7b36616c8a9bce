/*
 * Logs in through the share publisher's permission check and turns its answer into one listener
 * call: an account with its token, a permission request, an error, or a login with no account.
 * When the user answers the request, onActivityResult runs the check again. destroy drops the
 * activity and listener, so later results are ignored.
 */
package com.htc.exporter;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;

import com.htc.duoexporter.publisher.HtcShareItemPublisher;
import com.htc.duoexporter.publisher.IItemPublisher;

/**
 * Signs in with the HTC account ("com.htc.cs") through the share publisher's permission check.
 */
public class HTCAccountExporter implements IAccountExporter {
	private static final int REQUEST_PERMISSION = 2001;
	private static final String ACCOUNT_TYPE = "com.htc.cs";

	private Activity mActivity = null;
	private OnAuthListener mAuthListener = null;

	@Override
	public void login(Activity context, OnAuthListener listener) {
		mActivity = context;
		mAuthListener = listener;
		HtcShareItemPublisher.checkPermission(context, null, new HtcShareItemPublisher.ICheckPermissionCallback() {
			@Override
			public void checkPermissionResult(HtcShareItemPublisher.PermissionState ps) {
				// The field is read when the result arrives, not captured at the call, so a result
				// that comes after destroy() goes nowhere.
				OnAuthListener authListener = mAuthListener;
				if (authListener == null) {
					return;
				}
				if (ps.mState == IItemPublisher.PermissionState.State.OK) {
					authListener.onLogin(new Account(ps.mName, ACCOUNT_TYPE), ps.mToken);
				} else if (ps.mState == IItemPublisher.PermissionState.State.NeedRequestPermission) {
					authListener.onRequestPermission(ps.mIntent, REQUEST_PERMISSION);
				} else if (ps.mException != null) {
					authListener.onError(ps.mException);
				} else {
					authListener.onLogin(null, null);
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PERMISSION || mAuthListener == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			// The user granted access, so the whole check runs again to fetch the name and token.
			login(mActivity, mAuthListener);
		} else {
			mAuthListener.onLogin(null, null);
		}
	}

	@Override
	public void destroy() {
		mActivity = null;
		mAuthListener = null;
	}
}
