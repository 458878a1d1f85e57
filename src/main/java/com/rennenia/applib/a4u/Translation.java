/*
 * Holds one language's title, description and app list for an app, and maps them to a Translations
 * row under the same column keys.
 */
package com.rennenia.applib.a4u;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;

public class Translation {
	int appId;
	String lang;
	String title;
	String descr;
	String applist;

	public Translation(int appId, String lang, String title, String descr,
			String applist) throws UnsupportedEncodingException {
		super();
		this.appId = appId;
		this.lang = lang;
		// Encodes with the platform default charset and decodes the bytes as UTF-8; the same is
		// done for descr.
		this.title = new String(title.getBytes(), "UTF-8");
		this.descr = new String(descr.getBytes(), "UTF-8");
		this.applist = applist;
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(AppDescription.APP_ID_TAG, appId);
		values.put(AppDescription.LANGUAGE_TAG, lang);
		values.put(AppDescription.TITLE_TAG, title);
		values.put(AppDescription.DESCRIPTION_TAG, descr);
		values.put(AppDescription.APPS_LIST_TAG, applist);
		return values;
	}
}
