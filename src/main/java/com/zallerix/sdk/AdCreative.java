/*
 * Holds one creative image record for an ad, filled either from a JSON object or from a Parcel.
 * writeToParcel and the Parcel constructor must handle the fields in the same order (id, name,
 * width, height, url), and CREATOR rebuilds instances through that constructor.
 */
package com.zallerix.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Models a single "Ad Creative"
 */
public class AdCreative implements Parcelable {
	public int id;
	public String name;
	public int width;
	public int height;
	public String url;
	
	public int describeContents(){
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags){
		dest.writeInt(this.id);
		dest.writeString(this.name);
		dest.writeInt(this.width);
		dest.writeInt(this.height);
		dest.writeString(this.url);
	}
	
	public AdCreative(JSONObject json){ 
		try{
			this.id = json.getInt("CreativeId");
			this.name = json.getString("CreativeName");
			this.width = json.getInt("Width");
			this.height = json.getInt("Height");
			this.url = json.getString("CreativeUrl");
		} catch(JSONException e){
			// Fields read before the failing key keep their values; the rest stay at defaults. For
			// example, if "Width" is missing, name is already set, width and height stay 0 and url
			// stays null.
			this.id = 0;
			Globals.debug(e.toString());
		}
	}
	
	// Paired with writeToParcel
	public AdCreative(Parcel source){
		// Reads must match writeToParcel's order and types exactly, or every later field is
		// misread.
		this.id = source.readInt();
		this.name = source.readString();
		this.width = source.readInt();
		this.height = source.readInt();
		this.url = source.readString();
	}
	
	/**
	 * Android-recommended Parcelable.Creator implementation
	 */
	public static final Parcelable.Creator<AdCreative> CREATOR = new Parcelable.Creator<AdCreative>() {
		@Override
		public AdCreative createFromParcel(Parcel source){
			return new AdCreative(source);
		}
		
		@Override
		public AdCreative[] newArray(int size){
			return new AdCreative[size];
		}
	};
}
