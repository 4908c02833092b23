/*
 * Parses an ad-server JSON response into a response code, a message and an array of Ad objects; a
 * parse failure is only logged and leaves later fields unset.
 */
package com.zallerix.sdk;

import org.json.JSONArray;
import org.json.JSONObject;

class Ads {

	public int responseCode;
	public String message;
	public Ad[] ads;
	
	public Ads(JSONObject json) {
		try {
			responseCode = json.getInt("ResponseCode");
			message = json.getString("Message");
			JSONArray adarray = json.getJSONArray("Ads");
			if(adarray != null) {
				ads = new Ad[adarray.length()];
				for(int i=0; i<adarray.length(); i++) {
					ads[i] = new Ad(adarray.getJSONObject(i));
				}
			}
		} catch(Exception ex) {
			Globals.debug(ex.toString());
		}
	}
}
