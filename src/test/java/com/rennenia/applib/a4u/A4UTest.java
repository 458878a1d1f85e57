/*
 * Checks the app's A4U flow against a served config. The first test starts the launcher screen and
 * runs the downloader service. It checks the preferences and database values the sync stored and
 * that Back then opens the A4U dialog. A second start within the served 30 s update delay must
 * start no service. A start after the delay must sync without new broadcasts or rewritten icons.
 * The second test checks that, offline, the launch starts no service and opens no dialog. The
 * third drives install checks through alarms at 3 and 7 minutes, then checks the server report and
 * analytics hits.
 */
package com.rennenia.applib.a4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.analytics.Tracker;
import com.rennenia.applib.R;
import com.rennenia.applib.dialog.A4UDialog;
import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.Settings;
import com.rennenia.howtotieatie.MainActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowDialog;

import server.MakerServer;

@RunWith(RobolectricTestRunner.class)
public class A4UTest {

	private Application app;

	@Before
	public void setUp() {
		// Each test uses the application Served.start returns; the expected values below come from
		// its config.
		app = Served.start();
	}

	@Test
	public void syncStoresTheServedConfigOnceAndTheScreenReloadsItsFeatures() throws Exception {
		// start() builds the launcher screen and idles the main looper. runStartedService then
		// runs the downloader it started, so the synced values can be read.
		MainActivity main = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		Served.runStartedService(A4UDownloader.class);
		SharedPreferences prefs = Settings.getPrefs(app);
		// Expected served values: feature flags 95, update delay 30000 ms and auto recommendation
		// timeout 60000 ms.
		assertEquals(95, prefs.getInt("Feat", 0));
		assertEquals(30000, prefs.getLong("UpdateDelay", 0));
		assertEquals(60000, prefs.getLong("AutoRecomTimeout", 0));
		assertEquals("howtotieatie-banner", A4UDatabase.getBannerProviders(app)[1].pubid);
		assertEquals("Poradnik węzłów", A4UDatabase.getApp(app, 3, (byte) 0, "pl").appName);
		assertEquals("market://details?id=com.rennenia.knotsguide", A4UDatabase.getFrontApp4You(app, 4099).getLink());
		// the broadcast turned on the served A4U feature: Back opens the A4U dialog
		main.onBackPressed();
		assertTrue(ShadowDialog.getLatestDialog() instanceof A4UDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.applib_alert_close_button).performClick();

		// The icon time and broadcast count are taken before the later sync, so unchanged values
		// show that it rewrote no icon and sent no broadcast.
		File icon = new File(app.getDir(A4UDownloader.IMGS_STORAGE, Context.MODE_PRIVATE), "pic2");
		long iconTime = icon.lastModified();
		int broadcasts = shadowOf(app).getBroadcastIntents().size();
		shadowOf(app).clearStartedServices();
		// Only a few seconds after the sync, the 30 s delay is not over, so a plain start must not
		// start the downloader.
		start(new Intent());
		assertNull(shadowOf(app).getNextStartedService());
		// 31 s later the served update delay (30 s) is over
		prefs.edit().putLong("a4uUptime", System.currentTimeMillis() - 31000).commit();
		start(new Intent());
		Served.runStartedService(A4UDownloader.class);
		assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
		assertEquals(iconTime, icon.lastModified());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void offlineTheServerIsNotAsked() {
		// Feature flags are stored up front. That way the screen would have A4U features on, and
		// only the missing network can keep the server and dialog away.
		Settings.getPrefs(app).edit().putInt("Feat", 95).commit();
		// A null active network makes Settings.isOnline return false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity main = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(View.VISIBLE, main.findViewById(R.id.applib_activity_content).getVisibility());
	}

	@Test
	public void installVerificationReportsAnInstalledAppAndChecksTwiceForOthers() throws Exception {
		// APPSFORYOUMETHOD 9 is the value expected as "Method":9 in the sent report.
		Settings.getPrefs(app).edit().putInt("Feat", 95).putInt("APPSFORYOUMETHOD", 9).commit();
		// The package is installed only after the check is scheduled, so the alarm due in 3
		// minutes is what finds it.
		A4UInstallVerifier.checkInstalled(app, "com.rennenia.knotsguide", A4UInstallVerifier.METHOD_A4U);
		PackageInfo info = new PackageInfo();
		info.packageName = "com.rennenia.knotsguide";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
		// the reports go to the server off the main thread; the broadcast ends once they are sent
		fireAlarm(3).get(10, TimeUnit.SECONDS);
		assertEquals("installed", lastHit().get("&ea"));
		List<MakerServer.Report> reports = MakerServer.reports();
		MakerServer.Report sent = reports.get(reports.size() - 1);
		assertEquals("api.a4u.example/mobile/action_report.php", sent.host + sent.path);
		assertEquals("{\"report\":{\"actions\":[{\"Method\":9,\"Action\":\"INSTALLED\",\"Package\":\"com.rennenia.knotsguide\"}]}}",
				sent.params.get("report"));
		// The report was sent, so no stored action report must be left.
		assertNull(A4UDatabase.getActionReport(app));

		// This package is never installed. The 3 minute alarm schedules another at 7 minutes, and
		// after that one it is reported as not installed and no alarm remains.
		A4UInstallVerifier.checkInstalled(app, "com.rennenia.scarfstyles", A4UInstallVerifier.METHOD_FA4U);
		fireAlarm(3);
		fireAlarm(7);
		assertEquals("not installed", lastHit().get("&ea"));
		assertEquals("FrontApps4You", lastHit().get("&ec"));
		assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	private MainActivity start(Intent intent) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Idling 5 s runs work the screen posted at startup, such as starting the downloader.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return main;
	}


	/**
	 * Sends the next alarm, due the given minutes from now, to the receiver the manifest names for it;
	 * the future is done when the receiver finishes the broadcast.
	 */
	private Future<?> fireAlarm(int minutes) throws Exception {
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The alarm must be due the given minutes from now, within 1000 ms; for example 3 gives
		// 180000 ms.
		assertEquals(minutes * 60000L, alarm.getTriggerAtMs() - System.currentTimeMillis(), 1000);
		alarm.operation.send();
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		// The saved intent must resolve, through the manifest, to A4UInstallVerifier before it is
		// delivered by hand.
		assertEquals(A4UInstallVerifier.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
		// A hand-made PendingResult lets the receiver finish asynchronously. The shadow's future
		// completes when the receiver finishes the broadcast.
		BroadcastReceiver.PendingResult broadcast = new BroadcastReceiver.PendingResult(0, null, null,
				BroadcastReceiver.PendingResult.TYPE_UNREGISTERED, false, false, null, 0, 0);
		A4UInstallVerifier receiver = new A4UInstallVerifier();
		receiver.setPendingResult(broadcast);
		receiver.onReceive(app, intent);
		return ((ShadowBroadcastPendingResult) Shadow.extract(broadcast)).getFuture();
	}

	private Map<String, String> lastHit() throws Exception {
		// getTracker is private, so reflection reads the app tracker whose recorded hits are
		// checked.
		Method tracker = AppLibTracker.class.getDeclaredMethod("getTracker", AppLibTracker.TrackerName.class);
		tracker.setAccessible(true);
		List<Map<String, String>> hits = ((Tracker) tracker.invoke(AppLibTracker.getInstance(app),
				AppLibTracker.TrackerName.APP_TRACKER)).getHits();
		return hits.get(hits.size() - 1);
	}
}
