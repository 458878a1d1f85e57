// Stand-in for Google Play services' ConnectionResult: a status code; none carries a resolution here.
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;

	public static final int SERVICE_MISSING = 1;

	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;

	public static final int SERVICE_DISABLED = 3;

	public static final int SIGN_IN_FAILED = 17;

	private final int statusCode;

	public ConnectionResult(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getErrorCode() {
		return statusCode;
	}
}
