package app.engine;

import app.engine.Cache.LruCache;

/**
 * A floor overlay definition (config group 4): a colour or a texture, whether the underlay
 * shows beside the overlay's shape, and an optional second colour that the maps draw instead.
 */
public final class OverlayDefinition extends BaseWidget {
	public static final LruCache cache = new LruCache(64, 2);
	public static FileLoader archive;

	/** The colour; 0xff00ff (16711935) marks a tile with no overlay colour. */
	public int extraA;
	/** The texture id, or -1. */
	public int extraB = -1;
	/** Whether the underlay is hidden beside the overlay's shape. */
	public boolean extraC = true;
	/** The second colour, or -1. */
	public int extraD = -1;
	/** Hue, saturation and lightness of extraA, in 256ths. */
	public int hue;
	public int saturation;
	public int lightness;
	/** Hue, saturation and lightness of extraD. */
	public int extraE;
	public int extraF;
	public int extraG;

	/**
	 * Returns the cached overlay, or decodes it from entry id. Opcodes: 1 colour (three bytes), 2
	 * texture (one byte), 5 shows the underlay, 7 second colour (three bytes); 0 ends the record.
	 */
	public static OverlayDefinition load(int id) {
		OverlayDefinition definition = (OverlayDefinition) cache.get((long) id);
		if (definition != null) {
			return definition;
		}

		byte[] data = archive.loadFile(4, id, null);
		definition = new OverlayDefinition();
		if (data != null) {
			Reader buffer = new Reader(data);

			while (true) {
				int opcode = buffer.readUnsignedByte();
				if (opcode == 0) {
					break;
				}

				if (opcode == 1) {
					definition.extraA = buffer.readMedium();
				} else if (opcode == 2) {
					definition.extraB = buffer.readUnsignedByte();
				} else if (opcode == 5) {
					definition.extraC = false;
				} else if (opcode == 7) {
					definition.extraD = buffer.readMedium();
				}
			}
		}

		if (definition.extraD != -1) {
			definition.setHsl(definition.extraD);
			definition.extraE = definition.hue;
			definition.extraF = definition.saturation;
			definition.extraG = definition.lightness;
		}

		definition.setHsl(definition.extraA);
		cache.put(definition, (long) id);
		return definition;
	}

	/**
	 * Sets hue, saturation and lightness (each in 256ths, clamped to 0..255) from rgb.
	 */
	public final void setHsl(int rgb) {
		double[] hsl = toHsl(rgb);
		this.hue = Math.max(0, Math.min(255, (int) (hsl[0] * 256.0D)));
		this.saturation = Math.max(0, Math.min(255, (int) (hsl[1] * 256.0D)));
		this.lightness = Math.max(0, Math.min(255, (int) (hsl[2] * 256.0D)));
	}

	/**
	 * Hue, saturation and lightness of rgb, each as a fraction of 1; the floor colours (underlays
	 * and overlays) are both converted with it.
	 */
	public static double[] toHsl(int rgb) {
		double red = (double) (rgb >> 16 & 255) / 256.0D;
		double green = (double) (rgb >> 8 & 255) / 256.0D;
		double blue = (double) (rgb & 255) / 256.0D;
		double min = Math.min(red, Math.min(green, blue));
		double max = Math.max(red, Math.max(green, blue));
		double hue = 0.0D;
		double saturation = 0.0D;
		double lightness = (min + max) / 2.0D;
		if (min != max) {
			if (lightness < 0.5D) {
				saturation = (max - min) / (max + min);
			} else {
				saturation = (max - min) / (2.0D - max - min);
			}

			if (red == max) {
				hue = (green - blue) / (max - min);
			} else if (green == max) {
				hue = 2.0D + (blue - red) / (max - min);
			} else {
				hue = 4.0D + (red - green) / (max - min);
			}
		}

		// A red-led hue below 0 (blue above green) wraps round to the top of the circle.
		hue /= 6.0D;
		return new double[] {hue < 0.0D ? hue + 1.0D : hue, saturation, lightness};
	}
}
