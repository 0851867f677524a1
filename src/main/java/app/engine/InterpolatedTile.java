/*
 * A widget sized from a level's pixmap, plus a static routine for smooth value noise.
 */
package app.engine;

public final class InterpolatedTile extends Widget2 {

	public final int level;
	public final int width;
	public final int height;
	public final Loader source;
	public static int instanceCount = 0;

	public InterpolatedTile(TilePosition start, TilePosition end, int level, Loader source) {
		super(start, end);
		this.level = level;
		this.source = source;
		// The size comes from the level's pixmap; without a pixmap, both are 0.
		Pixmap pixmap = ItemLoader.lookup(level).getPixmap();
		if (pixmap != null) {
			this.width = pixmap.maxWidth;
			this.height = pixmap.maxHeight;
		} else {
			this.width = 0;
			this.height = 0;
		}
	}
	
	@Override
	public final int getSlot() {
		return level;
	}
	
	@Override
	public final int getWidth() {
		return width;
	}
	
	@Override
	public final int getHeight() {
		return height;
	}
	
	@Override
	public final Loader getOverlay() {
		return source;
	}
	
	/**
	 * Cosine-smoothed bilinear value noise. stepSize must be a power of two because the offset is
	 * taken with a mask. For x=10 and stepSize=8, the cell is 1, the offset is 2, and the cosine
	 * table index is 2*1024/8 = 256. Each smoothing weight is (65536 - cos) >> 1 in 16.16 fixed
	 * point, and it blends the four corner noise values first along x and then along y.
	 */
	public static final int interpolate(int x, int y, int stepSize) {
		int gridX = x / stepSize;
		int offsetX = x & stepSize - 1;
		int gridY = y / stepSize;
		int offsetY = y & stepSize - 1;
		int noise00 = ValueNoise.noise(gridX, gridY);
		int noise10 = ValueNoise.noise(gridX + 1, gridY);
		int noise01 = ValueNoise.noise(gridX, gridY + 1);
		int noise11 = ValueNoise.noise(gridX + 1, gridY + 1);
		int smoothX = 65536 - RenderUtil.cosTable[offsetX * 1024 / stepSize] >> 1;
		int smoothY = 65536 - RenderUtil.cosTable[offsetY * 1024 / stepSize] >> 1;
		int interpolatedXTop = (noise00 * (65536 - smoothX) >> 16) + (noise10 * smoothX >> 16);
		int interpolatedXBottom = (noise01 * (65536 - smoothX) >> 16) + (noise11 * smoothX >> 16);
		int finalInterpolated = interpolatedXTop * (65536 - smoothY) >> 16;
		finalInterpolated += interpolatedXBottom * smoothY >> 16;
		return finalInterpolated;
	}

}
