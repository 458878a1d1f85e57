package com.rennenia.howtotieatie.listeners;

/**
 * Answers to the rate us alert.
 */
public interface RateUsListener {

	/** The app was rated: the rate us button is not needed any more */
	void OnHideRateUs();

	/** Rating was put off */
	void onCancel();
}
