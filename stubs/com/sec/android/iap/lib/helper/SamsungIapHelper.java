// Stand-in for Samsung IAP (com.sec) SamsungIapHelper: the Samsung IAP service is not on this host.
// Binding reports success; the inbox is empty and a payment ends with IAP_PAYMENT_IS_CANCELED, unless a test
// puts an owned item with putInboxItem(...) or sets the next payment's result with setNextPaymentResult(...).
// Every answer is posted on the main looper.
package com.sec.android.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnIapBindListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;

public class SamsungIapHelper {

	public static final int IAP_ERROR_NONE = 0;

	public static final int IAP_PAYMENT_IS_CANCELED = 1;

	public static final int IAP_RESPONSE_RESULT_OK = 0;

	private static SamsungIapHelper instance;

	private static final ArrayList<InboxVo> inbox = new ArrayList<InboxVo>();

	private static int nextPaymentResult = IAP_PAYMENT_IS_CANCELED;

	private SamsungIapHelper() {
	}

	public static synchronized SamsungIapHelper getInstance(Context context, int mode) {
		if (instance == null) {
			instance = new SamsungIapHelper();
		}
		return instance;
	}

	/** Puts an item the user owns into the inbox. */
	public static void putInboxItem(String itemId) {
		inbox.add(new InboxVo(itemId));
	}

	/** Sets the error code the next payment ends with (IAP_ERROR_NONE: paid); later ones are cancelled again. */
	public static void setNextPaymentResult(int errorCode) {
		nextPaymentResult = errorCode;
	}

	public void bindIapService(final OnIapBindListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onBindIapFinished(IAP_RESPONSE_RESULT_OK);
			}
		});
	}

	public void getItemInboxList(String groupId, int startNum, int endNum, String startDate, String endDate, final OnGetInboxListener listener) {
		final ArrayList<InboxVo> list = new ArrayList<InboxVo>(inbox);
		post(new Runnable() {
			@Override
			public void run() {
				listener.onGetItemInbox(new ErrorVo(IAP_ERROR_NONE, ""), list);
			}
		});
	}

	public void startPayment(String groupId, final String itemId, boolean showSuccessDialog, final OnPaymentListener listener) {
		final int result = nextPaymentResult;
		nextPaymentResult = IAP_PAYMENT_IS_CANCELED;
		post(new Runnable() {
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

	public void dispose() {
		// nothing is bound
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
