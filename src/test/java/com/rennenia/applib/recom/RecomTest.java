/*
 * Tests the recommendation flow under Robolectric. Each case seeds preferences or installed
 * packages and starts the app. It then runs the A4U sync service and the RecomUpdater service by
 * hand and checks the ranked list and method stored in preferences, along with the last report
 * MakerServer recorded. The stored "method" plays the one drawn on an earlier run, and the method
 * finally used depends on how many user apps exist. The last case checks that a stored action
 * report outlives a start whose report the server does not store and is removed once it is.
 */
package com.rennenia.applib.recom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.A4UDownloader;
import com.rennenia.applib.a4u.Served;
import com.rennenia.applib.activity.BaseActivity;
import com.rennenia.applib.logic.Settings;
import com.rennenia.howtotieatie.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.MakerServer;

@RunWith(RobolectricTestRunner.class)
public class RecomTest {

	/** A library caller with automatic recommendations on. */
	public static class RecomActivity extends BaseActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState, FEATURE_AUTOMATIC_RECOM, CLIENT_GAMES, 0);
		}
	}

	private Application app;

	@Before
	public void setUp() {
		// Served.start supplies the application that every test and helper here works with.
		app = Served.start();
	}

	/** Starts the app from the launcher, the method drawn on an earlier run, and runs the sync and the recommendations. */
	private SharedPreferences recommendWithStoredMethod(int method) {
		SharedPreferences prefs = Settings.getPrefs(app);
		// commit writes synchronously, so the launch below reads the method already stored.
		prefs.edit().putInt("method", method).commit();
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// Runs the main-looper work the launch posted within the next second, before the services
		// are run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Served.runStartedService(A4UDownloader.class);
		Served.runStartedService(RecomUpdater.class);
		return prefs;
	}

	@Test
	public void recommendationsRankTheServedAppsByTheUsersConcepts() throws Exception {
		// the user's five latest installs; the method was drawn on an earlier run
		String[] installs = { "com.example.sailing", "com.example.wardrobe", "com.rennenia.knotsguide",
				"com.example.notes", "com.example.clock" };
		// firstInstallTime rises with the index, from 1000 to 1004, so the install order matches
		// the array; the knots guide is one of the five.
		for (int i = 0; i < installs.length; i++) {
			PackageInfo info = new PackageInfo();
			info.packageName = installs[i];
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = installs[i];
			info.firstInstallTime = 1000 + i;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		SharedPreferences prefs = recommendWithStoredMethod(RecomUpdater.METHOD_LASTEST_5);

		// own app 1.2 (knot, suit, fashion), scarf styles 0.98, bow tie 0.25; knots guide is the user's
		assertEquals("001004002", prefs.getString("APPSFORYOULIST", ""));
		assertEquals(RecomUpdater.METHOD_LASTEST_5, prefs.getInt("APPSFORYOUMETHOD", -1));
		List<MakerServer.Report> reports = MakerServer.reports();
		// The newest report is the one sent by this run.
		MakerServer.Report sent = reports.get(reports.size() - 1);
		assertEquals("reports.example/mobile/recom_report.php", sent.host + sent.path);
		JSONObject report = new JSONObject(sent.params.get("report")).getJSONObject("report");
		assertEquals(RecomUpdater.METHOD_LASTEST_5, report.getInt("Method"));
		assertEquals(3, report.getInt("Matching"));
		// AvgRelev 0.81 is the mean of the three relevances named above: (1.2 + 0.98 + 0.25) / 3 =
		// 2.43 / 3 = 0.81.
		assertEquals(0.81, report.getDouble("AvgRelev"), 0.001);
		// A further run of the sync is started with the generated list in its GENERATED_RECOM
		// extra.
		assertEquals("001004002", Served.runStartedService(A4UDownloader.class).getStringExtra("GENERATED_RECOM"));
	}

	@Test
	public void withFewerThanFiveUserAppsTheServedAppsAreDrawnAtRandom() throws Exception {
		// Nothing is installed here, so despite the stored LASTEST_5 method the updater ends on
		// METHOD_RANDOM.
		SharedPreferences prefs = recommendWithStoredMethod(RecomUpdater.METHOD_LASTEST_5);

		List<String> drawn = new ArrayList<String>();
		String list = prefs.getString("APPSFORYOULIST", "");
		// The list is three-character ids back to back; sorting them makes the check independent
		// of the random order, and all four served apps 001 to 004 appear.
		for (int i = 0; i < list.length(); i += 3) {
			drawn.add(list.substring(i, i + 3));
		}
		Collections.sort(drawn);
		assertEquals("[001, 002, 003, 004]", drawn.toString());
		assertEquals(RecomUpdater.METHOD_RANDOM, prefs.getInt("APPSFORYOUMETHOD", -1));
		List<MakerServer.Report> reports = MakerServer.reports();
		JSONObject report = new JSONObject(reports.get(reports.size() - 1).params.get("report")).getJSONObject("report");
		assertEquals(RecomUpdater.METHOD_RANDOM, report.getInt("Method"));
	}

	@Test
	public void storedActionsAreSentOnStartAndKeptUntilTheServerStoresThem() throws Exception {
		Settings.getPrefs(app).edit().putInt("Feat", 95).commit();
		A4UDatabase.report(app, 9, "CLICK_WHEN_ONLINE", "com.rennenia.knotsguide");
		// The server is set to answer 0, so the first start's report is not stored; the finally
		// restores the answer 1 even if setup throws.
		MakerServer.answerReports(0);
		try {
			Robolectric.buildActivity(RecomActivity.class).setup();
		} finally {
			MakerServer.answerReports(1);
		}
		// The unstored action report is still kept after the first start.
		assertNotNull(A4UDatabase.getActionReport(app));
		Robolectric.buildActivity(RecomActivity.class).setup();
		// The second start's report is stored, so the kept action report is gone.
		assertNull(A4UDatabase.getActionReport(app));
		List<MakerServer.Report> reports = MakerServer.reports();
		MakerServer.Report sent = reports.get(reports.size() - 1);
		assertEquals("reports.example/mobile/action_report.php", sent.host + sent.path);
		assertTrue(sent.params.get("report").contains("\"Action\":\"CLICK_WHEN_ONLINE\""));
	}

}
