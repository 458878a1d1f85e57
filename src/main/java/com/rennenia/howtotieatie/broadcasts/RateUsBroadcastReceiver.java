/*
 * Turns the three rate-us broadcast actions into a preference write and a RateUsListener callback.
 * A cancel click only calls onCancel. Rated and low-rate clicks both store RATE_US_CANCELED as
 * false and then call OnHideRateUs. When no listener was given, only the preference write happens,
 * and any other action is ignored.
 */
package com.rennenia.howtotieatie.broadcasts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rennenia.applib.logic.Settings;
import com.rennenia.howtotieatie.MainActivity;
import com.rennenia.howtotieatie.listeners.RateUsListener;

public class RateUsBroadcastReceiver extends BroadcastReceiver {
    private final Activity activity;
    private final RateUsListener listener;

    public RateUsBroadcastReceiver(Activity activity, RateUsListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Builds a receiver with no listener, so broadcasts cause at most the preference write.
     */
    public RateUsBroadcastReceiver(Activity activity) {
        this.activity = activity;
        this.listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            switch (intent.getAction()) {
                case "broadcast_rate_us_cancel_clicked":
                    if (listener != null)
                        listener.onCancel();
                    break;

                case "broadcast_rate_us_rated_clicked":
                case "broadcast_rate_us_low_rate_clicked":
                    // Writing false keeps MainActivity's startup check from showing the rate-us
                    // button again.
                    Settings.getPrefs(activity).edit().putBoolean(MainActivity.RATE_US_CANCELED, false).apply();
                    if (listener != null)
                        listener.OnHideRateUs();
                    break;
            }
        }
    }
}
