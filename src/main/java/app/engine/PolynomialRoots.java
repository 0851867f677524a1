package app.engine;

import app.engine.Cache.LruCache;

/**
 * A floor underlay definition (config group 1): one colour, kept as the hue, saturation,
 * lightness and hue weight that the scene builder averages over neighbouring tiles.
 */
public final class PolynomialRoots extends BaseWidget {
	public static final LruCache lruCache = new LruCache(64, 2);
	public static FileLoader archive;

	public int rgb;
	/** The hue scaled by slotK, so that sums of slotH over sums of slotK give a mean hue. */
	public int slotH;
	/** Saturation, 0 to 255. */
	public int slotI;
	/** Lightness, 0 to 255. */
	public int slotJ;
	/** The weight of this hue in the mean: strong colours count more than greys. */
	public int slotK;

	/**
	 * The text markup that shows name icon id (a player type's icon, ChatOptions.iconId) inline:
	 * "<img=", the id's digits and ">", so icon 12 gives an 8-character tag.
	 */
	public static String imgTag(int id) {
		return "<img=" + id + ">";
	}

	/**
	 * Returns the cached underlay, or decodes it from entry id: opcode 1 gives the colour as three
	 * bytes; 0 ends the record.
	 */
	public static PolynomialRoots load(int id) {
		PolynomialRoots definition = (PolynomialRoots) lruCache.get((long) id);
		if (definition != null) {
			return definition;
		}

		byte[] data = archive.loadFile(1, id, null);
		definition = new PolynomialRoots();
		if (data != null) {
			Reader buffer = new Reader(data);

			while (true) {
				int opcode = buffer.readUnsignedByte();
				if (opcode == 0) {
					break;
				}

				if (opcode == 1) {
					definition.rgb = buffer.readMedium();
				}
			}
		}

		definition.setHsl(definition.rgb);
		lruCache.put(definition, (long) id);
		return definition;
	}

	/**
	 * Converts rgb to hue, saturation and lightness (each in 256ths) and the hue weight, which
	 * grows with saturation and peaks at middle lightness.
	 */
	public final void setHsl(int rgb) {
		double[] hsl = OverlayDefinition.toHsl(rgb);
		double hue = hsl[0];
		double saturation = hsl[1];
		double lightness = hsl[2];
		this.slotI = Math.max(0, Math.min(255, (int) (saturation * 256.0D)));
		this.slotJ = Math.max(0, Math.min(255, (int) (lightness * 256.0D)));
		if (lightness > 0.5D) {
			this.slotK = (int) ((1.0D - lightness) * saturation * 512.0D);
		} else {
			this.slotK = (int) (lightness * saturation * 512.0D);
		}

		if (this.slotK < 1) {
			this.slotK = 1;
		}

		this.slotH = (int) (hue * (double) this.slotK);
	}
}
