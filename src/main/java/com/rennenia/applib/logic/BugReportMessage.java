/*
 * Collects a bug report as six form parameters: package name, composed version string, device
 * name, SDK level, user message and user e-mail. Progress and any exception are written to the
 * debug log. Private helpers supply each value.
 */
package com.rennenia.applib.logic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.rennenia.applib.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BugReportMessage {

	private static final String TAG = "BUG_REPORT";	
	/**
	 * Initial capacity of the parameter list, matching the six entries added in sendReport.
	 */
	private static final int PARAMS_CNT = 6;	
	private static final String APP_ID_TAG = "appID";
	private static final String APP_VERSION_TAG = "appV";
	private static final String DEVICE_TAG = "dev";
	private static final String ANDROID_VERSION_TAG = "andV";
	private static final String USER_MAIL_TAG = "mail";
	private static final String USER_MSG_TAG = "msg";

	/**
	 * Returns true unless building a parameter throws. In that case the exception text is logged
	 * and false is returned.
	 */
	public static boolean sendReport(Context c, String msg, String mail) {
		boolean ret = true;
		try {
			Log.d(TAG, "starting report");
			ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>(PARAMS_CNT);
			
			
			// Each add uses an index equal to the current list size, so the entries are appended
			// in this fixed order, 0 to 5.
			postData.add(0,new BasicNameValuePair(APP_ID_TAG,getAppID(c)));
			postData.add(1,new BasicNameValuePair(APP_VERSION_TAG,getAppVersion(c)));
			postData.add(2,new BasicNameValuePair(DEVICE_TAG,getDeviceName()));
			postData.add(3,new BasicNameValuePair(ANDROID_VERSION_TAG,""+ Build.VERSION.SDK_INT));
			postData.add(4,new BasicNameValuePair(USER_MSG_TAG,msg));
			postData.add(5,new BasicNameValuePair(USER_MAIL_TAG,mail));
			
			Log.d(TAG, "sending post");
		} catch (Exception e) {
			Log.d(TAG,e.toString());
			ret = false;
		}
		return ret;
	}
	private static String getAppID(Context c){
		return c.getPackageName();
	}
	
	/**
	 * Joins versionName, versionCode and the library version with underscores, e.g. "1.4_17_12".
	 * Falls back to "-1" if the package is not found.
	 */
	private static String getAppVersion(Context c) {
		String version = "-1";
		try {

            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            version = pInfo.versionName+"_"+pInfo.versionCode+"_"+c.getResources().getInteger(R.integer.applib_version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

	private static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The check is case-sensitive. Manufacturer "samsung" with model "samsung SM-X" gives
		// "Samsung SM-X". With model "SM-X" the result is "Samsung SM-X", built from both values.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Returns "" for null or empty input. Only the first character is upper-cased, and only when
	 * it is not already upper case.
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
}
