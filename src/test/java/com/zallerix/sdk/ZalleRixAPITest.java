/*
 * Tests the public ZalleRixAPI calls by what they leave in the SDK's preferences and what they ask
 * Android for: initialization and its first-run impression, enabling and disabling ads with their
 * poll alarm and UnlockAdService, the opt-in dialog with default and custom text, and the banner's
 * web view. Results are read from stored preferences, scheduled alarms, started services and
 * impression events, so each test checks side effects rather than return values.
 */
package com.zallerix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class ZalleRixAPITest extends SdkTestBase {

	@Test
	public void initializeStoresTheAppOnceAndSendsFirstRunOnce() {
		ZalleRixAPI.initialize(app, "Host App", 0, 42, "key", false, "src", "sub");

		assertEquals("Host App", Globals.getAppName(app));
		assertEquals(42, prefs.getLong("AppId", 0));
		assertEquals("key", prefs.getString("APIKey", null));
		String userId = prefs.getString("UserId", null);
		// fromString throws unless the stored id is a UUID, which is the check here.
		UUID.fromString(userId);
		SimpleDateFormat gmt = new SimpleDateFormat("yyyyMMdd");
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		// UserClass is the GMT day of the first run in yyyyMMdd form.
		assertEquals(gmt.format(new Date()), prefs.getString("UserClass", null));
		assertEquals("src", prefs.getString("Source", null));
		assertEquals("sub", prefs.getString("SubId", null));
		assertTrue(prefs.getBoolean("DisclaimerShown", false));
		long upTime = prefs.getLong("UpTime", 0);
		assertTrue(nowMinutes() - upTime <= 1);

		// UserClass is backdated so that the second initialize can be seen to keep it, while
		// Source, passed as an argument, is overwritten.
		prefs.edit().putString("UserClass", "20200101").commit();
		ZalleRixAPI.initialize(app, "Host App", 0, 42, "key", false, "", "");

		assertEquals(userId, prefs.getString("UserId", null));
		assertEquals("20200101", prefs.getString("UserClass", null));
		assertEquals(upTime, prefs.getLong("UpTime", 0));
		assertEquals("", prefs.getString("Source", null));
		// first-run was sent only for the first initialize.
		assertEquals(Arrays.asList("first-run"), impressionEvents());
		// ads are off until enabled, so nothing polls
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertTrue(startedServices(UnlockAdService.class).isEmpty());
	}

	@Test
	public void initializeWithAdsEnabledStartsPollingAndTestModeSwitchesServers() {
		// Storing AdsDisabled as false makes initialize start polling and UnlockAdService.
		prefs.edit().putBoolean("AdsDisabled", false).commit();

		ZalleRixAPI.initialize(app, "Host App", 0, 42, "key", true, "", "");

		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(1, startedServices(UnlockAdService.class).size());
		String url = startedServices(SendImpression.class).get(0).getStringExtra("url");
		// Test mode sends impressions to the imp-t host and adds testmode=true.
		assertTrue(url, url.startsWith("http://imp-t.adserver.example/impression?event=first-run&apikey=key&appid=42"));
		assertTrue(url, url.contains("&testmode=true"));
	}

	@Test
	public void enablingAdsSchedulesOnePollAlarmAndDisablingCancelsThePendingAd() throws Exception {
		assertFalse(ZalleRixAPI.adsEnabledForUser(app));

		ZalleRixAPI.setAdsEnabledForUser(app, true);
		// Enabling twice still leaves one poll alarm, but each call starts UnlockAdService and
		// logs ads_enabled.
		ZalleRixAPI.setAdsEnabledForUser(app, true);

		assertTrue(ZalleRixAPI.adsEnabledForUser(app));
		ShadowAlarmManager.ScheduledAlarm poll = alarms().getScheduledAlarms().get(0);
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(Globals.POLL_PERIOD, poll.getIntervalMs());
		assertEquals(PollService.class.getName(), shadowOf(poll.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(2, startedServices(UnlockAdService.class).size());

		// An ad due in 5 minutes schedules a second alarm; disabling cancels that one and keeps
		// the poll alarm, as the next assertions show.
		AdHandler.handle(app, new Ad[] { ad("A", 5, "c") }, 5, true);
		assertEquals(2, alarms().getScheduledAlarms().size());
		ZalleRixAPI.setAdsEnabledForUser(app, false);

		assertFalse(ZalleRixAPI.adsEnabledForUser(app));
		assertEquals(Arrays.asList(poll), alarms().getScheduledAlarms());
		assertEquals(Arrays.asList("ads_enabled", "ads_enabled", "ads_disabled"), impressionEvents());
	}

	private AlertDialog openOptInDialog() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(OptInActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs the activity through create and resume, which shows the dialog, so the latest
		// AlertDialog is the one it showed.
		Robolectric.buildActivity(OptInActivity.class, intent).setup();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void acceptingTheOptInDialogEnablesAdsAndItIsNotShownAgain() {
		ZalleRixAPI.userOptOutDialog(app);
		AlertDialog dialog = openOptInDialog();

		assertEquals("Additional Terms of Use", shadowOf(dialog).getTitle().toString());
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		assertTrue(message.getText().toString().startsWith("Thank you for downloading ZalleRix SDK."));
		URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
		assertEquals("http://adpartner.example/legal/apps", links[0].getURL());
		assertEquals("Decline", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		// Accepting enables ads, then logs opt_in, and stores Opted so the dialog is not offered
		// again.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertTrue(ZalleRixAPI.adsEnabledForUser(app));
		assertTrue(prefs.getBoolean("Opted", false));
		assertEquals(Arrays.asList("ads_enabled", "opt_in"), impressionEvents());
		assertFalse(dialog.isShowing());
		ZalleRixAPI.userOptOutDialog(app);
		// With Opted stored, a second userOptOutDialog starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void decliningTheCustomDialogDisablesAds() {
		ZalleRixAPI.setAdsEnabledForUser(app, true);
		// The last argument labels the positive button, as the assertion on Yes shows.
		ZalleRixAPI.userOptOutDialog(app, "Terms", "Read this", "No", "Yes");
		AlertDialog dialog = openOptInDialog();

		assertEquals("Terms", shadowOf(dialog).getTitle().toString());
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(ZalleRixAPI.adsEnabledForUser(app));
		assertTrue(prefs.getBoolean("Opted", false));
		// Declining logs ads_disabled before opt_out and still stores Opted.
		assertEquals(Arrays.asList("ads_enabled", "ads_disabled", "opt_out"), impressionEvents());
	}

	@Test
	public void bannerLoadsTheAdServerPageSizedFromItsLayoutAndOpensOtherLinksOutside() {
		Activity host = Robolectric.setupActivity(Activity.class);
		ZalleRixBanner banner = ZalleRixAPI.getBanner(host);
		// The 320 by 50 layout params are set before showAd is called.
		host.setContentView(banner, new ViewGroup.LayoutParams(320, 50));

		banner.showAd();
		ShadowLooper.idleMainLooper();

		WebView webView = (WebView) banner.getChildAt(0);
		String url = shadowOf(webView).getLastLoadedUrl();
		assertNotNull(url);
		// An uninitialized SDK sends apikey and appid 0, and dp is 160.0, Robolectric's default
		// screen density in dpi.
		assertTrue(url, url.startsWith("https://fetch.adserver.example/ad/banner?apikey=0&appid=0&userid="));
		// Robolectric's WebView keeps a zero size, so only the size parameters' presence is checked
		assertTrue(url, url.matches(".*&dt=[-0-9T:]+&hp=\\d+&wp=\\d+&dp=160\\.0"));

		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Links on the ad server stay in the web view; any other link is handed on as an
		// ACTION_VIEW intent started from the host activity.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://fetch.adserver.example/ad/click"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://shop.example/app"));
		Intent browser = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://shop.example/app", browser.getDataString());

		// A load error hides the web view instead of leaving an error page showing.
		client.onReceivedError(webView, -2, "offline", url);
		assertEquals(View.GONE, webView.getVisibility());

		// a banner made with the application context, and a link that no app opens
		ZalleRixBanner appBanner = ZalleRixAPI.getBanner(app);
		appBanner.showAd();
		webView = (WebView) appBanner.getChildAt(0);
		client = shadowOf(webView).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://shop.example/app"));
		assertEquals("http://shop.example/app", shadowOf(app).getNextStartedActivity().getDataString());
		// From here an intent that no app resolves makes startActivity throw, so the market link
		// checks that the banner still returns true without the failure escaping.
		shadowOf(app).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=app"));
	}
}
