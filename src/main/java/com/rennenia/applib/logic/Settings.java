package com.rennenia.applib.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rennenia.applib.activity.AlertActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.List;

/**
 * Library settings kept in shared preferences, alerts, background sound
 * and other small helpers used by the whole library.
 */
public class Settings {

	private static final String PREFS_NAME = "APPLIB_PREFS";

	private static final String AD_BLOCKED = "AD_BLOCKED";
	private static final String PREMIUM_VERSION = "PREMIUM_VERSION";
	private static final String PREMIUM_VERSION_PROMO = "PREMIUM_VERSION_PROMO";
	private static final String PURCHASES_RESTORED = "PURCHASES_RESTORED";
	private static final String ANALYTICS_ON = "ANALYTICS_ON";
	private static final String MUTE = "MUTE";
	private static final String RATE_ALERT_STATE = "RATE_ALERT_STATE";
	private static final String TRIGGER_ON_SUFFIX = "_ON";

	/** Broadcasts heard by the app's rate us receiver */
	private static final String RATE_US_RATED = "broadcast_rate_us_rated_clicked";
	private static final String RATE_US_LOW_RATE = "broadcast_rate_us_low_rate_clicked";
	private static final String RATE_US_CANCEL = "broadcast_rate_us_cancel_clicked";

	/** Type of the alert now on screen; offline and update play on action alerts are shown over it */
	private static byte alertType = AlertActivity.ALERT_TYPE_NO_ALERT;

	private static MediaPlayer player;
	private static int playerSoundId;
	private static int soundId;

	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static List<ApplicationInfo> getInstalledPackages(Context context, int flags) {
		return context.getPackageManager().getInstalledApplications(flags);
	}

	public static boolean isGooglePlayServicesAvailable(Context context) {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	// <--------------------- purchases --------------------------->

	/** Ads are hidden when ad block or one of the premium versions was bought */
	public static boolean isAdBlocked(Context context) {
		SharedPreferences p = getPrefs(context);
		return p.getBoolean(AD_BLOCKED, false) || p.getBoolean(PREMIUM_VERSION, false)
				|| p.getBoolean(PREMIUM_VERSION_PROMO, false);
	}

	public static void setAdBlocked(Context context, boolean blocked) {
		getPrefs(context).edit().putBoolean(AD_BLOCKED, blocked).apply();
	}

	public static boolean isPremiumVersion(Context context) {
		return getPrefs(context).getBoolean(PREMIUM_VERSION, false);
	}

	public static void setPremiumVersion(Context context, boolean premium) {
		getPrefs(context).edit().putBoolean(PREMIUM_VERSION, premium).apply();
	}

	public static boolean isPremiumVersionPromo(Context context) {
		return getPrefs(context).getBoolean(PREMIUM_VERSION_PROMO, false);
	}

	public static void setPremiumVersionPromo(Context context, boolean premium) {
		getPrefs(context).edit().putBoolean(PREMIUM_VERSION_PROMO, premium).apply();
	}

	public static boolean arePurchasesRestored(Context context) {
		return getPrefs(context).getBoolean(PURCHASES_RESTORED, false);
	}

	public static void setPurchasesRestored(Context context, boolean restored) {
		getPrefs(context).edit().putBoolean(PURCHASES_RESTORED, restored).apply();
	}

	// <--------------------- misc settings --------------------------->

	public static boolean isAnalyticsOn(Context context, boolean defValue) {
		return getPrefs(context).getBoolean(ANALYTICS_ON, defValue);
	}

	public static boolean isMute(Context context) {
		return getPrefs(context).getBoolean(MUTE, false);
	}

	/**
	 * Counts the calls of the named trigger
	 * @return true on every n-th call, false always once the trigger was turned off
	 */
	public static boolean countingTrigger(Context context, String name, int every) {
		SharedPreferences p = getPrefs(context);
		if (!p.getBoolean(name + TRIGGER_ON_SUFFIX, true)) {
			return false;
		}
		int count = p.getInt(name, 0) + 1;
		boolean fire = count >= every;
		p.edit().putInt(name, fire ? 0 : count).apply();
		return fire;
	}

	public static void setCountingTriggerOn(Context context, String name, boolean on) {
		getPrefs(context).edit().putBoolean(name + TRIGGER_ON_SUFFIX, on).apply();
	}

	/**
	 * Keeps the answer to the rate us alert (1: rated, 2: no, 0: later) and tells the app about it
	 */
	public static void setRateAlertState(Context context, int state) {
		getPrefs(context).edit().putInt(RATE_ALERT_STATE, state).apply();
		context.sendBroadcast(new Intent(state == 1 ? RATE_US_RATED : state == 2 ? RATE_US_LOW_RATE : RATE_US_CANCEL));
	}

	// <--------------------- background sound --------------------------->

	public static void setSoundId(int id) {
		soundId = id;
	}

	/** Plays the given raw resource in a loop, unless the sound is muted */
	public static void startSoundBGIfIsON(Context context, int id) {
		if (isMute(context) || id == 0) {
			return;
		}
		if (player != null && player.isPlaying() && playerSoundId == id) {
			return;
		}
		stopSoundBG();
		player = MediaPlayer.create(context.getApplicationContext(), id);
		if (player != null) {
			playerSoundId = id;
			player.setLooping(true);
			player.start();
		}
	}

	/** Plays the sound set by the last screen, if any */
	public static void startSoundBGifIsSet(Context context) {
		if (soundId != 0) {
			startSoundBGIfIsON(context, soundId);
		}
	}

	public static void stopSoundBG() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	// <--------------------- alerts --------------------------->

	public static void setAlertType(byte type) {
		alertType = type;
	}

	/** Opens the alert unless another one is on screen */
	private static void showAlert(Activity activity, Intent intent, byte type) {
		if (alertType != AlertActivity.ALERT_TYPE_NO_ALERT) {
			return;
		}
		alertType = type;
		activity.startActivity(intent.putExtra(AlertActivity.ALERT_TYPE, type));
	}

	/** Shown over any other alert */
	public static void showAlertOffline(Activity activity) {
		activity.startActivity(new Intent(activity, AlertActivity.class)
				.putExtra(AlertActivity.ALERT_TYPE, AlertActivity.ALERT_TYPE_OFFLINE));
	}

	/**
	 * Rate us alert: opens the market link (Google Play link when there is none), the screen stays open after it
	 */
	public static void rateUs(Activity activity, String appName, String marketLink, String googlePlayLink, String developerMail) {
		String link = marketLink == null || marketLink.length() == 0 ? googlePlayLink : marketLink;
		Intent intent = new Intent(activity, AlertActivity.class)
				.putExtra(AlertActivity.RATE_US_APP_LINK, link)
				.putExtra(AlertActivity.RATE_US_APP_ICON, activity.getApplicationInfo().icon)
				.putExtra(AlertActivity.FINISH_AFTER, false);
		showAlert(activity, intent, AlertActivity.ALERT_TYPE_RATE_US);
	}

	public static void removeAds(Activity activity) {
		showAlert(activity, new Intent(activity, AlertActivity.class), AlertActivity.ALERT_TYPE_REMOVE_ADS);
	}

	public static void shareAll(Activity activity, String appName, String googlePlayLink, String samsungAppsLink,
			String appStoreLink, String windowsPhoneLink) {
		Intent intent = new Intent(activity, AlertActivity.class)
				.putExtra(AlertActivity.SHARE_ALERT_APP_NAME, appName)
				.putExtra(AlertActivity.SHARE_ALERT_GOOGLE_PLAY_APP_LINK, googlePlayLink)
				.putExtra(AlertActivity.SHARE_ALERT_SAMSUNG_APPS_APP_LINK, samsungAppsLink)
				.putExtra(AlertActivity.SHARE_ALERT_APP_APPSTORE_LINK, appStoreLink)
				.putExtra(AlertActivity.SHARE_ALERT_WINDOWSPHONE_LINK, windowsPhoneLink);
		showAlert(activity, intent, AlertActivity.ALERT_TYPE_SHARE_STANDARD);
	}

	/**
	 * Asks to update Google Play services
	 * @param onAction true when the user's action needs them (shown over any other alert)
	 */
	public static void updatePlay(Activity activity, boolean onAction) {
		Intent intent = new Intent(activity, AlertActivity.class);
		if (onAction) {
			activity.startActivity(intent.putExtra(AlertActivity.ALERT_TYPE, AlertActivity.ALERT_TYPE_UPDATE_PLAY_ON_ACTION));
		} else {
			showAlert(activity, intent, AlertActivity.ALERT_TYPE_UPDATE_PLAY);
		}
	}
}
