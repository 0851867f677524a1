package ui;

import android.view.View;

import com.vallafen.mobile.VallafenActivity;

/**
 * Hides the system bars again when they come back, for example after a swipe from the edge.
 */
public final class UiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {

	public final VallafenActivity activity;

	public UiVisibilityListener(VallafenActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onSystemUiVisibilityChange(int visibility) {
		if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
			activity.applyFullscreenFlags();
		}
	}
}
