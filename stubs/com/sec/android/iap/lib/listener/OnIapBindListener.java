// Stand-in for Samsung IAP (com.sec) OnIapBindListener: hears that binding to the IAP service finished.
package com.sec.android.iap.lib.listener;

public interface OnIapBindListener {
	void onBindIapFinished(int result);
}
