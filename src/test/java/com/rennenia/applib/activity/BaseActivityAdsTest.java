/*
 * Tests the banner and interstitial logic that BaseActivity gives MainActivity and GuideActivity,
 * driven by ad providers stored in the A4U database. Each provider string holds three
 * space-separated fields, passed in order to AdProvider's constructor with 10000 as a fourth
 * value. The recorder listener collects the error code of every failed load, so a string such as
 * "[3, 7864]" shows both how many loads failed and in what order. AppLibConfig's static instance
 * is cleared before and after each test, so the country set here takes effect.
 */
package com.rennenia.applib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.dalvavel.adsdk.AdDisplay;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.AdProvider;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.Settings;
import com.rennenia.howtotieatie.MainActivity;
import com.rennenia.howtotieatie.R;
import com.rennenia.howtotieatie.guide.GuideActivity;
import com.rennenia.howtotieatie.guide.GuideChooserActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityAdsTest {

	private Context app;

	private final List<Integer> failures = new ArrayList<Integer>();

	private final AdListener recorder = new AdListener() {
		@Override
		public void onAdFailedToLoad(int errorCode) {
			failures.add(errorCode);
		}
	};

	@Before
	@After
	public void resetConfig() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the library keeps its config (with the user's country) for the whole process
		java.lang.reflect.Field config = AppLibConfig.class.getDeclaredField("instance");
		config.setAccessible(true);
		config.set(null, null);
	}

	/** Stores the ad providers as the A4U sync does, for a user in Poland */
	private void syncProviders(String... provs) {
		// Sets the network country to "pl" and deletes the stored rows, so each call replaces the
		// whole provider set.
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkCountryIso("pl");
		A4UDatabase.execSQL(app, "DELETE FROM Advertisments");
		for (String p : provs) {
			// Each string must hold at least three fields; fewer make f[2] throw.
			String[] f = p.split(" ");
			A4UDatabase.insert(app, "Advertisments", new AdProvider(f[0], f[1], f[2], 10000).getContentValues());
		}
	}

	private MainActivity startMain() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	@Test
	public void bannerFollowsTheStoredProviderAndAdBlock() {
		syncProviders("AM BA ca-app-pub-0000000000000001/0000000001", "VM BA main-banner");
		MainActivity main = startMain();
		ViewGroup banner = (ViewGroup) main.findViewById(R.id.ad_view_layout);
		View offline = main.findViewById(R.id.ad_image_exa);
		assertTrue(banner.getChildAt(0) instanceof AdDisplay);

		// With only the first provider left, initAdBanner swaps the banner's AdDisplay for a
		// single AdView. Its load fails once with code 3 when the looper idles, and the offline
		// image stays gone.
		syncProviders("AM BA ca-app-pub-0000000000000001/0000000001");
		main.setAdMobBannerListener(recorder);
		main.initAdBanner();
		assertEquals(1, banner.getChildCount());
		assertTrue(banner.getChildAt(0) instanceof AdView);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[3]", failures.toString());
		assertEquals(View.GONE, offline.getVisibility());

		// With ads blocked, initAdBanner leaves the banner layout empty.
		Settings.setAdBlocked(app, true);
		main.initAdBanner();
		assertEquals(0, banner.getChildCount());
	}

	@Test
	public void guideClosesWhenTheInterstitialFails() {
		GuideChooserActivity chooser = Robolectric.buildActivity(GuideChooserActivity.class).setup().get();
		chooser.findViewById(R.id.windsor_button).performClick();
		Intent knot = shadowOf(chooser).getNextStartedActivity();
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, knot).setup().get();

		// Back does not finish the guide at once: it shows the loader. Only when the interstitial
		// fails on idle does the guide finish and hide the loader.
		guide.onBackPressed();
		assertEquals(View.VISIBLE, guide.findViewById(R.id.loader).getVisibility());
		assertFalse(guide.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(guide.isFinishing());
		assertEquals(View.GONE, guide.findViewById(R.id.loader).getVisibility());
	}

	@Test
	public void everyNthCallAsksForAnInterstitialUntilTheTimeout() {
		MainActivity main = startMain();
		// With 3, only every third call returns true and asks for an ad, and that ad's failure is
		// reported to the recorder.
		assertFalse(main.interstitial(3, false, recorder));
		assertFalse(main.interstitial(3, false, recorder));
		assertTrue(main.interstitial(3, false, recorder));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[3]", failures.toString());

		// The count starts again after a true: with 2, the next call gives false and the one after
		// gives true. The overload without a count returns true directly, and its failure is
		// recorded as the second code.
		assertFalse(main.interstitial(2, false, 0L));
		assertTrue(main.interstitial(2, false, 0L));
		assertTrue(main.interstitial(false, recorder, 0L));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[3, 7864]", failures.toString());
	}

	@Test
	public void noAdWithAdBlockOrOffline() {
		MainActivity main = startMain();
		Settings.setAdBlocked(app, true);
		// Even with a count of 1, no interstitial is asked for while ads are blocked or there is
		// no active network.
		assertFalse(main.interstitial(1, true, recorder));
		Settings.setAdBlocked(app, false);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(main.interstitial(1, true, recorder));

		main = startMain();
		// Started offline, the screen adds no banner and keeps the offline image gone. Ten seconds
		// later there are still no failures and no dialog.
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.ad_view_layout)).getChildCount());
		assertEquals(View.GONE, main.findViewById(R.id.ad_image_exa).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("[]", failures.toString());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void dalvavelInterstitialForItsProviderFailsOnceAlsoOnTheAppCompatBase() {
		syncProviders("AM IN ca-app-pub-0000000000000001/0000000002", "VM IN main-interstitial");
		MainActivity main = startMain();
		// With interstitial providers stored, the first call shows a dialog at once. Idling makes
		// the load fail once, which closes the dialog.
		assertTrue(main.interstitial(1, true, recorder));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[5555]", failures.toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// the timeout does not report the failure again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("[5555]", failures.toString());

		// The AppCompat-based screen from the other test class gets the same single failure per
		// interstitial.
		BaseAppCompatActivityTest.Screen screen = Robolectric.buildActivity(BaseAppCompatActivityTest.Screen.class).setup().get();
		assertTrue(screen.interstitial(1, true, recorder));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("[5555, 5555]", failures.toString());
	}
}
