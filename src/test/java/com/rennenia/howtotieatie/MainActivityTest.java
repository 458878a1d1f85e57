package com.rennenia.howtotieatie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsFromTheLauncherIntentWithItsButtons() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

		for (int id : new int[] { R.id.play_button, R.id.share_button, R.id.other_apps_button,
				R.id.about_us_button, R.id.shop_button, R.id.facebook_like_button }) {
			View button = main.findViewById(id);
			assertNotNull(button);
			assertEquals(View.VISIBLE, button.getVisibility());
		}
		assertEquals(View.GONE, main.findViewById(R.id.rate_us_button).getVisibility());
	}
}
