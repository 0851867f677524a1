package render;

import android.graphics.Bitmap;

import app.engine.Rect;
import app.engine.ViewState;
import app.engine.Zone;

import com.vallafen.mobile.VallafenActivity;

/**
 * Draws the game's frame onto a surface: the frame's pixels inside the clip go to the bitmap the
 * activity shows. The clip (callbacks) is the whole surface when null; setBounds narrows it to a
 * rectangle and setCallbacks puts a saved clip back. The surface sits at the window's corner.
 */
public final class Scene {

	public final ClientState surface;

	public Callbacks callbacks;

	public final ObjectTable table = new ObjectTable();

	public Scene(ClientState surface) {
		this.surface = surface;
	}

	public final void setBounds(Rect bounds) {
		callbacks = new Callbacks(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	public final void setCallbacks(Callbacks callbacks) {
		this.callbacks = callbacks;
	}

	/** Draws the current frame onto the given surface, within the clip. */
	public final void bind(ClientState target) {
		GameFrame frame = ViewState.fontLoader;
		VallafenActivity activity = Zone.gameInstance != null ? Zone.gameInstance.activity : null;
		if (frame == null || activity == null || VallafenActivity.rasterSurface != target) {
			return;
		}
		Bitmap bitmap = activity.frameBitmap;
		if (bitmap == null) {
			return;
		}
		int left = 0;
		int top = 0;
		int right = Math.min(frame.width, Math.min(target.width, bitmap.getWidth()));
		int bottom = Math.min(frame.height, Math.min(target.height, bitmap.getHeight()));
		Callbacks clip = callbacks;
		if (clip != null) {
			left = Math.max(left, clip.x);
			top = Math.max(top, clip.y);
			right = Math.min(right, clip.x + clip.width);
			bottom = Math.min(bottom, clip.y + clip.height);
		}
		if (right <= left || bottom <= top) {
			return;
		}
		bitmap.setPixels(frame.pixels, top * frame.width + left, frame.width, left, top, right - left, bottom - top);
	}
}
