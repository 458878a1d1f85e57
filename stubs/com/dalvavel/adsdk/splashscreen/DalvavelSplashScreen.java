// Stand-in for the Dalvavel ad SDK's DalvavelSplashScreen (full-screen ad): loads no ad; requestAd() makes the
// listener hear onLoadRequestError(NO_AD_AVAILABLE), posted on the main looper. It owns the screen's layout
// (a web view filling it and a close button at the top right) that subclasses build on; show() puts it in a
// full-screen dialog, close() takes it down.
package com.dalvavel.adsdk.splashscreen;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.dalvavel.adsdk.DalvavelAd;

public class DalvavelSplashScreen {

	protected Context context;

	protected RelativeLayout mainLayout;

	protected WebView webView;

	protected ImageButton closeButton;

	private final DalvavelSplashScreenListener listener;

	private Dialog dialog;

	public DalvavelSplashScreen(Context context, String placementHash, DalvavelSplashScreenListener listener, boolean sendNumber, boolean sendCellId, boolean debugMode) {
		this(context, (DalvavelAd) null, listener, debugMode);
	}

	public DalvavelSplashScreen(Context context, DalvavelAd dalvavelAd, DalvavelSplashScreenListener listener, boolean debugMode) {
		this.context = context;
		this.listener = listener;

		mainLayout = new RelativeLayout(context);
		mainLayout.setBackgroundColor(Color.WHITE);

		webView = new WebView(context);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return DalvavelSplashScreen.this.shouldOverrideUrlLoading(view, url);
			}
		});
		mainLayout.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		closeButton = new ImageButton(context);
		closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(pxToDp(40), pxToDp(40));
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mainLayout.addView(closeButton, closeParams);
	}

	public void requestAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onLoadRequestError(DalvavelSplashScreen.this, DalvavelError.NO_AD_AVAILABLE);
			}
		});
	}

	public void show() {
		if (dialog == null) {
			dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			dialog.setContentView(mainLayout);
		}
		dialog.show();
	}

	public void close() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/** Called when the web view is about to load a url; true keeps the web view from loading it. */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}

	/** Density-independent pixels to pixels. */
	protected int pxToDp(int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	@SuppressWarnings("deprecation")
	protected void setBackgroundToImageButton(ImageButton button, Drawable background) {
		button.setBackgroundDrawable(background);
	}

	@SuppressWarnings("deprecation")
	protected void setBackgroundToButton(Button button, Drawable background) {
		button.setBackgroundDrawable(background);
	}
}
