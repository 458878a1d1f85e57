// Stand-in for exatools samsungbillinglib's ProductPurchaseListener: hears whether a Samsung purchase went through.
package com.exatools.samsungbillinglib.interfaces;

public interface ProductPurchaseListener {

	void onSamsungPurchaseSucessfull();

	void onSamsungPurchaseFailed();
}
