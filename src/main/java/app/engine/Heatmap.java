package app.engine;

import java.util.HashMap;

/**
 * Points shown as a heat overlay on the world map (MapView.drawOverlay): count points at world
 * tiles xs[i], ys[i]. Each point adds a Gaussian kernel, kept in kernels by its radius in pixels;
 * bounds is scratch space for the kernel's place on the overlay.
 */
public final class Heatmap {

	public int count;
	public int[] xs;
	public int[] ys;
	public final HashMap kernels = new HashMap();
	public final Rect bounds = new Rect(0, 0, 0, 0);

	public Heatmap(int[] xs, int[] ys, int count) {
		this.xs = xs;
		this.ys = ys;
		this.count = count;
	}
}
