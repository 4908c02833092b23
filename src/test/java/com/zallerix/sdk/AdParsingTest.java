/*
 * Checks how Ad and Ads read server JSON and how an Ad array survives a Parcel round trip.
 * describe joins every field with '|' and appends each creative as id, name, width x height and
 * url, so one string comparison covers every field.
 */
package com.zallerix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Ads as the ad server sends them, and as the ad alarm carries them. */
public class AdParsingTest extends SdkTestBase {
	private static final String CREATIVE = "{\"CreativeId\":3,\"CreativeName\":\"wide\",\"Width\":320,\"Height\":50,\"CreativeUrl\":\"u\"}";

	private static String describe(Ad ad) {
		StringBuilder sb = new StringBuilder(ad.iconUrl + "|" + ad.tapUrl + "|" + ad.impressionUrl + "|" + ad.title + "|"
				+ ad.description + "|" + ad.type + "|" + ad.cookie + "|" + ad.showInMinutes);
		if (ad.creatives != null)
			for (AdCreative c : ad.creatives)
				sb.append("|").append(c.id).append(c.name).append(c.width).append("x").append(c.height).append(c.url);
		return sb.toString();
	}

	@Test
	public void partialJsonKeepsWhatWasReadBeforeTheGap() throws Exception {
		JSONObject json = new JSONObject(adJson("A", 5, "c"));
		// With Cookie removed, the fields before it are kept, cookie is null and showInMinutes
		// reads 0 instead of 5, so reading stops at the first missing key.
		json.remove("Cookie");
		assertEquals("http://fetch.adserver.example/icon.png|http://shop.example/A|http://imp.adserver.example/imp?ad=A|A|About A|6|null|0",
				describe(new Ad(json)));

		json = new JSONObject(adJson("A", 5, "c"));
		// A creative without Height comes out as id 0, name wide, width 320, height 0 and url
		// null.
		json.put("Creatives", new JSONArray("[{\"CreativeId\":3,\"CreativeName\":\"wide\",\"Width\":320,\"CreativeUrl\":\"u\"}]"));
		AdCreative creative = new Ad(json).creatives[0];
		assertEquals("0wide320x0null", creative.id + creative.name + creative.width + "x" + creative.height + creative.url);

		// One non-object entry in the array turns the whole creatives array into null.
		json.put("Creatives", new JSONArray("[" + CREATIVE + ",1]"));
		assertNull(new Ad(json).creatives);

		// A response without an Ads key still gives its code, with ads null.
		Ads ads = new Ads(new JSONObject("{\"ResponseCode\":2,\"Message\":\"none\"}"));
		assertEquals(2, ads.responseCode);
		assertNull(ads.ads);
	}

	@Test
	public void parcelRoundTripKeepsEveryField() throws Exception {
		JSONObject json = new JSONObject(adJson("A", 5, "c"));
		json.put("Creatives", new JSONArray("[" + CREATIVE + "]"));
		Ad[] ads = { new Ad(json), ad("B", 7, "d") };

		Parcel parcel = Parcel.obtain();
		parcel.writeTypedArray(ads, 0);
		// The parcel is rewound to 0 after writing, because reads start from the current position.
		parcel.setDataPosition(0);
		Ad[] copies = parcel.createTypedArray(Ad.CREATOR);

		assertEquals(describe(ads[0]), describe(copies[0]));
		// The last '|' field of the first copy is its one creative: id 3, name wide, 320x50, url
		// u.
		assertEquals("3wide320x50u", describe(copies[0]).substring(describe(copies[0]).lastIndexOf('|') + 1));
		assertEquals(describe(ads[1]), describe(copies[1]));
		// An ad without creatives stays null after the round trip instead of becoming an empty
		// array.
		assertNull(copies[1].creatives);
	}
}
