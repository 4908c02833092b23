/*
 * Drives the slider window through Robolectric. showSlider names the host app, asks AdHelper to
 * show an ad, starts AdSlider from the intent AdHelper sent, and returns the one floating window
 * it opened. touch sends one event to the window's body at height 30 and advances the main looper
 * by a second so delayed work runs; tap is a down and an up at the same x. Assertions read views
 * by tag and read the window's StandOutLayoutParams.
 */
package com.zallerix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallerix.slider.StandOutWindow;
import com.zallerix.slider.ui.Window;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** The slider window (job 6), shown as AdHelper shows it and touched as a user would. */
public class AdSliderTest extends SdkTestBase {
	private ServiceController<AdSlider> slider;

	private Window showSlider(Ad ad) {
		Globals.setAppName(app, "Host App");
		AdHelper.showSlider(app, ad);
		slider = Robolectric.buildService(AdSlider.class, startedServices(AdSlider.class).get(0)).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
		// One ad must open exactly one window.
		assertEquals(1, windows().size());
		return windows().get(0);
	}

	private static String text(Window window, String tag) {
		TextView view = (TextView) window.findViewWithTag(tag);
		// A hidden line reads as null, which is how the creative test sees the text replaced.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static int x(Window window) {
		return ((StandOutWindow.StandOutLayoutParams) window.getLayoutParams()).x;
	}

	private static void touch(Window window, int action, float x) {
		window.body.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 30, 0));
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
	}

	private static void tap(Window window, float x) {
		touch(window, MotionEvent.ACTION_DOWN, x);
		touch(window, MotionEvent.ACTION_UP, x);
	}

	@Test
	public void sliderShowsTheAdAndATapOpensItsUrlAndClosesIt() throws Exception {
		Window window = showSlider(ad("Game", 0, "c1"));

		assertEquals("Game", text(window, "line1"));
		assertEquals("About Game", text(window, "line2"));
		assertEquals("Ad by Host App", text(window, "line3"));
		// The slider is 320 pixels wide, and the touch positions and the minimized x of -305 below
		// follow from that width.
		assertEquals(320, window.getLayoutParams().width);
		assertTrue(window.getLayoutParams().height > 0);

		// A tap at x 100 is inside the text, away from the X corner. It opens the ad's tap URL in
		// a viewing activity, closes the window and stops the service.
		tap(window, 100);

		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://shop.example/Game", browser.getDataString());
		assertTrue(windows().isEmpty());
		// After stopSelf, destroy plays Android's part, and afterwards only AdReceiver
		// registrations may remain.
		assertTrue(shadowOf(slider.get()).isStoppedBySelf());
		slider.destroy();
		// Android destroys the stopped service, and its receivers go with it
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
			assertTrue(receiver.broadcastReceiver instanceof AdReceiver);
	}

	@Test
	public void tapOnTheXCornerClosesTheSlider() throws Exception {
		Window window = showSlider(ad("Game", 0, "c1"));

		// The point x 315, y 5 is the top right corner of the 320-wide slider, where the X sits.
		// These events are sent with time 0 and no looper idle, unlike the ones from touch.
		window.body.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 315, 5, 0));
		window.body.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 315, 5, 0));

		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(windows().isEmpty());
		assertEquals(Arrays.asList("slider_shown", "slider_closed"), impressionEvents());
	}

	@Test
	public void dragLeftMinimizesToATabAndATapRestores() throws Exception {
		Window window = showSlider(ad("Game", 0, "c1"));

		// A drag of 140 pixels left, from 200 to 60, passes the slop. Releasing leaves the slider
		// minimized at x = 15 - 320 = -305, so 15 pixels stay on screen.
		touch(window, MotionEvent.ACTION_DOWN, 200);
		touch(window, MotionEvent.ACTION_MOVE, 120);
		touch(window, MotionEvent.ACTION_MOVE, 60);
		touch(window, MotionEvent.ACTION_UP, 60);
		assertEquals(15 - 320, x(window));

		// x 310 lies inside the visible strip of the body, from 305 to 320. The tap restores x to
		// 0 and reports only slider_minimized, with no close or tap-through.
		tap(window, 310);
		assertEquals(0, x(window));
		assertEquals(Arrays.asList("slider_shown", "slider_minimized"), impressionEvents());
	}

	@Test
	public void dragAndRotationKeepTheSliderOnScreen() throws Exception {
		Window window = showSlider(ad("Game", 0, "c1"));
		// The touch goes down at y 30 and moves to y 900, far below the screen, and y is clamped
		// to maxY.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE })
			window.body.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, action == MotionEvent.ACTION_DOWN ? 30 : 900, 0));
		StandOutWindow.StandOutLayoutParams params = (StandOutWindow.StandOutLayoutParams) window.getLayoutParams();
		assertEquals(params.maxY, params.y);
		// Robolectric's default screen is 320 by 470, so the slider's bottom must stay within 470.
		// In landscape the height becomes 320.
		assertTrue(params.y + params.height <= 470);

		RuntimeEnvironment.setQualifiers("+land");
		// The configuration broadcast is sent by hand, so the slider recomputes maxY and y follows
		// it.
		app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		ShadowLooper.idleMainLooper();

		assertEquals(params.maxY, params.y);
		assertTrue(params.y + params.height <= 320);
	}

	@Test
	public void untouchedSliderMinimizesWhileAnUnfriendlyAppIsOnTop() throws Exception {
		Window window = showSlider(ad("Game", 0, "c1"));
		// With a foreign app on top, firing the slider's next scheduled alarm moves an untouched
		// slider to the same -305 as a drag.
		topApp("com.example.game");

		alarms().getNextScheduledAlarm().operation.send();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

		assertEquals(15 - 320, x(window));
	}

	@Test
	public void creativeReplacesTheTextScaledToTheSliderWidth() throws Exception {
		// The creative image is served from the bytes of stubs/creative.png at the /creative.png
		// path.
		FakeAdServer.answers.put("/creative.png", Files.readAllBytes(Paths.get("stubs/creative.png")));
		JSONObject json = new JSONObject(adJson("Game", 0, "c1"));
		json.put("Creatives", new JSONArray("[{\"CreativeId\":1,\"CreativeName\":\"wide\",\"Width\":320,\"Height\":50,"
				+ "\"CreativeUrl\":\"http://fetch.adserver.example/creative.png\"}]"));

		Window window = showSlider(new Ad(json));

		ImageView banner = (ImageView) window.findViewWithTag("banner");
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertNull(text(window, "line1"));
		// The banner keeps the creative's 50:320 ratio at an inner width of 320 - 8 = 312, so 50 /
		// 320 * 312 = 48.75, which rounds to 49.
		assertEquals(Math.round(50f / 320f * (320 - 8)), banner.getLayoutParams().height);
		assertEquals("Ad by Host App", text(window, "line3"));
	}
}
