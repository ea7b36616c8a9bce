/*
 * Starts the expansion (OBB) file download and reports its outcome to a caller's Handler.
 * startDownload creates a client stub tied to ObbDownloaderService, connects it, and starts the
 * service with an intent carrying a marker extra plus a Messenger for start results, which are
 * only logged. When the service connects, onServiceConnected builds a proxy from its Messenger and
 * registers the stub's messenger so that progress and state callbacks come back to this object. On
 * completion or a failure state the stub is disconnected and the handler gets message 10001 or
 * 10002. startDownload must run first, because the callbacks use the handler and stub it stores.
 */
package com.htc.zeroediting.util.downloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.htc.zeroediting.resources.ZeroEditingPublicResource;

public class ObbDownloader implements IDownloaderClient{
    private static final String TAG = ObbDownloader.class.getSimpleName();
    private Context mContext;
    private Handler mDownloaderHandler;

    private IStub mDownloaderClientStub;
    private IDownloaderService mRemoteService;

    /**
     * Keeps the application context for connecting the stub and starting the service, and falls
     * back to the passed context when getApplicationContext returns null.
     */
    public ObbDownloader(Context context){
        mContext = context.getApplicationContext();
        if(mContext == null){
            Log.d(TAG, "not ApplicationContext");
            mContext = context;
        }
    }
    public void startDownload(Handler handler){
        Log.d(TAG, "startDownload");
        // Receives 10001 or 10002 from onDownloadStateChanged; it must be set before the service
        // reports a final state.
        mDownloaderHandler = handler;

        // Create stub for our service's client
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ObbDownloaderService.class);

        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.connect(mContext);
            Log.d(TAG, "mDownloaderClientStub connect");
        }

        // The extra only has to be non-empty so the service starts the OBB download
        Intent intent = new Intent();
        intent.putExtra(ObbDownloaderService.FAKE_KEY, ObbDownloaderService.FAKE_VALUE_NOT_NULL);
        // Replies from startObbDownload arrive here as what = 1 or what = 2 and are only logged;
        // nothing is forwarded to mDownloaderHandler.
        intent.putExtra(ObbDownloaderService.STARTDOWNLOADSERVICE_CALLBACK, new Messenger(new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                    case 1:
                        Log.d(TAG, "handleMessage 1");
                        break;
                    case 2:
                        Log.d(TAG, "handleMessage 2");
                        break;
                };
            }
        }));
        // The component is named explicitly with the package from ZeroEditingPublicResource, so
        // the intent reaches ObbDownloaderService.
        intent.setComponent(new ComponentName(ZeroEditingPublicResource.PACKAGE_NAME, ObbDownloaderService.class.getName()));
        mContext.startService(intent);
    }

    @Override
    public void onServiceConnected(Messenger m) {
        Log.d(TAG, "onServiceConnected");
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Registering the stub's messenger is what routes the service's progress and state calls
        // to this object; it relies on the stub created in startDownload.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());

    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Integer arithmetic truncates the percentage, so 511 of 2048 bytes gives 49 x 100 / 2048
        // style truncation, e.g. 511 * 100 / 2048 = 24%.
        Log.d(TAG, "onDownloadProgress, percent = " +
                Long.toString((progress.mOverallProgress * 100 / progress.mOverallTotal)) + "%");

    }

    @Override
    public void onDownloadStateChanged(int newState) {
        Log.d(TAG, "onDownloadStateChanged state :" + mContext.getString(Helpers.getDownloaderStringResourceIDFromState(newState)));
        // Any other state, such as a paused or running download, is only logged and leaves the
        // connection open.
        switch(newState){
            case STATE_COMPLETED:
                disconnect();
                mDownloaderHandler.sendEmptyMessage(10001);
                break;

            // failure states
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                disconnect();
                mDownloaderHandler.sendEmptyMessage(10002);
                break;

        }
    }

    /**
     * Does nothing when no stub was created; otherwise it stops receiving callbacks from the
     * service.
     */
    private void disconnect(){
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(mContext);
            Log.d(TAG, "mDownloaderClientStub disconnect");
        }
    }
}
