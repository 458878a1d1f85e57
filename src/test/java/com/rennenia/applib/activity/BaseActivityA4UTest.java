/*
 * Runs the host app's MainActivity against MakerServer; Served.start also makes AsyncTasks run
 * inline. sync() performs a first launcher start and runs the A4UDownloader service it starts, so
 * later starts see the synced app lists. Tests then check the front-apps dialog shown at a
 * launcher start and the A4U dialog opened by back. They also check that tapping an app opens its
 * market page and schedules an alarm carrying its package. Time moves only through idle(seconds)
 * on the paused main looper, so work the activity posts with a delay runs only when a test idles
 * past it.
 */
package com.rennenia.applib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UDownloader;
import com.rennenia.applib.a4u.Served;
import com.rennenia.applib.fa4u.FrontApp4YouDialog;
import com.rennenia.applib.logic.Settings;
import com.rennenia.howtotieatie.MainActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityA4UTest {

	private Application app;

	@Before
	public void setUp() {
		app = Served.start();
	}

	@Test
	public void launcherStartShowsTheSplashThenTheFrontApps() throws Exception {
		sync();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
		// After three seconds the splash is still showing under the front-apps dialog. Closing the
		// dialog and idling one more second hides the splash and shows the content.
		idle(3);
		View splash = main.findViewById(R.id.splash_image);
		assertEquals(View.VISIBLE, splash.getVisibility());
		Dialog front = ShadowDialog.getLatestDialog();
		assertTrue(front instanceof FrontApp4YouDialog && front.isShowing());
		front.findViewById(R.id.applib_dialog_close_button).performClick();
		idle(1);
		assertEquals(View.GONE, splash.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.applib_activity_content).getVisibility());

		// On a second launcher start, the front dialog's ad image points to another app than the
		// one shown first.
		Robolectric.buildActivity(MainActivity.class, launcher()).setup();
		idle(3);
		ShadowDialog.getLatestDialog().findViewById(R.id.applib_fa4u_ad_image).performClick();
		assertMarketOpenedAndVerified("com.rennenia.knotsguide");
	}

	@Test
	public void installedFrontAppsGiveWayToTheAppsOwnOnes() throws Exception {
		sync();
		// Marking two apps as installed moves the front dialog's ad image on to a third package.
		install("com.rennenia.howtotieabowtie");
		install("com.rennenia.knotsguide");
		Robolectric.buildActivity(MainActivity.class, launcher()).setup();
		idle(3);
		ShadowDialog.getLatestDialog().findViewById(R.id.applib_fa4u_ad_image).performClick();
		assertMarketOpenedAndVerified("com.rennenia.scarfstyles");
	}

	@Test
	public void backOpensTheA4UDialogWithTheSyncedApps() throws Exception {
		sync();
		MainActivity main = start();
		main.onBackPressed();
		ListView list = appsList("How To Tie A Bow Tie", "Knots Guide");
		list.getAdapter().getView(0, null, list).performClick();
		assertMarketOpenedAndVerified("com.rennenia.howtotieabowtie");
		ShadowDialog.getLatestDialog().findViewById(R.id.applib_alert_close_button).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void beforeAnySyncTheA4UDialogListsTheAppsOwnConfig() throws Exception {
		Settings.getPrefs(app).edit().putInt("Feat", 95).commit();
		start().onBackPressed();
		appsList("Shoelace Knots", "Scarf Styles");
		// closed with back, not its close button: the next dialog, after a sync, loads the synced apps
		ShadowDialog.getLatestDialog().onBackPressed();
		sync();
		start().onBackPressed();
		appsList("How To Tie A Bow Tie", "Knots Guide");
		ShadowDialog.getLatestDialog().findViewById(R.id.applib_alert_close_button).performClick();
	}

	/** First start from the launcher and the A4U sync it starts. */
	private void sync() throws Exception {
		Robolectric.buildActivity(MainActivity.class, launcher()).setup();
		idle(1);
		// Asserts that the next started service is A4UDownloader and runs it inline. Clearing the
		// started services then keeps that intent from being read as one a later start queued.
		Served.runStartedService(A4UDownloader.class);
		idle(1);
		shadowOf(app).clearStartedServices();
	}

	/**
	 * ACTION_MAIN with CATEGORY_LAUNCHER marks a launcher start. start() instead uses an empty
	 * Intent, which these tests open only to press back.
	 */
	private static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	private MainActivity start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		idle(1);
		return main;
	}

	/**
	 * Moves the paused looper's clock forward by whole seconds and runs every task due by then.
	 */
	private void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Registers the package with the shadow PackageManager so the app sees it as installed.
	 */
	private void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/**
	 * Waits one second for the dialog, then checks the row count and each row's title in order.
	 * Rows are built through the adapter with no recycled view.
	 */
	private ListView appsList(String... titles) {
		idle(1);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.applib_free_apps_list_view);
		assertEquals(titles.length, list.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			View item = list.getAdapter().getView(i, null, list);
			assertEquals(titles[i], ((TextView) item.findViewById(R.id.applib_free_apps_appname1)).getText());
		}
		return list;
	}

	/**
	 * Both checks go through the application: the started-activity queue is read and consumed, and
	 * the latest alarm's saved intent must carry the same package as the market link.
	 */
	private void assertMarketOpenedAndVerified(String pkg) {
		assertEquals("market://details?id=" + pkg, shadowOf(app).getNextStartedActivity().getDataString());
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(pkg, shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent()
				.getStringExtra("APP_PACKAGE"));
	}
}
