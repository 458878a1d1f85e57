/*
 * Robolectric tests of in-app purchasing through Google Play on the library's main and premium
 * screens. setUp makes two RSA key pairs once, clears the shared events list, marks Play services
 * available and fills an InAppBillingServiceStandIn with two SKUs. installStore binds that service
 * to the Play billing intent so the activity's bind reaches it. pay() completes a purchase by
 * feeding a signed result into onActivityResult, and testConfig() publishes only the public key of
 * keys, so only data signed with that pair should be accepted. Callbacks of the test subclasses
 * record into events, which awaitInventory polls.
 */
package com.rennenia.applib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.BillingConfig;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.utils.SkuDetails;
import com.rennenia.howtotieatie.MainActivity;
import com.rennenia.howtotieatie.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {

	/**
	 * keys signs purchases the app should accept, and otherKeys signs purchases whose signature
	 * must fail against the published key. Both are static so that generation runs only once per
	 * JVM.
	 */
	static KeyPair keys, otherKeys;
	/**
	 * Static so the static activity subclasses can append to it from their callbacks; setUp clears
	 * it before each test.
	 */
	static List<String> events = new ArrayList<String>();
	Application app;
	InAppBillingServiceStandIn store;

	// the app's own billing configuration, but with the test's public key
	static BillingConfig testConfig() {
		return new BillingConfig() {
			// Base64 without line wrapping of the public key's X.509 encoding.
			public String getPublicKey() { return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP); }
			public String getPremiumVersionSKU() { return "premium_version"; }
			public String getPremiumVersionPromoSKU() { return "premium_version_promo"; }
			public String getAdBlockSKU() { return "remove_ads"; }
		};
	}

	/**
	 * The app's real main screen, switched to the test key, with both SKU-detail callbacks logging
	 * to events so awaitInventory can see the inventory arrive.
	 */
	public static class TestMain extends MainActivity {
		@Override
		public BillingConfig getBillingConfig() { return testConfig(); }
		@Override
		protected void obtainedRemoveAdsSkuDetails(SkuDetails d) { events.add("details " + d.getSku()); }
		@Override
		protected void obtainedPremiumVersionSkuDetails(SkuDetails d) { events.add("details " + d.getSku()); }
	}

	// a premium screen of an app on the library
	public static class PremiumScreen extends BaseActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// With FEATURE_IS_PREMIUM_SCREEN set, premiumScreenBuysPremiumAndPromo expects this
			// screen to produce tracker hits under the Premium category.
			super.onCreate(savedInstanceState, FEATURE_IAP | FEATURE_IS_PREMIUM_SCREEN, 0, 0);
		}
		@Override
		public BillingConfig getBillingConfig() { return testConfig(); }
		@Override
		protected void obtainedRemoveAdsSkuDetails(SkuDetails d) { events.add("details " + d.getSku()); }
		@Override
		protected void premiumVersionBought() { events.add("premium bought"); }
		@Override
		protected void premiumVersionPromoBought() { events.add("promo bought"); }
	}

	@Before
	public void setUp() throws Exception {
		// Generating 1024-bit RSA pairs is slow, so they are made on the first test and reused by
		// the rest.
		if (keys == null) {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(1024);
			keys = gen.generateKeyPair();
			otherKeys = gen.generateKeyPair();
		}
		events.clear();
		app = RuntimeEnvironment.getApplication();
		// Play services are reported available for each test and set back to missing in tearDown,
		// so a test that needs them missing must set that itself.
		GooglePlayServicesUtil.setServicesAvailability(ConnectionResult.SUCCESS);
		Settings.setAlertType(AlertActivity.ALERT_TYPE_NO_ALERT);
		// The two SKUs listed here are the only ones the store can return details for;
		// premium_version_promo is not listed.
		store = Robolectric.setupService(InAppBillingServiceStandIn.class);
		store.addSku("remove_ads", "$1", "No ads", "Removes ads");
		store.addSku("premium_version", "$3", "Premium", "All of it");
	}

	@After
	public void tearDown() {
		GooglePlayServicesUtil.setServicesAvailability(ConnectionResult.SERVICE_MISSING);
	}

	void installStore() {
		// Until this binding is registered nothing answers the billing intent, so tests that skip
		// installStore run with no store at all.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", InAppBillingServiceStandIn.class.getName()), store.onBind(intent));
	}

	static String purchase(String sku) {
		// Only productId varies. pay() and addPurchase sign this exact string, so the signature
		// stays valid only if the string is not changed after signing.
		return "{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"t\"}";
	}

	static String sign(KeyPair pair, String data) throws Exception {
		// The signature covers the string's bytes in the default charset.
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(pair.getPrivate());
		s.update(data.getBytes());
		return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
	}

	// the inventory query runs on its own thread: wait for its answer on the main looper
	static void awaitInventory() throws Exception {
		// Polls at most 250 times at 20 ms each, about five seconds, and stops as soon as any
		// callback has logged an event. On timeout it returns without error and leaves the
		// following assertions to fail.
		for (int i = 0; i < 250 && events.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void pay(Activity activity, String sku, KeyPair signer) throws Exception {
		String data = purchase(sku);
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", sign(signer, data));
		// The result goes to the request code of the last IntentSender the activity started, which
		// is the purchase flow just launched by a shop click or buy call. RESPONSE_CODE 0 is the
		// Play billing success code.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, result);
	}

	static <T extends Activity> T launch(Class<T> cls) {
		// Main screens are launched with the launcher action and category; PremiumScreen is built
		// without an intent.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(cls, launcher).setup().get();
	}

	ConnectivityManager offline() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		// A null active network makes the connectivity check report offline. The manager is
		// returned so a test can restore a network later.
		shadowOf(cm).setActiveNetworkInfo(null);
		return cm;
	}

	static byte alertOf(Intent intent) {
		// Returns -1 when the intent carries no alert type extra.
		return intent.getByteExtra(AlertActivity.ALERT_TYPE, (byte) -1);
	}

	// the analytics hits of the app tracker (the tracker stand-in keeps them)
	static List<Map<String, String>> trackerHits() throws Exception {
		// getTracker is not reachable from this package, so reflection opens it to read the
		// APP_TRACKER hits.
		Method m = AppLibTracker.class.getDeclaredMethod("getTracker", AppLibTracker.TrackerName.class);
		m.setAccessible(true);
		Object tracker = m.invoke(AppLibTracker.getInstance(RuntimeEnvironment.getApplication()), AppLibTracker.TrackerName.APP_TRACKER);
		return ((Tracker) tracker).getHits();
	}

	@Test
	public void shopButtonBuysAdBlockOnlyWithAVerifiedPurchase() throws Exception {
		installStore();
		TestMain main = launch(TestMain.class);
		awaitInventory();
		View shop = main.findViewById(R.id.shop_button);
		// One child in the banner layout means the ad view was added at start.
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.ad_view_layout)).getChildCount());

		shop.performClick();
		// This payment is signed with otherKeys, so it fails verification and nothing changes: ad
		// block stays off and the shop button stays visible.
		pay(main, "remove_ads", otherKeys);
		assertFalse(Settings.isAdBlocked(main));
		assertEquals(View.VISIBLE, shop.getVisibility());

		shop.performClick();
		// Signed with keys, the purchase is accepted. The ad block flag is set, the shop button
		// and advert layout are hidden, and the banner's ad view is removed.
		pay(main, "remove_ads", keys);
		assertTrue(Settings.isAdBlocked(main));
		assertEquals(View.GONE, shop.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layout_advert).getVisibility());
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.ad_view_layout)).getChildCount());
	}

	@Test
	public void shopButtonAnswersAlreadyPurchasedAndOffline() throws Exception {
		// With ad block already owned, a shop click shows the already-purchased dialog. Once
		// offline, the same click opens the offline alert instead, even though ad block is still
		// owned.
		Settings.setAdBlocked(app, true);
		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.shop_button).performClick();
		assertEquals(main.getString(R.string.applib_billing_already_purchased_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		offline();
		main.findViewById(R.id.shop_button).performClick();
		assertEquals(AlertActivity.ALERT_TYPE_OFFLINE, alertOf(shadowOf(main).getNextStartedActivity()));
	}

	@Test
	public void connectingRestoresOwnedPurchasesAndClosesTheDialog() throws Exception {
		installStore();
		// The store already holds a correctly signed premium purchase for the connection to
		// restore.
		store.addPurchase(purchase("premium_version"), sign(keys, purchase("premium_version")));
		NetworkInfo network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		// The screen starts offline and the network is restored only afterwards, so the connection
		// happens on the shop click, behind the progress dialog.
		ConnectivityManager cm = offline();
		TestMain main = launch(TestMain.class);
		shadowOf(cm).setActiveNetworkInfo(network);

		main.findViewById(R.id.shop_button).performClick();
		Dialog connecting = ShadowDialog.getLatestDialog();
		assertTrue(connecting instanceof ProgressDialog && connecting.isShowing());
		awaitInventory();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Settings.isPremiumVersion(main));
		// Only the owned SKU is restored, so the promo flag stays off. Both listed SKUs still
		// deliver their details, and the dialog closes once the inventory is in.
		assertFalse(Settings.isPremiumVersionPromo(main));
		assertTrue(events.contains("details remove_ads"));
		assertTrue(events.contains("details premium_version"));
		assertFalse(connecting.isShowing());
	}

	@Test
	public void unverifiedOwnedPurchaseOrNoServiceBuysNothing() throws Exception {
		launch(TestMain.class);
		// Without installStore nothing answers the bind, so after waiting no callback has fired.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(events.isEmpty());

		installStore();
		// A purchase signed with otherKeys fails verification. No ad block is granted and, as the
		// empty events show, no SKU details are delivered either.
		store.addPurchase(purchase("remove_ads"), sign(otherKeys, purchase("remove_ads")));
		launch(TestMain.class);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Settings.isAdBlocked(app));
		assertTrue(events.isEmpty());
	}

	@Test
	public void premiumScreenBuysPremiumAndPromo() throws Exception {
		installStore();
		// Built without a launcher intent, unlike the main screens.
		PremiumScreen screen = Robolectric.buildActivity(PremiumScreen.class).setup().get();
		awaitInventory();
		screen.buyPremium();
		pay(screen, "premium_version", keys);
		screen.buyPremiumPromo();
		pay(screen, "premium_version_promo", keys);
		// PremiumScreen logs only remove-ads details, so that is the one details entry. Its place
		// in the order shows the details arrived before either purchase.
		assertEquals("[details remove_ads, premium bought, promo bought]", events.toString());
		assertTrue(Settings.isPremiumVersion(screen) && Settings.isPremiumVersionPromo(screen));
		List<String> hits = new ArrayList<String>();
		// Only hits with event category Premium are kept, each joined as action and label.
		// containsAll allows other hits and any order.
		for (Map<String, String> hit : trackerHits()) {
			if ("Premium".equals(hit.get("&ec"))) hits.add(hit.get("&ea") + " " + hit.get("&el"));
		}
		assertTrue(hits.toString(), hits.containsAll(Arrays.asList("Enter Entered", "PAID clicked", "PAID purchased",
				"PAID_PROMO clicked", "PAID_PROMO purchased")));

		// The premium version is owned now, so buying it shows the already-purchased dialog. Once
		// offline, the promo buy opens the offline alert.
		screen.buyPremium();
		assertEquals(screen.getString(R.string.applib_billing_already_purchased_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		offline();
		screen.buyPremiumPromo();
		assertEquals(AlertActivity.ALERT_TYPE_OFFLINE, alertOf(shadowOf(screen).getNextStartedActivity()));
	}

	@Test
	public void missingPlayServicesAskForAnUpdate() throws Exception {
		GooglePlayServicesUtil.setServicesAvailability(ConnectionResult.SERVICE_MISSING);
		MainActivity main = null;
		// The first two launches with Play services missing start no activity, and only the third
		// starts the update-Play alert. The launch count therefore persists across activity
		// instances.
		for (int i = 1; i <= 3; i++) {
			main = launch(MainActivity.class);
			Intent started = shadowOf(main).getNextStartedActivity();
			if (i < 3) assertNull(started);
			else assertEquals(AlertActivity.ALERT_TYPE_UPDATE_PLAY, alertOf(started));
		}
		main.findViewById(R.id.shop_button).performClick();
		// A shop click without Play services asks for the update on action and grants nothing.
		assertEquals(AlertActivity.ALERT_TYPE_UPDATE_PLAY_ON_ACTION, alertOf(shadowOf(main).getNextStartedActivity()));
		assertFalse(Settings.isAdBlocked(main));
	}
}
