/*
 * Contract for an account sign-in provider: login starts the flow and reports through
 * OnAuthListener, the host forwards activity results to onActivityResult, and destroy releases
 * held references.
 */
package com.htc.exporter;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;

public interface IAccountExporter
{
	interface OnServiceAvailableListener
	{
		
	}

	interface OnAuthListener
	{
		void onLogin(Account account, String token);
		void onRequestPermission(Intent intent, int requestCode);
		void onError(Exception ex);
	}

	void login(Activity context, OnAuthListener listener);
	void onActivityResult(int requestCode, int resultCode, Intent data);
	void destroy();
}
