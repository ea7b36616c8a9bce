/*
 * Reads EXIF fields from a photo, formats its EXIF date for display, and turns its GPS tags into a
 * place name on a background HandlerThread. getGeoTagAddress starts the thread on first use and
 * posts a request. The handler geocodes, posts the result back to itself, and then hands it to
 * every registered callback, so callbacks run on that worker thread, not the caller's. The single
 * shared instance keeps the context, display locale and callback list set by init. init must come
 * before a lookup, since the Geocoder is built from the stored context. deinit stops the thread,
 * and the next request starts a new one.
 */
package com.htc.photoenhancer.effect3d;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.photoenhancer.ExifUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Manager Exif information
 */
public class ExifControlManager {

	private static String TAG = "ExifControlManager";
	private static ExifControlManager m_InstanceExifControlMgr = null;
	private Context m_Context = null;
	private Locale m_Local = null;
	private boolean DEBUG = HtcWrapHtcDebugFlag.Htc_DEBUG_flag;
	/**
	 * The index given to init picks one of these two; the first, English, is the fallback.
	 */
	private Locale m_LocaleList[] = { new Locale("en", "US"), new Locale("zh", "TW") };
	// Exif tag e.g.: GPSLatitude, GPSLatitudeRef
	public static final String[] EXIF_TAG = { ExifInterface.TAG_DATETIME, ExifInterface.TAG_GPS_LATITUDE,
			ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE_REF };
	private HandlerThread m_ExifControlMgrThread = null;
	private ExifControlMgrHandler m_ExifControlMgrHandler = null;
	/**
	 * Guarded by this manager's monitor in register, unregister and the snapshot taken in
	 * fireOnGeoTagConvertFinished.
	 */
	private LinkedList<IExifControlManagerCallback> m_ExifControlMgrCallback = new LinkedList<IExifControlManagerCallback>();

	public void init(Context context, IExifControlManagerCallback cb) {
		init(context, cb, -1);
	}

	/**
	 * nLocaleIdx must be -1 (meaning the first locale), 0 or 1. Each call replaces the stored
	 * context and locale and registers cb, which is ignored if already present.
	 */
	public void init(Context context, IExifControlManagerCallback cb, int nLocaleIdx) {
		m_Context = context;
		m_Local = (nLocaleIdx == -1 ? m_LocaleList[0] : m_LocaleList[nLocaleIdx]);
		regExifControlManagerCallback(cb);
	}

	/**
	 * Created on first call, with a second check under the class lock; every later call returns
	 * the same object.
	 */
	public static ExifControlManager getInstance() {
		Log.d(TAG, "[getInstance]");
		if (m_InstanceExifControlMgr == null) {
			synchronized (ExifControlManager.class) {
				if (m_InstanceExifControlMgr == null) {
					m_InstanceExifControlMgr = new ExifControlManager();
				}
			}
		}

		return m_InstanceExifControlMgr;
	}

	private String[] splitString(String srcString, String symbol) {
		// symbol is a regular expression; the callers pass " " and ":", which match literally.
		String[] arrString = srcString.split(symbol);
		return arrString;
	}

	// Asynchronous way to convert geo to address
	public void getGeoTagAddress(String filePath) {
		// The thread and handler are created on first use and again after deinit has cleared the
		// thread.
		if (m_ExifControlMgrThread == null) {
			m_ExifControlMgrThread = new HandlerThread("Exif Control Manager Thread");
			m_ExifControlMgrThread.start();
			m_ExifControlMgrHandler = new ExifControlMgrHandler(m_ExifControlMgrThread.getLooper());
		}
		Message msg = Message.obtain();
		// What 0 asks for a lookup, and the handler answers with what 1.
		msg.what = 0;
		msg.obj = filePath;

		if (m_ExifControlMgrHandler != null)
			m_ExifControlMgrHandler.sendMessage(msg);
		else
			Log.d(TAG, "m_ExifControlMgrHandler == null");
	}

	private String[] convertGeoToAddress(String filePath) {
		List<Address> listAddress;
		Log.d(TAG, "convertGeoToAddress");
		// Get exif data: latitude, latitude ref, longitude, longitude ref
		String exifLat = getExifText(filePath, ExifInterface.TAG_GPS_LATITUDE);
		String exifLatRef = getExifText(filePath, ExifInterface.TAG_GPS_LATITUDE_REF);
		String exifLang = getExifText(filePath, ExifInterface.TAG_GPS_LONGITUDE);
		String exifLangRef = getExifText(filePath, ExifInterface.TAG_GPS_LONGITUDE_REF);
		// All four GPS values must be present; a photo with a latitude but no latitude reference
		// yields no address.
		if (exifLat == null || exifLatRef == null || exifLang == null || exifLangRef == null) {
			Log.d(TAG, "No geo tag in EXIF");
			return null;
		}
		float fLatitude;
		float fLongitude;
		fLatitude = ExifUtil.convertRationalLatLonToFloat(exifLat, exifLatRef);
		fLongitude = ExifUtil.convertRationalLatLonToFloat(exifLang, exifLangRef);

		// Convert latitude/longitude to address
		Geocoder geocoder = new Geocoder(m_Context, Locale.getDefault());
		// Check whether a geocoder service is available on this device
		if (!Geocoder.isPresent()) {
			Log.d(TAG, "geocoder service is not supported in this device!!");
			return null;
		} else {
			try {
				// A blocking lookup of up to five candidates, which is why it runs on the worker
				// thread.
				listAddress = geocoder.getFromLocation(Double.valueOf(fLatitude).doubleValue(),
						Double.valueOf(fLongitude).doubleValue(), 5);
				if (listAddress != null) {
					if (!listAddress.isEmpty()) {
						for (int i = 0; i < listAddress.size(); i++) {
							// The first candidate with both a locality and an admin area wins. For
							// example, locality "Taipei" and admin area "Taipei City" give {
							// country, "Taipei City", "Taipei", "Taipei, Taipei City" }.
							// Candidates lacking either are skipped, and null is returned if none
							// qualify.
							if (listAddress.get(i).getLocality() != null && listAddress.get(i).getAdminArea() != null) {
								String[] arrString = { listAddress.get(i).getCountryName(),
										listAddress.get(i).getAdminArea(), listAddress.get(i).getLocality(),
										listAddress.get(i).getLocality() + ", " + listAddress.get(i).getAdminArea() };
								return arrString;
							}
						}
					} else {
						Log.d(TAG, "listAddress is empty");
					}
				} else {
					Log.d(TAG, "listAddress is null");
				}

			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG, "convert address fail ");
			}

		}
		return null;
	}

	private String getExifText(String filePath, String tag) {
		String exifValue = null;

		if (filePath == null || filePath.isEmpty() || tag == null || tag.isEmpty()) {
			Log.d(TAG, "getExifText return null");
			return null;
		}

		// Get Exif information from HashMap
		HashMap<String, String> exifData = getExifInfo(filePath);
		if (exifData == null) {
			Log.d(TAG, "getExifText return null, no exif data");
			return null;
		}
		// Null when the photo has no such tag.
		exifValue = exifData.get(tag);
		return exifValue;
	}

	private HashMap<String, String> getExifInfo(String filePath) {
		HashMap<String, String> exifData = ExifUtil.getExifData(filePath);
		if (exifData == null) {
			return null;
		} else {
			return exifData;
		}
	}

	// CallBack
	public interface IExifControlManagerCallback {
		public void OnGeoTagConvertFinished(String[] arStr);
	}

	public synchronized void regExifControlManagerCallback(IExifControlManagerCallback cb) {
		Log.d(TAG, "regExifControlManagerCallback");
		// Null and duplicate registrations are ignored, so a listener registered twice is notified
		// once.
		if (cb != null && m_ExifControlMgrCallback != null && m_ExifControlMgrCallback.indexOf(cb) == -1) {
			m_ExifControlMgrCallback.add(cb);
		}
	}

	public synchronized void unregExifControlManagerCallback(IExifControlManagerCallback cb) {
		Log.d(TAG, "unregExifControlManagerCallback");
		if (cb != null && m_ExifControlMgrCallback != null) {
			m_ExifControlMgrCallback.remove(cb);
		}
	}

	private class ExifControlMgrHandler extends Handler {
		public ExifControlMgrHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// Runs on the worker thread, so the blocking geocode does not hold up the caller of
			// getGeoTagAddress.
			case 0:
				// Get address from geo
				String filePath = (String) msg.obj;
				String arrString[] = convertGeoToAddress(filePath);
				Message message;
				message = Message.obtain();
				message.what = 1;
				// arg1 carries the status: 0 with an address array, or -1 when nothing was found.
				message.arg1 = (arrString == null ? -1 : 0);
				message.obj = arrString;
				// post the result back to this handler
				m_ExifControlMgrHandler.sendMessage(message);
				break;
			case 1:
				boolean bSuccessful = (msg.arg1 == 0);
				if (bSuccessful) {
					String[] arResultString = (String[]) msg.obj;
					Log.d(TAG, "MSG_GET_LOCATION_COMPLETED bSuccessful = " + bSuccessful);
					fireOnGeoTagConvertFinished(arResultString);
				} else {
					Log.d(TAG, "Convert geo to address fail. No network connection or other reasons.");
					// Listeners are still notified on failure, with null.
					fireOnGeoTagConvertFinished(null);
				}
				break;
			}
		}
	}

	public void deinit() {
		Log.d(TAG, "deinit");
		if (m_ExifControlMgrThread != null) {
			// quit drops pending messages, so queued lookups and undelivered results are lost.
			m_ExifControlMgrThread.quit();
			m_ExifControlMgrThread = null;
		}
	}

	private void fireOnGeoTagConvertFinished(String[] arrString) {
		Log.d(TAG, "fireOnAddressUpdated  ");
		List<IExifControlManagerCallback> callbacks;
		synchronized (this) {
			// Copied under the lock, so a callback can register or unregister during delivery
			// without disturbing the loop.
			callbacks = new LinkedList<IExifControlManagerCallback>(m_ExifControlMgrCallback);
		}
		for (int i = 0; i < callbacks.size(); i++) {
			callbacks.get(i).OnGeoTagConvertFinished(arrString);
		}
	}

	public String getExifDayInMonthString(String filePath, String tag) {
		String dayInMonth = null;
		String string = getExifText(filePath, tag);
		if (string == null) {
			Log.e(TAG, "getExifDayInMonthString fail. getExifText is null");
		} else {
			// For example, "2015:03:05 14:20:00" splits into a date and a time, the date splits
			// into "2015", "03" and "05", and "05" is returned with its leading zero.
			String[] dateTime = new String[6]; // onlyDate = 3, onlyTime = 3
			String[] arrString = splitString(string, " ");
			// Any other shape, such as a date with no time part, gives null.
			if (arrString != null && arrString.length == 2) {
				String[] yearMonth = splitString(arrString[0], ":");
				if (yearMonth != null && yearMonth.length == 3) {
					dateTime[0] = yearMonth[0];
					dateTime[1] = yearMonth[1];
					dateTime[2] = yearMonth[2];
					Log.d(TAG, "getExifDayInMonthString: day = " + dateTime[2]);
					dayInMonth = dateTime[2];
				} else {
					Log.e(TAG, "getExifDayInMonthString fail. yearMonth length is invalid. " + arrString[0]);
				}
			} else {
				Log.e(TAG, "getExifDayInMonthString fail. arrString length is invalid. " + string);
			}
		}
		return dayInMonth;
	}

	/**
	 * The photo's date for the four seasons text: { year, "Month day", weekday }, e.g. { "2015",
	 * "March 5", "Thursday" }, in this manager's locale (English before init). Null when the tag
	 * is missing or not "yyyy:MM:dd ...".
	 */
	public String[] getExifDate(String filePath, String tag) {
		String string = getExifText(filePath, tag);
		if (string == null) {
			Log.e(TAG, "getExifDate fail. getExifText is null");
			return null;
		}
		try {
			// Only the text before the first space is parsed, with a fixed US pattern so the
			// digits parse whatever the default locale is; for example, "2015:03:05 14:20:00"
			// reads as 5 March 2015.
			java.util.Date date = new java.text.SimpleDateFormat("yyyy:MM:dd", Locale.US).parse(splitString(string, " ")[0]);
			Locale locale = (m_Local == null ? m_LocaleList[0] : m_Local);
			return new String[] { new java.text.SimpleDateFormat("yyyy", locale).format(date),
					new java.text.SimpleDateFormat("MMMM d", locale).format(date),
					new java.text.SimpleDateFormat("EEEE", locale).format(date) };
		} catch (java.text.ParseException e) {
			Log.e(TAG, "getExifDate fail. " + string);
			return null;
		}
	}
}
