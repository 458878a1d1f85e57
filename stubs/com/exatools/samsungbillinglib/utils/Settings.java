// Stand-in for exatools samsungbillinglib's Settings: keeps the ad-block flag in the library's SharedPreferences
// ("samsungbillinglib", key "adblock").
package com.exatools.samsungbillinglib.utils;

import android.content.Context;

public class Settings {

	public static void setAdBlocked(Context context, boolean adBlocked) {
		context.getSharedPreferences("samsungbillinglib", Context.MODE_PRIVATE).edit().putBoolean("adblock", adBlocked).apply();
	}
}
