/*
 * Constants and static helpers shared by the SDK's ad, impression and polling code. The PREF_ keys
 * name entries in one private SharedPreferences file. getRequestQuery reads those entries plus the
 * device identifiers to build the query string that impressions, the poll service and the app wall
 * all append to their requests. testMode is shared mutable state: it switches every domain getter
 * to the test hosts and adds testmode=true to queries, and other classes read it to skip limits
 * and sending. getLimiter loads one Limiter from its file on first use and caches it for the
 * process.
 */
package com.zallerix.sdk;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Globals {

	// Debug logging switch
	private static final boolean debug = false;

	// Poll period in milliseconds (6 hours)
	static final int POLL_PERIOD = 1000 * 60 * 60 * 6;
	
	// This is the default minimum time between ads, in minutes, which is enforced between subsequent impressions
	static final long MINIMUM_MINUTES_BETWEEN_ADS = 240;

	// This value induces the SDK to pause ad display entirely if more than the specified number of ads have
	// been shown within the trailing LIMITER_MINUTES_TO_SHOW minutes.
	static final int LIMITER_ADS_TO_SHOW = 10;
	/**
	 * 24 * 60 = 1440 minutes, a trailing day; Limiter compares it with timestamps stored in whole
	 * minutes since the epoch.
	 */
	static final int LIMITER_MINUTES_TO_SHOW = 24 * 60;

	static final int MAX_NUMBER_OF_SLIDERS = 1;

	// Delay, in minutes, for a slider while an ad unfriendly app is active
	static final int SLIDER_UNFRIENDLY_APP_DELAY = 1;
	
	static final int SLIDER_UNFRIENDLY_APP_CHECK_FREQ = 3;

	// SDK version reported to the servers
	static final int SDK_VERSION = 16;

	/**
	 * Name of the single private preferences file that holds every PREF_ key below;
	 * getRequestQuery, Limiter, PollService and OptInActivity all open it by this name.
	 */
	static final String PREFS_NAME = "ADKAppsMobileSDK";
	static final String PREF_APIKEY = "APIKey";
	static final String PREF_APPID = "AppId";
	static final String PREF_USERID = "UserId";
	/**
	 * Stored as minutes since the epoch; readers use -1 as the default to mean no slider recorded
	 * yet.
	 */
	static final String PREF_LASTSLIDERDATE = "LastSliderDate";
	static final String PREF_EXCOOKIE = "ExclusionCookie";
	static final String PREF_DISCLAIMED = "DisclaimerShown";
	static final String PREF_UPTIME = "UpTime";
	static final String PREF_LASTUNLOCKAD = "LastUnlockAd";
	static final String PREF_UNLOCKADPOP = "UnlockAdPop";
	static final String PREF_USERCLASS = "UserClass";
	static final String PREF_SOURCE = "Source";
	static final String PREF_SUBID = "SubId";
	static final String PREF_FIRSTRUN = "FirstRun";
	static final String PREF_APPNAME = "AppName";
	static final String PREF_OPTED = "Opted";
	static final String GUID_EMPTY = "00000000-0000-0000-0000-000000000000";
    static final String PREF_ADSDISABLED = "AdsDisabled";
	
	// General indicator for placing the app into a test mode.  In test mode no impressions are sent back to the server and all ads are shown regardless
	// of ad rate throttle limiters or the min ad space between all ads limiter
	static boolean testMode = false;

	private static final String ADSERVER_DOMAIN = "fetch.adserver.example";
	private static final String IMPRESSION_DOMAIN = "imp.adserver.example";
	private static final String APPWALL_DOMAIN = "fetch.adserver.example";
	private static final String TESTMODE_ADSERVER_DOMAIN = "fetch-t.adserver.example";
	private static final String TESTMODE_IMPRESSION_DOMAIN = "imp-t.adserver.example";
	private static final String TESTMODE_APPWALL_DOMAIN = "fetch-t.adserver.example";
	
	public static final int EXIT_AD_WINDOW_ID = 100;
	
	/**
	 * info always logs, while debug logs only when the constant debug flag is true; callers still
	 * build the message string either way.
	 */
	static void info(String str) {
		Log.d("ZalleRixMobileSDK", str);
	}

	static void debug(String str) {
		if (debug) {
			Log.d("ZalleRixMobileSDK", str);
		}
	}

	/**
	 * Each domain getter reads testMode at call time, so changing the flag affects URLs built
	 * afterwards but not URLs already built and queued.
	 */
	static String getAdServerDomain() {
		return testMode ? TESTMODE_ADSERVER_DOMAIN : ADSERVER_DOMAIN;
	}

	static String getImpressionDomain() {
		return testMode ? TESTMODE_IMPRESSION_DOMAIN : IMPRESSION_DOMAIN;
	}

	static String getAppWallDomain() {
		return testMode ? TESTMODE_APPWALL_DOMAIN : APPWALL_DOMAIN;
	}
	
	private static Limiter limiter;
	/**
	 * The limiter is loaded from file once and then reused, so its in-memory ad list is the one
	 * that Limiter.shouldShowAd updates and saves.
	 */
	static Limiter getLimiter(Context context) {
		if (limiter == null) {
			limiter = Limiter.getLimiter(context);
		}
		
		return limiter;
	}

	static void setAppName(Context context, String newAppName) {
		SharedPreferences settings = context.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_APPNAME, newAppName);
		// commit writes synchronously, so a getAppName call made right after sees the new name.
		editor.commit();
	}

	/**
	 * Grab the app name, defaulting to the application label if not set
	 */
	static String getAppName(Context context) {
		SharedPreferences settings = context.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
		// The default is evaluated on every call, even when a name is stored, by resolving the
		// application's label resource.
		return settings.getString(PREF_APPNAME, context.getString(context.getApplicationInfo().labelRes));
	}

	/**
	 * Builds the impression URL and hands it to the SendImpression service, so the network request
	 * happens off the caller's thread; any exception while building it or starting the service is
	 * only logged, so reporting never fails the caller.
	 */
	static void impression(Context context, String eventName, String eventValue) {
		debug("Logging impression " + eventName + " with info " + eventValue);

		// create the URL to sync to the impression service
		try {
			// eventName is inserted as given, while eventValue is URL-encoded and a null value is
			// sent as an empty info parameter.
			String impressionStr =
					"http://" + getImpressionDomain()
					+ "/impression?event=" + eventName + "&" + getRequestQuery(context)
					+ "&info=" + URLEncoder.encode((eventValue != null) ? eventValue : "", "UTF-8");

			// log it off
			Intent intent = new Intent(context, SendImpression.class);
			intent.putExtra("url", impressionStr);
			context.startService(intent);
		} catch (Exception ex) {
			debug("error in Globals.impression: " + ex.toString());
		}
	}

	/**
	 * Adds nugget of all the info we need to for requests to the systems
	 * @return String with all the current config happenings in URLEncodable form
	 */
	static String getRequestQuery(Context context) {
		// Every stored value has a default, so the query can be built before any configuration has
		// been saved; appid falls back to 0 and apikey to "0".
		SharedPreferences settings = context.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
		long appid = settings.getLong(PREF_APPID, 0);
		String apikey = settings.getString(PREF_APIKEY, "0");
		String userid = settings.getString(PREF_USERID, GUID_EMPTY);
		String userclass = settings.getString(PREF_USERCLASS, "");
		String source = settings.getString(PREF_SOURCE, "");
		String subid = settings.getString(PREF_SUBID, "");
		
		TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String device_id = tManager.getDeviceId();
		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				
		String d="";
		// The hardware device id is preferred for the hash, with ANDROID_ID as the fallback; both
		// raw values are also sent separately below.
		String id = (device_id!=null) ? device_id : android_id;
		if (id != null) {
			try {
			  // MD5 hash of the device identifier
			  MessageDigest digest = MessageDigest.getInstance ("MD5");
			  digest.reset();
			  digest.update(id.getBytes());

			  // MD5 yields 16 bytes; dashes are inserted before bytes 4, 6, 8 and 10, giving
			  // 8-4-4-4-12 hex groups and 36 characters. For example, a byte 0xA3 becomes "a3",
			  // because Character.forDigit produces lowercase letters.
			  final byte[] uuidBytes = digest.digest();
			  int len = uuidBytes.length;

			  // The capacity of 32 covers the hex digits; the builder grows to fit the four
			  // dashes.
			  StringBuilder sb = new StringBuilder(len<<1);
			  // Hex-encode the hash with dashes in a UUID-like layout
			  for (int i = 0; i < len; i++) {
				  if (i == 4 || i == 6 || i == 8 || i == 10) sb.append("-");
				  sb.append(Character.forDigit((uuidBytes [i] & 0xf0) >> 4, 16));
				  sb.append (Character.forDigit (uuidBytes [i] & 0x0f, 16));
			  }
			  d = sb.toString();
			} catch (NoSuchAlgorithmException e) {
			  debug(e.toString());
			}
		}
		
		StringBuilder sb = new StringBuilder();
		try {
			sb.append("apikey=")
				.append(URLEncoder.encode(apikey, "UTF-8"))
				.append("&appid=")
				.append(appid)
				.append("&userid=")
				.append(URLEncoder.encode(userid, "UTF-8"))
				.append("&uc=")
				.append(URLEncoder.encode(userclass, "UTF-8"))
				.append("&device_id=")
				.append(URLEncoder.encode((device_id!=null) ? device_id : "", "UTF-8"))
				.append("&android_id=")
				.append(URLEncoder.encode((android_id!=null) ? android_id : "", "UTF-8"))
				.append("&d=")
				.append(URLEncoder.encode(d, "UTF-8"))
				.append("&sdk=")
				.append(Globals.SDK_VERSION)
				.append("&source=")
				.append(URLEncoder.encode(source, "UTF-8"))
				.append("&subid=")
				.append(URLEncoder.encode(subid, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is standard on Android, but VM implementations do not have to have the charset, so recover.
			Globals.debug(e.toString());
		}
		
		// The test flag is appended after the try block, so it is present whenever test mode is
		// on.
		if (testMode)
			sb.append("&testmode=true");
		
		return sb.toString();
	}

	/**
	 * Used to determine whether a user is on a friendly screen or not, i.e. the launcher
	 * or this app itself.
	 * @return true if current screen is ok for an unlocker
	 */
	static boolean topAppIsFriendly(Context ctx) {
		//find the current home screen package
		Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
		launcherIntent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo launcherInfo = ctx.getPackageManager().resolveActivity( launcherIntent, PackageManager.MATCH_DEFAULT_ONLY);
		String launcherName = launcherInfo.activityInfo.packageName;

		ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// The first entry of getRunningTasks(1) is the most recent task; its top activity's
		// package is compared with the launcher package.
		ActivityManager.RunningTaskInfo current = am.getRunningTasks(1).get(0);
		String currentName = current.topActivity.getPackageName();
		debug("got top app: " + currentName);

		//the host app itself also counts as friendly
		if (currentName.equals(launcherName)||(currentName.equals(ctx.getPackageName())))
			return true;

		// Any other foreground package, including other apps, counts as unfriendly.
		return false;
	}	
	
	/**
	 * Used to determine whether a user is on a home (launcher) screen or not.
	 * @return true if current screen is a home screen
	 */
	static boolean topAppIsHomeScreen(Context ctx) {
		//find the current home screen package
		Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
		launcherIntent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo launcherInfo = ctx.getPackageManager().resolveActivity( launcherIntent, PackageManager.MATCH_DEFAULT_ONLY);
		String launcherName = launcherInfo.activityInfo.packageName;

		ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo current = am.getRunningTasks(1).get(0);
		String currentName = current.topActivity.getPackageName();
		debug("got top app: " + currentName);

		// Unlike topAppIsFriendly, the host app itself does not count here; only the resolved
		// launcher package matches.
		if (currentName.equals(launcherName))
			return true;

		return false;
	}
	
	/**
	 * FLAG_NO_CREATE returns an existing broadcast PendingIntent only if one matches the request
	 * code AdHandler.adAlarmId and an intent for AdReceiver, and returns null otherwise.
	 * Cancelling both the alarm and the PendingIntent makes later lookups with this flag return
	 * null.
	 */
	static void killPendingAds(Context ctx, AlarmManager amgr, SharedPreferences settings) {
		Intent intent = new Intent(ctx.getApplicationContext(), AdReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(ctx.getApplicationContext(), AdHandler.adAlarmId, intent, PendingIntent.FLAG_NO_CREATE);
		if (sender != null) {
			debug("canceled existing alarm id " + AdHandler.adAlarmId);
			amgr.cancel(sender);
			sender.cancel();
		}
		else {
			debug("no alarm found for id " + AdHandler.adAlarmId);
		}
	}
	
	
	static int dpToPx(float dp, Context context) {
		 Resources r = context.getResources();
		 DisplayMetrics metrics = r.getDisplayMetrics();
		 // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 7 dp at
		 // density 1.5 gives 10.5 + 0.5 = 11.0, so 11.
		 return (int)((dp * metrics.density) + 0.5);
	}
	
	static int pxToDp(int px, Context context) {
		 Resources r = context.getResources();
		 DisplayMetrics metrics = r.getDisplayMetrics();
		 // px / density is float division: 11 px at density 1.5 gives 7.33 + 0.5 = 7.83, which
		 // truncates to 7.
		 return (int)((px / metrics.density) + 0.5);
	}
}
