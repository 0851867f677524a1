package com.vallafen.mobile;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.engine.DataDirectory;
import app.engine.GameLoop;
import app.engine.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VallafenActivityStartTest {

	@Test
	public void startsAgainstTheStandInAndTheGameLoopRunsTheLoadingState() throws Exception {
		StandInServer server = StandInServer.start(StandInServer.DEFAULT_PORT);
		ActivityController<VallafenActivity> controller = null;
		try {
			controller = Robolectric.buildActivity(VallafenActivity.class).setup();
			VallafenActivity activity = controller.get();
			assertSame(activity.gameClient, GameLoop.instance);
			long end = System.currentTimeMillis() + 60000;
			// Waits up to 60 seconds for both at least ten loop cycles and a nonzero load
			// progress; the wait ends as soon as both hold, and the asserts below report which one
			// fell short.
			while ((GameState.cycle < 10 || DataDirectory.loadProgress == 0) && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			assertTrue("the loop ran " + GameState.cycle + " cycles", GameState.cycle >= 10);
			assertTrue("loading reached " + DataDirectory.loadProgress, DataDirectory.loadProgress > 0);
			assertSame(activity, activity.gameClient.activity);
		} finally {
			if (controller != null) {
				// The activity is paused, stopped and destroyed before the server stops, so the
				// game loop is not left talking to a closed server.
				controller.pause().stop().destroy();
			}
			server.stop();
		}
	}
}
