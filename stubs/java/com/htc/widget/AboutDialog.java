// Stand-in for the HTC platform widget library (com.htc.widget): the "about" dialog of an app (name, version, description).
package com.htc.widget;

import android.app.AlertDialog;
import android.content.Context;

public class AboutDialog extends AlertDialog {
    protected AboutDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mAppName;
        private CharSequence mAppVersion;
        private CharSequence mDescription;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setAppName(CharSequence name) { mAppName = name; return this; }
        public Builder setAppVersion(CharSequence version) { mAppVersion = version; return this; }
        public Builder setAppDescription(CharSequence description) { mDescription = description; return this; }

        public AboutDialog create() {
            AboutDialog dialog = new AboutDialog(mContext);
            dialog.setTitle(mAppName);
            StringBuilder message = new StringBuilder();
            if (mAppVersion != null) message.append(mAppVersion).append("\n\n");
            if (mDescription != null) message.append(mDescription);
            dialog.setMessage(message);
            return dialog;
        }
    }
}
