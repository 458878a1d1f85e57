/*
 * Tests the rate-us prompt. Before each test it stores a feature value and a first-entry time 21
 * hours back, then starts the main screen. It checks that the screen started the rate-us
 * AlertActivity and shows the rate us button, and builds that prompt. Each test then answers the
 * prompt and checks what it starts, which broadcasts were sent and whether the button stays shown,
 * including across a restart.
 */
package com.rennenia.howtotieatie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.rennenia.applib.activity.AlertActivity;
import com.rennenia.applib.logic.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RateUsTest {

	private MainActivity main;
	/**
	 * The prompt activity the main screen started; replaced when the button opens a new prompt.
	 */
	private ActivityController<AlertActivity> prompt;

	@Before
	public void startPastTwentyHours() {
		Settings.setAlertType(AlertActivity.ALERT_TYPE_NO_ALERT);
		// apply writes to disk later, but the in-memory preferences already hold both values when
		// start() reads them.
		Settings.getPrefs(RuntimeEnvironment.getApplication()).edit().putInt("Feat", 0x40)
				.putLong(MainActivity.APP_FIRST_ENTER_TIME, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(21)).apply();
		main = start();
		Intent alert = shadowOf(main).getNextStartedActivity();
		assertEquals(AlertActivity.ALERT_TYPE_RATE_US, alert.getByteExtra(AlertActivity.ALERT_TYPE, (byte) -1));
		assertEquals(View.VISIBLE, main.findViewById(R.id.rate_us_button).getVisibility());
		prompt = Robolectric.buildActivity(AlertActivity.class, alert).setup();
	}

	private MainActivity start() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// Idles the main looper so work posted during the launch has run before the caller reads
		// started intents.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private void answer(int button) {
		prompt.get().findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Searches every broadcast the application has sent for the given action.
	 */
	private boolean sent(String action) {
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) return true;
		}
		return false;
	}

	@Test
	public void ratingOpensTheMarketAndHidesTheButtonForGood() {
		answer(R.id.applib_rateus_button);
		assertEquals("market://details?id=com.rennenia.howtotieatie",
				shadowOf(prompt.get()).getNextStartedActivity().getDataString());
		assertEquals(View.GONE, main.findViewById(R.id.rate_us_button).getVisibility());
		assertFalse(main.isFinishing());
		main.finish();
		// The hidden state is stored: a new start of the main screen keeps the button gone.
		assertEquals(View.GONE, start().findViewById(R.id.rate_us_button).getVisibility());
	}

	@Test
	public void offlineRatingShowsTheOfflineAlertLaterKeepsTheButtonAndNoHidesIt() {
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Offline, the rate button starts the offline alert instead of the market; "later" then
		// leaves the button shown.
		shadowOf(cm).setActiveNetworkInfo(null);
		answer(R.id.applib_rateus_button);
		assertEquals(AlertActivity.ALERT_TYPE_OFFLINE,
				shadowOf(prompt.get()).getNextStartedActivity().getByteExtra(AlertActivity.ALERT_TYPE, (byte) -1));
		answer(R.id.applib_rateus_later);
		assertFalse(main.isFinishing());
		assertEquals(View.VISIBLE, main.findViewById(R.id.rate_us_button).getVisibility());

		// The first prompt is destroyed and the network restored before the button opens a second
		// prompt.
		prompt.destroy();
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		main.findViewById(R.id.rate_us_button).performClick();
		prompt = Robolectric.buildActivity(AlertActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		// Answering no still counts as an answer: it thanks the user and hides the button, as
		// rating does.
		answer(R.id.applib_rateus_no);
		assertEquals(AlertActivity.ALERT_TYPE_THANKS_FOR_RATING,
				shadowOf(prompt.get()).getNextStartedActivity().getByteExtra(AlertActivity.ALERT_TYPE, (byte) -1));
		assertTrue(sent("broadcast_rate_us_low_rate_clicked"));
		assertFalse(main.isFinishing());
		assertEquals(View.GONE, main.findViewById(R.id.rate_us_button).getVisibility());
	}
}
