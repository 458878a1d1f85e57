/*
 * Robolectric tests of how AppLibTracker routes analytics hits to its three named trackers. setUp
 * clears every tracker's hit list on the shared instance so each test counts from zero. Hits are
 * read as maps keyed by Measurement Protocol parameters such as &t, &cd, &ec and &ea.
 */
package com.rennenia.applib.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.rennenia.applib.logic.AppLibTracker.TrackerName;
import com.rennenia.howtotieatie.MainActivity;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppLibTrackerTest {

	private Context app;

	private AppLibTracker tracker;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		tracker = AppLibTracker.getInstance(app);
		for (TrackerName name : new TrackerName[] { TrackerName.APP_TRACKER, TrackerName.GLOBAL_TRACKER,
				TrackerName.RECOM_TRACKER }) {
			tracker.getTracker(name).getHits().clear();
		}
	}

	private List<Map<String, String>> hits(TrackerName name) {
		return tracker.getTracker(name).getHits();
	}

	private ActivityController<MainActivity> startMain() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(MainActivity.class, launcher).setup();
	}

	@Test
	public void eachStartedScreenIsSentToTheAppAndGlobalTrackers() {
		startMain();
		for (TrackerName name : new TrackerName[] { TrackerName.APP_TRACKER, TrackerName.GLOBAL_TRACKER }) {
			Map<String, String> hit = hits(name).get(0);
			assertEquals("screenview", hit.get("&t"));
			assertEquals("MainActivity", hit.get("&cd"));
			assertEquals("1.0.1", hit.get("&av"));
		}
		// The app and global trackers record the same screen view, each under its own property id.
		assertEquals("UA-00000000-1", hits(TrackerName.APP_TRACKER).get(0).get("&tid"));
		assertEquals("UA-00000000-2", hits(TrackerName.GLOBAL_TRACKER).get(0).get("&tid"));
	}

	@Test
	public void eventsGoToTheirTrackers() {
		// send's hit is expected in both the app and the global tracker. sendRecom's hit goes to
		// the recom tracker, and its first argument becomes the category Method 2.
		tracker.send("ui_action", "Share", "Clicked", 1);
		tracker.sendRecom(2, "Install", "com.example.app", 1);
		assertEquals("ui_action", hits(TrackerName.APP_TRACKER).get(0).get("&ec"));
		assertEquals("Share", hits(TrackerName.GLOBAL_TRACKER).get(0).get("&ea"));
		Map<String, String> recom = hits(TrackerName.RECOM_TRACKER).get(0);
		assertEquals("Method 2", recom.get("&ec"));
		assertEquals("com.example.app", recom.get("&el"));
	}

	@Test
	public void turningAnalyticsOffIsReportedAndStopsScreenViews() {
		ActivityController<MainActivity> main = startMain();
		assertTrue(Settings.isAnalyticsOn(app, true));
		// Analytics is turned off by writing the preference directly; the following pause and stop
		// send a final AnalyticsOFF event.
		Settings.getPrefs(app).edit().putBoolean("ANALYTICS_ON", false).commit();
		main.pause().stop();
		List<Map<String, String>> appHits = hits(TrackerName.APP_TRACKER);
		assertEquals("AnalyticsOFF", appHits.get(appHits.size() - 1).get("&ea"));

		startMain();
		// The second start adds no screen view, so the app tracker still holds only the first
		// screen view and the AnalyticsOFF event.
		assertEquals(2, appHits.size());
	}
}
