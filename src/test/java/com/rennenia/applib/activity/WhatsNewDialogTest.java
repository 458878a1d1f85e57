/*
 * Robolectric tests of the what's-new dialog on BaseActivity and BaseAppCompatActivity. They cover
 * its texts and colors, its two buttons, showing only once per preference key, and the clickable
 * part marked in the description. CompatScreen swaps the description string through a Resources
 * wrapper so the dialog reads a text with markers, and it records the click callback in a field.
 */
package com.rennenia.applib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.rennenia.applib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewDialogTest {

	public static class Screen extends BaseActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState, 0);
		}
	}

	/** A caller whose what's-new description marks a clickable part */
	public static class CompatScreen extends BaseAppCompatActivity {
		/**
		 * Set by the callback, so the test can see that the clickable part reached it.
		 */
		boolean clicked;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState, 0);
		}

		@Override
		public Resources getResources() {
			final Resources res = super.getResources();
			// The wrapper reuses the real assets, metrics and configuration and replaces only the
			// description string; every other id goes to the real resources.
			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
				@Override
				public String getString(int id) {
					// &&&& and %%%% bracket the part to make clickable. The test expects both
					// markers removed, leaving Try Premium today with Premium clickable.
					return id == R.string.whats_new_dialog_description ? "Try &&&&Premium%%%% today" : res.getString(id);
				}
			};
		}

		@Override
		protected void whatsNewClickableTextClicked() {
			clicked = true;
		}
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void whatsNewShowsOnceWithItsTextsAndButtons() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		// When the first argument is true, the title is expected to be white; in the later call
		// with false, the description is expected to be dark gray.
		screen.showWhatsNewDialog(true, "Close", "Premium", new Intent("BUY"), "whats_new_2", Color.RED, Color.BLUE);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(screen.getString(R.string.whats_new_dialog_title), text(dialog, R.id.dialog_whats_new_title_tv));
		assertEquals(screen.getString(R.string.whats_new_dialog_description), text(dialog, R.id.dialog_whats_new_desc_tv));
		assertEquals(screen.getString(R.string.whats_new_premium_bottom_desc), text(dialog, R.id.dialog_whats_new_premium_bottom_tv));
		assertEquals(Color.WHITE, ((TextView) dialog.findViewById(R.id.dialog_whats_new_title_tv)).getCurrentTextColor());
		// The negative button starts the given BUY intent and dismisses the dialog; idling lets
		// the dismissal run.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("BUY", shadowOf(screen).getNextStartedActivity().getAction());
		assertFalse(dialog.isShowing());

		// The same key again shows no new dialog, so the latest dialog is still the first one.
		screen.showWhatsNewDialog(true, "Close", "Premium", new Intent("BUY"), "whats_new_2", Color.RED, Color.BLUE);
		assertSame(dialog, ShadowDialog.getLatestDialog());

		screen.showWhatsNewDialog(false, "Close", "Premium", new Intent("BUY"), "whats_new_3", Color.RED, Color.BLUE);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Color.DKGRAY, ((TextView) dialog.findViewById(R.id.dialog_whats_new_desc_tv)).getCurrentTextColor());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// The positive button stores false under the key; the check uses a default of true, so the
		// value must have been written.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("whats_new_3", true));
	}

	@Test
	public void compatWhatsNewMakesTheMarkedPartClickable() {
		CompatScreen screen = Robolectric.buildActivity(CompatScreen.class).setup().get();
		// This variant returns the dialog, or null when it is not shown, as the last line checks.
		AlertDialog dialog = screen.showWhatsNewDialog(false, "Close", "Premium", new Intent("BUY"), "whats_new_2", Color.RED, Color.BLUE);
		TextView desc = (TextView) dialog.findViewById(R.id.dialog_whats_new_desc_tv);
		assertEquals("Try Premium today", desc.getText().toString());
		Spanned text = (Spanned) desc.getText();
		ClickableSpan[] link = text.getSpans(0, text.length(), ClickableSpan.class);
		// The span covers exactly the text that was between the markers.
		assertEquals("Premium", text.subSequence(text.getSpanStart(link[0]), text.getSpanEnd(link[0])).toString());

		// Clicking the span calls whatsNewClickableTextClicked and closes the dialog.
		link[0].onClick(desc);
		assertTrue(screen.clicked);
		assertFalse(dialog.isShowing());
		// After the first dialog, the same key yields null and no dialog.
		assertNull(screen.showWhatsNewDialog(false, "Close", "Premium", new Intent("BUY"), "whats_new_2", Color.RED, Color.BLUE));
	}
}
