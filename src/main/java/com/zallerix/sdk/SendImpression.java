/*
 * Worker that sends one impression request per intent, taking the full URL from the url extra. In
 * test mode nothing is sent. When a mobile or Wi-Fi connection is up, the URL is requested and its
 * response is read to the end. When offline, the same intent is resubmitted after five seconds
 * with a higher retry count.
 */
package com.zallerix.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class SendImpression extends IntentService {

	public SendImpression() {
		super("SendImpression");
	}

	/**
	 * Only the mobile and Wi-Fi networks are checked, and only the CONNECTED state counts; any
	 * other network type, or an exception, counts as offline.
	 */
	private boolean isNetworkOnline() {
		boolean status = false;
		try{
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
				status = true;
			} else {
				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED)
					status = true;
			}
		} catch(Exception e) {
			Globals.debug(e.toString());
			return false;
		}
		return status;
	}

	protected void onHandleIntent(Intent intent) {
		String urlstr = intent.getExtras().getString("url");
		Globals.debug("firing impression " + urlstr);

		if (Globals.testMode)
			return;
		
		if (isNetworkOnline()) {
			// fire the impression and drain the response
			try {
				URL url = new URL(urlstr); 
				URLConnection conn = url.openConnection(); 
				InputStreamReader isr = new InputStreamReader(conn.getInputStream()); 
				BufferedReader in = new BufferedReader(isr); 
				try {
					// The body is read one character at a time and discarded; only the request
					// itself matters.
					while (in.read() != -1) {} 
				} finally {
					isr.close();
					in.close();
				}
			} catch (Exception e) {
				Globals.debug(e.toString());
			}
		} else {
			// offline, sleep and retry
			Globals.debug("network unavailable, retrying in 5 seconds");
			
			// A missing retry extra reads as 0, so the first offline pass stores 1. Once retry
			// reaches 10 the impression is dropped, after 11 attempts in all.
			int retry = intent.getExtras().getInt("retry");
			if (retry < 10) {
				// embed a retry counter so we avoid infinite looping when offline
				intent.putExtra("retry", retry + 1);
				// This blocks the worker thread for five seconds before the intent is queued again
				// behind any others.
				SystemClock.sleep(5000);
				startService(intent);
			}
		}
	}
}
