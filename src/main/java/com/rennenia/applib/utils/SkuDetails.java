/*
 * Reads one item's product id, price, title and description from the billing service's JSON;
 * optString yields empty strings for missing fields, so only malformed JSON throws.
 */
package com.rennenia.applib.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details (price, title...), read from the JSON the billing service returns.
 */
public class SkuDetails {
	String mSku;
	String mPrice;
	String mTitle;
	String mDescription;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		// The price stays text as given; nothing here parses it.
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getSku() { return mSku; }
	public String getPrice() { return mPrice; }
	public String getTitle() { return mTitle; }
	public String getDescription() { return mDescription; }
}
