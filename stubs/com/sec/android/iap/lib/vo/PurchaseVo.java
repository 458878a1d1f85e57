// Stand-in for Samsung IAP (com.sec) PurchaseVo: the item a payment bought.
package com.sec.android.iap.lib.vo;

public class PurchaseVo {

	private final String itemId;

	public PurchaseVo(String itemId) {
		this.itemId = itemId;
	}

	public String getItemId() {
		return itemId;
	}
}
