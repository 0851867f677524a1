package com.vallafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.pm.PackageManager;

import app.engine.GameException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VallafenActivityTest {

	private static final String[] NOTIFICATIONS = {"android.permission.POST_NOTIFICATIONS"};

	@Test
	public void aChannelThatMatchesNoBuildEndsInTheInitException() throws Exception {
		StandInServer server = StandInServer.start(StandInServer.DEFAULT_PORT);
		try {
			// Changed before the activity is built, so the client reads 99 when it initializes.
			server.javConfig.params.put("7", "99");
			// Only create runs here, so the GameException is caught around start, the step that
			// fails.
			ActivityController<VallafenActivity> controller = Robolectric.buildActivity(VallafenActivity.class).create();
			try {
				controller.start();
				fail("the start went through");
			} catch (GameException e) {
				assertEquals("client.init()", e.context);
				assertSame(NullPointerException.class, e.reason.getClass());
			}
		} finally {
			server.stop();
		}
	}

	@Test
	public void notificationResultsGiveTheirToasts() {
		VallafenActivity activity = Robolectric.buildActivity(VallafenActivity.class).create().get();
		activity.onRequestPermissionsResult(69, NOTIFICATIONS, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("You have allowed notifications from VallaFen.", ShadowToast.getTextOfLatestToast());
		// The grant toast is shown once only.
		activity.onRequestPermissionsResult(69, NOTIFICATIONS, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(1, ShadowToast.shownToastCount());
		activity.onRequestPermissionsResult(69, NOTIFICATIONS, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("You have denied notifications from VallaFen.", ShadowToast.getTextOfLatestToast());
		// Another request code is not this activity's notification request.
		activity.onRequestPermissionsResult(70, NOTIFICATIONS, new int[] {PackageManager.PERMISSION_DENIED});
		// Still two toasts: the first grant and the denial at code 69. The denial at code 70 added
		// none.
		assertEquals(2, ShadowToast.shownToastCount());
	}
}
