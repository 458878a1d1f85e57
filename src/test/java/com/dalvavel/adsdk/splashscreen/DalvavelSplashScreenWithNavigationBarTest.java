/*
 * Runs the splash ad with navigation bar in a plain Robolectric activity. It checks that the bar's
 * back and next buttons follow the web view's history and that bar child 3 starts an activity for
 * the current page and closes the dialog. It also checks that, after a second show, the done
 * button at child 5 closes it too. The listener is empty because no load result is checked here.
 */
package com.dalvavel.adsdk.splashscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DalvavelSplashScreenWithNavigationBarTest {

	@Test
	public void navigationBarGoesBackAndForwardInTheWebView() {
		// setup() takes the activity through create, start and resume, so it can host the ad's
		// dialog.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DalvavelSplashScreenWithNavigationBar ad = new DalvavelSplashScreenWithNavigationBar(activity, "hash",
				new DalvavelSplashScreenListener() {
					public void onLoadRequestComplete(DalvavelSplashScreen s) {
					}

					public void onLoadRequestError(DalvavelSplashScreen s, DalvavelError e) {
					}
				}, false, false, false);
		ad.show();
		// With these constructor arguments the close button is hidden, which leaves the bar's done
		// button to close the ad.
		assertEquals(View.GONE, ad.closeButton.getVisibility());
		LinearLayout bar = (LinearLayout) ad.mainLayout.findViewById(101010101);
		View back = bar.getChildAt(0), next = bar.getChildAt(1);

		// Two history entries put the web view on the second page. Progress 100 comes before the
		// checks because they expect the bar's buttons to have been refreshed: back enabled, next
		// disabled.
		shadowOf(ad.webView).pushEntryToHistory("http://ad.example/1");
		shadowOf(ad.webView).pushEntryToHistory("http://ad.example/2");
		shadowOf(ad.webView).getWebChromeClient().onProgressChanged(ad.webView, 100);
		assertTrue(back.isEnabled());
		assertFalse(next.isEnabled());

		back.performClick();
		assertEquals("http://ad.example/1", ad.webView.getUrl());
		// The load of the first page is handed to the web view client by hand. The button checks
		// after it expect the client to have seen that page.
		shadowOf(ad.webView).getWebViewClient().shouldOverrideUrlLoading(ad.webView, "http://ad.example/1");
		assertFalse(back.isEnabled());
		assertTrue(next.isEnabled());
		next.performClick();
		assertEquals("http://ad.example/2", ad.webView.getUrl());

		// Next moved the web view back to the second page, so that is the URL the started activity
		// must carry.
		bar.getChildAt(3).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://ad.example/2", browser.getDataString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Showing again reopens the dialog, so the done button is tested on a dialog that is
		// showing.
		ad.show();
		Button done = (Button) bar.getChildAt(5);
		assertEquals("Gotowe", done.getText().toString());
		done.performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
