/*
 * Tests the main screen after a launcher start: which buttons are shown and what each one starts,
 * whether an activity, a dialog, an alert or a toast. Started intents are read back from
 * Robolectric shadows and, where the flow continues, built into the next activity. Network loss is
 * simulated by clearing the active network, and a missing market by making unresolved intents
 * fail. Back handling is checked both against the press-again window and while the splash turned
 * on by the "Feat" preference runs.
 */
package com.rennenia.howtotieatie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.applib.activity.AlertActivity;
import com.rennenia.applib.logic.Settings;
import com.rennenia.howtotieatie.dialog.AboutUsDialog;
import com.rennenia.howtotieatie.guide.GuideChooserActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void noAlertOpen() {
		// Every test starts with the alert type set to none, whatever an earlier test left in
		// Settings.
		Settings.setAlertType(AlertActivity.ALERT_TYPE_NO_ALERT);
	}

	/**
	 * Runs MainActivity through create, start and resume with the launcher intent and returns it.
	 */
	private static MainActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	@Test
	public void startsFromTheLauncherIntentWithItsButtons() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

		// Six buttons are checked for presence and visibility; rate us is checked separately
		// because it is hidden.
		for (int id : new int[] { R.id.play_button, R.id.share_button, R.id.other_apps_button,
				R.id.about_us_button, R.id.shop_button, R.id.facebook_like_button }) {
			View button = main.findViewById(id);
			assertNotNull(button);
			assertEquals(View.VISIBLE, button.getVisibility());
		}
		// Rate us stays hidden on a plain launch; RateUsTest shows it once a first-entry time 21
		// hours back is stored with another feature value.
		assertEquals(View.GONE, main.findViewById(R.id.rate_us_button).getVisibility());
	}

	@Test
	public void playOpensTheSevenKnotsAndBackReturnsToTheMainScreen() {
		MainActivity main = launch();
		main.findViewById(R.id.play_button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(GuideChooserActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(MainActivity.SHOW_POPUP_CODE, started.requestCode);

		GuideChooserActivity chooser = Robolectric.buildActivity(GuideChooserActivity.class, started.intent).setup().get();
		int[] titles = { R.id.half_windsor_title, R.id.windsor_title, R.id.pratt_title, R.id.four_hand_title,
				R.id.nicky_title, R.id.bow_tie_title, R.id.scarf_title };
		String[] names = { "Half Windsor", "Windsor", "Pratt", "Four In Hand", "Nicky", "Bow Tie", "Scarf" };
		for (int i = 0; i < titles.length; i++) {
			TextView title = (TextView) chooser.findViewById(titles[i]);
			assertTrue(title.isShown());
			assertEquals(names[i], title.getText().toString());
			assertEquals("fonts/timesbd.ttf", shadowOf(title.getTypeface()).getFontDescription().getFamilyName());
		}

		// Back on the chooser finishes it with result code 6; receiveResult hands that result to
		// the main screen for the original request, and it stays open.
		chooser.onBackPressed();
		assertTrue(chooser.isFinishing());
		assertEquals(6, shadowOf(chooser).getResultCode());
		shadowOf(main).receiveResult(started.intent, 6, null);
		assertFalse(main.isFinishing());
	}

	@Test
	public void aboutUsShowsTheVersionMailsTheDeveloperAndCloses() {
		MainActivity main = launch();
		main.findViewById(R.id.about_us_button).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutUsDialog);
		assertTrue(about.isShowing());
		assertEquals("Version 1.0.1", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

		// The mail link does not send directly: it starts a chooser whose EXTRA_INTENT is the
		// ACTION_SEND mail.
		about.findViewById(R.id.about_email_exa).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { main.getString(R.string.mail_addr) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("App: How To Tie A Tie v.1.0\n"));
		assertTrue(text, text.contains("Model: " + Build.MODEL));

		about.findViewById(R.id.about_us_close).performClick();
		assertFalse(about.isShowing());
	}

	@Test
	public void shareListsTheSendingAppsAndSendsTheAppLinks() throws Exception {
		MainActivity main = launch();
		// One activity answering ACTION_SEND for text/plain in the default category is registered,
		// so exactly one app can be offered in the share list.
		ComponentName chat = new ComponentName("org.example.chat", "org.example.chat.Send");
		ShadowPackageManager packages = shadowOf(main.getPackageManager());
		packages.addActivityIfNotPresent(chat);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		packages.addIntentFilterForActivity(chat, filter);

		main.findViewById(R.id.share_button).performClick();
		// Share opens no system chooser itself: it starts AlertActivity with the standard share
		// type, built below.
		Intent alert = shadowOf(main).getNextStartedActivity();
		assertEquals(AlertActivity.ALERT_TYPE_SHARE_STANDARD, alert.getByteExtra(AlertActivity.ALERT_TYPE, (byte) 0));
		AlertActivity share = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
		ListView apps = (ListView) ((ViewGroup) share.findViewById(R.id.applib_alert_content)).getChildAt(0);
		// Idling the main looper lets posted work fill the list before it is counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, apps.getCount());

		// Picking the only entry sends the text straight to that app's component, broadcasts
		// SHARE_APP_SELECTED and closes the alert.
		shadowOf(apps).performItemClick(0);
		Intent sent = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(chat, sent.getComponent());
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("How To Tie A Tie"));
		assertTrue(text, text.contains("Google Play: https://play.google.com/store/apps/details?id=com.rennenia.howtotieatie"));
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(AlertActivity.SHARE_APP_SELECTED, broadcasts.get(broadcasts.size() - 1).getAction());
		assertTrue(share.isFinishing());
	}

	@Test
	public void otherAppsOpensTheMarketOrSaysItFailed() {
		MainActivity main = launch();
		main.findViewById(R.id.other_apps_button).performClick();
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=pub:Sample+Studio", market.getDataString());

		// With checkActivities(true) Robolectric throws ActivityNotFoundException for intents no
		// activity resolves, so the market intent now fails and the app shows an alert dialog with
		// the failure message.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		main.findViewById(R.id.other_apps_button).performClick();
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(failed.isShowing());
		assertEquals(main.getString(R.string.other_apps_failed_gplay), shadowOf(failed).getMessage().toString());
	}

	@Test
	public void facebookLikeOpensThePageOrTheOfflineAlert() {
		MainActivity main = launch();
		main.findViewById(R.id.facebook_like_button).performClick();
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(main.getString(R.string.applib_exa_fblink), page.getDataString());

		// Clearing the active network makes the same button start the offline AlertActivity
		// instead of the page.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.findViewById(R.id.facebook_like_button).performClick();
		Intent offline = shadowOf(main).getNextStartedActivity();
		assertEquals(AlertActivity.class.getName(), offline.getComponent().getClassName());
		assertEquals(AlertActivity.ALERT_TYPE_OFFLINE, offline.getByteExtra(AlertActivity.ALERT_TYPE, (byte) 0));
	}

	@Test
	public void backTwiceWithinTwoSecondsClosesTheApp() throws Exception {
		MainActivity main = launch();
		main.onBackPressed();
		assertEquals(main.getString(R.string.back_press_again), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());

		// the app times the presses with the wall clock
		Thread.sleep(2100);
		// 2100 ms is past the two-second window, so this press counts as a first press again and
		// shows a second toast; the next press falls within the window and finishes the activity.
		main.onBackPressed();
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void backIsIgnoredWhileTheSplashRuns() {
		// server features as the A4U sync stores them: 8 turns the splash on
		Settings.getPrefs(RuntimeEnvironment.getApplication()).edit().putInt("Feat", 8).commit();
		// While the splash runs, both back presses are dropped, with no toast and no finishing.
		MainActivity main = launch();
		main.onBackPressed();
		main.onBackPressed();
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(main.isFinishing());

		// After four seconds of main-looper time the splash is over and back behaves as usual,
		// showing the first toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		main.onBackPressed();
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
