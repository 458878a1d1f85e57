/*
 * Robolectric tests of the Samsung billing paths: restoring and buying ad block on a BaseActivity
 * of app type 1, purchases through SamsungBaseBillingActivity with and without a purchase
 * listener, and the remove-ads alert's buy button. Two SamsungIapHelper classes, from the com.sec
 * and com.samsung packages, are steered through their static hooks putInboxItem and
 * setNextPaymentResult, which control owned items and the next payment's outcome. Results are read
 * back from Settings, from the samsungbillinglib preferences, and from the events list filled by
 * SamsungShop's listener.
 */
package com.rennenia.applib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.exatools.samsungbillinglib.interfaces.ProductPurchaseListener;
import com.rennenia.applib.logic.Settings;
import com.rennenia.howtotieatie.MainActivity;
import com.rennenia.howtotieatie.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SamsungBillingTest {

	/**
	 * Static so the listener in the static SamsungShop can append to it; setUp clears it.
	 */
	static List<String> events = new ArrayList<String>();
	Application app;

	// a screen of a Samsung app (app type 1)
	public static class SamsungScreen extends BaseActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState, FEATURE_IAP, 0, 0);
		}
		@Override
		protected byte getAppType() { return 1; }
	}

	// SamsungBaseBillingActivity as a Samsung app's shop (with a purchase listener) and as a Google Play app's
	public static class SamsungShop extends SamsungBaseBillingActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// The listener records paid or failed for each purchase result, and the test compares
			// their order.
			onCreate(savedInstanceState, R.layout.main_activity_layout, 0, new ProductPurchaseListener() {
				public void onSamsungPurchaseSucessfull() { events.add("paid"); }
				public void onSamsungPurchaseFailed() { events.add("failed"); }
			}, FEATURE_INIT_ADBANNER | FEATURE_IAP, 0, 0);
		}
	}

	public static class PlayShop extends SamsungBaseBillingActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			onCreate(savedInstanceState, R.layout.main_activity_layout, FEATURE_IAP, 0, 0);
		}
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		events.clear();
		Settings.setAlertType(AlertActivity.ALERT_TYPE_NO_ALERT);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bindRestoresTheOwnedAdBlockItemOnce() {
		// Puts the ad block item into the helper's inbox so the screen finds it owned when it
		// binds.
		com.sec.android.iap.lib.helper.SamsungIapHelper.putInboxItem(app.getString(R.string.applib_samsung_adblock_item_id));
		ActivityController<SamsungScreen> screen = Robolectric.buildActivity(SamsungScreen.class).setup();
		idle();
		assertTrue(Settings.isAdBlocked(app) && Settings.arePurchasesRestored(app));

		Settings.setAdBlocked(app, false);
		// Restarting after clearing the flag must not restore it again, because purchases are
		// already marked as restored.
		screen.stop().start();
		idle();
		assertFalse(Settings.isAdBlocked(app));
	}

	@Test
	public void buyingSetsAdBlockOnlyWhenPaid() {
		// Marking purchases restored keeps the bind from setting the flag, so only buyAdblock can
		// set it. Without a queued result the first buy pays nothing; after
		// setNextPaymentResult(0) the second one does.
		Settings.setPurchasesRestored(app, true);
		SamsungScreen screen = Robolectric.buildActivity(SamsungScreen.class).setup().get();
		screen.buyAdblock();
		idle();
		assertFalse(Settings.isAdBlocked(app));
		com.sec.android.iap.lib.helper.SamsungIapHelper.setNextPaymentResult(0);
		screen.buyAdblock();
		idle();
		assertTrue(Settings.isAdBlocked(app));
	}

	@Test
	public void samsungShopPaysAndReportsToItsListener() {
		SamsungShop shop = Robolectric.buildActivity(SamsungShop.class).setup().get();
		// SamsungShop pays through the com.samsung helper, not the com.sec one used above.
		com.samsung.android.sdk.iap.lib.helper.SamsungIapHelper.setNextPaymentResult(0);
		shop.doPurchase("item");
		idle();
		assertTrue(Settings.isAdBlocked(app) && app.getSharedPreferences("samsungbillinglib", 0).getBoolean("adblock", false));
		// The second purchase has no queued result and fails, which clears both flags. The default
		// of true in the check means the samsungbillinglib key must be present and false.
		shop.doPurchase("item");
		idle();
		assertFalse(Settings.isAdBlocked(app) || app.getSharedPreferences("samsungbillinglib", 0).getBoolean("adblock", true));
		assertEquals("[paid, failed]", events.toString());
	}

	@Test
	public void playShopFallsBackToBuyAdblock() {
		PlayShop shop = Robolectric.buildActivity(PlayShop.class).setup().get();
		// PlayShop has no listener. Offline, its doPurchase ends at the offline alert.
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		shop.doPurchase("item");
		assertEquals(AlertActivity.ALERT_TYPE_OFFLINE,
				shadowOf(shop).getNextStartedActivity().getByteExtra(AlertActivity.ALERT_TYPE, (byte) -1));
	}

	@Test
	public void removeAdsAlertBuyButtonStartsThePurchase() {
		// The Feat value is written before launch so that showRemoveAdsAlert returns true.
		Settings.getPrefs(app).edit().putInt("Feat", 0x10).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		assertTrue(((BaseActivity) main).showRemoveAdsAlert());
		Intent alert = shadowOf(main).getNextStartedActivity();
		assertEquals(AlertActivity.ALERT_TYPE_REMOVE_ADS, alert.getByteExtra(AlertActivity.ALERT_TYPE, (byte) -1));
		AlertActivity shown = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
		// The alert's buy button starts the purchase, which ends with the main screen starting the
		// update-Play-on-action alert.
		shown.findViewById(R.id.alert_buy_button).performClick();
		idle();
		assertEquals(AlertActivity.ALERT_TYPE_UPDATE_PLAY_ON_ACTION,
				shadowOf(main).getNextStartedActivity().getByteExtra(AlertActivity.ALERT_TYPE, (byte) -1));
	}
}
