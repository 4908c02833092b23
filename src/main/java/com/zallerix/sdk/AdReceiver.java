package com.zallerix.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

/**
 * Schedules showing a slider when receiving an intent from the Alarm manager
 */
public class AdReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context c, Intent i){
		try{
			// Exit immediately if there is no intent
			if(i==null){
				Globals.impression(c, "error", "null intent in AdReceiver");
				return;
			}
			
			// Deserialize the ads
			Parcelable[] pads = i.getParcelableArrayExtra("ads");
			if(pads==null || pads.length==0){
				Globals.debug("AdReceiver activated but there were no ads");
				return;
			}
			
			// Move ads out of the initial array
			Ad[] ads = new Ad[pads.length];
			// Find the first ad we're going to show
			Ad a = null;
			
			for(int j=0; j<pads.length; j++){
				// If an ad cannot be cast to type Ad, this will fail
				ads[j] = (Ad)pads[j];
				
				// We want to fetch the first ad to be shown - min interval
				if(a==null || ads[j].showInMinutes<a.showInMinutes){
					a = ads[j];
				}
			}
			
			// Handle the first ad if we're in the top app
			if(Globals.topAppIsFriendly(c)){
				Globals.debug("AdReceiver activated for ad "+a.title);
				AdHandler.handle(c, a);
				
				// Find the minimum of the remaining ads
				Ad[] newAds = null;
				int minInt = Integer.MAX_VALUE;
				if(ads.length>1){ 
					int newIndex = 0;
					newAds = new Ad[ads.length-1];
					for(Ad old: ads){
						// Ad does not override equals, so this is an identity check and exactly
						// one ad is dropped, filling newAds exactly.
						if(!a.equals(old)){
							if(minInt>old.showInMinutes){
								minInt= old.showInMinutes;
							}
							
							newAds[newIndex++] = old;
						}
					}
					
					// Subtract the shown ad's interval to get the delay relative to now
					minInt -= a.showInMinutes;
					AdHandler.handle(c, newAds, minInt, true);
				}
			} else{
				Globals.debug("Top app is not friendly, delaying ad");
				
				// Record this event's first occurrence
				boolean firstEvent = i.getBooleanExtra("shouldWake", false);
				if(firstEvent){
					Globals.impression(c, "slider_unfriendly_delay", a.cookie);
				}
				
				// Set the delay timer for 1 minute
				AdHandler.handle(c, ads, Globals.SLIDER_UNFRIENDLY_APP_DELAY, false);
			}
		} catch(Exception e){
			Globals.impression(c, "adreceiver_error", e.getMessage());
		}
	}
}
