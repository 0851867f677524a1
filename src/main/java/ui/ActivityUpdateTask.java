package ui;

import com.vallafen.mobile.VallafenActivity;

/**
 * UI-thread work of the activity itself: 0 runs when the window gains focus and puts the
 * fullscreen flags back, 1 redraws the frame view (VallafenActivity.repaintView).
 */
public final class ActivityUpdateTask implements Runnable {

	public final VallafenActivity activity;

	public final int code;

	public ActivityUpdateTask(VallafenActivity activity, int code) {
		this.activity = activity;
		this.code = code;
	}

	@Override
	public final void run() {
		if (code == 0) {
			activity.applyFullscreenFlags();
		} else if (code == 1) {
			if (activity.splashImage != null) {
				activity.splashImage.invalidate();
			}
		}
	}
}
