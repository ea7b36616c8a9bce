/*
 * Shows a progress dialog that cannot be cancelled, with its message taken from a string resource
 * id. newInstance stores the id in the fragment arguments, and onCreateDialog reads it back to
 * build the dialog.
 */
package com.htc.album.mapview.locationtab;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.htc.album.mapview.util.Logger;
import com.htc.lib1.cc.app.HtcProgressDialog;

public class HtcProgressDialogFragment extends DialogFragment {
    private final static String TAG = HtcProgressDialogFragment.class.getSimpleName();

    public static HtcProgressDialogFragment newInstance(int messageResId) {
        HtcProgressDialogFragment progressDialog = new HtcProgressDialogFragment();

        // The id is kept in the arguments rather than in a field, so it survives when the system
        // recreates the fragment.
        Bundle arg = new Bundle();
        arg.putInt("message_res_id", messageResId);
        progressDialog.setArguments(arg);

        return progressDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.logD(TAG, ">>>>onCreateDialog");
        int messageResId = getArguments().getInt("message_res_id");

        // Back presses and outside touches will not dismiss the dialog, so its owner must dismiss
        // it.
        setCancelable(false);

        HtcProgressDialog progressDialog = new HtcProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getString(messageResId));
        progressDialog.setTitle("");
        progressDialog.setIndeterminate(false);

        return progressDialog;
    }
}
