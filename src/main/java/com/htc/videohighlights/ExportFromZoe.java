/*
 * Runs a single export with no visible window, driven entirely by intent extras. onCreate checks
 * for an export bundle and a file path, finishing if either is missing. It then merges the bundle
 * into its own intent, registers with FragmentInput, starts the player and attaches a listener
 * whose onLoad starts exportFromZoe with the path and the optional messenger. onResume locks the
 * player and builds the ExportUtils that onLoad uses. onPause may cancel the export, unlocks the
 * player and finishes, and onDestroy releases the player.
 */
package com.htc.videohighlights;

import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.htc.videohighlights.fragment.FragmentInput;
import com.htc.videohighlights.fragment.export.ExportContext;
import com.htc.videohighlights.fragment.export.ExportUtils;
import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.zeroediting.ZeroEditingPreviewPlayerListenerV2;
import com.htc.zeroediting.ZeroParams;

public class ExportFromZoe extends VideoHighlightBaseActivity {

    private final static String TAG = ExportFromZoe.class.getSimpleName();
    //+ Data
    private final HighlightViewManager mHLViewManager = new HighlightViewManager(null);
    /**
     * Rebuilt on every onResume; null until the first resume.
     */
    private ExportUtils  mExportUtils;
    //- Data

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, hence before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setBackgroundColor(getResources().getColor(android.R.color.transparent));

        Intent intent = getIntent();
        if (intent == null) {
            Log.w(TAG, "intent is null");
            finish();
            return;
        }

        Bundle exportBundle = intent.getParcelableExtra("export_bundle");
        final String filePath = intent.getStringExtra("file_path");
        final Messenger exportMessenger = intent.getParcelableExtra("export_messenger");
        if (exportBundle == null) {
            Log.w(TAG, "exportBundle is null");
            finish();
            return;
        }
        if (TextUtils.isEmpty(filePath)) {
            Log.w(TAG, "filePath is null");
            finish();
            return;
        }
        // A missing messenger is only logged; the export still runs and is handed a null
        // messenger.
        if (exportMessenger == null) {
            Log.w(TAG, "exportMessenger is null");
        }

        // Copies the export bundle's keys into this activity's own intent, overwriting any
        // same-named extras.
        intent.putExtras(exportBundle);

        FragmentInput.setCurrent(this);

        //+ HighlightViewManager
        mHLViewManager.initPlayer(this);
        //- HighlightViewManager

        // Starts the export once the player has loaded
        final ZeroEditingPreviewPlayerListenerV2 listener = new ZeroEditingPreviewPlayerListenerV2() {
            @Override
            public void onStop() {
            }
            @Override
            public void onStart() {
            }
            @Override
            public void onSetAspectRatio(int ratio) {
            }
            @Override
            public void onProgress(long progress) {
            }
            @Override
            public void onMusicTime(long start, long end) {
            }
            // The only callback with behaviour: the export starts once the player reports it has
            // loaded.
            @Override
            public void onLoad() {
                Log.d(TAG, "onLoad");
                mExportUtils.exportFromZoe(filePath, exportMessenger);
            }
            @Override
            public int  onCallback(int type, Bundle parameter){
                // Returns 0 for every callback type.
                return 0;
            }
            @Override
            public void onError(int error) {
            }
            @Override
            public void onDurationFinished() {
            }
        };

        mHLViewManager.setPreviewPlayerListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume locks the player, clears the current player and builds a fresh ExportUtils
        // bound to this instance.
        mHLViewManager.lockPlayer(this);
        mHLViewManager.setPlayer(null);
        initExportUtils();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The export is cancelled on pause only when ZeroParams enables it; otherwise it is left
        // running.
        if(ZeroParams.CANCEL_EXPORT_ON_PAUSE){
            mHLViewManager.cancelForegroundExportVideoHighlight(this, null);
        }
        mHLViewManager.unLockPlayer();
        //+ Activity life cycle
        finish();
        //- Activity life cycle
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //+ HighlightViewManager
        mHLViewManager.deInitPlayer(this);
        //- HighlightViewManager
    }

    private void initExportUtils(){
        // hashCode ties the export context to this activity instance. The last argument is the
        // inverse of ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME.
        ExportContext mExportContext = new ExportContext(this, getApplicationContext(), mHLViewManager, hashCode(), 0,
                (!ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME));
        mExportUtils = new ExportUtils(mExportContext);
    }
}
