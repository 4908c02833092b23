/*
 * Tests Limiter.shouldShowAd for sliders: the minimum spacing after LastSliderDate, the test-mode
 * bypass, and the cap on ads within the last LIMITER_MINUTES_TO_SHOW minutes, kept in Limiter.ads
 * and stored so that getLimiter reads the same list.
 */
package com.zallerix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/** The spacing and rate limits that every slider passes. */
public class LimiterTest extends SdkTestBase {

	@Test
	public void spacingKeepsAdsTheMinimumApartExceptInTestMode() {
		Limiter limiter = new Limiter();
		// One minute short of the spacing is refused and exactly the spacing passes; only the
		// refusal logs an impression.
		prefs.edit().putLong("LastSliderDate", nowMinutes() - Globals.MINIMUM_MINUTES_BETWEEN_ADS + 1).commit();
		assertFalse(limiter.shouldShowAd(app, Ad.ADTYPE_SLIDER));

		Globals.testMode = true;
		assertTrue(limiter.shouldShowAd(app, Ad.ADTYPE_SLIDER));
		Globals.testMode = false;

		prefs.edit().putLong("LastSliderDate", nowMinutes() - Globals.MINIMUM_MINUTES_BETWEEN_ADS).commit();
		assertTrue(limiter.shouldShowAd(app, Ad.ADTYPE_SLIDER));
		assertEquals(Arrays.asList("spacing-limit-exceeded"), impressionEvents());
	}

	@Test
	public void rateLimitCountsTheLastDaysAdsAndIsSavedInLimiterCfg() {
		Limiter limiter = new Limiter();
		long now = nowMinutes();
		// With a cap of 3 this gives one expired time and two recent ones: the first call drops
		// the expired one, counts 2, accepts and adds now, making 3, so the second call is refused
		// and adds nothing.
		limiter.ads.add(now - Globals.LIMITER_MINUTES_TO_SHOW - 1);
		for (int i = 0; i < Globals.LIMITER_ADS_TO_SHOW - 1; i++)
			limiter.ads.add(now - 60);

		assertTrue(limiter.shouldShowAd(app, Ad.ADTYPE_SLIDER));
		assertFalse(limiter.shouldShowAd(app, Ad.ADTYPE_SLIDER));

		assertEquals(Arrays.asList("rate-limit-exceeded"), impressionEvents());
		assertEquals(limiter.ads, Limiter.getLimiter(app).ads);
		assertEquals(Globals.LIMITER_ADS_TO_SHOW, limiter.ads.size());
	}
}
