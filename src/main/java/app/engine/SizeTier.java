package app.engine;

/**
 * Appearance slots that a body part's default kit fills, by slot number: PlayerAppearance.tierSizes
 * lists them in body-part order.
 */
public enum SizeTier {
	SIZE_4(4), SIZE_6(6), SIZE_7(7), SIZE_8(8), SIZE_9(9), SIZE_10(10), SIZE_11(11);

	public final int size;

	SizeTier(int size) {
		this.size = size;
	}
}
