/*
 * Common base for the SDK tests, run with its own Robolectric runner. Before each test it resets
 * the SDK's static state, makes AsyncTask work run inline on the calling thread, clears the ad
 * server answers, and registers a launcher as home app and as the app on top. Subclasses then read
 * back what the SDK asked Android for, such as started services, impression events, alarms and
 * floating windows, and run services by hand with runIntentService.
 */
package com.zallerix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.zallerix.slider.ui.Window;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Plays Android for the SDK's tests: a fresh SDK state, the ad servers, the top app, and the
 * services that the SDK asks Android to start.
 */
@RunWith(SdkTestBase.Runner.class)
public abstract class SdkTestBase {
	/** Robolectric, with org.apache.http all from HttpClient, as on Android, not partly from android-all */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// The org.apache.http classes are then loaded from the test class path by the plain
			// class loader instead of with the instrumented Android classes.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
		}
	}

	static final String LAUNCHER = "com.example.launcher";
	Application app;
	SharedPreferences prefs;
	private final List<Intent> startedServices = new ArrayList<Intent>();

	@Before
	public void setUpSdk() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(Globals.PREFS_NAME, 0);
		// Static SDK state outlives a test and several tests set testMode, so it is reset here.
		Globals.testMode = false;
		// The cached Limiter is cleared by reflection so that one test's ad history cannot refuse
		// another test's ads.
		Field limiter = Globals.class.getDeclaredField("limiter");
		limiter.setAccessible(true);
		limiter.set(null, null);
		// Tasks run at once on the test thread, so their background work is done when the call
		// returns; what they post to the main looper still needs idling.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		if (answersForTheAdServers())
			FakeAdServer.reset();

		// The home intent resolves to LAUNCHER and LAUNCHER is put on top, the state in which the
		// exit ad is expected to appear.
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = LAUNCHER;
		home.activityInfo.name = LAUNCHER + ".Home";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
		topApp(LAUNCHER);
	}

	/** Whether FakeAdServer answers for the ad servers; the example talks to the stand-in instead. */
	boolean answersForTheAdServers() {
		return true;
	}

	/**
	 * Replaces the task list with one task whose top activity belongs to packageName, which
	 * decides whether the SDK sees the home screen on top.
	 */
	void topApp(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The SDK's floating windows that are shown, oldest first. */
	List<Window> windows() {
		ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		List<Window> windows = new ArrayList<Window>();
		for (View view : windowManager.getViews()) {
			if (view instanceof Window)
				windows.add((Window) view);
		}
		return windows;
	}

	/** The services of class cls that the SDK has started so far. */
	List<Intent> startedServices(Class<?> cls) {
		// getNextStartedService hands each intent out only once, so they are kept in a list; every
		// call therefore sees all services started since the test began, in order, and indices
		// stay stable between calls.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			startedServices.add(i);
		List<Intent> found = new ArrayList<Intent>();
		for (Intent i : startedServices) {
			if (i.getComponent().getClassName().equals(cls.getName()))
				found.add(i);
		}
		return found;
	}

	/** The events of the impressions that the SDK has asked SendImpression to send. */
	List<String> impressionEvents() {
		List<String> events = new ArrayList<String>();
		for (Intent i : startedServices(SendImpression.class))
			events.add(Uri.parse(i.getStringExtra("url")).getQueryParameter("event"));
		return events;
	}

	/** An ad as the ad server sends it. */
	static String adJson(String title, int showInMinutes, String cookie) {
		return "{\"IconUrl\":\"http://fetch.adserver.example/icon.png\",\"TapUrl\":\"http://shop.example/" + title
				+ "\",\"ImpressionUrl\":\"http://imp.adserver.example/imp?ad=" + title + "\",\"Title\":\"" + title
				+ "\",\"Description\":\"About " + title + "\",\"Type\":6,\"Cookie\":\"" + cookie
				+ "\",\"ShowInMinutes\":" + showInMinutes + "}";
	}

	static Ad ad(String title, int showInMinutes, String cookie) throws JSONException {
		return new Ad(new JSONObject(adJson(title, showInMinutes, cookie)));
	}

	static long nowMinutes() {
		// Whole minutes since the epoch, rounded down, the unit in which the stored times are
		// compared here.
		return System.currentTimeMillis() / 60000;
	}

	void runIntentService(Class<? extends android.app.IntentService> cls, Intent intent) {
		// handleIntent runs onHandleIntent on the test thread, so the service's work is finished
		// when this returns.
		Robolectric.buildIntentService(cls, intent).create().handleIntent();
	}
}
