package ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import app.engine.DataDirectory;

import com.vallafen.mobile.VallafenActivity;

/**
 * Work the game thread hands to the activity's UI thread through runOnUiThread. The code picks the
 * work: 0 and 1 show the soft keyboard for the login screen's first and second field, 2 hides it,
 * 3 shows the frame the game thread has just rendered into frameBitmap.
 */
public final class ActivityTask implements Runnable {

	public final VallafenActivity activity;

	public final int code;

	public ActivityTask(VallafenActivity activity, int code) {
		this.activity = activity;
		this.code = code;
	}

	@Override
	public final void run() {
		switch (code) {
			case 0:
			case 1:
				showKeyboard();
				break;
			case 2:
				hideKeyboard();
				break;
			case 3:
				showFrame();
				break;
			default:
				break;
		}
	}

	private View keyboardTarget() {
		View view = activity.splashImage;
		return view != null ? view : activity.getWindow().getDecorView();
	}

	private void showKeyboard() {
		View view = keyboardTarget();
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (input != null) {
			input.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	private void hideKeyboard() {
		InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (input != null) {
			input.hideSoftInputFromWindow(keyboardTarget().getWindowToken(), 0);
		}
	}

	/**
	 * The frame view shows frameBitmap; the touch scale follows the view's size, so a touch on
	 * the view maps onto the 1090 by 500 frame. The loading bar and its text follow the loading
	 * progress and go away once loading is complete.
	 */
	private void showFrame() {
		ImageView view = activity.splashImage;
		if (view != null) {
			// onStart makes a new bitmap each time, so the view is pointed at the current one.
			if (view.getTag() != activity.frameBitmap) {
				view.setTag(activity.frameBitmap);
				view.setImageBitmap(activity.frameBitmap);
			} else {
				view.invalidate();
			}
			int width = view.getWidth();
			int height = view.getHeight();
			activity.scaleX = width > 0 ? (double) width / activity.canvasWidth : 1.0;
			activity.scaleY = height > 0 ? (double) height / activity.canvasHeight : 1.0;
		}
		int progress = DataDirectory.loadProgress;
		if (activity.loadingBar != null && activity.loadingBar.getVisibility() == View.VISIBLE) {
			if (progress >= 100) {
				activity.loadingBar.setVisibility(View.GONE);
				activity.loadingText.setVisibility(View.GONE);
			} else {
				activity.loadingBar.setProgress(progress);
				activity.loadingText.setText("Loading - " + progress + "%");
			}
		}
	}
}
