/*
 * Bridges the media manager to the photo-platform service. It maps platform service types to
 * media-manager service bits, label strings and sort priorities, and reports the link state of
 * each service. Callers share one platform client per instance by calling connect and disConnect
 * with an identifier; the client is built on the first connect and torn down when the last
 * identifier leaves or the service connection drops. resetServicePriority rewrites the static
 * priority tables from the enabled-services preference, and the MediaObjectEx comparator and
 * getPPServicePriority read them. An uninstall receiver starts a forced cloud database resync on a
 * background thread when a removed package's data names the platform package.
 */
package com.htc.mediamanager.cloud;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseIntArray;

import com.drarevio.mercury.ConnectionCallbacks;
import com.drarevio.mercury.PhotoPlatformClient;
import com.drarevio.mercury.PhotoPlatformListener;
import com.drarevio.mercury.data.UserData;
import com.drarevio.mercury.data.UserProfile;
import com.drarevio.mercury.provider.PhotoPlatformContract;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.ServiceObject;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.R;
import com.htc.mediamanager.cloud.utils.CloudPrefUtils;
import com.htc.mediamanager.cloud.utils.PPUtils;
import com.htc.mediamanager.crawler.MediaObjectEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class PPClientWrapper {
	private final static String TAG = PPClientWrapper.class.getSimpleName();
	/**
	 * Identifiers of the current users of the client. Because it is a set, connecting twice with
	 * one identifier counts once and a single disConnect releases it. It is changed only inside
	 * the synchronized connect and disconnect methods.
	 */
	private HashSet<String> mPPUserSet = new HashSet<String>();
	/**
	 * Keys are platform service types and values are single-bit media-manager types, so each value
	 * can be tested against the enabled-services bitmask and against a requested serviceType mask.
	 */
	public static final HashMap<Integer, Integer> sPPServiceMMServiceMap = new HashMap<Integer, Integer>();

	static {
		// Assign [PhotoPlatform Service Type] to [MediaManager Server Type]
		sPPServiceMMServiceMap.put(2, 2); // Dropbox
		sPPServiceMMServiceMap.put(6, 16); // Google Drive
		sPPServiceMMServiceMap.put(4, 8); // Flickr
		sPPServiceMMServiceMap.put(3, 4); // Facebook
	}

	/**
	 * Keyed by the media-manager type from the map above. getPPCloudServices looks up a label for
	 * every type it emits, so both maps must hold the same four types.
	 */
	public static final HashMap<Integer, Integer> sMMServiceLabelMap = new HashMap<Integer, Integer>();
	static {
		// Assign [MediaManager Service Type] to [Server Type label string id]
		sMMServiceLabelMap.put(2, R.string.mediamanager_dropbox); // Dropbox
		sMMServiceLabelMap.put(16, R.string.mediamanager_googledriver); // Google
																		// Drive
		sMMServiceLabelMap.put(8, R.string.mediamanager_flickr); // Flickr
		sMMServiceLabelMap.put(4, R.string.mediamanager_facebook); // Facebook
	}

	/**
	 * When either name is null the two objects are treated as equal, so entries built without a
	 * label keep whatever order they had relative to the others.
	 */
	public static Comparator<ServiceObject> COMPARE_BY_SERVICE_NAME = new Comparator<ServiceObject>() {
		public int compare(final ServiceObject one, final ServiceObject other) {
			if (one.getName() != null && other.getName() != null) {
				return one.getName().compareTo(other.getName());
			}
			return 0;
		}
	};

	// Assign [MediaManager Service Type] to [MediaManager Server priority]
	// LOCAL(page 1) > Dropbox > Google Driver > Flicker > Facebook
	private static SparseIntArray sMMServiceTypePriority = new SparseIntArray(4);
	static {
		sMMServiceTypePriority.put(1, 5);
		sMMServiceTypePriority.put(2, 4);
		sMMServiceTypePriority.put(16, 3);
		sMMServiceTypePriority.put(8, 2);
		sMMServiceTypePriority.put(4, 1);
	}
	/**
	 * Sorts higher priority first, so type 1 (priority 5) comes before type 2 (priority 4). A type
	 * missing from the table, or one set to 0 by resetServicePriority, gets priority 0 and sorts
	 * last.
	 */
	public static final Comparator<MediaObjectEx> sMMServiceTypePriorityComparator = new Comparator<MediaObjectEx>() {
		@Override
		public int compare(MediaObjectEx lhs, MediaObjectEx rhs) {
			int lhsPriority = sMMServiceTypePriority.get(lhs.getServiceType(), 0);
			int rhsPriority = sMMServiceTypePriority.get(rhs.getServiceType(), 0);
			if (lhsPriority > rhsPriority) {
				return -1;
			} else if (lhsPriority < rhsPriority) {
				return 1;
			} else if (lhs.getDuplicateValue() < rhs.getDuplicateValue()) {
				return -1;
			} else if (lhs.getDuplicateValue() > rhs.getDuplicateValue()) {
				return 1;
			} else {
				return 0;
			}
		}
	};

	/**
	 * Returns the live table, not a copy, so callers also see the zeroed priorities that
	 * resetServicePriority writes.
	 */
	public static SparseIntArray getPPServicePriority() {
		return sPPServicePriority;
	}

	/**
	 * Keeps both priority tables in step with the enabled-services bitmask. Each enabled service
	 * gets its default priority and each disabled one gets 0, and the platform-side entry is keyed
	 * by the matching platform type (bit 16 updates platform type 6). Nothing is done when the
	 * mask equals the last one seen. Example: mask 6 keeps types 2 and 4 at priorities 4 and 1 and
	 * sets types 16 and 8 to 0.
	 */
	public static synchronized void resetServicePriority(Context context) {
		int enabledServices = CloudPrefUtils.retreiveEnabledServices(context);
		if (nLatestEnabledServices != enabledServices) {
			if ((enabledServices & 2) == 2) {
				sMMServiceTypePriority.put(2, 4);
				sPPServicePriority.put(2, 4);
			} else {
				sMMServiceTypePriority.put(2, 0);
				sPPServicePriority.put(2, 0);
			}
			if ((enabledServices & 16) == 16) {
				sMMServiceTypePriority.put(16, 3);
				sPPServicePriority.put(6, 3);
			} else {
				sMMServiceTypePriority.put(16, 0);
				sPPServicePriority.put(6, 0);
			}
			if ((enabledServices & 8) == 8) {
				sMMServiceTypePriority.put(8, 2);
				sPPServicePriority.put(4, 2);
			} else {
				sMMServiceTypePriority.put(8, 0);
				sPPServicePriority.put(4, 0);
			}
			if ((enabledServices & 4) == 4) {
				sMMServiceTypePriority.put(4, 1);
				sPPServicePriority.put(3, 1);
			} else {
				sMMServiceTypePriority.put(4, 0);
				sPPServicePriority.put(3, 0);
			}
			nLatestEnabledServices = enabledServices;
		}
	}

	private static SparseIntArray sPPServicePriority = new SparseIntArray(4);
	static {
		// Assign [PhotoPlatform Service Type] to [MediaManager Server
		// priority]
		// Dropbox > Google Driver > Flicker > Facebook
		sPPServicePriority.put(2, 4); // Dropbox
		sPPServicePriority.put(6, 3); // Google Drive
		sPPServicePriority.put(4, 2); // Flickr
		sPPServicePriority.put(3, 1); // Facebook
	}

	/**
	 * Starts at 30, the union of bits 2, 4, 8 and 16, which matches the default table values, so a
	 * first call with all four services enabled changes nothing.
	 */
	private static int nLatestEnabledServices = 30;
	private BroadcastReceiver mPPUninstallBroadcastReceiver;

	private PhotoPlatformClient mPhotoPlatformClient;
	private Context mContext;

	public PPClientWrapper(Context context) {
		mContext = context;
	}

	/**
	 * Asks the platform provider for its user state. State 3 gives false and any other state gives
	 * true; a null resolver or any exception from the call also gives false.
	 */
	public static boolean isPPLogin(Context context) {
		ContentResolver cr = context.getContentResolver();
		if (cr != null) {
			try {
				Bundle response = cr.call(PhotoPlatformContract.AUTHORITY_URI, "getUserState", null, null);
				Integer nUserState = response.getInt("userState");
				if (nUserState != null) {
					// user state 3 means not logged in
					if (nUserState == 3) {
						return false;
					} else {
						return true;
					}
				}
			} catch (Exception e) {
				PPUtils.dumpPPException(TAG, "isPPLogin", e);
			}
		}
		return false;
	}

	public boolean isPPServiceConnected() {
		return ((mPhotoPlatformClient != null) && (mPhotoPlatformClient.isConnected()));
	}

	/**
	 * Exceptions from building or connecting the client are printed and swallowed, and the
	 * identifier stays recorded in the user set because it is added first.
	 */
	public void connect(String identify) {
		try {
			connectPhotoPlatform(identify);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void disConnect(String identify) {
		disConnectPhotoPlatform(identify, false);
	}

	public void disConnect(String identify, boolean forceDisconnect) {
		disConnectPhotoPlatform(identify, forceDisconnect);
	}

	/**
	 * Builds one ServiceObject for each platform service whose media-manager bit is in
	 * serviceType. The state is 2, with the profile name, when the user has a profile for that
	 * service; 4 when the client returns no user data; and 3 otherwise. Returns an empty list when
	 * there is no client. A client that exists but is disconnected is still queried, with only a
	 * warning logged.
	 */
	public List<ServiceObject> getPPCloudServices(int serviceType) {
		ArrayList<ServiceObject> arrSrvObj = new ArrayList<ServiceObject>();

		if (mPhotoPlatformClient != null) {
			if (!mPhotoPlatformClient.isConnected()) {
				LOG.W(TAG, "getPPLinkedServices PPServiceConnect does not connect");
			}

			UserData userData = mPhotoPlatformClient.getUserData();
			int enabledServices = CloudPrefUtils.retreiveEnabledServices(mContext);

			// HashMap key order is unspecified, which is why the result is sorted by name at the
			// end.
			for (int ppServiceType : sPPServiceMMServiceMap.keySet()) {
				int mmServiceType = sPPServiceMMServiceMap.get(ppServiceType);
				boolean isEnabled = ((enabledServices & mmServiceType) > 0);
				// 1 marks a linked service whose bit is off in the enabled preference; entries in
				// states 3 and 4 always get 0.
				int isFiltered = isEnabled ? 0 : 1;
				UserProfile userProfile = null;
				if (userData != null) {
					userProfile = userData.getUserProfile(ppServiceType);
				}
				// Example: serviceType 6 keeps only media-manager types 2 and 4 and skips 8 and
				// 16.
				if ((serviceType & mmServiceType) > 0) {
					String label = mContext.getResources().getString(sMMServiceLabelMap.get(mmServiceType));
					ServiceObject aSrvObj;
					if (userProfile != null) {
						Bitmap image = null;
						// state 2: user linked
						aSrvObj = new ServiceObject(2, mmServiceType, image, label,
								userProfile.name, isFiltered);
					} else if (userData == null) {
						// No PP service in system
						aSrvObj = new ServiceObject(4, mmServiceType, null, null, null, 0);
					} else {
						// Service in system but not yet be linked
						aSrvObj = new ServiceObject(3, mmServiceType, null, null, null, 0);
					}

					arrSrvObj.add(aSrvObj);

				}
			}

			// Must run after the list is built, because it reads each object's state to decide
			// which bits to turn back on.
			resetServiceFilterForUnLinkServices(enabledServices, arrSrvObj);
		}

		if (arrSrvObj != null && arrSrvObj.size() > 1) {
			Collections.sort(arrSrvObj, COMPARE_BY_SERVICE_NAME);
		}

		return arrSrvObj;
	}

	/**
	 * Turns on the enabled bit of every listed service that is not linked (any state other than
	 * 2), and saves the mask only when it changed. Example: mask 6 with type 16 unlinked becomes
	 * 22 and is written back. A linked type whose bit is off stays off.
	 */
	private void resetServiceFilterForUnLinkServices(int currEnabledServices, ArrayList<ServiceObject> arrSrvObj) {
		if (arrSrvObj != null) {
			int enabledServices = currEnabledServices;
			for (ServiceObject serviceObject : arrSrvObj) {
				if (serviceObject.getState() != 2) {
					enabledServices |= serviceObject.getType();
				}
			}
			if (currEnabledServices != enabledServices) {
				CloudPrefUtils.saveEnabledServices(mContext, enabledServices);
				LOG.D(TAG, "Before resetServiceFilterForUnLinkServices, " + currEnabledServices);
				LOG.D(TAG, "After resetServiceFilterForUnLinkServices  " + enabledServices);
			}
		}
	}

	/**
	 * Starts a new thread on each call so the provider call does not run on the caller's thread.
	 * Errors are only logged, and a null context does nothing.
	 */
	public static void doTriggerForceSyncCloudDB(Context context) {
		if (context != null) {
			new Thread() {
				@Override
				public void run() {
					try {
						ContentResolver cr = context.getContentResolver();
						if (cr != null) {
							cr.call(MediaManagerStore.Files.EXTERNAL_CONTENT_URI,
									"MMP_CALL_COMMAND_FORCE_SYNC_CLOUD_DB", null, null);
						}
					} catch (Exception e) {
						LOG.E(TAG, "[doTriggerForceSyncCloudDB] " + e.toString());
					}
				}
			}.start();
		}
	}

	/**
	 * Records the identifier, then builds a client only if none exists. It connects and registers
	 * the listener only when the platform is installed and the client is not yet connected;
	 * otherwise the built client is kept unconnected.
	 */
	private synchronized void connectPhotoPlatform(String identify) {
		mPPUserSet.add(identify);

		LOG.D(TAG, "[connectPhotoPlatform], mRefCount: " + mPPUserSet.size());

		if (mPhotoPlatformClient == null) {
			LOG.D(TAG, "[connectPhotoPlatform]");
			mPhotoPlatformClient = new PhotoPlatformClient.Builder(mContext, mPhotoPlatformConnectionCallbacks).build();
			if ((mPhotoPlatformClient.isPhotoPlatformInstalled(mContext.getPackageManager())) && !mPhotoPlatformClient.isConnected()) {
				LOG.D(TAG, "[connectPhotoPlatform], has PP and connect to its service");
				mPhotoPlatformClient.connect();
				mPhotoPlatformClient.registerPhotoPlatformListener(mPhotoPlatformListener);
			}
		}
	}

	/**
	 * With forceDisconnect every identifier is dropped; otherwise only the given one is, and an
	 * unknown or null identifier changes nothing. The client is released only when no identifier
	 * remains, and the next connect then builds a fresh one.
	 */
	private synchronized void disConnectPhotoPlatform(String identify, boolean forceDisconnect) {

		if (forceDisconnect) {
			mPPUserSet.clear();
			LOG.D(TAG, "[disConnectPhotoPlatform], Force disconnect");
		} else {
			if (mPPUserSet.contains(identify)) {
				mPPUserSet.remove(identify);
				LOG.D(TAG, "[disConnectPhotoPlatform], mRefCount: " + mPPUserSet.size());
			}
		}

		if (mPhotoPlatformClient != null) {
			// Teardown disconnects, removes both callback objects and clears the field, so
			// isPPServiceConnected then returns false.
			if (mPPUserSet.isEmpty()) {
				mPhotoPlatformClient.disconnect();
				mPhotoPlatformClient.unregisterConnectionCallbacks(mPhotoPlatformConnectionCallbacks);
				mPhotoPlatformClient.unregisterPhotoPlatformListener(mPhotoPlatformListener);
				mPhotoPlatformClient = null;
			}
		}
	}

	private ConnectionCallbacks mPhotoPlatformConnectionCallbacks = new ConnectionCallbacks() {

		@Override
		public void onDisconnected() {
			LOG.D(TAG, "PhotoPlatformConnectionCallbacks onDisconnected");
			// A dropped service connection releases the client for every user, so each caller must
			// connect again to get a new client.
			disConnectPhotoPlatform(null, true);
		}

		@Override
		public void onConnected() {
			LOG.D(TAG, "PhotoPlatformConnectionCallbacks onConnected");
		}
	};

	/**
	 * Every callback here only logs; changes in link or user state refresh no data.
	 */
	private PhotoPlatformListener mPhotoPlatformListener = new PhotoPlatformListener() {

		@Override
		public void onUserStateChanged(int state) {
			LOG.D(TAG, "UserStateChangedListener onUserStateChanged state: " + state);
		}

		@Override
		public void onSyncStateChanged(boolean isSyncing) {
			LOG.D(TAG, "UserStateChangedListener onSyncStateChanged isSyncing: " + isSyncing);
		}

		@Override
		public void onLinkStateChanged(boolean processing, int externalType) {
			LOG.D(TAG, "onLinkStateChanged externalType: " + externalType + " processing:" + processing);
		}

		@Override
		public void onLinkStateChanged(int code, String message, int extra) {
			LOG.D(TAG, "onLinkStateChanged arg0: " + code + " arg1:" + message + " arg2" + extra);
		}
	};

	/**
	 * Registers at most once per instance. The receiver hears every package removal and must be
	 * released through unRegisterPPUninstalBroadcast, which uses the same context.
	 */
	public void registerPPUninstallBroadcast() {
		if (mPPUninstallBroadcastReceiver == null) {
			mPPUninstallBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent != null && mContext != null) {
						String dataStr = intent.getDataString();
						// A package-removed intent carries data made of "package:" followed by the
						// package name, so a substring test on the platform package name picks out
						// its removal.
						if (dataStr != null && dataStr.contains("com.drarevio.mercury")) {
							LOG.D(TAG, "Uninstall PP, Trigger forceSync");
							doTriggerForceSyncCloudDB(context);
						}
					}
				}
			};

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			intentFilter.addDataScheme("package");

			mContext.registerReceiver(mPPUninstallBroadcastReceiver, intentFilter);
		}
	}

	/**
	 * Does nothing when no receiver is registered. Clearing the field lets a later register call
	 * add a new receiver.
	 */
	public void unRegisterPPUninstalBroadcast() {
		if (mPPUninstallBroadcastReceiver != null) {
			mContext.unregisterReceiver(mPPUninstallBroadcastReceiver);
			mPPUninstallBroadcastReceiver = null;
		}
	}
}
