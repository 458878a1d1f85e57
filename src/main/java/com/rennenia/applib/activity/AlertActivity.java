/*
 * Shows one of several modal alerts (rate prompt, thank-you, remove-ads offer, Play services
 * update, offline notice, two share pickers and a recommended-apps list), chosen by the TYPE byte
 * extra that onCreate passes to initAlert. Every kind fills the same shell layout (title icon,
 * title label, close button, two extra labels, content area) and then inflates or adds its own
 * content view. Many buttons report the user's choice to the host app through broadcasts before
 * the alert finishes itself. The stop_sound flag is shared by all kinds: buttons clear it when
 * background sound should keep playing after this screen goes away, and the lifecycle callbacks
 * stop the sound only while it is set. For the recommended-apps kind, AsyncAppsLoader picks app
 * IDs off the main thread and posts each entry to AsyncAppsAdapter through AddAppRunnable;
 * onPostExecute then removes the trailing progress row and logs each shown app through tracker and
 * report.
 */
package com.rennenia.applib.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.A4UInstallVerifier;
import com.rennenia.applib.a4u.App4You;
import com.rennenia.applib.a4u.AppDescription;
import com.rennenia.applib.billing.BillingHelper;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.Settings;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AlertActivity extends Activity{

    /**
     * Intent extra key holding one of the ALERT_TYPE_* byte codes; onCreate reads it and initAlert
     * dispatches on it.
     */
    public static final String ALERT_TYPE = "TYPE";

    public static final byte ALERT_TYPE_FREE_APPS_ASYNC = 10;
    public static final byte ALERT_TYPE_THANKS_FOR_RATING = 9;
    public static final byte ALERT_TYPE_OFFLINE = 8;
    public static final byte ALERT_TYPE_SHARE_CUSTOM = 7;
    public static final byte ALERT_TYPE_SHARE_STANDARD = 6;
    public static final byte ALERT_TYPE_UPDATE_PLAY_ON_ACTION = 5;
    public static final byte ALERT_TYPE_UPDATE_PLAY = 4;
    /**
     * Passed to Settings.setAlertType to clear the pending alert, in onDestroy and after a buy
     * click; initAlert has no case for it, so launching with this code finishes at once.
     */
    public static final byte ALERT_TYPE_NO_ALERT = 127;
    public static final byte ALERT_TYPE_RATE_US = 0;
    public static final byte ALERT_TYPE_REMOVE_ADS = 1;


    /**
     * Extra keys for the rate-us kind: an icon resource id (-1 when absent hides the icon), the
     * link opened by the rate button, and whether declining should also ask the host to finish.
     * FINISH_AFTER is also read by the thanks kind.
     */
    public static String RATE_US_APP_ICON = "rate_us_app_icon";
    public static String RATE_US_APP_LINK = "rate_us_app_link";
    public static String FINISH_AFTER = "finish_after";


    /**
     * Actions broadcast to the host: FINISH_ACTIVITY when finish_after is set, RATE_US_CLICKED on
     * rate or no, BUY_ADBLOCK on buy, FOCUS_LOST when focus goes while stop_sound is set,
     * SHARE_APP_SELECTED before a share target starts.
     */
    public static final String FINISH_ACTIVITY = "com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST";
    public static final String RATE_US_CLICKED = "RATE_US_CLICKED";
    public static final String BUY_ADBLOCK = "com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK";
    public static final String FOCUS_LOST = "you_should_stop_sound";
    public static final String SHARE_APP_SELECTED = "SHARE_SELECTED";

    /**
     * Alert kind read in onCreate; the key and lifecycle handlers check it to decide on analytics
     * and on resetting Settings' alert type.
     */
    private byte type;
    /**
     * True means leaving this screen stops background sound. onCreate sets it; buttons that hand
     * over to another screen or should keep the host's sound playing clear it before finishing.
     */
    private boolean stop_sound;
    /**
     * Copy of the FINISH_AFTER extra for the rate-us and thanks kinds, true when the extra is
     * absent.
     */
    private boolean fininsh_after;

    /**
     * Content area that the two share kinds add their ListView to.
     */
    private RelativeLayout contentLayout;

    //Tags for alert initialization
    public static final String SHARE_ALERT_TITLE = "share_title";
    /**
     * Extra keys for the standard share kind; initShare reads the app name and the four store
     * links from them.
     */
    public static final String SHARE_ALERT_APP_NAME = "share_app_name";
    public static final String SHARE_ALERT_GOOGLE_PLAY_APP_LINK = "share_google_app_link";
    public static final String SHARE_ALERT_SAMSUNG_APPS_APP_LINK = "share_samsung_app_link";
    public static final String SHARE_ALERT_APP_APPSTORE_LINK = "share_appstore_app_link";
    public static final String SHARE_ALERT_WINDOWSPHONE_LINK = "share_windowsphone_link";
    /**
     * Extra keys for the custom share kind; initShareCustom reads the message, mail title and mail
     * message keys into texts.
     */
    public static final String SHARE_DEF_TITLE = "def_title";
    public static final String SHARE_DEF_MESSAGE = "def_msg";
    public static final String SHARE_GMAIL_TITLE = "mail_title";
    public static final String SHARE_GMAIL_MESSAGE = "mail_msg";

    /**
     * Broadcast when the recommended-apps alert is closed with its X button.
     */
    public static final String A4U_CLOSING = "com.rennenia.applib.activity.AlertActivity.A4UCLOSING";

    /**
     * Extra keys for the bundled fallback list and the store type of the recommended-apps kind.
     */
    public static final String FREE_APPS_DESCR = "free_apps_descr";
    public static final String FREE_APPS_LINKS = "free_apps_links";
    public static final String FREE_APPS_ICONS = "free_apps_icns";
    public static final String FREE_APPS_NAMES = "free_apps_titls";
    public static final String FREE_APPS4U_ID = "free_apps4u_id";
    public static final String FREE_APPS_APP_TYPE = "free_apps_app_type";

    /**
     * Parallel arrays from the extras: entry i of each describes the same fallback app, so every
     * array must be at least as long as free_apps_titls.
     */
    private String[] free_apps_titls;
    private String[] free_apps_descr;
    private String[] free_apps_links;
    private int[] free_apps_icns;
    /**
     * This app's own ID from AppDescription, handed to the loader for list lookups.
     */
    private int apps4you_appID;


    /**
     * Defaults that initShare overwrites from the extras; each link becomes the "nolink" sentinel
     * when its extra is missing.
     */
    private String app_name = "App by Sample Studio";
    private String app_google_link = "https://play.google.com/store/apps/developer?id=Sample+Studio";
    private String app_samsung_link = "";
    private String app_windowsphone_link = "";
    private String app_appstore_link = "";

    /**
     * Custom share texts by index: 0 is the empty subject fallback, 1 the default message, 2 the
     * mail subject, 3 the mail body.
     */
    private String[] texts;
    private String title;
    /**
     * Analytics category and actions sent through tracker for the recommended-apps alert.
     */
    private final String ANALITICS_A4U_CATHEGORY = "Apps4You";
    private final String ANALITICS_A4U_CLICK_OTHER_ACTION = "click_other";
    private final String ANALITICS_A4U_CLICK_APP_OFFLINE_ACTION = "click_app_offline";
    private final String ANALITICS_A4U_CLICK_APP_ONLINE_ACTION = "click_app_online";
    private final String ANALITICS_A4U_DISPLAY_ACTION = "display";
    /**
     * Stays null unless analytics are on at onStart; every send is guarded by a null check.
     */
    private AppLibTracker tracker;
    /**
     * Store type from the extras; decides the other-apps link target and is passed to
     * A4UDatabase.getApp.
     */
    private byte free_apps_app_type = 0;
    /**
     * Whether the user left by an explicit action (back, power, X, an item or the other-apps
     * link); onResume clears it and onStop logs a home press only while it is still false.
     */
    private boolean keyClicked;
    /**
     * Filled once by getPrefs.
     */
    private SharedPreferences prefs;
    /**
     * Bit mask tested against the Feat preference in isAutoRecomEnabled.
     */
    private int FEATURE_AUTO_RECOM_ID = 1;
    /**
     * -5 marks that the APPSFORYOUMETHOD preference has not been read yet; getRecomMethod replaces
     * it on first use.
     */
    private int recomendation_method = -5;
    /**
     * Written by the loader's worker: true when IDs came from the auto-recommendation list, false
     * after the database fallback; report uses it to pick the method code.
     */
    private boolean data_from_auto_recom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applib_alert_activity);
		// Bundle.getByte returns 0 when TYPE is missing, which is ALERT_TYPE_RATE_US; the intent
		// must carry some extras or getExtras() returns null here.
		type = getIntent().getExtras().getByte(ALERT_TYPE);
		// Default for every kind: leaving stops background sound unless a button clears the flag
		// first.
		stop_sound = true;

		initAlert(type);
        
	}

	
	@Override
	protected void onStart() {
		super.onStart();
        // With analytics off, tracker stays null, which silences every tracker call in this class.
        if(Settings.isAnalyticsOn(this,true)) tracker = AppLibTracker.getInstance(this);
	}


    @Override
	protected void onPause() {
		Log.i("Parrent", "onPause");
		// Stops the sound only when no button has marked this exit as a hand-over.
		if(stop_sound)Settings.stopSoundBG();
		super.onPause();
	}


    @Override
    protected void onStop(){
        if(stop_sound) Settings.stopSoundBG();
        // A stop with no tracked key or click before it is counted as leaving by the home button.
        if(type == ALERT_TYPE_FREE_APPS_ASYNC && !keyClicked && tracker != null){
            tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_OTHER_ACTION, "button home", 1L);
        }
        super.onStop();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(type == ALERT_TYPE_FREE_APPS_ASYNC){
            // The power press is logged and marked so onStop does not also count it as home.
            if(keyCode == KeyEvent.KEYCODE_POWER){
                if(tracker != null) tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_OTHER_ACTION, "button power", 1L);
                keyClicked = true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
	protected void onDestroy() {
		Log.i("Parrent", "onDestroy");

        // The offline and forced-update kinds leave Settings' alert type as it is; every other
        // kind clears it to NO_ALERT when destroyed.
        if(type != ALERT_TYPE_OFFLINE && type != ALERT_TYPE_UPDATE_PLAY_ON_ACTION) Settings.setAlertType(ALERT_TYPE_NO_ALERT);
		if(stop_sound)Settings.stopSoundBG();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
        // Cleared on each return so onStop's home-press check applies to the next exit.
        keyClicked = false;
        if(!Settings.isMute(this)){
            Settings.startSoundBGifIsSet(this);
        }
		super.onResume();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The broadcast lets the host react to lost focus too; nothing is sent once a button has
		// cleared stop_sound.
		if(!hasFocus && stop_sound){
			Settings.stopSoundBG();
			sendBroadcast(new Intent(FOCUS_LOST));
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	
	@Override
	public void onBackPressed() {
        // keyClicked is set only when a tracker exists, which is also the only case in which
        // onStop would log home.
        if(type == ALERT_TYPE_FREE_APPS_ASYNC && tracker != null){
            keyClicked = true;
            tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_OTHER_ACTION, "button back", 1L);

        }
		// Back keeps background sound running and closes the alert without any broadcast.
		stop_sound = false;
		finish();
	}
	
	private void initAlert(byte alert_type){
		// Each case fills the shared layout for its kind; unknown codes, NO_ALERT among them,
		// finish immediately.
		switch(alert_type){
			
		case ALERT_TYPE_REMOVE_ADS:
			initRemoveAds();
			break;
			
		case ALERT_TYPE_RATE_US:
			initRateUs();
			break;

		case ALERT_TYPE_UPDATE_PLAY:
			initUpdatePlay(false);
			break;
			
		case ALERT_TYPE_UPDATE_PLAY_ON_ACTION:
			initUpdatePlay(true);
			break;

		case ALERT_TYPE_SHARE_STANDARD:
			initShare();
			break;

		case ALERT_TYPE_SHARE_CUSTOM:
			initShareCustom();
			break;
			
		case ALERT_TYPE_OFFLINE:
			initOffline();
			break;

		case ALERT_TYPE_THANKS_FOR_RATING:
			thanksForRating();
			break;
			
		case ALERT_TYPE_FREE_APPS_ASYNC:
			initAsyncFreeApps();
			break;
		
		default:
			finish();
			break;
		}
	}

	
	/**
	 * Alert with information, that we are offline
	 */
	private void initOffline(){
		// Both extra labels are hidden; this kind shows only the title, close button and offline
		// content.
		findViewById(R.id.alert_applib_exa_label).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		
		//icon title
		findViewById(R.id.alert_applib_title_icon).setVisibility(View.GONE);

		//setting listeners for close button
		findViewById(R.id.applib_alert_close_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				stop_sound = false;
				finish();
			}
		});

		//setting alert title
		((TextView)findViewById(R.id.alert_applib_title_label)).setText(R.string.applib_alert_offline_title);
		RelativeLayout alert = (RelativeLayout)findViewById(R.id.applib_alert_content);
		// Inflated with attachToRoot true, so content is the parent layout itself and the buttons
		// are found through it.
		View content = getLayoutInflater().inflate(R.layout.applib_content_you_are_offline, alert, true);

		content.findViewById(R.id.applib_alert_offline_positive_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A missing wireless settings screen is ignored and the alert still closes;
				// stop_sound stays set, so sound stops on this path.
				try{
					startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 0);
				}catch(ActivityNotFoundException exc){

				}
				finish();
			}
		});

		// Negative closes without stopping background sound.
		content.findViewById(R.id.applib_alert_offline_negative_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				stop_sound = false;
				finish();
			}
		});
	}
	
	/**
	 * Alert asking to update Google Play services
	 */
	private void initUpdatePlay(boolean isOnAction) {
		
		((ImageView)findViewById(R.id.alert_applib_title_icon)).setImageResource(R.drawable.google_play_logo);
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		
		// isOnAction selects the firmer message for ALERT_TYPE_UPDATE_PLAY_ON_ACTION and the soft
		// one for ALERT_TYPE_UPDATE_PLAY.
		CharSequence text;
		if(isOnAction){
			text = getString(R.string.applib_alert_update_google_play);
		}else{
			text = getString(R.string.applib_alert_update_google_play_soft);
		}
		
		//hiding alert title
		findViewById(R.id.alert_applib_title_label).setVisibility(View.INVISIBLE);

		// No close button: the user has to pick one of the three buttons below.
		findViewById(R.id.applib_alert_close_button).setVisibility(View.INVISIBLE);
		RelativeLayout alert = (RelativeLayout)findViewById(R.id.applib_alert_content);
		// Reuses the rate-us content; its three buttons are relabelled below as positive, neutral
		// and negative.
		View content = getLayoutInflater().inflate(R.layout.applib_content_rate_us, alert, true);
		final Uri link = Uri.parse("market://details?id=com.google.android.gms");
		
		//setting listeners for content
		((TextView) content.findViewById(R.id.applib_rateus_message)).setText(text);
		
		Button b = (Button) content.findViewById(R.id.applib_rateus_button);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Offline, the offline alert is shown and this one stays open so the user can try
				// again.
				if(Settings.isOnline(AlertActivity.this)){
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(link);
					startActivity(intent);
					finish();
				}else{
					Settings.showAlertOffline(AlertActivity.this);
				}
			}
		});
		b.setText(R.string.applib_positive_button);
		
		b = (Button) content.findViewById(R.id.applib_rateus_later);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				stop_sound = false;
				finish();
			}
		});
		b.setText(R.string.applib_neutral_button);
		
		b = (Button) content.findViewById(R.id.applib_rateus_no);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Negative turns off the Settings counting trigger named by
				// BillingHelper.BILLING_NOT_SUPPORTED_TRIGGER before closing with sound left
				// playing.
				Settings.setCountingTriggerOn(AlertActivity.this, BillingHelper.BILLING_NOT_SUPPORTED_TRIGGER, false);
				stop_sound = false;
				finish();
			}
		});
		b.setText(R.string.applib_negative_button);
	}

	/**
	 * Alert with rate us information
	 */
	private void initRateUs(){
		// -1 is the not-given default and hides the title icon.
		int icon_id = getIntent().getExtras().getInt(RATE_US_APP_ICON, -1);
		// Defaults to true, so declining also broadcasts FINISH_ACTIVITY unless the caller passes
		// false.
		fininsh_after = getIntent().getBooleanExtra(FINISH_AFTER, true);
		// Only the rate button uses this link.
		final String link = getIntent().getExtras().getString(RATE_US_APP_LINK);
		if(icon_id != -1){
			((ImageView)findViewById(R.id.alert_applib_title_icon)).setImageResource(icon_id);
		}else
			findViewById(R.id.alert_applib_title_icon).setVisibility(View.GONE);

		findViewById(R.id.alert_applib_exa_label).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);

		//setting alert title text
		((TextView)findViewById(R.id.alert_applib_title_label)).setText(R.string.applib_rate_us_title);

		//hiding close button
		findViewById(R.id.applib_alert_close_button).setVisibility(View.INVISIBLE);
		RelativeLayout alert = (RelativeLayout)findViewById(R.id.applib_alert_content);

		View content = getLayoutInflater().inflate(R.layout.applib_content_rate_us, alert, true);
		
		//setting listeners for content
		content.findViewById(R.id.applib_rateus_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Rate: state 1, RATE_US_CLICKED, then the link opens; stop_sound stays set, so
				// sound stops as the store takes over. Offline shows the offline alert and keeps
				// this one open.
				if(Settings.isOnline(AlertActivity.this)){
					Settings.setRateAlertState(AlertActivity.this, 1);
					sendBroadcast(new Intent(RATE_US_CLICKED));
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(link));
					startActivity(intent);
					finish();
				}else{
					Settings.showAlertOffline(AlertActivity.this);
				}
			}
		});
		
		content.findViewById(R.id.applib_rateus_later).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Later: state 0; with finish_after true the host is asked to finish and sound
				// stops, with false neither happens.
				Settings.setRateAlertState(AlertActivity.this, 0);
				if(fininsh_after) sendBroadcast(new Intent(FINISH_ACTIVITY));
				stop_sound = fininsh_after;
				finish();
			}
		});
		
		content.findViewById(R.id.applib_rateus_no).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// No: state 2 and RATE_US_CLICKED, then this alert replaces itself with the thanks
				// alert and forwards finish_after; stop_sound is cleared so sound keeps playing
				// across the switch.
				if(Settings.isOnline(AlertActivity.this)){
					Settings.setRateAlertState(AlertActivity.this, 2);
					sendBroadcast(new Intent(RATE_US_CLICKED));
					stop_sound = false;
					startActivity(new Intent(AlertActivity.this,AlertActivity.class).putExtra(
                            ALERT_TYPE, ALERT_TYPE_THANKS_FOR_RATING).putExtra(FINISH_AFTER, fininsh_after));
					finish();
				}else{
					Settings.showAlertOffline(AlertActivity.this);
				}
			}
		});
	}
	
	private void thanksForRating(){
		// Unlike the other kinds, the first extra label is made visible here.
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_exa_label).setVisibility(View.VISIBLE);

        findViewById(R.id.alert_applib_title_icon).setVisibility(View.GONE);
        findViewById(R.id.applib_alert_close_button).setVisibility(View.GONE);
		// Forwarded by the rate-us no button; true when absent.
		fininsh_after = getIntent().getBooleanExtra(FINISH_AFTER, true);
		((TextView)findViewById(R.id.alert_applib_title_label)).setText(R.string.applib_rate_us_thanks);
		
		
		RelativeLayout alert = (RelativeLayout)findViewById(R.id.applib_alert_content);
		// Reuses the offline content, replacing its message and text colour.
		View content = getLayoutInflater().inflate(R.layout.applib_content_you_are_offline, alert, true);
		TextView t = (TextView)content.findViewById(R.id.applib_alert_offline_message);
		t.setText(R.string.applib_rate_us_thanks_msg);
		t.setTextColor(Color.rgb(128, 12, 137));
		
		// Both buttons follow the rate-us later rule: with finish_after true, FINISH_ACTIVITY is
		// sent and sound stops; with false, neither.
		content.findViewById(R.id.applib_alert_offline_negative_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(fininsh_after) sendBroadcast(new Intent(FINISH_ACTIVITY));
                stop_sound = fininsh_after;

                finish();
            }
        });
		
		content.findViewById(R.id.applib_alert_offline_positive_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The positive button first opens a fixed feedback form in the browser, then
				// closes like the negative one.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/a/sample-studio.example/spreadsheet/viewform?usp=drive_web&formkey=FORM_KEY_PLACEHOLDER#gid=0"));
				startActivity(browserIntent);
				if(fininsh_after) sendBroadcast(new Intent(FINISH_ACTIVITY));
				stop_sound = fininsh_after;
				finish();
			}
		});
	}
	
	/**
	 * Alert with information and buy button
	 */
	private void initRemoveAds() {
		// Both extra labels are hidden; the close button keeps its place and closes with sound
		// left playing.
		findViewById(R.id.alert_applib_exa_label).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		//setting listeners for close button
		findViewById(R.id.applib_alert_close_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				stop_sound = false;
				finish();
			}
		});
		
		((ImageView)findViewById(R.id.alert_applib_title_icon)).setImageResource(R.drawable.no_ads);
		((TextView)findViewById(R.id.alert_applib_title_label)).setText(R.string.applib_remove_ads_title);
		
		RelativeLayout alert = (RelativeLayout)findViewById(R.id.applib_alert_content);
		View content = getLayoutInflater().inflate(R.layout.applib_content_remove_ads, alert, true);
		content.findViewById(R.id.alert_buy_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// stop_sound is cleared before the online check, so sound keeps playing both after
				// a buy and when the offline alert takes over.
				stop_sound = false;
				if(Settings.isOnline(AlertActivity.this)){
					// Clears the pending alert type, then broadcasts BUY_ADBLOCK for the host to
					// handle.
					Settings.setAlertType(ALERT_TYPE_NO_ALERT);
					sendBroadcast(new Intent(BUY_ADBLOCK));
					finish();
				}else{
					Settings.showAlertOffline(AlertActivity.this);
				}
				
			}
		});
	}

    private void initAsyncFreeApps(){
        Log.d("OnBackTest","onBackPresed - a4u - activity - step start layout");
        // Bundled fallback entries from the extras; any of these arrays may be null, and the
        // loader checks them before use.
        Bundle e = getIntent().getExtras();
        free_apps_icns = e.getIntArray(FREE_APPS_ICONS);
        free_apps_titls = e.getStringArray(FREE_APPS_NAMES);
        free_apps_descr = e.getStringArray(FREE_APPS_DESCR);
        free_apps_links = e.getStringArray(FREE_APPS_LINKS);
        // This app's own ID, used by the loader to fetch and filter the list for this app.
        apps4you_appID = AppDescription.getIdFromPackage(this);
        free_apps_app_type = e.getByte(FREE_APPS_APP_TYPE);

        // The close button is shown for this kind; the second extra label stays visible and serves
        // as the other-apps link.
        findViewById(R.id.applib_alert_close_button).setVisibility(View.VISIBLE);
        findViewById(R.id.alert_applib_exa_label).setVisibility(View.INVISIBLE);

        //icon title
        findViewById(R.id.alert_applib_title_icon).setVisibility(View.GONE);

        //setting alert title
        ((TextView)findViewById(R.id.alert_applib_title_label)).setText(R.string.applib_alert_free_apps_title);
        RelativeLayout alert = (RelativeLayout)findViewById(R.id.applib_alert_content);
        getLayoutInflater().inflate(R.layout.applib_content_free_apps, alert, true);
        // The adapter starts with a single progress row; the loader inserts entries ahead of it.
        AsyncAppsAdapter listAdapter = new AsyncAppsAdapter();
        //loader for asynchronous loading of apps
        AsyncAppsLoader loader = new AsyncAppsLoader(listAdapter, apps4you_appID);
        ListView content_list = (ListView)findViewById(R.id.applib_free_apps_list_view);
        content_list.setAdapter(listAdapter);

        findViewById(R.id.alert_applib_exa_label2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Online, the click marks an explicit exit and opens the seller page for
                // APP_TYPE_SAMSUNG or a publisher search in the market otherwise; the alert itself
                // stays open.
                if(Settings.isOnline(AlertActivity.this)){
                    keyClicked = true;
                    if(tracker != null) tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_OTHER_ACTION, "OtherApps", 1L);
                    if(free_apps_app_type == AppLibConfig.APP_TYPE_SAMSUNG){
                        final Intent webBrowserIntentSA = new Intent();
                        webBrowserIntentSA.setData(Uri.parse("samsungapps://SellerDetail/SELLER_ID_PLACEHOLDER"));
                        webBrowserIntentSA.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(webBrowserIntentSA);
                    }else{
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://search?q=pub:Sample+Studio"));
                        startActivity(intent);

                    }
                }else{
                    Settings.showAlertOffline(AlertActivity.this);
                }
            }
        });

        // X logs the click, marks an explicit exit and tells the host through A4U_CLOSING;
        // stop_sound stays set, so sound stops.
        findViewById(R.id.applib_alert_close_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(tracker != null) tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_OTHER_ACTION, "button \"X\"", 1L);
                keyClicked = true;
                sendBroadcast(new Intent(A4U_CLOSING));
                finish();
            }
        });

        Log.d("OnBackTest","onBackPresed - a4u - activity - layout done");
        Log.d("OnBackTest","onBackPresed - a4u - activity - start async loading");
        // Started last, after the adapter is attached to the list, so entries appear as the loader
        // posts them.
        loader.execute();



    }
	
	private void initShare(){
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		findViewById(R.id.applib_alert_close_button).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_title_icon).setVisibility(View.GONE);
		// Each missing link extra becomes the "nolink" sentinel, whose line is then left out of
		// the shared text.
		Bundle e = getIntent().getExtras();
		app_name = e.getString(SHARE_ALERT_APP_NAME);
		app_google_link = e.getString(SHARE_ALERT_GOOGLE_PLAY_APP_LINK);
		if(app_google_link == null) app_google_link = "nolink"; 
		app_samsung_link = e.getString(SHARE_ALERT_SAMSUNG_APPS_APP_LINK);
		if(app_samsung_link == null) app_samsung_link = "nolink";
		app_appstore_link = e.getString(SHARE_ALERT_APP_APPSTORE_LINK);
		if(app_appstore_link == null) app_appstore_link = "nolink";
		app_windowsphone_link = e.getString(SHARE_ALERT_WINDOWSPHONE_LINK);
		if(app_windowsphone_link == null) app_windowsphone_link = "nolink";
		((TextView)findViewById(R.id.alert_applib_title_label)).setText(getString(R.string.applib_share_alert_title));
		
		// Template used only to query which activities accept text/plain ACTION_SEND.
		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		contentLayout = (RelativeLayout)findViewById(R.id.applib_alert_content);
		// The list is built in code with no divider and a transparent cache colour, then added to
		// the content area.
		final ListView appList = new ListView(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		appList.setDivider(null);
		appList.setCacheColorHint(Color.argb(0, 0, 0, 0));
		appList.setLayoutParams(params);
		contentLayout.addView(appList);
		// Flags 0 return every matching activity; each becomes one row.
		List<ResolveInfo> l = getPackageManager().queryIntentActivities(sendIntent, 0);
		final ShareIntentListAdapter adapter = new ShareIntentListAdapter(this, R.layout.applib_share_list_element, l.toArray());
		appList.setAdapter(adapter);
		appList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				ResolveInfo info = (ResolveInfo) adapter.getItem(arg2);
				String packageName = info.activityInfo.packageName;
				// Package names containing android.gm or mail get a subject and an HTML body;
				// others get plain text. Example: with only a Google Play link given, the mail
				// body is part1, one Google Play line with a link, a break and the check-it-now
				// string.
				if(packageName.contains("android.gm") || packageName.contains("mail")){
					String tmp = getString(R.string.applib_share_mail_part1)+(app_google_link.equals("nolink")?"":
						"<br />Google Play: <a href=\""+app_google_link+"\">"+app_google_link+"</a>")+
						(app_samsung_link.equals("nolink")?"":
						"<br />Samsung Apps: <a href=\""+app_samsung_link+"\">"+app_samsung_link+"</a>")+
						(app_appstore_link.equals("nolink")?"":
						"<br />AppStore: <a href=\""+app_appstore_link+"\">"+app_appstore_link+"</a>")+
						(app_windowsphone_link.equals("nolink")?"":
						"<br />Windows Phone: <a href=\""+app_windowsphone_link+"\">"+app_windowsphone_link+"</a>")+
						"<br />"+
						getString(R.string.applib_share_check_it_now);
					intent.putExtra(Intent.EXTRA_SUBJECT, app_name+getString(R.string.applib_share_subject));
					intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(tmp));	
				}else{
					
					// Plain text: part1, a space, the app name, part2, then each real link on its
					// own line between line breaks, then the closing string.
					String tmp = getString(R.string.applib_share_other_part1)+
									" "+app_name+
									getString(R.string.applib_share_other_part2)+
									(app_google_link.equals("nolink")?"":
									"\nGoogle Play: "+app_google_link+
									"\n")+
									(app_samsung_link.equals("nolink")?"":
									"\nSamsung Apps: "+app_samsung_link+
									"\n")+
									(app_appstore_link.equals("nolink")?"":
									"\nAppStore: "+app_appstore_link+
									"\n")+
									(app_windowsphone_link.equals("nolink")?"":
									"\nWindows Phone: "+app_windowsphone_link+
									"\n")+
									"\n"+getString(R.string.applib_share_check_it_now)
									;
					
					intent.putExtra(Intent.EXTRA_TEXT, tmp);		
				}
				// The host is told before the target starts, and the alert closes right after.
				sendBroadcast(new Intent(SHARE_APP_SELECTED));
				// Targets the exact chosen activity, so no system chooser appears.
				intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
				startActivity(intent);
				finish();
			}
		});
	}
	
	private void initShareCustom(){
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		findViewById(R.id.applib_alert_close_button).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_title_icon).setVisibility(View.GONE);
		// Here both extra labels are removed from the layout.
		findViewById(R.id.alert_applib_exa_label).setVisibility(View.GONE);
		Bundle e = getIntent().getExtras();
		title = e.getString(SHARE_ALERT_TITLE);
		// The title is optional; without it the layout's default title text stays.
		if(title!=null) ((TextView)findViewById(R.id.alert_applib_title_label)).setText(title);
		texts = new String[]{"", 							//0
				e.getString(SHARE_DEF_MESSAGE), 			//1
				e.getString(SHARE_GMAIL_TITLE), 			//2
				e.getString(SHARE_GMAIL_MESSAGE)};			//3
		
		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		contentLayout = (RelativeLayout)findViewById(R.id.applib_alert_content);
		final ListView appList = new ListView(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		appList.setDivider(null);
		appList.setCacheColorHint(Color.argb(0, 0, 0, 0));
		appList.setLayoutParams(params);
		contentLayout.addView(appList);
		List<ResolveInfo> l = getPackageManager().queryIntentActivities(sendIntent, 0);
		final ShareIntentListAdapter adapter = new ShareIntentListAdapter(this, R.layout.applib_share_list_element, l.toArray());
		appList.setAdapter(adapter);
		appList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String packageName;
				String[] msg = new String[2];
				ResolveInfo info = (ResolveInfo) adapter.getItem(arg2);
				packageName = info.activityInfo.packageName;
				// Mail targets: subject falls back to texts[0] (empty) and body to texts[1] when
				// the mail extras are missing, and the body is parsed as HTML. Other targets get
				// texts[1] as plain text.
				if(packageName.contains("android.gm") || packageName.contains("mail")){
					msg[0] = texts[2];
					msg[1] = texts[3];
					msg[0] = msg[0]==null?texts[0]:msg[0];
					msg[1] = msg[1]==null?texts[1]:msg[1];
					intent.putExtra(Intent.EXTRA_SUBJECT, msg[0]);
					intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msg[1]));	
				}else{
					msg[1] = texts[1];
					intent.putExtra(Intent.EXTRA_TEXT, msg[1]);
				}
				sendBroadcast(new Intent(SHARE_APP_SELECTED));
				intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
				startActivity(intent);
				finish();
			}
		});
	}
	
	/**
	 * Rows for the share targets: each item is a ResolveInfo and shows its application's label and
	 * icon.
	 */
	class ShareIntentListAdapter extends ArrayAdapter<Object> {
	    Activity context;
	    Object[] items;
	    int layoutId;
	    boolean[] arrows;
	    public ShareIntentListAdapter(Activity context, int resource, Object[] ite) {
	        super(context, resource, ite);
	        this.context = context;
	        items = ite;
	        layoutId = resource;
	    }

	    
	    @Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
	    	
	    	// A given convertView is reused; the row layout is inflated only for new rows.
	    	if(convertView==null){
        		// inflate the layout
	    		LayoutInflater inflater = getLayoutInflater();
	            convertView = inflater.inflate(layoutId, parent, false);
        	}
	    	TextView label = (TextView)convertView.findViewById(R.id.alert_app_name);
        	// Label and icon come from the owning application rather than the activity, so two
        	// targets of one app show the same row.
        	label.setText(((ResolveInfo)items[pos]).activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
        	ImageView image = (ImageView) convertView.findViewById(R.id.alert_app_img);
	    	image.setImageDrawable(((ResolveInfo)items[pos]).activityInfo.applicationInfo.loadIcon(context.getPackageManager()));
	    	return convertView;
	 	}
	    
	}

    /**
     * List for the recommended-apps alert. items ends with the shared progress placeholder until
     * finishLoading removes it, and real entries go in just before it.
     */
    class AsyncAppsAdapter extends BaseAdapter{

        private LinkedList<App4You> items;
        private View loaderView;
        private App4You loader;

        /**
         * The placeholder is flagged with progress so getView shows the loading row for it.
         */
        public AsyncAppsAdapter(){
            this.items = new LinkedList<App4You>();
            this.loader = new App4You();
            items.add(loader);
            loader.progress = true;
        }

        @Override
        public int getCount() {
            // items is set in the constructor, so these null checks only matter if it is cleared
            // elsewhere.
            return items != null ? items.size() : 0 ;
        }

        @Override
        public App4You getItem(int i) {
            return items != null ? items.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return items != null ? i : -1;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            App4You item  = getItem(i);
            // Rows are inflated fresh on every call; the progress placeholder gets its own layout
            // and no click handler.
            if(item.progress){
               this.loaderView = getLayoutInflater().inflate(R.layout.applib_alert_progress_element, viewGroup, false);
               return this.loaderView;
            }else{
                View root = getLayoutInflater().inflate(R.layout.applib_free_apps_list_element, viewGroup, false);
                final int pos = i;
                ((TextView)root.findViewById(R.id.applib_free_apps_appname1)).setText(item.appName);
                ((TextView)root.findViewById(R.id.applib_free_apps_desc1)).setText(item.appDescr);
                // A bitmap icon is used when present, otherwise the imageID resource; the click
                // handling is the same in both branches.
                if(item.icon != null){
                    ((ImageView)root.findViewById(R.id.applib_free_apps_img1)).setImageBitmap(item.icon);
                    root.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // Online: reports the click, marks an explicit exit, opens appLink and
                            // has A4UInstallVerifier watch the package, leaving the alert open.
                            // Offline: reports and shows the offline alert.
                            if(Settings.isOnline(AlertActivity.this)){
                                if(tracker!=null){
                                    report(getRecomMethod(), "CLICK_WHEN_ONLINE",
                                            ""+items.get(pos).getPackageFromLink());
                                    tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_APP_ONLINE_ACTION, ""+items.get(pos).getPackageFromLink(), 1L);
                                }

                                keyClicked = true;
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The entry is looked up by pos when clicked, not when the row was
                                // built.
                                String link = items.get(pos).appLink;
                                intent.setData(Uri.parse(link));
                                startActivity(intent);
                                A4UInstallVerifier.checkInstalled(AlertActivity.this, items.get(pos).getPackageFromLink(), "METHOD_A4U");
                            }else{
                                if(tracker != null){
                                    report(getRecomMethod(), "CLICK_WHEN_OFFLINE",
                                            ""+items.get(pos).getPackageFromLink());
                                    tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_APP_OFFLINE_ACTION, ""+items.get(pos).getPackageFromLink(), 1L);
                                }
                                Settings.showAlertOffline(AlertActivity.this);
                            }
                        }
                    });
                }else{
                    ((ImageView)root.findViewById(R.id.applib_free_apps_img1)).setImageResource(item.imageID);
                    root.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // Same steps as the bitmap branch above.
                            if(Settings.isOnline(AlertActivity.this)){
                                if(tracker!=null){
                                    report(getRecomMethod(), "CLICK_WHEN_ONLINE",
                                            ""+items.get(pos).getPackageFromLink());
                                    tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_APP_ONLINE_ACTION, ""+items.get(pos).getPackageFromLink(), 1L);
                                }

                                keyClicked = true;
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                String link = items.get(pos).appLink;
                                intent.setData(Uri.parse(link));
                                startActivity(intent);
                                A4UInstallVerifier.checkInstalled(AlertActivity.this, items.get(pos).getPackageFromLink(),"METHOD_A4U");
                            }else{
                                if(tracker != null){
                                    report(getRecomMethod(), "CLICK_WHEN_OFFLINE",
                                            ""+items.get(pos).getPackageFromLink());
                                    tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_CLICK_APP_OFFLINE_ACTION, ""+items.get(pos).getPackageFromLink(), 1L);
                                }
                                Settings.showAlertOffline(AlertActivity.this);
                            }
                        }
                    });
                }
                return root;
            }

        }


        /**
         * Puts a before the placeholder: remove the last item (the placeholder), append a,
         * re-append the placeholder. Calling it after finishLoading would drop a real entry
         * instead.
         */
        public void addItem(App4You a){
            this.items.removeLast();
            this.items.addLast(a);
            this.items.addLast(loader);
            this.notifyDataSetChanged();
        }

        /**
         * Same placeholder swap for a bundled entry built from its four values.
         */
        public void addItem(String name, String descr, String link, int imageId){
            this.items.removeLast();
            this.items.addLast(new App4You(name, descr, link, imageId));
            this.items.addLast(loader);
            this.notifyDataSetChanged();
        }

        /**
         * Drops the trailing placeholder; it must run once, or a real entry would be removed.
         */
        public void finishLoading(){
            this.items.removeLast();
            this.notifyDataSetChanged();
        }
    }


    /**
     * Chooses the IDs off the main thread and adds entries through runOnUiThread, since the
     * adapter must change only on the main thread.
     */
    class AsyncAppsLoader extends AsyncTask<Void,Void,Void>{

        AsyncAppsAdapter adapter;
        String prefLang;
        int appID;

        public AsyncAppsLoader(AsyncAppsAdapter adapter, int appID){
            this.adapter = adapter;
            this.appID = appID;
            // Two-letter uppercased language of the locale, e.g. en_US gives EN, used for the
            // database lookups.
            prefLang = getResources().getConfiguration().locale.toString().substring(0,2).toUpperCase();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            int[] appIDs = null;
            // The auto list is used only when the feature bit is on and the stored string is
            // longer than 2 characters.
            if(isAutoRecomEnabled()){
                data_from_auto_recom = true;
                String applist = getPrefs().getString("APPSFORYOULIST", "");
                if(applist.length() > 2){
                    appIDs = AppDescription.getIDs(applist, appID);
                }
            }
            // A null or empty result falls back to the database list for this app and language,
            // and marks the data as not from auto recommendation.
            if(appIDs==null || appIDs.length==0){
                data_from_auto_recom = false;
                appIDs = A4UDatabase.getApps4Ulist(AlertActivity.this, appID, prefLang);
            }

            boolean apps_data_avaiable = false;
            // checkAppsList drops installed apps and returns null when none remain.
            if(appIDs != null){
                apps_data_avaiable = A4UDatabase.isAppsDataAvailable(AlertActivity.this,appIDs);
                appIDs = checkAppsList(appIDs);
            }
            // Two or more remaining IDs: the first two from the database. Exactly one: that app
            // plus the first bundled entry, only when all bundled arrays exist and hold a title;
            // otherwise nothing is added. No usable data: every bundled entry.
            if(apps_data_avaiable==true && appIDs!=null && appIDs.length>0){

                if(appIDs.length > 1){
                    App4You app1 = A4UDatabase.getApp(AlertActivity.this, appIDs[0], free_apps_app_type, prefLang);
                    App4You app2 = A4UDatabase.getApp(AlertActivity.this, appIDs[1], free_apps_app_type, prefLang);
                    runOnUiThread(new AddAppRunnable(app1, adapter));
                    runOnUiThread(new AddAppRunnable(app2, adapter));
                }else if(appIDs.length == 1 && free_apps_titls != null && free_apps_descr != null
                            && free_apps_links != null && free_apps_icns != null && free_apps_titls.length > 0){
                    App4You app1 = A4UDatabase.getApp(AlertActivity.this, appIDs[0], free_apps_app_type, prefLang);
                    runOnUiThread(new AddAppRunnable(app1, adapter));
                    runOnUiThread(new AddAppRunnable(free_apps_titls[0], free_apps_descr[0], free_apps_links[0], free_apps_icns[0], adapter));

                }

            }else{
                if(free_apps_titls != null && free_apps_descr != null
                        && free_apps_links != null && free_apps_icns != null){
                    // Index i is read from all four arrays, so they must be as long as
                    // free_apps_titls.
                    for(int i = 0; i< free_apps_titls.length; i++){
                        runOnUiThread(new AddAppRunnable(free_apps_titls[i], free_apps_descr[i], free_apps_links[i], free_apps_icns[i], adapter));
                    }
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Removes the progress row, then logs a display for each real entry.
            adapter.finishLoading();
            if(tracker != null){
                for(App4You app : adapter.items){
                    if(!app.progress){
                        report(getRecomMethod(), "DISPLAY",
                                ""+app.getPackageFromLink());
                        tracker.send(ANALITICS_A4U_CATHEGORY, ANALITICS_A4U_DISPLAY_ACTION, ""+app.getPackageFromLink(), 1L);
                    }
                }
            }
            Log.d("OnBackTest","onBackPresed - a4u - activity - finish async loading");
            super.onPostExecute(aVoid);
        }


        /**
         * Metoda sprawdza czy aplikacje z listy id są już zainstalowane
         * @param appIDList lista identyfikatorów (aplikacji z tekstualnego linku
         * zapisanego w polu applink) aplikacji
         * @return lista id aplikacji niezainstalowanych (z id jako typ int)
         */
        private int[] checkAppsList(int appIDList[]){
            // An empty package list returns null. Example: packages a and b with only b installed
            // give a one-element result holding the ID mapped back from a; all installed gives
            // null; any exception returns the input IDs unchanged.
            ArrayList<String> packages = A4UDatabase.getAppsPackages(AlertActivity.this, appIDList);

            int[] result = null;
            if(!packages.isEmpty()){
                try {
                    List<ApplicationInfo> apps = Settings.getInstalledPackages(AlertActivity.this, PackageManager.GET_META_DATA);
                    for(ApplicationInfo info: apps){
                        for(int i=0; i<packages.size(); i++){
                            if(packages.get(i).equals(info.packageName)){
                                packages.remove(i);
                            }
                        }
                    }
                    if(!packages.isEmpty()){
                        result = new int[packages.size()];
                        for(int i = 0; i < packages.size(); i++) {
                            result[i] = A4UDatabase.getAppIdFromPackage(AlertActivity.this, packages.get(i));
                        }
                    }
                }catch (Exception e){
                    result = appIDList;
                }
            }
            return result;
        }
    }


    /**
     * Carries one entry to the main thread: either a ready App4You or the four bundled values.
     */
    class AddAppRunnable implements Runnable{

        App4You app;
        String appName, appDescr, appLink;
        int icon;
        AsyncAppsAdapter op;


        public AddAppRunnable(App4You app, AsyncAppsAdapter op){
            this.app = app;
            this.op = op;
        }

        public AddAppRunnable(String appName, String appDescr, String appLink, int icon, AsyncAppsAdapter op){
            this.appName = appName;
            this.appDescr = appDescr;
            this.appLink = appLink;
            this.icon = icon;
            this.op = op;
        }

        @Override
        public void run() {
            // The four-value constructor leaves app null, which selects the field-based addItem.
            if(app != null){
                op.addItem(app);
            }else{
                op.addItem(appName, appDescr, appLink, icon);
            }
        }
    }

    /**
     * Loads Settings' preferences once and reuses them for the later reads.
     */
    private SharedPreferences getPrefs(){
        if(prefs == null){
            prefs = Settings.getPrefs(this);
        }
        return prefs;
    }

    /**
     * Metoda sprawdza czy algorytm rekomendacji jest właczony
     * @return true jesli algorytm rekomendacji zostal wlaczony
     */
    private boolean isAutoRecomEnabled(){
        // Feat defaults to 14, binary 1110, whose bit 0 is clear, so the feature is off when the
        // preference is missing; a stored 15 would turn it on.
        return (getPrefs().getInt("Feat", 14)&FEATURE_AUTO_RECOM_ID)==FEATURE_AUTO_RECOM_ID;
    }


    /**
     *  metoda zwraca id algorytmu rekomendacji
     * @return id algorytmu rekomendacji
     */
    private int getRecomMethod(){
        // Reads the stored method once, -1 when absent, and returns the cached value afterwards.
        if(recomendation_method==-5){
            recomendation_method = getPrefs().getInt("APPSFORYOUMETHOD", -1);
        }
        return recomendation_method;
    }

    private void report(int method, String what, String packa){
        if(isAutoRecomEnabled() && getRecomMethod()>=0){
            // Sends only when the feature bit is on and a method of 0 or more is stored; the code
            // is the stored method when IDs came from the auto list and 11 otherwise, and goes to
            // both the tracker and A4UDatabase.
            if(tracker != null) tracker.sendRecom(data_from_auto_recom ? method : 11 , what, packa, 1L);
            A4UDatabase.report(this,data_from_auto_recom ? method : 11, what, packa);
        }
    }

}
