/*
 * Stands in for the Google Play billing service (in-app billing v3) that IabHelper binds to.
 * It is NOT in the manifest: there is no billing service on the device. A test installs it itself:
 *   InAppBillingServiceStandIn store = Robolectric.setupService(InAppBillingServiceStandIn.class);
 *   Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
 *   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
 *       new ComponentName("com.android.vending", InAppBillingServiceStandIn.class.getName()), store.onBind(intent));
 * It answers as an unpaid user's store: billing supported, details only for the SKUs the test's addSku put in
 * the catalogue, no purchases unless the test's addPurchase put one there. getBuyIntent hands a harmless
 * PendingIntent; the purchase result comes back through the activity result, which the test supplies.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingServiceStandIn extends Service {

	private final Map<String, String> catalogue = new LinkedHashMap<String, String>();
	private final ArrayList<String> ownedSkus = new ArrayList<String>();
	private final ArrayList<String> ownedData = new ArrayList<String>();
	private final ArrayList<String> ownedSignatures = new ArrayList<String>();

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return 0;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (catalogue.containsKey(sku)) details.add(catalogue.get(sku));
			}
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putStringArrayList("DETAILS_LIST", details);
			return b;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Intent buy = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingServiceStandIn.this, 0, buy, PendingIntent.FLAG_IMMUTABLE));
			return b;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(ownedSkus));
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedData));
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(ownedSignatures));
			return b;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	// puts an in-app item in the store's catalogue
	public void addSku(String sku, String price, String title, String description) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("productId", sku);
		o.put("type", "inapp");
		o.put("price", price);
		o.put("title", title);
		o.put("description", description);
		catalogue.put(sku, o.toString());
	}

	// makes the user own a purchase: its JSON (with productId) and the signature over that JSON
	public void addPurchase(String purchaseJson, String signature) throws JSONException {
		ownedSkus.add(new JSONObject(purchaseJson).getString("productId"));
		ownedData.add(purchaseJson);
		ownedSignatures.add(signature);
	}
}
