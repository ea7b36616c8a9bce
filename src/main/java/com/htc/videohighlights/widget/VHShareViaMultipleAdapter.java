/*
 * Subclasses the library share-via adapter without adding behavior. One constructor takes parallel
 * intent, label and class-name lists; the other takes only intents. Both forward to the
 * superclass.
 */
package com.htc.videohighlights.widget;

import android.content.Context;
import android.content.Intent;

import com.htc.lib1.cc.widget.HtcShareViaMultipleAdapter;

import java.util.List;

public class VHShareViaMultipleAdapter extends HtcShareViaMultipleAdapter {
    public VHShareViaMultipleAdapter(List<Intent> mSendIntentList, List<String> mLabelList, List<String> mClassNameList, Context context) {
        super(mSendIntentList, mLabelList, mClassNameList, context);
    }

    public VHShareViaMultipleAdapter(List<Intent> intentList, Context context) {
        super(intentList, context);
    }
}
