package app.engine;

/**
 * An item stack lying on a tile, queued in GameState.groundItems; it draws as its item's model for
 * that quantity. Bits 0 to 4 of flags say which of its ground options the menu offers.
 */
public final class GroundItem extends TransformNode {
	public int id;
	public int quantity;
	public int flags;

	@Override
	public final AnimatedModel getChild() {
		return DefinitionLoader.decode(this.id).getModel(this.quantity);
	}
}
