package com.htc.lib3.medialinksharedmodule.medialinkhd;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.awox.dtcpmiddlelayer.IDTCPService;
import com.awox.dtcpmiddlelayer.IDTCPServiceCB;
import com.htc.htcdlnainterface.IDLNAPluginService;
import com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNAContentItemDetails;
import com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNAControllerStatus;
import com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNAPushMediaInfo;
import com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNARemotePlaylistInfo;
import com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNAStatusBarData;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * To manage DLNA service and manipulate dlna things by call to dlna service.
 */
public class HtcDLNAServiceManager {

	private final String CLASS_DONGLEINFO = "com.htc.service.DongleInfo";

	/**
	 * Threshold in seconds used when comparing positions after a client seek.
	 */
	private final int SEEK_THREADHOLD = 5;

	/**
	 * Callback interface for Renderer
	 */
	public interface DMRMirrorOutputCallback {
		/**
		 * Callback for DMR/Mirror on.
		 * @param cookie session cookie
		 * @param iDMCID renderer uid
		 */
		public void onDMRMirrorOn( int cookie, String iDMCID );
		/**
		 * Callback for start reading PCM data.
		 * @param iDMCID renderer uid
		 */
		public void onStartReadingPCMData( String iDMCID );
		/**
		 * Callback for stop reading pcm data.
		 * @param cookie session cookie
		 * @param iDMCID renderer uid
		 */
		public void onStopReadingPCMData( int cookie, String iDMCID );
	}

	public interface DLNAServiceStatusListener {
		/**
		 * Called when service connected
		 */
		public void onServiceConnected();

		/**
		 * Called when service disconnected
		 */
		public void onServiceDisconnected();
	}

	private Context mContext = null;
	private int mCookie = -1;
	private String mRendererId = null;
	private String mServerID = null;
	private boolean mRendererCreated = false;
	/**
	 * Run as DMR photo slide show.
	 */
	private boolean mRunAsSlideShow = false;

	private int mFilter = 0;
	/**
	 * -1 means no client seek is pending.
	 */
	private int mClientSeekTo = -1;
	/**
	 * Starts DISCONNECTED (9). It is volatile because service and handler callbacks change it from
	 * other threads.
	 */
	private volatile Integer mState = new Integer(9);

	private int mCurrentPos = 0;

	private boolean isDTCPIPContent = false;

	private final Uri mUriRendererSaver = null;
	private Uri mUriRendererGetter = null;

	private final Uri mUriDefRendererSaver = null;
	private Uri mUriDefRendererGetter = null;

	private IDLNAPluginService mService = null;

	private IDTCPService mDTCPService = null;

	private ServiceConnection mServiceConnection = new DLNAServiceServiceConnection();

	// Set when bindService is requested, cleared when unbound.
	private boolean mBindRequested = false;

	// A lock for mMiddleLayerListener
	private final Object mMiddleLayerListenerLockObject = new Object();
	private HtcDLNAMiddleLayerListener mMiddleLayerListener = null;
	private HtcDLNARendererDiscoverer mRendererDiscoverer = null;

	// A lock for mDLNAServiceStatusListener
	private final Object mDLNAServiceStatusListenerLockObject = new Object();
	private DLNAServiceStatusListener mDLNAServiceStatusListener = null;
	private ServiceConnection mDTCPServiceConnection = null;

	private HtcDLNADTCPFillBufferCallback mDTCPFillBufferCallback = null;

	private DLNAPushMediaInfo mMediaInfo = null;
	private boolean bIsDTCPSupport = false;
	private boolean bIsDTCPPlayEnd = false;
	private boolean bIsDTCPURINext = false;
	private boolean bDTCPGetURI = false;

	private DMRMirrorOutputCallback mDMRMirrorOutputCallback;

	private final IDTCPServiceCB.Stub mDTCPServiceCB = new IDTCPServiceCB.Stub() {

		@Override
		public void onServiceStartComplete() throws RemoteException {
			if (bDTCPGetURI)
			{
				Log.d("HtcDLNAServiceManager ", "onServiceStartComplete()");
				// The encrypted push buffer is requested only when a DTCP URI fetch is pending.
				// mMediaInfo must already be set by then.
				mService.newPushEncryptBuffer(mCookie, mRendererId, mMediaInfo.getInternalDLNAPushMediaInfo());

			}
		}

@Override
public void onReadByteNotify(long req_id, long pos, int size) throws RemoteException {
  if (mDTCPFillBufferCallback != null) {
      mDTCPFillBufferCallback.onReadByteNotify( req_id, pos, size );
  }
}

@Override
public void onServiceEventNotify(int type, int eventCode) throws RemoteException {
  // type 1: error event, type 2: information event
  if (type == 1) {
    // Only error event 1001 is turned into a client error (-32471). All other events are only
    // logged.
    switch (eventCode) {
    case 1001:
      sendErrorMsg(-32471, "Device does not support DTCP-IP");
      break;
    default:
      Log.d("HtcDLNAServiceManager ", "onServiceEventNotify(" + type + ", " + eventCode + ") - unhandle unknown error event");
      
    }
  } else if (type == 2) {
    Log.d("HtcDLNAServiceManager ", "onServiceEventNotify(" + type + ", " + eventCode + ") - unhandle information event");
    
  } else {
    Log.d("HtcDLNAServiceManager ", "onServiceEventNotify(" + type + ", " + eventCode + ") - unhandle unknown type event");
    
  }
  
}
	 };

	 private final Lock mPlayerThreadLock = new ReentrantLock();
	 private final Condition mPlayerThreadCondition = mPlayerThreadLock.newCondition();

	 private ControllerInfo mControllerInfo = null;


	 private final Handler mHandler = new Handler() {
		 @Override
		 public void handleMessage(Message msg) {
			 // 10001 applies the state carried in arg1, and 10002 refreshes and reports the
			 // playing position. release() removes both kinds.
			 switch (msg.what) {
			 case 10001:
				 Log.d("HtcDLNAServiceManager ", "handleMessage, Case MSG_CHANGE_STATE, setState(state:" + msg.arg1 + ", false)");
				 setState(msg.arg1, false, true);
				 break;
			 case 10002:
				 updatePlayingPosition();
				 break;
			 default:
				 super.handleMessage(msg);
			 }
		 }
	 };

	 public HtcDLNAServiceManager( Context context, int cookie, int filter) throws CookieException {
		 autoLog("State: " + getStateNameByStateCode(mState));
		 mContext = context;
		 mCookie = cookie;
		 mUriRendererGetter = Uri.parse( "content://dlna/dmr_func_get_current?cookie=" + String.valueOf(mCookie) );
		 mUriDefRendererGetter = Uri.parse( "content://dlna/dmr_func_get_default?cookie=" + String.valueOf(mCookie) );

		 mFilter = filter;
		 mControllerInfo = new ControllerInfo();
		 mRendererDiscoverer = new HtcDLNARendererDiscoverer(this);
		 // Filter 2 puts the whole session in slideshow mode. This changes how release() stops
		 // playback, which interval setDataSource passes, and how isPlaying() is answered.
		 mRunAsSlideShow = (filter == 2 ? true : false);
	 }


	 /**
	  * @param cookie session cookie
	  * @return whether the cookie is valid
	  */
	 private boolean checkCookieValue( int cookie ) {
		 // -1 is the unset value and 0xff (255) is also rejected. Every other int is accepted.
		 return cookie != -1 && cookie != 0xff;
	 }


	 /**
	  * Returns current session cookie (useful when you want to share this session with other components)<br/>
	  * @return current session cookie
	  */
	 public int getCurrentSessionCookie() {
		 autoLog("State: " + getStateNameByStateCode(mState));
	   return mCookie;
	 }


	 /**
	  * A function to set client seek to
	  * @param iclientseekto - the seek to position
	  */
	 public void setClientSeekTo(int iclientseekto){
		 mClientSeekTo=iclientseekto;
	 }

	 /**
	  * Returns current renderer id (useful when you want to share this renderer with other components)<br/>
	  * @return current renderer id
	  */
	 public String getRendererId() {
		 return mRendererId;
	 }

	 public HtcDLNARendererDiscoverer getHtcDLNARendererDiscoverer() {
		 return mRendererDiscoverer;
	 }


	 /**
	  * Returns current controller information that includes index, total, volume
	  * @return controller information
	  */
	 public ControllerInfo getControllerInfo() {
		 return mControllerInfo;
	 }


	 /**
	  * Sets renderer status listener. Only allowed in the idle or disconnected state.
	  *
	  * @param listener the HtcDLNARendererStatusListener instance
	  * @return -1000 on success, -1001 when called in a wrong state
	  */
	 public int setRendererStatusListener(HtcDLNARendererStatusListener listener) {
		 autoLog("State: " + getStateNameByStateCode(mState));
		 // Listeners can only be swapped before a renderer is in use, which means in IDLE or
		 // DISCONNECTED.
		 if ((mState != 8) && (mState != 9)) {
			 Log.d("HtcDLNAServiceManager ", "[setRendererStatusListener] called in wrong state: " + getStateNameByStateCode(mState));
			 return -1001;
		 }

		 initMiddleLayerListener();

		 // set renderer status listener
		 synchronized (mMiddleLayerListenerLockObject) {
			 if (mMiddleLayerListener != null) {
				 mMiddleLayerListener.setHtcDLNARendererStatusListener(listener);
			 }
		 }

		 return -1000;
	 }


	 /**
	  * Sets HtcDLNAServerStatusListener that can monitor DMS info.
	  *
	  * @param serverListener the HtcDLNAServerStatusListener instance
	  */
	 public void setServerStatusListener(HtcDLNAServerStatusListener serverListener) {
		 initMiddleLayerListener();

		 // set server status listener
		 synchronized (mMiddleLayerListenerLockObject) {
			 if (mMiddleLayerListener != null) {
				 mMiddleLayerListener.setHtcDLNAServerStatusListener(serverListener);
			 }
		 }
	 }


	 /**
	  * Sets controller status listener. Only allowed in the idle or disconnected state.
	  *
	  * @param listener the HtcDLNAControllerStatusListener instance
	  * @return -1000 on success, -1001 when called in a wrong state
	  */
	 public int setControllerStatusListener(HtcDLNAControllerStatusListener listener) {
		 autoLog("State: " + getStateNameByStateCode(mState));
		 if ((mState != 8) && (mState != 9)) {
			 Log.d("HtcDLNAServiceManager ", "[setControllerStatusListener] called in wrong state: " + getStateNameByStateCode(mState));
			 return -1001;
		 }

		 initMiddleLayerListener();

		 // set controller status listener
		 synchronized (mMiddleLayerListenerLockObject) {
			 if (mMiddleLayerListener != null) {
				 mMiddleLayerListener.setHtcDLNAControllerStatusListener(listener);
			 }
		 }

		 return -1000;
	 }


	 /**
	  * Sets listeners to monitor some DLNA service status such as connected and
	  * disconnected.
	  *
	  * @param listener
	  *            DLNAServiceStatusListener object.
	  * @return -1000 on success, -1001 when called in a wrong state
	  */
	 public int setDLNAServiceStatusListener(DLNAServiceStatusListener listener) {
		 autoLog("State: " + getStateNameByStateCode(mState));
		 // Only allowed in DISCONNECTED, that is before connect().
		 if (mState != 9) {
			 Log.d("HtcDLNAServiceManager ", "[setDLNAServiceStatusListener] called in wrong state: " + getStateNameByStateCode(mState));
			 return -1001;
		 }

			mDLNAServiceStatusListener = listener;

		 return -1000;
	 }



	 /**
	  * No-op when no DTCP service is bound. Otherwise it stops the DTCP server, unbinds, and nulls
	  * the reference, so a second call does nothing.
	  */
	 private void disconnectDTCPServer( boolean bplayend) {
		 if (mDTCPService != null) {
			 bIsDTCPPlayEnd = bplayend;
			 try {
				 mDTCPService.stopDTCPServer();
			 } catch (RemoteException e) {
				 e.printStackTrace();
			 }

			 mContext.getApplicationContext().unbindService(mDTCPServiceConnection);
			 mDTCPService = null;
		 }
	 }

	 /**
	  * Release HtcDLNAServiceManager and release all binding in return.
	  *
	  * @return -1000 on success, -1001 when called in a wrong state
	  */
	 public int release() {
		 autoLog("State: " + getStateNameByStateCode(mState));
		 // release() works only once. After it, state END rejects a second call and
		 // cleanDataMember has dropped the context and service.
		 if (mState == 10) {
			 Log.d("HtcDLNAServiceManager ", "[release] called in wrong state: " + getStateNameByStateCode(mState));
			 return -1001;
		 }

		 // The previous state is captured before switching to END, because it decides below
		 // whether playback and the media controller are torn down.
		 int oldstate = mState;
		 setState(10, false, true);

		 if (mRendererDiscoverer != null) {
			 mRendererDiscoverer.cancelTimer();
		 }

		 synchronized (mMiddleLayerListenerLockObject) {
			 try {
				 if (mMiddleLayerListener != null) {
					 if (mService != null) {
						 // The callback is unregistered before reset() so the service stops
						 // calling into a listener that is being cleared.
						 mService.unregisterCallback(mCookie, mMiddleLayerListener);
					 }
					 mMiddleLayerListener.reset();
					 mMiddleLayerListener = null;
				 }
			 } catch (RemoteException e) {
				 e.printStackTrace();
			 }
		 }



		 // From IDLE the playback and controller teardown is skipped. From any other state,
		 // playback is stopped first (the slideshow is set to state 1, or stop() is called), and
		 // then the media controller is destroyed.
		 if (oldstate != 8) {
			 try {
				 // Pending state and position messages are dropped so that the handler does not
				 // run after teardown.
				 mHandler.removeMessages(10001);
				 mHandler.removeMessages(10002);

				 if (mService != null) {
					 if (mRunAsSlideShow)
						 mService.setDMCPhotoSlideshowState(mCookie, mRendererId, 1);
					 else
						 mService.stop(mCookie, mRendererId);
					 mCurrentPos = 0;
					 mService.destroyMediaController(mCookie, mRendererId);
				 }
				 disconnectDTCPServer( false );
				 isDTCPIPContent = false;
			 } catch (RemoteException e) {
				 e.printStackTrace();
			 }
		 }

	   // Unbind when a bind is held, connected or still pending. mService is still non-null here
	   // because cleanDataMember clears it only afterwards.
	   if (mServiceConnection != null && (mService != null || mBindRequested)) {
	     mContext.getApplicationContext().unbindService(mServiceConnection);
	     Log.d("HtcDLNAServiceManager ", "[release] unbindService.");
	   }

	   cleanDataMember();
		 return -1000;
	 }

	 /**
	  * After this the instance holds no context or service, and only the state END remains to
	  * reject further calls.
	  */
	 private void cleanDataMember() {
		 mContext = null;
		 mService = null;
		 mDTCPService = null;
		 mServiceConnection = null;
		 mDTCPServiceConnection = null;
		 mDTCPFillBufferCallback = null;
		 mMediaInfo = null;
		 mMiddleLayerListener = null;
		 mRendererDiscoverer = null;
		 mDLNAServiceStatusListener = null;
		 mDMRMirrorOutputCallback = null;
	 }

	 private void initMiddleLayerListener() {
		 synchronized (mMiddleLayerListenerLockObject) {
			 // One listener instance per connection. Every setter fills in the same object, which
			 // onServiceConnected registers.
			 if (mMiddleLayerListener == null) { // unique
				 mMiddleLayerListener = new HtcDLNAMiddleLayerListener(HtcDLNAServiceManager.this);
			 }
		 }
	 }


	 /**
	  * Creates a connection to Upnp service
	  * @return -1000 on success, -1001 when called in a wrong state,
	  *         -1004 when no DLNAServiceStatusListener is set
	  */
	 public int connect() {
		 autoLog("State: " + getStateNameByStateCode(mState));
		 if (mState != 9) {
			 Log.e("HtcDLNAServiceManager ", "[connect] called in wrong state: " + getStateNameByStateCode(mState));
			 return -1001;
		 }

		 // The status listener is the only way to learn when the bind completes, so connecting
		 // without one is refused.
		 if ( mDLNAServiceStatusListener == null ) {
			 Log.e("HtcDLNAServiceManager ", "[connect] please set DLNAServiceStatusListener before connect()." );
			 return -1004;
		 }

		 // When already bound, the state moves straight to IDLE and the status listener is called
		 // before connect() returns.
		 if (mService != null) {
			 if (mDLNAServiceStatusListener != null) {
				 setState(8, false, true);
				 mDLNAServiceStatusListener.onServiceConnected();
			 }
		 } else {
			 Log.d("HtcDLNAServiceManager ", "Request connect service");
			 // disconnect() and release() drop the middle-layer listener, so a fresh one is made
			 // here. Renderer, server and controller listeners set before a disconnect are not
			 // carried over and must be set again.
			 initMiddleLayerListener();

			 Intent intent = new Intent("com.htc.htcdlnamiddlelayer.DLNAService");
			 intent.putExtra("binder_name", getClass().getName());
			 intent.setPackage("com.htc.htcdlnamiddlelayer");
			 // The service is started before the bind because the bind uses flag 0, which does not
			 // create the service. Without startService the connection would never arrive.
			 mContext.startService(intent);

			 // The result arrives later in DLNAServiceServiceConnection.onServiceConnected, which
			 // registers the middle-layer listener and moves to IDLE.
			 mContext.getApplicationContext().bindService(intent, mServiceConnection, 0);
			 mBindRequested = true;

			 bIsDTCPSupport = isDTCPSupport();
		 }

		 return -1000;

	 }

	 /**
	  * disconnect renderer and release all the variable initialized. <BR>if user
	  * desires to connect again, please access {@link #connect()} again.
	  */
	 public void disconnect() {
		 autoLog("State: " + getStateNameByStateCode(mState));
		 // No-op when never bound, already disconnected or released.
		 if (((mService == null || mState == 9) && !mBindRequested) || mState == 10) {
			 return;
		 }
		 Log.d("HtcDLNAServiceManager ", "Request disconnect service");

		 // The state becomes DISCONNECTED before teardown. A re-entrant or repeated disconnect()
		 // then returns at the guard above.
		 setState(9, false, true);

		 if (mRendererDiscoverer != null) {
			 mRendererDiscoverer.cancelTimer();
		 }

		 try {
			 synchronized (mMiddleLayerListenerLockObject) {
				 if (mMiddleLayerListener != null) {
					 if (mService != null) {
						 mService.unregisterCallback(mCookie, mMiddleLayerListener);
					 }
					 mMiddleLayerListener.reset();
					 mMiddleLayerListener = null;
				 }
			 }
			 if (mContext != null && mContext.getApplicationContext() != null) {
				 mContext.getApplicationContext().unbindService(mServiceConnection);
				 mBindRequested = false;
			 } else {
			   Log.e("HtcDLNAServiceManager ", "disconnect(), mContext or its ApplicationContext is null");
			 }
		 } catch (RemoteException e) {
			 e.printStackTrace();
		 }
		 mService = null;

		 synchronized (this.mDLNAServiceStatusListenerLockObject) {
			 DLNAServiceStatusListener listener = mDLNAServiceStatusListener;
			 if (listener != null) {
				 listener.onServiceDisconnected();
				 // The status listener is cleared after being told about the disconnect. connect()
				 // returns -1004 until a new one is set.
				 mDLNAServiceStatusListener = null;
			 }
		 }

		 mDMRMirrorOutputCallback = null;

	 }


	 /**
	  * Sets current/default renderer id
	  *
	  * @param rendererId
	  * @param statusBarData the renderer information used when connected for the first time
	  * @return -1000 on success, -1002 for no renderer id, -1001 when called in a wrong state,
	  *         -1007 for an invalid session cookie, -1006 when the media controller could not be created
	  */
	 public int setRenderer(String rendererId, DLNAStatusBarData statusBarData) {
		 autoLog("State: " + getStateNameByStateCode(mState));
		 if (rendererId == null)
		   return -1002;

		 Log.d( "HtcDLNAServiceManager ", "[setRenderer] renderId = " + rendererId + ", statusBarData = " + statusBarData );
		 // A bound service (any state but disconnected or end) and a valid cookie are required
		 // before a media controller is created.
		 if (mState == 9 || mState == 10) {
			 Log.e("HtcDLNAServiceManager ", "[setRenderer] called in wrong state: " + getStateNameByStateCode(mState));
			 return -1001;
		 } else if ( checkCookieValue(mCookie) == false ) {
			 Log.e( "HtcDLNAServiceManager ", "[setRenderer] Please set valid session cookie first." );
			 return -1007;
		 }

		 try {
			 // The id is stored before creation is attempted, so it stays set even when creation
			 // fails with -1006.
			 mRendererId = rendererId;
			 int result = createMediaControllerAndSetControllerInfo(mRendererId, statusBarData);
			 if (result == -1006) {
				 return -1006;
			 }
			 // The position is read after creation, because getCurrentPosition gives 0 while
			 // mRendererCreated is false.
			 mControllerInfo.mPosition = getCurrentPosition();
			 saveRenderer();
			 mService.getRendererList(mCookie);
		 } catch (RemoteException e) {
			 e.printStackTrace();
		 }

		 return -1000;
	 }


	 /**
	  * Creation uses mRendererId, which the caller must set first. rendererId is only used for the
	  * subscribe notification. A result of 0 means failure and returns -1006 with mRendererCreated
	  * false, and any other value marks the renderer created.
	  */
	 private int createMediaControllerAndSetControllerInfo(String rendererId, DLNAStatusBarData statusBarData) {
		 try {
			 mRendererCreated = false;
			 int result = 0;
			 if (statusBarData != null)
				 result = mService.createMediaController(mCookie, mRendererId, statusBarData.getInternalDLNAStatusBarData() );
			 else
				 result = mService.createMediaController(mCookie, mRendererId, null);
			 Log.d( "HtcDLNAServiceManager ", "[setRenderer] createMediaController result:"  + result + ", mCookie: " + mCookie + ", mRendererId: " + mRendererId);
			 mRendererCreated = (result != 0) ? true : false;

			 if (result == 0) {

				 Log.d( "HtcDLNAServiceManager ", "[setRenderer] Set renderer faild with renderer ID: " + mRendererId);
				 return -1006;
			 }

			 DLNAControllerStatus status = getServiceControlStatus();
			 if(status != null) {
				 mControllerInfo.mRepeat = status.getRepeatState();
				 mControllerInfo.mShuffle = status.getShuffle();
				 mControllerInfo.mVolume = status.getVolumeValue();
				 mControllerInfo.mRendererId = mRendererId;
				 mControllerInfo.mDuration = (int) status.getDuration();

				 int state = status.getCurDMRPlayState();
				 Log.d( "HtcDLNAServiceManager ", "[setRenderer] Get current DMR init state( " + getStateNameByStateCode(state) + " ) and set to DLNAManager.");
				 // The renderer may already be playing or paused when bound late, so its current
				 // state is adopted without waiting for a callback.
				 if (state == 1000)
					 state = 1;

				// this may happen if you bind the service late, and DMR already in playing or paused state
				if (isValidState(state)){
					Log.d( "HtcDLNAServiceManager ", "[setRenderer]  setState( " + getStateNameByStateCode(state) + " ).");
					setState(state, false, false); // false: not calling middle layer
				}

				 // Result 2 means the renderer was already subscribed. Its list, item info, index
				 // and total are refreshed, and a subscribe-success response (-325) is sent as if
				 // it had just been subscribed.
				 if(result == 2) { //already subscribed this renderer
					 refreshRendererList();  	//need to update renderer UDN messages, re-search and refresh renderer list
					 Log.d( "HtcDLNAServiceManager ", "[setRenderer] Same renderer id already exists in DLNA Service: " + mRendererId);
					 this.mService.getDMCControlItemInfo(mCookie, mRendererId);

					 mControllerInfo.mIndex = status.getCurrentIndex();
					 mControllerInfo.mTotal = status.getTotalCount();

					 if (mMiddleLayerListener != null) {
						 mMiddleLayerListener.controllerResponseNotify(rendererId, -325, "Device subscribe success response");
					}
				 }
			 }
		 } catch (RemoteException e) {
			 e.printStackTrace();
			 if (!mRendererCreated)
				 return -1006;
		 }

		 return -1000;
	 }



	 public boolean isDTCPSupport() {
		 // Queried with cookie 0, so the answer does not depend on this session's cookie.
		 String dpsvr = mContext.getContentResolver().getType(Uri.parse("content://dlna/device_func_get_dtcp_support?cookie=0"));
		 if( dpsvr != null && dpsvr.equals("true"))
			 return true;
		 return false;
	 }

	 /**
	  * Sets list data source
	  *
	  * @param data the remote playlist information
	  */
	 public void setDataSource(DLNARemotePlaylistInfo data) {
		 // When the service, renderer or data is missing, nothing happens and nothing is reported.
		 // Otherwise any DTCP session is closed before the new playlist replaces the current
		 // source.
		 if (mService != null && mRendererCreated && data != null) {
			 Log.d( "HtcDLNAServiceManager ", "[setDataSource] DLNARemotePlaylistInfo = " + data );
			 disconnectDTCPServer( false );
			 isDTCPIPContent = false;
			 try {
				 mServerID = data.getServerID();
				 mService.newRemotePlaylist(mCookie, mRendererId, data.getInternalDLNARemotePlaylistInfo());
			 } catch (RemoteException e) {
				 e.printStackTrace();
			 }
		 }
	 }


	 /**
	  * Sets page URI data source
	  *
	  * @param pushList the media information list to be play
	  * @param startIndex the start play index
	  * @return -1000 on success, -1002 otherwise
	  */
	 public int setDataSource(int[] pushList, int startIndex)
	 {
		 if (mService != null && mRendererCreated && pushList != null) {
			 autoLog("State: " + getStateNameByStateCode(mState));
			 Log.d( "HtcDLNAServiceManager ", "[setDataSource] pushList = " + pushList+", start index = "+startIndex);
			 try {
				 // In slideshow mode 8000L is passed as the last argument, otherwise 0L.
				 mService.newPushPlaylist(mCookie, mRendererId, startIndex, pushList, mFilter, mRunAsSlideShow ? 8000L : 0L);
			 } catch (RemoteException e) {
				 e.printStackTrace();
			 }
		 } else {
			 return -1002;
		 }

		 return -1000;
	 }


	 /**
	  * Sets repeat state
	  *
	  * @param repeatMode one of 0, 1, 2
	  * @return -1000 on success, -1001 when called in a wrong state,
	  *         -1003 when the renderer is not ready, -1002 for an unknown repeat mode
	  */
	 public int setRepeat(int repeatMode) {
		 int ret = -1000;
		 // Repeat needs a renderer state, so it is rejected before setRenderer has moved past
		 // IDLE.
		 if (mState == 9  || mState == 8 || mState == 10) {
			 Log.d( "HtcDLNAServiceManager ", "[setRepeat] called in wrong state: " + getStateNameByStateCode(mState) );
			 ret = -1001;
		 } else {
			 // Repeat values outside 0 to 2 give -1002 without contacting the service.
			 if (repeatMode == 0 || repeatMode == 1 || repeatMode == 2) {
				 if (mService != null && mRendererCreated)
				 {
					 Log.d( "HtcDLNAServiceManager ", "[setRepeat] Request setRepeat = " + repeatMode );
					 try
					 {
						 mService.setRepeat(mCookie, mRendererId, repeatMode);
					 } catch (RemoteException e)
					 {
						 e.printStackTrace();
					 }
				 }
				 else
				 {
					 ret = -1003;
				 }
			 } else {
				 Log.d( "HtcDLNAServiceManager ", "[setRepeat] unknown repeat mode: " + repeatMode );
				 ret = -1002;
			 }
		 }

		 return ret;
	 }


	 private boolean saveRenderer() {
		 autoLog("State: " + getStateNameByStateCode(mState));
		 return saveRenderer(mRendererId);
	 }


	 private boolean saveRenderer(String rendererId) {
		 autoLog("State: " + getStateNameByStateCode(mState));
		 boolean flag = false;
		 // A null or empty id returns false without a provider call. Success is true only when the
		 // provider's type string is exactly "true".
		 if (rendererId != null && rendererId.length() > 0) {
			Uri uri = Uri.parse("content://dlna/dmr_func_set_current?cookie=" + mCookie + "&id=" + rendererId);
			String ret = mContext.getContentResolver().getType(uri);
			Log.d( "HtcDLNAServiceManager ", "[saveRenderer]: content://dlna/dmr_func_set_current?cookie=" + mCookie + "&id=" + rendererId );
			flag = "true".equals(ret);
		 }
		 return flag;
	 }


	 private DLNAControllerStatus getServiceControlStatus() {
		 autoLog("State: " + getStateNameByStateCode(mState));
		 DLNAControllerStatus cs = null;
		 try {
			 cs = DLNAControllerStatus.getDLNAControllerStatus( mService.getDMCControlStatus(mCookie, mRendererId) );
		 } catch (RemoteException e) {
			 e.printStackTrace();
		 }
		 return cs;
	 }


	 /**
	  * To play the item specified by index.
	  * @param index the item index that want to be played
	  * @return -1000 on success, -1001 when called in a wrong state,
	  *         -1003 when the renderer is not ready
	  */
	 public int play(long index) {
		 autoLog("State: " + getStateNameByStateCode(mState));
		 if (mService != null && mRendererCreated) {
			 // Play is allowed in PLAYING, TRANSITIONING, STOPPED, PAUSED and NO_MEDIA. Readiness
			 // is checked first, so -1003 takes precedence over -1001.
			 if (mState == 0 || mState == 5 || mState == 1 || mState == 2 || mState == 6) {
				 Log.d( "HtcDLNAServiceManager ", "[play] Request play @ " + index );
				 try {
					 mService.changePushPlaylistItem(mCookie, mRendererId, index);
				 } catch (RemoteException e) {
					 e.printStackTrace();
				 }
			 } else {
				 Log.d( "HtcDLNAServiceManager ", "[play] error state for play(), current state:" + getStateNameByStateCode(mState) );
				 return -1001;
			 }
		 } else { 
		   Log.d( "HtcDLNAServiceManager ", "[play], null == mService || !mRendererCreated, return RETURN_CODE_RENDERER_NOT_READY" );
			 return -1003;
		 }
		 return -1000;
	 }


	 /**
	  * To play the item specified by index.
	  *
	  * @param index
	  *            the item id that want to be played
	  * @return -1000 on success, -1001 when called in a wrong state,
	  *         -1003 when the renderer is not ready
	  */
	 public int play(String index) {
		 autoLog("State: " + getStateNameByStateCode(mState));
		 if (mService != null && mRendererCreated) {
			 if (mState == 0 || mState == 5  || mState == 1 ||mState == 2 || mState == 6) {
				 Log.d( "HtcDLNAServiceManager ", "[play] Request play @ " + index );
				 try {
					 mService.changeRemotePlaylistItem(mCookie, mRendererId, index);
				 } catch (RemoteException e) {
					 e.printStackTrace();
				 }
			 } else {
				 Log.d( "HtcDLNAServiceManager ", "[play] error state for play(), current state:" + getStateNameByStateCode(mState) );
				 return -1001;
			 }
		 } else { 
		   Log.d( "HtcDLNAServiceManager ", "[play], null == mService || !mRendererCreated, return RETURN_CODE_RENDERER_NOT_READY" );
			 return -1003;
		 }
		 return -1000;
	 }


	 /**
	  * To start photo slide show
	  */
	 public void startPhotoSlideShow() {
		 if (mService == null)
		 {
			 Log.e("HtcDLNAServiceManager ", "startPhotoSlideShow : invalid mService");
			 return;
		 }
		 else
		 {
			 Log.d("HtcDLNAServiceManager ", "startPhotoSlideShow");
			 try
			 {
				 mService.setDMCPhotoSlideshowState(mCookie, mRendererId, 0);
			 }
			 catch (RemoteException e)
			 {
				 e.printStackTrace();
			 }
		 }
	 }


	 /**
	  * To stop photo slide show
	  */
	 public void stopPhotoSlideShow() {
		 if (mService == null)
		 {
			 Log.e("HtcDLNAServiceManager ", "stopPhotoSlideShow : invalid mService");
			 return;
		 }
		 else
		 {
			 Log.d("HtcDLNAServiceManager ", "stopPhotoSlideShow");
			 try
			 {
				 mService.setDMCPhotoSlideshowState(mCookie, mRendererId, 1);
			 }
			 catch (RemoteException e)
			 {
				 e.printStackTrace();
			 }
		 }
	 }

	 /**
	  * To play previous item.
	  * @return -1000 on success, -1001 when called in a wrong state,
	  *         -1003 when the renderer is not ready
	  */
	 public int playPrevious() {
		 int ret = -1000;
		 if (this.mService != null && mRendererCreated) {

			 // Unlike play(), TRANSITIONING is refused here.
			 if (mState != 6 && mState != 0 && mState != 2 && mState != 1)
			 {
				 Log.d( "HtcDLNAServiceManager ", "[playPrevious] error status for playPrevious(), current status:" + mState );
				 return -1001;
			 }

			 Log.d( "HtcDLNAServiceManager ", "[playPrevious] Request previous" );
			 try {
				// a single item with repeat all restarts from the beginning
				if( getPlaylistSize() == 1 && getRepeatState()== 2 )
					seekTo( 0 );
				else {
					 mService.switchPlaylistPrevItem(mCookie, mRendererId);
					 synchronized(mMiddleLayerListenerLockObject) {
						 // When PAUSED, the listener is told PAUSED again directly. A setState(2)
						 // here would be dropped as a duplicate, because only PLAYING repeats get
						 // through.
						 if (mState == 2 && mMiddleLayerListener != null) {
							 HtcDLNAControllerStatusListener controllerStatusListener =
									 mMiddleLayerListener.getHtcDLNAControllerStatusListener();
							 if (controllerStatusListener != null) {
								 controllerStatusListener.onPlayStateChanged(2);
								 Log.d("HtcDLNAServiceManager ", "[playPrevious] force onPlayStateChanged(STATE_PAUSED)");
							 }
						 }
					 }
				 }
			 } catch (RemoteException e) {
				 e.printStackTrace();
			 }
		 }
		 else {
		   Log.d( "HtcDLNAServiceManager ", "[playPrevious] null == mService || !mRendererCreated");
		   ret = -1003;
		 }

		 return ret;
	 }


	 /**
	  * To play next item.
	  * @return -1000 on success, -1001 when called in a wrong state,
	  *         -1003 when the renderer is not ready
	  */
	 public int playNext() {
		 int ret = -1000;
		 if (this.mService != null && mRendererCreated) {
			 if (mState != 6 && mState != 0 && mState != 2 && mState != 1)
			 {
				 Log.d( "HtcDLNAServiceManager ", "[playNext] error status for playNext(), current status:" + mState );
				 return -1001;
			 }
			 Log.d( "HtcDLNAServiceManager ", "[playNext] Request next" );
			 try
			 {
				 // a single item with repeat all restarts from the beginning
				 if( getPlaylistSize() == 1 && getRepeatState()== 2 )
				 {
				 	seekTo( 0 );
				 }
				 else
				 {
					 mService.switchPlaylistNextItem(mCookie, mRendererId);
					 synchronized(mMiddleLayerListenerLockObject) {
						 if (mState == 2 && mMiddleLayerListener != null) {
							 HtcDLNAControllerStatusListener controllerStatusListener =
									 mMiddleLayerListener.getHtcDLNAControllerStatusListener();
							 if (controllerStatusListener != null) {
								 controllerStatusListener.onPlayStateChanged(2);
								 Log.d("HtcDLNAServiceManager ", "[playNext] force onPlayStateChanged(STATE_PAUSED)");
							 }
						 }
					 }
				 }
			 }
			 catch (RemoteException e)
			 {
				 e.printStackTrace();
			 }
		 }
		 else {
		   Log.d( "HtcDLNAServiceManager ", "[playNext] null == mService || !mRendererCreated");
		   ret = -1003;
		 }

		 return ret;
	 }


	 /**
	  * To seek to a time position.
	  * @param timeSecs seek to timeSecs second
	  * @see HtcDLNAControllerStatusListener#onUpdatePosition(int), #getCurrentPosition()
	  * @return -1000 on success, -1001 when called in a wrong state,
	  *         -1003 when the renderer is not ready
	  */
	 public int seekTo(int timeSecs) {
		 autoLog("State: " + getStateNameByStateCode(mState));
		 // Unlike play(), the state is checked before readiness, so a wrong state gives -1001 even
		 // with no renderer.
		 if ( mState != 0 && mState != 2 && mState != 1 )
		 {
			 Log.d( "HtcDLNAServiceManager ", "[seekTo] error state for seekTo(), current state:" + getStateNameByStateCode(mState) );
			 return -1001;
		 }
		 if ( mService != null && mRendererCreated) {
			 // Negative seek targets are clamped to 0.
			 if ( timeSecs < 0 )
				 timeSecs = 0;
			 Log.d( "HtcDLNAServiceManager ", "[seekTo] Request seekTo = " + timeSecs );
			 try {
				 // The target is recorded before the request so that getCurrentPosition can hold
				 // it until the renderer catches up.
				 mClientSeekTo=timeSecs;
				 mService.setSeek( mCookie, mRendererId, timeSecs);
			 } catch (RemoteException e) {
				 e.printStackTrace();
			 }
		 } else { 
		   Log.d( "HtcDLNAServiceManager ", "[seekTo], null == mService || !mRendererCreated, return RETURN_CODE_RENDERER_NOT_READY" );
			 return -1003;
		 }
		 return -1000;
	 }


	 /**
	  * Get repeat state
	  * @return the repeat mode
	  */
	 public int getRepeatState() {
		 autoLog("ControllerInfo.Repeat: " + mControllerInfo.mRepeat + ", State: " + getStateNameByStateCode(mState));
		 return mControllerInfo.mRepeat;
	 }


	 /**
	  * Updates the internal state and notifies the controller status listener.
	  */
	 protected synchronized void setState(int state, boolean fromMiddleLayer, boolean notifyUser) {
		 Log.d("HtcDLNAServiceManager ", "setState call stack:");
		 // Frames are taken by fixed index, so a change in call depth shifts which callers appear.
		 Log.d("HtcDLNAServiceManager ", "[Step 1] " + Thread.currentThread().getStackTrace()[4]);
		 Log.d("HtcDLNAServiceManager ", "[Step 2] " + Thread.currentThread().getStackTrace()[3]);
		 Log.d("HtcDLNAServiceManager ", "[Step 3] " + Thread.currentThread().getStackTrace()[2]);
		 int statePrev = getState();
		 Log.d( "HtcDLNAServiceManager ", "[setState] >>> newState = " + getStateNameByStateCode(state) + ", statePrev = " + getStateNameByStateCode(statePrev) + ", fromMiddleLayer = " + fromMiddleLayer );

		 // update internal state
		 synchronized (mState) {
			 // Code 1000 is not in isValidState, so it is stored as STOPPED. The DTCP server is
			 // also stopped here with the play-end flag set.
			 // createMediaControllerAndSetControllerInfo maps 1000 to STOPPED the same way.
			 if (state == 1000) {
				 state = 1;
				 disconnectDTCPServer( true );
			 }
			 if( state == 5 ||state == 0 )
				 bIsDTCPURINext = false;

			 if (isValidState(state)){
				 mState = state;
				 Log.d("HtcDLNAServiceManager ", "[setState] mControllerInfo.setPlayState("+getStateNameByStateCode(state)+")");
				 mControllerInfo.setPlayState(state);
			 }
		 }

		 // Unknown codes leave mState and the controller info unchanged and trigger no callback.
		 if (isValidState(state)) {
			 // prevent sending unnecessary callback
			 if (statePrev != state || (statePrev == 0 && state == 0)) {
				 synchronized (mMiddleLayerListenerLockObject) {
					 if (mMiddleLayerListener != null) {
						 HtcDLNAControllerStatusListener controllerStatusListener = mMiddleLayerListener.getHtcDLNAControllerStatusListener();
						 if (controllerStatusListener != null) {
							 controllerStatusListener.onPlayStateChanged(state);
						 }
					 }
				 }
			 } else {
				 Log.d( "HtcDLNAServiceManager ", "[setState] statePrev == newState == " + getStateNameByStateCode(state) );
			 }
		 }
	 }


	 private void updatePlayingPosition() {
		 autoLog("State: " + getStateNameByStateCode(mState));
		 int currentPosition = getCurrentPosition();

		 mControllerInfo.mPosition = currentPosition;
		 synchronized(mMiddleLayerListenerLockObject) {
			 if (mMiddleLayerListener != null) {
				 HtcDLNAControllerStatusListener controllerStatusListener =
						 mMiddleLayerListener.getHtcDLNAControllerStatusListener();
				 if (controllerStatusListener != null) {
					 controllerStatusListener.onUpdatePosition(currentPosition);
				 }
			 }
		 }
	 }


	 /**
	  * Gets the current state of renderer.
	  * @return the current state of renderer
	  */
	 public int getState() {
		 autoLog("State: " + getStateNameByStateCode(mState));
		 Log.d( "HtcDLNAServiceManager ", "[getState] state = " + getStateNameByStateCode(mState) );
		 return mState;
	 }


	 /**
	  * @return
	  *  -1: no service or renderer
	  *  otherwise: The play list size
	  */
	 public long getPlaylistSize() {
		 // -1 marks no service or renderer, which keeps it distinct from an empty playlist.
		 long total = -1L;
		 if (mService != null && mRendererCreated) {
			 try {
				 total = mService.getPlaylistTotalCount(mCookie, mRendererId);
			 } catch (RemoteException e) {
				 e.printStackTrace();
			 }
			 Log.d( "HtcDLNAServiceManager ", "[getPlaylistSize] total = " + total );
		 }
		 return total;
	 }

	 /**
	  * @return
	  *  -1: no service or renderer
	  *  otherwise: The playing index
	  */
	 public long getPlayingIndex() {
		 long index = -1L;
		 if (mService != null && mRendererCreated) {
			 try {
				 index = mService.getPlaylistPlayIndex(mCookie, mRendererId);
			 } catch (RemoteException e) {
				 e.printStackTrace();
			 }
			 Log.d( "HtcDLNAServiceManager ", "[getPlayingIndex] index = " + index );
		 }
		 return index;
	 }



	 private int getSlideShowStatus() {
		 autoLog("State: " + getStateNameByStateCode(mState));
		 // 1 is the value stopPhotoSlideShow sends, so "not running" is the default.
		 int nRet = 1;
		 if (mService != null && mRendererCreated) {
			 try {
				 nRet = mService.getDMCPhotoSlideshowState(mCookie, mRendererId);
			 } catch (RemoteException e) {
				 e.printStackTrace();
			 }
			 autoLog("[getSlideShowStatus] result = " + nRet);
		 }
		 return nRet;
	 }


	 /**
	  * Gets the current playing position. <BR>!! DO NOT call this API in callback function(for performance and stability issue).
	  *
	  * @see #getDuration()
	  *
	  * @return -1001 when called in a wrong state, or current playing position
	  */
	 public int getCurrentPosition() {
		 autoLog("State: " + getStateNameByStateCode(mState));
		 int iCurrentPos = 0;
		 if (mService != null && mRendererCreated) {
			 // Once the renderer is ready, the disconnected, idle and end states give -1001. When
			 // the renderer is not ready, the method always gives 0 without checking state.
			 if ( mState == 9 || mState == 8 || mState == 10 ) {
				 Log.d( "HtcDLNAServiceManager ", "[getCurrentPosition] error state for getCurrentPosition(), current state:" + getStateNameByStateCode(mState) );
				 return -1001;
			 } else if ( mState != 0 && mState != 2 && mState != 5 ) {
				 Log.d( "HtcDLNAServiceManager ", "[getCurrentPosition] error state for getCurrentPosition(), current state:" + getStateNameByStateCode(mState) + ", return pos:" + mCurrentPos );
				 return mCurrentPos;
			 }

			 try {
				 iCurrentPos = (int) mService.getPlayPosition(mCookie, mRendererId);
			 } catch (RemoteException e) {
				 e.printStackTrace();
			 }

			 boolean postionless0=false;
			 // A negative position from the service is returned as 0 and marked, so it does not
			 // overwrite the cached position below.
			 if (iCurrentPos < 0) {
				 postionless0=true;
				 iCurrentPos = 0;
			 }

			// While a client seek is pending, the renderer may still report positions near the old
			// spot, so the requested target is returned instead. Example: seek to 120 while cached
			// at 30, renderer reports 32. Then |30-120| = 90 > 5 and |32-30| = 2 <= 5, so 120 is
			// returned. A later report of 118 fails the first distance test (|30-120| is still 90,
			// but |118-30| = 88 > 5), so the else branch clears the seek and caches 118. The cache
			// is not updated while the seek target is being returned.
			if (mClientSeekTo>=0 && getDuration() > SEEK_THREADHOLD && 
				Math.abs(mCurrentPos-mClientSeekTo)>SEEK_THREADHOLD && Math.abs(iCurrentPos-mCurrentPos)<=SEEK_THREADHOLD) {
				Log.d("HtcDLNAServiceManager ", "[getCurrentPosition] return mClientSeekTo since distance between updated and current position is in SEEK_THREADHOLD");
				iCurrentPos = mClientSeekTo;
			} else {
				// Any report that breaks the hold ends the pending seek, and the reported value
				// becomes the new cached position.
				mClientSeekTo=-1;
				// A negative report was clamped to 0 for the return value, but the cache keeps the
				// last non-negative position, so a later comparison is not dragged to 0.
				mCurrentPos = postionless0?mCurrentPos:iCurrentPos;
				Log.d( "HtcDLNAServiceManager ", "[getCurrentPosition] " + mCurrentPos );
			}
		 }

		 return iCurrentPos;
	 }


	 /**
	  * @see #getCurrentPosition()
	  *
	  * @return 0 when the renderer is not ready, or total playing duration
	  */
	 public int getDuration() {
		 autoLog("State: " + getStateNameByStateCode(mState));
		 int duration = 0;
		 if (mService != null && mRendererCreated) {
		 	// Both branches return the cached duration from the controller info, so state does not
		 	// affect the result. The value is 0 only when the renderer is not ready.
		 	if ( mState != 0 && mState != 2 )
		 	{
		 		Log.d( "HtcDLNAServiceManager ", "[getCurrentPosition] error state for getPlayingPosition(), current state:" + getStateNameByStateCode( mState ) + ", return pos:" + mCurrentPos);
		 		return mControllerInfo.mDuration;
		 	}
		 	else
		 		return mControllerInfo.mDuration;
		 }
		 return duration;
	 }


	 /**
	  * Get whether the renderer is playing.
	  * @return whether the renderer is playing
	  */
	 public boolean isPlaying() {
		 autoLog("State: " + getStateNameByStateCode(mState));
		 // In slideshow mode the slideshow state is asked instead. 0 is the running value sent by
		 // startPhotoSlideShow. getSlideShowStatus falls back to 1 when not ready, so the answer
		 // is then false.
		 if (mRunAsSlideShow)
		 {
			 int nSlideShowStatus = getSlideShowStatus();
			 return (nSlideShowStatus == 0);
		 }
		 else
		 {
			 int state = getState();
			 return state == 0;
		 }
	 }


	 /**
	  * Get current item' details
	  * @return current item's details or null
	  */
	 public DLNAContentItemDetails getItemDetails() {
		 Log.d( "HtcDLNAServiceManager ", "[getItemDetails]" );
		 if (mState == 8 || mState == 9 || mState == 10) {
			 Log.d( "HtcDLNAServiceManager ", "[getItemDetails] error state for getItemDetails(), current state:" + getStateNameByStateCode(mState) );
			 return null;
		 } else if (mService == null || !mRendererCreated){
			 return null;
		 }
		 DLNAContentItemDetails details = null;
		 try {
			 // Each call also makes an extra remote call for the playing index and pushes the
			 // details to the controller listener.
			 details = DLNAContentItemDetails.getDLNAContentItemDetails(mService.getDMCContentItemDetails(mCookie, mRendererId, null, null));
			 synchronized(mMiddleLayerListenerLockObject) {
				 if (mMiddleLayerListener != null) {
					 HtcDLNAControllerStatusListener controlStatusListener =
							 mMiddleLayerListener.getHtcDLNAControllerStatusListener();
					 if (controlStatusListener != null) {
						 controlStatusListener.onItemDetailsUpdated(getPlayingIndex(), details);
					 }
				 }
			 }

		 } catch (RemoteException e) {
			 e.printStackTrace();
		 }

		 return details;
	 }


	 /**
	  * ReSearch renderer
	  */
	 public void refreshRendererList() {
		 autoLog("State: " + getStateNameByStateCode(mState));
		 if (mService != null) {
			 try {
				 mService.reSearchDevices(mCookie);
				 mService.getRendererList(mCookie);
			 } catch (RemoteException e) {
				 e.printStackTrace();
			 }
		 }
	 }


	 public void refreshServerList() {
		 autoLog("State: " + getStateNameByStateCode(mState));
		 if (mService != null) {
			 try {
				 mService.reSearchDevices(mCookie);
				 mService.getServerList(mCookie);
			 } catch (RemoteException e) {
				 e.printStackTrace();
			 }
		 }
	 }


	 /**
	  * To check whether a browsing call to the specified container is done
	  *
	  * @param cookie current cookie
	  * @param serverDeviceUid server UID
	  * @param containerId the specified container ID
	  * @return whether the browsing call is done
	  */
	 public boolean isBrowsingCmdDone(int cookie, String serverDeviceUid, String containerId){
	   boolean result = false;
	   if( mService == null ) {
	     Log.e("HtcDLNAServiceManager ", "isBrowsingCmdDone: invalid service" ); 
	   } else {
	     try {
	       result = mService.isBrowsingCmdDone( cookie, serverDeviceUid, containerId );
	     } catch (RemoteException e) {
	       e.printStackTrace();
	     } 
	   } 

	   return result;
	 }


	 /**
	  * To get the server thumbnail by session cookie and server ID.
	  *
	  * @param cookie current cookie
	  * @param serverID server ID
	  */
	 public void getServerThumbnail(int cookie, String serverID) {
		 if (mService == null) {
			 Log.e("HtcDLNAServiceManager ", "getServerThumbnail : invalid mService");
		 } else {
			 try {
				 mService.getServerThumbnail(cookie, serverID);
			 } catch (RemoteException e) {
				 e.printStackTrace();
			 }
		 }
	 }


	 /**
	  * Cancel getting conetent thumbnail by session cookie and a group ID.
	  *
	  * @param cookie current cookie
	  * @param groupID get content thumbnail with same group ID will be cancel all
	  */
	 public void cancelContentThumbnail(int cookie, int groupID) {
		 if (mService == null) {
			 Log.e("HtcDLNAServiceManager ", "cancelContentThumbnail : invalid mService");
		 } else {
			 try {
				 mService.cancelContentThumbnail(cookie, groupID);
			 } catch (RemoteException e) {
				 e.printStackTrace();
			 }
		 }
	 }


	 /**
	  * Get a content thumbnail by session cookie, server ID and content ID.
	  *
	  * @param cookie current cookie
	  * @param serverID server ID
	  * @param contentID content ID
	  * @param groupID group ID for content thumbnail (use for be canceled the specified group)
	  */
	 public void getContentThumbnail(int cookie, String serverID, String contentID, int groupID) {
		 if (mService == null) {
			 Log.e("HtcDLNAServiceManager ", "getContentThumbnail : invalid mService");
		 } else {
			 try {
				 mService.getContentThumbnail(cookie, serverID, contentID, groupID);
			 } catch (RemoteException e) {
				 e.printStackTrace();
			 }
		 }
	 }


	 /**
	  * Sending Browse() to specification DMS
	  * @param cookie current cookie
	  * @param serverDeviceUid server UID
	  * @param containerId specified server's container id
	  * @param firstIndex from which server's item in requested container
	  * @param itemCount count of request
	  * @param reponseDeliveryMode the Delivery mode on the response message from server
	  */
	 public void browse(int cookie, String serverDeviceUid, String containerId, long firstIndex, int itemCount, long reponseDeliveryMode) {

		 if (mService == null) {
			 Log.e("HtcDLNAServiceManager ", "browse : invalid mService");
		 } else {
			 try {
				 mService.browse(cookie, serverDeviceUid, containerId, firstIndex, itemCount, reponseDeliveryMode);
			 } catch (RemoteException e) {
				 e.printStackTrace();
			 }
		 }
	 }


	 /**
	  * Continues browsing below the specification DMS
	  * @param cookie current cookie
	  * @param serverDeviceUid server UID
	  * @param containerId specified server's container id
	  * @param sid first index
	  * @param first start index
	  * @param count count of request
	  * @param offset browsed item count
	  */
	 public void continueBrowseDown(int cookie, String serverDeviceUid, String containerId, long sid, long first, int count, int offset) {
		 if (mService == null) {
			 Log.e("HtcDLNAServiceManager ", "continueBrowseDown : invalid mService");
		 } else {
			 try {
				 mService.continueBrowseDown(cookie, serverDeviceUid, containerId, sid, first, count, offset);
			 } catch (RemoteException e) {
				 e.printStackTrace();
			 }
		 }
	 }


	 /**
	  * Cancel Container list below the specification DMS
	  * @param cookie current cookie
	  * @param serverDeviceUid Server UID
	  * @param containerId specified server's container id
	  * @param sid start index of the request
	  */
	 public void browseCancel(int cookie, String serverDeviceUid, String containerId, long sid) {
		 if (mService == null) {
			 Log.e("HtcDLNAServiceManager ", "browseCancel : invalid mService");
		 } else {
			 try {
				 mService.browseCancel(cookie, serverDeviceUid, containerId, sid);
			 } catch (RemoteException e) {
				 e.printStackTrace();
			 }
		 }
	 }


	 public void imageDownload(int cookie, String serverID, String contentID) {
		 if (mService == null) {
			 Log.e("HtcDLNAServiceManager ", "imageDownload : invalid mService");
		 } else {
			 try {
				 mService.imageDownload(cookie, serverID, contentID);
			 } catch (RemoteException e) {
				 e.printStackTrace();
			 }
		 }
	 }


	 public void getDMPContentItemDetails(int cookie, String serverID, String contentID) {
		 if (mService == null) {
			 Log.e("HtcDLNAServiceManager ", "getDMPContentItemDetails : invalid mService");
		 } else {
			 try {
				 mService.getDMPContentItemDetails(cookie, serverID, contentID);
			 } catch (RemoteException e) {
				 e.printStackTrace();
			 }
		 }
	 }


	 /**
	  * Snapshot of the renderer's controller data. The manager writes the private fields directly,
	  * and the setters serve outside updaters. Index and total start at -1, and play state starts
	  * as NO_MEDIA (6).
	  */
	 public static final class ControllerInfo {
		 private String mRendererId = "";
		 private String mRendererName = "";
		 private String mTitle = "";
		 private String mArtist = "";
		 private String mAlbum = "";
		 private String mDate;
		 private String mThumbnailPath = "";
		 private long mIndex = -1;
		 private long mTotal = -1;
		 private int mDuration;
		 private int mPosition = 0;
		 private boolean mMute;
		 private boolean mShuffle;
		 private int mRepeat;
		 private int mVolume;

		 private String curContentID;

		 private int mPlayState = 6;

		 ControllerInfo() {
		 }

		 public int getPlayState() {
			 return mPlayState;
		 }

		 public void setPlayState(int state) {
			 mPlayState = state;
		 }

		 public int getDuration() {
			 return mDuration;
		 }

		 public void setDuration(int duration) {
			 mDuration = duration;
		 }

		 public void setIndex(long index) {
			 mIndex = index;
		 }

		 public long getIndex() {
			 return mIndex;
		 }

		 public void setTotal(long total) {
			 mTotal = total;
		 }

		 public int getPosition() {
			 return mPosition;
		 }

		 public void setPosition(int position) {
			 mPosition = position;
		 }

		 public void setMute(boolean mute) {
			 mMute = mute;
		 }

		 public void setShuffle(boolean shuffle) {
			 mShuffle = shuffle;
		 }

		 public void setRepeat(int repeat) {
			 mRepeat = repeat;
		 }

		 public void setVolume(int volume) {
			 mVolume = volume;
		 }

		 public String getRendererId() {
			 return mRendererId;
		 }

		 public void setRendererName(String rendName) {
			 mRendererName = rendName;
		 }

		 public String getRendererName() {
			 return mRendererName;
		 }
		 public void setCurContentID( String aCurContentID ) {
		   curContentID = aCurContentID;
		 }
		 public void setAlbum(String album) {
			 mAlbum = album;
		 }

		 public void setArtist(String artist) {
			 mArtist = artist;
		 }

		 public String getTitle() {
			 return mTitle;
		 }

		 public void setTitle(String title) {
			 mTitle = title;
		 }

		 public void setDate(String date) {
			 mDate = date;
		 }

		 public void setThumbnailPath(String thumbnailPath) {
			 mThumbnailPath = thumbnailPath;
		 }

		 public String getThumbnailPath() {
			 return mThumbnailPath;
		 } 
		 public String getCurContentID() {
		    return curContentID;
		  } 
	 }

	 /**
	  * The frame index is fixed, so adding or removing a call level between the caller and this
	  * method changes which method and line get logged.
	  */
	 private static void autoLog(String appendString) {
		 Log.d("HtcDLNAServiceManager ", " " + Thread.currentThread().getStackTrace()[4].getMethodName() + "(), Line: "
				 + Thread.currentThread().getStackTrace()[4].getLineNumber() + (appendString == null ? "" : ", " + appendString ));
	 }

	 /**
	  * To send errors while occurred.
	  * @param error_id the error id
	  * @param error_msg the error message
	  * @return 0
	  */
	 private int sendErrorMsg(int error_id, String error_msg) {
		 // Errors are dropped silently when no controller listener is set.
		 synchronized(mMiddleLayerListenerLockObject) {
			 if (mMiddleLayerListener != null) {
				 HtcDLNAControllerStatusListener controllerStatusListener =
						 mMiddleLayerListener.getHtcDLNAControllerStatusListener();
				 if (controllerStatusListener != null) {
					 Log.d( "HtcDLNAServiceManager ", "[sendErrorMsg][id:" + error_id + "][msg:" + error_msg + "]" );
					 controllerStatusListener.onError(null, error_id, error_msg);
				 }
			 }
		 }
		 return 0; 
	 }

	 
	 public String getStateNameByStateCode(int stateCode) {
		 String stateName = "";
		 switch(stateCode) {
		 case 0:
			 stateName = "STATE_PLAYING (" + stateCode + ")";
			 break;
		 case 2:
			 stateName = "STATE_PAUSED (" + stateCode + ")";
			 break;
		 case 1:
			 stateName = "STATE_STOPPED (" + stateCode + ")";
			 break;
		 case 5:
			 stateName = "STATE_TRANSITIONING (" + stateCode + ")";
			 break;
		 case 6:
			 stateName = "STATE_NO_MEDIA (" + stateCode + ")";
			 break;
		 case 8:
			 stateName = "STATE_IDLE (" + stateCode + ")";
			 break;
		 case 9:
			 stateName = "STATE_DISCONNECTED (" + stateCode + ")";
			 break;
		 case 10:
			 stateName = "STATE_END (" + stateCode + ")";
			 break;
		 default:
			 Log.d( "HtcDLNAServiceManager ", "Unknown state code (" + stateCode + ")" );
			 stateName = "Unknown state code (" + stateCode + ")";
			 break;
		 }
		 return stateName;
	 }

	 /**
	  * 1000 is not valid here, so callers must map it to STOPPED before calling.
	  */
	 private boolean isValidState(int stateCode) {
		 boolean isValid = true;
		 switch(stateCode) {
		 case 0:
		 case 2:
		 case 1:
		 case 5:
		 case 6:
		 case 8:
		 case 9:
		 case 10:
			 isValid = true;
			 break;
		 default:
			 Log.d( "HtcDLNAServiceManager ", "Unknown state code (" + stateCode + ")" );
			 isValid = false;
			 break;
		 }
		 return isValid;
	 }

	 private class DLNAServiceServiceConnection implements ServiceConnection {
		 @Override
		 public void onServiceConnected(ComponentName classname, IBinder service) {
			 autoLog("State: " + getStateNameByStateCode(mState));
			 mService = IDLNAPluginService.Stub.asInterface(service);
			 Log.d( "HtcDLNAServiceManager ", "[onServiceConnected] mService = " + mService + ", classname = " + classname + ", IBinder=" +service);
			 if (mService == null) {
				 // A null binder is reported as a disconnect and leaves the state unchanged.
				 synchronized (mDLNAServiceStatusListenerLockObject) {
					 DLNAServiceStatusListener listener = mDLNAServiceStatusListener;
					 if (listener != null) {
						 listener.onServiceDisconnected();
					 }
				 }
			 } else {
				 try {
					 // Registers the listener created in connect(). The cookie scopes the
					 // registration, and the same cookie is used to unregister it in disconnect()
					 // and release().
					 mService.registerCallback(mCookie, mMiddleLayerListener);
					 mService.setDMCThumbSize(mCookie, "JPEG_SM,JPEG_TN,PNG_TN");
					 mService.setFilterType( mCookie, mFilter );
				 } catch (RemoteException e) {
					 e.printStackTrace();
				 }
				 // IDLE is set before onServiceConnected is sent, so calls made from that callback
				 // (setRenderer) pass their state checks.
				 setState(8, false /*not calling middle layer*/, true);
				 synchronized (mDLNAServiceStatusListenerLockObject) {
					 DLNAServiceStatusListener listener = mDLNAServiceStatusListener;
					 if (listener != null) {
						 listener.onServiceConnected();
					 }
				 }
			 }
		 }

		 @Override
		 public void onServiceDisconnected(ComponentName classname) {
			 autoLog("State: " + getStateNameByStateCode(mState));
			 Log.d("HtcDLNAServiceManager ", "[onServiceDisconnected] classname = " + classname);

			 // Only an unexpected loss moves to DISCONNECTED. After disconnect() or release(),
			 // mState is already 9 or 10 and is left alone.
			 if (mState != 10 && mState != 9) {
				 setState(9, false /*not calling middle layer*/, true);
				 mService = null;
			 }

			 synchronized(mDLNAServiceStatusListenerLockObject) {
				 DLNAServiceStatusListener listener = mDLNAServiceStatusListener;
				 if (listener != null) {
				     listener.onServiceDisconnected();
				 }
				 // The status listener is always cleared, so setDLNAServiceStatusListener must be
				 // called again before the next connect().
				 mDLNAServiceStatusListener = null;
				 mDMRMirrorOutputCallback = null;
			 }
		 }
	 }


	 /**
	  * To set DMC mode in the foreground or background <br>
	  * Note: Set it "false" if it goes to background
	  *
	  * @param ctx	Context is usually your Activity or Service.
	  * @param cookie  session cookie
	  * @param inForeground DMC in the foreground
	  * @return true/false: The result of the DMC setting inforeground/inbackground
	  */
	 public static boolean setDMCInTheForeground(Context ctx, int cookie, boolean inForeground)
	 {
		 // Returns true only when the provider answers "true" (ignoring case). A null context or a
		 // null answer gives false.
		 if(ctx != null) {
			 Uri mUriRendererGetter = Uri.parse( "content://dlna/dmr_func_set_dmc_in_the_foreground?cookie=" + cookie + "&dmcfg=" + inForeground);
			 String ret = ctx.getContentResolver().getType(mUriRendererGetter);
			 if ( ret != null )
				 return Boolean.valueOf( ret );
		 }

		 Log.e("HtcDLNAServiceManager ", "setDMCInTheForeground context is null");
		 return false;

	 }


}
