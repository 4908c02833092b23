/*
 * Decides whether an ad may be shown by applying two limits in order. The first is a minimum
 * spacing since the last slider time stored in preferences; the second is a count of ads recorded
 * in the trailing day. All times are whole minutes since the epoch. The recorded ad times are the
 * object's serialized state, read from and written to the private file limiter.cfg, and only an
 * approved ad is recorded and saved.
 */
package com.zallerix.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Helper class to keep tabs on whether or not we should show an ad or not
 */
class Limiter implements Serializable {
	/**
	 * A fixed serialVersionUID keeps an existing limiter.cfg readable as long as the serialized
	 * form of the class stays compatible.
	 */
	private static final long serialVersionUID = -1490312576532592361L;

	/**
	 * Minute timestamps of approved ads in the order they were added, so the oldest comes first;
	 * the initial capacity matches the limit of 10.
	 */
	ArrayList<Long> ads = new ArrayList<Long>(Globals.LIMITER_ADS_TO_SHOW);

	public Limiter () {}

	// Grab the limiter as it last existed
	static Limiter getLimiter(Context context) {
		Globals.debug("initializing limiter from file");
		FileInputStream is = null;
		ObjectInputStream ois = null;

		try {
			is = context.openFileInput("limiter.cfg");
			ois = new ObjectInputStream(is);
			Limiter tmp = (Limiter) ois.readObject();

			ois.close();
			is.close();

			Globals.debug("loaded file with size=" + tmp.ads.size());

			return tmp;
		} catch (FileNotFoundException e) {
			// A missing file, corrupt data or a class mismatch all give an empty limiter, which
			// resets the ad history.
			return new Limiter();
		} catch (Exception e) {
			Globals.debug(e.toString());
			return new Limiter();
		} finally {
			// Closes what an error left open; closing again after success does nothing
			try {if (ois != null) ois.close();} catch (IOException ce) {}
			try {if (is != null) is.close();} catch (IOException ce) {}
		}
	}

	// Update the limit status and report whether or not an ad should be shown
	boolean shouldShowAd(Context context, int ad_type) {
		if (Globals.testMode)
			return true;
		
		// 60000 ms per minute turns the current time into whole minutes since the epoch.
		long curDate = new Date().getTime() / 60000;
		boolean cont = true;
		
		
		// Check spacing limiter
		SharedPreferences settings = context.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
		// This class never writes PREF_LASTSLIDERDATE. The default of -1 means no slider has been
		// recorded, and the lastAd >= 0 check then skips the spacing limit.
		long lastAd = settings.getLong(Globals.PREF_LASTSLIDERDATE, -1);

		Globals.debug("lastAd: " + lastAd);
		// Example: lastAd 1000 and curDate 1200 give 200 < 240, so the ad is refused.
		if ((lastAd >= 0) && ((curDate - lastAd) < (Globals.testMode ? 1 : Globals.MINIMUM_MINUTES_BETWEEN_ADS))) {
			cont =  false;
		}
				
		if (!cont) {
			Globals.impression(context, "spacing-limit-exceeded", "");
			Globals.debug("ad spacing limit exceeded, skipping ad");
			return false;
		}

		
		// Check rate limiter
		long min_ad_date = curDate - Globals.LIMITER_MINUTES_TO_SHOW;
		// Counting first and then removing from the front works because entries were appended in
		// time order, so the stale ones form a prefix. Example: curDate 3000 gives min_ad_date
		// 1560, and the list [1500, 1550, 2000] gets popCount 2 and becomes [2000].
		int popCount = 0;
		for (int i = 0; i < ads.size(); i++) {
			if (ads.get(i) < min_ad_date) {
				popCount++;
			}
		}
		for (int i = 0; i < popCount; i++) {
			ads.remove(0);
		}

		// With ten entries kept, the next ad is refused, so at most 10 ads are approved per 1440
		// minutes.
		if (ads.size() >= Globals.LIMITER_ADS_TO_SHOW) {
			Globals.impression(context, "rate-limit-exceeded", "");
			Globals.debug("ad rate limit exceeded, skipping ad");
			return false;
		}

		// Record this ad and save the limiter to file
		ads.add(curDate);
		// save writes the whole object; if it fails, the failure is only logged and the in-memory
		// list still holds the new entry.
		save(context);

		return true;
	}

	private void save(Context context) {
		Globals.debug("saving limiter to file");
		FileOutputStream os = null;
		ObjectOutputStream oos = null;

		try {
			os = context.openFileOutput("limiter.cfg", Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(os);
			oos.writeObject(this);
			oos.close();
			os.close();
		} catch (Exception e) {
			Globals.debug(e.toString());
		} finally {
			// Closes what an error left open; closing again after success does nothing
			try {if (oos != null) oos.close();} catch (IOException ce) {}
			try {if (os != null) os.close();} catch (IOException ce) {}
		}
	}
}
