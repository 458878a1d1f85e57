// Stand-in for Samsung IAP (com.samsung) SamsungIapHelper: the Samsung IAP service is not on this host.
// A payment ends with IAP_PAYMENT_IS_CANCELED, unless a test sets the next payment's result with
// setNextPaymentResult(...). The answer is posted on the main looper.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

public class SamsungIapHelper {

	public static final int IAP_ERROR_NONE = 0;

	public static final int IAP_PAYMENT_IS_CANCELED = 1;

	private static SamsungIapHelper instance;

	private static int nextPaymentResult = IAP_PAYMENT_IS_CANCELED;

	private SamsungIapHelper() {
	}

	public static synchronized SamsungIapHelper getInstance(Context context, int mode) {
		if (instance == null) {
			instance = new SamsungIapHelper();
		}
		return instance;
	}

	/** Sets the error code the next payment ends with (IAP_ERROR_NONE: paid); later ones are cancelled again. */
	public static void setNextPaymentResult(int errorCode) {
		nextPaymentResult = errorCode;
	}

	/**
	 * showSuccessDialog is ignored here, while Samsung IAP would show a dialog after a paid
	 * purchase.
	 */
	public void startPayment(final String itemId, boolean showSuccessDialog, final OnPaymentListener listener) {
		final int result = nextPaymentResult;
		nextPaymentResult = IAP_PAYMENT_IS_CANCELED;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (result == IAP_ERROR_NONE) {
					listener.onPayment(new ErrorVo(result, "Success"), new PurchaseVo(itemId));
				} else {
					listener.onPayment(new ErrorVo(result, result == IAP_PAYMENT_IS_CANCELED ? "Payment canceled" : "Payment failed"), null);
				}
			}
		});
	}
}
