/*
 * Builds the knot chooser screen: one row per knot style, each with a title, a description, an
 * arrow button, a picture, a difficulty icon and a surrounding area. On creation it reads the
 * screen size, scales the arrows and pictures to fractions of the screen width, applies the
 * bundled fonts, and registers the activity as the click listener for every one of these views. A
 * click is routed by view id: picture ids open ZoomImageActivity and every other row id opens
 * GuideActivity, both with a "tie_type" extra naming the knot. When ads are not blocked, space is
 * reserved for a banner whose height depends on screen height.
 */
package com.rennenia.howtotieatie.guide;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennenia.applib.activity.ParentActivity;
import com.rennenia.applib.logic.Settings;
import com.rennenia.howtotieatie.R;
import com.rennenia.howtotieatie.dialog.ZoomImageActivity;
import com.rennenia.howtotieatie.lib.Lib;
import com.google.android.gms.ads.AdRequest;

public class GuideChooserActivity extends ParentActivity implements View.OnClickListener {

	/**
	 * Outer row layouts, one per knot, looked up in initializeButtons; tapping anywhere in a row
	 * opens that knot's guide.
	 */
	private LinearLayout halfWindsor;
	private LinearLayout pratt;
	private LinearLayout fourHand;
	private LinearLayout windsor;
	private LinearLayout nicky;
	private LinearLayout bowTie;
	private LinearLayout scarf;
	
	/**
	 * Arrow buttons for each row, all sized to 14% of screen width by fitView.
	 */
	private ImageButton halfWindsorButton;
	private ImageButton prattButton;
	private ImageButton fourHandButton;
	private ImageButton windsorButton;
	private ImageButton nickyButton;
	private ImageButton bowTieButton;
	private ImageButton scarfButton;
	
	/**
	 * Knot pictures; tapping one opens the zoomed image instead of the step-by-step guide.
	 */
	private ImageView halfWindsorLogo;
	private ImageView windsorLogo;
	private ImageView prattLogo;
	private ImageView fourHandLogo;
	private ImageView nickyLogo;
	private ImageView bowTieLogo;
	private ImageView scarfLogo;
	
	private ImageView appLogo;
	
	/**
	 * Screen size in physical pixels, filled by getDisplaySize; fitView reads screenWidth, so
	 * getDisplaySize must run before any fitView call.
	 */
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * Title and description views per knot, filled in setFonts; each also acts as a click target
	 * for its knot's guide.
	 */
	private TextView hwTitle;
	private TextView hwDescr;
	
	private TextView pTitle;
	private TextView pDescr;
	
	private TextView fhTitle;
	private TextView fhDescr;
	
	private TextView wTitle;
	private TextView wDescr;
	
	private TextView nTitle;
	private TextView nDescr;
	
	private TextView bTitle;
	private TextView bDescr;
	
	private TextView sTitle;
	private TextView sDescr;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Locking to portrait (either way up) keeps width as the short side, which the width-based
		// scaling in fitView and the aspect cutoff in initializeButtons work against.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		setContentView(R.layout.guide_chooser_layout);
		
		
		long strart = System.currentTimeMillis();
		// Views are looked up and sized only after setContentView, since findViewById needs the
		// inflated layout.
		initializeButtons();
		long stop = System.currentTimeMillis();
		long spend = stop -strart;
		setFonts();
		
		// Reserves the banner's height up front when ads are shown, so the layout keeps the same
		// size whether or not the ad has loaded.
		if(!Settings.isAdBlocked(this))
			findViewById(R.id.layout_advert).setMinimumHeight(getBannerHeight());
				
	}	
	@Override
	protected AdRequest createAdMobBannerRequest() {
		return super.createAdMobBannerRequest();
	}
	/**
	 * Picks a banner height in dp from the screen height in dp, then converts it to pixels for
	 * setMinimumHeight.
	 */
	private int getBannerHeight() {
        int bannerHeight;
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();
        // Converts pixel height to dp; e.g. 1920 px at density 3.0 gives 640 dp.
        int screenHeight = Math.round(outMetrics.heightPixels / outMetrics.density);

        // Over 720 dp gets 90, under 400 dp gets 32, everything from 400 to 720 gets 50; the 640
        // dp example falls to 50 dp, which is 150 px at density 3.0.
        if (screenHeight > 720) {
            bannerHeight = 90;
        } else if (screenHeight < 400) {
            bannerHeight = 32;
        } else {
            bannerHeight = 50;
        }
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bannerHeight, getResources().getDisplayMetrics()));
    }
	/**
	 * Stores the default display's full pixel width and height in the screenWidth and screenHeight
	 * fields.
	 */
	private void getDisplaySize(){
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		
		screenWidth =displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
	}
	@Override
	protected boolean hideBannerOffline() {
		return true;
	}
	/**
	 * Sizes a view to a fraction ptg of the screen width while keeping the drawable's aspect
	 * ratio, but never enlarges the drawable beyond its own pixel size.
	 */
	public void fitView(View view, double ptg, int id, boolean isMaxHeight, boolean isMaxWight, boolean original){
		  
		  BitmapFactory.Options opt = new BitmapFactory.Options();
		  // Bounds-only decoding fills outWidth and outHeight without allocating the bitmap
		  // itself.
		  opt.inJustDecodeBounds = true;
		  BitmapFactory.decodeResource(getResources(), id, opt);
		  
		   ViewGroup.LayoutParams params = view.getLayoutParams();
		   

		   int height = 1;
		   int width = 1;
		    		 
		   	 // Scales the drawable's height by the same factor that takes its width to ptg of the
		   	 // screen width; e.g. a 300x200 image with screenWidth 1080 and ptg 0.14 gives
		   	 // 200*(151.2/300)=100.8, truncated to 100.
		   	 height =  (int) (opt.outHeight *(screenWidth*ptg/opt.outWidth)); 
		   
		   // With isMaxHeight the view spans the whole screen width, though the height above is
		   // still computed from ptg.
		   if(isMaxHeight)
		   			width = screenWidth; 
		   	else
		   		 width =  (int) (screenWidth*ptg); 
		   
		   // If the drawable already fits the target width, its native size is used instead; e.g.
		   // a 100x80 image against a 151 px target stays 100x80.
		   if(opt.outWidth<=width){ 
			  height = opt.outHeight;
			  width = opt.outWidth;
		   }
		   
		  
		   	  params.height = height;
		      params.width = width;
		   
		   // Setting the params back is what makes the view pick up the new size.
		   view.setLayoutParams(params);
		}
	/**
	 * Sets title and description sizes in dp from pixel-width buckets: 700-799 gives 26/16,
	 * 600-699 gives 24/14, 480-599 gives 17/11, below 480 gives 16/10; widths of 800 and above
	 * keep the sizes from the layout.
	 */
	private void fitTextSize(TextView title, TextView description , boolean n ){

		// Refreshes screenWidth before the buckets are checked.
		getDisplaySize();

		if(screenWidth<800&&screenWidth>=700){
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
			description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		}
		if(screenWidth<700&&screenWidth>=600){
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
			description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		}
		if(screenWidth<600&&screenWidth>=480){
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		}
		if(screenWidth<480){
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		}
	}
	/**
	 * Looks up each knot's title and description, makes them clickable through onClick, and
	 * applies bold and regular typefaces from the app's assets.
	 */
	private void setFonts(){
	
		hwTitle = (TextView) findViewById(R.id.half_windsor_title);
		hwDescr = (TextView) findViewById(R.id.half_windsor_description);
		
		pTitle = (TextView) findViewById(R.id.pratt_title);
		pDescr = (TextView) findViewById(R.id.pratt_description);
		
		fhTitle = (TextView) findViewById(R.id.four_hand_title);
		fhDescr = (TextView) findViewById(R.id.four_hand_description);
		
		wTitle = (TextView) findViewById(R.id.windsor_title);
		wDescr  = (TextView) findViewById(R.id.windsor_description);
		
		nTitle = (TextView) findViewById(R.id.nicky_title);
		nDescr = (TextView) findViewById(R.id.nicky_description);
		
		bTitle = (TextView) findViewById(R.id.bow_tie_title);
		bDescr = (TextView) findViewById(R.id.bow_tie_description);
		
		sTitle = (TextView) findViewById(R.id.scarf_title);
		sDescr= (TextView) findViewById(R.id.scarf_description);

		// Registering the text views lets a tap on the wording open the same guide as the arrow.
		hwTitle.setOnClickListener(this);
		hwDescr.setOnClickListener(this);
		
		pTitle.setOnClickListener(this);
		pDescr.setOnClickListener(this);
		
		fhTitle.setOnClickListener(this);
		fhDescr.setOnClickListener(this);
		
		wTitle.setOnClickListener(this);
		wDescr.setOnClickListener(this);
		
		nTitle.setOnClickListener(this);
		nDescr.setOnClickListener(this);
		
		bTitle.setOnClickListener(this);
		bDescr.setOnClickListener(this);
		
		sTitle.setOnClickListener(this);
		sDescr.setOnClickListener(this);
		
		// Titles use the bold font file and descriptions the regular one.
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/timesbd.ttf");
		hwTitle.setTypeface(tf);
		hwDescr.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/times.ttf"));
		
		pTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/timesbd.ttf"));
		pDescr.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/times.ttf"));
		
		fhTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/timesbd.ttf"));
		fhDescr.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/times.ttf"));
		
		wTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/timesbd.ttf"));
		wDescr.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/times.ttf"));
		
		nTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/timesbd.ttf"));
		nDescr.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/times.ttf"));
		
		bTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/timesbd.ttf"));
		bDescr.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/times.ttf"));
		
		sTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/timesbd.ttf"));
		sDescr.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/times.ttf"));

	}
	/**
	 * Reads the screen size, chooses scaling fractions from the aspect ratio, sizes the logo,
	 * arrows and knot pictures with fitView, and registers every clickable view of each row.
	 */
	private void initializeButtons(){
		
		getDisplaySize();
		
		Lib lib = new Lib(screenWidth, screenHeight);
		
		// Width divided by height; in portrait this is below 1, e.g. 1080/1920 = 0.5625.
		double aspect = (double)screenWidth/screenHeight;

		double ptgLogo = 0, ptgMiniLogo = 0;
			
		// Narrower screens (aspect below 0.7) give the images a larger share of the width; the
		// 0.5625 example gets 30% for the mini logo and 23% for each knot picture, while an
		// 800x1000 screen (0.8) gets 20% and 16.6%.
		if(aspect<0.7){
			ptgMiniLogo = 0.3;
			ptgLogo = 0.23;
		}
		if(aspect>=0.7){
			ptgMiniLogo = 0.20;
			ptgLogo = 0.166;
		}
		 
		appLogo = (ImageView) findViewById(R.id.chooser_logo);
		// With a 1080 px width and ptgMiniLogo 0.3 the target width is 324 px, unless logo_mini is
		// narrower, in which case it keeps its own size.
		fitView(appLogo, ptgMiniLogo, R.drawable.logo_mini, false, false, false);
		
		halfWindsor = (LinearLayout) findViewById(R.id.area_half_windsor);
		pratt = (LinearLayout) findViewById(R.id.area_pratt);
		fourHand = (LinearLayout) findViewById(R.id.area_four_hand);
		windsor = (LinearLayout) findViewById(R.id.area_windsor);
		nicky = (LinearLayout) findViewById(R.id.area_nicky);
		bowTie = (LinearLayout) findViewById(R.id.area_bow_tie);
		scarf = (LinearLayout) findViewById(R.id.area_scarf);
		
		halfWindsorButton = (ImageButton) findViewById(R.id.half_windsor_button);
		// Every arrow uses the same drawable and fraction, so all seven arrows end up the same
		// size.
		fitView(halfWindsorButton, 0.14, R.drawable.arrow_right_1, false, false, false);
		halfWindsorButton.setOnClickListener(this);
		
		windsorButton = (ImageButton) findViewById(R.id.windsor_button);
		fitView(windsorButton, 0.14, R.drawable.arrow_right_1, false, false, false);
		windsorButton.setOnClickListener(this);
		
		prattButton  = (ImageButton) findViewById(R.id.pratt_button);
		fitView(prattButton, 0.14, R.drawable.arrow_right_1, false, false, false);
		prattButton.setOnClickListener(this);
		
		fourHandButton = (ImageButton) findViewById(R.id.four_hand_button);
		fitView(fourHandButton, 0.14, R.drawable.arrow_right_1, false, false, false);
		fourHandButton.setOnClickListener(this);
		
		nickyButton  = (ImageButton) findViewById(R.id.nicky_button);
		fitView(nickyButton, 0.14, R.drawable.arrow_right_1, false, false, false);
		nickyButton.setOnClickListener(this);
		
		bowTieButton = (ImageButton) findViewById(R.id.bow_tie_button);
		fitView(bowTieButton, 0.14, R.drawable.arrow_right_1, false, false, false);
		bowTieButton.setOnClickListener(this);
		
		scarfButton  = (ImageButton) findViewById(R.id.scarf_button);
		fitView(scarfButton, 0.14, R.drawable.arrow_right_1, false, false, false);
		scarfButton.setOnClickListener(this);
		
		
		
		// Knot pictures share ptgLogo so the rows line up; each picture is also a click target for
		// the zoom screen.
		halfWindsorLogo = (ImageView) findViewById(R.id.half_windsor_logo);
		fitView(halfWindsorLogo, ptgLogo, R.drawable.half_windsor_zoom, false, false, false);
		halfWindsorLogo.setOnClickListener(this);
		
		prattLogo = (ImageView) findViewById(R.id.pratt_logo);
		fitView(prattLogo, ptgLogo, R.drawable.pratt_zoom, false, false, false);
		prattLogo.setOnClickListener(this);
		
		windsorLogo = (ImageView) findViewById(R.id.windsor_logo);
		windsorLogo.setOnClickListener(this);
		fitView(windsorLogo, ptgLogo, R.drawable.windsor_zoom, false, false, false);
		
		fourHandLogo = (ImageView) findViewById(R.id.four_hand_logo);
		fourHandLogo.setOnClickListener(this);
		fitView(fourHandLogo, ptgLogo, R.drawable.four_hand_zoom, false, false, false);
		
		nickyLogo = (ImageView) findViewById(R.id.nicky_logo);
		nickyLogo.setOnClickListener(this);
		fitView(nickyLogo, ptgLogo, R.drawable.nick_ph, false, false, false);
		
		bowTieLogo = (ImageView) findViewById(R.id.bow_tie_logo);
		bowTieLogo.setOnClickListener(this);
		fitView(bowTieLogo, ptgLogo, R.drawable.bow_tie_ph, false, false, false);
		
		scarfLogo = (ImageView) findViewById(R.id.scarf_logo);
		scarfLogo.setOnClickListener(this);
		fitView(scarfLogo, ptgLogo, R.drawable.scarf_ph, false, false, false);
		
		
		  // Row areas are registered so a tap on empty space within a row opens its guide.
		  LinearLayout area_windsor = (LinearLayout) findViewById(R.id.area_windsor);
		  area_windsor.setOnClickListener(this);
	
		  LinearLayout area_half= (LinearLayout) findViewById(R.id.area_half_windsor);
			area_half.setOnClickListener(this);
			
	
		  LinearLayout area_pratt = (LinearLayout) findViewById(R.id.area_pratt);
			area_pratt.setOnClickListener(this);
		
		
		  LinearLayout area_four = (LinearLayout) findViewById(R.id.area_four_hand);
			area_four.setOnClickListener(this);
			
			
		  LinearLayout area_nicky = (LinearLayout) findViewById(R.id.area_nicky);
			area_nicky.setOnClickListener(this);
	
			
		  LinearLayout area_bow_tie = (LinearLayout) findViewById(R.id.area_bow_tie);
			area_bow_tie.setOnClickListener(this);
			
			 LinearLayout area_scarf = (LinearLayout) findViewById(R.id.area_scarf);
				area_scarf.setOnClickListener(this);
			
			// Difficulty icons are registered too, routing to the guide like the rest of the row.
			ImageView half_difficulty = (ImageView) findViewById(R.id.half_dificulty);
		  ImageView windsor_difficulty  = (ImageView) findViewById(R.id.windsor_dificulty);
		  ImageView pratt_difficulty = (ImageView) findViewById(R.id.pratt_dificulty);
		  ImageView four_difficulty =(ImageView) findViewById(R.id.four_dificulty);
		  ImageView nicky_difficulty = (ImageView) findViewById(R.id.nicky_dificulty);
		  ImageView bow_tie_difficulty = (ImageView) findViewById(R.id.bow_tie_dificulty);
		  ImageView scarf_difficulty = (ImageView) findViewById(R.id.scarf_dificulty);
		  
		  half_difficulty.setOnClickListener(this);
		  windsor_difficulty.setOnClickListener(this);
		  pratt_difficulty.setOnClickListener(this);
		  four_difficulty.setOnClickListener(this);
		  nicky_difficulty.setOnClickListener(this);
		  bow_tie_difficulty.setOnClickListener(this);
		  scarf_difficulty.setOnClickListener(this);
		  
	}
	@Override
	public void onClick(View button) {
		
		// Arrow, difficulty icon, description, title and row area all lead to the half Windsor
		// guide.
		if(button.getId()==R.id.half_windsor_button||
				button.getId()==R.id.half_dificulty||
				button.getId()==R.id.half_windsor_description||
				button.getId()==R.id.half_windsor_title||
				button.getId()==R.id.area_half_windsor){
			
			Intent halfWindsorIntent = new Intent(this, GuideActivity.class);
			// GuideActivity receives the knot through the "tie_type" extra; the key must match
			// what that activity reads.
			halfWindsorIntent.putExtra("tie_type", "half_windsor");
			startActivity(halfWindsorIntent);
		}
		
		if(button.getId()==R.id.windsor_button||
				button.getId()==R.id.windsor_dificulty||
				button.getId()==R.id.windsor_description||
				button.getId()==R.id.windsor_title||
				button.getId()==R.id.area_windsor){
			
			Intent windsorIntent = new Intent(this, GuideActivity.class);
			windsorIntent.putExtra("tie_type", "windsor");
			startActivity(windsorIntent);
		}
		
		if(button.getId()==R.id.pratt_button||
				button.getId()==R.id.pratt_dificulty||
				button.getId()==R.id.pratt_description||
				button.getId()==R.id.pratt_title||
				button.getId()==R.id.area_pratt){
			
			Intent prattIntent = new Intent(this, GuideActivity.class);
			prattIntent.putExtra("tie_type", "pratt");
			startActivity(prattIntent);
		}
		
		if(button.getId()==R.id.four_hand_button||
				button.getId()==R.id.four_dificulty||
				button.getId()==R.id.four_hand_description||
				button.getId()==R.id.four_hand_title||
				button.getId()==R.id.area_four_hand){
			
			Intent fourHhandIntent = new Intent(this, GuideActivity.class);
			fourHhandIntent.putExtra("tie_type", "four_hand");
			startActivity(fourHhandIntent);
		}
		
		if(button.getId()==R.id.nicky_button||
				button.getId()==R.id.nicky_dificulty||
				button.getId()==R.id.nicky_description||
				button.getId()==R.id.nicky_title||
				button.getId()==R.id.area_nicky){
			
			Intent nickyIntent = new Intent(this, GuideActivity.class);
			nickyIntent.putExtra("tie_type", "nicky");
			startActivity(nickyIntent);
		}
		
		if(button.getId()==R.id.bow_tie_button||
				button.getId()==R.id.bow_tie_dificulty||
				button.getId()==R.id.bow_tie_description||
				button.getId()==R.id.bow_tie_title||
				button.getId()==R.id.area_bow_tie){
			
			Intent bowTieIntent = new Intent(this, GuideActivity.class);
		
			bowTieIntent.putExtra("tie_type", "bow_tie");
			startActivity(bowTieIntent);
		}
		
		if(button.getId()==R.id.scarf_button||
				button.getId()==R.id.scarf_dificulty||
				button.getId()==R.id.scarf_description||
				button.getId()==R.id.scarf_title||
				button.getId()==R.id.area_scarf){
				
			Intent scarfIntent = new Intent(this, GuideActivity.class);
			scarfIntent.putExtra("tie_type", "scarf");
			startActivity(scarfIntent);
			
		}
		
		// Only the picture opens the zoom screen, using the same "tie_type" key and knot value as
		// the guide.
		if(button.getId()==R.id.half_windsor_logo){	
			
			Intent halfWindsorZoomIntent = new Intent(this, ZoomImageActivity.class);
			halfWindsorZoomIntent.putExtra("tie_type", "half_windsor");
			startActivity(halfWindsorZoomIntent);
			
		}
		
		if(button.getId()==R.id.windsor_logo){
			
			Intent windsorZoomIntent = new Intent(this, ZoomImageActivity.class);
			windsorZoomIntent.putExtra("tie_type", "windsor");
			startActivity(windsorZoomIntent);
			
		}
		
		if(button.getId()==R.id.pratt_logo){
			
			Intent prattZoomIntent = new Intent(this, ZoomImageActivity.class);
			prattZoomIntent.putExtra("tie_type", "pratt");
			startActivity(prattZoomIntent);
		}
		
		if(button.getId() == R.id.four_hand_logo){
			Intent fourHandZoomIntent = new Intent(this, ZoomImageActivity.class);
			fourHandZoomIntent.putExtra("tie_type", "four_hand");
			startActivity(fourHandZoomIntent);
			
		}
		
		if(button.getId() == R.id.nicky_logo){
			
			Intent nickyZoomIntent = new Intent(this, ZoomImageActivity.class);
			nickyZoomIntent.putExtra("tie_type", "nicky");
			startActivity(nickyZoomIntent);
			
		}
		
		if(button.getId() == R.id.bow_tie_logo){
			
			Intent bowTieZoomIntent = new Intent(this, ZoomImageActivity.class);
			bowTieZoomIntent.putExtra("tie_type", "bow_tie");
			startActivity(bowTieZoomIntent);
			
		}
		
		if(button.getId() == R.id.scarf_logo){
			Intent scarfZoomIntent = new Intent(this, ZoomImageActivity.class);
			scarfZoomIntent.putExtra("tie_type", "scarf");
			startActivity(scarfZoomIntent);
			
		}
		
	}
	@Override
	public void onBackPressed() {
		// Result code 6 is handed back to whichever activity started this one for a result, in
		// place of the default cancelled result, before the screen closes.
		setResult(6);
		finish();
	}
	
}
