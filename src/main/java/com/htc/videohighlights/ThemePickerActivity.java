/*
 * Lets the user pick a visual theme for the current video project, previews each choice at once,
 * and then keeps or reverts it. Each single selection reaches setPreviewTheme through the listener
 * from createPickerListener. setPreviewTheme writes the theme onto the shared project from
 * HighlightViewManager and records it in the activity intent under KEY_INTENT_NEW_ZTHEME. The done
 * button compares that extra with the original theme in KEY_INTENT_ZTHEME and saves through the
 * player. Cancel, the back key and the up button all drop the new extra and put the original theme
 * back on the project.
 */
package com.htc.videohighlights;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.videohighlights.fragment.picker.BasePicker;
import com.htc.videohighlights.fragment.picker.ThemePicker;
import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.zeroediting.R;
import com.htc.zeroediting.service.VideoEditorProject;

import java.util.List;

public class ThemePickerActivity extends BasePickerActivity{
    static final String LOG_TAG = ThemePickerActivity.class.getSimpleName();
    /**
     * Extra holding the project's theme from when the picker opened; cancel restores the project
     * to it.
     */
    public static final String KEY_INTENT_ZTHEME = "key_intent_ztheme";
    /**
     * Extra written by setPreviewTheme with the latest previewed theme and removed by cancel, so
     * its presence tells the done handler that a choice was made.
     */
    public static final String KEY_INTENT_NEW_ZTHEME = "key_intent_new_ztheme";
    public static final int THEME_PICKER_ID = 1;

    private ViewGroup mContentView = null;
    private FrameLayout mVideoArea = null;
    private RelativeLayout mLoading = null;

    private boolean mIsResume = false;

    @SuppressWarnings("deprecation")
    private void initView() {
        // Both views must be found before updateVideoSize, which dereferences their layout params.
        mVideoArea =  (FrameLayout)mContentView.findViewById(R.id.theme_picker_preview_area);
        mLoading =  (RelativeLayout)mContentView.findViewById(R.id.loadingp);

        updateVideoSize();

        // The loading overlay starts visible; setPreviewTheme shows it again on each new pick.
        mLoading.setVisibility(View.VISIBLE);

        HtcFooter footer = (HtcFooter)mContentView.findViewById(R.id.theme_footer);
        if (footer != null) {
            footer.ReverseLandScapeSequence(true);
        }

        mContentView.findViewById(R.id.theme_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_OK is returned in every done case, on the same intent that carries both
                // theme extras back to the caller.
                setResult(RESULT_OK, getIntent());
                Intent i = getIntent();
                String origTheme = i.getStringExtra(KEY_INTENT_ZTHEME);
                String newTheme = i.getStringExtra(KEY_INTENT_NEW_ZTHEME);
                // Example: original "A" with no pick saves "A"; a last pick of "A" saves nothing,
                // since the preview already set "A" on the project; a pick of "B" saves "B".
                if (TextUtils.isEmpty(newTheme)) {
                    Log.d(LOG_TAG, "orig theme: " + origTheme + ", not select any theme case");
                    //save the original theme to the project
                    saveToProject(origTheme);
                } else if (origTheme != null && origTheme.equals(newTheme)) {
                    Log.d(LOG_TAG, "origTheme == new theme: " + origTheme + ", " + newTheme);
                } else {
                    Log.w(LOG_TAG, "new theme: " + newTheme + " origTheme: " + origTheme);
                    //save the new theme to the project
                    saveToProject(newTheme);
                }
                finish();
            }
        });

        mContentView.findViewById(R.id.theme_cancel_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    /**
     * Sets the theme on the shared project, invalidates the project and asks the player for this
     * context to persist it; only the done handler calls it.
     */
    private void saveToProject(String theme) {
        VideoEditorProject project = HighlightViewManager.getVideoProject();
        project.setZTheme(theme);
        project.invalidate();
        HighlightViewManager.getPlayer(this).saveProejctChanges(project);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the preview area heights for the new orientation.
        updateVideoSize();
    }

    /**
     * Writes a height of zero into the layout params of both the loading overlay and the preview
     * area in either orientation, then reassigns the params so layout runs again.
     */
    private void updateVideoSize() {
        Log.d(LOG_TAG, "updateVideoSize");
        android.view.ViewGroup.LayoutParams mLoadingParams =  mLoading.getLayoutParams();
        android.view.ViewGroup.LayoutParams mVideoViewParams =  mVideoArea.getLayoutParams();

        if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
            int videoHeight = 0;
            mLoadingParams.height = videoHeight;
            mVideoViewParams.height = videoHeight ; 

        } else {
            mLoadingParams.height = 0;
            mVideoViewParams.height = 0;
        }

        mLoading.setLayoutParams(mLoadingParams);
        mVideoArea.setLayoutParams(mVideoViewParams);

    }

    /**
     * Changes the in-memory project theme at once so the preview shows it, without saving. The
     * intent extra is what the done handler reads later, and cancel uses the original extra to
     * undo this change.
     */
    private void setPreviewTheme(String theme) {
        // set the theme for preview
        Log.d(LOG_TAG, "resetPreviewTheme " + theme);
        if (mLoading != null) {
            mLoading.setVisibility(View.VISIBLE);
        }
        HighlightViewManager.getVideoProject().setZTheme(theme);
        getIntent().putExtra(KEY_INTENT_NEW_ZTHEME, theme);
    }


    @Override
    public void onPause() {
        super.onPause();
        mIsResume = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsResume = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onBackUpClick(View v) {
        Log.d(LOG_TAG, "onBackUpClick");
        cancel();
    }

    /**
     * Reverts a preview. The new-theme extra is dropped so the caller sees only the original. The
     * project theme is reset because setPreviewTheme changed it in place. The result code is
     * RESULT_OK, as on done, so callers tell the two apart by the extras.
     */
    private void cancel() {
        Intent i = getIntent();
        i.removeExtra(KEY_INTENT_NEW_ZTHEME);
        setResult(RESULT_OK, i);
        HighlightViewManager.getVideoProject().setZTheme(i.getStringExtra(KEY_INTENT_ZTHEME));
        finish();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "createContentView");
        // Inflated without a parent; initView below depends on mContentView being set here.
        mContentView = (ViewGroup) inflater.inflate(R.layout.vh_theme_picker_layout, null);

        if (mActionBarExt != null) {
            mActionBarExt.updateTitleText(getApplicationContext().getString(R.string.select_theme));
        }

        initView();

        Intent i = getIntent();
        Log.d(LOG_TAG, "createContentView " + (i != null ?  i.getStringExtra(KEY_INTENT_ZTHEME): "null"));

        return mContentView;
    }

    @Override
    protected BasePicker createBasePicker(){
        // Passes mContentView and mPickerListener, so both must already be set up when this is
        // called.
        return new ThemePicker(this, getApplicationContext(), null, mContentView, THEME_PICKER_ID, mPickerListener);
    }

    @Override
    protected BasePicker.PickerListener createPickerListener(){

        return new BasePicker.PickerListener() {

            @Override
            public void onSingleItemSelect(String pickerType, String pick,
                    Object... userObjects) {
                Log.d(LOG_TAG, "onSingleItemSelect");
                // Each pick only previews; nothing is saved until done is pressed.
                setPreviewTheme(pick);

            }

            @Override
            public void onMultipleItemsSelect(String pickerType,
                    List<String> pickList, Object... userObjects) {

            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean r = false;
        switch (keyCode){
        // Back is consumed and handled like cancel, so the preview is reverted instead of being
        // left on the project.
        case KeyEvent.KEYCODE_BACK:
            cancel();
            r = true;
            break;
        default:
            r = super.onKeyDown(keyCode, event);
            break;
        }
        return r;
    }
}
