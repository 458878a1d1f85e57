/*
 * Adds a bottom browser-style toolbar to the inherited splash screen's web view and hides the
 * inherited close button. Both constructors call init after the superclass is set up. init builds
 * the bar, pins it under a thin divider at the bottom of the main layout, and pads the web view so
 * the bar does not cover its content. Page navigation and progress callbacks both go to
 * refreshNavigationButtons, which dims and disables back or forward whenever the web view has no
 * history in that direction.
 */
package com.dalvavel.adsdk.splashscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvavel.adsdk.Assets;
import com.dalvavel.adsdk.DalvavelAd;

@SuppressWarnings("deprecation")
public class DalvavelSplashScreenWithNavigationBar extends DalvavelSplashScreen {

	/**
	 * Fixed view id given to the toolbar so the divider can be placed above it with a
	 * RelativeLayout rule.
	 */
	private static final int NAVIGATION_BUTTONS_LAYOUT_ID = 101010101;
	
	private LinearLayout navigationButtonsLayout;
	private ImageButton navBackButton;
	private ImageButton navNextButton;
	
	/**
	 * Both constructors run init only after super returns, because init uses the inherited
	 * webView, closeButton and mainLayout without null checks.
	 */
	public DalvavelSplashScreenWithNavigationBar(Context context, String placementHash, DalvavelSplashScreenListener listener, boolean sendNumber, boolean sendCellId, boolean debugMode) {
		super(context, placementHash, listener, sendNumber, sendCellId, debugMode);
		init();
	}
	
	public DalvavelSplashScreenWithNavigationBar(Context context, DalvavelAd dalvavelAd, DalvavelSplashScreenListener listener, boolean debugMode) {
		super(context, dalvavelAd, listener, debugMode);
		init();
	}

	private void init() {
		
	  	// A custom chrome client lets page-load progress refresh the back and forward buttons, not
	  	// just URL changes.
	  	webView.setWebChromeClient(createWebChromeClient());
	  	
	  	closeButton.setVisibility(View.GONE);
		
		createNavigationButtons();

		View dividerView = new View(context);
		dividerView.setBackgroundColor(Color.parseColor("#DDDDDD"));
		// The divider is one unit tall and sits directly above the toolbar by its id. The id is
		// set in createNavigationButtons, which has already run by this point.
		RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, pxToDp(1));
		dividerParams.addRule(RelativeLayout.ABOVE, NAVIGATION_BUTTONS_LAYOUT_ID);
		
		// 41 covers the 40-unit toolbar plus the 1-unit divider, so the page's bottom edge is not
		// hidden behind them.
		webView.setPadding(0, 0, 0, pxToDp(41));
		
		mainLayout.addView(dividerView, dividerParams);
		mainLayout.addView(navigationButtonsLayout);
		
	}
	
	/**
	 * Refreshes the buttons on each in-page navigation, then returns false.
	 */
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		refreshNavigationButtons();
		return false;
	}
	
	private WebChromeClient createWebChromeClient() {
		WebChromeClient reChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            	// Fires many times per load, and each call restarts the fade animations on both
            	// buttons.
            	refreshNavigationButtons();
                super.onProgressChanged(view, progress);
            }
        };
        
        return reChromeClient;
	}
	
	/**
	 * Builds the toolbar row. From left to right it holds back, forward, reload and
	 * open-in-browser, then a flexible spacer, then a wide text button that closes the screen.
	 */
	@SuppressWarnings("deprecation")
	private void createNavigationButtons() {
		navigationButtonsLayout = new LinearLayout(context);
		navigationButtonsLayout.setId(NAVIGATION_BUTTONS_LAYOUT_ID);
		navigationButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
		navigationButtonsLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		
		// The bar is 40 units tall and anchored to the bottom of the parent RelativeLayout.
		RelativeLayout.LayoutParams navigationBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, pxToDp(40));
		navigationBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		navigationButtonsLayout.setLayoutParams(navigationBarParams);
		
		LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(pxToDp(40), pxToDp(40));
		
		ShapeDrawable normalBackgroundDrawable = new ShapeDrawable(new RectShape());
		// ARGB colors: the normal state is fully transparent and the pressed state is a
		// translucent tint.
		normalBackgroundDrawable.getPaint().setColor(Color.parseColor("#00000000"));
	    ShapeDrawable pressedBackgroundDrawable = new ShapeDrawable(new RectShape());
	    pressedBackgroundDrawable.getPaint().setColor(Color.parseColor("#330099FF"));
	    StateListDrawable stateListDrawable = new StateListDrawable();
	    
	    // StateListDrawable uses the first state set that matches. The empty set matches every
	    // state, so it must be added after the pressed state, or the pressed tint would never
	    // show.
	    stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedBackgroundDrawable);
	    stateListDrawable.addState(new int[]{}, normalBackgroundDrawable);

	    navBackButton = new ImageButton(context); 
	    navBackButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    navBackButton.setPadding(0, 0, 0, 0);
	    navBackButton.setImageBitmap(Assets.navBackButtonBitmap());
	    // Each button gets its own newDrawable() from the shared constant state, so pressing one
	    // button does not show the pressed state on the others.
	    setBackgroundToImageButton(navBackButton, stateListDrawable.getConstantState().newDrawable());
	    navBackButton.setOnClickListener(new View.OnClickListener() {
       		 @Override
       		 public void onClick(View v) {
       			// canGoBack is checked again here even though refreshNavigationButtons also
       			// disables the button, so a click never calls goBack on empty history.
       			if(webView != null && webView.canGoBack()) {
       				webView.goBack();
       			}
       		 }
        });
	    
	    navNextButton = new ImageButton(context); 
	    navNextButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    navNextButton.setPadding(0, 0, 0, 0);
	    navNextButton.setImageBitmap(Assets.navNextButtonBitmap());
	    setBackgroundToImageButton(navNextButton, stateListDrawable.getConstantState().newDrawable());
	    navNextButton.setOnClickListener(new View.OnClickListener() {
       		 @Override
       		 public void onClick(View v) {
       			if(webView != null && webView.canGoForward()) {
       				webView.goForward();
       			}
       		 }
        });
	    
	    ImageButton navRefreshButton = new ImageButton(context); 
	    navRefreshButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    navRefreshButton.setPadding(0, 0, 0, 0);
	    navRefreshButton.setImageBitmap(Assets.navRefreshButtonBitmap());
	    setBackgroundToImageButton(navRefreshButton, stateListDrawable.getConstantState().newDrawable());
	    navRefreshButton.setOnClickListener(new View.OnClickListener() {
       		 @Override
       		 public void onClick(View v) {
       			if(webView != null) {
       				webView.reload();
       			}
       		 }
        });
	    
	    ImageButton navOpenBrowserButton = new ImageButton(context); 
	    navOpenBrowserButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    navOpenBrowserButton.setPadding(0, 0, 0, 0);
	    navOpenBrowserButton.setImageBitmap(Assets.navOpenBrowserButtonBitmap());
	    setBackgroundToImageButton(navOpenBrowserButton, stateListDrawable.getConstantState().newDrawable());
	    navOpenBrowserButton.setOnClickListener(new View.OnClickListener() {
       		 @Override
       		 public void onClick(View v) {
       			if(webView != null) {
       				// Opens the current URL with an ACTION_VIEW intent and then closes the splash
       				// screen. The cast needs the context to be an Activity.
       				Intent navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
       				((Activity) context).startActivityForResult(navIntent, 1111);
       				close();
       			}
       		 }
        });
	    
	    View emptyView = new View(context);
	    emptyView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
	    // Width 0 with weight 1 makes this spacer take all the space the fixed-width buttons
	    // leave, which pushes the close button to the right edge.
	    LinearLayout.LayoutParams emptyViewParams = new LinearLayout.LayoutParams(0, pxToDp(40));
	    emptyViewParams.weight = 1;
	    
	    Button navCloseButton = new Button(context); 
	    navCloseButton.setText("Gotowe");
	    navCloseButton.setTextColor(Color.parseColor("#303030"));
	    navCloseButton.setTextSize(20);
	    navCloseButton.setGravity(Gravity.CENTER);
	    setBackgroundToButton(navCloseButton, stateListDrawable.getConstantState().newDrawable());

	    // The close button is 100 units wide, wider than the 40-unit icon buttons, to fit its text
	    // label.
	    LinearLayout.LayoutParams buttonCloseParams = new LinearLayout.LayoutParams(pxToDp(100), pxToDp(40));
	    
	    navCloseButton.setOnClickListener(new View.OnClickListener() {
     		 @Override
     		 public void onClick(View v) {
     			 close();
     		 }
         });
	    
	    // The same buttonsParams object is reused for all four icon buttons, so they share one
	    // 40×40 size.
	    navigationButtonsLayout.addView(navBackButton, buttonsParams);
	    navigationButtonsLayout.addView(navNextButton, buttonsParams);
	    navigationButtonsLayout.addView(navRefreshButton, buttonsParams);
	    navigationButtonsLayout.addView(navOpenBrowserButton, buttonsParams);
	    navigationButtonsLayout.addView(emptyView, emptyViewParams);
	    navigationButtonsLayout.addView(navCloseButton, buttonCloseParams);
	    
	    
	}
	
	/**
	 * Exits without doing anything until the web view and both buttons exist. Callbacks could
	 * arrive before createNavigationButtons has assigned the buttons.
	 */
	private void refreshNavigationButtons() {
		if(webView != null && navBackButton != null && navNextButton != null) {
			if(!webView.canGoBack()) {
				// Fades from full opacity to 0.3. setFillAfter keeps the faded alpha after the
				// animation ends, otherwise the button would jump back to opaque.
				AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
				alphaAnimation.setFillAfter(true);
				navBackButton.startAnimation(alphaAnimation);
				// The button is also disabled, so the faded state matches what a click can do.
				navBackButton.setEnabled(false);
			} else {
				// The reverse fade, from 0.3 back to full opacity. It is started even when the
				// button was already enabled, so repeated calls replay it.
				AlphaAnimation alphaAnimation = new AlphaAnimation(0.3f, 1.0f);
				alphaAnimation.setFillAfter(true);
				navBackButton.startAnimation(alphaAnimation);
				navBackButton.setEnabled(true);
			}
			
			// Forward gets the same treatment as back, driven by canGoForward.
			if(!webView.canGoForward()) {
				AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
				alphaAnimation.setFillAfter(true);
				navNextButton.startAnimation(alphaAnimation);
				navNextButton.setEnabled(false);
			} else {
				AlphaAnimation alphaAnimation = new AlphaAnimation(0.3f, 1.0f);
				alphaAnimation.setFillAfter(true);
				navNextButton.startAnimation(alphaAnimation);
				navNextButton.setEnabled(true);
			}
		}
	}
	
}
