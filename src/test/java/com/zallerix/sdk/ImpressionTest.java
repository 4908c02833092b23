/*
 * Tests that SendImpression, run as Android runs an IntentService, sends an impression's URL to
 * the impression server, sends nothing in test mode, and restarts itself while offline. Each test
 * first has Globals.impression start the service and then runs the captured intent itself, so the
 * order of queueing and running matters.
 */
package com.zallerix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Impressions (job 7), sent by SendImpression as Android runs it. */
public class ImpressionTest extends SdkTestBase {

	/**
	 * Returns the first SendImpression intent started in this test, so it suits only tests that
	 * queue one impression before calling it.
	 */
	private Intent impression(String event, String info) {
		Globals.impression(app, event, info);
		return startedServices(SendImpression.class).get(0);
	}

	@Test
	public void impressionReachesTheImpressionServer() {
		runIntentService(SendImpression.class, impression("slider_shown", "a b"));

		String request = FakeAdServer.requests.get(0);
		assertTrue(request, request.startsWith("http://imp.adserver.example/impression?event=slider_shown&apikey=0&appid=0&userid="));
		assertTrue(request, request.endsWith("&sdk=16&source=&subid=&info=a+b"));
	}

	@Test
	public void nothingIsSentInTestMode() {
		Intent intent = impression("slider_shown", null);
		// Set after the intent is built, so test mode is checked when the service runs, not only
		// when the impression is queued.
		Globals.testMode = true;

		runIntentService(SendImpression.class, intent);

		assertTrue(FakeAdServer.requests.isEmpty());
	}

	@Test
	public void offlineImpressionIsRetriedUpToTenTimes() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Types 0 and 1 are the mobile and Wi-Fi networks, and both are marked disconnected so no
		// network is left.
		for (int type = 0; type < 2; type++)
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		Intent intent = impression("slider_shown", null);

		for (int retry = 1; retry <= 10; retry++) {
			runIntentService(SendImpression.class, intent);
			// startedServices keeps every intent seen so far, so index retry is the restart made
			// by this run, and its retry extra counts up from 1.
			intent = startedServices(SendImpression.class).get(retry);
			assertEquals(retry, intent.getIntExtra("retry", 0));
		}
		runIntentService(SendImpression.class, intent);

		// The first intent plus ten restarts; the eleventh offline run starts no further one.
		assertEquals(11, startedServices(SendImpression.class).size());
		assertTrue(FakeAdServer.requests.isEmpty());
	}
}
