package com.zallerix.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.Date;

/**
 * Handles dispatching and sending of ads. It is also responsible for causing ads to show or not.
 */
class AdHandler {
	/**
	 * Request code for the ad alarm
	 */
	public static final int adAlarmId = 0;
	
	/**
	 * Handles an Ads object returned from the API, dispatching its ads into the AlarmManager queue
	 * @param c Context
	 * @param ads The Ads object to handle
	 */
	public static void handle(Context c, Ads ads){
		AlarmManager amgr = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences settings = c.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
		
		// Kill outstanding alarms when the API answered with ads or with no ads
		if(ads.responseCode == 0 || ads.responseCode == 2){
			// Only one ad alarm exists at a time, so a fresh answer replaces whatever was queued.
			Globals.killPendingAds(c, amgr, settings);
		}
		
		if(ads.responseCode == 0){
			if(ads.ads.length>0){
				// Find the minimum interval
				int minInt = Integer.MAX_VALUE;
				for(Ad a: ads.ads){
					if(minInt>a.showInMinutes){
						minInt = a.showInMinutes;
					}
				}
				
				// True makes this first alarm wake the device and lets the receiver log the delay
				// impression once.
				AdHandler.handle(c, ads.ads, minInt, true);
			} else{
				Globals.debug("no ads were available, not setting alarm");
			}
		} else{
			// Something else has gone wrong
			long appId = settings.getLong(Globals.PREF_APPID, 0);
			Globals.info("Fetching ads failed with message: "+ads.message+" (AppID="+appId+")");
		}
	}
	
	/**
	 * Sets an alarm that delivers the given ads to the AdReceiver after the given interval.
	 * @param c Context
	 * @param ads Array of ads to handle
	 * @param minInt Interval in minutes until the next ad, used for setting the alarm
	 * @param shouldWake Whether the alarm should wake the device; also passed along as "shouldWake"
	 */
	public static void handle(Context c, Ad[] ads, int minInt, boolean shouldWake){		
		AlarmManager amgr = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
		
		Globals.debug("Creating alarm for next ad in "+minInt+" minutes");
		
		// Send intent off to AlarmManager
		Intent intent = new Intent(c.getApplicationContext(), AdReceiver.class);
		intent.putExtra("ads", ads);
		intent.putExtra("shouldWake", shouldWake);
		// The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so new extras
		// replace the old ones and set() replaces any earlier alarm.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(c.getApplicationContext(), adAlarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		long curTimeMs = SystemClock.elapsedRealtime();
		// 60L forces long arithmetic. For example, 5 minutes adds 300000 ms to elapsed time, which
		// ignores wall-clock changes.
		long firingTime = curTimeMs+minInt*60L*1000;
		Globals.debug("Current elapsed is "+curTimeMs+" firing at "+firingTime);
		amgr.set(shouldWake ? AlarmManager.ELAPSED_REALTIME_WAKEUP : AlarmManager.ELAPSED_REALTIME, firingTime, alarmIntent);
	}
	
	/**
	 * Instructs the helper to show an ad
	 * @param c Context
	 * @param ad Ad to handle
	 */
	public static void handle(Context c, Ad ad){
		if(ad!=null){
			Globals.debug("Handling ad "+ad.title);
			
			if(!Globals.getLimiter(c).shouldShowAd(c, ad.type)){
				Globals.debug("Limiter prevented ad "+ad.title);
				return;
			}
			
			SharedPreferences settings = c.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
			
			// Check if ads are disabled - only show slider
			boolean adsDisabled = settings.getBoolean(Globals.PREF_ADSDISABLED, true);
			if(ad.type==Ad.ADTYPE_SLIDER && !adsDisabled){
				SharedPreferences.Editor editor = settings.edit();
				// Minutes since the epoch.
				long curDate = new Date().getTime()/60000;
				
				// Pass along direction to specific helper to handle presentation
				switch(ad.type){
					case Ad.ADTYPE_SLIDER:
						AdHelper.showSlider(c, ad);
						editor.putLong(Globals.PREF_LASTSLIDERDATE, curDate);
						break;
				}
				
				// Add to exclusion cookie
				if (ad.cookie != null && !ad.cookie.equals("")) {
					String exCookie = settings.getString(Globals.PREF_EXCOOKIE, "");
					if (exCookie.equals("")) {
						exCookie = ad.cookie;
					} else {
						exCookie += "&" + ad.cookie;
					}
					
					editor.putString(Globals.PREF_EXCOOKIE, exCookie);
					Globals.debug("Saved new exclusion cookie of "+exCookie);
				}
				
				// Fire off impression
				Intent impressionIntent = new Intent(c, SendImpression.class);
				impressionIntent.putExtra("url", ad.impressionUrl);
				c.startService(impressionIntent);
				
				// Commit all changes
				editor.commit();
			} else{
				Globals.debug("Skipped showing ad because user is not opted in yet.");
			}
		}
	}
}
