/*
 * Robolectric tests of the side menu on BaseActivity: its header, items, footer links, drawer
 * opening and closing, and the checks on its arguments. MenuScreen turns on the side menu and
 * billing. items() reads every adapter row between the first and last positions, which hold the
 * header and footer, by building each row and taking its menu_elem_tv text. MainActivity serves as
 * a screen whose menu list has no adapter, to check the state error.
 */
package com.rennenia.applib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.applib.R;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.sidemenu.ApplibSideMenuHeader;
import com.rennenia.applib.sidemenu.ApplibSideMenuItem;
import com.rennenia.howtotieatie.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

	/** A caller's screen with the side menu and in-app billing on */
	public static class MenuScreen extends BaseActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// This overload takes only the feature mask.
			super.onCreate(savedInstanceState, FEATURE_SIDEMENU | FEATURE_IAP);
		}
	}

	private static MenuScreen screen() {
		return Robolectric.buildActivity(MenuScreen.class).setup().get();
	}

	private static ListView list(BaseActivity screen) {
		return (ListView) screen.findViewById(R.id.applib_sidemenu_list);
	}

	/** The items' texts, between the header and the footer */
	private static List<String> items(BaseActivity screen) {
		ListView list = list(screen);
		List<String> out = new ArrayList<String>();
		// Positions 0 and getCount()-1 are the header and footer, so a list of n rows yields n-2
		// item texts.
		for (int i = 1; i < list.getCount() - 1; i++) {
			out.add(itemView(list, i).getText().toString());
		}
		return out;
	}

	private static TextView itemView(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row, and clicks fired on its text
		// view run that item's action.
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.menu_elem_tv);
	}

	@Test
	public void sideMenuShowsHeaderItemsAndFooterAndRunsTheItems() {
		MenuScreen screen = screen();
		assertEquals("How To Tie A Tie", ((TextView) screen.findViewById(R.id.applib_sidemenu_header_text)).getText().toString());
		// The header shows the app name, and the items appear in this order before the footer.
		assertEquals("[Settings, Remove ads, Other apps, Share, About us]", items(screen).toString());

		screen.findViewById(R.id.button_facebook).performClick();
		assertEquals(screen.getString(R.string.applib_exa_fblink), shadowOf(screen).getNextStartedActivity().getDataString());

		screen.openSideMenu();
		// Position 3 is Other apps, because position 0 is the header. Clicking it opens the market
		// link and closes the drawer.
		itemView(list(screen), 3).performClick();
		assertEquals(screen.getString(R.string.applib_exa_marketlink), shadowOf(screen).getNextStartedActivity().getDataString());
		assertFalse(screen.getSideMenuDrawer().isDrawerOpen(Gravity.START));
	}

	@Test
	public void itemsComeAndGoAndAdBlockRemovesRemoveAds() {
		MenuScreen screen = screen();
		// adBlockBought drops Remove ads at once. Share is removed by id, and the rate item added
		// with 2000 appears last, after About us.
		screen.adBlockBought();
		screen.removeSideMenuItem(BaseActivity.SIDEMENU_ELEM_SHARE);
		screen.addSideMenuItem(2000, ApplibSideMenuItem.Builder.createRateUsItem(screen).build());
		assertEquals("[Settings, Other apps, About us, Rate us OOOOO]", items(screen).toString());
		Spanned rate = (Spanned) itemView(list(screen), 4).getText();
		ForegroundColorSpan[] stars = rate.getSpans(0, rate.length(), ForegroundColorSpan.class);
		// Rate us OOOOO has length 13, so the span starts at 13-6 = 7, the space before the five
		// O's, and covers through the end.
		assertEquals(rate.length() - 6, rate.getSpanStart(stars[0]));
		assertEquals(screen.getColor(R.color.stars_color), stars[0].getForegroundColor());

		// With ad block set before a screen is built, the new screen never lists Remove ads. Share
		// is back because removing it changed only the old screen.
		Settings.setAdBlocked(screen, true);
		assertEquals("[Settings, Other apps, Share, About us]", items(screen()).toString());
	}

	@Test
	public void drawerOpensClosesTogglesAndBackClosesItFirst() {
		MenuScreen screen = screen();
		// isShown follows the drawer state; toggling a closed drawer opens it.
		screen.toggleSideMenu();
		assertTrue(list(screen).isShown());
		screen.closeSideMenu();
		assertFalse(list(screen).isShown());
		screen.openSideMenu();
		// Back first closes the drawer without finishing; only the next back finishes the screen.
		screen.onBackPressed();
		assertFalse(list(screen).isShown());
		assertFalse(screen.isFinishing());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void headerUpdatesAndItsArgumentErrors() {
		MenuScreen screen = screen();
		// Null is passed as the builder's first argument; the text and text color given are
		// applied to the header view.
		screen.updateSideMenuHeader(new ApplibSideMenuHeader.Builder(null, "Knots").setTextColor(Color.RED).build());
		TextView header = (TextView) screen.findViewById(R.id.applib_sidemenu_header_text);
		assertEquals("Knots", header.getText().toString());
		assertEquals(Color.RED, header.getCurrentTextColor());
		try {
			// A null header is rejected with IllegalArgumentException.
			screen.updateSideMenuHeader(null);
			fail();
		} catch (IllegalArgumentException expected) {
		}

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		assertNull(list(main).getAdapter());
		assertFalse(list(main).isShown());
		try {
			// On a screen whose side menu list has no adapter, updating the header throws
			// IllegalStateException even for a valid header.
			main.updateSideMenuHeader(screen.onCreateSideMenuHeader());
			fail();
		} catch (IllegalStateException expected) {
		}
	}
}
