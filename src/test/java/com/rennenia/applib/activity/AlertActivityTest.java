/*
 * Drives AlertActivity under Robolectric for each alert type. An alert is opened either from the
 * intent a Settings helper started on a plain caller activity, or from a hand-built intent
 * carrying ALERT_TYPE and its extras. Each test clicks the alert's buttons or list rows, then
 * checks the intent the alert starts and whether it finishes. The main looper is idled after every
 * open, so work the alert posts while it is created has run before any view is read. Tracking is
 * checked by reading the app tracker's last hit.
 */
package com.rennenia.applib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UInstallVerifier;
import com.rennenia.applib.billing.BillingHelper;
import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AlertActivityTest {

	private Activity caller;

	@Before
	public void setUp() {
		// Each test starts from ALERT_TYPE_NO_ALERT in Settings, whatever alert type an earlier
		// test left there.
		Settings.setAlertType(AlertActivity.ALERT_TYPE_NO_ALERT);
		// A bare Activity plays the caller: Settings helpers start alerts from it, and openStarted
		// reads that started intent back.
		caller = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static AlertActivity open(Intent intent) {
		AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, intent).setup().get();
		// Runs the work the alert posted to the paused main looper during setup, so its views are
		// filled before a test reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return alert;
	}

	/**
	 * Needs the given activity to have started an alert just before. getNextStartedActivity
	 * removes that intent from the queue, so each call reads the next one.
	 */
	private static AlertActivity openStarted(Activity from) {
		return open(shadowOf(from).getNextStartedActivity());
	}

	private Intent alert(byte type) {
		return new Intent(caller, AlertActivity.class).putExtra(AlertActivity.ALERT_TYPE, type);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void offlineAlertOpensWirelessSettingsOrCloses() {
		Settings.showAlertOffline(caller);
		AlertActivity alert = openStarted(caller);
		assertEquals("You are offline", text(alert, R.id.alert_applib_title_label));
		alert.findViewById(R.id.applib_alert_offline_positive_button).performClick();
		assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, shadowOf(alert).getNextStartedActivity().getAction());
		assertTrue(alert.isFinishing());

		// Opened straight from ALERT_TYPE_OFFLINE, the same alert is closed by its close button
		// instead.
		alert = open(alert(AlertActivity.ALERT_TYPE_OFFLINE));
		alert.findViewById(R.id.applib_alert_close_button).performClick();
		assertTrue(alert.isFinishing());
	}

	@Test
	public void updatePlayAlertSoftAndOnAction() {
		Settings.updatePlay(caller, false);
		AlertActivity alert = openStarted(caller);
		assertEquals(caller.getString(R.string.applib_alert_update_google_play_soft), text(alert, R.id.applib_rateus_message));
		alert.findViewById(R.id.applib_rateus_no).performClick();
		assertTrue(alert.isFinishing());
		assertFalse(Settings.countingTrigger(caller, BillingHelper.BILLING_NOT_SUPPORTED_TRIGGER, 1));

		// With true, the alert shows the full update message, and its main button opens the market
		// page for the Play services package.
		Settings.updatePlay(caller, true);
		alert = openStarted(caller);
		assertEquals(caller.getString(R.string.applib_alert_update_google_play), text(alert, R.id.applib_rateus_message));
		alert.findViewById(R.id.applib_rateus_button).performClick();
		assertEquals("market://details?id=com.google.android.gms", shadowOf(alert).getNextStartedActivity().getDataString());

		alert = open(alert(AlertActivity.ALERT_TYPE_UPDATE_PLAY_ON_ACTION));
		// The network goes away only after the alert is open, so the click is what finds the
		// device offline. The alert then starts another AlertActivity of the offline type and
		// stays open until "later" is pressed.
		shadowOf((ConnectivityManager) caller.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		alert.findViewById(R.id.applib_rateus_button).performClick();
		assertEquals(AlertActivity.ALERT_TYPE_OFFLINE, shadowOf(alert).getNextStartedActivity().getByteExtra(AlertActivity.ALERT_TYPE, (byte) 0));
		assertFalse(alert.isFinishing());
		alert.findViewById(R.id.applib_rateus_later).performClick();
		assertTrue(alert.isFinishing());
	}

	@Test
	public void thanksForRatingLinksTheFeedbackForm() {
		Settings.rateUs(caller, "Tie", "market://details?id=tie", null, null);
		AlertActivity rate = openStarted(caller);
		rate.findViewById(R.id.applib_rateus_no).performClick();
		// "No" on the rating alert starts the thanks alert from the rating alert itself, so the
		// next intent is read from rate, not from caller.
		AlertActivity thanks = openStarted(rate);
		assertEquals("Thank you!", text(thanks, R.id.alert_applib_title_label));
		thanks.findViewById(R.id.applib_alert_offline_positive_button).performClick();
		assertTrue(shadowOf(thanks).getNextStartedActivity().getDataString().startsWith("https://docs.google.com/"));
		assertTrue(thanks.isFinishing());
	}

	/**
	 * Builds a share target whose activity name is the package plus ".Send" and whose application
	 * info carries the same package.
	 */
	private static ResolveInfo shareApp(String pkg) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Send";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = pkg;
		return info;
	}

	@Test
	public void shareCustomSendsItsTextsToTheChosenApp() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		// Two text/plain senders are registered, and the list shows them in this order. Row 0, the
		// mail app, gets the subject as well as the text; row 1 gets only the text.
		shadowOf(caller.getPackageManager()).addResolveInfoForIntent(send, shareApp("com.google.android.gm"));
		shadowOf(caller.getPackageManager()).addResolveInfoForIntent(send, shareApp("com.chat"));
		AlertActivity alert = open(alert(AlertActivity.ALERT_TYPE_SHARE_CUSTOM).putExtra(AlertActivity.SHARE_ALERT_TITLE, "Tell")
				.putExtra(AlertActivity.SHARE_DEF_MESSAGE, "Ties!").putExtra(AlertActivity.SHARE_GMAIL_TITLE, "Subject"));
		assertEquals("Tell", text(alert, R.id.alert_applib_title_label));
		// The share list is added at run time as the first child of the alert's content area.
		ListView list = (ListView) ((ViewGroup) alert.findViewById(R.id.applib_alert_content)).getChildAt(0);
		assertEquals(2, list.getCount());

		list.performItemClick(null, 0, 0);
		Intent mail = shadowOf(alert).getNextStartedActivity();
		assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Ties!", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		list.performItemClick(null, 1, 1);
		assertEquals("Ties!", shadowOf(alert).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Calls AppLibTracker's private getTracker by reflection for APP_TRACKER and returns the event
	 * label ("&el") of its latest hit. With no hits, get(-1) throws.
	 */
	private static String lastTracked(Context context) throws Exception {
		Method tracker = AppLibTracker.class.getDeclaredMethod("getTracker", AppLibTracker.TrackerName.class);
		tracker.setAccessible(true);
		List<Map<String, String>> hits = ((Tracker) tracker.invoke(AppLibTracker.getInstance(context),
				AppLibTracker.TrackerName.APP_TRACKER)).getHits();
		return hits.get(hits.size() - 1).get("&el");
	}

	@Test
	public void freeAppsOpenTheTappedAppAndTrackTheKeys() throws Exception {
		// The four extras are parallel arrays: index 0 of the names, descriptions, icons and links
		// describes the one listed app.
		Intent intent = alert(AlertActivity.ALERT_TYPE_FREE_APPS_ASYNC).putExtra(AlertActivity.FREE_APPS_NAMES, new String[] { "Knots" })
				.putExtra(AlertActivity.FREE_APPS_DESCR, new String[] { "More knots" }).putExtra(AlertActivity.FREE_APPS_ICONS, new int[] { R.drawable.ic_launcher })
				.putExtra(AlertActivity.FREE_APPS_LINKS, new String[] { "market://details?id=com.knots" });
		AlertActivity alert = open(intent);
		ListView list = (ListView) alert.findViewById(R.id.applib_free_apps_list_view);
		assertEquals(1, list.getCount());
		// Clicks the row view taken from the adapter, so the listener set on that row runs. It
		// opens the link and schedules an alarm whose saved intent targets A4UInstallVerifier and
		// carries the package from the link, com.knots.
		list.getAdapter().getView(0, null, list).performClick();
		assertEquals("market://details?id=com.knots", shadowOf(alert).getNextStartedActivity().getDataString());
		AlarmManager alarms = (AlarmManager) alert.getSystemService(Context.ALARM_SERVICE);
		Intent check = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(A4UInstallVerifier.class.getName(), check.getComponent().getClassName());
		assertEquals("com.knots", check.getStringExtra("APP_PACKAGE"));

		// The power key and back are each tracked under their own label, and back also finishes
		// the alert.
		alert.onKeyDown(KeyEvent.KEYCODE_POWER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER));
		assertEquals("button power", lastTracked(alert));
		alert.onBackPressed();
		assertEquals("button back", lastTracked(alert));
		assertTrue(alert.isFinishing());

		// A second alert from the same intent leaves through pause and stop without back, and this
		// is tracked as "button home". lastTracked is given the first alert only as a Context.
		ActivityController<AlertActivity> home = Robolectric.buildActivity(AlertActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		home.pause().stop();
		assertEquals("button home", lastTracked(alert));
	}

	@Test
	public void unknownTypeJustCloses() {
		// For a type with no alert of its own, the alert finishes right after setup.
		assertTrue(open(alert((byte) 50)).isFinishing());
	}
}
