/*
 * Tests the knot guides by driving real activities in the order a user meets them. The main
 * screen's play button starts the chooser, and a click on a knot starts GuideActivity. Each
 * started intent is taken from the shadow and built into the next activity. Checks read the step
 * text, the resource id behind the step picture and the visibility of the previous and next
 * buttons. They cover taps, swipes, back handling and the zoomed picture.
 */
package com.rennenia.howtotieatie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.rennenia.howtotieatie.dialog.ZoomImageActivity;
import com.rennenia.howtotieatie.guide.GuideActivity;
import com.rennenia.howtotieatie.guide.GuideChooserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

	/**
	 * Launches MainActivity as the launcher would and opens the chooser its play button starts.
	 */
	private static GuideChooserActivity openChooser() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		main.findViewById(R.id.play_button).performClick();
		return Robolectric.buildActivity(GuideChooserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/**
	 * Clicks the given view on the chooser and builds the GuideActivity from the intent that click
	 * started.
	 */
	private static GuideActivity openGuide(GuideChooserActivity chooser, int clicked) {
		chooser.findViewById(clicked).performClick();
		return Robolectric.buildActivity(GuideActivity.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
	}

	private static String text(GuideActivity guide) {
		return ((TextView) guide.findViewById(R.id.guide_description)).getText().toString();
	}

	/**
	 * getCreatedFromResId gives the drawable resource the step picture's background was loaded
	 * from, so steps are compared by resource id.
	 */
	private static int picture(GuideActivity guide) {
		return shadowOf(guide.findViewById(R.id.guide_step).getBackground()).getCreatedFromResId();
	}

	private static int shown(GuideActivity guide, int id) {
		return guide.findViewById(id).getVisibility();
	}

	/** Drags a finger dx pixels across the middle of the step picture */
	private static void swipe(GuideActivity guide, int dx) {
		View step = guide.findViewById(R.id.guide_step);
		int[] at = new int[2];
		step.getLocationInWindow(at);
		// Starting at left + (width - dx) / 2 puts the gesture's midpoint at the picture's centre:
		// for width 400 and dx -150 the finger goes from 275 to 125, centred on 200.
		float x = at[0] + (step.getWidth() - dx) / 2f, y = at[1] + step.getHeight() / 2f;
		// The down at time 0 and the up at time 10 form one quick horizontal gesture with no move
		// events in between.
		guide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		guide.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x + dx, y, 0));
	}

	@Test
	public void aKnotOpensItsGuideOnStepOne() {
		GuideChooserActivity chooser = openChooser();
		Intent started = null;
		// Each of the five views belonging to the Windsor entry starts the same guide; only the
		// last started intent is built below.
		for (int id : new int[] { R.id.windsor_title, R.id.windsor_description, R.id.windsor_button,
				R.id.windsor_dificulty, R.id.area_windsor }) {
			chooser.findViewById(id).performClick();
			started = shadowOf(chooser).getNextStartedActivity();
			assertEquals(GuideActivity.class.getName(), started.getComponent().getClassName());
			assertEquals("windsor", started.getStringExtra("tie_type"));
		}
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, started).setup().get();
		assertEquals(guide.getString(R.string.windsor_step_1), text(guide));
		assertEquals(R.drawable.windsor1, picture(guide));
		assertEquals(View.GONE, shown(guide, R.id.prev_button));
		assertEquals(View.VISIBLE, shown(guide, R.id.next_button));
	}

	@Test
	public void everyKnotWalksThroughItsOwnStepsToTheLastAndBack() {
		GuideChooserActivity chooser = openChooser();
		int[] arrows = { R.id.windsor_button, R.id.half_windsor_button, R.id.pratt_button, R.id.four_hand_button,
				R.id.nicky_button, R.id.bow_tie_button, R.id.scarf_button };
		// Step counts per knot, in the same order as the arrows; walking from step one to the last
		// takes one press fewer than the count.
		int[] steps = { 7, 8, 7, 6, 6, 7, 4 };
		int[] lastTexts = { R.string.windsor_step_7, R.string.half_windsor_step_8, R.string.pratt_step_7,
				R.string.four_in_hand_step_6, R.string.nicky_step_6, R.string.bow_tie_step_7, R.string.scarf_step_4 };
		int[] lastPictures = { R.drawable.windsor7, R.drawable.half_windsor8, R.drawable.pratt7,
				R.drawable.four_hand6, R.drawable.nick_6, R.drawable.bow_7, R.drawable.scarf_4 };
		for (int k = 0; k < arrows.length; k++) {
			GuideActivity guide = openGuide(chooser, arrows[k]);
			String first = text(guide);
			int presses = 0;
			// The cap of 20 presses stops a next button that never hides from looping forever; the
			// count assertion then fails.
			while (shown(guide, R.id.next_button) == View.VISIBLE && presses < 20) {
				guide.findViewById(R.id.next_button).performClick();
				presses++;
			}
			assertEquals(steps[k] - 1, presses);
			assertEquals(guide.getString(lastTexts[k]), text(guide));
			assertEquals(lastPictures[k], picture(guide));

			presses = 0;
			// Walking back takes as many presses and ends on the first text, with next shown
			// again.
			while (shown(guide, R.id.prev_button) == View.VISIBLE && presses < 20) {
				guide.findViewById(R.id.prev_button).performClick();
				presses++;
			}
			assertEquals(steps[k] - 1, presses);
			assertEquals(first, text(guide));
			assertEquals(View.VISIBLE, shown(guide, R.id.next_button));
		}
	}

	@Test
	public void swipesOfMoreThan100PxOnThePictureTurnTheStepsUpToTheEnds() {
		GuideActivity guide = openGuide(openChooser(), R.id.scarf_button);
		// A 100-pixel leftward swipe does not turn the step; 150 pixels moves one step forward.
		swipe(guide, -100);
		assertEquals(guide.getString(R.string.scarf_step_1), text(guide));
		swipe(guide, -150);
		assertEquals(guide.getString(R.string.scarf_step_2), text(guide));
		// Four more leftward swipes from step 2 only reach step 4: swipes past the last step
		// change nothing.
		for (int i = 0; i < 4; i++) swipe(guide, -150);
		assertEquals(guide.getString(R.string.scarf_step_4), text(guide));
		assertEquals(View.GONE, shown(guide, R.id.next_button));

		// A rightward swipe goes back one step and shows next again; four more from step 3 stop at
		// step 1.
		swipe(guide, 150);
		assertEquals(guide.getString(R.string.scarf_step_3), text(guide));
		assertEquals(View.VISIBLE, shown(guide, R.id.next_button));
		for (int i = 0; i < 4; i++) swipe(guide, 150);
		assertEquals(guide.getString(R.string.scarf_step_1), text(guide));
		assertEquals(View.GONE, shown(guide, R.id.prev_button));
	}

	@Test
	public void menuAndBackTryAnInterstitialThenCloseTheGuide() {
		GuideChooserActivity chooser = openChooser();
		GuideActivity guide = openGuide(chooser, R.id.pratt_button);
		// The on-screen back button shows the loader, and the guide finishes only after the main
		// looper has run its queued work.
		guide.findViewById(R.id.back_button).performClick();
		assertEquals(View.VISIBLE, shown(guide, R.id.loader));
		assertFalse(guide.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(guide.isFinishing());

		guide = openGuide(chooser, R.id.pratt_button);
		// The system back press takes the same delayed path.
		guide.onBackPressed();
		assertFalse(guide.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(guide.isFinishing());

		// offline no interstitial is asked for: the guide closes at once
		guide = openGuide(chooser, R.id.pratt_button);
		shadowOf((ConnectivityManager) guide.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		guide.onBackPressed();
		assertTrue(guide.isFinishing());
		assertEquals(View.GONE, shown(guide, R.id.loader));
	}

	@Test
	public void aKnotsPictureZoomsAndATapClosesIt() {
		GuideChooserActivity chooser = openChooser();
		chooser.findViewById(R.id.bow_tie_logo).performClick();
		Intent zoom = shadowOf(chooser).getNextStartedActivity();
		assertEquals(ZoomImageActivity.class.getName(), zoom.getComponent().getClassName());

		ZoomImageActivity big = Robolectric.buildActivity(ZoomImageActivity.class, zoom).setup().get();
		View image = big.findViewById(R.id.zoomed_image_view);
		assertEquals(R.drawable.bow_tie_ph, shadowOf(image.getBackground()).getCreatedFromResId());
		// A tap on the picture or on its parent layout finishes the zoom screen; each is checked
		// on a freshly built screen from the same intent.
		image.performClick();
		assertTrue(big.isFinishing());

		big = Robolectric.buildActivity(ZoomImageActivity.class, zoom).setup().get();
		big.findViewById(R.id.zoom_layout_parent).performClick();
		assertTrue(big.isFinishing());
	}
}
