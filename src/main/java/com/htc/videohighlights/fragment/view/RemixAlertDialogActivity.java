/*
 * Activity that shows a confirmation dialog with a checkbox and returns the user's choice as its
 * result. onCreate reads the saved flag from the default SharedPreferences. onResume builds and
 * shows the dialog with the checkbox preset from that flag, and onCheckedChanged keeps the flag in
 * step. OK sets RESULT_OK and writes the checkbox state to VHWrapSettings under a different key,
 * Cancel sets RESULT_CANCELED, and a back-out cancel finishes without setting a result.
 */
package com.htc.videohighlights.fragment.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.htc.videohighlights.VideoHighlightBaseActivity;
import com.htc.videohighlights.resources.R;
import com.htc.videohighlights.widget.VHAlertDialog;
import com.htc.videohighlights.widget.VHCheckBox;

public class RemixAlertDialogActivity extends VideoHighlightBaseActivity implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, VHCheckBox.OnCheckedChangeListener {

	private VHCheckBox checkbox;
    private VHAlertDialog.Builder mDialogBuilder;
    SharedPreferences  mSharedPreference;
    
    private boolean m_bDontAskAgain = false;
    private VHAlertDialog mDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("");
		mDialogBuilder = new VHAlertDialog.Builder(this);
	    mSharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
     	// Falls back to false when the key is absent, because the field starts false.
     	m_bDontAskAgain = mSharedPreference.getBoolean("RemixAlertDialogActivity", m_bDontAskAgain);
	}
	@Override
	public void onResume() {
		super.onResume();
		mDialogBuilder.setTitle(R.string.remix_alert_title);
		mDialogBuilder.setMessage(R.string.remix_alert_msg);
        mDialogBuilder.setPositiveButton(android.R.string.ok, this);
        mDialogBuilder.setNegativeButton(android.R.string.cancel, this);


		mDialogBuilder.setOnCancelListener(this);
		LayoutInflater inflater = this.getLayoutInflater();
        View scrollView = inflater.inflate(R.layout.vh_remix_alert, null);
        
        checkbox = (VHCheckBox)scrollView.findViewById(R.id.checkbox);
        checkbox.setOnCheckedChangeListener(this);
        checkbox.setChecked(m_bDontAskAgain);
        TextView textView =(TextView)scrollView.findViewById(R.id.text);
        textView.setText(R.string.remix_alert_option);
        mDialogBuilder.setView(scrollView);
        // onResume can run many times, so the previous dialog is dismissed before a new one is
        // created, leaving only one on screen.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = mDialogBuilder.create();
        mDialog.show();
	}
	
	/**
	 * Back or an outside touch finishes without setResult, so the caller gets the Activity
	 * default, RESULT_CANCELED.
	 */
	public void onCancel(DialogInterface dialog) {
        finish();
    }
	
	@Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
        	this.setResult(Activity.RESULT_OK);
        	 // Stores the checkbox state read at this moment, not m_bDontAskAgain, although
        	 // onCheckedChanged keeps the two equal.
        	 com.htc.videohighlight.wrap.provider.VHWrapSettings.System.putBoolean(getContentResolver(), "com.htc.zeroediting.REMIX_DISPLAY", checkbox.isChecked());
        	Log.d("RemixAlertDialogActivity", "remix m_bDontAskAgain =  "+  m_bDontAskAgain +"isChecked : " + checkbox.isChecked());

			finish();
        } else if(which == DialogInterface.BUTTON_NEGATIVE) {
        	setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }
	@Override
	public void onCheckedChanged(VHCheckBox checkBox, boolean isChecked) {
		// Tracks the checkbox so the logged flag matches it when OK is pressed.
		m_bDontAskAgain = isChecked;
	}
}
