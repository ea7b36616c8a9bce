/*
 * Shares one JPEG uri by handing a list of intents to HtcShareActivity through
 * startActivityForResult. The uri is first converted with MediaManager.convertURI_MMPtoMP. A
 * message-sending intent leads the list only when PEUtils.isMMSSupported is true, and a plain
 * ACTION_SEND intent is always added. The method returns true once the share activity is started;
 * any exception is logged and gives false.
 */
package com.htc.photoenhancer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.htc.lib1.cc.app.HtcShareActivity;
import com.htc.lib1.mediamanager.MediaManager;

import java.util.ArrayList;

public class ShareViaManager {

    private static Activity mInnerActivity = null;
    private static boolean m_bExit = false;

    public static boolean launchShareActivity(final Activity activity, Uri uri, int requestCode) {
        ArrayList<Intent> intentList = new ArrayList<Intent>();
        boolean result = false;
        // The converted uri goes into both intents.
        Uri audioUri = MediaManager.convertURI_MMPtoMP(uri);

        String mimeType = "image/jpeg";

        if (PEUtils.isMMSSupported()) {
            intentList.add(createShareMessageIntent(mimeType, audioUri));
        }

        Log.i("ShareViaManager", "mimeType = " + mimeType + ", audioUri = " + audioUri);
        intentList.add(createShareIntent(mimeType, audioUri));
        try {
            // The list holds one or two intents; with two, toArray returns a new array of exactly
            // that size.
            final Intent[] intents = intentList.toArray(new Intent[1]);
            Intent intent = new Intent(activity, HtcShareActivity.class);
            intent.putExtra("EXTRA_INTENT_LIST", intents);
            intent.putExtra("EXTRA_THEME_CATEGORY", 3);

            HtcShareActivity.startActivityForResult(intent, requestCode, activity);
            result = true;
        } catch (Exception e) {
            Log.d("ShareViaManager","[launchShareActivity] get exception e" + e.getMessage());
        }

        return result;
    }

    /**
     * The stream travels as EXTRA_STREAM, while the message intent below sets it as data.
     */
    private static Intent createShareIntent(String mimeType, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        return intent;
    }

    private static Intent createShareMessageIntent(String mimeType, Uri uri) {
        Intent intent = new Intent("com.htc.intent.action.SEND_MSG");
        intent.setDataAndType(uri, mimeType);
        return intent;
    }
}
