/*
 * Shows a step-by-step tying guide for the tie type named by the launching intent's string extra
 * "tie_type". Each type has a pair of parallel arrays: drawable ids and string ids, one entry per
 * step. The field count is the current step index into both arrays. The next and previous buttons
 * and horizontal swipes on the picture area move count within the array bounds, and changeView
 * shows that step's picture and text. On creation, the views are sized from the screen width in
 * pixels and the first step is set directly. The system back key and the menu button both leave
 * through loadInterstitialAd, which finishes the activity once the ad cannot start or its listener
 * reports an end.
 */
package com.rennenia.howtotieatie.guide;

import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennenia.applib.activity.BaseActivity;
import com.rennenia.applib.logic.Settings;
import com.rennenia.howtotieatie.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Wyświetla ekran przewodnika
 */
public class GuideActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * menuButton is bound to R.id.back_button, so clicks on it reach the exit branch of
	 * changeStepUsingButtonPress.
	 */
	private ImageButton nextButton, prevButton, menuButton;
	private ImageView guideStep, logo;
	private TextView stepDescription;
	private RelativeLayout switcher;
	//Zmienne przechowujące wielkosc ekranu
	private int screenWidth, screenHeight;
	//Zmienne obsługujące zmianę kroków
	private int count = 0, tableLength = 0;
	/**
	 * Progress view shown while an interstitial is pending; it may be null if the layout has no
	 * R.id.loader, hence the null checks in showLoader and hideLoader.
	 */
	private View loader;
	private AdView bottomAdvert;
	/**
	 * For each tie type, pics[i] and strings[i] describe the same step, and count indexes both, so
	 * each pair must keep equal lengths. Windsor has 7 steps, half windsor 8, pratt 7, four hand
	 * 6, nicky 6, bow tie 7 and scarf 4; fillTiesTable fills them.
	 */
	private int[] windsorPics = new int[7], windsorStrings = new int[7],
	halfWindsorPics = new int[8], halfWindsorStrings = new int[8],
	prattPics = new int[7], prattStrings = new int[7],
	fourHandPics = new int[6], fourHandStrings = new int[6],
	nickyStrings = new int[6], nickyPics = new int[6],
	bowTieStrings = new int[7], bowTiePics = new int[7],
	scarfStrings = new int[4], scarfPics = new int[4];
	
	// set for dragging ability
	float downXValue = 0;

	private String publisher = "RenneNia+S.A.";
	/**
	 * Set while an interstitial request is outstanding so repeated back presses do not start
	 * another one; every listener callback clears it again.
	 */
	private boolean interstitialStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Locks the screen to portrait, so screenWidth and screenHeight measured in
		// initializeButtons keep matching the layout.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		setContentView(R.layout.guide_layout);
		long t1 = System.currentTimeMillis();
		// Must follow setContentView because it looks up and resizes the layout's views; it also
		// sets the first step without using the arrays.
		initializeButtons();
		long t2 = System.currentTimeMillis();
		long tDiff = t2 - t1;
		// Fills the step arrays after initializeButtons; they are read only on the first
		// navigation.
		fillTiesTable();
		// When Settings.isAdBlocked returns false, the advert container gets a minimum height
		// equal to the banner height for this screen.
		if(!Settings.isAdBlocked(this)){	
			findViewById(R.id.layout_advert).setMinimumHeight(getBannerHeight());			
		}
	}
	
	@Override
	protected AdRequest createAdMobBannerRequest() {
		return super.createAdMobBannerRequest();
	}

	/**
	 * Picks a banner height in dp from the screen height in dp, then converts it back to pixels.
	 * Example: 1920 px at density 3.0 is 640 dp, which is between 400 and 720, so 50 dp, which is
	 * 150 px. Above 720 dp it gives 90 dp, and below 400 dp it gives 32 dp.
	 */
	private int getBannerHeight(){
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenHeight = Math.round(dm.heightPixels / dm.density);
		int height = 50;
		if(screenHeight > 720){
			height = 90;
		}else{	
			if(screenHeight < 400){
				height = 32;
			}
		}
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, dm));
	}

	@Override
	public void onClick(View v) {
		// All three buttons share this listener; the view id selects next, previous or exit.
		changeStepUsingButtonPress(v);
	}

	@Override
	public void onBackPressed() {
		// Does not call super, so the activity closes only through finish() in loadInterstitialAd
		// or its ad listener.
		loadInterstitialAd();
	}

	/**
	 * Wykorzystywana do sprawdzenia, w którym momencie kroków jesteśmy i
	 * odpowiednio ustawia widoczność przycisków
	 */
	private void changeButtonsVisibility() {
		// Prev is hidden only on step 0. Next is hidden only on the last step. tableLength stays 0
		// until the first forward move sets it, and the count != 0 check stops next from being
		// hidden at step 0 in that state.
		if (count != 0) {
			prevButton.setVisibility(View.VISIBLE);
		}
		if (count == 0) {
			prevButton.setVisibility(View.GONE);
		}
		if (count != tableLength) {
			nextButton.setVisibility(View.VISIBLE);
		}
		if (count == tableLength && count != 0) {
			nextButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Method used when we change the photos using buttons
	 * 
	 * @param v
	 */
	private void changeStepUsingButtonPress(View v) {
		// Expects the intent to carry a "tie_type" string extra. Each branch compares it to one
		// type name, so at most one branch acts, and an unknown name changes nothing but
		// visibility.
		Bundle extras = getIntent().getExtras();
		/**
		 * Sprawdza widocznosc przyciskow
		 */
		changeButtonsVisibility();
		/**
		 * Sprawdza, jaki typ krawatu został wybrany
		 */
		if (extras.getString("tie_type").equals("windsor")) {
			/**
			 * Sprawdza, o jaki przycisk chodzi
			 */
			switch (v.getId()) {
			case R.id.next_button:
				// Pressing swaps in the _2 arrow drawable. The button's size was computed earlier
				// from the _1 drawable.
				nextButton.setBackgroundResource(R.drawable.arrow_right_2);
				// Records the last valid index so changeButtonsVisibility can hide next at the
				// end. Example: scarf has 4 steps, so tableLength is 3; a next press at count 3
				// keeps count 3, shows step 4 again and then hides next.
				tableLength = windsorPics.length - 1;
				if (count != windsorPics.length - 1)
					count++;
				changeView(windsorPics[count], windsorStrings[count]);
				break;
			case R.id.prev_button:
				prevButton.setBackgroundResource(R.drawable.arrow_left_2);
				// Stops at index 0; pressing previous there simply redisplays the first step.
				if (count != 0)
					count--;
				changeView(windsorPics[count], windsorStrings[count]);
				break;
			}
		}
		if (extras.getString("tie_type").equals("half_windsor")) {
			switch (v.getId()) {
			case R.id.next_button:
				nextButton.setBackgroundResource(R.drawable.arrow_right_2);
				tableLength = halfWindsorPics.length - 1;
				if (count != halfWindsorPics.length - 1)
					count++;
				changeView(halfWindsorPics[count], halfWindsorStrings[count]);
				break;
			case R.id.prev_button:
				prevButton.setBackgroundResource(R.drawable.arrow_left_2);
				if (count != 0)
					count--;
				changeView(halfWindsorPics[count], halfWindsorStrings[count]);
				break;
			}
		}
		if (extras.getString("tie_type").equals("pratt")) {
			switch (v.getId()) {
			case R.id.next_button:
				nextButton.setBackgroundResource(R.drawable.arrow_right_2);
				tableLength = prattPics.length - 1;
				if (count != prattPics.length - 1)
					count++;
				changeView(prattPics[count], prattStrings[count]);
				break;
			case R.id.prev_button:
				prevButton.setBackgroundResource(R.drawable.arrow_left_2);
				if (count != 0)
					count--;
				changeView(prattPics[count], prattStrings[count]);
				break;
			}
		}
		if (extras.getString("tie_type").equals("four_hand")) {
			switch (v.getId()) {
			case R.id.next_button:
				nextButton.setBackgroundResource(R.drawable.arrow_right_2);
				tableLength = fourHandPics.length - 1;
				if (count != fourHandPics.length - 1)
					count++;
				changeView(fourHandPics[count], fourHandStrings[count]);
				break;
			case R.id.prev_button:
				prevButton.setBackgroundResource(R.drawable.arrow_left_2);
				if (count != 0)
					count--;
				changeView(fourHandPics[count], fourHandStrings[count]);
				break;
			}
		}
		if (extras.getString("tie_type").equals("nicky")) {
			switch (v.getId()) {
			case R.id.next_button:
				nextButton.setBackgroundResource(R.drawable.arrow_right_2);
				tableLength = nickyPics.length - 1;
				if (count != nickyPics.length - 1)
					count++;
				changeView(nickyPics[count], nickyStrings[count]);
				break;
			case R.id.prev_button:
				prevButton.setBackgroundResource(R.drawable.arrow_left_2);
				if (count != 0)
					count--;
				changeView(nickyPics[count], nickyStrings[count]);
				break;
			}
		}
		if (extras.getString("tie_type").equals("bow_tie")) {
			switch (v.getId()) {
			case R.id.next_button:
				nextButton.setBackgroundResource(R.drawable.arrow_right_2);
				tableLength = bowTiePics.length - 1;
				if (count != bowTiePics.length - 1)
					count++;
				changeView(bowTiePics[count], bowTieStrings[count]);
				break;
			case R.id.prev_button:
				prevButton.setBackgroundResource(R.drawable.arrow_left_2);
				if (count != 0)
					count--;
				changeView(bowTiePics[count], bowTieStrings[count]);
				break;
			}
		}
		if (extras.getString("tie_type").equals("scarf")) {
			switch (v.getId()) {
			case R.id.next_button:
				nextButton.setBackgroundResource(R.drawable.arrow_right_2);
				tableLength = scarfPics.length - 1;
				if (count != scarfPics.length - 1)
					count++;
				changeView(scarfPics[count], scarfStrings[count]);
				break;
			case R.id.prev_button:
				prevButton.setBackgroundResource(R.drawable.arrow_left_2);
				if (count != 0)
					count--;
				changeView(scarfPics[count], scarfStrings[count]);
				break;
			}
		}
		// The menu button leaves the same way as the system back key.
		if (v.getId() == R.id.back_button) {
			loadInterstitialAd();
		}
		changeButtonsVisibility();
	}

	/**
	 * Method used when we change step with swipe gesture
	 * 
	 * @param motionNumber
	 */
	private void changeStepUsingFingerDrag(int motionNumber) {
		// motionNumber 1 means the finger moved right and goes to the previous step, 2 means it
		// moved left and goes to the next step; any other value changes nothing. The bounds rules
		// match the button path.
		Bundle extras = getIntent().getExtras();
		changeButtonsVisibility();
		/*
		 * Checking the type of current tie
		 */
		if (extras.getString("tie_type").equals("windsor")) {
			switch (motionNumber) {
			case 1:
				prevButton.setBackgroundResource(R.drawable.arrow_left_2);
				// Only the forward case updates tableLength, as in the button path.
				if (count > 0) {
					count--;
				}
				changeView(windsorPics[count], windsorStrings[count]);
				break;
			case 2:
				nextButton.setBackgroundResource(R.drawable.arrow_right_2);
				tableLength = windsorPics.length - 1;
				if (count != windsorPics.length - 1)
					count++;
				changeView(windsorPics[count], windsorStrings[count]);
				break;
			}
		}
		if (extras.getString("tie_type").equals("half_windsor")) {
			switch (motionNumber) {
			case 1:
				prevButton.setBackgroundResource(R.drawable.arrow_left_2);
				if (count > 0) {
					count--;
				}
				changeView(halfWindsorPics[count], halfWindsorStrings[count]);
				break;
			case 2:
				nextButton.setBackgroundResource(R.drawable.arrow_right_2);
				tableLength = halfWindsorPics.length - 1;
				if (count != halfWindsorPics.length - 1)
					count++;
				changeView(halfWindsorPics[count], halfWindsorStrings[count]);
				break;
			}
		}
		if (extras.getString("tie_type").equals("pratt")) {
			switch (motionNumber) {
			case 1:
				prevButton.setBackgroundResource(R.drawable.arrow_left_2);
				if (count > 0) {
					count--;
				}
				changeView(prattPics[count], prattStrings[count]);
				break;
			case 2:
				nextButton.setBackgroundResource(R.drawable.arrow_right_2);
				tableLength = prattPics.length - 1;
				if (count != prattPics.length - 1)
					count++;
				changeView(prattPics[count], prattStrings[count]);
				break;
			}
		}
		if (extras.getString("tie_type").equals("four_hand")) {
			switch (motionNumber) {
			case 1:
				prevButton.setBackgroundResource(R.drawable.arrow_left_2);
				if (count > 0) {
					count--;
				}
				changeView(fourHandPics[count], fourHandStrings[count]);
				break;
			case 2:
				nextButton.setBackgroundResource(R.drawable.arrow_right_2);
				tableLength = fourHandPics.length - 1;
				if (count != fourHandPics.length - 1)
					count++;
				changeView(fourHandPics[count], fourHandStrings[count]);
				break;
			}
		}
		if (extras.getString("tie_type").equals("nicky")) {
			switch (motionNumber) {
			case 1:
				prevButton.setBackgroundResource(R.drawable.arrow_left_2);
				if (count > 0) {
					count--;
				}
				changeView(nickyPics[count], nickyStrings[count]);
				break;
			case 2:
				nextButton.setBackgroundResource(R.drawable.arrow_right_2);
				tableLength = nickyPics.length - 1;
				if (count != nickyPics.length - 1)
					count++;
				changeView(nickyPics[count], nickyStrings[count]);
				break;
			}
		}
		if (extras.getString("tie_type").equals("bow_tie")) {
			switch (motionNumber) {
			case 1:
				prevButton.setBackgroundResource(R.drawable.arrow_left_2);
				if (count > 0) {
					count--;
				}
				changeView(bowTiePics[count], bowTieStrings[count]);
				break;
			case 2:
				nextButton.setBackgroundResource(R.drawable.arrow_right_2);
				tableLength = bowTiePics.length - 1;
				if (count != bowTiePics.length - 1)
					count++;
				changeView(bowTiePics[count], bowTieStrings[count]);
				break;
			}
		}
		if (extras.getString("tie_type").equals("scarf")) {
			switch (motionNumber) {
			case 1:
				prevButton.setBackgroundResource(R.drawable.arrow_left_2);
				if (count > 0) {
					count--;
				}
				changeView(scarfPics[count], scarfStrings[count]);
				break;
			case 2:
				nextButton.setBackgroundResource(R.drawable.arrow_right_2);
				tableLength = scarfPics.length - 1;
				if (count != scarfPics.length - 1)
					count++;
				changeView(scarfPics[count], scarfStrings[count]);
				break;
			}
		}
		changeButtonsVisibility();
	}

	/**
	 * Set fonts
	 */
	private void setFonts() {
		// Loads the typeface from the app assets on each call; only the step description uses it.
		stepDescription.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/times.ttf"));
	}

	/**
	 * Method using to getDisplayMetrics for correct size of display
	 */
	private void getDisplaySize() {

		// Stores the default display size in pixels; fitView reads screenWidth, so this must run
		// before any fitView call.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;

	}

	/**
	 * Used to fill the pictures and descriptions tables with all values and
	 * translations.
	 */
	private void fillTiesTable() {
		// Index i in each pics array pairs with index i in the matching strings array; both hold
		// resource ids, not loaded resources.
		windsorPics[0] = R.drawable.windsor1;
		windsorPics[1] = R.drawable.windsor2;
		windsorPics[2] = R.drawable.windsor3;
		windsorPics[3] = R.drawable.windsor4;
		windsorPics[4] = R.drawable.windsor5;
		windsorPics[5] = R.drawable.windsor6;
		windsorPics[6] = R.drawable.windsor7;
		windsorStrings[0] = R.string.windsor_step_1;
		windsorStrings[1] = R.string.windsor_step_2;
		windsorStrings[2] = R.string.windsor_step_3;
		windsorStrings[3] = R.string.windsor_step_4;
		windsorStrings[4] = R.string.windsor_step_5;
		windsorStrings[5] = R.string.windsor_step_6;
		windsorStrings[6] = R.string.windsor_step_7;
		halfWindsorPics[0] = R.drawable.half_windsor1;
		halfWindsorPics[1] = R.drawable.half_windsor2;
		halfWindsorPics[2] = R.drawable.half_windsor3;
		halfWindsorPics[3] = R.drawable.half_windsor4;
		halfWindsorPics[4] = R.drawable.half_windsor5;
		halfWindsorPics[5] = R.drawable.half_windsor6;
		halfWindsorPics[6] = R.drawable.half_windsor7;
		halfWindsorPics[7] = R.drawable.half_windsor8;
		halfWindsorStrings[0] = R.string.half_windsor_step_1;
		halfWindsorStrings[1] = R.string.half_windsor_step_2;
		halfWindsorStrings[2] = R.string.half_windsor_step_3;
		halfWindsorStrings[3] = R.string.half_windsor_step_4;
		halfWindsorStrings[4] = R.string.half_windsor_step_5;
		halfWindsorStrings[5] = R.string.half_windsor_step_6;
		halfWindsorStrings[6] = R.string.half_windsor_step_7;
		halfWindsorStrings[7] = R.string.half_windsor_step_8;
		prattPics[0] = R.drawable.pratt1;
		prattPics[1] = R.drawable.pratt2;
		prattPics[2] = R.drawable.pratt3;
		prattPics[3] = R.drawable.pratt4;
		prattPics[4] = R.drawable.pratt5;
		prattPics[5] = R.drawable.pratt6;
		prattPics[6] = R.drawable.pratt7;
		prattStrings[0] = R.string.pratt_step_1;
		prattStrings[1] = R.string.pratt_step_2;
		prattStrings[2] = R.string.pratt_step_3;
		prattStrings[3] = R.string.pratt_step_4;
		prattStrings[4] = R.string.pratt_step_5;
		prattStrings[5] = R.string.pratt_step_6;
		prattStrings[6] = R.string.pratt_step_7;
		fourHandPics[0] = R.drawable.four_hand1;
		fourHandPics[1] = R.drawable.four_hand2;
		fourHandPics[2] = R.drawable.four_hand3;
		fourHandPics[3] = R.drawable.four_hand4;
		fourHandPics[4] = R.drawable.four_hand5;
		fourHandPics[5] = R.drawable.four_hand6;
		fourHandStrings[0] = R.string.four_in_hand_step_1;
		fourHandStrings[1] = R.string.four_in_hand_step_2;
		fourHandStrings[2] = R.string.four_in_hand_step_3;
		fourHandStrings[3] = R.string.four_in_hand_step_4;
		fourHandStrings[4] = R.string.four_in_hand_step_5;
		fourHandStrings[5] = R.string.four_in_hand_step_6;
		nickyPics[0] = R.drawable.nick_1;
		nickyPics[1] = R.drawable.nick_2;
		nickyPics[2] = R.drawable.nick_3;
		nickyPics[3] = R.drawable.nick_4;
		nickyPics[4] = R.drawable.nick_5;
		nickyPics[5] = R.drawable.nick_6;
		nickyStrings[0] = R.string.nicky_step_1;
		nickyStrings[1] = R.string.nicky_step_2;
		nickyStrings[2] = R.string.nicky_step_3;
		nickyStrings[3] = R.string.nicky_step_4;
		nickyStrings[4] = R.string.nicky_step_5;
		nickyStrings[5] = R.string.nicky_step_6;
		bowTiePics[0] = R.drawable.bow_1;
		bowTiePics[1] = R.drawable.bow_2;
		bowTiePics[2] = R.drawable.bow_3;
		bowTiePics[3] = R.drawable.bow_4;
		bowTiePics[4] = R.drawable.bow_5;
		bowTiePics[5] = R.drawable.bow_6;
		bowTiePics[6] = R.drawable.bow_7;
		bowTieStrings[0] = R.string.bow_tie_step_1;
		bowTieStrings[1] = R.string.bow_tie_step_2;
		bowTieStrings[2] = R.string.bow_tie_step_3;
		bowTieStrings[3] = R.string.bow_tie_step_4;
		bowTieStrings[4] = R.string.bow_tie_step_5;
		bowTieStrings[5] = R.string.bow_tie_step_6;
		bowTieStrings[6] = R.string.bow_tie_step_7;
		scarfPics[0] = R.drawable.scarf_1;
		scarfPics[1] = R.drawable.scarf_2;
		scarfPics[2] = R.drawable.scarf_3;
		scarfPics[3] = R.drawable.scarf_4;
		scarfStrings[0] = R.string.scarf_step_1;
		scarfStrings[1] = R.string.scarf_step_2;
		scarfStrings[2] = R.string.scarf_step_3;
		scarfStrings[3] = R.string.scarf_step_4;
	}

	/**
	 * Method change view of picture
	 * 
	 * @param drawableId
	 * @param stringId
	 */
	public void changeView(int drawableId, int stringId) {
		// The step image is set as the view background, so it fills the box that fitView sized
		// rather than keeping its own proportions.
		guideStep.setBackgroundResource(drawableId);
		stepDescription.setText(stringId);
	}

	/**
	 * Method to calculate layout params
	 * 
	 * @param view
	 * @param proportion
	 * @param drawable
	 * @param heightValueOnly
	 * @param original
	 */
	public void fitView(View view, double proportion, int drawable, boolean heightValueOnly, boolean original) {
		// Sizes a view to a fraction of the screen width while keeping the drawable's aspect
		// ratio. Only the drawable's bounds are decoded; no pixels are loaded. Example:
		// screenWidth 1080, proportion 0.20 and a 200x150 image give scale 1.08, height 162 and
		// width 216.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), drawable, opt);
		int imageWidth = opt.outWidth;
		int imageHeight = opt.outHeight;
		double scale = screenWidth * proportion / imageWidth;
		int height = (int) (imageHeight * scale);
		int width;

		// With heightValueOnly set, the width becomes the full screen width, but the height still
		// follows screenWidth * proportion.
		if (!heightValueOnly)
			width = (int) (screenWidth * proportion);
		else
			width = screenWidth;

		// With original set, an image narrower than the target width keeps its own decoded size
		// instead of being stretched.
		if (opt.outWidth < width && original == true) {
			params.height = opt.outHeight;
			params.width = opt.outWidth;
		} else {
			params.height = height;
			params.width = width;
		}
		view.setLayoutParams(params);
	}

	@Override
	protected boolean hideBannerOffline() {
		// Returns true to the base class hook for offline banners.
		return true;
	}

	@Override
	protected void showLoader(){
		if(loader != null){
			loader.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void hideLoader(){
		if(loader != null){
			loader.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		// Hides the loader so it does not remain visible while the activity is torn down.
		super.onDestroy();
		hideLoader();
	}

	/**
	 * Initialize buttons
	 */
	private void initializeButtons() {
		getDisplaySize();

		double ptgLogo = 0.0, ptgMenu = 0.0, commonptg = 0.0;
		// A ratio below 0.7 (for example 1080/1920 = 0.5625) gives the logo 30% and the menu 35%
		// of the screen width. A wider screen (for example 1200/1600 = 0.75) gives 20% and 25%.
		double screenRatio = (double) screenWidth / (double) screenHeight;
		if (screenRatio < 0.7) {
			ptgLogo = 0.30;
			ptgMenu = 0.35;
		}
		if (screenRatio >= 0.7) {
			ptgLogo = 0.20;
			ptgMenu = 0.25;
		}
		loader = findViewById(R.id.loader);

		logo = (ImageView) findViewById(R.id.guide_logo);
		fitView(logo, ptgLogo, R.drawable.logo_mini, false, false);
		switcher = (RelativeLayout) findViewById(R.id.guide_picture_switch);
		// Sizes the swipe area from the first windsor picture at full screen width, whatever tie
		// is shown.
		fitView(switcher, 1.05, R.drawable.windsor1, true, false);

		menuButton = (ImageButton) findViewById(R.id.back_button);
		menuButton.setOnClickListener(this);
		fitView(menuButton, ptgMenu, R.drawable.menu, false, false);
		prevButton = (ImageButton) findViewById(R.id.prev_button);
		prevButton.setOnClickListener(this);
		// Assigns 0.20 to commonptg inline, so the next button below gets the same width as the
		// previous button.
		fitView(prevButton, commonptg = 0.20, R.drawable.arrow_left_1, false, false);
		// count is 0 on a fresh activity, so the previous arrow starts hidden.
		if (count == 0)
			prevButton.setVisibility(View.GONE);
		nextButton = (ImageButton) findViewById(R.id.next_button);
		nextButton.setOnClickListener(this);
		fitView(nextButton, commonptg, R.drawable.arrow_right_1, false, false);
		guideStep = (ImageView) findViewById(R.id.guide_step);
		stepDescription = (TextView) findViewById(R.id.guide_description);
		Bundle extras = getIntent().getExtras();
		/*
		 * check the tie type and set proper drawable
		 */
		if (extras.get("tie_type").equals("half_windsor")) {
			guideStep.setBackgroundResource(R.drawable.half_windsor1);
			stepDescription.setText(R.string.half_windsor_step_1);
		}
		if (extras.get("tie_type").equals("pratt")) {
			guideStep.setBackgroundResource(R.drawable.pratt1);
			stepDescription.setText(R.string.pratt_step_1);
		}
		if (extras.get("tie_type").equals("four_hand")) {
			guideStep.setBackgroundResource(R.drawable.four_hand1);
			stepDescription.setText(R.string.four_in_hand_step_1);
		}
		if (extras.get("tie_type").equals("windsor")) {
			guideStep.setBackgroundResource(R.drawable.windsor1);
			stepDescription.setText(R.string.windsor_step_1);
		}
		if (extras.get("tie_type").equals("nicky")) {
			guideStep.setBackgroundResource(R.drawable.nick_1);
			stepDescription.setText(R.string.nicky_step_1);
		}
		if (extras.get("tie_type").equals("bow_tie")) {
			guideStep.setBackgroundResource(R.drawable.bow_1);
			stepDescription.setText(R.string.bow_tie_step_1);
		}
		if (extras.get("tie_type").equals("scarf")) {
			guideStep.setBackgroundResource(R.drawable.scarf_1);
			stepDescription.setText(R.string.scarf_step_1);
		}
		// Every tie's steps are shown in a box sized from windsor1 at 75% of the screen width.
		fitView(guideStep, 0.75, R.drawable.windsor1, false, false);
		stepDescription = (TextView) findViewById(R.id.guide_description);
		ViewGroup.LayoutParams params = stepDescription.getLayoutParams();
		// The description gets 14% of the screen height, for example 268 px on a 1920 px screen.
		params.height = (int) (screenHeight * 0.14);
		stepDescription.setLayoutParams(params);

		setFonts();
		// Returning true consumes ACTION_DOWN, which Android requires for the later ACTION_UP to
		// reach this listener.
		switcher.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					downXValue = event.getX();
					break;
				}
				case MotionEvent.ACTION_UP: {
					float currentX = event.getX();
					// only swipes longer than 100 px change the step
					if ((currentX - downXValue > 100) || (currentX - downXValue < -100)) {
						// A rightward swipe goes back a step and a leftward swipe goes forward.
						// Example: down at 500 and up at 350 gives -150, so it moves forward.
						if (downXValue < currentX) {
							changeStepUsingFingerDrag(1);
						}
						if (downXValue > currentX) {
							changeStepUsingFingerDrag(2);
						}
						if (downXValue == currentX) {
						}
					}
					break;
				}
				}
				return true;
			}
		});
	}

	/**
	 * interstitial from the base class reports whether an ad was started. If it returns true, the
	 * loader shows and the listener finishes the activity when the ad fails, closes or leaves the
	 * app. If it returns false, the activity finishes at once. While a request is pending, further
	 * calls do nothing.
	 */
	private void loadInterstitialAd(){
		if (!interstitialStarted) {
			if (interstitial(1, false, new AdListener(){
				public void onAdFailedToLoad(int errorCode) {
					finish();
					interstitialStarted = false;
					super.onAdFailedToLoad(errorCode);
				};
				public void onAdClosed() {
					finish();
					interstitialStarted = false;
					super.onAdClosed();
				};
				public void onAdLeftApplication() {
					finish();
					interstitialStarted = false;
					super.onAdLeftApplication();
				};
			})) {
				interstitialStarted = true;
				showLoader();
			} else {
				finish();
			} 
		}
	}
}
