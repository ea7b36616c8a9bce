/*
 * Shows a confirmation dialog that asks whether to cancel a running export, then finishes the host
 * activity whatever the answer. onCreate finishes at once if the launching intent carries a true
 * "kill_myself" extra. onResume builds the dialog with strings from a separate package context.
 * Only the yes button sends a request to ApiService; no, cancel and pausing just dismiss. The
 * dialog field is shared by onResume, onPause and the three listeners, and each of them nulls it
 * after dismissing.
 */
package com.htc.videohighlights.fragment.export;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.videohighlights.fragment.remote.RemoteController;
import com.htc.videohighlights.widget.VHAlertDialog;
import com.htc.zeroediting.R;
import com.htc.zeroediting.util.ViewUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CancelExportFragment extends Fragment {


	public static final String LOG_TAG = "CancelExportFragment";
	protected static final Logger LOG = Logger
			.getLogger(CancelExportFragment.class.getName());

    @Override
	public void onCreate(Bundle savedInstanceState) {

		Log.d(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// When the "kill_myself" extra is missing it defaults to false, so a plain launch goes on
		// to show the dialog.
		Intent intent = getActivity().getIntent();
		if (intent != null) {
			boolean bKillMeSelf = intent.getBooleanExtra("kill_myself", false);
			if (bKillMeSelf) {
				getActivity().finish();
			}
		}
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// Falls back to the activity's inflater service in case the framework passes a null
		// inflater.
		if (inflater == null)
			inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with a null parent, so no container layout params are applied to the root view.
		View contentView = inflater.inflate(R.layout.vh_notification_activity_layout, null);


		// Locks the activity to the sensor variant of its current orientation. A landscape start
		// stays landscape and can flip 180 degrees, but it cannot rotate to portrait.
		Configuration c = getResources().getConfiguration();
		if (c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		return contentView;
	}

    @Override
	public void onResume() {

		Log.d(LOG_TAG, "onResume");
		super.onResume();

		try {
			// If this throws NameNotFoundException, no dialog is built and the error is only
			// logged. The activity then stays open until it is paused.
			Context packageContext = ViewUtils.createVideoHighlightContext(getActivity());


			VHAlertDialog.Builder builder = new VHAlertDialog.Builder(getActivity());

			builder.setTitle(packageContext.getString(R.string.export_dialog_export));
			builder.setMessage(packageContext.getString(R.string.export_dialog_export_cancel));

			builder.setOnCancelListener(mExportAlertCancelListner);
			builder.setNegativeButton(packageContext.getString(R.string.export_dialog_export_cancel_no),
					mExportAlertNegativeClickListner);

			// The "yes" choice sits on the neutral button and the "no" choice on the negative one.
			builder.setNeutralButton(packageContext.getString(R.string.export_dialog_export_cancel_yes),
					mExportAlertPostiveClickListner);

			// A new dialog is built on every resume; onPause has already dismissed and nulled the
			// previous one.
			mCancelExportAlertDialog = null;
			mCancelExportAlertDialog = builder.create();

			mCancelExportAlertDialog.setCanceledOnTouchOutside(false);
			// Media keys, as RemoteController classifies them, are consumed while the dialog is
			// up. Every other key returns false and gets default handling.
			mCancelExportAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
	
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (RemoteController.isMediaKeyCode(keyCode)) {
						return true;
					} else {
						return false;
					}
				}
			});
			mCancelExportAlertDialog.show();
			Log.d(LOG_TAG, "ExportZero show CancelExportAlertDialog");
		} catch (PackageManager.NameNotFoundException e) {
			LOG.log(Level.SEVERE, null, e);
		}
	}

    @Override
	public void onPause() {

		super.onPause();
		// The null check covers a resume that failed to build the dialog, and a listener that has
		// already dismissed and cleared it.
		if (mCancelExportAlertDialog != null) {
			mCancelExportAlertDialog.dismiss();
			mCancelExportAlertDialog = null;
		}
		// Pausing always ends the activity, so the dialog never survives going to the background.
		getActivity().finish();
	}

	/**
	 * Created in onResume and cleared by onPause or by any of the three listeners.
	 */
	private VHAlertDialog mCancelExportAlertDialog = null;

	
	private final DialogInterface.OnClickListener mExportAlertPostiveClickListner = 
			new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent service = new Intent();
					// An explicit intent that names the service class inside this activity's own
					// package.
					service.setAction("com.htc.zeroediting.service.ApiService");
					service.setClassName(getActivity(), "com.htc.zeroediting.service.ApiService");
					// operation code 5 asks the service to cancel the export
					service.putExtra("op", 5);
					getActivity().startService(service);
	
					// The field is nulled here so that the onPause triggered by finish() skips a
					// second dismiss.
					mCancelExportAlertDialog.dismiss();
					mCancelExportAlertDialog = null;
					getActivity().finish();
					return;
				}
			};
	

	

	private final DialogInterface.OnClickListener mExportAlertNegativeClickListner = 
			new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
	
					// Choosing "no" sends nothing to the service; only the dialog and the activity
					// go away.
					mCancelExportAlertDialog.dismiss();
					mCancelExportAlertDialog = null;
					getActivity().finish();
				}
			};
	

	private final DialogInterface.OnCancelListener mExportAlertCancelListner = 
			new DialogInterface.OnCancelListener() {
	
				@Override
				public void onCancel(DialogInterface dialog) {
	
					// Runs when the dialog is cancelled rather than answered, and behaves the same
					// as "no".
					mCancelExportAlertDialog.dismiss();
					mCancelExportAlertDialog = null;
					getActivity().finish();
				}
			};
	



}
