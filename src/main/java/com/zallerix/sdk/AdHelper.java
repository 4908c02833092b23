package com.zallerix.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;

import com.zallerix.slider.StandOutWindow;

import java.io.InputStream;
import java.net.URL;

/**
 * Handles presenting users with ads
 */
class AdHelper {
	public static int lastSliderId = 0;
	
	/**
	 * Shows a slider with the given ad; the creative download and the slider setup are done on a
	 * background thread.
	 * @param c Context
	 * @param ad Ad to show
	 */
	public static void showSlider(Context c, Ad ad){
		// The creative download is network I/O, so it runs off the main thread.
		AsyncTask<Object, Integer, Integer> sliderTask = new AsyncTask<Object, Integer, Integer>(){
			@Override
			protected Integer doInBackground(Object... args){
				Ad ad = (Ad)args[0];
				Context c = (Context)args[1];
				
				// After the first call, the id is always 1, so each new slider reuses the same
				// window id.
				int id = ++lastSliderId;
				if(id>Globals.MAX_NUMBER_OF_SLIDERS){
					id = 1;
				}
				
				Globals.debug("Using slider id "+String.valueOf(id));
				
				// Start slider
				Bundle data = new Bundle();
				data.putString("line1", ad.title);
				data.putString("line2", ad.description);
				data.putString("url", ad.tapUrl);
				
				// Grab the first creative image when creating the slider
				Bitmap creative = getCreative(ad);
				// creative may be null when there is no creative or the download failed; the
				// slider is still sent.
				data.putParcelable("creative", creative);
				StandOutWindow.sendData(c, AdSlider.class, id, 0, data, null, 0);
				
				// Vibrate to notify user
				try{					
					Vibrator v = (Vibrator)c.getSystemService(Context.VIBRATOR_SERVICE);
					// A vibration failure is only logged, because the slider has already been
					// sent.
					v.vibrate(300);
				}catch(Exception e){
					Globals.debug("Vibrate failed: "+e.getMessage());
				}
				
				return id;
			}
		};
		sliderTask.execute(ad, c);
	}
	
	/**
	 * Returns the creative Bitmap for an Ad passed in, or null if the ad isn't set up for them or they could not be fetched.
	 * This does not run on the main thread.
	 * @param a Ad to fetch the creative for
	 * @return Creative image as a bitmap
	 */
	private static Bitmap getCreative(Ad a){
		// Only the first creative is ever used.
		if(a.creatives!=null && a.creatives.length>0){
			try{
				URL url = new URL(a.creatives[0].url);
				try (InputStream is = url.openConnection().getInputStream()) {
					return BitmapFactory.decodeStream(is);
				}
			} catch(Exception e){
				Globals.debug(e.toString());
			}
		}
		
		return null;
	}
}
