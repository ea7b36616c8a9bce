/*
 * A settings entry that, when tapped, skips the normal DialogPreference dialog and instead builds
 * and shows an about dialog with a fixed app name, a revision label and the mContent text as its
 * description.
 */
package com.htc.album;

import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.htc.widget.AboutDialog;

public class AboutBoxPreference extends DialogPreference {

    private CharSequence mContent = ("The Open Handset Alliance,a group of more than 30" + "technology and mobile companies,developed Android: the first complete, open," + "and free mobile platform.To help developers get started"
            + "developing new applications,we're offering the Android Software" + "Development Kit.");

    public AboutBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void showDialog(Bundle state) {
        // Overriding showDialog means the superclass layout and buttons never appear, and the
        // state bundle is not used.
        new AboutDialog.Builder(getContext()).setAppName("HTC Camera").setAppVersion("Revision 0.98").setAppDescription(mContent).create().show();
    }
}
