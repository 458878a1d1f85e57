/*
 * Drives Google Play in-app billing v3 for in-app items. startSetup binds the billing service and
 * sets mSetupDone only once isBillingSupported answers OK; checkSetupDone requires that flag
 * before launchPurchaseFlow, handleActivityResult and queryInventoryAsync. Those two starters mark
 * one async operation through flagStartAsync, so a second one throws until flagEndAsync clears the
 * flag. Inventory is filled by queryPurchases, which adds only purchases whose signature verifies,
 * then optionally by querySkuDetails. Outcomes reach listeners as IabResult codes: service
 * response codes or the negative IABHELPER_ codes. dispose unbinds and suppresses later callbacks.
 */
package com.rennenia.applib.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing (v3) helper, for in-app items: binds to the billing service,
 * queries the inventory, runs the purchase flow and verifies purchases with the app's public key.
 */
public class IabHelper {

	private static final String TAG = "IabHelper";

	/**
	 * Service response codes; 0 is the only value the helper treats as success, every check
	 * compares against it.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * Helper-side codes, negative so they stand apart from the service's response codes passed
	 * through in the same IabResult.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	// keys of the billing service's bundles and intents
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	/**
	 * Every service call below (support check, buy intent, purchases, details) passes this type,
	 * so only in-app items are handled.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * mSetupDone is set only by a successful setup and cleared by dispose; mDisposed makes a late
	 * service connection or a finished inventory query skip its listener.
	 */
	boolean mSetupDone = false;
	boolean mDisposed = false;
	/**
	 * Allows one async operation at a time; mAsyncOperation names the running one for the
	 * exception message.
	 */
	boolean mAsyncInProgress = false;
	String mAsyncOperation = "";

	/**
	 * The application context is kept (see constructor), so binding and unbinding go through the
	 * same context.
	 */
	Context mContext;
	/**
	 * Set when the service connects and cleared when it disconnects; methods using it run only
	 * after checkSetupDone passes.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	String mSignatureBase64;

	/**
	 * Request code and listener of the running purchase flow; handleActivityResult matches results
	 * by mRequestCode and reports to mPurchaseListener.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * The key is only stored here and decoded on each verification, so a bad key shows up as
	 * failed verifications, not at construction.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	// binds to the billing service; without one on the device the listener hears BILLING_UNAVAILABLE
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection arriving after dispose returns here, so the setup listener is not
				// called.
				if (mDisposed) return;
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				try {
					// Asks for API version 3 support for in-app items; any non-OK code, e.g. 3 for
					// billing unavailable, is handed on as the result's response.
					int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				// Only this path sets mSetupDone, so every other outcome leaves queries and
				// purchases throwing IllegalStateException.
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};

		// The explicit package ties the bind to the Play Store's billing service; when bindService
		// returns false no connection callback follows, so the failure is reported here at once.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * mDisposed is set before unbinding, so a connection or inventory result arriving later skips
	 * its listener; nulling mServiceConn keeps a second dispose from unbinding again.
	 */
	public void dispose() {
		mSetupDone = false;
		mDisposed = true;
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mPurchaseListener = null;
	}

	/**
	 * Throws IllegalStateException without setup or while another async operation runs. On success
	 * only the buy intent starts and the flag stays set until handleActivityResult; each failure
	 * here clears the flag at once and reports to the listener with a null purchase.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				result = new IabResult(response, "Unable to buy item");
				if (listener != null) listener.onIabPurchaseFinished(result, null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored before the intent starts, so handleActivityResult can match its result and
			// find the listener.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			flagEndAsync();
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
			if (listener != null) listener.onIabPurchaseFinished(result, null);
		} catch (RemoteException e) {
			flagEndAsync();
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
			if (listener != null) listener.onIabPurchaseFinished(result, null);
		}
	}

	// to be called from the activity's onActivityResult; true if the result was the purchase flow's
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with other request codes are left to the caller and do not end the async
		// operation.
		if (requestCode != mRequestCode) return false;
		checkSetupDone("handleActivityResult");
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		// OK result with OK code needs both data and signature, then parses and verifies; OK
		// result with another code passes that code on; RESULT_CANCELED becomes
		// IABHELPER_USER_CANCELLED; any other result code is unknown.
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else {
			int responseCode = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
				if (purchaseData == null || dataSignature == null) {
					result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
				} else {
					try {
						// Parsed before verification, so a failed verification still hands the
						// parsed purchase to the listener together with the error code.
						purchase = new Purchase(purchaseData);
						if (verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
							result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
						} else {
							result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
						}
					} catch (JSONException e) {
						result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
					}
				}
			} else if (resultCode == Activity.RESULT_OK) {
				result = new IabResult(responseCode, "Problem purchasing item.");
			} else if (resultCode == Activity.RESULT_CANCELED) {
				result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
			} else {
				result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
			}
		}
		if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	// queries owned items (and item details) on a background thread; the listener hears on the main thread
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// Bound to the main looper, so the listener runs on the main thread whichever thread
		// called this.
		final Handler handler = new Handler(Looper.getMainLooper());
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				IabResult result;
				try {
					// Details are queried only when purchases came back OK and details were asked
					// for; otherwise r keeps the purchase query's code.
					int r = queryPurchases(inv);
					if (r == BILLING_RESPONSE_RESULT_OK && querySkuDetails) r = querySkuDetails(inv, moreSkus);
					result = new IabResult(r, r == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				flagEndAsync();

				final IabResult result_f = result;
				// On any failure the listener gets a null inventory, even if some purchases were
				// already added.
				final Inventory inv_f = result.isSuccess() ? inv : null;
				// Checked on the worker thread after the query, so a dispose during the query
				// suppresses the callback.
				if (!mDisposed && listener != null) {
					handler.post(new Runnable() {
						public void run() {
							listener.onQueryInventoryFinished(result_f, inv_f);
						}
					});
				}
			}
		}).start();
	}

	// a purchase that does not verify against the public key is not added and fails the query
	int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		// Only marks the result; valid purchases on the same and later pages are still added.
		boolean verificationFailed = false;
		String continueToken = null;
		// Pages through owned items, passing each page's continuation token to the next call,
		// starting from null, until the token is null or empty.
		do {
			Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(ownedItems);
			// A non-OK page stops at once and returns its code; purchases from earlier pages stay
			// in inv.
			if (response != BILLING_RESPONSE_RESULT_OK) return response;
			if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
					|| !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
					|| !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
				return IABHELPER_BAD_RESPONSE;
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// Purchase data and signatures are paired by index.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				if (verifyPurchase(mSignatureBase64, purchaseData, signatureList.get(i))) {
					inv.addPurchase(new Purchase(purchaseData));
				} else {
					Log.w(TAG, "Purchase signature verification FAILED, not adding item.");
					verificationFailed = true;
				}
			}
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (continueToken != null && continueToken.length() > 0);
		// E.g. three owned items with one failing verification: two are added and -1003 is
		// returned, so queryInventoryAsync hands its listener no inventory.
		return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
	}

	int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		// Asks details for every owned SKU plus moreSkus, without duplicates; with no SKUs at all
		// the service is not called and OK is returned.
		ArrayList<String> skuList = new ArrayList<String>(inv.mPurchaseMap.keySet());
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skuList.contains(sku)) skuList.add(sku);
			}
		}
		if (skuList.isEmpty()) return BILLING_RESPONSE_RESULT_OK;

		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
		Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		// Without a details list the bundle's code is returned, or IABHELPER_BAD_RESPONSE when
		// that code is OK or missing, since an OK answer must carry the list.
		if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
			int response = getResponseCode(skuDetails);
			return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
		}
		for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
			inv.addSkuDetails(new SkuDetails(json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	// RSA (SHA1withRSA) signature over the purchase JSON, public key base64 X.509; an unusable key verifies nothing
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// String.getBytes uses the platform default charset, which is UTF-8 on Android.
			sig.update(signedData.getBytes());
			// Null data or signature, bad Base64 or a mismatch all end in false, through the catch
			// or verify's result.
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(TAG, "Purchase not verified: " + e);
			return false;
		}
	}

	// the response code is an Integer (or a Long on some devices); none means OK
	int getResponseCode(Bundle b) {
		// E.g. RESPONSE_CODE stored as Long 1 gives 1; a missing key or a null bundle gives 0,
		// read as OK.
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	/**
	 * Passes only between a successful startSetup and dispose.
	 */
	void checkSetupDone(String operation) {
		if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}

	/**
	 * A second start throws, naming both operations; the running one is untouched.
	 */
	void flagStartAsync(String operation) {
		if (mAsyncInProgress) throw new IllegalStateException("Can't start async operation (" + operation
				+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	/**
	 * Public, so code outside the helper can clear the flag too; it resets unconditionally.
	 */
	public void flagEndAsync() {
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}
}
