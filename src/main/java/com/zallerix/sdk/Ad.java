package com.zallerix.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Models an "Ad" returned from the API
 * Implements the Parcelable interface to support serializability
 */
class Ad implements Parcelable {
	/**
	 * Only this type is ever shown; AdHandler skips ads of any other type.
	 */
	static final int ADTYPE_SLIDER = 6;
	
	/**
	 *  Url of an icon of the advertised app
	 */
	public String iconUrl;
	
	/**
	 * Url to open when the user taps the ad
	 */
	public String tapUrl;
	
	/**
	 * Url to Ping to count as an impression
	 */
	public String impressionUrl;
	
	/**
	 * Title of the ad (typically app name)
	 */
	public String title;
	
	/**
	 * Description of the ad
	 */
	public String description;
	
	/**
	 * Type of the ad, should always be 6 for slider
	 */
	public int type;
	
	/**
	 * Advertiser cookie to use for ad exclusion
	 */
	public String cookie;
	
	/**
	 * Time interval between the creation time of the ad and when it can be shown to the user.
	 */
	public int showInMinutes;
	
	/**
	 *  Collection of AdCreatives for this ad 
	 *  Stored as an array so it can be written as a typed Parcelable array
	 */ 
	public AdCreative[] creatives;
	
	/**
	 * Creates a new ad from a JSONObject
	 * @param json Object containing the deserialized ad
	 */
	public Ad(JSONObject json){
		// A missing or mistyped field stops parsing there, and later fields keep their defaults
		// (null or 0). The exception is only logged, so a partly filled Ad is still returned.
		try{
			this.iconUrl = json.getString("IconUrl");
			this.tapUrl = json.getString("TapUrl");
			this.impressionUrl = json.getString("ImpressionUrl");
			this.title = json.getString("Title");
			this.description = json.getString("Description");
			this.type = json.getInt("Type");
			this.cookie = json.getString("Cookie");
			this.showInMinutes = json.getInt("ShowInMinutes");
			
			JSONArray jcreatives;
			// Creatives are optional. A missing "Creatives" key, or any element that is not an
			// object, sets the whole array to null instead of rejecting the ad.
			try{
				jcreatives = json.getJSONArray("Creatives");
				if(jcreatives!=null){
					creatives = new AdCreative[jcreatives.length()];
					for(int i=0; i<jcreatives.length(); i++){
						creatives[i] = new AdCreative(jcreatives.getJSONObject(i));
					}
				}
			} catch(JSONException je){
				creatives = null;
			}
			
			Globals.debug("loaded ad "+this.title+" with "+(creatives!=null ? creatives.length : "0")+" creatives and showInMinutes "+this.showInMinutes);
		} catch(Exception e){	
			Globals.debug(e.toString());
		}
	}
	
	/**
	 * Creates a new ad from a Parcel
	 * Paired with writeToParcel
	 * @param in The source parcel
	 */
	public Ad(Parcel in){
		// Must read in exactly the order writeToParcel writes. Reordering either side shifts every
		// later value.
		this.iconUrl = in.readString();
		this.tapUrl = in.readString();
		this.impressionUrl = in.readString();
		this.title = in.readString();
		this.description = in.readString();
		this.type = in.readInt();
		this.cookie = in.readString();
		this.showInMinutes = in.readInt();
		
		// Pairs with writeTypedArray, which also handles a null creatives array.
		this.creatives = in.createTypedArray(AdCreative.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.iconUrl);
		dest.writeString(this.tapUrl);
		dest.writeString(this.impressionUrl);
		dest.writeString(this.title);
		dest.writeString(this.description);
		dest.writeInt(this.type);
		dest.writeString(this.cookie);
		dest.writeInt(this.showInMinutes);
		dest.writeTypedArray(this.creatives, 0);
	}

	/**
	 * Android-recommended Parcelable.Creator implementation
	 */
	public static final Parcelable.Creator<Ad> CREATOR = new Parcelable.Creator<Ad>(){
		@Override
		public Ad createFromParcel(Parcel p)
		{
			return new Ad(p);
		}

		@Override
		public Ad[] newArray(int s)
		{
			return new Ad[s];
		}
	};
}
