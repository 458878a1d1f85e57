/*
 * Main menu screen for the app. onCreate lays out and wires the buttons, locks portrait
 * orientation, counts app launches, stores the first-launch time in Settings preferences,
 * registers a receiver for three rate-us broadcasts, and may show the rate-us prompt once. Whether
 * the rate-us button is visible depends on the RATE_US_SHOWN and RATE_US_CANCELED flags and on
 * RateUsListener callbacks coming back from the receiver. initializeButtons must run before
 * showRateUs, because showing the prompt also shows rateUsButton, which is only assigned there.
 * Taps on the other buttons go through the single onClick switch.
 */
package com.rennenia.howtotieatie;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennenia.applib.activity.BaseActivity;
import com.rennenia.applib.logic.Settings;
import com.rennenia.howtotieatie.broadcasts.RateUsBroadcastReceiver;
import com.rennenia.howtotieatie.dialog.AboutUsDialog;
import com.rennenia.howtotieatie.guide.GuideChooserActivity;
import com.rennenia.howtotieatie.lib.Lib;
import com.rennenia.howtotieatie.listeners.RateUsListener;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity implements OnClickListener{

	public final static String							PREF_FILE_NAME = "PrefFile";
	/**
	 * Request code used to start the guide chooser; onActivityResult reacts only to request code
	 * 0, so results for this code are passed to the base class only.
	 */
	public static final int								SHOW_POPUP_CODE = 101;
	/**
	 * Result code that, paired with request code 0, makes this activity finish.
	 */
	private static final int							CLOSE_APP_CODE = 2;
	/**
	 * Set to true in Settings preferences once the automatic rate-us prompt has been shown, so it
	 * is never shown automatically again.
	 */
	public static final String RATE_US_SHOWN = "RATE_US_SHOWN";
	/**
	 * Defaults to true when read; the receiver writes false after a rated or low-rate click, which
	 * keeps the rate-us button hidden on later launches.
	 */
	public static final String RATE_US_CANCELED = "RATE_US_CANCELED";
	private SharedPreferences 							preferences;


	private ImageView 									appLogo;
	private RateUsBroadcastReceiver rateUsBroadcastReceiver;

/*zmienne pomocnicze - jakie≈õ dane o urzadzeniu*/
	private int screenWidth;
	/**
	 * Both screen sizes are filled in pixels by getDisplaySize and are zero until it runs.
	 */
	private int screenHeight;
	private ImageButton shopButton;
	private ImageButton facebookLikeButton;
	private ImageButton playButton;
	private ImageButton aboutUsButton;
	private Button shareButton;
	private Button otherAppsButton;
	private Button rateUsButton;




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, 885, 0, 0);
		setContentView(R.layout.main_activity_layout);
		// Must come before showRateUs, since showRateUs may call showRateUsButton, which needs
		// rateUsButton set here.
		initializeButtons();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Runs before showRateUs so the launch counter and first-launch time are already stored
		// when the prompt conditions are checked.
		initRateUs();
		showRateUs();
	}

	/**
	 * Called by the receiver: a rated or low-rate click hides the button, and a cancel click shows
	 * it so the user can rate later.
	 */
	RateUsListener rateUsListener = new RateUsListener()
	{

		@Override
		public void OnHideRateUs() {
			removeRateUs();
		}

		@Override
		public void onCancel() {
			showRateUsButton();
		}
	};

	public static final String APP_OPEN_TIME = "APP_OPEN_TIME";
	public static final String APP_FIRST_ENTER_TIME = "APP_FIRST_ENTER_TIME";

	/**
	 * Increments the stored launch count (which starts at 0), records the first-launch time only
	 * once, then registers the receiver that onDestroy unregisters.
	 */
	private void initRateUs() {
		Log.d("APP STARTS COUNT", "" + Settings.getPrefs(this).getInt(APP_OPEN_TIME, 0));
		Settings.getPrefs(this).edit().putInt(APP_OPEN_TIME, Settings.getPrefs(this).getInt(APP_OPEN_TIME, 0) + 1).apply();
		// A stored value of 0 means no time has been recorded yet, so the current time is written
		// only on the first launch.
		if(Settings.getPrefs(this).getLong(APP_FIRST_ENTER_TIME, 0) == 0)
		{
			Settings.getPrefs(this).edit().putLong(APP_FIRST_ENTER_TIME, System.currentTimeMillis()).apply();
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("broadcast_rate_us_rated_clicked");
		intentFilter.addAction("broadcast_rate_us_cancel_clicked");
		intentFilter.addAction("broadcast_rate_us_low_rate_clicked");
		rateUsBroadcastReceiver = new RateUsBroadcastReceiver(this, rateUsListener);
		registerReceiver(rateUsBroadcastReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(rateUsBroadcastReceiver);
	}

	/**
	 * Shows the prompt only when the app is not premium, a first-launch time exists, more than 20
	 * hours have passed since it, the count is positive, the alert is enabled and the prompt has
	 * not been shown yet. For example, with a first launch at time T, a launch at T+21h shows it
	 * and a launch at T+19h does not. After showing, the flag is saved and the button is made
	 * visible.
	 */
	private void showRateUs() {
		if(!Settings.isPremiumVersion(this) && Settings.getPrefs(this).getLong(APP_FIRST_ENTER_TIME, 0) != 0)
		{
			if (System.currentTimeMillis() - Settings.getPrefs(this).getLong(APP_FIRST_ENTER_TIME, 0) > TimeUnit.HOURS.toMillis(20))
			{
				// initRateUs has already incremented the counter during onCreate, so this is at
				// least 1 on that path.
				if(Settings.getPrefs(this).getInt(APP_OPEN_TIME, 0) > 0)
				{
					if(isRateUsAlertEnabled() && !Settings.getPrefs(this).getBoolean(RATE_US_SHOWN, false))
					{
						rateUs();
						Settings.getPrefs(this).edit().putBoolean(RATE_US_SHOWN, true).apply();
						showRateUsButton();
					}
				}
			}
		}
	}

	private void removeRateUs() {
		rateUsButton.setVisibility(View.GONE);
	}

	private void showRateUsButton() {
		rateUsButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Both views are looked up and null-checked, so this does nothing harmful if the layout lacks
	 * either one.
	 */
	@Override
	protected void adBlockBought() {
		super.adBlockBought();
		ImageView button = (ImageView) findViewById(R.id.shop_button);
		if (button != null)
			button.setVisibility(View.GONE);
		View advert = findViewById(R.id.layout_advert);
		if (advert != null)
			advert.setVisibility(View.GONE);
	}

	@Override
	protected boolean hideBannerOffline() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0 together with CLOSE_APP_CODE closes the screen; any other pair is
		// ignored here.
		if (requestCode == 0) {
			if (resultCode == CLOSE_APP_CODE) {
				try {
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	/* metoda getDisplaySize, obliczenie wymiarow ekranu */
	private void getDisplaySize() {

		// Stores raw pixel size; fitView and the logo ratio in initializeButtons read these
		// fields, so this must run first.
		DisplayMetrics displaymetrics=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth=displaymetrics.widthPixels;
		screenHeight=displaymetrics.heightPixels;
	}

	/*
	 * Metoda sluzaca do dopasowania elementu do aktualnej wielkosci ekranu na
	 * podstawie procentowych proporcji
	 */
	public int fitView(View view, double ptg, int id, boolean heightOnly, boolean customPTG)
	{
		// Reads only the bitmap's bounds, without decoding its pixels. The target width is
		// screenWidth*ptg (or the full screenWidth when heightOnly), and the height is scaled by
		// screenWidth*ptg/bitmapWidth. Example: screen 720, ptg 0.5, bitmap 500x200 gives target
		// 360 and height 200*360/500=144, so the view becomes 360x144. A bitmap 300 wide fits
		// within 360 and keeps 300x200.
		int width = 0;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		BitmapFactory.Options opt=new BitmapFactory.Options();
		opt.inJustDecodeBounds=true;
		BitmapFactory.decodeResource(getResources(), id,opt);
		width=opt.outWidth;
		int height=opt.outHeight;

		/*
		 * Obliczymy wysokosc obrazka na podstawie szerokosci ekranu x ptg,
		 * by zachowac proporcje
		 */
		height = (int)(height*(screenWidth*ptg/width));

		/*
		 * Przy heightOnly szerokosc to cala szerokosc ekranu,
		 * w przeciwnym razie szerokosc ekranu x ptg
		 */
		if (!heightOnly) {
			width = (int)(screenWidth*ptg);
		} else {
			width = screenWidth;
		}

		/*
		 * Jesli szerokosc obrazka nie jest wieksza niz zadana szerokosc,
		 * uzywamy rzeczywistych wymiarow obrazka
		 */
		if (opt.outWidth <= width) {
			// The image is never enlarged: if it already fits the target width, its own pixel size
			// is used.
			params.height=opt.outHeight;
			params.width=opt.outWidth;
			view.setLayoutParams(params);
		} else {
			params.height=height;
			params.width=width;
			view.setLayoutParams(params);
		}

		// Returns the computed target width, even when the view was given the bitmap's own width.
		return width;
	}

	@Override
	protected boolean showBackPressAgainMessage() {
		return true;
	}

	
	/*metoda initializeButtons(), metoda zaladowaca widoki komponentow*/
	private void initializeButtons() {

		// Screen size must be known before the ratio and fitView are computed.
		getDisplaySize();
		new Lib(screenWidth,screenHeight);
		// Width-to-height ratio picks the logo share. For 720x1280 the ratio is 0.5625 and the
		// width is at least 480, giving 0.6. For 320x480 the ratio is 0.667, giving 0.5. For
		// 800x1000 the ratio is 0.8, giving 0.45.
		double screenRatio = (double) screenWidth / (double) screenHeight;
		double ptgLogo = 0;
		if (screenRatio < 0.7){
			if (screenWidth<480)
				ptgLogo = 0.5;
			else
				ptgLogo = 0.6;
		}
		if (screenRatio >= 0.7){
			ptgLogo = 0.45;
		}

		
		preferences = getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);

		/* logotyp aplikacji */
		appLogo = (ImageView) findViewById(R.id.app_logo_img);
		fitView(appLogo, ptgLogo, R.drawable.logo, false, false);


		rateUsButton = (Button)findViewById(R.id.rate_us_button);
        rateUsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rateUs();
            }
        });
		// RATE_US_CANCELED defaults to true, so after the prompt has been shown the button
		// reappears on each launch until a rated or low-rate click stores false.
		if(Settings.getPrefs(this).getBoolean(RATE_US_SHOWN, false) && Settings.getPrefs(this).getBoolean(RATE_US_CANCELED, true))
		{
			showRateUsButton();
		}
		
		/*Play button*/
		playButton=(ImageButton) findViewById(R.id.play_button);
		playButton.setOnClickListener(this);

		/*Share button*/
		shareButton=(Button) findViewById(R.id.share_button);
		shareButton.setOnClickListener(this);

		/*Other apps button*/
		otherAppsButton=(Button) findViewById(R.id.other_apps_button);
		otherAppsButton.setOnClickListener(this);

		/*aboutus button*/
		aboutUsButton=(ImageButton) findViewById(R.id.about_us_button);
		aboutUsButton.setOnClickListener(this);
		
		/*shop button*/
		shopButton=(ImageButton) findViewById(R.id.shop_button);
		shopButton.setOnClickListener(this);
		
		/*facebook like button*/
		facebookLikeButton=(ImageButton) findViewById(R.id.facebook_like_button);
		facebookLikeButton.setOnClickListener(this);

		final ImageView barImg =(ImageView) findViewById(R.id.bar_img_view);
		// The bar image is shown only for Spanish, French, Portuguese and Russian device
		// languages; for every other language it is removed from the layout.
		if(Locale.getDefault().getLanguage().equalsIgnoreCase("es") || Locale.getDefault().getLanguage().equalsIgnoreCase("fr") ||
				Locale.getDefault().getLanguage().equalsIgnoreCase("pt") || Locale.getDefault().getLanguage().equalsIgnoreCase("ru")){
			barImg.setImageResource(R.drawable.bar_img);
		} else {
			barImg.setVisibility(View.GONE);
		}

	}
	
	/*onClick button listener*/
	@Override
	public void onClick(View button) {
		
		// Dispatches by view id; every id not listed falls through to default and does nothing.
		switch (button.getId()) {
		case R.id.play_button:
			Intent guideChooserIntent = new Intent(this,GuideChooserActivity.class);
			startActivityForResult(guideChooserIntent, SHOW_POPUP_CODE);
			break;

		case R.id.share_button:
			share();
			break;

		case R.id.other_apps_button:
			otherApps();
			break;

		case R.id.about_us_button:
			// The dialog constructor already fills the version label; this sets the same text
			// again, and a failed package lookup only skips this text before the dialog is shown.
			final AboutUsDialog aboutUsDialog = new AboutUsDialog(this);
		    try {
				PackageInfo pInfo;
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				// Built as the version label string, a space, the package versionName, a dot, then
				// the applib_version integer resource.
				final String ver = getString(R.string.applib_version_nr) + " " + pInfo.versionName + "." + getResources().getInteger(R.integer.applib_version);
			    ((TextView) aboutUsDialog.findViewById(R.id.about_version)).setText(ver);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}			
			aboutUsDialog.show();
			break;

			case R.id.facebook_like_button:
				fblike();
				break;
			
			case R.id.shop_button:
				buyAdblock();
				break;

		default:
			break;
		}
		
	}	
	
	

}
