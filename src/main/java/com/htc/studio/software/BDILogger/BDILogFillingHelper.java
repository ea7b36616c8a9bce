/*
 * Builds the records a logger sends: a packet envelope carrying device info, app payloads appended
 * to it as raw bytes, and per-record builders for device, application, session, network, location,
 * battery, process and timestamp data read from Android system services. makeEnvelop is called
 * first, and appendPayload then adds to the payload list on the builder it returns. The device,
 * application, network and location fills catch their own failures, log them and return a partly
 * filled builder instead of throwing. The region comes from a cascade of network, SIM,
 * reverse-geocoded last known location and locale. Total memory is read once from /proc/meminfo
 * and kept in a static field.
 */
package com.htc.studio.software.BDILogger;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.htc.studio.bdi.log.Application;
import com.htc.studio.bdi.log.Battery;
import com.htc.studio.bdi.log.ClientPayload;
import com.htc.studio.bdi.log.Device;
import com.htc.studio.bdi.log.Location;
import com.htc.studio.bdi.log.Network;
import com.htc.studio.bdi.log.Screen;
import com.htc.studio.bdi.log.Timestamp;
import com.htc.xps.pomelo.log.DeviceInfo;
import com.htc.xps.pomelo.log.HandsetLogPKT;
import com.htc.xps.pomelo.log.LogPayload;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okio.ByteString;

class BDILogFillingHelper {
	
	// key string for Reverse Geocode to return country, area, city
	static final String STR_KEY_ADMIN_AREA = "AdminArea";
	static final String STR_KEY_SUBADMIN_AREA = "SubAdminArea";
	static final String STR_KEY_LOCALITY = "Locality"; 
	
	/**
	 * Returns an unbuilt envelope holding a fixed version string and the device info from
	 * DeviceInfoHelper, so payloads can still be appended before the caller builds it.
	 */
	public static HandsetLogPKT.Builder
	makeEnvelop(Context ctx){
		
		// create envelope (a HandsetLogPKT)
		HandsetLogPKT.Builder envelope = new HandsetLogPKT.Builder();
		
		// get and fill DeviceInfo to envelope
		DeviceInfo deviceInfo = DeviceInfoHelper.getDeviceInfo(ctx);
		envelope.version("BDILogger 0.3");
		envelope.device_info(deviceInfo);
		
		return envelope;
	}
	
	/**
	 * Wraps one record's bytes as an APP-category payload stamped with the given time and adds it
	 * to the envelope, so repeated calls on one envelope accumulate payloads in call order.
	 */
	public static void
	appendPayload(HandsetLogPKT.Builder envelope, String appId, long recordTimestamp, byte[] bdiData ) {
		
		//////////
		// generate Payload  
		LogPayload.Builder payload = new LogPayload.Builder();
		payload.app_id(appId);
		payload.category("APP");
		payload.timestamp(recordTimestamp);
		payload.attachment(ByteString.of(bdiData));

		//////////
		// put payload to envelope 
		if (envelope.payload==null) {
			envelope.payload(new ArrayList<LogPayload>());
		}
		
		envelope.payload.add(payload.build());
	}

	/**
	 * Normalizes the configured app id. A null or empty id becomes a fixed placeholder. Every
	 * character outside a-z, A-Z and 0-9 is replaced by its character code in uppercase hex (at
	 * least two digits), and the result is cut to 128 characters. Log.throwException is called
	 * before each repair, so a repair takes effect only when that call returns rather than throws.
	 * Example: "my-app" contains '-' (code 45, hex 2D) and becomes "my2Dapp".
	 */
	public static String checkAppId(String appId){
        if (TextUtils.isEmpty(appId)) {
            Log.throwException("Error: bl_appId is not defined in resource xml file. Please add to resource xml file.");
            Log.e("Error: string bl_appId is not defined in resource xml file. BDILogger use FakeAppIdFilledByBdiloggerForAppUseEmptyAppId as your bl_appId");
            appId = "FakeAppIdFilledByBdiloggerForAppUseEmptyAppId";
        }
        else {
            // check if define bl_appid has special char
            Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
            Matcher matcher = pattern.matcher(appId);
            boolean b_has_special_char = matcher.find();
            if(b_has_special_char){
                Log.throwException("Error: string bl_appId defined in resource (current value=" +appId+")" +
                                " can not contain any special character. Only letters and numbers are allowed. Please modify it."
                );
                // replace all special char in appid
                matcher.reset();
                // String.replace swaps every occurrence of the found character at once, so the
                // matcher is rebuilt on the new string and searched again from the start. Hex
                // digits are letters or numbers, so each pass removes one distinct special
                // character and the loop ends.
                while(matcher.find()){
                    char special_char = appId.charAt(matcher.start());
                    String hex_string = String.format("%02X", Integer.valueOf(special_char));
                    appId = appId.replace(Character.toString(special_char), hex_string);
                    matcher = pattern.matcher(appId); // need to update matcher to find the next
                }
                Log.e("Error: Your bl_appId has special character!! You should modify it!! But currently we modify it to " +appId+" for you.");
            }
            // Checked after the hex replacement because each replaced character grows by at least
            // one, so an id can pass the limit only after repair; the length is counted in Java
            // chars.
            if(appId.length()>128)
            {
                Log.throwException("Error: string bl_appId defined in resource is too long. Please make it shorter than 128 bytes."
                );
                appId = appId.substring(0, 128);
            }
        }
        return appId;
    }
	/**
	 * Fills the Android ID, OS name and version, screen resolution, diagonal size in inches, a
	 * phone or tablet type and the default locale. Example: 1080x1920 pixels at 480 dpi on both
	 * axes gives 2.25 and 4.0 inches, and sqrt(5.0625 + 16) ≈ 4.59, so the type is phone.
	 */
	public static Device.Builder fillDeviceInfo(Context ctx) {
		Device.Builder info = new Device.Builder();
		
		// fill devId
		ContentResolver cr = ctx.getContentResolver();
		if (cr != null) {
			String android_id = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);		 
			info.id(android_id);
		}

		// fill OS
		info.os("android");
		
		// fill OS version
		info.osver(Build.VERSION.RELEASE);
		
		// fill hardware info (screen size)
		try {
			// Any failure in this block, such as a null window manager, is caught below. It leaves
			// resolution, size and type unset, while id, OS and language are still filled.
			WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			
			Point size = new Point();
			DisplayMetrics dm = new DisplayMetrics();
			
			// Resolution comes from getSize, while the physical size uses the pixel counts and dpi
			// from getMetrics.
			display.getSize(size);
			display.getMetrics(dm);
			
		    // Dividing int pixels by float dpi gives a float, so the inch values are not
		    // truncated.
		    double x = Math.pow(dm.widthPixels/dm.xdpi,2);
		    double y = Math.pow(dm.heightPixels/dm.ydpi,2);
		    float screenInches = (float) Math.sqrt(x+y);
			info.hrez(size.x);
			info.vrez(size.y);
			info.dsize(screenInches);
			
			// A screen of exactly 7.0 inches counts as a phone, since the comparison is strict.
			if (screenInches > 7.0){ // set 7th as threshold of phone and tablet
				info.type("tablet");
			}
			else {
				info.type("phone");
			}
		}
		catch (Exception e) {
			Log.e("Exception: fillDeviceInfo. Fail to get screen size.", e);
		}
		
		info.lang(Locale.getDefault().toString());
		return info;
	}
	
	/**
	 * Fills client id, resource locale, package name, app label, and version code and name. A null
	 * clientId is only logged and leaves id unset. A failed package lookup keeps the locale and
	 * package name already set, because those are filled before getPackageInfo.
	 */
	public static Application.Builder  
	fillApplicationInfo(Context ctx, String clientId) {
		
		Application.Builder info = new Application.Builder();
		
		if (clientId != null) {
		    info.id(clientId);
		} else {
			Log.e("Error: clientId == null");
		}
		
		String packageName = "";
		try {
			// fill locale
			info.lang(ctx.getResources().getConfiguration().locale.toString());
			
			// fill package name
			PackageManager pm = ctx.getPackageManager();
			packageName = ctx.getPackageName();
			info._package(packageName);
			
			// get extra package info 
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			if (packageInfo != null ) {
				ApplicationInfo appInfo = packageInfo.applicationInfo;
				String appName = pm.getApplicationLabel(appInfo).toString();
				info.name(appName);
				int appVersionCode= packageInfo.versionCode;
				// The integer version code is stored as its decimal string.
				info.vercode(Integer.toString(appVersionCode));
				info.vername(packageInfo.versionName);
			}
			
		} catch (PackageManager.NameNotFoundException exception) {
			Log.e("Exception: BDILogFillingHelper.fillApplicationInfo(). Fail to retrieving package info: " +packageName,
							exception);	
		} catch (Exception e) {
			Log.e("Exception: BDILogFillingHelper.fillApplicationInfo(). packagename= "+packageName, e);
		}
		
		return info;
	}
	
	/**
	 * Returns null only when both arguments are null, which appendToClientPayload treats as no
	 * session section. Otherwise it returns a builder with just the non-empty fields, so
	 * fillSessionInfo("", "") yields an empty, non-null builder.
	 */
	public static com.htc.studio.bdi.log.Session.Builder 
	fillSessionInfo(String id, String category) {
		com.htc.studio.bdi.log.Session.Builder info;
		if (id==null && category==null){
			info = null;
		}
		else {
			info = new com.htc.studio.bdi.log.Session.Builder();
			if (!TextUtils.isEmpty(category))
				info.category(category);
			if (!TextUtils.isEmpty(id))
				info.id(id);
		}
		return info;
	}
	/**
	 * Fills type, carrier name and local IP only while an active network is connected and reports
	 * a non-empty type name. With no connection, or when any call throws (for example without
	 * network-state permission), the builder comes back empty or partly filled.
	 */
	public static Network.Builder fillNetworkInfo(Context ctx) {
		String ipAdd;
		Network.Builder info = new Network.Builder();
		try {
            ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm.getActiveNetworkInfo();

            if (network != null && network.isConnected()) {
                String typename = network.getTypeName();
                if (!TextUtils.isEmpty(typename)) {
                    info.type(typename);
                    // get extra info only with connection
                    TelephonyManager telmgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
                    String carrierName = telmgr.getNetworkOperatorName();
                    if (!TextUtils.isEmpty(carrierName))
                        info.provider(carrierName);
                    ipAdd = Utils.getLocalIpAddress();
                    if (!TextUtils.isEmpty(ipAdd))
                        info.ip(ipAdd);
                    else
                        Log.eDebug("need permission ACCESS_WIFI_STATE and INTERNET to get ip in device info " );
                }
            }
            else {
                Log.dDebug("...no network connectivity");
            }
        }
        catch (Exception e){
            Log.eDebug("Exception: fillNetworkInfo(). need permission: ACCESS_NETWORK_STATE. Or set bl_autoNetworkInfoTracking as false.");
        }
		return info;
	}

	/**
	 * Fills region, best enabled provider, last known latitude, longitude and accuracy in meters,
	 * then reverse-geocodes that point to admin area, sub-admin area and locality. No fresh fix is
	 * requested, so the coordinates are only as current as the provider's cached location. Each
	 * failed step stops the chain, and the fields set before it are kept.
	 */
	public static Location.Builder fillLocationInfo(Context ctx) {
		Location.Builder info = new Location.Builder();
		
		try {
			// With a null default, getRegion returns null when every source fails, and the region
			// is then left unset.
			String region = getRegion(ctx, null);
			if(region != null) {
				info.region(region);
			}
			
			//need <uses-permission android:name="android.permission.ACCESS_COARSE_LOCATION" />
			//or <uses-permission android:name="android.permission.ACCESS_FINE_LOCATION" /> in manifest
			LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
			if(lm == null){
				Log.eDebug("Error: Fail to getSystemService() from Context. Can't send location log.");
			}
			else {
				// find one of provider
				Criteria crit = new Criteria();
				String provider = lm.getBestProvider(crit, true);
				if (TextUtils.isEmpty(provider)) {
					Log.eDebug("Error: Fail to getBestProvider() of location. Can't send location log. "
									+"Try add permission ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION for your APP, " +
									"or set bl_autoLocationInfoTracking as false, to fix this error.");
				}
				else {
					info.provider(provider);

					android.location.Location loc = lm.getLastKnownLocation(provider);
					if (loc == null) {
						Log.eDebug("Fail to getLastKnownLocation()");
					} else {

						info.lat(loc.getLatitude()); // in double
						info.lng(loc.getLongitude()); // double
						info.range((double) loc.getAccuracy()); // loc.getAccuracy() is float=meter

						// Locale.US asks the geocoder for names in US English, whatever the device
						// language.
						Geocoder gcd = new Geocoder(ctx, Locale.US);
						List<Address> addresses = null;

						try {
							// By marking max results as one, the position in the first element of the list is the one that matches the requested address
							addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1); //perform a synchronous network lookup to obtain the country, state, and city
						} catch (IOException e) {
							Log.dDebug("[fillLocationInfo] " + e.getMessage());
						} catch (IllegalArgumentException e) {
							Log.dDebug("[fillLocationInfo] " + e.getMessage());
						}
						// Geocoder I/O or argument errors leave addresses null, so the place
						// fields are skipped while the coordinates stay filled.
						if (addresses != null && addresses.size() > 0) {
							Address address = addresses.get(0);
							// There are also getCountryCode(), getCountryName(), getFeatureName(),
							// getPhone(), getPostalCode(), getThoroughfare, getUrl(), etc.
							info.city(address.getAdminArea()); // "CA",
							info.area(address.getSubAdminArea()); // "Alameda and Santa Clara Counties",
							info.place(address.getLocality()); // "Pleasanton",
						}
					}
				}
			}
		}
		catch (Exception e) {
			Log.e("Exception: fillLocationInfo(). need permission: ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION to send location log", e);
		}
		
		return info;
	}

	/**
	 * Copies battery level, scale and charger from BatteryStatus without catching errors. Level
	 * and scale are always written; a null charger is left unset.
	 */
	public static Battery.Builder fillBatteryInfo(Context ctx) {
		Battery.Builder info = new Battery.Builder();
		int level = BatteryStatus.getLevel(ctx);
		int scale = BatteryStatus.getScale(ctx);
		String charger = BatteryStatus.getCharger(ctx);

        info.level(level);
		info.scale(scale);
		if (charger != null)
	        info.charger(charger);

		return info;
	}

	/**
	 * Fills available memory and the low-memory threshold from ActivityManager, plus total memory
	 * from the cached /proc/meminfo read. A missing activity service leaves all three unset.
	 */
	public static com.htc.studio.bdi.log.Process.Builder
	fillProcessInfo(Context ctx) {
		com.htc.studio.bdi.log.Process.Builder info = new com.htc.studio.bdi.log.Process.Builder();
		ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		if(activityManager == null){
			Log.e("Error: fillProcessInfo(), can't get ACTIVITY_SERVICE.");
		}
		else {
			ActivityManager.MemoryInfo  memoryInfo= new ActivityManager.MemoryInfo();

			activityManager.getMemoryInfo(memoryInfo);
			info.memavail(memoryInfo.availMem);
			info.memlowth(memoryInfo.threshold);
			info.memtotal(getTotalMemory());
		}

		return info;
	}
	
	/**
	 * Stamps the current wall-clock time in milliseconds with the zone offset from getTimeZone,
	 * also in milliseconds.
	 */
	public static Timestamp.Builder 
	fillTimestamp() {
		Timestamp.Builder info = new Timestamp.Builder();
		info.ts(System.currentTimeMillis());
		info.tz(getTimeZone());
		
		return info;
	}
	/**
	 * Starts a new builder from a copy of the existing payload's fields and overwrites only the
	 * sections whose builders are non-null, so passing null keeps that section as it was in info.
	 * Each non-null builder is built here.
	 */
	public static ClientPayload.Builder
	appendToClientPayload(
			ClientPayload info,
			com.htc.studio.bdi.log.Session.Builder sessionInfo,
			Battery.Builder batteryInfo,
			Screen.Builder screenInfo,
			com.htc.studio.bdi.log.Process.Builder processInfo
			)
	{
		ClientPayload.Builder info_new = new ClientPayload.Builder(info);
		if (sessionInfo!=null)
			info_new.session(sessionInfo.build());
		if (batteryInfo!=null)
			info_new.battery(batteryInfo.build());
		if (screenInfo!=null)
			info_new.screen(screenInfo.build());
		if (processInfo!=null)
			info_new.process(processInfo.build());
		return info_new;
	}
	/**
	 * Returns the current total UTC offset in milliseconds: the raw offset plus the DST saving
	 * when daylight time is in effect now. Example: a zone at -8:00 with a one-hour summer saving
	 * gives -28800000 + 3600000 = -25200000.
	 */
	private static int 
	getTimeZone() {
		  Calendar cal = Calendar.getInstance(); 
		  TimeZone tz = cal.getTimeZone(); 
		  Date date =new Date(); 
		  boolean isDayLight = tz.inDaylightTime(date); 
		  int raw_offset = tz.getRawOffset(); // 0 for UTC, 28800000 for +8:00:00, -28800000 for -8:00:00
		  
		  int timezone = raw_offset;
		  if (isDayLight)
			  timezone += tz.getDSTSavings(); // add daylight saving offset when currently in effect
		  return timezone;
	}

	/**
	 * Tries the network country ISO, then the SIM country ISO, then a reverse-geocoded last known
	 * location, then the resource locale's country, and takes the first non-empty one. If all are
	 * empty, default_country_code is returned.
	 */
	public static String
	getRegion(Context ctx, String default_country_code) {
        
		// method 1: obtain region from area code (MCC) first
        TelephonyManager telmgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // When a telephony manager exists, this default is overwritten by the network value, so
        // only the final return restores the default.
        String country = default_country_code;
        
        if (telmgr != null)
        {
            //(1) get from network info first
            country = telmgr.getNetworkCountryIso();  
            
            //(2) if failed, then from SIM info
            if (TextUtils.isEmpty(country))
            {
               country = telmgr.getSimCountryIso(); 
            }  
        }
        
        if (TextUtils.isEmpty(country))
        {
           //(3) if failed, then from location info
           country = getCountryCodeFromLocationManager(ctx, ""); 
        }
        
        if (TextUtils.isEmpty(country))
        {
            //(4) if failed, then from configuration
           country = ctx.getResources().getConfiguration().locale.getCountry();  
        }

        return (TextUtils.isEmpty(country)) ? default_country_code : country;
	}

	/**
	 * Finds the last known location from the best enabled provider and reverse-geocodes its
	 * country code, returning default_country_code when none results.
	 */
	private static String getCountryCodeFromLocationManager(Context ctx, String default_country_code) {
	    String countryCode = default_country_code; // default value
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	    android.location.Location loc = getCurrentLocation(lm);
        countryCode = getCountryCodeByLocation(ctx, loc); 
        
        return (!TextUtils.isEmpty(countryCode)) ? countryCode : default_country_code;
	}
    
    /**
     * Returns the country code of the first geocoder match for loc. It returns null when loc is
     * null, the lookup fails or nothing is found.
     */
    private static String getCountryCodeByLocation(Context ctx, android.location.Location loc) {
        String countryCode = null;
        if (loc != null) {
            Geocoder gcd = new Geocoder(ctx, Locale.US);
            List<Address> addresses = null;
            
            try {
                // By marking max results as one, the position in the first element of the list is the one that matches the requested address
                addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1); //perform a synchronous network lookup to obtain the country, state, and city
            } catch (IOException e) {                
                Log.e("[getCountryCodeByLocation] " + e.getMessage());
            } catch (IllegalArgumentException e) {
                Log.e("[getCountryCodeByLocation] " + e.getMessage());
            }
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);                
                countryCode = address.getCountryCode();
            }
        }

        return countryCode;
    }
    
    /**
     * Returns the last known location of the best enabled provider. It returns null when lm is
     * null, no provider is enabled, or the provider has no cached location.
     */
    private static android.location.Location getCurrentLocation(LocationManager lm) {
        android.location.Location loc = null;
        if (lm != null) {
            // find one of provider
            Criteria crit = new Criteria();
            String provider = lm.getBestProvider(crit, true);
            if (!TextUtils.isEmpty(provider)) {
                loc = lm.getLastKnownLocation(provider);
            } else {
                Log.wDebug("[getCurrentLocation] LocationManager.getBestProvider() return null. " +
                                "Please turn on GPS or location reporting service, and add permission " +
                                "ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION"
                );
            }
        }
        return loc;
    }

	/**
	 * Cached total memory in bytes: -1 means not yet read, and 0 is cached on a failed read, so
	 * the file is not read again.
	 */
	static long m_totlaMemSize = -1;
	/**
	 * Reads the first /proc/meminfo line, takes its second whitespace-separated token as kilobytes
	 * and multiplies by 1024. Example: "MemTotal: 3823456 kB" gives 3823456 × 1024 = 3915218944
	 * bytes. Only IOException is caught, so a missing or non-numeric line throws out of this
	 * method with 0 left cached.
	 */
	private static long getTotalMemory(){
		if (m_totlaMemSize >= 0){
			return m_totlaMemSize;
		}

		String mem_filename = "/proc/meminfo";
		m_totlaMemSize = 0;
		try {
			FileReader localFileReader = new FileReader(mem_filename);
			BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
			// first line is "MemTotal: <size> kB"
			m_totlaMemSize
					= Long.valueOf(localBufferedReader.readLine().split("\\s+")[1]) * 1024;
			localBufferedReader.close();
		}
		catch (IOException e) {
			Log.e("Exception: getTotalMemory().", e);
		}
		return m_totlaMemSize;
	}
}
