package compat;

import android.view.WindowManager;

/**
 * Stand-in for the AndroidX window-compat helper the activity uses on API 28 and later: the
 * window may draw into the display cutout on the short edges.
 */
public final class LayoutParamsCompat {

	private LayoutParamsCompat() {
	}

	public static void applyCutoutMode(WindowManager.LayoutParams attributes) {
		attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
	}
}
