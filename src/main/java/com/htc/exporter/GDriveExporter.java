/*
 * Signs a user into Google Drive. login picks the Google account, directly when the device has
 * exactly one and otherwise through the account-chooser activity. A background thread then checks
 * or creates the "Duo Effects Gallery" root folder, stores its id per account, and reports to the
 * auth listener. When Drive needs consent, the thread opens the consent screen and
 * onActivityResult finishes the flow, so the host activity must forward its results there. The
 * activity is held weakly; the listener and account name are shared by login, the worker thread
 * and onActivityResult, and destroy clears the activity and listener.
 */
package com.htc.exporter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.htc.duoexporter.publisher.GDriveItemPublisher;
import com.htc.duoexporter.publisher.IItemPublisher;
import com.htc.duoexporter.util.Settings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GDriveExporter implements IAccountExporter {
	// Request codes for the account picker and the Drive authorization screen
	private static final int REQUEST_ACCOUNT_PICKER = 8193;
	private static final int REQUEST_AUTHORIZATION_FOR_DRIVE = 8194;

	/**
	 * Held weakly so this object does not keep the activity alive; read through getContext, which
	 * yields null after destroy or garbage collection.
	 */
	private WeakReference<Activity> mWeakRefContext = null;
	private OnAuthListener mAuthListener = null;
	/**
	 * Set by login or the picker result and read again when the consent result arrives, to report
	 * the matching Account.
	 */
	private String mAccountName = null;
	private OnServiceAvailableListener mServiceAvailableListener = null;
	
	public GDriveExporter () {
		Log("GDriveExporter created");
	}
	
	@Override
	public void destroy() {
		mWeakRefContext = null;
		mAuthListener = null;
	}
	
	@Override
	public void login(Activity context, OnAuthListener listener) {
		Log("Login called " + context);
		if (context == null || context.isFinishing()) {
			Log("Error activity invalid do nothing for login");
			return;
		}
		mWeakRefContext = new WeakReference<Activity>(context);
		mAuthListener = listener;
		
		Account[] accounts = getGoogleAccounts(getContext());
		if (accounts.length == 1) {
			//one account do not require user to choose account
			mAccountName = accounts[0].name;
			checkAccount(mAccountName);
		} else {
			GoogleAccountCredential credential = getGoogleCredential(getContext());
			if (credential == null) {
				if (mAuthListener != null) {
					mAuthListener.onError(new Exception("failed to get google credential"));
				}
			} else {
				context.startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results arriving after the activity is gone or finishing are dropped and the listener is
		// not called.
		if (getContext() == null || getContext().isFinishing()) return;
		
		if (requestCode == REQUEST_ACCOUNT_PICKER) {
			if (resultCode == Activity.RESULT_OK) {
				// The picker returns only a name; it is matched against the device's accounts, and
				// an unknown name is reported as an error.
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				mAccountName = accountName;
				Account account = findAccount(accountName);
				if (mAuthListener != null) {
					if (account != null) {
						checkAccount(account.name);
					} else {
						mAuthListener.onError(new Exception("failed to authenticate"));
					}
				} else {
					Log("Error: null listenr, do nothing for on activity result");
				}
			} else {
				if (mAuthListener != null) {
					mAuthListener.onError(new Exception("failed to choose account"));
				}
			}
		} else if (requestCode == REQUEST_AUTHORIZATION_FOR_DRIVE) {
			if (resultCode == Activity.RESULT_OK && data!=null && data.getExtras()!=null 
					) {
				// The token argument is always an empty string here; the caller gets only the
				// Account.
				mAuthListener.onLogin(findAccount(mAccountName), "");
			} else {
				Log.e("GDriveExpoter","failed to authorize account for cloud share");
				mAuthListener.onError(new Exception("failed to authorize account for cloud share"));
			}
		} else {
			Log("Unknow requestCode " + requestCode);
		}
	}

	/**
	 * Linear scan of the device's Google accounts for an exact name match; returns null when
	 * nothing matches or the list is null.
	 */
	private Account findAccount(String accountName) {
		GoogleAccountCredential credential =  getGoogleCredential(getContext());
		Account[] accounts = credential.getAllAccounts();
		if (accounts != null) {
		    for (Account iter : accounts) {
		        if (iter.name.compareTo(accountName) == 0) return iter;
		    }
		    return null;
		} else {
		    return null;
		}
	}
	
	private Activity getContext() {
		return mWeakRefContext != null ? mWeakRefContext.get() : null;
	}

	/**
	 * Every credential built here requests the full Drive scope.
	 */
	private GoogleAccountCredential getGoogleCredential(Context context) {
		ArrayList<String> scopes = new ArrayList<String>();
		scopes.add("https://www.googleapis.com/auth/drive");
		return GoogleAccountCredential.usingOAuth2(context, scopes);
	}
	
	private Account[] getGoogleAccounts(Context context) {
		GoogleAccountCredential credential = getGoogleCredential(context);
		Account[] accounts = credential.getAllAccounts();
		return accounts;
	}
	
	/**
	 * A null name is logged and dropped, so the listener is not told.
	 */
	private void checkAccount(String accountName) {
		if (accountName == null) {
			Log.e("GDriveExpoter", "null google account, failed to continue ... ");
			return;
		}		
		tryGoogleAPI(accountName);
	}
	
	/**
	 * Runs the folder check on a new thread. Only the consent launch is posted to the UI thread;
	 * the failure and success branches call the listener directly on this worker thread.
	 */
	private void tryGoogleAPI(final String accountName) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				final Activity activity = getContext();
				if (activity == null) return;
				// The stored folder id for this account is passed to the publisher. When no id was
				// stored, or the publisher returns a different id in mOther, the returned id is
				// saved for next time.
				String rootFolderId = Settings.getRootFolderId(activity, accountName);
				final GDriveItemPublisher.PermissionState ps = GDriveItemPublisher.getOrCreateFolder(activity, accountName, rootFolderId, "Duo Effects Gallery");
				if ((rootFolderId == null) ||(ps != null && ps.mOther != null && !rootFolderId.equals(ps.mOther))) {
					Settings.putRootFolderId(activity, accountName, (String) ps.mOther);
				} 
				// destroy() during the Drive check leaves no one to report to.
				final OnAuthListener listener = mAuthListener;
				if (listener == null) return;
				// This state carries a UserRecoverableAuthIOException whose intent opens the
				// consent screen; its result comes back as REQUEST_AUTHORIZATION_FOR_DRIVE.
				if (ps.mState == IItemPublisher.PermissionState.State.NeedRequestPermission) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								activity.startActivityForResult(((UserRecoverableAuthIOException)(ps.mException)).getIntent(), REQUEST_AUTHORIZATION_FOR_DRIVE);
							} catch (ActivityNotFoundException ex) {
								Log.e("GDriveExpoter", "failed to start activty for authentication "  +ex.getMessage());
								listener.onError(new Exception("failed to authorize"));
							}
						}						
					});
				} else if (ps.mState == IItemPublisher.PermissionState.State.Fail) {
					Log.e("GDriveExpoter", "fail to check permission");
					listener.onError(new Exception("failed to authorize"));
				} else {
					// Any state other than NeedRequestPermission or Fail counts as success.
					listener.onLogin(findAccount(accountName), "");
				}
			}
			
		});
		t.start();
	}
	
	/**
	 * Single-String Log(...) calls resolve to this method, while Log.e and Log.i still refer to
	 * android.util.Log.
	 */
	private void Log(String string) {
		Log.i("GDriveExpoter", string);
	}
}
