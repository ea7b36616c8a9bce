package com.htc.photoenhancer.utility;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.photoenhancer.R;

import java.io.Serializable;

/** Shows the editor's dialogs as dialog fragments, one per tag. */
public class DialogUtils {
    private static final String PROGRESS_TAG = "progress_dialog";

    /** Builds the dialog each time its fragment needs one. */
    public interface OnCreateDialogListener extends Serializable {
        Dialog onCreateDialog(Activity owner);
    }

    public static class EnhancerDialogFragment extends DialogFragment {
        private OnCreateDialogListener mCreator;
        private DialogInterface.OnCancelListener mOnCancel;
        private DialogInterface.OnDismissListener mOnDismiss;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (mCreator == null) {
                // Re-created by the system without its creator: nothing to show.
                setShowsDialog(false);
                dismissAllowingStateLoss();
                return super.onCreateDialog(savedInstanceState);
            }
            return mCreator.onCreateDialog(getActivity());
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (mOnCancel != null) mOnCancel.onCancel(dialog);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (mOnDismiss != null) mOnDismiss.onDismiss(dialog);
        }
    }

    public static void showDialog(FragmentManager fm, OnCreateDialogListener creator, String tag, boolean cancelable,
            DialogInterface.OnCancelListener onCancel, DialogInterface.OnDismissListener onDismiss) {
        if (fm == null || isDialogShowing(fm, tag)) return;
        EnhancerDialogFragment f = new EnhancerDialogFragment();
        f.mCreator = creator;
        f.mOnCancel = onCancel;
        f.mOnDismiss = onDismiss;
        f.setCancelable(cancelable);
        try {
            // Only this add runs now, so the next show or dismiss finds the tag.
            fm.beginTransaction().add(f, tag).commitNowAllowingStateLoss();
        } catch (IllegalStateException e) {
            // Inside a transaction run (a fragment's lifecycle call): that run adds it.
            fm.beginTransaction().add(f, tag).commitAllowingStateLoss();
        }
    }

    public static boolean isDialogShowing(FragmentManager fm, String tag) {
        return fm != null && fm.findFragmentByTag(tag) != null;
    }

    public static void dismissDialog(FragmentManager fm, String tag) {
        if (fm == null) return;
        Fragment f = fm.findFragmentByTag(tag);
        if (f instanceof DialogFragment) ((DialogFragment) f).dismissAllowingStateLoss();
    }

    /** A "please wait" dialog under one fixed tag; showing it twice keeps one. */
    public static void showProgressDialog(FragmentManager fm, boolean cancelable) {
        showDialog(fm, new OnCreateDialogListener() {
            @Override
            public Dialog onCreateDialog(Activity owner) {
                HtcProgressDialog d = new HtcProgressDialog(owner);
                d.setIndeterminate(true);
                d.setMessage(owner.getString(R.string.enhancer_comm_va_wait));
                return d;
            }
        }, PROGRESS_TAG, cancelable, null, null);
    }

    public static void dismissProgressDialog(FragmentManager fm) {
        dismissDialog(fm, PROGRESS_TAG);
    }
}
