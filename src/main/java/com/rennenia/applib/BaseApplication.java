package com.rennenia.applib;

import android.app.Application;

import com.rennenia.applib.utils.LocaleUtils;

/**
 * Application of apps using AppLib: applies the language chosen in the app.
 */
public class BaseApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		notifyLocaleChanged();
	}

	/** Called when the chosen language was changed; the screens reload themselves after it */
	public void notifyLocaleChanged() {
		LocaleUtils.loadLocale(this);
		LocaleUtils.updateConfig(this, getBaseContext().getResources().getConfiguration());
	}
}
