package ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.vallafen.mobile.VallafenActivity;

/**
 * Follows turns of the device between the two landscape sides. The cutout then moves to the
 * other side, so the display insets are read again, as onAttachedToWindow reads them first.
 */
public final class RotationListener extends OrientationEventListener {

	public final VallafenActivity activity;

	public final WindowManager windowManager;

	private int lastRotation = -1;

	public RotationListener(VallafenActivity activity, Context context, WindowManager windowManager) {
		super(context);
		this.activity = activity;
		this.windowManager = windowManager;
	}

	@Override
	public final void onOrientationChanged(int orientation) {
		if (orientation == ORIENTATION_UNKNOWN) {
			return;
		}
		int rotation = windowManager.getDefaultDisplay().getRotation();
		if (rotation == lastRotation) {
			return;
		}
		lastRotation = rotation;
		if (Build.VERSION.SDK_INT >= 28) {
			View decor = activity.getWindow().getDecorView();
			WindowInsets insets = decor.getRootWindowInsets();
			DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
			if (cutout != null) {
				// As in onAttachedToWindow: the larger side inset on both sides keeps the game
				// area centred.
				int side = Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight());
				VallafenActivity.displayInsets = new Rect(side, cutout.getSafeInsetTop(), side, cutout.getSafeInsetBottom());
			}
		}
	}
}
