package com.rennenia.applib.a4u;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.MakerServer;

/** What the tests against the maker's servers' replacement share. */
public final class Served {

	/** Starts the replacement and makes AsyncTasks run at once, as if their threads were done. */
	public static Application start() {
		MakerServer.start();
		// Background work runs on the calling thread before execute returns; results posted to the
		// main looper still need it to be idled.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable r) {
				r.run();
			}
		});
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the next service the app started, as Android runs a started IntentService. */
	public static Intent runStartedService(Class<? extends IntentService> service) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(service.getName(), intent.getComponent().getClassName());
		// handleIntent runs the service's work on this thread.
		Robolectric.buildIntentService(service, intent).create().handleIntent();
		// Delivers what the service posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		return intent;
	}
}
