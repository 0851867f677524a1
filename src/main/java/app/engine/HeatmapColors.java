package app.engine;

/**
 * The colours of the world map's heat overlay by level, from cool to hot: MapView.drawOverlay
 * colours a pixel whose summed weight reaches level n (of 256 each) with gradient[n - 1], the
 * last colour for every level past the end. The scale runs from blue through cyan, green and
 * yellow to red.
 */
public final class HeatmapColors {

	public static final int[] gradient = new int[16];

	static {
		int[] stops = {0x0000ff, 0x00ffff, 0x00ff00, 0xffff00, 0xff0000};
		for (int i = 0; i < gradient.length; i++) {
			// Each level sits between two stops and mixes them by its distance to each.
			int position = i * (stops.length - 1) * 256 / (gradient.length - 1);
			int stop = Math.min(position >> 8, stops.length - 2);
			int weight = position - (stop << 8);
			int from = stops[stop];
			int to = stops[stop + 1];
			int red = ((from >> 16 & 0xff) * (256 - weight) + (to >> 16 & 0xff) * weight) >> 8;
			int green = ((from >> 8 & 0xff) * (256 - weight) + (to >> 8 & 0xff) * weight) >> 8;
			int blue = ((from & 0xff) * (256 - weight) + (to & 0xff) * weight) >> 8;
			gradient[i] = red << 16 | green << 8 | blue;
		}
	}
}
