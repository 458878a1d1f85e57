// Stand-in for Google Mobile Ads' AdRequest: an empty request, and the error code a failed load reports.
package com.google.android.gms.ads;

public final class AdRequest {

	/** The ad request was fine, but no ad was returned. */
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
