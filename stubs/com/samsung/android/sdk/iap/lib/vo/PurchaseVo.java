// Stand-in for Samsung IAP (com.samsung) PurchaseVo: the item a payment bought.
package com.samsung.android.sdk.iap.lib.vo;

public class PurchaseVo {

	private final String itemId;

	public PurchaseVo(String itemId) {
		this.itemId = itemId;
	}

	public String getItemId() {
		return itemId;
	}

	public String dump() {
		return "ItemId : " + itemId;
	}
}
