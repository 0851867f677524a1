package app.engine;

/**
 * Integer lattice noise: a fixed pseudo-random value for each grid point, which
 * InterpolatedTile.interpolate smooths between grid points (the terrain's brightness and height
 * variation, SharedState).
 */
public final class ValueNoise {

	/**
	 * The value at grid point x, y, from 0 to 255. The point is mixed into one int and scrambled
	 * with a polynomial hash, whose top bits are kept, so neighbouring points are unrelated.
	 */
	public static final int noise(int x, int y) {
		int n = x + y * 57;
		n = n << 13 ^ n;
		int hashed = n * (n * n * 15731 + 789221) + 1376312589 & Integer.MAX_VALUE;
		return hashed >> 19 & 255;
	}
}
