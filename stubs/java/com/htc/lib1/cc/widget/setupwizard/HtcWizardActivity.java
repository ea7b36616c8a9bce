// Stand-in for the HTC Common Controls library (lib1.cc.widget.setupwizard): a wizard screen with a list
// (android.R.id.list), a progress bar and a footer holding the back and next buttons.
package com.htc.lib1.cc.widget.setupwizard;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.HtcOverlapLayout;

public class HtcWizardActivity extends Activity {
    private ProgressBar mProgress;
    private Button mBack;
    private Button mNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HtcOverlapLayout overlap = new HtcOverlapLayout(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        mProgress = new ProgressBar(this);
        column.addView(mProgress);
        HtcListView list = new HtcListView(this);
        list.setId(android.R.id.list);
        column.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout footer = new LinearLayout(this);
        mBack = new Button(this);
        mNext = new Button(this);
        footer.addView(mBack, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        footer.addView(mNext, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        column.addView(footer);
        overlap.addView(column);
        setContentView(overlap);
    }

    public void setTitleText(String title) {
        setTitle(title);
    }

    public void hideProgress(boolean hide) {
        mProgress.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public void setNextBtnText(String text) {
        mNext.setText(text);
    }

    public void setBackBtnText(String text) {
        mBack.setText(text);
    }

    public void setNextBtnEnabled(boolean enabled) {
        mNext.setEnabled(enabled);
    }

    public void setBackBtnEnabled(boolean enabled) {
        mBack.setEnabled(enabled);
    }

    public void setNextBtnOnClickListener(View.OnClickListener listener) {
        mNext.setOnClickListener(listener);
    }

    public void setBackBtnOnClickListener(View.OnClickListener listener) {
        mBack.setOnClickListener(listener);
    }
}
