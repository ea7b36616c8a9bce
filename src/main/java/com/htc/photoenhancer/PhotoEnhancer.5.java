package com.htc.photoenhancer;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcCompoundButton;
import com.htc.lib1.settings.provider.HtcWrapSettings;
import com.htc.photoenhancer.Effect.EffectController;
import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.cutpaste.JointCaptureActivity;
import com.htc.photoenhancer.cutpaste.PasteActivity;
import com.htc.photoenhancer.effect3d.Effect3DActivity;
import com.htc.photoenhancer.gif.control.FrameController;
import com.htc.photoenhancer.imagefile.BurstImageFileHelper;
import com.htc.photoenhancer.imagefile.ImageFile;
import com.htc.photoenhancer.imagefile.NewZoeImageFile;
import com.htc.photoenhancer.imagefile.NewZoeImageFileHelper;
import com.htc.photoenhancer.refocus.RefocusActivity;
import com.htc.photoenhancer.utility.PresetStore;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class PhotoEnhancer extends BaseActivity  {

    private static final String TAG = PhotoEnhancer.class.getName();

    private BroadcastReceiver mGifReceiver;

    private BroadcastReceiver mSDCardStatusReceiver = null;

    private EffectController mEffectController = null;

    private BasicTwoWayGalleryAdapter mEffectsAdapter = null;

    private Toast mNAToast = null;

    // Key of the dual lens controller handed to the sub activities
    private String mDualLenControllerKey = UUID.randomUUID().toString();

    /**
     * Stays 0 until tickEditorTimestamp() runs. Every applyEffect call passes the current value.
     */
    private long mEditorTimestamp = 0;

    private PresetStore mPresetStore = new PresetStore();

    private ImageFile mImageFile = null;

    private NewZoeImageFileHelper mNewZoeImageFileHelper = null;

    private BurstImageFileHelper mBurstImageFileHelper = null;

    private HtcCompoundButton.OnCheckedChangeListener mCutPasteCheckBoxListener = new HtcCompoundButton.OnCheckedChangeListener(){

        @Override
        public void onCheckedChanged(HtcCompoundButton compoundButton, boolean b) {
            mShowCutPasteDialog = !b;   // Checkbox means "don't show me this again"
        }
    };

    /**
     * Updates the MediaStore row only if the query returns a row with both columns. An empty
     * cursor or a missing column leaves the row unchanged.
     */
    private void updateWidthHeightDB(final int width, final int height) {

        /* This function updates WIDTH and HEIGHT of the image in MediaStore */

        ContentResolver cr = getContentResolver();
        if (null == cr) {
            Log.d(TAG, "updateWidthHeightDB()" + " null == cr");
        } else {
            Cursor c = null;
            try {
                c = cr.query(mImageFile.getUri(),
                        new String[] { MediaStore.Images.Media.WIDTH,
                                MediaStore.Images.Media.HEIGHT }, null, null,
                        null);
                if (c != null && c.moveToFirst()) {
                    Log.d(TAG, "updateWidthHeightDB()" + " WIDTH = " + width
                            + " HEIGHT = " + height);
                    int dbW = c.getColumnIndex(MediaStore.Images.Media.WIDTH);
                    int dbH = c.getColumnIndex(MediaStore.Images.Media.HEIGHT);
                    if (dbW >= 0 && dbH >= 0) {
                        ContentValues values = new ContentValues(2);
                        values.put(MediaStore.Images.Media.WIDTH, width);
                        values.put(MediaStore.Images.Media.HEIGHT, height);
                        cr.update(mImageFile.getUri(), values, null, null);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "updateWidthHeightDB()" + " e = " + e);
            } finally {
                try {
                    if (c != null) {
                        c.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void getBurstZoeImageArray() {

        // identify() and the preset reload run off the UI thread. The adapter refresh is posted
        // back through the handler because the adapter must be touched on the UI thread.
        Thread burstThread = new Thread() {
            public void run() {
                if (mBurstImageFileHelper != null &&
                        mBurstImageFileHelper.identify(PhotoEnhancer.this)) {
                    // The preset at index 3 is enabled only when the image is identified as a
                    // burst. It is disabled in every other case, including a null helper.
                    mPresetStore.setEffectPresetEnabled(3, true);
                    mPresetStore.loadEffectGroupPreset(PhotoEnhancer.this);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mEffectsAdapter) {      // for safety
                                mEffectsAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    // Pre-analysis is requested only for burst images.
                    sendCameraBroadCast("com.htc.liveretouch.START_PREANALYSIS");
                } else {
                    mPresetStore.setEffectPresetEnabled(3, false);
                    mPresetStore.loadEffectGroupPreset(PhotoEnhancer.this);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mEffectsAdapter) {      // for safety
                                mEffectsAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        };
        burstThread.start();
    }

    /**
     * Does nothing when no controller exists. It renders with the original render type and NORMAL
     * options.
     */
    private void applyEffectToOriginalImage(Preset preset) {
        if (mEffectController != null) {
            mEffectController.applyEffect(PhotoEnhancer.this, preset, EffectController.getOriginalRenderType(), null,
                    PEConst.RenderOptions.NORMAL, getEdiotrTimestamp());
        }
    }

    /**
     * This is the same call as applyEffectToOriginalImage; the frame is not passed separately.
     */
    private void applyFrameAndPresetEffectToOriginalImage(Preset preset) {

        if (mEffectController != null) {
            mEffectController.applyEffect(PhotoEnhancer.this, preset, EffectController.getOriginalRenderType(), null,
                    PEConst.RenderOptions.NORMAL, getEdiotrTimestamp());
        }
    }

    private void registerReceiver() {

        // Each receiver is built once and reused. unregisterReceiver() sets both to null, so every
        // register must be paired with one unregister.
        if (mSDCardStatusReceiver == null) {
            mSDCardStatusReceiver = new BroadcastReceiver() {
                /**
                 * Handles system device hot plug events and check if the state is changed
                 */
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Check if image's location is available.
                    if (!PEUtils.checkFileInStorage(mImageFile.getFilePath())) {
                        LayoutInflater inflater = LayoutInflater.from(context);
                        View view = inflater.inflate(R.layout.specific_enhancer_dialog_savepreset_ask, null);
                        TextView text = (TextView) view.findViewById(R.id.dialogText);
                        HtcAlertDialog dlg = new HtcAlertDialog.Builder(context)
                                .setTitle(R.string.photo_enhancer_app_name)
                                .setIcon(null)
                                .setView(view)
                                .setPositiveButton(R.string.enhancer_comm_dl_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        PhotoEnhancer.this.finish();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        PhotoEnhancer.this.finish();
                                    }
                                })
                                .create();

                        // Touching outside does not close the dialog, so the activity finishes
                        // only through OK or back/cancel.
                        dlg.setCanceledOnTouchOutside(false);
                        if (dlg != null) {
                            PEUtils.setFullScreenFlag(dlg);
                            text.setText(R.string.enhancer_comm_no_SD_card);
                            dlg.show();
                        }
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media mount broadcasts carry a file: data URI. Without this scheme the filter would not
        // match them.
        filter.addDataScheme("file");
        registerReceiver(mSDCardStatusReceiver, filter);

        if (mGifReceiver == null) {
            mGifReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null)
                        return;

                    String action = intent.getAction();
                    if (null == action || action.isEmpty()) {
                        return;
                    }
                    if (action
                            .equals("com.htc.photoenhancer.gif.finishpage") ||
                            "com.htc.photoenhancer.facemorph.finish".equals(action) || "com.htc.photoenhancer.jointcapture.finish".equals(action)) {
                        Log.d(TAG, "GifReceiver: "
                                + "FINISH_GIF_PAGE");
                        String filePath = intent
                                .getStringExtra("Extra_File_Path");
                        Log.d(TAG, "GifReceiver: filePath "
                                + filePath);
                        setResultToAlbum(intent);
                        PhotoEnhancer.this.finish();
                    } else if (action.equals("com.htc.photoenhancer.refocus.finish")
                            || action
                                    .equals("com.htc.photoenhancer.cutpaste.finish")) {
                        // -1 means no share was requested. In that case, and for an unknown mode,
                        // the result is passed on and this activity finishes.
                        int shareMode = intent.getIntExtra("ShareMode", -1);
                        Log.d(TAG, "[onActivityResult]: shareMode:" + shareMode);
                        if (shareMode != -1) {
                            if (shareMode == 0) {
                                // Builds a file URI from the original image path and decodes it,
                                // so escaped characters in the path are restored before parsing.
                                Uri contentUri = Uri.parse(Uri.decode(Uri.fromFile(new File(mImageFile.getFilePath())).toString()));
                                shareViaDuoShare(contentUri, intent.getExtras());
                            } else if (shareMode == 1) {
                                setResultToAlbum(intent);
                                ShareViaManager.launchShareActivity(PhotoEnhancer.this, Uri.parse(intent.getStringExtra("uriString")), 17);
                                // The activity stays open while the share activity runs with
                                // request code 17. Only the other share modes fall through to
                                // finish.
                                return;     // return here so wouldn't finish self
                            } else {
                                Log.d(TAG, "unknown share mode...");
                            }
                        }
                        setResultToAlbum(intent);
                        Log.d(TAG, "finish");
                        PhotoEnhancer.this.finish();
                    }
                }

                private void setResultToAlbum(Intent intent) {
                    if (intent == null) {
                        return;
                    }
                    Bundle b = intent.getExtras();
                    if (b != null) {
                        // getInt returns 0 when "result" is missing, and RESULT_OK is -1, so a
                        // missing result never sets a result for the caller.
                        int result = b.getInt("result");
                        if (result == Activity.RESULT_OK) {
                            Intent i = new Intent();
                            // The caller receives the saved URI string as the action of the result
                            // intent, together with all the extras.
                            i.setAction(b.getString("uriString"));
                            i.putExtras(b);
                            PhotoEnhancer.this.setResult(Activity.RESULT_OK, i);
                            Log.d(TAG, "setResult to Album");
                        }
                    }
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction("com.htc.photoenhancer.gif.finishpage");
        intentFilter.addAction("com.htc.photoenhancer.refocus.finish");
        intentFilter.addAction("com.htc.photoenhancer.cutpaste.finish");
        intentFilter.addAction("com.htc.photoenhancer.facemorph.finish");
        intentFilter.addAction("com.htc.photoenhancer.jointcapture.finish");
        // Only senders holding this permission can deliver these finish broadcasts.
        registerReceiver(mGifReceiver, intentFilter, "com.htc.photoenhancer.permission.EDIT", null);
    }

    private void unregisterReceiver() {
        if (mSDCardStatusReceiver != null) {
            unregisterReceiver(mSDCardStatusReceiver);
            mSDCardStatusReceiver = null;
        }

        if (mGifReceiver != null) {
            unregisterReceiver(mGifReceiver);
            mGifReceiver = null;
        }
    }

    /**
     * Pins the orientation the screen has now, including the reverse variants, so a rotation does
     * not recreate the activity during the locked phase.
     */
    private void lockScreenOrientation() {
        int cfgOri = getResources().getConfiguration().orientation;
        setRequestedOrientation(mapConfigurationOriActivityInfoOri(cfgOri));
    }

    private void unlockScreenOrientation(boolean bImmediatelyUnlock) {
        if (bImmediatelyUnlock) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
        	// The unlock is delayed by 500 ms on the handler, so a rotation that happens in that
        	// window still does not take effect until the runnable runs.
        	handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            }, 500);
        }
    }

    private int mapConfigurationOriActivityInfoOri(int cfgOri) {
        final Display display = getWindowManager().getDefaultDisplay();
        int activityInfoOri;
        switch (display.getRotation())
        {
        case Surface.ROTATION_0:
        case Surface.ROTATION_180:
            activityInfoOri = cfgOri;
            break;
        case Surface.ROTATION_90:
        case Surface.ROTATION_270:
            // At 90 or 270 degrees the current orientation is the opposite of the display's
            // natural one, so it is swapped back. activityInfoOri always holds the natural
            // orientation before the rotation is added below.
            activityInfoOri = ( cfgOri == Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE );
            break;
        default:
            // An unexpected rotation value is treated as a landscape-natural display.
            activityInfoOri = Configuration.ORIENTATION_LANDSCAPE;
            break;
        }
        int[] ori = { ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE };
        // Index is (landscape ? 1 : 0) plus the Surface rotation value (0 to 3), mod 4, into
        // portrait, landscape, reverse portrait, reverse landscape. For example, a
        // portrait-natural device at ROTATION_270 gives activityInfoOri portrait, so index (0 + 3)
        // % 4 = 3, which is SCREEN_ORIENTATION_REVERSE_LANDSCAPE. At ROTATION_180 it gives index
        // 2, which is reverse portrait.
        return ori[(((activityInfoOri==Configuration.ORIENTATION_LANDSCAPE ? 1 : 0) + display.getRotation())%4)];
    }

    /**
     * Returns null when the original file is missing or the temp folder cannot be created.
     * Otherwise it returns the same fixed path on every call.
     */
    private String getTempSavePreviewImagePath() {
        String ret = null;
        File originFile = new File(mImageFile.getFilePath());
        if (originFile.exists()) {
            File tempFolder = new File(PEConst.PH_TEMP_FOLDER_PATH);
            if (tempFolder.isDirectory() || tempFolder.mkdirs()) {
                ret = PEConst.PH_TEMP_FILE_TO_DRAW_PATH;
            }
        }
        return ret;
    }

    void launchGifCreator() {
        Log.d(TAG, "launchGifCreator");
        new LunchGifTask().execute();
    }

    /**
     * Returns true only after FrameController has been filled. Zoe files are checked before burst
     * files.
     */
    private boolean preloadGifFrame() {
        NewZoeImageFileHelper zoeImageHelper = mNewZoeImageFileHelper;
        if (zoeImageHelper != null && zoeImageHelper.identify()) {
            File imageFile = new File(mImageFile.getFilePath());
            if ( !imageFile.exists() )
                return false;

            Log.d(TAG, "new zoe: load frames start");
            // The singleton is shared, so frames from a previously opened image are cleared before
            // new ones are added.
            FrameController.getInstance().clearAllFrames();
            FrameController.getInstance().addFrameByZoeFile(mImageFile.getFilePath());

            // hand the source URI to the singleton
            FrameController.getInstance().setSourceUri(mImageFile.getUri());
            FrameController.getInstance().loadDefaultCacheSize(getApplicationContext());
            Log.d(TAG, "new zoe: load frames end");
        } else if (mBurstImageFileHelper != null && mBurstImageFileHelper.identify(this)) {
            ArrayList<String> array = mBurstImageFileHelper.getFilePathList();
            // An empty or null burst list returns false and leaves FrameController as it was.
            if (array == null || array.isEmpty()) {
                return false;
            }
            Log.d(TAG, "burst: load frames start");
            FrameController.getInstance().clearAllFrames();
            FrameController.getInstance().addFrameByBurstFile(array);

            FrameController.getInstance().setSourceUri(mImageFile.getUri());
            FrameController.getInstance().loadDefaultCacheSize(getApplicationContext());
            Log.d(TAG, "burst: load frames end");
        } else {
            Log.w(TAG, "[launchGifCreator] unsupported file format");
            return false;
        }
        return true;
    }

    private void dismissQuicktipsInSystemSetting(String TIP_NAME) {
        ContentResolver resolver = this.getContentResolver();
        // Clears the tip flag in system settings before the duo quick tips are dismissed on
        // screen.
        HtcWrapSettings.System.disableQuickTipFlag(resolver, TIP_NAME);
        dismissDuoQuickTips();
    }

    private void launchJointCaptureActivity() {
    	Intent intent = new Intent();
        intent.setClass(this, JointCaptureActivity.class);
        intent.putExtra("FilePath", mImageFile.getFilePath());
        intent.setData(mImageFile.getUri());
        // Joint capture and refocus both use request code 1, so their results cannot be told apart
        // by code.
        startActivityForResult(intent, 1);
    }

    private void launchFaceFusionActivity(String tempFilePath) {
        Intent intent = new Intent();
        intent.setClass(this, FaceFusionActivity.class);
        intent.putExtra("FilePath", mImageFile.getFilePath());
        intent.putExtra("temp_file_path", tempFilePath);
        intent.setData(mImageFile.getUri());
        // The cast relies on mImageFile being a NewZoeImageFile whenever identify() returns true.
        if (mNewZoeImageFileHelper.identify()) {
            intent.putExtra("zoeAllInMp4", mNewZoeImageFileHelper.identify());
            intent.putExtra("zoePhotoIndex", ((NewZoeImageFile) mImageFile).getZoeIndex());
        }
        startActivityForResult(intent, 7);
    }

    private void launchRefocusActivity() {
        Log.d(TAG, "launchRefocusActivity");
        Intent intent = new Intent();
        intent.setClass(this, RefocusActivity.class);
        intent.putExtra("FilePath", mImageFile.getFilePath());
        intent.putExtra("DualLenControllerKey", mDualLenControllerKey);
        intent.setData(mImageFile.getUri());
        startActivityForResult(intent, 1);
    }

    private void launchCutPasteActivity() {
        Log.d(TAG, "lunchCutPasteActivity");
        Intent intent = new Intent();
        intent.setClass(this, PasteActivity.class);
        intent.putExtra("launchMode","cut");
        intent.putExtra("FilePath", mImageFile.getFilePath());
        intent.putExtra("DualLenControllerKey", mDualLenControllerKey);
        intent.setData(mImageFile.getUri());
        startActivityForResult(intent, 2);
    }

    private void launch3DMacroActivity() {
        Log.d(TAG, "launch3DMacroActivity");
        Intent intent = new Intent();
        intent.setClass(this, Effect3DActivity.class);
        intent.putExtra("FilePath", mImageFile.getFilePath());
        intent.putExtra("DualLenControllerKey", mDualLenControllerKey);
        intent.putExtra("effect_type", 1);
        intent.setData(mImageFile.getUri());
        startActivityForResult(intent, 6);
    }

    private void launchStickersActivity() {
        Log.d(TAG, "launchStickersActivity");
        Intent intent = new Intent();
        intent.setClass(this, PasteActivity.class);
        intent.putExtra("launchMode",
                "insert_sticker");
        intent.putExtra("FilePath", mImageFile.getFilePath());
        intent.putExtra("DualLenControllerKey", mDualLenControllerKey);
        intent.setData(mImageFile.getUri());
        startActivityForResult(intent, 3);
    }

    private void launchBackGroundFiltersActivity() {
        Log.d(TAG, "launchBackGroundFiltersActivity");
        Intent intent = new Intent();
        intent.setClass(this, Effect3DActivity.class);
        intent.putExtra("FilePath", mImageFile.getFilePath());
        intent.putExtra("DualLenControllerKey", mDualLenControllerKey);
        intent.putExtra("effect_type", 0);
        intent.setData(mImageFile.getUri());
        startActivityForResult(intent, 5);
    }

    private void show3DEffectErrorMsg(int mode)
    {
        // Cancels the previous toast so that repeated errors do not queue up.
        if (null != mNAToast) {
            mNAToast.cancel();
        }
        mNAToast = PEUtils.show3DEffectErrorMsg(this, mode);
    }

    private HtcAlertDialog createCutPasteDialog() {
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
        // The dialog cannot be cancelled, so it closes only through OK. The checkbox sets
        // mShowCutPasteDialog to the opposite of its checked state.
        builder.setTitle(R.string.cut_paste_tip_dialog_title)
                .setMessage(R.string.cut_paste_tip_dialog_body)
                .setCheckBox(this.getString(R.string.cut_paste_tip_dialog_checkbox_label),
                        false, mCutPasteCheckBoxListener, true)
                .setCancelable(false)
                .setPositiveButton(R.string.va_ok, mCutPasteDialogClickListener);
        return builder.create();
    }

    private void tickEditorTimestamp() {
        mEditorTimestamp = System.currentTimeMillis();
    }

    private long getEdiotrTimestamp() {
        return mEditorTimestamp;
    }
}
