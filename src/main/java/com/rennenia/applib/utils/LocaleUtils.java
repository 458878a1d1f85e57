package com.rennenia.applib.utils;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.ContextThemeWrapper;

import com.rennenia.applib.logic.Settings;

import java.util.Locale;

/**
 * Applies the language chosen in the app instead of the device's one.
 * The choice is kept in the library prefs under {@link #LOCALE_PREF}
 * as "lang" or "lang_COUNTRY"; empty means the device's language.
 */
public class LocaleUtils {

	public static final String LOCALE_PREF = "APPLIB_LOCALE";

	private static Locale sLocale;

	/** Reads the chosen language */
	public static void loadLocale(Context context) {
		String chosen = Settings.getPrefs(context).getString(LOCALE_PREF, "");
		if (chosen.length() == 0) {
			// back to the device's language
			sLocale = sLocale == null ? null : Resources.getSystem().getConfiguration().locale;
		} else {
			String[] parts = chosen.split("_");
			sLocale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
		}
		if (sLocale != null) {
			Locale.setDefault(sLocale);
		}
	}

	/** Called from the activity constructor, before its resources are made */
	public static void updateConfig(ContextThemeWrapper wrapper) {
		if (sLocale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Configuration configuration = new Configuration();
			configuration.setLocale(sLocale);
			wrapper.applyOverrideConfiguration(configuration);
		}
	}

	/** Applies the chosen language to the application's resources */
	@SuppressWarnings("deprecation")
	public static void updateConfig(Application app, Configuration configuration) {
		if (sLocale != null) {
			Configuration config = new Configuration(configuration);
			config.locale = sLocale;
			Resources res = app.getBaseContext().getResources();
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
	}
}
