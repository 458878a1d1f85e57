/*
 * Checks the looping background sound that BaseActivity plays for screens implementing
 * IBackgroundSoundActivity. Each MediaPlayer is recorded in creation order through Robolectric's
 * create listener, so state(i) reads the shadow state of the i-th player. A sound that stops and
 * starts again appears as a new player. The media info provider gives every data source default
 * info, so the shadow players can prepare and start.
 */
package com.rennenia.applib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.rennenia.applib.logic.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSoundTest {

	/** A caller's screen with a background sound (a system raw resource) */
	public static class SoundScreen extends BaseActivity implements IBackgroundSoundActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState, 0);
		}

		@Override
		public int getBackgroundSoundID() {
			return android.R.raw.loaderror;
		}
	}

	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		// Both calls reset state kept in Settings, so a sound or alert type left by an earlier
		// test does not carry over.
		Settings.stopSoundBG();
		Settings.setAlertType(AlertActivity.ALERT_TYPE_NO_ALERT);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo();
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
	}

	private State state(int player) {
		return shadowOf(players.get(player)).getState();
	}

	@Test
	public void soundPlaysOnResumeAndStopsOnPause() {
		ActivityController<SoundScreen> screen = Robolectric.buildActivity(SoundScreen.class).setup();
		assertEquals(State.STARTED, state(0));
		assertTrue(players.get(0).isLooping());
		// Pause moves the player to END, and resume creates a second player instead of restarting
		// the first, hence index 1.
		screen.pause();
		assertEquals(State.END, state(0));
		screen.resume();
		assertEquals(State.STARTED, state(1));
		screen.pause().stop();
		assertEquals(State.END, state(1));
	}

	@Test
	public void mutedScreenIsSilentAndAnAlertKeepsTheSoundTillItLosesFocus() {
		// With MUTE set, setup creates no player at all. Clearing MUTE does nothing by itself; the
		// sound starts only when the window gains focus.
		Settings.getPrefs(org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("MUTE", true).commit();
		ActivityController<SoundScreen> screen = Robolectric.buildActivity(SoundScreen.class).setup();
		assertEquals(0, players.size());
		Settings.getPrefs(screen.get()).edit().putBoolean("MUTE", false).commit();
		screen.get().onWindowFocusChanged(true);
		assertEquals(State.STARTED, state(0));

		screen.get().share();
		Intent share = shadowOf(screen.get()).getNextStartedActivity();
		// The caller has already started the share alert when it is paused and stopped. The first
		// player keeps running, opening the alert creates no new one, and the sound ends only when
		// the alert loses focus.
		screen.pause().stop();
		AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, share).setup().get();
		assertEquals(1, players.size());
		assertEquals(State.STARTED, state(0));
		alert.onWindowFocusChanged(false);
		assertEquals(State.END, state(0));
	}
}
