/*
 * Base activity for picker screens that share one preview player. onCreate builds a HighlightView
 * and wires it and the inner PreviewPlayerManager listener into a HighlightViewManager, then asks
 * subclasses for the content view, the picker and its listener. When the where-strings are ready,
 * it decides whether the current FragmentInput's project can be reused or must be reloaded. Reuse
 * calls the listener's onLoad directly; otherwise the player is locked and told to load. onLoad or
 * onError then dismisses the loading dialog, starts the picker on the current project and calls
 * the overridable success or error hook.
 */
package com.htc.videohighlights;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.htc.videohighlights.fragment.FragmentInput;
import com.htc.videohighlights.fragment.picker.BasePicker;
import com.htc.videohighlights.fragment.ui.dialog.MainLoading;
import com.htc.videohighlights.fragment.view.HighlightView;
import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.videohighlights.util.CommonUtils;
import com.htc.videohighlights.widget.HighlightActionBarExt;
import com.htc.zeroediting.R;
import com.htc.zeroediting.ZeroEditingPreviewPlayerInterfaceV2;
import com.htc.zeroediting.ZeroEditingPreviewPlayerInterfaceV3;
import com.htc.zeroediting.ZeroEditingPreviewPlayerListenerV2;
import com.htc.zeroediting.service.VideoEditorProject;
import com.htc.zeroediting.util.FileUtils;

import java.io.File;

public abstract class BasePickerActivity extends VideoHighlightBaseActivity {
    private final String LOG_TAG = BasePickerActivity.class.getSimpleName();

    protected BasePicker mBasePicker;

    protected HighlightActionBarExt mActionBarExt = null;

    protected ZeroEditingPreviewPlayerInterfaceV3 mPlayer = null;

    protected HighlightView mTextureView = null;

    /**
     * Constructed with null and configured in onCreate through initPlayer, setHighlightView and
     * setPreviewPlayerListener.
     */
    protected final HighlightViewManager mHLViewManager = new HighlightViewManager(null);

    /**
     * One listener instance receives the player's callbacks; onResumeAfterWhereStringReady also
     * calls its onLoad directly when the existing project can be reused.
     */
    protected final PreviewPlayerManager mPreviewPlayerManager = new PreviewPlayerManager();

    protected boolean mAutomotiveFlag = true;

    /**
     * Created at the end of onCreate and passed to every start2Pick call made by the listener.
     */
    protected BasePicker.PickerListener mPickerListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater localInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewGroup.LayoutParams TextureViewlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mTextureView = new HighlightView(this);
        mTextureView.setLayoutParams(TextureViewlp);

        mHLViewManager.initPlayer(this);
        mHLViewManager.setHighlightView(mTextureView);
        mHLViewManager.setPreviewPlayerListener(mPreviewPlayerManager);
        // Read after initPlayer; the player callbacks below fetch the player again through the
        // same static accessor rather than through this field.
        mPlayer = HighlightViewManager.getPlayer(this);

        mActionBarExt = new HighlightActionBarExt(this, getActionBar());
        mActionBarExt.updateTitleText(getTitle().toString());
        // The back/up action forwards a null view, so onBackUpClick implementations must not rely
        // on their argument.
        mActionBarExt.setBackUpOnClickListener(new HighlightActionBarExt.ActionBarBackupOnClickListener() {
            @Override
            public void onClick() {
                BasePickerActivity.this.onBackUpClick(null);
            }
        });

        // The content view is built before createBasePicker and createPickerListener run, so on
        // first creation subclass layout code sees both fields still null.
        View rootView = createContentView(localInflater, savedInstanceState);
        setContentView(rootView);

        // If a picker is already set, for instance by createContentView, it is stopped with
        // onStop(false) before being replaced.
        if (mBasePicker != null) {
            mBasePicker.onStop(false);
        }

        mBasePicker = createBasePicker();

        mPickerListener = createPickerListener();
    }

    protected abstract BasePicker createBasePicker();

    protected abstract BasePicker.PickerListener createPickerListener();

    protected abstract View createContentView(LayoutInflater inflater, Bundle savedInstanceState);

    protected abstract void onBackUpClick(View v);

    @Override
    public void onResume() {
        // The loading dialog is shown before resuming and is dismissed by onLoad, by onError or by
        // onPause.
        MainLoading.show(this);
        super.onResume();

    }

    @Override
    public void onResumeAfterWhereStringReady() {
        VideoEditorProject project = HighlightViewManager.getVideoProject();

        // Forced path: FragmentInput is rebuilt from the intent, the old project is invalidated
        // and the player is locked and reloaded.
        if (getIntent().getBooleanExtra("key_intent_content_picker_force_setcurrent", false)) {
            FragmentInput.setCurrent(this);
            if (project != null) {
                project.invalidate();
            }
            mHLViewManager.lockPlayer(this);
            String[] userSelectedUris = getIntent().getStringArrayExtra("key_intent_gc_first_select_uri");
            String createViewId = getIntent().getStringExtra("create_view_selected_id");
            // Preselected URIs are used only when a create-view id is present, the current event
            // id is "new_collaborator_event_from_gc" and the URI array is non-empty. Both extras
            // are then removed, so a later resume loads with null.
            if (createViewId != null && "new_collaborator_event_from_gc".equals(FragmentInput.getCurrent().getEventId()) && userSelectedUris != null && userSelectedUris.length > 0) {
                mHLViewManager.setPlayer(userSelectedUris);
                getIntent().removeExtra("key_intent_gc_first_select_uri");
                getIntent().removeExtra("create_view_selected_id");
            } else {
                mHLViewManager.setPlayer(null);
            }
        } else {

            // Hashes the current input's collection id before switching inputs, so it can be
            // compared with the new input's hash below.
            String eventFileName = FileUtils.hashStringBySHA512(FragmentInput.getCurrent().getCollectionID(), null);
            FragmentInput fInput = FragmentInput.getFragmentInput();

            FragmentInput.setCurrent(fInput, this);

            String newInputEventFileName = FileUtils.hashStringBySHA512(fInput.getCollectionID(), null);
            Log.d(LOG_TAG, " newInputEventFileName: " + newInputEventFileName + " eventFileName:" + eventFileName);
            File projectFile = null;

            if (project != null) {
                projectFile = new File(project.getPath());
            }

            // Reuse needs an existing project and equal, non-null hashes, and the project file
            // must be named by that hash. Example: if both collection ids hash to H and the
            // project path ends in a file named H, onLoad runs at once without reloading the
            // player.
            if (projectFile != null && eventFileName != null && eventFileName.equals(newInputEventFileName) && projectFile.getName().equals(eventFileName)) {
                mPreviewPlayerManager.onLoad();
            } else {
                // Only a changed hash rebuilds FragmentInput from the intent and invalidates the
                // project. Equal hashes with a differently named project file skip that step and
                // just reload the player.
                if (newInputEventFileName != null && !newInputEventFileName.equals(eventFileName)) {
                    Log.d(LOG_TAG, "FragmentInput need initial, load from intent: " + CommonUtils.parseIntentInfo(getIntent()));
                    FragmentInput.setCurrent(this);
                    if (project != null) {
                        project.invalidate();
                    }
                }
                mHLViewManager.lockPlayer(this);
                mHLViewManager.setPlayer(null);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mBasePicker != null) {
            // Stops the picker with true here, unlike the false used when replacing a picker in
            // onCreate.
            mBasePicker.onStop(true);
        }

        // Dismissed here as well, in case neither load callback arrived before the pause.
        MainLoading.dismiss();
        // Pairs with the lockPlayer calls made while resuming.
        mHLViewManager.unLockPlayer();
    }

    /**
     * Only onLoad and onError act; the other callbacks are empty and onCallback always returns 0.
     */
    class PreviewPlayerManager implements ZeroEditingPreviewPlayerListenerV2 {

        @Override
        public void onStart() {
        }

        @Override
        public void onLoad() {
            MainLoading.dismiss();
            if (mBasePicker != null) {
                // Starts picking with true on a successful load; onError passes false instead.
                mBasePicker.start2Pick(HighlightViewManager.getVideoProject(), mPickerListener, true);
            } else {
                Log.i(LOG_TAG, "mBasePicker was null");
            }

            onLoadProjectSuccess(HighlightViewManager.getPlayer(BasePickerActivity.this));
        }

        @Override
        public void onDurationFinished() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onError(int errorCode) {
            MainLoading.dismiss();
            // An error with a project still present starts the picker in its false mode. Without a
            // project a general-failure toast is shown, posted through runOnUiThread in case the
            // callback arrives off the UI thread.
            if (HighlightViewManager.getVideoProject() != null) {
                if (mBasePicker != null) {
                    mBasePicker.start2Pick(HighlightViewManager.getVideoProject(), mPickerListener, false);
                } else {
                    Log.i(LOG_TAG, "mBasePicker was null");
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BasePickerActivity.this, getApplicationContext().getString(R.string.general_failure), Toast.LENGTH_LONG).show();
                    }
                });
            }

            // The error hook runs in both branches, after the picker or the toast has been
            // handled.
            onLoadProjectError(HighlightViewManager.getPlayer(BasePickerActivity.this));
        }

        @Override
        public void onSetAspectRatio(int newAspectRatio) {

        }

        @Override
        public void onProgress(long musicProgress) {

        }

        @Override
        public void onMusicTime(long currentMusicTime, long totalMusicTime) {

        }

        @Override
        public int onCallback(int code, Bundle bundle) {
            return 0;
        }

    }

    /**
     * No-op hooks for subclasses. The parameter shadows the mPlayer field, so overrides receive
     * the player passed in by the listener.
     */
    public void onLoadProjectSuccess(ZeroEditingPreviewPlayerInterfaceV2 mPlayer) {
    }

    public void onLoadProjectError(ZeroEditingPreviewPlayerInterfaceV2 mPlayer) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHLViewManager != null) {
            // Releases the player set up by initPlayer in onCreate before the picker is destroyed.
            mHLViewManager.deInitPlayer(this);
        } else {
            Log.w(LOG_TAG, "mPlayer was null");
        }
        Log.i(LOG_TAG, "BasePickerActivity.onDestroy()");
        if (mBasePicker != null) {
            mBasePicker.onDestroy();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Skips Activity's default key handling except for back, and reports every other key as
        // unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mHLViewManager != null) {
            // Forwards every activity result to the shared player obtained through the static
            // accessor.
            HighlightViewManager.getPlayer(this).onActivityResult(requestCode, resultCode, data);
        } else {
            Log.w(LOG_TAG, "mPlayer is null");
        }
    }
}
