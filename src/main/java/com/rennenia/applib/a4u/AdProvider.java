/*
 * Holds one ad network setting (provider, ad type, publisher id and timeout), read from a JSON
 * object or from plain values, and turns it into a row whose keys match the columns declared by
 * CREATE_ADS_QUERRY.
 */
package com.rennenia.applib.a4u;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad provider description.
 */
public class AdProvider {
	public String prov;
	public String type;
	public String pubid;
	public long timeout;

	/**
	 * All four keys are required; a missing key or a non-numeric timeout throws JSONException.
	 */
	public AdProvider(JSONObject jo) throws JSONException {
		prov = jo.getString(AppDescription.ADS_PROVIDER);
		type = jo.getString(AppDescription.ADS_AD_TYPE);
		pubid = jo.getString(AppDescription.ADS_PUB_ID);
		timeout = jo.getLong(AppDescription.ADS_PUB_TIMEOUT);
	}

	public AdProvider(String prov, String type, String pubid, long timeout) {
		this.prov = prov;
		this.type = type;
		this.pubid = pubid;
		this.timeout = timeout;
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(AppDescription.ADS_PROVIDER, prov);
		values.put(AppDescription.ADS_AD_TYPE, type);
		values.put(AppDescription.ADS_PUB_ID, pubid);
		values.put(AppDescription.ADS_PUB_TIMEOUT, timeout);
		return values;
	}
}
