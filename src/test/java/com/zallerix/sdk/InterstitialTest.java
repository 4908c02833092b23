/*
 * Tests the three full-screen AppWall ads: the interstitial activity that
 * ZalleRixAPI.showInterstitial starts, the same activity started on screen unlock through
 * UnlockAdService, and the floating window of the ExitAd service after doExit. FakeAdServer
 * answers the AppWall fetch, and the helpers open the started activity and check the page its web
 * view received. Each test drives Android by hand: it builds the activity or service from the
 * intent the SDK asked for, sends broadcasts, and idles the main looper so that posted work runs
 * before it asserts.
 */
package com.zallerix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.zallerix.slider.ui.Window;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The interstitial (job 9), the unlock interstitial (job 10) and the exit ad (job 11). */
public class InterstitialTest extends SdkTestBase {
	private static final String APPWALL = "<html><head><title>AppWall</title></head><body>apps</body></html>";

	/**
	 * Builds the activity that the SDK last asked to start, with that same intent; idling
	 * afterwards runs whatever was posted to the main looper before the test asserts.
	 */
	private InterstitialActivity openInterstitial() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
		InterstitialActivity activity = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static void assertAppWallShown(View root) {
		// The page must be loaded as data with the ad server as base URL, and the data must equal
		// the served page plus a trailing newline; the first request is the AppWall fetch with
		// apikey and appid 0, the values of an SDK that was never initialized.
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) root.findViewWithTag("webview")).getLastLoadDataWithBaseURL();
		assertEquals("https://fetch.adserver.example", page.baseUrl);
		assertEquals(APPWALL + "\n", page.data);
		assertTrue(FakeAdServer.requests.get(0).startsWith("https://fetch.adserver.example/AppWall?apikey=0&appid=0"));
	}

	@Test
	public void interstitialShowsTheAppWallAndItsCloseControlClosesIt() {
		FakeAdServer.answer("/AppWall", APPWALL);
		ZalleRixAPI.showInterstitial(app);
		InterstitialActivity activity = openInterstitial();

		assertAppWallShown(activity.getWindow().getDecorView());
		assertEquals(Arrays.asList("SdkAppWallShown"), impressionEvents());
		assertFalse(activity.isFinishing());
		// A plain interstitial does not count as an unlock ad, so the unlock spacing time stays
		// unset.
		assertFalse(prefs.contains("LastUnlockAd"));

		activity.getWindow().getDecorView().findViewWithTag("close").performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void interstitialClosesWhenTheAppWallCannotBeFetched() {
		// No AppWall answer is set, so the fetch fails, two failure impressions are logged and the
		// activity finishes itself.
		ZalleRixAPI.showInterstitial(app);
		InterstitialActivity activity = openInterstitial();

		assertTrue(activity.isFinishing());
		assertEquals(Arrays.asList("html-AppWall-failed", "SdkAppWallFailure"), impressionEvents());
	}

	@Test
	public void unlockShowsTheUnlockInterstitialOncePerSpacingWhileAdsAreEnabled() {
		ZalleRixAPI.setAdsEnabledForUser(app, true);
		Intent start = startedServices(UnlockAdService.class).get(0);
		// Two start commands reach one service, and one unlock must still give exactly one
		// interstitial, as the null check below shows.
		Robolectric.buildService(UnlockAdService.class, start).create().startCommand(0, 1).startCommand(0, 2);

		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		ShadowLooper.idleMainLooper();
		InterstitialActivity activity = openInterstitial();
		assertTrue(activity.getIntent().getBooleanExtra("UnlockAdPop", false));
		// Showing the unlock ad stores the current minute, against which the next unlock is
		// spaced.
		assertEquals(nowMinutes(), prefs.getLong("LastUnlockAd", 0));
		assertNull(shadowOf(app).getNextStartedActivity());

		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		ShadowLooper.idleMainLooper();
		// A second unlock in the same minute falls inside the spacing, so nothing starts.
		assertNull(shadowOf(app).getNextStartedActivity());

		// LastUnlockAd is backdated by the whole spacing and ads are then disabled; no
		// interstitial follows this unlock.
		prefs.edit().putLong("LastUnlockAd", nowMinutes() - Globals.MINIMUM_MINUTES_BETWEEN_ADS).commit();
		ZalleRixAPI.setAdsEnabledForUser(app, false);
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void exitAdCoversTheHomeScreenWithTheAppWallAndItsCloseControlClosesIt() {
		FakeAdServer.answer("/AppWall", APPWALL);
		Globals.setAppName(app, "Host App");

		ZalleRixAPI.doExit(app);
		// The looper is advanced by 10 ms because the ExitAd start only appears once that time has
		// passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Intent start = startedServices(ExitAd.class).get(0);
		assertEquals(Globals.EXIT_AD_WINDOW_ID, start.getIntExtra("id", 0));
		ServiceController<ExitAd> exitAd = Robolectric.buildService(ExitAd.class, start).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();

		List<Window> windows = windows();
		assertEquals(1, windows.size());
		View window = windows.get(0);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
		// In portrait the window is 320 wide and 470 high; after the landscape switch and a
		// configuration broadcast its width becomes 470.
		assertEquals(320, params.width);
		assertEquals(470, params.height);
		// The caption is the first child of the web view's grandparent and names the host app
		// given to setAppName.
		assertEquals("Ad by Host App", ((TextView) ((android.view.ViewGroup) window.findViewWithTag("webview").getParent().getParent()).getChildAt(0)).getText().toString());
		assertAppWallShown(window);

		RuntimeEnvironment.setQualifiers("+land");
		app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		ShadowLooper.idleMainLooper();
		assertEquals(470, window.getLayoutParams().width);

		window.findViewWithTag("close").performClick();
		// Closing removes the only window and has the service stop itself.
		assertTrue(windows().isEmpty());
		assertTrue(shadowOf(exitAd.get()).isStoppedBySelf());
	}

	@Test
	public void noExitAdUnlessTheHomeScreenIsOnTop() {
		// With the host app on top instead of the launcher, doExit starts no ExitAd.
		topApp(app.getPackageName());
		ZalleRixAPI.doExit(app);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertTrue(startedServices(ExitAd.class).isEmpty());
	}
}
