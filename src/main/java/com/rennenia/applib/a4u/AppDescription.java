/*
 * Parses one app record (numeric id, package, version) and its per-language translations from
 * JSON, and builds the SQL and ContentValues for the SQLite tables whose schemas are declared
 * here. Static helpers convert between numeric app ids and the three-digit hex form used in app
 * list strings. An instance comes from myself or otherApp and gains translations through
 * addTranslations. The delete queries remove stored rows for the same app, and the ContentValues
 * give the rows to insert.
 */
package com.rennenia.applib.a4u;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applications descriptions.
 */
public class AppDescription {

	public static final String APP_TAG = "app";
	public static final String PACKAGE_TAG = "Package";
	public static final String VERSION_TAG = "Version";
	public static final String APP_FEATURES = "Feat";
	public static final String TRANSLATIONS_TAG = "trans";

	public static final String ADS_TAG = "ads";
	public static final String ADS_PROVIDER = "AdProvider";
	public static final String ADS_AD_TYPE = "AdType";
	public static final String ADS_PUB_ID = "PubId";
	public static final String ADS_PUB_TIMEOUT = "timeout";

	public static final String APP_ID_TAG = "AppId";

	public static final String LANGUAGE_TAG = "Lang";
	public static final String TITLE_TAG = "Title";
	public static final String DESCRIPTION_TAG = "Description";
	public static final String APPS_LIST_TAG = "AppList";

	public static final String APP_A4U_UPDATE_DELAY = "UpdateDelay";
	public static final String APP_AUTO_RECOM_TIMEOUT = "AutoRecomTimeout";

	public static final String APPS_TABLE_NAME = "Apps";
	public static final String ADS_TABLE_NAME = "Advertisments";
	public static final String TRANSLATIONS_TABLE_NAME = "Translations";

	/**
	 * Width of one id in an app list string: three hex digits.
	 */
	public static final int APP4U_ID_LENGTH = 3;

	public static final String CREATE_APPS_QUERRY = "CREATE TABLE " + APPS_TABLE_NAME
			+ " (AppId int," + PACKAGE_TAG + " TEXT," + VERSION_TAG + " TEXT);";

	public static final String DROP_APPS_TABLE = "DROP TABLE IF EXISTS "
			+ APPS_TABLE_NAME;

	public static final String CREATE_TRANSLATIONS_QUERRY = "CREATE TABLE "
			+ TRANSLATIONS_TABLE_NAME + " (" + APP_ID_TAG + " int,"
			+ LANGUAGE_TAG + " TEXT, " + TITLE_TAG + " TEXT, "
			+ DESCRIPTION_TAG + " TEXT, " + APPS_LIST_TAG + " TEXT);";

	public static final String DROP_TRANSLATIONS_TABLE = "DROP TABLE IF EXISTS "
			+ TRANSLATIONS_TABLE_NAME;

	public static final String CREATE_ADS_QUERRY = "CREATE TABLE "
			+ ADS_TABLE_NAME + " (" + ADS_PROVIDER + " TEXT, " + ADS_AD_TYPE
			+ " TEXT, " + ADS_PUB_ID + " TEXT," + ADS_PUB_TIMEOUT + " INT);";

	public static final String DROP_ADS_TABLE = "DROP TABLE IF EXISTS "
			+ ADS_TABLE_NAME;

	private int appID;
	private String packagename;
	private String version;
	private ArrayList<Translation> translations;

	/**
	 * Ends at "="; getDeleteTranslationsQuerry appends the quoted id values.
	 */
	private final String DELETE_TRANSLATIONS_QUERRY = "DELETE FROM "
			+ TRANSLATIONS_TABLE_NAME + " WHERE " + APP_ID_TAG + "=";

	/**
	 * Matches on either the id or the package, so a row sharing just one of them is removed too;
	 * id 7 and package p give DELETE FROM Apps WHERE AppId="7" OR Package="p";.
	 */
	private String DELETE_APP_QUERRY(int appID, String packagename) {
		StringBuilder builder = new StringBuilder();

		builder.append("DELETE FROM ");
		builder.append(AppDescription.APPS_TABLE_NAME);
		builder.append(" WHERE ");

		builder.append(AppDescription.APP_ID_TAG);
		builder.append("=\"");
		builder.append(appID);
		builder.append("\" OR ");

		builder.append(AppDescription.PACKAGE_TAG);
		builder.append("=\"");
		builder.append(packagename);
		builder.append("\";");

		return builder.toString();
	}

	/**
	 * All three keys are required; a missing or wrongly typed one throws JSONException.
	 */
	private AppDescription(JSONObject jo) throws JSONException {
		appID = jo.getInt(AppDescription.APP_ID_TAG);
		packagename = jo.getString(AppDescription.PACKAGE_TAG);
		version = jo.getString(AppDescription.VERSION_TAG);
	}

	/**
	 * Splits the string into three-character hex chunks, skips any equal to myID and returns the
	 * rest in order: "00a01f" with myID 10 parses 10 (skipped) and 31, giving {31}. Characters
	 * past the last full chunk are ignored. Null comes back when fewer than three characters are
	 * given or every id equals myID, and a non-hex chunk throws NumberFormatException.
	 */
	public static int[] getIDs(String appIDs, int myID) {
		int[] IDs = null;
		int adIDStart = 0;
		int adIDEnd = APP4U_ID_LENGTH;
		final int appsCount = appIDs.length() / APP4U_ID_LENGTH;
		ArrayList<Integer> appids = null;

		if (appsCount != 0) {
			appids = new ArrayList<Integer>();
			for (int i = 0; i < appsCount; i++) {
				int appID = Integer.parseInt(
						appIDs.substring(adIDStart, adIDEnd), 16);

				if (appID != myID) {
					appids.add(appID);
				}

				adIDStart += APP4U_ID_LENGTH;
				adIDEnd += APP4U_ID_LENGTH;
			}

			final int count = appids.size();
			if (count > 0) {
				IDs = new int[count];
				for (int i = 0; i < IDs.length; i++) {
					IDs[i] = appids.get(i);
				}
			}
		}

		return IDs;
	}

	/**
	 * Reads the first three characters as hex, so "01fxyz" gives 31; shorter strings give 0.
	 */
	public static int getID(String appID) {
		int appIdx = 0;
		if (appID.length() >= APP4U_ID_LENGTH) {
			appIdx = Integer
					.parseInt(appID.substring(0, APP4U_ID_LENGTH), 16);
		}

		return appIdx;
	}

	/**
	 * Left-pads the hex form to three digits, so 10 gives "00a" and 31 gives "01f"; values of
	 * 0x1000 or more keep all their digits.
	 */
	public static String getID(int appIDx) {
		StringBuilder builder = new StringBuilder();
		builder.append(Integer.toHexString(appIDx));
		if (builder.length() < APP4U_ID_LENGTH - 1) {
			builder.insert(0, "00");
		} else if (builder.length() < APP4U_ID_LENGTH) {
			builder.insert(0, '0');
		}

		return builder.toString();
	}

	public static int getIdFromPackage(Context context) {
		return A4UDatabase.getAppIdFromPackage(context);
	}

	public static AppDescription myself(JSONObject jo) throws JSONException {
		return new AppDescription(jo);
	}

	public static AppDescription otherApp(JSONObject jo) throws JSONException {
		return new AppDescription(jo);
	}

	/**
	 * Creates the list on first use. Missing fields throw JSONException, while an encoding failure
	 * is only logged and that translation is dropped.
	 */
	public void addTranslations(JSONObject jo) throws JSONException {
		if (translations == null) {
			translations = new ArrayList<Translation>();
		}

		try {
			Translation trans = new Translation(jo.getInt(APP_ID_TAG),
					jo.getString(LANGUAGE_TAG), jo.getString(TITLE_TAG),
					jo.getString(DESCRIPTION_TAG), jo.getString(APPS_LIST_TAG));
			translations.add(trans);
		} catch (UnsupportedEncodingException e) {
			Log.e("Translation",
					"Error encoding translation: " + e.getLocalizedMessage());
		}
	}

	public String getDeleteAppQuerry() {
		return DELETE_APP_QUERRY(appID, packagename);
	}

	public ContentValues getContentValues() {
		final ContentValues values = new ContentValues();
		values.put(APP_ID_TAG, appID);
		values.put(PACKAGE_TAG, packagename);
		values.put(VERSION_TAG, version);
		return values;
	}

	public String getDeleteTranslationsQuerry() {
		StringBuilder builder = new StringBuilder();
		builder.append(DELETE_TRANSLATIONS_QUERRY);
		builder.append("\"");
		builder.append(appID);
		builder.append("\"");
		builder.append(" OR ");

		builder.append(APP_ID_TAG);
		builder.append("=\"");
		// Also clears rows stored under the id plus 0x1000, so for id 5 the query ends AppId="5"
		// OR AppId="4101";.
		builder.append(appID + 0x1000);
		builder.append("\";");

		return builder.toString();
	}

	/**
	 * Returns null, not an empty array, when no translation was added.
	 */
	public ContentValues[] getTranslationcContentValues() {
		ContentValues[] values = null;

		if (translations != null && translations.size() > 0) {
			values = new ContentValues[translations.size()];
			for (int i = 0; i < translations.size(); i++) {
				values[i] = translations.get(i).getContentValues();
			}
		}

		return values;
	}

	public int getAppID() {
		return appID;
	}
}
