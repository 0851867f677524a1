package ui;

import android.view.ScaleGestureDetector;

import app.engine.ValueType;

import com.vallafen.mobile.VallafenActivity;

/**
 * Turns a two-finger pinch into the mouse wheel's steps: spreading the fingers zooms in (one step
 * up, -1), pinching them together zooms out (+1), one step per tenth of scale.
 */
public final class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

	public final VallafenActivity activity;

	private float accumulated = 1.0f;

	public ZoomGestureListener(VallafenActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onScaleBegin(ScaleGestureDetector detector) {
		accumulated = 1.0f;
		// A pinch is no drag: the press updates of the one-finger scroll stop until it ends.
		VallafenActivity.scrollDisabled = true;
		return true;
	}

	@Override
	public final boolean onScale(ScaleGestureDetector detector) {
		accumulated *= detector.getScaleFactor();
		int steps = 0;
		while (accumulated >= 1.1f) {
			accumulated /= 1.1f;
			steps--;
		}
		while (accumulated <= 1.0f / 1.1f) {
			accumulated *= 1.1f;
			steps++;
		}
		if (steps != 0) {
			synchronized (ValueType.class) {
				ValueType.scrollAmount += steps;
			}
		}
		return true;
	}

	@Override
	public final void onScaleEnd(ScaleGestureDetector detector) {
		VallafenActivity.scrollDisabled = false;
	}
}
