/*
 * Sends Google Analytics screen views and events through up to three lazily created trackers, each
 * cached by its TrackerName. The constructor reads the tracking IDs from string resources and
 * builds the version string that every tracker reports, so it must finish before any send call.
 * Screen views and generic events go to both the app tracker and the global tracker.
 * Recommendation events go only to the recom tracker. A single shared instance is held in a static
 * field and handed out by getInstance.
 */
package com.rennenia.applib.logic;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.rennenia.applib.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Application analytics tracker component. Sending screen and user's event action
 */
public class AppLibTracker {
    private String globalTrackerID;
    /**
     * Fixed tracking ID used only by RECOM_TRACKER; no resource can override it, unlike the other
     * two IDs.
     */
    private String recom_tracker_id = "UA-XXXXXXXX-X";

    private String appTrackingID;
    
    /**
     * Stays "unknown" if the package lookup in the constructor fails, so the reported version then
     * reads like "unknown.12".
     */
    private String appVersion = "unknown";
    private static final String TAG = "Analytics Tracker";
    private static final boolean debug = false;
	private Context mContext;
    /**
     * ECOMMERCE_TRACKER has no case in getTracker, so asking for it yields null.
     */
    public enum TrackerName {
            APP_TRACKER, // application tracker
            GLOBAL_TRACKER, // global tracker
            ECOMMERCE_TRACKER,
            RECOM_TRACKER
    }
    /**
     * Set by the first getInstance call; later calls ignore their context argument.
     */
    private static AppLibTracker INSTANCE;

    /**
     * Cache that getTracker fills; a key is added on the first request for that tracker and never
     * replaced.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	/**
	 * Looks up a string resource by name at runtime, not by generated id. An unknown name gives
	 * identifier 0, and getString(0) throws Resources.NotFoundException. That case returns "" and,
	 * if showErrorLog is set, logs a hint naming the missing resource.
	 */
	private String loadString(Context mContext, String resName, String resDesc,
			boolean showErrorLog) {
		String output;
		try {
			output = mContext.getString(mContext.getResources().getIdentifier(
					resName, "string", mContext.getPackageName()));
		} catch (Resources.NotFoundException e) {
			if (showErrorLog)
				logStringNotFound(resName, resDesc);
			output = "";
		}
		return output;
	}
    /**
     * Sends the raw parameter map as an event hit, first to the app tracker and then to the global
     * tracker; a tracker that is null is skipped.
     */
    public void send(Map <String,String> map) {
            // Get tracker.
    	Tracker app_tracker =  getTracker(TrackerName.APP_TRACKER );
    	Tracker global_tracker =  getTracker(TrackerName.GLOBAL_TRACKER );

        if(app_tracker != null)
        	app_tracker.send(new HitBuilders.EventBuilder().setAll(map).build());
        if(global_tracker!=null)
        	global_tracker.send(new HitBuilders.EventBuilder().setAll(map).build());
    }


    /**
     * Builds an event hit from category, action, label and value, and sends a separate copy to
     * each non-null tracker.
     */
    public void send(String category, String action, String label, long value) {
            // Get tracker.
    	Tracker app_tracker =  getTracker(TrackerName.APP_TRACKER );
    	Tracker global_tracker =  getTracker(TrackerName.GLOBAL_TRACKER );

        if(app_tracker != null)
        	app_tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value)
                      .build());
        if(global_tracker!=null)
        	global_tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value)
                      .build());
    }
    /**
     * Sends to the recom tracker only. The category is built from the number, so method 3 is
     * reported as category "Method 3".
     */
    public void sendRecom(int method, String action, String label, long value) {
    	// Get tracker.
    	Tracker recomm_tracker =  getTracker(TrackerName.RECOM_TRACKER);

        if(recomm_tracker!=null)
        	recomm_tracker.send(new HitBuilders.EventBuilder().setCategory("Method " + method).setAction(action).setLabel(label).setValue(value)
                      .build());
    }
    /**
     * Lazily creates the shared tracker with the first context passed in.
     */
    public static AppLibTracker getInstance(Context ctx){
    	if(INSTANCE == null) {
    		INSTANCE = new AppLibTracker(ctx);
    	}
    	return INSTANCE;
    }
    public AppLibTracker(Context ctx){
    	// The app ID is expected to exist, so a missing resource is logged as an error and leaves
    	// an empty ID.
    	appTrackingID =  loadString(ctx, "ga_trackingId",
                "analytics tracking identificator", true);
        globalTrackerID = loadString(ctx, "applib_global_tracker", "global tracker not overwriten - using default", false);
        // A missing override gives "" from loadString, which fails this length check. A
        // one-character value also fails it. Both fall back to the library's bundled
        // global_tracker string.
        if (globalTrackerID.length() < 2) {
            globalTrackerID = ctx.getString(R.string.global_tracker);
        }
    	// mContext is assigned only here, so getTracker's null check only matters if a null
    	// context was passed in.
    	this.mContext = ctx;
        try {
			appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
        }
		// Appends the library's integer version, e.g. versionName "1.4" and applib_version 12 give
		// "1.4.12".
		appVersion = appVersion+"."+mContext.getResources().getInteger(R.integer.applib_version);
    }
    public void activityStart(Activity activity) {
            // Reports the activity's simple class name, e.g. "MainActivity", as the screen name.
            sendScreen(activity.getClass().getSimpleName());
    }

    public void sendScreen(String activityName) {
            // Get tracker.
    	Tracker app_tracker = getTracker(TrackerName.APP_TRACKER);
    	Tracker global_tracker = getTracker(TrackerName.GLOBAL_TRACKER);

        // The screen name is set only for this one hit and then reset to null, so later event hits
        // on this tracker are not tied to the screen.
        if(app_tracker != null){
	        // Set screen name.
	        app_tracker.setScreenName(activityName);
	        // Send a screen view.
	        app_tracker.send(new HitBuilders.AppViewBuilder().build());
	
	        // Clear the screen name so the next hit does not belong to the same screen.
	        app_tracker.setScreenName(null);
        }

        if(global_tracker != null){
			// Set screen name.
			global_tracker.setScreenName(activityName);
			// Send a screen view.
			global_tracker.send(new HitBuilders.AppViewBuilder().build());
			global_tracker.setScreenName(null);
        }
    }

    
    public static void logStringNotFound(String resName, String resDesc) {

		// Produces, e.g., "analytics tracking identificator not found. Please add <string
		// name="ga_trackingId">…", logged at error level.
		logError(resDesc
				+ " not found. Please add <string name=\""
				+ resName
				+ "\">YOUR VALUE<string> into \"analytics.xml\" in your resources or override method");
	}
	public static void logError(String message) {
        Log.e(TAG, "AppLib Error: " + message);
    }
    /**
     * Gets the {@link Tracker} of the given kind, creating it if
     * necessary.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
    	// Synchronized so that concurrent first calls cannot create two trackers for the same
    	// name.
    	if(mContext==null)
    		return null;
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);
            Tracker t = null;
            switch (trackerId) {
            case APP_TRACKER:
                    
                    // The app and global trackers turn on advertising-ID collection; the recom
                    // tracker does not.
                    t = analytics.newTracker(appTrackingID);
                    t.setAppVersion(appVersion);
		    t.enableAdvertisingIdCollection(true);
                    
                    break;
            case GLOBAL_TRACKER:
                    t = analytics.newTracker(globalTrackerID);
                    t.setAppVersion(appVersion);
		    t.enableAdvertisingIdCollection(true);
                    break;
            case RECOM_TRACKER:
                    
            		t = analytics.newTracker(recom_tracker_id);
                    t.setAppVersion(appVersion);
                    break;
            // Any name without a case, ECOMMERCE_TRACKER here, leaves t null. That null is still
            // cached, so later calls return null without retrying.
            default:
                    break;

            }
            
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

}
