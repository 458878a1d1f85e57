/*
 * Covers what BaseActivity does for Google services and for the locale through Screen, which asks
 * for the Google Plus feature and the games client and builds its own +1 area.
 * GooglePlayServicesUtil's availability is set back to SERVICE_MISSING after each test. Tests that
 * do not change it therefore run with services missing, so sign-in fails and the +1 area falls
 * back to its plain button.
 */
package com.rennenia.applib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.rennenia.applib.R;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.utils.LocaleUtils;
import com.rennenia.games.basegameutils.GameHelper;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityServicesTest {

	/** The library's caller: a signed-in game screen with a +1 area built in code */
	public static class Screen extends BaseActivity implements GameHelper.GameHelperListener {
		/**
		 * Counts onSignInFailed calls, so a test can see each sign-in attempt fail.
		 */
		int failures;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState, FEATURE_GOOGLE_PLUS, CLIENT_GAMES, 0);
			// The area and button take the library's ids, so BaseActivity finds them. The button
			// starts out GONE and is shown only as the fallback.
			RelativeLayout area = new RelativeLayout(this);
			area.setId(R.id.googleplusonehelperlayout);
			Button plus = new Button(this);
			plus.setId(R.id.plusOne);
			plus.setVisibility(View.GONE);
			area.addView(plus);
			setContentView(area);
		}

		@Override
		public void onSignInFailed() {
			failures++;
		}

		@Override
		public void onSignInSucceeded() {
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void resetServices() {
		GooglePlayServicesUtil.setServicesAvailability(ConnectionResult.SERVICE_MISSING);
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void chosenLocaleReachesTheApplicationAndTheReloadedScreen() {
		Settings.getPrefs(app).edit().putString(LocaleUtils.LOCALE_PREF, "de").commit();
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		// Applies the stored "de" locale to the application's resources, not only to this screen's
		// resources.
		screen.notifyLocleChanged();
		Resources res = app.getResources();
		assertEquals("de", res.getConfiguration().locale.getLanguage());

		// Reloading finishes the screen and starts the same component again; the test builds that
		// restart from the started intent.
		screen.reloadActivity();
		assertTrue(screen.isFinishing());
		Intent again = shadowOf(screen).getNextStartedActivity();
		assertEquals(screen.getComponentName(), again.getComponent());
		Screen reloaded = Robolectric.buildActivity(Screen.class, again).setup().get();

		// The device switches to US English. The reloaded screen still reads "de", and
		// onConfigurationChanged writes "de" back onto the application's resources.
		Configuration device = new Configuration(res.getConfiguration());
		device.setLocale(Locale.US);
		res.updateConfiguration(device, res.getDisplayMetrics());
		assertEquals("de", reloaded.getResources().getConfiguration().locale.getLanguage());
		reloaded.onConfigurationChanged(device);
		assertEquals("de", res.getConfiguration().locale.getLanguage());
	}

	@Test
	public void signInOnStartFailsThroughTheClientAndStopKeepsTheFlag() {
		SharedPreferences prefs = Settings.getPrefs(app);
		// The stored signed-in flag makes the screen try to sign in at start. With services
		// missing, the try fails once as soon as the looper idles, with SERVICE_MISSING as the
		// service error.
		prefs.edit().putBoolean("GooglePlusLoggedIN", true).commit();
		ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
		Screen screen = controller.get();
		idleFor(0);
		assertEquals(1, screen.failures);
		assertEquals(ConnectionResult.SERVICE_MISSING, screen.getGameHelper().getSignInError().getServiceErrorCode());

		// Stopping clears the flag. After restart no failure comes at once; the next one arrives
		// only after 1000 ms, so the count goes from 1 to 2.
		controller.pause().stop();
		assertFalse(prefs.getBoolean("GooglePlusLoggedIN", true));
		controller.restart();
		idleFor(0);
		assertEquals(1, screen.failures);
		idleFor(1000);
		assertEquals(2, screen.failures);
	}

	@Test
	public void plusOneFallbackOpensTheLinkOrTheOfflineAlert() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		// After 1000 ms with services missing, the fallback +1 button is visible. Online, a click
		// opens the applib_exa_gplink link as an ACTION_VIEW intent.
		idleFor(1000);
		Button plus = (Button) screen.findViewById(R.id.plusOne);
		assertEquals(View.VISIBLE, plus.getVisibility());
		plus.performClick();
		Intent link = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(screen.getString(R.string.applib_exa_gplink), link.getDataString());

		// Offline, the same click starts AlertActivity of the offline type instead.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		plus.performClick();
		Intent alert = shadowOf(screen).getNextStartedActivity();
		assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
		assertEquals(AlertActivity.ALERT_TYPE_OFFLINE, alert.getByteExtra(AlertActivity.ALERT_TYPE, (byte) 0));
	}

	@Test
	public void plusOneButtonIsAddedAndInitialisedWithPlayServices() {
		GooglePlayServicesUtil.setServicesAvailability(ConnectionResult.SUCCESS);
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		// With services available, a second child is added to the area, and clicking it starts the
		// PLUS_ONE action for a result.
		idleFor(1000);
		RelativeLayout area = (RelativeLayout) screen.findViewById(R.id.googleplusonehelperlayout);
		assertEquals(2, area.getChildCount());
		area.getChildAt(1).performClick();
		Intent plusOne = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.plus.action.PLUS_ONE", plusOne.getAction());
	}
}
