// Stand-in for Google Play services' GooglePlayServicesUtil: there are no Play services on this host, so the
// answer is SERVICE_MISSING unless a test sets another with setServicesAvailability(...).
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private static int availability = ConnectionResult.SERVICE_MISSING;

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return availability;
	}

	/** Sets the answer isGooglePlayServicesAvailable gives from now on (a ConnectionResult code). */
	public static void setServicesAvailability(int result) {
		availability = result;
	}
}
