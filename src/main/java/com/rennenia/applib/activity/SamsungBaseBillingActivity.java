/*
 * Routes ad-removal purchases either through the Samsung IAP helper or through the inherited
 * buyAdblock path, chosen by which onCreate overload runs. A Samsung payment result writes the
 * ad-blocked flag to two settings stores, refreshes the banner on success and informs an optional
 * listener.
 */
package com.rennenia.applib.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.exatools.samsungbillinglib.interfaces.ProductPurchaseListener;
import com.exatools.samsungbillinglib.utils.Settings;
import com.samsung.android.sdk.iap.lib.helper.SamsungIapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

public class SamsungBaseBillingActivity extends BaseAppCompatActivity implements
		OnPaymentListener {
	private boolean isSamsungApp;
	private SamsungIapHelper samsungIapHelper;
	private int mode;
	private ProductPurchaseListener productPurchaseListener;

	/**
	 * Still creates the Samsung helper, with mode at its default 0, though doPurchase uses
	 * buyAdblock here.
	 */
	protected void onCreate(Bundle savedInstanceState, int layoutId, int requestedFeatures, int requestedClients, int defaultServerSettings) {
		super.onCreate(savedInstanceState, requestedFeatures, requestedClients, defaultServerSettings);
		setContentView(layoutId);
		this.isSamsungApp = false;
		initSamsungBilling();
	}

	/**
	 * Turns off the inherited IAP feature and stores mode before initSamsungBilling, which reads
	 * it.
	 */
	protected void onCreate(Bundle savedInstanceState, int layoutId, int mode,
			ProductPurchaseListener productPurchaseListener, int requestedFeatures, int requestedClients, int defaultServerSettings) {
		super.onCreate(savedInstanceState, requestedFeatures, requestedClients, defaultServerSettings);
		disableFeature(FEATURE_IAP);
		setContentView(layoutId);
		this.isSamsungApp = true;
		this.mode = mode;
		this.productPurchaseListener = productPurchaseListener;
		initSamsungBilling();
	}

	/**
	 * Skips billing setup, so samsungIapHelper stays null and doPurchase calls buyAdblock.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState, int layoutId) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
	}
	
	@Override
	protected void adBlockBought() {
		super.adBlockBought();
		initAdBanner();
	}

	/**
	 * Error code 0 counts as success; any other code, or a null error object, clears the flag in
	 * both stores and reports failure to the listener when one is set.
	 */
	@Override
	public void onPayment(ErrorVo errorVO, PurchaseVo purchaseVO) {
		if (errorVO != null) {
			// 0 means no error
			if (errorVO.getErrorCode() == 0) {
				Settings.setAdBlocked(this, true);
				com.rennenia.applib.logic.Settings.setAdBlocked(this, true);

				adBlockBought();
				if(productPurchaseListener != null){
					productPurchaseListener.onSamsungPurchaseSucessfull();
				}
			} else {
				Settings.setAdBlocked(this, false);
				com.rennenia.applib.logic.Settings.setAdBlocked(this, false);
				if(productPurchaseListener != null){
					productPurchaseListener.onSamsungPurchaseFailed();
				}
			}
		} else {
			Settings.setAdBlocked(this, false);
			com.rennenia.applib.logic.Settings.setAdBlocked(this, false);
			if(productPurchaseListener != null){
				productPurchaseListener.onSamsungPurchaseFailed();
			}
		}
	}

	/**
	 * The payment result arrives in onPayment because this activity is passed as listener.
	 */
	protected void doPurchase(String productId) {
		if (isSamsungApp) {
			samsungIapHelper
					.startPayment(productId, true, this);
		}else{
			buyAdblock();
		}

	}

	private void initSamsungBilling() {
		samsungIapHelper = SamsungIapHelper.getInstance(this, mode);
	}

	/**
	 * On success the title is the error string and the body the purchase dump, so purchaseVO must
	 * then be non-null.
	 */
	private void showPaymentResultDialog(ErrorVo errorVO, PurchaseVo purchaseVO) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		if (errorVO != null) {
			if (errorVO.getErrorCode() == 0) {
				alert.setTitle(errorVO.getErrorString());
				alert.setMessage(purchaseVO.dump());
			} else {
				alert.setTitle("Error");
				alert.setMessage(errorVO.getErrorString());
			}
		} else {
			alert.setTitle("Error");
			alert.setMessage("Unknown error");
		}

		alert.show();
	}
	
}
