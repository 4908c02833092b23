/*
 * The receiver lives in the field from the first start until onDestroy unregisters it. Each unlock
 * checks the ads-enabled state and then the minute stamp written by InterstitialActivity before
 * calling showUnlockInterstitial.
 */
package com.zallerix.sdk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.Date;

/**
 * Keeps running and shows the unlock interstitial when the user unlocks the screen, while ads are
 * enabled, spaced like the slider by the minutes since the last unlock ad.
 */
public class UnlockAdService extends Service {

	private BroadcastReceiver unlockHandler;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Repeated starts keep the one receiver
		if (unlockHandler == null) {
			unlockHandler = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (!ZalleRixAPI.adsEnabledForUser(context))
						return;

					SharedPreferences settings = context.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
					// A value of -1 means no stamp has been stored yet. The lastAd >= 0 test lets
					// that case through, so the first unlock ad is never held back by spacing.
					long lastAd = settings.getLong(Globals.PREF_LASTUNLOCKAD, -1);
					long curDate = new Date().getTime() / 60000;
					// Both values are whole minutes. For example, a stamp 10 minutes old skips the
					// ad whenever the minimum is above 10.
					if ((lastAd >= 0) && ((curDate - lastAd) < Globals.MINIMUM_MINUTES_BETWEEN_ADS)) {
						Globals.debug("unlock ad spacing limit exceeded, skipping ad");
						return;
					}

					ZalleRixAPI.showUnlockInterstitial(context);
				}
			};
			registerReceiver(unlockHandler, new IntentFilter(Intent.ACTION_USER_PRESENT));
		}
		// START_STICKY has Android recreate the service after it is killed, and the next
		// onStartCommand registers a receiver again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The field is null when the service is destroyed before any start, and then there is
		// nothing to unregister.
		if (unlockHandler != null)
			unregisterReceiver(unlockHandler);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
