/*
 * Robolectric tests that start a launcher screen built on BaseAppCompatActivity with the ad
 * banner, billing and side menu features, then drive it through its public calls. Each test gets a
 * fresh screen from start(), which runs the full activity setup and then drains the main looper,
 * so work posted during startup has run before any assertion. The @Before hook sets the alert type
 * to no alert before the screen is built.
 */
package com.rennenia.applib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.rennenia.applib.R;
import com.rennenia.applib.logic.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseAppCompatActivityTest {

	/** The library's caller: a main screen on the AppCompat base */
	public static class Screen extends BaseAppCompatActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// The three feature flags are OR-ed into one mask, and the first test checks the
			// effects of each: the banner, the side menu, and the billing path behind its
			// remove-ads item.
			super.onCreate(savedInstanceState, FEATURE_INIT_ADBANNER | FEATURE_IAP | FEATURE_SIDEMENU, CLIENT_GAMES, 0);
			setContentView(R.layout.main_activity_layout);
		}

		@Override
		protected boolean showBackPressAgainMessage() {
			// Returning true turns on the press-back-again toast that the second back press in
			// backClosesTheSideMenuThenAsksAgainThenLeaves expects.
			return true;
		}
	}

	@Before
	public void noAlertOpen() {
		Settings.setAlertType(AlertActivity.ALERT_TYPE_NO_ALERT);
	}

	private static Screen start() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Screen screen = Robolectric.buildActivity(Screen.class, launcher).setup().get();
		// Idling the main looper runs the messages posted during setup, so the assertions see
		// their effects.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	@Test
	public void startsWithBannerAndSideMenuWhoseRemoveAdsItemRunsBilling() {
		Screen screen = start();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.applib_activity_content).getVisibility());
		RelativeLayout banner = (RelativeLayout) screen.findViewById(R.id.ad_view_layout);
		assertTrue(banner.getChildAt(0) instanceof AdView);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ad_image_exa).getVisibility());

		screen.openSideMenu();
		ListView list = (ListView) screen.findViewById(R.id.applib_sidemenu_list);
		ListAdapter items = list.getAdapter();
		int position = 0;
		// The remove-ads row is found by comparing item ids rather than by a fixed position in the
		// list.
		while (items.getItemId(position) != BaseAppCompatActivity.SIDEMENU_ELEM_REMOVE_ADS) {
			position++;
		}
		items.getView(position, null, list).findViewById(R.id.menu_elem_tv).performClick();
		Intent alert = shadowOf(screen).getNextStartedActivity();
		// The click is expected to start the alert activity with the update-Play-on-action type,
		// and the drawer is expected to close as part of the same click.
		assertEquals(AlertActivity.ALERT_TYPE_UPDATE_PLAY_ON_ACTION, alert.getByteExtra(AlertActivity.ALERT_TYPE, (byte) 0));
		assertFalse(screen.getSideMenuDrawer().isDrawerOpen(GravityCompat.START));
	}

	@Test
	public void backClosesTheSideMenuThenAsksAgainThenLeaves() {
		Screen screen = start();
		screen.toggleSideMenu();
		// The first back press only closes the open drawer, so no toast appears yet. The second
		// shows the press-again toast without finishing, and only the third finishes the screen.
		screen.onBackPressed();
		assertFalse(screen.getSideMenuDrawer().isDrawerOpen(GravityCompat.START));
		assertEquals(0, ShadowToast.shownToastCount());

		screen.onBackPressed();
		assertEquals(screen.getString(R.string.back_press_again), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}
}
