/*
 * Tests the poll service and the ad receiver through their side effects: the ad alarm, the stored
 * exclusion cookie and last-slider minute, the requests and cookies seen by FakeAdServer, and the
 * services started for the slider and for impressions. adAlarm folds the single scheduled alarm
 * into one comparable string, and fire plays the alarm by calling AdReceiver directly with a
 * wake-up intent.
 */
package com.zallerix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Polling for ads (job 4) and delivering them when the ad alarm fires (job 5). */
public class AdFlowTest extends SdkTestBase {

	/** The ad alarm: its delay in minutes from now, its shouldWake flag and the titles it carries. */
	private String adAlarm() {
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
		// Exactly one alarm must be scheduled; a second alarm fails here.
		assertEquals(1, scheduled.size());
		ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AdReceiver.class.getName(), intent.getComponent().getClassName());
		List<String> titles = new ArrayList<String>();
		for (Parcelable ad : intent.getParcelableArrayExtra("ads"))
			titles.add(((Ad) ad).title);
		// The delay is in whole minutes, truncated. For example, an alarm 5.5 minutes out reads as
		// 5.
		return (alarm.triggerAtTime - SystemClock.elapsedRealtime()) / 60000 + " " + intent.getBooleanExtra("shouldWake", false) + " " + titles;
	}

	private void fire(Ad... ads) {
		// shouldWake is true here, the same flag the poll's alarm carries in the first test.
		new AdReceiver().onReceive(app, new Intent(app, AdReceiver.class).putExtra("ads", ads).putExtra("shouldWake", true));
	}

	@Test
	public void pollFetchesAdsKeepsTheExclusionCookieAndSchedulesTheSoonest() {
		// The stored cookie c0 must go out with the fetch as ad_exclusions=c0.
		prefs.edit().putString("ExclusionCookie", "c0").commit();
		FakeAdServer.answer("/ad/fetch", "{\"ResponseCode\":0,\"Message\":\"ok\",\"Ads\":["
				+ adJson("Later", 30, "c2") + "," + adJson("Soon", 5, "c1") + "]}");
		// The server returns a longer exclusion list, and its value c0&c9 must replace c0 in the
		// preferences.
		FakeAdServer.setCookie = "ad_exclusions=c0&c9; Path=/";

		runIntentService(PollService.class, new Intent(app, PollService.class));

		assertTrue(FakeAdServer.requests.get(0).startsWith("https://fetch.adserver.example/ad/fetch?apikey=0&appid=0"));
		assertEquals("ad_exclusions=c0", FakeAdServer.cookies.get(0));
		assertEquals("c0&c9", prefs.getString("ExclusionCookie", null));
		// The delay is 5, taken from the soonest ad, while both ads travel with the alarm in
		// server order.
		assertEquals("5 true [Later, Soon]", adAlarm());
	}

	@Test
	public void pollAnswerWithoutAdsClearsTheAdAlarmAndAnErrorKeepsIt() throws Exception {
		// An alarm for Old at 5 minutes is planted directly. Response code 1 must leave it
		// scheduled, and code 2 with no ads must cancel it.
		AdHandler.handle(app, new Ad[] { ad("Old", 5, "c") }, 5, true);
		FakeAdServer.answer("/ad/fetch", "{\"ResponseCode\":1,\"Message\":\"bad key\",\"Ads\":[]}");
		runIntentService(PollService.class, new Intent(app, PollService.class));
		assertEquals("5 true [Old]", adAlarm());

		FakeAdServer.answer("/ad/fetch", "{\"ResponseCode\":2,\"Message\":\"none\",\"Ads\":[]}");
		runIntentService(PollService.class, new Intent(app, PollService.class));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void failedPollIsRetriedThreeTimes() {
		// No answer is set, so every fetch gets a 404. One try plus three retries makes four
		// requests, each reported as json-request-failed, and no alarm is left.
		runIntentService(PollService.class, new Intent(app, PollService.class));

		assertEquals(4, FakeAdServer.requests.size());
		assertEquals(Arrays.asList("json-request-failed", "json-request-failed", "json-request-failed", "json-request-failed"),
				impressionEvents());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void friendlyAlarmShowsTheSoonestAdAndReschedulesTheRest() throws Exception {
		prefs.edit().putBoolean("AdsDisabled", false).commit();
		prefs.edit().putString("ExclusionCookie", "c0").commit();
		// The host's own package is on top, so the ad is shown instead of being delayed.
		topApp(app.getPackageName());

		// Soon, at 5 minutes, is shown, and its cookie c1 is appended to c0. The other ads are
		// rescheduled 25 minutes out, which is the next-soonest, Later at 30, minus the 5 already
		// waited.
		fire(ad("Later", 30, "c2"), ad("Soon", 5, "c1"), ad("Last", 40, "c3"));

		List<Intent> sliders = startedServices(AdSlider.class);
		assertEquals(1, sliders.size());
		assertEquals("Soon", sliders.get(0).getBundleExtra("data").getString("line1"));
		assertEquals("c0&c1", prefs.getString("ExclusionCookie", null));
		assertEquals(nowMinutes(), prefs.getLong("LastSliderDate", 0));
		List<String> impressions = new ArrayList<String>();
		for (Intent i : startedServices(SendImpression.class))
			impressions.add(i.getStringExtra("url"));
		assertTrue(impressions.contains("http://imp.adserver.example/imp?ad=Soon"));
		assertEquals("25 true [Later, Last]", adAlarm());
	}

	@Test
	public void adIsNotShownWhileAdsAreDisabledOrTooSoonAfterTheLast() throws Exception {
		// Ads are not yet enabled for this first call, so it reports ads_enabled. Enabling ads
		// with the last slider 10 minutes ago then makes Soon fail the spacing check, and since
		// nothing is shown no cookie is stored.
		AdHandler.handle(app, ad("Off", 0, "c1"));
		ZalleRixAPI.setAdsEnabledForUser(app, true);
		prefs.edit().putLong("LastSliderDate", nowMinutes() - 10).commit();
		AdHandler.handle(app, ad("Soon", 0, "c1"));

		assertTrue(startedServices(AdSlider.class).isEmpty());
		assertFalse(prefs.contains("ExclusionCookie"));
		assertEquals(Arrays.asList("ads_enabled", "spacing-limit-exceeded"), impressionEvents());
	}

	@Test
	public void unfriendlyTopAppDelaysTheAdsByAMinuteAndReportsItOnce() throws Exception {
		prefs.edit().putBoolean("AdsDisabled", false).commit();
		// A foreign package on top holds every ad back: one retry alarm 1 minute out, without
		// wake-up, carries all the ads.
		topApp("com.example.game");

		fire(ad("Later", 30, "c2"), ad("Soon", 5, "c1"));

		assertTrue(startedServices(AdSlider.class).isEmpty());
		assertEquals("1 false [Later, Soon]", adAlarm());
		Intent retry = shadowOf(alarms().getScheduledAlarms().get(0).operation).getSavedIntent();
		// Firing the retry while the same app is still on top reschedules again, but the delay
		// event is still recorded only once, and the new alarm is the non-waking ELAPSED_REALTIME
		// kind.
		new AdReceiver().onReceive(app, retry);
		assertEquals(Arrays.asList("slider_unfriendly_delay"), impressionEvents());
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarms().getScheduledAlarms().get(0).type);
	}
}
