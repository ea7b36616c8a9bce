// Stand-in for the HTC platform library lib1.cc.app: the share sheet.
package com.htc.lib1.cc.app;

import android.app.Activity;
import android.content.Intent;

public class HtcShareActivity extends Activity {
    /** Opens the system chooser for the share intent, as the HTC share sheet would. */
    public static void startActivityForResult(Intent intent, int requestCode, Activity activity) {
        Intent target = new Intent(intent);
        target.setComponent(null);
        activity.startActivityForResult(Intent.createChooser(target, null), requestCode);
    }
}
