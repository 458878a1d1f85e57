// Stand-in for Samsung IAP (com.sec) InboxVo: an item the user owns.
package com.sec.android.iap.lib.vo;

public class InboxVo {

	private final String itemId;

	public InboxVo(String itemId) {
		this.itemId = itemId;
	}

	public String getItemId() {
		return itemId;
	}
}
