package render;

/**
 * The surface the game's frame is shown on, the size of the activity's canvas; the activity makes
 * one in onStart (VallafenActivity.rasterSurface). GameLoop points the frame at it (GameFrame
 * view, state and target) and draws the frame onto it through its scene.
 */
public final class ClientState {

	public final int width;

	public final int height;

	private final Scene scene;

	public ClientState(int width, int height) {
		this.width = width;
		this.height = height;
		this.scene = new Scene(this);
	}

	public final Scene getScene() {
		return scene;
	}
}
