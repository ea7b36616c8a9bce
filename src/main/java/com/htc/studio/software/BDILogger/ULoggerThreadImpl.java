/*
 * Runs one background thread that executes queued jobs in turn. send fills a payload builder with
 * application, device, network, location, battery and process data and puts it in the Store;
 * dispatch asks the Store to send; addPolicyRequest asks the policy service for a policy.
 * getInstance creates the instance, which reads tracking flags and starts itself in its
 * constructor. Before taking jobs, run gets the Store if none was set and loads or creates a
 * client ID kept in the private file "BDILoggerClientId". A throwable from a job pauses the loop
 * for one second before it takes jobs again.
 */
package com.htc.studio.software.BDILogger;

import android.content.Context;

import com.htc.studio.bdi.log.Application;
import com.htc.studio.bdi.log.BDIPayload;
import com.htc.studio.bdi.log.Battery;
import com.htc.studio.bdi.log.ClientPayload;
import com.htc.studio.bdi.log.Device;
import com.htc.studio.bdi.log.Location;
import com.htc.studio.bdi.log.Network;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

class ULoggerThreadImpl extends Thread implements ULoggerThread {
	/**
	 * Unbounded, so add never blocks; jobs run in the order they were queued.
	 */
	private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	private final Context mContext;

	private volatile Store mStore;
	private volatile String mClientId;
	/**
	 * Set after a failure; the loop then sleeps one second and clears it, and queued jobs stay in
	 * the queue meanwhile.
	 */
	private volatile boolean mDisabled = false; // disable thread on errors

	/**
	 * Created lazily on the first getInstance call and reused afterwards.
	 */
	private static ULoggerThreadImpl sInstance;

	static ULoggerThreadImpl getInstance(Context ctx) {
		if( sInstance == null ) {
			sInstance = new ULoggerThreadImpl( ctx );
		}	
		return sInstance;
	}

	/**
	 * start comes after loadParameters so the tracking flags are set before run reads them. With a
	 * null context, if Log.throwException returns, mContext is null and the thread is never
	 * started.
	 */
	private ULoggerThreadImpl(Context ctx) {
		super(ULoggerThreadImpl.class.getSimpleName());

		if (ctx != null) {
			this.mContext = ctx.getApplicationContext();
			loadParameters();
			this.start();
		} else {
			Log.throwException("Error: context cannot be null", new IllegalArgumentException("context cannot be null") );
			this.mContext = null;
		}
	}

	/**
	 * Read once at construction; each fill method skips its data while its flag is false.
	 */
	private boolean mAutoDeviceInfoTracking = false;
	private boolean mAutoNetworkInfoTracking = false;
	private boolean mAutoLocationInfoTracking = false;
	private boolean mAutoBatteryInfoTracking = false;
	private boolean mAutoProcessInfoTracking = false;

	private void loadParameters(){
		ParameterLoader parameterFetcher = new ParameterLoader(mContext);

		mAutoDeviceInfoTracking = parameterFetcher.getBoolean( "bl_autoDeviceInfoTracking" );
		mAutoNetworkInfoTracking = parameterFetcher.getBoolean( "bl_autoNetworkInfoTracking" );
		mAutoLocationInfoTracking = parameterFetcher.getBoolean( "bl_autoLocationInfoTracking" );
		mAutoBatteryInfoTracking = parameterFetcher.getBoolean( "bl_autoBatteryInfoTracking" );
		mAutoProcessInfoTracking = parameterFetcher.getBoolean( "bl_autoProcessInfoTracking" );
	}

	@Override
	public void run() {

		Log.dDebug("Thread.run()");
		// A Store set beforehand is kept; only a null one is fetched from the service manager.
		if (mStore == null) {// nothing injected
			mStore = ULoggerServiceManager.getInstance(mContext).getStore();
		}

		// Initialize client ID
		try {
			mClientId = initializeClientId();
			Log.dDebug("Thread, client id="+mClientId);
		} catch (Throwable t) {
			Log.e("Error initializing the ULoggerThreadImpl", t);
			mDisabled = true;
		}

		// The loop never exits; an InterruptedException is only logged and does not pause the
		// loop.
		while(true) {
			try {
				if (!mDisabled) {
					Runnable r = queue.take();
					Log.dDebug("Thread, ========");
					long startTime=System.currentTimeMillis();
					r.run();
					long stopTime=System.currentTimeMillis();
					Log.dDebug("Thread, ======== "+(stopTime-startTime)+" millisec");
				} else {// wait a second, then re-enable
					Thread.sleep(1000);
					mDisabled = false;
				}
			} catch (InterruptedException e) {

				Log.e("Error on ULoggerThreadImpl", e);				
			} catch (Throwable t) {
				Log.e("Error on ULoggerThreadImpl", t);
				mDisabled = true;
			}
		}
	}

	private void queueToThread(Runnable r) {
		queue.add(r);
	}

	@Override
	public void send(final BDIPayload.Builder payload) {
		if (payload == null ) {// IGNORE
			Log.e("Thread send(), payload is null!");
			return;
		}
		// This is the same builder object, so changes the caller makes before the job runs show up
		// in the stored hit.
		final BDIPayload.Builder copyPayload = payload;
		Log.dDebug("Thread, ADD log");
		// queue request for thread
		queueToThread(new Runnable() {
			@Override
			public void run() {
				// Application info is always filled. Battery and process both rebuild
				// payload.client, and the process step builds on the client that the battery step
				// produced.
				fillApplicationInfo( copyPayload );
				fillDeviceInfo( copyPayload );
				fillNetworkInfo( copyPayload );
				fillLocationInfo( copyPayload );
				fillBatteryInfo( copyPayload );
				fillProcessInfo( copyPayload );

				// payload.record must already be set, since its ts is used as the hit's timestamp.
				mStore.putHit( copyPayload, copyPayload.record.ts );

			}
		});
	}

	private void fillApplicationInfo( final BDIPayload.Builder payload ) {
		Application.Builder appInfo = BDILogFillingHelper.fillApplicationInfo( mContext, mClientId );
		payload.app( appInfo.build() );
	}

	private void fillDeviceInfo( final BDIPayload.Builder payload ) {
		if( mAutoDeviceInfoTracking ) {
			Device.Builder info = BDILogFillingHelper.fillDeviceInfo( mContext );
			payload.device( info.build() );
		}
	}

	private void fillNetworkInfo( final BDIPayload.Builder payload ) {
		if( mAutoNetworkInfoTracking ) {
			Network.Builder info = BDILogFillingHelper.fillNetworkInfo( mContext );
			payload.network( info.build() );
		}
	}

	/**
	 * With no location in the payload and auto tracking on, a full location is collected;
	 * otherwise the builder starts from payload.location and only region is replaced.
	 */
	private void fillLocationInfo( final BDIPayload.Builder payload ) {
		Location.Builder info;
		if( payload.location == null && mAutoLocationInfoTracking ) {
			info = BDILogFillingHelper.fillLocationInfo( mContext );
		} else {
			info = new Location.Builder( payload.location );
			info.region = BDILogFillingHelper.getRegion( mContext, null );
		}

		payload.location( info.build() );
	}

	private void fillBatteryInfo( final BDIPayload.Builder payload ) {
		if( mAutoBatteryInfoTracking ) {
			Battery.Builder info = BDILogFillingHelper.fillBatteryInfo( mContext );
			ClientPayload.Builder clientpayload = BDILogFillingHelper.appendToClientPayload(payload.client, null, info, null, null );
			payload.client(clientpayload.build());
		}
	}

	private void fillProcessInfo( final BDIPayload.Builder payload ) {
		if( mAutoProcessInfoTracking ) {
			com.htc.studio.bdi.log.Process.Builder info = BDILogFillingHelper.fillProcessInfo( mContext );
			ClientPayload.Builder clientpayload = BDILogFillingHelper.appendToClientPayload(payload.client, null, null, null, info );
			payload.client(clientpayload.build());
		}
	}

	@Override
	public void dispatch() {
		// send immediately, queue to thread
		queueToThread(new Runnable() {
			@Override
			public void run() {
				mStore.dispatch();
			}
		});
	}

	@Override
	public void addPolicyRequest(){
		queueToThread(new Runnable() {
			@Override
			public void run() {
				BDILoggerPolicyServiceManager.getInstance(mContext).requestPolicy();
			}
		});
	}

	@Override
	public Thread getThread() {
		return this;
	}

	/**
	 * Reads at most 128 bytes. A longer file is deleted, but the first 128 bytes still serve as
	 * the ID for this run. An empty file is deleted, and it or a missing file leads to a new ID.
	 */
	String initializeClientId() {
		String rslt = null;
		FileInputStream input = null;
		int readLen;
		try {
			input = mContext.openFileInput("BDILoggerClientId");

			byte[] bytes = new byte[1024];
			// A stored 36-character UUID gives readLen 36 and leaves available() at 0, so it is
			// used as is.
			readLen = input.read(bytes, 0, 128);

			if(input.available() > 0){
				Log.eDebug("clientId file seems corrupted, deleting it.");
				mContext.deleteFile("BDILoggerClientId");
			}
			if(readLen <= 0){
				Log.eDebug("clientId file seems empty, deleting it.");
				mContext.deleteFile("BDILoggerClientId");
			} else {
				rslt = new String( bytes, 0, readLen );
			}

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			Log.e("Error reading clientId file, deleting it.");
			mContext.deleteFile("BDILoggerClientId");
		} catch (NumberFormatException e) {
			Log.e("cliendId file doesn't have long value, deleting it.");
			mContext.deleteFile("BDILoggerClientId");
		}
		finally {
			Utils.closeQuietly(input);
		}

		if (rslt == null) {
			rslt = generateClientId();
		}

		return rslt;
	}

	@Override
	public LinkedBlockingQueue<Runnable> getQueue() {
		return this.queue;
	}

	/**
	 * If the new ID cannot be saved, the ID for this run becomes "0".
	 */
	private String generateClientId() {
		String result = UUID.randomUUID().toString().toLowerCase();
		if (!storeClientId(result)) {
			result = "0";
		}
		return result;
	}

	/**
	 * Returns true only after the write succeeds; failed stays false, so either exception returns
	 * false.
	 */
	private boolean storeClientId(String clientId) {
		boolean failed = false;
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces any existing file content with the new ID.
			fos = mContext.openFileOutput("BDILoggerClientId", Context.MODE_PRIVATE);
			fos.write(clientId.getBytes());
			return true;
		} catch (FileNotFoundException e) {
			Log.e("Error creating clientId file.", e);
		} catch (IOException e) {
			Log.e("Error writing to clientId file.", e);
		} finally {
			Utils.closeQuietly(fos);
		}
		return failed;
	}
}
