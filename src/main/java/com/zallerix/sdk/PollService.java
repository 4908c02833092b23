/*
 * Background worker that fetches ad instructions from the ad server and hands them to AdHandler.
 * Each request combines the shared request query with timing values derived from preferences,
 * sends any stored exclusion cookie, parses the JSON reply into Ads, and saves a new exclusion
 * cookie when the server sets one. A failure is reported as an impression and retried up to three
 * more times, five seconds apart, on the same worker thread.
 */
package com.zallerix.sdk;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PollService extends IntentService {

	public PollService() {
		super("PollThread");
	}
	
	protected void onHandleIntent(Intent intent) {
		// Every new intent starts with a retry count of zero.
		handleIntent(intent,0);
	}
	
	private void handleIntent (Intent intent, int retry_count) {
		//get the last slider date
		SharedPreferences settings = getSharedPreferences(Globals.PREFS_NAME, MODE_PRIVATE);
		long lastSliderDate = settings.getLong(Globals.PREF_LASTSLIDERDATE, -1);
		long curDate = new Date().getTime() / 60000;
		long upTime = settings.getLong(Globals.PREF_UPTIME, curDate);
		long ut = curDate - upTime;
		// All values are in minutes. upTime defaults to now, so ut is 0 when none is stored. lsp
		// is the number of minutes since the last slider: lastSliderDate 1000 and curDate 1360
		// give 360, and -1 means none.
		long lsp = (lastSliderDate>-1) ? (curDate - lastSliderDate) : -1;
		final String exCookieName = "ad_exclusions";
		boolean adsDisabled = settings.getBoolean(Globals.PREF_ADSDISABLED, false);
		Globals.debug(adsDisabled ? "ads are disabled" : "ads are enabled");
		
		String exCookie = settings.getString(Globals.PREF_EXCOOKIE, null);
		
		// The format has no time zone, so dt is the device's local time.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String curDateDt = df.format(new Date());
		
		HttpURLConnection conn = null;
		try {
			// A missing lsp is sent as an empty value; ad_s and opt both send 0 when ads are
			// disabled and 1 otherwise.
			String adServerUrl =
				"https://" + Globals.getAdServerDomain() + "/ad/fetch?"
				+ Globals.getRequestQuery(getApplicationContext())
				+ "&lsp=" + ((lsp>-1)?(lsp):(""))
				+ "&ut=" + ut
				+ "&ad_s=" + (adsDisabled?0:1)
				+ "&dt=" + curDateDt
		        + "&opt=" + (adsDisabled?0:1);
		
			URL url = new URL(adServerUrl);  
			Globals.debug(url.toString());
			conn=(HttpURLConnection)url.openConnection(); 
			conn.setUseCaches(false);
			
			//Set cookies if we already have one for exclusions
			if (exCookie != null && !exCookie.equals("")) {
				Globals.debug("Setting request cookie to " + exCookie);
				conn.setRequestProperty("Cookie", exCookieName + "=" + exCookie);
			}
			conn.connect();
			
			BufferedReader in = new BufferedReader(
					new InputStreamReader(conn.getInputStream()));
			
			StringBuilder rb = new StringBuilder();
		    String line;
			while ((line = in.readLine()) != null) {
				rb.append(line).append("\n");
			}
			
			JSONTokener jsonTokener = new JSONTokener(rb.toString()); 
			JSONObject finalResult = new JSONObject(jsonTokener);

			//Extract cookie and store
			String headerName = null;  
			// Header index 0 holds the status line, which has no key, so the scan starts at 1 and
			// stops at the first null key.
			for (int i=1; (headerName = conn.getHeaderFieldKey(i))!=null; i++) {  
			   if (headerName.equals("Set-Cookie")) {   
			      
				  String cookie = conn.getHeaderField(i);  
			      int attrStart = cookie.indexOf(";");
			      if (attrStart >= 0) {
			    	  // Attributes are stripped first: "ad_exclusions=abc; Path=/" becomes
			    	  // "ad_exclusions=abc", which splits into the name ad_exclusions and the
			    	  // value abc.
			    	  cookie = cookie.substring(0, attrStart);
			      }
			      
			      String cname = cookie.substring(0,cookie.indexOf("="));
			      String cval = cookie.substring(cookie.indexOf("=")+1, cookie.length());
			      
			      if (cname.equals(exCookieName)) {
				      SharedPreferences.Editor editor = settings.edit();
				      editor.putString(Globals.PREF_EXCOOKIE, cval);
				      editor.commit();
				      
				      Globals.debug("Received response cookie of "+cval);
				      // Only the first exclusion cookie is stored; any later Set-Cookie headers
				      // are ignored.
				      break;
			      }    
			   }   
			}
			
			// The cookie is stored before the ads are handled, so it stays saved even if Ads or
			// AdHandler throws and a retry follows.
			Ads ads = new Ads(finalResult);
			AdHandler.handle(getApplicationContext(), ads);
			
			in.close();
		} catch (Exception e) {
			// Release the failed request's stream and connection before any retry opens another
			if (conn != null) conn.disconnect();
			Globals.impression(getApplicationContext(), "json-request-failed", e.getMessage());
			Globals.debug(e.toString());
			
			// retry_count runs from 0 to 3, so there are at most four attempts through recursion.
			// Each sleep blocks this service's worker thread, which delays any queued intents.
			if (retry_count < 3) {
				Globals.debug("retrying failed fetch in 5 seconds...");
				try {Thread.sleep(1000 * 5);} catch (InterruptedException e1) {Globals.debug(e1.toString());}
				handleIntent(intent, retry_count+1);
			} else {
				Globals.debug("too many failures, bailing until next scheduled fetch");
			}
		}
	}

	public static final int alarmId = 1;
}
