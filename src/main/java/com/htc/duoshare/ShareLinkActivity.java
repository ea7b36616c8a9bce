/*
 * Takes an image shared through a send intent, works out which depth-effect format it is, builds
 * its web-page assets and signs in to an upload account, then hands everything to PublishActivity.
 * onCreate reads the intent extras, classifies the file in checkContent, and starts background
 * source generation for DUO_IMAGE or FORGROUNDER images. It then picks GDriveExporter or
 * HTCAccountExporter from Settings and starts login. A successful login shows a spinner and asks
 * PublishService whether a task is pending, with a timeout, before AssetsProcessor output and
 * generated thumbnails are gathered into mExportItems; failures end in an error dialog whose
 * dismissal finishes the activity.
 */
package com.htc.duoshare;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.htc.duoexporter.publisher.PublishService;
import com.htc.duoexporter.util.DuoFormat;
import com.htc.duoexporter.util.DuoFormat.DUO_FOREGROUNDER_TYPE;
import com.htc.duoexporter.util.DuoFormat.DUO_FORMAT;
import com.htc.duoexporter.util.Settings;
import com.htc.duoshare.common.Flags;
import com.htc.duoshare.util.ContentHelper;
import com.htc.duoshare.util.ContentHelper.SimpleProfile;
import com.htc.duoshare.util.LocalizeUtil;
import com.htc.exporter.GDriveExporter;
import com.htc.exporter.HTCAccountExporter;
import com.htc.exporter.IAccountExporter;
import com.htc.exporter.IHtmlExporterWrapper;
import com.htc.exporter.IHtmlExporterWrapper.ExportItem;
import com.htc.exporter.preprocess.AssetsProcessor;
import com.htc.exporter.preprocess.AssetsProcessor.OnGenerateDuoImageListener;
import com.htc.exporter.preprocess.AssetsProcessor.PageInfo;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.HtcAlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no content view of its own: everything the user sees is the progress spinner and alert
 * dialogs, and each path ends either in launching PublishActivity or in finish() from an error
 * dialog's dismissal.
 */
public class ShareLinkActivity extends Activity {
    private final static String TAG = "ShareLinkActivity";
    private IAccountExporter mAccountExporter = null;
    private HtcProgressDialog mProgressDialog = null;
    private AssetsProcessor mAssetsProcessor = null;

    private DuoFormat.DUO_FORMAT mShareFormat = DuoFormat.DUO_FORMAT.UNKNOWN;
    private DuoFormat.DUO_FORMAT mPreferType = DuoFormat.DUO_FORMAT.UNKNOWN;
    private DuoFormat.DUO_FOREGROUNDER_TYPE mPreferSubType = DuoFormat.DUO_FOREGROUNDER_TYPE.UNKNOWN;
    /**
     * Default matches the fallback handleSendData uses when the BokehCurveType extra is absent; it
     * is passed unchanged to generateUFCSSources.
     */
    private int mBokehCurveType = 10;
    /**
     * Holds exactly two values; handleSendData restores (-1, -1) whenever the PreferROI extra is
     * missing or not two long, and both generators receive this array.
     */
    private double[] mROI = {-1, -1};
    /**
     * Same two-value rule as mROI, with (0, 0) as the fallback; only generateForegrounderSources
     * reads it.
     */
    private double[] mForegrounderInkRandom = {0, 0};
    /**
     * Set by handleSendData from the shared URI, then possibly replaced in checkContent by
     * ContentHelper.getOriDuoImagePath before AssetsProcessor is built from it.
     */
    private String mTargetPath = "";
    private Uri mTargetUri = null;
    private Account mSignedInAccount = null;
    /**
     * Only PublishServiceHandler sets this, so it is true only after an earlier service check in
     * this activity reported no pending task; prepareToUpload skips the check when it is true.
     */
    private boolean mIsAvailableToUpload = false;
    private boolean mIsPublicPost = true;
    /**
     * Created in onCreate before checkContent, because AssetsProcessor and both background
     * generators are given this directory, and PublishActivity receives it as export_workspace.
     */
    private String mWorkSpace = null;
    /**
     * Forwarded to PublishActivity only when the Drive upload setting is off.
     */
    private String mAuthToken = null;
    /**
     * Filled first by AssetsProcessor.process() and then by the generated thumbnail paths, and
     * sent whole as the export_data parcelable list.
     */
    private ArrayList<ExportItem> mExportItems = new ArrayList<ExportItem>();
    private final static int UFCS_SUCCESS_STATUS = 1;
    private final static int UFCS_FAILED_STATUS = 2;
    private final static int UFCS_STATUS_MAX = 4;
    /**
     * UFCS_STATUS_MAX means neither generator callback has fired yet; the callbacks move it to
     * success or failed under mLockUFCSThread, and handleUFCSProcessAsyc reads it to decide
     * whether to wait.
     */
    private int mUFCSStatus = UFCS_STATUS_MAX; // default status
    private String[] mUFCSResultList = null;
    /**
     * Holds the background generator thread from onCreate; each callback clears it under
     * mLockUFCSThread after recording the status.
     */
    private Thread mGenerateUFCSThread = null;
    private Object mLockUFCSThread = new Object();

    /**
     * Replaced in checkContent for DUO_IMAGE and FORGROUNDER shares, and sent to PublishActivity
     * as both title and share_title.
     */
    public String mTitle = "HTC Dimension Plus";
    public String mOriTitle = "Dimension Plus";
    public String mAppVersion = "1.1";

    /**
     * Runs on the looper of the thread that creates it, which is the main thread in
     * prepareToUpload; the weak references let the activity and listener be collected while
     * PublishService still holds the messenger.
     */
    static class PublishServiceHandler extends Handler {
        WeakReference<ShareLinkActivity> mActivity;
        WeakReference<OnCheckServiceTaskListener> mListener = null;

        PublishServiceHandler(ShareLinkActivity activity,
                OnCheckServiceTaskListener listener) {
            mActivity = new WeakReference<ShareLinkActivity>(activity);
            mListener = new WeakReference<OnCheckServiceTaskListener>(listener);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            switch (msg.what) {
                case -2147483646: // PublishService.HAS_TASK
                    Log.i(TAG, "PublishService.HAS_TASK " + msg.toString());
                    // A pending task marks the service as busy, so the cached flag and the
                    // listener both report unavailable.
                    mActivity.get().updateServiceAvailabitliy(false);
                    if (mListener.get() != null) {
                        mListener.get().onServiceAvailable(false);
                    }
                    break;

                case -2147483645: // PublishService.NO_TASK
                    Log.i(TAG, "PublishService.NO_TASK " + msg.toString());
                    mActivity.get().updateServiceAvailabitliy(true);
                    if (mListener.get() != null) {
                        mListener.get().onServiceAvailable(true);
                    }
                    break;

                // Any reply other than the pending-task code is treated as available, the same as
                // the no-task reply.
                default:
                    Log.i(TAG, "PublishService other msg" + msg.toString());
                    mActivity.get().updateServiceAvailabitliy(true);
                    if (mListener.get() != null) {
                        mListener.get().onServiceAvailable(true);
                    }
                    break;
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate, ahead of any content being added, which Android
        // requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        HtcCommonUtil.initTheme(this, 3);
        // Transparent decor and window backgrounds plus a translucent status bar leave only the
        // dialogs visible over whatever was underneath.
        getWindow().getDecorView().setBackground(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int FLAG_TRANSLUCENT_STATUS = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        getWindow().addFlags(FLAG_TRANSLUCENT_STATUS);
        // Either the standard send action or an action ending in the SHARE_IMAGE suffix fills the
        // target path, URI and preference fields that checkContent depends on.
        if (Intent.ACTION_SEND.equals(getIntent().getAction()) ||
                (getIntent().getAction().endsWith("com.htc.duoshare.SHARE_IMAGE"))) {
            handleSendData(getIntent());
        }
        // Must run before checkContent, which passes this workspace to the AssetsProcessor
        // constructor.
        mWorkSpace = AssetsProcessor.generateWorkspace(this);
        try {
            // An IOException is only logged and setup continues with whatever mShareFormat was
            // reached.
            checkContent();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs after checkContent because both preparers use mAssetsProcessor and mShareFormat;
        // the generation then runs in the background while the user signs in.
        if (mShareFormat == DuoFormat.DUO_FORMAT.DUO_IMAGE) {
            prepareUFCSData();
        } else if (mShareFormat == DuoFormat.DUO_FORMAT.FORGROUNDER) {
            prepateForegrounderData();
        }
        if (Settings.getUploadUseGoogleDrive(this)) {
            mAccountExporter = new GDriveExporter();
        } else {
            mAccountExporter = new HTCAccountExporter();
        }
        // Only shows a warning dialog when offline; login is started regardless of the result.
        checkNetwork();
        signInToExport();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAccountExporter != null) {
            mAccountExporter.destroy();
            mAccountExporter = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of consent screens launched through onRequestPermission are handed back to the
        // exporter with their request code, unless the activity is already finishing.
        if (!isFinishing()) {
            if (null != mAccountExporter) {
                mAccountExporter.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Only the standard send action is handled here, and only the intent fields are updated;
        // classification, generation and login are not re-run.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            handleSendData(intent);
        }
    }

    private void checkNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network at all.
        if (networkInfo == null || !networkInfo.isConnected()) {
            HtcAlertDialog alertDialog = new HtcAlertDialog.Builder(this)
                    .setMessage(getString(R.string.duo_share_common_ls_connection_prompt))
                    .setTitle(getString(R.string.duo_share_common_st_unable_connect))
                    .setPositiveButton(getString(R.string.duo_share_common_dl_settings),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Opens the system settings screen; neither button finishes
                                    // this activity.
                                    Intent i = new Intent("android.settings.SETTINGS");
                                    startActivity(i);
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(getString(R.string.duo_share_common_dl_close),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    dialog.dismiss();
                                }
                            }).create();
            alertDialog.show();
        }
    }

    private void signInToExport() {
        Log.i(TAG, "signInToExport try to login google account");
        // Each callback posts its UI work with runOnUiThread, which runs it at once on the main
        // thread or queues it from any other thread.
        mAccountExporter.login(this, new IAccountExporter.OnAuthListener() {
            @Override
            public void onLogin(Account account, String authToken) {
                if (account != null) {
                    Log.i(TAG, "mGDriveExporter logged in successfully");
                    mSignedInAccount = account;
                    mAuthToken = authToken;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The spinner is built before prepareToUpload because uploadToCloud
                            // does nothing while mProgressDialog is null.
                            mProgressDialog = buildExportProgressDialog();
                            prepareToUpload();
                        }
                    });
                } else {
                    Log.i(TAG, "mGDriveExporter logged in failed with null account");
                    // Calling this before any spinner exists is harmless since the posted runnable
                    // checks for null.
                    closeProgressDialog();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showExportErrorDialog((String) getText(R.string.duo_share_export_signin_failed));
                        }
                    });
                }
            }

            @Override
            public void onError(Exception e) {
                Log.i(TAG, "mGDriveExporter logged in failed");
                closeProgressDialog();
                runOnUiThread(new Runnable() {
                    public void run() {
                        showExportErrorDialog((String) getText(R.string.duo_share_export_signin_failed));
                    }
                });
            }

            @Override
            public void onRequestPermission(final Intent intent, final int requestCode) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The request code chosen by the exporter comes back through
                        // onActivityResult, which forwards it to the same exporter.
                        startActivityForResult(intent, requestCode);
                    }
                });
            }
        });
    }

    private HtcProgressDialog buildExportProgressDialog() {
        HtcProgressDialog progressDalog = new HtcProgressDialog(this);
        progressDalog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDalog.setMax(100);
        progressDalog.setProgress(0);
        progressDalog.setTitle(getResources().getString(
                R.string.duo_share_export_dialog_title));
        progressDalog.setMessage(getResources().getString(
                R.string.duo_share_export_dialog_msg));
        // Shown first and then made non-cancelable, so neither the back key nor an outside touch
        // can dismiss it; only closeProgressDialog does.
        progressDalog.show();
        progressDalog.setCancelable(false);
        progressDalog.setCanceledOnTouchOutside(false);
        return progressDalog;
    }

    private void closeProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped once the activity is finishing, leaving the dialog to go away with the
                // window.
                if (!isFinishing()) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                }
            }
        });
    }

    /**
     * Dismissing this dialog always calls finish(), so every error path ends the activity.
     */
    private void showExportErrorDialog(String message) {
        if (!isFinishing()) {
            closeProgressDialog();
            HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
            builder.setTitle(getProgressTitle());
            builder.setMessage(message);
            builder.setPositiveButton(R.string.duo_share_common_va_ok, null);
            builder.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Background processing is cancelled and its resources released only for
                    // UFOCUS or UNKNOWN formats with a processor present; other formats just
                    // finish.
                    if ((mShareFormat == DUO_FORMAT.UFOCUS
                            || mShareFormat == DUO_FORMAT.UNKNOWN) && mAssetsProcessor != null) {
                        mAssetsProcessor.cancelUFCSProcess();
                        mAssetsProcessor.cleanResources();
                    }
                    finish();
                }
            });
            // The builder is built on the calling thread but shown on the UI thread, and
            // isFinishing is checked again because the runnable may run later.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        builder.show();
                    }
                }
            });
        }
    }

    /**
     * Decides mShareFormat, the titles and the target path, then creates the single
     * AssetsProcessor; the caller's PreferType, when given, takes precedence over detecting the
     * format from the file.
     */
    private void checkContent() throws IOException {
        long begin = System.currentTimeMillis();
        File targetFile = new File(mTargetPath);
        // The error dialog is queued here but classification still carries on; the activity ends
        // when the dialog is dismissed.
        if (!targetFile.exists()) {
            showExportErrorDialog(getString(R.string.duo_share_export_failed_invalid_image));
        }
        DUO_FORMAT duoFormat = DUO_FORMAT.UNKNOWN;
        if (mPreferType != DUO_FORMAT.UNKNOWN) {
            // Every preferred type except DIMENSION_PLUS switches to the original duo image path
            // before the processor is built.
            if (mPreferType != DUO_FORMAT.DIMENSION_PLUS) {
                mTargetPath = ContentHelper.getOriDuoImagePath(mTargetPath);
            }
            // A UFOCUS preference becomes the DUO_IMAGE share format, DIMENSION_PLUS and
            // FORGROUNDER pass through, and any other preferred value leaves UNKNOWN, which
            // triggers the error dialog further down.
            if (DUO_FORMAT.UFOCUS == mPreferType) {
                duoFormat = DUO_FORMAT.DUO_IMAGE;
            } else if (DUO_FORMAT.DIMENSION_PLUS == mPreferType) {
                duoFormat = DUO_FORMAT.DIMENSION_PLUS;
            } else if (DUO_FORMAT.FORGROUNDER == mPreferType) {
                duoFormat = DUO_FORMAT.FORGROUNDER;
            }

            mShareFormat = duoFormat;
            mOriTitle = getString(R.string.duo_share_dimension_plus_ori_title);
            if (duoFormat == DUO_FORMAT.DUO_IMAGE) {
                mTitle = "HTC UFocus";
                mOriTitle = "UFocus";
                mOriTitle = getString(R.string.duo_share_ufocus_ori_title);
            } else if (duoFormat == DUO_FORMAT.FORGROUNDER) {
                mTitle = "HTC Foregrounder";
                mOriTitle = "Foregrounder";
                mOriTitle = getString(R.string.duo_share_foregrounder);
            }
        }else{
            // Without a preference the file decides: 3D macro content keeps its path, anything
            // else is mapped to its original duo image path before DuoFormat inspects it.
            if(!DuoFormat.is3DMacro(this, mTargetUri)){
                mTargetPath = ContentHelper.getOriDuoImagePath(mTargetPath);
            }
            DuoFormat format = new DuoFormat(mTargetPath, mTargetUri, this);
            duoFormat = format.getFormat();

            mShareFormat = duoFormat;
            mOriTitle = getString(R.string.duo_share_dimension_plus_ori_title);
            if (duoFormat == DUO_FORMAT.DUO_IMAGE) {
                mTitle = "HTC UFocus";
                mOriTitle = getString(R.string.duo_share_ufocus_ori_title);
            }
        }
        // Collects the strings, date, profile and localisation data that AssetsProcessor uses to
        // build the shared page.
        PageInfo pageInfo = new PageInfo();
        pageInfo.title = getString(R.string.duo_share_web_primary_title);
        pageInfo.subTitle = getString(R.string.duo_share_web_sub_title);
        pageInfo.oriTitle = mOriTitle;
        pageInfo.appVersion = mAppVersion;
        pageInfo.dateString = DateFormat.getDateFormat(this).format(new Date());
        pageInfo.subType = mPreferSubType;
        SimpleProfile sp = ContentHelper.getProfile(this);
        pageInfo.displayName = sp.displayName;
        pageInfo.profileThumbnail = sp.thumbnail;
        pageInfo.i18n = getCloudi18n();
        pageInfo.useGDrive = Settings.getUploadUseGoogleDrive(this);
        // Created at most once per activity instance, using the path and format just decided.
        if (mAssetsProcessor == null) {
            mAssetsProcessor = new AssetsProcessor(mWorkSpace,
                    mTargetPath,
                    getResources(),
                    mShareFormat,
                    pageInfo);
        }
        // Both UNKNOWN and UFOCUS results are rejected; UFOCUS can only arrive here from
        // detection, since a UFOCUS preference is mapped to DUO_IMAGE above.
        if (duoFormat == DUO_FORMAT.UNKNOWN || duoFormat == DUO_FORMAT.UFOCUS) {
            showExportErrorDialog(getString(R.string.duo_share_export_failed_invalid_image));
        }
        long duration = System.currentTimeMillis() - begin;
        Log.i(TAG, "checkContent spends " + duration + " ms");
    }

    /**
     * LocalizeUtil.getStrings is given the display metrics and may switch the resources' locale,
     * so the finally block puts the saved locale back whether or not it throws.
     */
    private JSONObject getCloudi18n() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Configuration conf = getResources().getConfiguration();
        Locale locale = conf.locale;

        // Stays null when LocalizeUtil throws JSONException, and that null is what PageInfo
        // receives.
        JSONObject json = null;
        try {
            json = LocalizeUtil.getStrings(this, metrics);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // restore the actual locale
            conf.locale = locale;
            this.getResources().updateConfiguration(conf, metrics);
        }
        return json;
    }

    private String getErrorMessage() {
        return getFormattedString(R.string.duo_share_export_failed_generate_static_image);
    }

    private String getProgressTitle() {
        return getFormattedString(R.string.duo_share_share_note_progress_title);
    }

    /**
     * Fills the string's placeholder with the feature name for the current format; for example,
     * with mShareFormat DIMENSION_PLUS the progress title gets the dimension plus name, while
     * UNKNOWN returns the string unformatted.
     */
    private String getFormattedString(int id) {
        String title = getString(id);
        if (title == null) {
            title = "%s";
        }
        if (mShareFormat == DuoFormat.DUO_FORMAT.FORGROUNDER) {
            title = String.format(Locale.US, title, getString(R.string.duo_share_foregrounder));
        } else if (mShareFormat == DUO_FORMAT.DIMENSION_PLUS) {
            title = String.format(Locale.US, title, getString(R.string.duo_share_dimension_plus));
        } else if (mShareFormat == DUO_FORMAT.UFOCUS
                || mShareFormat == DUO_FORMAT.DUO_IMAGE) {
            title = String.format(Locale.US, title, getString(R.string.duo_share_ufocus));
        }
        return title;
    }


    /**
     * Asks PublishService, through a CHECK_TASK intent with taskId 0, whether a task is pending;
     * the reply comes back as a Message to the messenger wrapping PublishServiceHandler, which
     * updates mIsAvailableToUpload and then calls the listener.
     */
    private void callServiceCheckTask(OnCheckServiceTaskListener l) {
        Handler handler = new PublishServiceHandler(this, l);
        Intent i = new Intent("com.htc.duoexporter.CHECK_TASK");
        i.setComponent(new ComponentName(this, PublishService.class));
        i.putExtra("taskId", 0);
        i.putExtra("messenger", new Messenger(handler));
        startService(i);
    }

    private void updateServiceAvailabitliy(boolean availlable) {
        mIsAvailableToUpload = availlable;
    }

    /**
     * Called on the main thread after login; when the cached flag is false it starts a 5000 ms
     * timeout, and whichever comes first, the service reply or the timeout runnable, decides
     * between uploading and the no-task error.
     */
    private void prepareToUpload() {
        if (!mIsAvailableToUpload) {
            final Handler mainHandler = new Handler(getMainLooper());
            mainHandler.postDelayed(mCheckServiceTimeoutHandler, 5000);
            callServiceCheckTask(new OnCheckServiceTaskListener() {
                @Override
                public void onServiceAvailable(boolean availlable) {
                    Log.i(TAG, "gotoNextPage remove timeout handler");
                    // The reply cancels the pending timeout on the same handler it was posted to,
                    // so the timeout error is not also shown.
                    mainHandler.removeCallbacks(mCheckServiceTimeoutHandler);
                    if (availlable) {
                        Log.i(TAG, "gotoNextPage publish service available");
                        uploadToCloud();
                    } else {
                        Log.i(TAG, "gotoNextPage publish service not available");
                        closeProgressDialog();
                        showExportErrorDialog(getString(R.string.duo_share_export_no_exist_task));
                    }
                }
            });
        } else {
            uploadToCloud();
        }
    }

    /**
     * Runs on the main thread and does nothing if the activity is finishing or the spinner was
     * never built; process() runs synchronously here and its items are added before any
     * thumbnails.
     */
    private void uploadToCloud() {
        if (!isFinishing() && mProgressDialog != null) {
            mProgressDialog.setTitle("Prepare data");
            mProgressDialog.setMessage("Preparing data to share");
            Log.i(TAG, "doGotoNextPage begin to prepare export data");
            List<ExportItem> exportItems = null;
            try {
                exportItems = mAssetsProcessor.process();
                mExportItems.addAll(exportItems);
            } catch (Exception e) {
                e.printStackTrace();
                closeProgressDialog();
                showExportErrorDialog(getErrorMessage());
                return;
            }
            // DUO_IMAGE and FORGROUNDER share one path because both background generators write
            // the same status and result fields; any other format adds no further step and
            // PublishActivity is not launched.
            if (mShareFormat == DUO_FORMAT.DIMENSION_PLUS) {
                Log.i(TAG, "doGotoNextPage call handleDimensionPlusProcessAsyc");
                handleDimensionPlusProcessAsyc();
            } else if (mShareFormat == DUO_FORMAT.DUO_IMAGE) {
                Log.i(TAG, "doGotoNextPage call handleUFCSProcessAsyc");
                handleUFCSProcessAsyc();
            } else if (mShareFormat == DUO_FORMAT.FORGROUNDER) {
                Log.i(TAG, "doGotoNextPage call handleUFCSProcessAsyc");
                handleUFCSProcessAsyc();
            }
        }
    }

    /**
     * Started from onCreate so generation overlaps sign-in; the callbacks record the outcome and
     * clear the thread reference under mLockUFCSThread for handleUFCSProcessAsyc to read later.
     */
    private void prepareUFCSData(){
        mGenerateUFCSThread = mAssetsProcessor.generateUFCSSources(
                mWorkSpace,
                mTargetPath,
                mBokehCurveType,
                mROI,
                new OnGenerateDuoImageListener() {
                    @Override
                    public void onSuccess(String[] thumbnailPaths) {
                        Log.i(TAG, "doGotoNextPage generate ufcs images ok");
                        synchronized (mLockUFCSThread) {
                            mUFCSStatus = UFCS_SUCCESS_STATUS;
                            mUFCSResultList = thumbnailPaths;
                            mGenerateUFCSThread = null;
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        synchronized (mLockUFCSThread) {
                            mUFCSStatus = UFCS_FAILED_STATUS;
                            mGenerateUFCSThread = null;
                        }
                    }
                });
    }

    /**
     * Same protocol as prepareUFCSData, also using the foreground subtype and ink pair, and
     * writing the same status fields.
     */
    private void prepateForegrounderData() {
        mGenerateUFCSThread = mAssetsProcessor.generateForegrounderSources(
                mWorkSpace,
                mTargetPath,
                mPreferSubType,
                mROI,
                mForegrounderInkRandom,
                new OnGenerateDuoImageListener() {
                    @Override
                    public void onSuccess(String[] thumbnailPaths) {
                        Log.i(TAG, "doGotoNextPage generate ufcs images ok");
                        synchronized (mLockUFCSThread) {
                            mUFCSStatus = UFCS_SUCCESS_STATUS;
                            mUFCSResultList = thumbnailPaths;
                            mGenerateUFCSThread = null;
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        synchronized (mLockUFCSThread) {
                            mUFCSStatus = UFCS_FAILED_STATUS;
                            mGenerateUFCSThread = null;
                        }
                    }
                });
    }

    /**
     * With the fallback flag on, thumbnails are generated and reported through the listener; with
     * it off, the listener succeeds at once with an empty array, so only the items from process()
     * are exported.
     */
    private void handleDimensionPlusProcessAsyc() {
        Log.i(TAG, "doGotoNextPage begin to generate 3d macro images");
        OnGenerateDuoImageListener generateListener = getAsyncListener();
        if (Flags.ENABLE_DIMEN_PLUS_FALBACK) {
            mAssetsProcessor.generateThunmnail(mWorkSpace, generateListener);
        } else {
            generateListener.onSuccess(new String[] {});
        }
    }

    /**
     * With background pregeneration on, the result from onCreate's thread is reused: if no
     * callback has fired yet or the thread is still alive, this waits for it; otherwise it replays
     * the stored outcome. With the flag off, UFCS sources are generated now with the listener.
     */
    private void handleUFCSProcessAsyc() {
        Log.i(TAG, "doGotoNextPage begin to generate ufcs images");
        OnGenerateDuoImageListener generateListener = getAsyncListener();
        if (Flags.ENABLE_UFCS_BACKGROUND_PREGEN) {
            if (UFCS_STATUS_MAX == mUFCSStatus ||
                    (null != mGenerateUFCSThread && mGenerateUFCSThread.isAlive())) {
                try {
                    // The join blocks the calling main thread until the generator finishes, after
                    // which the status set by its callback is read.
                    mGenerateUFCSThread.join();
                    if (mUFCSStatus == UFCS_SUCCESS_STATUS) {
                        generateListener.onSuccess(mUFCSResultList);
                    } else if (mUFCSStatus == UFCS_FAILED_STATUS) {
                        generateListener.onError(new Exception("Failed to generate UFCS data"));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (mUFCSStatus == UFCS_SUCCESS_STATUS) {
                generateListener.onSuccess(mUFCSResultList);
            } else if (mUFCSStatus == UFCS_FAILED_STATUS) {
                generateListener.onError(new Exception("Failed to generate UFCS data"));
            }
        } else {
            mAssetsProcessor.generateUFCSSources(
                    mWorkSpace,
                    mTargetPath,
                    mBokehCurveType,
                    mROI,
                    generateListener);
        }
    }

    /**
     * Extra names must match enum constants exactly, since Enum.valueOf throws
     * IllegalArgumentException for any other name; a missing extra keeps the current value.
     */
    private void handleSendData(Intent intent) {
        String mode = intent.getStringExtra("PreferType");
        if (mode != null) {
            mPreferType = DUO_FORMAT.valueOf(mode);
        }
        mode = intent.getStringExtra("PreferSubType");
        if (mode != null) {
            mPreferSubType = DUO_FOREGROUNDER_TYPE.valueOf(mode);
        }
        // A missing BokehCurveType extra yields 10, the same as the field's initial value.
        mBokehCurveType = intent.getIntExtra("BokehCurveType", 10);
        mROI = intent.getDoubleArrayExtra("PreferROI");
        if(mROI == null || mROI.length != 2){
            Log.e(TAG, "intent extra ROI is invalid! reset to (-1, -1)");
            mROI = new double[]{-1, -1};
        }
        mForegrounderInkRandom = intent.getDoubleArrayExtra("EffectINKRandom");
        if(mForegrounderInkRandom == null || mForegrounderInkRandom.length != 2){
            Log.e(TAG, "intent extra INK random is invalid! reset to (0, 0)");
            mForegrounderInkRandom = new double[]{0, 0};
        }
        // The EXTRA_STREAM URI is preferred, and the intent's data URI is used only when no stream
        // is attached.
        Uri intentURI = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (intentURI == null) {
            intentURI = intent.getData();
        }
        if (intentURI != null) {
            String targetPath;
            if ((intentURI.toString()).startsWith("file://")) {
                targetPath = intentURI.toString().replace("file://", "");
            } else {
                targetPath = ContentHelper.getMediaPath(this, intentURI);
            }
            // A path inside this app's own data directory is rejected and the previous target URI
            // and path are left as they were.
            if (isInAppDataDir(targetPath)) {
                Log.e(TAG, "intent stream points into application data, ignored");
            } else {
                mTargetUri = intentURI;
                mTargetPath = targetPath;
            }
        }
    }

    /**
     * Compares canonical paths, so symbolic links and ".." segments are resolved first; for
     * example, with data dir /data/data/pkg, the path /data/data/pkg/../pkg/files/x counts as
     * inside, while /data/data/pkgX does not because of the separator check. A null path is
     * outside and an IOException counts as inside.
     */
    private boolean isInAppDataDir(String path) {
        if (path == null) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * The returned listener finishes the flow: on success it appends each path as an export item,
     * a path ending in "js" as HTML and anything else as IMAGE (so a.js is HTML and b.jpg is
     * IMAGE), then starts PublishActivity and finishes; on error it shows the generation error
     * dialog.
     */
    private OnGenerateDuoImageListener getAsyncListener() {
        OnGenerateDuoImageListener generateListener = new OnGenerateDuoImageListener() {
            @Override
            public void onSuccess(String[] thumbnailPaths) {
                Log.i(TAG, "doGotoNextPage generate images ok");
                ExportItem item;
                for (String path : thumbnailPaths) {
                    item = new ExportItem(path,
                            !path.endsWith("js") ? IHtmlExporterWrapper.EXPORT_ITEM_TYPE.IMAGE
                                    : IHtmlExporterWrapper.EXPORT_ITEM_TYPE.HTML, true, 1);
                    mExportItems.add(item);
                }
                closeProgressDialog();
                Intent intent = new Intent(ShareLinkActivity.this,
                        PublishActivity.class);
                intent.putParcelableArrayListExtra("export_data", mExportItems);
                // This listener only runs after a successful login has set mSignedInAccount, since
                // prepareToUpload is reached only from onLogin with a non-null account.
                intent.putExtra("export_account", mSignedInAccount.name);
                intent.putExtra("title", mTitle);
                intent.putExtra("share_mdoe", mShareFormat.ordinal());
                intent.putExtra("export_workspace", mWorkSpace);
                intent.putExtra("export_share_public_post", mIsPublicPost);
                intent.putExtra("share_title", mTitle);
                intent.putExtra("target_path", mTargetPath);
                // The auth token is forwarded only when the Drive upload setting is off, matching
                // the exporter chosen in onCreate.
                if (!Settings.getUploadUseGoogleDrive(getBaseContext())) {
                    intent.putExtra("export_auth_token", mAuthToken);
                }
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(Exception e) {
                Log.i(TAG, "doGotoNextPage generate images failed");
                if (e instanceof IllegalArgumentException) {
                    showExportErrorDialog(getErrorMessage());
                } else {
                    showExportErrorDialog(getErrorMessage());
                }
            }
        };
        return generateListener;
    }

    /**
     * Posted by prepareToUpload 5000 ms ahead and removed when the service replies; if it runs
     * first it closes the spinner and shows the no-task error, which finishes the activity when
     * dismissed.
     */
    private Runnable mCheckServiceTimeoutHandler = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "mCheckServiceTimeoutHandler check service timeout");
            closeProgressDialog();
            showExportErrorDialog(getString(R.string.duo_share_export_no_exist_task));
        }
    };

    /**
     * Lets prepareToUpload learn the outcome of the PublishService check; PublishServiceHandler
     * calls it after updating the cached availability flag.
     */
    public static interface OnCheckServiceTaskListener {
        void onServiceAvailable(boolean availlable);
    }

}
