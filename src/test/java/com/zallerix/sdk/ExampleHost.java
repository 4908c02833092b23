/*
 * Runs one host app session end to end as a single test that prints what the SDK produced instead
 * of asserting it: setup, opt-in, banner, a poll and its ad alarm, the slider, the interstitial
 * page and the exit ad. Between SDK calls it plays Android by starting the activities and services
 * the SDK asked for and by firing its alarms.
 */
package com.zallerix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zallerix.slider.ui.Window;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * The example: a host app that starts the SDK, run under Robolectric against the stand-in ad
 * server of stubs/ (see README). Where Android would act, it plays Android.
 */
public class ExampleHost extends SdkTestBase {

	/** The host app's activity: the SDK's part of a host app's code. */
	public static class HostActivity extends Activity {
		ZalleRixBanner banner;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			ZalleRixAPI.initialize(this, "Example Host", 0, 1234, "example-key", false, "example", "");
			ZalleRixAPI.userOptOutDialog(this);
			banner = ZalleRixAPI.getBanner(this);
			// The banner is the activity's whole content, 50 pixels high.
			setContentView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
			banner.showAd();
		}
	}

	private void sendImpressions() {
		for (Intent impression : startedServices(SendImpression.class)) {
			// The sent extra is set on the recorded intent itself, so each call runs only the
			// impressions started since the previous call.
			if (!impression.hasExtra("sent")) {
				impression.putExtra("sent", true);
				runIntentService(SendImpression.class, impression);
			}
		}
	}

	@Override
	boolean answersForTheAdServers() {
		return false;
	}

	/** The floating window that the SDK showed last. */
	private Window lastWindow() {
		// The most recent window is last in the list.
		return windows().get(windows().size() - 1);
	}

	@Test
	public void run() throws Exception {
		// The host's own package is on top, so ads are not delayed as they would be for a foreign
		// app.
		topApp(app.getPackageName());
		HostActivity host = Robolectric.setupActivity(HostActivity.class);

		// Android opens the opt-in dialog, and the user accepts
		Robolectric.buildActivity(OptInActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		// Accepting the dialog should enable ads, and the line printed next shows whether it did.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		System.out.println("AppName: " + Globals.getAppName(app) + ", UserId: " + prefs.getString("UserId", null)
				+ ", ads enabled: " + ZalleRixAPI.adsEnabledForUser(app));
		// The banner's first child is its webview, and the URL that webview last loaded is
		// printed.
		System.out.println("Banner URL: " + shadowOf((WebView) host.banner.getChildAt(0)).getLastLoadedUrl());

		// The poll alarm fires, then the ad alarm, with the host app on top
		ShadowAlarmManager alarms = alarms();
		// The first scheduled alarm is taken to be the poll alarm, and its intent is run directly.
		runIntentService(PollService.class, shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent());
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Only one-shot alarms are sent, so a repeating alarm is not fired a second time.
			if (alarm.interval == 0)
				alarm.operation.send();
		}
		ShadowLooper.idleMainLooper();
		// The AdSlider start intent that the ad alarm produced is turned into a running service,
		// as Android would do.
		Robolectric.buildService(AdSlider.class, startedServices(AdSlider.class).get(0)).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Window slider = lastWindow();
		for (String line : new String[] { "line1", "line2", "line3" }) {
			android.widget.TextView text = (android.widget.TextView) slider.findViewWithTag(line);
			// A hidden text line means a creative image took its place.
			System.out.println("Slider " + line + ": " + (text.getVisibility() == View.VISIBLE ? text.getText() : "(creative shown)"));
		}
		sendImpressions();

		// The host shows the interstitial
		ZalleRixAPI.showInterstitial(host);
		InterstitialActivity interstitial = Robolectric.buildActivity(InterstitialActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		// The page is read from the webview's last loadDataWithBaseURL call. The title is cut out
		// after "<title>", which is 7 characters long, and before "</title>".
		String page = shadowOf((WebView) interstitial.getWindow().getDecorView().findViewWithTag("webview")).getLastLoadDataWithBaseURL().data;
		System.out.println("AppWall title: " + page.substring(page.indexOf("<title>") + 7, page.indexOf("</title>")));

		// The host exits to the home screen
		ZalleRixAPI.doExit(host);
		// With the launcher on top, running the looper for 10 ms lets the SDK start ExitAd, whose
		// intent is taken next.
		topApp(LAUNCHER);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Intent exit = startedServices(ExitAd.class).get(0);
		Robolectric.buildService(ExitAd.class, exit).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
		Window exitWindow = lastWindow();
		// The window id comes from the ExitAd start intent.
		System.out.println("Exit ad window id: " + exit.getIntExtra("id", 0) + ", size " + exitWindow.getLayoutParams().width
				+ "x" + exitWindow.getLayoutParams().height);
		sendImpressions();
	}
}
