package render;

import app.engine.RenderUtil;

/**
 * The frame the game draws into: its own pixel array (and a depth buffer when asked for), bound
 * as the raster's target when it is made. The activity copies pixels into its bitmap each frame.
 * view is the surface the frame is shown on; state and target start out as that surface too.
 */
public final class GameFrame {

	public int width;
	public int height;
	public int[] pixels;
	public float[] depth;
	public Object view;
	public Object state;
	public Object target;

	/**
	 * withDepth adds a depth buffer of one float per pixel plus one spare, as the "zbuf" command
	 * makes for a frame later.
	 */
	public GameFrame(int width, int height, Object view, boolean withDepth) {
		this.width = width;
		this.height = height;
		this.pixels = new int[width * height + 1];
		if (withDepth) {
			this.depth = new float[width * height + 1];
		}
		this.view = view;
		this.state = view;
		this.target = view;
		RenderUtil.bindTarget(this.pixels, width, height, this.depth);
	}
}
