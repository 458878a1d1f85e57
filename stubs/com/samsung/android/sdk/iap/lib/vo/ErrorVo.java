// Stand-in for Samsung IAP (com.samsung) ErrorVo: a result code (0 means no error) and its text.
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {

	private final int errorCode;

	private final String errorString;

	public ErrorVo(int errorCode, String errorString) {
		this.errorCode = errorCode;
		this.errorString = errorString;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorString() {
		return errorString;
	}
}
